/*
 * Turns signing-position settings into page numbers and coordinate boxes. Named positions, either
 * enum constants or the lowercase names topleft through bottomright, map to fixed four-number
 * strings such as "25,725,145,785". getSignatureApperancePositions reads the page mode and
 * coordinates from an EaInput, expands page selectors against totalPages, parses each string into
 * a Rectangle and wraps any failure in a RuntimeException. checkQrPageCoordinates parses a QR
 * placement string in the same entry format, but keeps coordinates as strings and lets parse
 * errors reach the caller.
 */
package com.zenmenex.eacore.eamtwo;

import com.zenmenex.pdfcore.text.Rectangle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CoordinateUtil {
    private static final Logger logger = Logger.getLogger(CoordinateUtil.class.getName());

    /**
     * Both enums declare the same nine positions in the same order, so TopLeft of either yields
     * "25,725,145,785"; reordering enum constants changes the position chosen.
     */
    public static String getCoordinateString(EaService.Coordinates coordinates) {
        return getCoordinateString(coordinates.ordinal());
    }

    public static String getCoordinateString(EaService.QrCoordinates qrCoordinates) {
        return getCoordinateString(qrCoordinates.ordinal());
    }

    /**
     * Ordinals 0 to 8 run row by row (top, centre, bottom), left to right within each row,
     * matching the name switches below; the default repeats ordinal 0 and is never reached by the
     * nine-constant enums.
     */
    private static String getCoordinateString(int ordinalVal) {
        switch (ordinalVal){
            case 0: return "25,725,145,785";
            case 1: return "225,725,345,785";
            case 2: return "425,725,545,785";
            case 3: return "25,425,145,485";
            case 4: return"225,425,345,485";
            case 5: return "425,425,545,485";
            case 6: return "25,100,145,160";
            case 7: return "225,100,345,160";
            case 8: return "425,100,545,160";
            default: return "25,725,145,785";
        }
    }

    /**
     * Builds the page list from the input's page mode, then a rectangle for every collected
     * coordinate string. Page-level entries add one coordinate per page they expand to, while
     * other modes get at most the single enum position, so All with three pages and TopLeft gives
     * pages [1,2,3] and one rectangle.
     */
    public static AppearanceLocation getSignatureApperancePositions(EaInput input, int totalPages) throws Exception {
        List<Integer> pages = new ArrayList<>();
        List<String> coordinates = new ArrayList<>();
        List<Rectangle> rects;
        try {
            // A null page mode makes this switch throw NullPointerException, which the catch below
            // turns into a RuntimeException.
            switch (input.getPageTobeSigned()) {
                case First:
                    pages.add(1);
                    break;
                case Last:
                    pages.add(totalPages);
                    break;
                case Even:
                    for (int i = 2; i <= totalPages; i += 2) pages.add(i);
                    break;
                case Odd:
                    for (int i = 1; i <= totalPages; i += 2) pages.add(i);
                    break;
                case All:
                    for (int i = 1; i <= totalPages; i++) pages.add(i);
                    break;
                case Specify:
                    if (!EaUtility.isVoid(input.getPageNumbers())) {
                        // Integer.parseInt does not trim, so "1, 3" fails on " 3" and ends in the
                        // RuntimeException below; "1,3" gives pages [1,3].
                        Arrays.stream(input.getPageNumbers().split(",")).map(Integer::parseInt).forEach(pages::add);
                    }
                    break;
                case PageLevel:
                    if (!EaUtility.isVoid(input.getPageLevelCoordinates())) {
                        // Entries are separated by ';', each a page selector, a comma, then a
                        // position name or four numbers: "first,topright;3,25,100,145,160" gives
                        // pages [1,3] with coordinates "425,725,545,785" and "25,100,145,160".
                        String[] plCoordinates = input.getPageLevelCoordinates().split(";");
                        for (String plc : plCoordinates) {
                            // The limit of 2 splits only at the first comma, keeping numeric
                            // coordinates whole; an entry with no comma has no temp[1] and fails
                            // with an index error.
                            String[] temp = plc.split(",",2);
                            String page = temp[0].trim();
                            String coordinate = temp[1].trim();
                            switch (coordinate.toLowerCase()) {
                                case "topleft": coordinate = "25,725,145,785"; break;
                                case "topmiddle": coordinate = "225,725,345,785"; break;
                                case "topright": coordinate = "425,725,545,785"; break;
                                case "centreleft": coordinate = "25,425,145,485"; break;
                                case "centremiddle": coordinate = "225,425,345,485"; break;
                                case "centreright": coordinate = "425,425,545,485"; break;
                                case "bottomleft": coordinate = "25,100,145,160"; break;
                                case "bottommiddle": coordinate = "225,100,345,160"; break;
                                case "bottomright": coordinate = "425,100,545,160"; break;
                                // Text that is not a known name is kept unchanged and must later
                                // parse as four numbers in the Rectangle step.
                                default: break;
                            }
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
                                    // Any other selector is parsed as a literal page number, so a
                                    // non-numeric one throws NumberFormatException.
                                    pages.add(Integer.parseInt(page));
                                    coordinates.add(coordinate);
                                    break;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Added after the switch, so in PageLevel mode a non-null enum position appends one
            // more rectangle after the per-page ones.
            if (input.getCoordinates() != null) {
                coordinates.add(getCoordinateString(input.getCoordinates()));
            }
            // Each string is split on commas and its first four values are passed in order as
            // floats to the Rectangle constructor; fewer than four values throws an index error,
            // and extra values are ignored.
            rects = coordinates.stream().map(coord -> coord.split(",")).map(temp -> new Rectangle(Float.parseFloat(temp[0]), Float.parseFloat(temp[1]), Float.parseFloat(temp[2]), Float.parseFloat(temp[3]))).collect(Collectors.toList());
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while parsing page coordinates: "+ex.getLocalizedMessage());
            throw new RuntimeException("Error while parsing page coordinates: "+ex.getLocalizedMessage());
        }
        return new AppearanceLocation(rects,pages);
    }

    /**
     * Uses the page-level entry format and returns coordinate strings unconverted alongside their
     * pages. With no try/catch, a null argument, an entry without a comma or a bad page number
     * throws straight to the caller.
     */
    public static QrCodeAppearanceLocation checkQrPageCoordinates(String qrPageCoordinates, int totalPages) {

        List<Integer> pages = new ArrayList<>();
        List<String> coordinates = new ArrayList<>();

        for (String plc : qrPageCoordinates.split(";")) {
            String[] temp = plc.split(",",2);
            String coordTemp = temp[1].trim();
            switch (coordTemp.toLowerCase()) {
                case "topleft": coordTemp = "25,725,145,785"; break;
                case "topmiddle": coordTemp = "225,725,345,785"; break;
                case "topright": coordTemp = "425,725,545,785"; break;
                case "centreleft": coordTemp = "25,425,145,485"; break;
                case "centremiddle": coordTemp = "225,425,345,485"; break;
                case "centreright": coordTemp = "425,425,545,485"; break;
                case "bottomleft": coordTemp = "25,100,145,160"; break;
                case "bottommiddle": coordTemp = "225,100,345,160"; break;
                case "bottomright": coordTemp = "425,100,545,160"; break;
                default: break;
            }
            String pageTemp = temp[0].trim();
            switch (pageTemp.toLowerCase()) {
                case "first":
                    pages.add(1);
                    coordinates.add(coordTemp);
                    break;
                case "last":
                    pages.add(totalPages);
                    coordinates.add(coordTemp);
                    break;
                case "all":
                    for (int i = 1; i <= totalPages; i++) {
                        pages.add(i);
                        coordinates.add(coordTemp);
                    }
                    break;
                case "odd":
                    for (int i = 1; i <= totalPages; i += 2) {
                        pages.add(i);
                        coordinates.add(coordTemp);
                    }
                    break;
                case "even":
                    for (int i = 2; i <= totalPages; i += 2) {
                        pages.add(i);
                        coordinates.add(coordTemp);
                    }
                    break;
                default:
                    // Counting commas separates a numeric page plus four numbers from bare
                    // coordinates: "2,25,100,145,160" leaves "25,100,145,160" with three commas,
                    // so page 2 is used; named positions also map to three-comma strings.
                    int count = 0;

                    for (int i=0; i < coordTemp.length(); i++)
                    {
                        if (coordTemp.charAt(i) == ',')
                            count++ ;
                    }

                    if(count == 3){
                        pages.add(Integer.parseInt(pageTemp));
                        coordinates.add(coordTemp);
                    }else{
                        //no page number given: the whole entry is the coordinates, placed on the first page
                        pages.add(1);
                        // For "25,100,145,160" the first split leaves "100,145,160" with two
                        // commas, so the untrimmed entry itself becomes the coordinate.
                        coordinates.add(plc);
                    }
                    break;
            }
        }

       return  new QrCodeAppearanceLocation(coordinates, pages);
    }
}
