/*
 * Stand-in for the maker's PDF core PdfWriter: the run directions for signature text; hands on to
 * OpenPDF's PdfWriter.
 */
package com.zenmenex.pdfcore.text.pdf;

public final class PdfWriter {
    public static final int RUN_DIRECTION_LTR = com.lowagie.text.pdf.PdfWriter.RUN_DIRECTION_LTR;
    public static final int RUN_DIRECTION_RTL = com.lowagie.text.pdf.PdfWriter.RUN_DIRECTION_RTL;

    private PdfWriter() {
    }
}
