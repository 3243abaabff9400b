/*
 * Checks which pages and boxes CoordinateUtil.getSignatureApperancePositions returns. It covers
 * each PageTobeSigned mode on 5 pages, each Coordinates keyword given directly and as a page-level
 * entry, and a mixed page-level string on 3 pages. Boxes are compared as "left,bottom,right,top"
 * strings, and the pages and boxes lists line up index by index.
 */
package com.zenmenex.eacore.ealite;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The pages and boxes of the signature appearance, as CoordinateUtil chooses them.
 */
class CoordinateUtilV1Test {
    /**
     * 120 wide (425 to 545) and 60 high (100 to 160). The other keyword boxes expected here have
     * the same size, for example top-left at 25,725 to 145,785.
     */
    private static final String BOTTOM_RIGHT = "425,100,545,160";

    /**
     * The int casts drop fractions, so a left edge of 425.0 reads "425".
     */
    private static List<String> boxes(AppearanceLocation location) {
        return location.getRects().stream()
                .map(box -> (int) box.getLeft() + "," + (int) box.getBottom() + "," + (int) box.getRight() + "," + (int) box.getTop())
                .toList();
    }

    /**
     * No document and no image. Only the page mode and position vary.
     */
    private static EaInput input(EaService.PageTobeSigned pages, EaService.Coordinates position) {
        return new EaInput(null, "Sample Signer", "Riyadh", "Approval", false, pages, position,
                EaService.AppearanceRunDirection.RUN_DIRECTION_LTR, EaService.SignatureAppearanceType.NO_IMAGE, null, null, 8f,
                EaService.SignatureImagePosition.RIGHT_OF_TEXT);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', textBlock = """
            First   | 1
            Last    | 5
            All     | 1, 2, 3, 4, 5
            Even    | 2, 4
            Odd     | 1, 3, 5
            Specify | 4, 2, 4
            """)
    void modeChoosesItsPagesAndOneBoxAtItsPosition(EaService.PageTobeSigned mode, String pages) throws Exception {
        // Specify uses the constructor that takes a page string, "4,2,4", and the expected pages
        // keep that order and the duplicate 4.
        EaInput input = mode == EaService.PageTobeSigned.Specify
                ? new EaInput(null, "Sample Signer", "Riyadh", "Approval", false, EaService.Coordinates.BottomRight, "4,2,4",
                        EaService.AppearanceRunDirection.RUN_DIRECTION_LTR, EaService.SignatureAppearanceType.NO_IMAGE, null, null,
                        8f, EaService.SignatureImagePosition.RIGHT_OF_TEXT)
                : input(mode, EaService.Coordinates.BottomRight);

        AppearanceLocation location = CoordinateUtil.getSignatureApperancePositions(input, 5);

        // The CSV column is written as List.toString prints, so "2, 4" matches [2, 4]. One box is
        // expected however many pages are chosen.
        assertEquals("[" + pages + "]", location.getPages().toString());
        assertEquals(List.of(BOTTOM_RIGHT), boxes(location));
    }

    @ParameterizedTest
    @EnumSource(EaService.Coordinates.class)
    void pageLevelKeywordGivesTheBoxOfTheSamePosition(EaService.Coordinates position) throws Exception {
        AppearanceLocation byPosition = CoordinateUtil.getSignatureApperancePositions(input(EaService.PageTobeSigned.First, position), 1);
        // For BottomRight the entry reads "1,BottomRight", and both calls use a 1-page document.
        AppearanceLocation byKeyword = CoordinateUtil.getSignatureApperancePositions(
                EaServiceV1Test.pageLevelInput(null, "1," + position.name()), 1);

        assertEquals(boxes(byPosition), boxes(byKeyword));
    }

    @Test
    void pageLevelEntriesGiveEachOfTheirPagesTheirBox() throws Exception {
        // Entries are separated by ';'. Each is a page selector followed by a keyword in any
        // letter case, or by four numbers, and spaces are allowed. With 3 pages, first gives 1,
        // last 3, odd 1 and 3, even 2, all 1, 2 and 3, and "2" gives 2. Each entry adds its pages
        // in ascending order with its box repeated.
        AppearanceLocation location = CoordinateUtil.getSignatureApperancePositions(EaServiceV1Test.pageLevelInput(null,
                "first,TOPLEFT;last, 1,2,3,4;odd,topright;even,10,20,30,40;all,centremiddle;2,bottomright"), 3);

        assertEquals(List.of(1, 3, 1, 3, 2, 1, 2, 3, 2), location.getPages());
        assertEquals(List.of("25,725,145,785", "1,2,3,4", "425,725,545,785", "425,725,545,785", "10,20,30,40",
                "225,425,345,485", "225,425,345,485", "225,425,345,485", BOTTOM_RIGHT), boxes(location));
        // An entry with a page but no position must throw.
        assertThrows(RuntimeException.class,
                () -> CoordinateUtil.getSignatureApperancePositions(EaServiceV1Test.pageLevelInput(null, "2"), 3));
    }
}
