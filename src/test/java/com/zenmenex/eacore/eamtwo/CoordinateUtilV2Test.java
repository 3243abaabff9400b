/*
 * Checks how v2 turns page-and-box entries into pages and boxes. It covers QR entries, whose pages
 * come from a keyword such as first, last, all, odd or even, or from a leading page number. It
 * also covers page-level signature entries, after which the general Coordinates position is added
 * as one more box. The document under test has three pages. Each expected box is written as
 * left,bottom,right,top.
 */
package com.zenmenex.eacore.eamtwo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * v2's page and box rules: QR entries, and the position given beside page-level entries.
 */
class CoordinateUtilV2Test {

    /**
     * Keywords match in any case and may have a space after the comma. An entry with five numbers
     * starts with its page; an entry with four numbers is a box on page 1.
     */
    @ParameterizedTest
    @CsvSource(delimiterString = "|", value = {
            "first,topleft | [1] | 25,725,145,785",
            "LAST, BottomRight | [3] | 425,100,545,160",
            "all,topmiddle | [1, 2, 3] | 225,725,345,785",
            "odd,centreleft | [1, 3] | 25,425,145,485",
            "even,centreright | [2] | 425,425,545,485",
            "3,10,20,130,80 | [3] | 10,20,130,80",
            "10,20,130,80 | [1] | 10,20,130,80"})
    void qrPageCoordinates(String entry, String pages, String box) {
        // The second argument is the document's page count, 3, so "odd" gives [1, 3] and "even"
        // gives [2].
        QrCodeAppearanceLocation location = CoordinateUtil.checkQrPageCoordinates(entry, 3);

        assertEquals(pages, location.getPages().toString());
        // Each page gets its own box string, so the two lists must be the same length.
        assertEquals(location.getPages().size(), location.getQrCords().size());
        // Every page of one entry shares that entry's box.
        assertTrue(location.getQrCords().stream().allMatch(box::equals), location.getQrCords().toString());
    }

    @Test
    void positionIsAppendedAfterPageLevelEntries() throws Exception {
        EaInput input = new EaInput.Builder().setPageTobeSigned(EaService.PageTobeSigned.PageLevel)
                .setPageLevelCoordinates("first,topright;3,10,20,130,80").setCoordinates(EaService.Coordinates.BottomLeft).build();

        AppearanceLocation location = CoordinateUtil.getSignatureApperancePositions(input, 3);

        // The appended position adds no page: two pages carry three boxes.
        assertEquals(List.of(1, 3), location.getPages());
        // The page-level boxes come first, in entry order, and the BottomLeft box comes last.
        assertEquals(List.of("425,725,545,785", "10,20,130,80", "25,100,145,160"), location.getRects().stream()
                .map(r -> (int) r.getLeft() + "," + (int) r.getBottom() + "," + (int) r.getRight() + "," + (int) r.getTop())
                .collect(Collectors.toList()));
    }
}
