/*
 * Stand-in for the maker's PDF core Base64 codec; hands on to java.util.Base64 (OpenPDF has none).
 */
package com.zenmenex.pdfcore.text.pdf.codec;

public final class Base64 {
    private Base64() {
    }

    /**
     * Decodes Base64 text; line breaks in it are skipped.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static String encodeBytes(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
