/*
 * Stand-in for the maker's PDF core Font: a base font at a size and style; hands on to OpenPDF's
 * Font (NORMAL and the other style constants are OpenPDF's).
 */
package com.zenmenex.pdfcore.text;

import com.zenmenex.pdfcore.text.pdf.BaseFont;

public class Font extends com.lowagie.text.Font {
    public Font(BaseFont baseFont, float size, int style) {
        super(baseFont.getOpenPdfFont(), size, style);
    }
}
