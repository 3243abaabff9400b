/*
 * Turns an EaInput's page selection and position settings into an AppearanceLocation of page
 * numbers and rectangles. getSignatureApperancePositions first builds a page list from the
 * PageTobeSigned mode and, for PageLevel input, a matching list of coordinate strings. It then
 * appends the string for the input's predefined Coordinates, if any, and parses every string into
 * a Rectangle. Each predefined position is a fixed string of four comma-separated numbers, and the
 * PageLevel keywords resolve to the same strings as the enum constants of the same name. Any parse
 * or lookup failure is logged and rethrown as a RuntimeException.
 */
package com.zenmenex.eacore.ealite;

import com.zenmenex.pdfcore.text.Rectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CoordinateUtil {
    private static final Logger logger = Logger.getLogger(CoordinateUtil.class.getName());

    // Maps a predefined position to its rectangle coordinates
    public static String getCoordinateString(EaService.Coordinates coordinates) {
        // Relies on the declaration order of Coordinates: ordinal 0 is TopLeft and ordinal 8 is
        // BottomRight, so reordering the enum constants changes which string each position gets. A
        // null argument fails here with a NullPointerException.
        return getCoordinateString(coordinates.ordinal());
    }

    private static String getCoordinateString(int ordinalVal) {
        switch (ordinalVal) {
            case 0:
                return "25,725,145,785";
            case 1:
                return "225,725,345,785";
            case 2:
                return "425,725,545,785";
            case 3:
                return "25,425,145,485";
            case 4:
                return "225,425,345,485";
            case 5:
                return "425,425,545,485";
            case 6:
                return "25,100,145,160";
            case 7:
                return "225,100,345,160";
            case 8:
                return "425,100,545,160";
            // Reached only for an ordinal outside 0 to 8, which none of the nine declared
            // constants has.
            default:
                return null;
        }
    }

    /**
     * totalPages bounds the keyword modes. With 5 pages, Odd gives 1,3,5, Even gives 2,4 and Last
     * gives 5. With 1 page, Even gives no pages at all.
     */
    public static AppearanceLocation getSignatureApperancePositions(EaInput input, int totalPages) throws Exception {
        List<Integer> pages = new ArrayList<>();
        List<String> coordinates = new ArrayList<>();
        List<Rectangle> rects;
        try {
            // A null mode, as the text-only EaInput constructor leaves it, throws a
            // NullPointerException here, which the catch below turns into a RuntimeException.
            switch (input.getPageTobeSigned()) {
                case First:
                    pages.add(1);
                    break;
                case Last:
                    pages.add(totalPages);
                    break;
                case Even:
                    for (int i = 2; i <= totalPages; i += 2) {
                        pages.add(i);
                    }
                    break;
                case Odd:
                    for (int i = 1; i <= totalPages; i += 2) {
                        pages.add(i);
                    }
                    break;
                case All:
                    for (int i = 1; i <= totalPages; i++) {
                        pages.add(i);
                    }
                    break;
                case Specify:
                    if (!EaUtility.isVoid(input.getPageNumbers())) {
                        // Pieces are parsed without trimming, so "1,3,7" gives pages 1, 3 and 7,
                        // while "1, 3" fails on " 3". Numbers are not checked against totalPages,
                        // and duplicates are kept.
                        Arrays.stream(input.getPageNumbers().split(","))
                                .map(Integer::parseInt)
                                .forEach(pages::add);
                    }
                    break;
                case PageLevel:
                    if (!EaUtility.isVoid(input.getPageLevelCoordinates())) {
                        // Entries are separated by semicolons. Each is a page selector, a comma,
                        // then a position keyword or an explicit four-number string, e.g.
                        // "first,topleft;3,10,20,30,40".
                        String[] plCoordinates = input.getPageLevelCoordinates().split(";");
                        for (String plc : plCoordinates) {
                            // The split limit of 2 keeps every comma after the first in the
                            // coordinate part. An entry with no comma has no temp[1] and fails
                            // with an index exception.
                            String[] temp = plc.split(",", 2);
                            String page = temp[0].trim();
                            String coordinate = temp[1].trim();

                            // Keywords match case-insensitively. Any other text, such as explicit
                            // numbers, passes through unchanged and is parsed as floats below.
                            switch (coordinate.toLowerCase()) {
                                case "topleft":
                                    coordinate = "25,725,145,785";
                                    break;
                                case "topmiddle":
                                    coordinate = "225,725,345,785";
                                    break;
                                case "topright":
                                    coordinate = "425,725,545,785";
                                    break;
                                case "centreleft":
                                    coordinate = "25,425,145,485";
                                    break;
                                case "centremiddle":
                                    coordinate = "225,425,345,485";
                                    break;
                                case "centreright":
                                    coordinate = "425,425,545,485";
                                    break;
                                case "bottomleft":
                                    coordinate = "25,100,145,160";
                                    break;
                                case "bottommiddle":
                                    coordinate = "225,100,345,160";
                                    break;
                                case "bottomright":
                                    coordinate = "425,100,545,160";
                                    break;
                            }

                            // Each page added here gets its own coordinate entry, so both lists
                            // grow together in this mode. Tracing "first,topleft;3,10,20,30,40"
                            // with 5 pages yields pages [1, 3] and coordinates [the TopLeft
                            // string, "10,20,30,40"].
                            switch (page.toLowerCase()) {
                                case "first":
                                    pages.add(1);
                                    coordinates.add(coordinate);
                                    break;
                                case "last":
                                    pages.add(totalPages);
                                    coordinates.add(coordinate);
                                    break;
                                case "all":
                                    for (int i = 1; i <= totalPages; i++) {
                                        pages.add(i);
                                        coordinates.add(coordinate);
                                    }
                                    break;
                                case "odd":
                                    for (int i = 1; i <= totalPages; i += 2) {
                                        pages.add(i);
                                        coordinates.add(coordinate);
                                    }
                                    break;
                                case "even":
                                    for (int i = 2; i <= totalPages; i += 2) {
                                        pages.add(i);
                                        coordinates.add(coordinate);
                                    }
                                    break;
                                default:
                                    // Any other selector must be an integer. It was trimmed above,
                                    // and it is not checked against totalPages.
                                    pages.add(Integer.parseInt(page));
                                    coordinates.add(coordinate);
                                    break;
                            }
                        }
                    }
                    break;
            }

            // Appended after any page-level entries, this adds one rectangle regardless of page
            // count. Outside PageLevel, it is the only possible rectangle, so the result then
            // holds at most one rectangle however many pages are listed.
            if (input.getCoordinates() != null) {
                coordinates.add(CoordinateUtil.getCoordinateString(input.getCoordinates()));
            }

            // Float.parseFloat trims surrounding whitespace, so "10, 20, 30, 40" parses. Fewer
            // than four parts throw an index exception, and parts beyond the fourth are ignored.
            rects = coordinates.stream()
                    .map(coord -> coord.split(","))
                    .map(temp -> new Rectangle(
                            Float.parseFloat(temp[0]),
                            Float.parseFloat(temp[1]),
                            Float.parseFloat(temp[2]),
                            Float.parseFloat(temp[3])))
                    .collect(Collectors.toList());

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while parsing page coordinates: " + ex.getLocalizedMessage());
            // Only the message text is carried over. The original exception is not attached as a
            // cause, so its stack trace appears in neither the log nor the thrown exception.
            throw new RuntimeException("Error while parsing page coordinates: " + ex.getLocalizedMessage());
        }
        return new AppearanceLocation(rects, pages);
    }
}
