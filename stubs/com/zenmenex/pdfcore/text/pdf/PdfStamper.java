/*
 * Stand-in for the maker's PDF core PdfStamper: writes a read PDF out again, either rewritten or
 * with a deferred signature prepared in it; hands on to OpenPDF's PdfStamper.
 */
package com.zenmenex.pdfcore.text.pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import com.lowagie.text.DocumentException;

public class PdfStamper {
    private final com.lowagie.text.pdf.PdfStamper stamper;
    private final PdfSignatureAppearance signatureAppearance;
    private boolean closed;

    /**
     * A stamper that writes the whole PDF anew to os on close.
     */
    public PdfStamper(PdfReader reader, OutputStream os) throws DocumentException, IOException {
        this(new com.lowagie.text.pdf.PdfStamper(reader.getOpenPdfReader(), os), null);
    }

    private PdfStamper(com.lowagie.text.pdf.PdfStamper stamper, PdfSignatureAppearance signatureAppearance) {
        this.stamper = stamper;
        this.signatureAppearance = signatureAppearance;
    }

    /**
     * A stamper for one signature, prepared through its appearance and
     * MakeSignature.signExternalContainer, which writes the finished file to os. pdfVersion '\0'
     * keeps the file's version; append adds the signature as an incremental update.
     */
    public static PdfStamper createSignature(PdfReader reader, OutputStream os, char pdfVersion, File tempFile,
            boolean append) throws DocumentException, IOException {
        ByteArrayOutputStream sigout = new ByteArrayOutputStream();
        com.lowagie.text.pdf.PdfStamper stamper = com.lowagie.text.pdf.PdfStamper.createSignature(
                reader.getOpenPdfReader(), sigout, pdfVersion, tempFile, append);
        return new PdfStamper(stamper, new PdfSignatureAppearance(stamper, sigout, os));
    }

    public PdfSignatureAppearance getSignatureAppearance() {
        return signatureAppearance;
    }

    /**
     * What is drawn over the content of the page (1-based).
     */
    public PdfContentByte getOverContent(int pageNum) {
        return new PdfContentByte(stamper.getOverContent(pageNum));
    }

    /**
     * Writes the rewritten PDF out. A signature stamper's file is written when its signature is
     * prepared, so closing one does nothing, and neither does closing any stamper a second time.
     */
    public void close() throws DocumentException, IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (signatureAppearance == null) {
            stamper.close();
        }
    }
}
