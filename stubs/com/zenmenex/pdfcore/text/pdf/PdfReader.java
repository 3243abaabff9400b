/*
 * Stand-in for the maker's PDF core PdfReader: a PDF read from bytes, which it keeps so a deferred
 * signature can be filled into them; hands on to OpenPDF's PdfReader.
 */
package com.zenmenex.pdfcore.text.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader {
    private final byte[] fileBytes;
    private final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(byte[] pdfIn) throws IOException {
        this.fileBytes = pdfIn;
        this.reader = new com.lowagie.text.pdf.PdfReader(pdfIn);
    }

    public PdfReader(InputStream is) throws IOException {
        this(is.readAllBytes());
    }

    /**
     * Whether the cross-reference table was broken and had to be rebuilt while reading.
     */
    public boolean isRebuilt() {
        return reader.isRebuilt();
    }

    /**
     * Readies a rebuilt reader for the full rewrite that follows it. OpenPDF writes a rebuilt
     * reader out with a plain PdfStamper as it is, so there is nothing to do.
     */
    public void enableRebuild() {
    }

    public int getNumberOfPages() {
        return reader.getNumberOfPages();
    }

    public AcroFields getAcroFields() {
        return new AcroFields(reader.getAcroFields());
    }

    public void close() {
        reader.close();
    }

    /**
     * The bytes this reader was made from, for the other stand-ins.
     */
    public byte[] getFileBytes() {
        return fileBytes;
    }

    /**
     * The OpenPDF reader, for the other stand-ins.
     */
    public com.lowagie.text.pdf.PdfReader getOpenPdfReader() {
        return reader;
    }
}
