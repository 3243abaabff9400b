/*
 * Stand-in for the maker's PDF core PdfName: the signature filter names the callers use; hands on
 * to OpenPDF's PdfName.
 */
package com.zenmenex.pdfcore.text.pdf;

public final class PdfName {
    public static final com.lowagie.text.pdf.PdfName ADOBE_PPKLITE = com.lowagie.text.pdf.PdfName.ADOBE_PPKLITE;
    public static final com.lowagie.text.pdf.PdfName ADBE_PKCS7_DETACHED =
            com.lowagie.text.pdf.PdfName.ADBE_PKCS7_DETACHED;

    private PdfName() {
    }
}
