/*
 * Stand-in for the maker's PDF core PdfContentByte: drawing on a page; hands on to OpenPDF's
 * PdfContentByte.
 */
package com.zenmenex.pdfcore.text.pdf;

import com.lowagie.text.DocumentException;
import com.zenmenex.pdfcore.text.Image;

public class PdfContentByte {
    private final com.lowagie.text.pdf.PdfContentByte content;

    PdfContentByte(com.lowagie.text.pdf.PdfContentByte content) {
        this.content = content;
    }

    /**
     * Draws the image through the matrix (width, a, b, height, x, y): for a = b = 0, a box of
     * width by height with its lower-left corner at (x, y).
     */
    public void addImage(Image image, float width, float a, float b, float height, float x, float y)
            throws DocumentException {
        content.addImage(image.getOpenPdfImage(), width, a, b, height, x, y);
    }
}
