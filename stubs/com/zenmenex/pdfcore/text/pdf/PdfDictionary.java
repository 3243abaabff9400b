/*
 * Stand-in for the maker's PDF core PdfDictionary: the signature dictionary an external signature
 * container fills in; hands on to OpenPDF's PdfDictionary.
 */
package com.zenmenex.pdfcore.text.pdf;

public class PdfDictionary extends com.lowagie.text.pdf.PdfDictionary {
}
