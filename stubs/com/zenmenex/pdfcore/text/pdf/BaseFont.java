/*
 * Stand-in for the maker's PDF core BaseFont: the font the signature text is drawn in; hands on to
 * OpenPDF's BaseFont.
 */
package com.zenmenex.pdfcore.text.pdf;

import java.io.IOException;
import java.io.InputStream;

import com.lowagie.text.DocumentException;

public class BaseFont {
    private static final String DEJAVU_SANS = "net/sf/jasperreports/fonts/dejavu/DejaVuSans.ttf";

    private final com.lowagie.text.pdf.BaseFont font;

    private BaseFont(com.lowagie.text.pdf.BaseFont font) {
        this.font = font;
    }

    /**
     * DejaVu Sans (from jasperreports-fonts), Identity-H and embedded, so Arabic and Latin text
     * both draw.
     */
    public static BaseFont createArabicFont() throws DocumentException, IOException {
        byte[] ttf;
        try (InputStream in = BaseFont.class.getClassLoader().getResourceAsStream(DEJAVU_SANS)) {
            ttf = in.readAllBytes();
        }
        return new BaseFont(com.lowagie.text.pdf.BaseFont.createFont("DejaVuSans.ttf",
                com.lowagie.text.pdf.BaseFont.IDENTITY_H, com.lowagie.text.pdf.BaseFont.EMBEDDED, true, ttf, null));
    }

    /**
     * The OpenPDF font, for the other stand-ins.
     */
    public com.lowagie.text.pdf.BaseFont getOpenPdfFont() {
        return font;
    }
}
