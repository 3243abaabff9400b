/*
 * Stand-in for the maker's PDF core MakeSignature: prepares a signature with an external container
 * and fills a prepared one in later; hands on to OpenPDF.
 */
package com.zenmenex.pdfcore.text.pdf.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HexFormat;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfName;
import com.zenmenex.pdfcore.text.pdf.PdfDictionary;
import com.zenmenex.pdfcore.text.pdf.PdfReader;
import com.zenmenex.pdfcore.text.pdf.PdfSignatureAppearance;

public final class MakeSignature {
    private MakeSignature() {
    }

    /**
     * Writes the stamper's file with the signature dictionary the container fills in and
     * estimatedSize bytes kept in /Contents, where the container's bytes go (zero-padded).
     */
    public static void signExternalContainer(PdfSignatureAppearance sap, ExternalSignatureContainer external,
            int estimatedSize) throws GeneralSecurityException, IOException, DocumentException {
        PdfDictionary dic = new PdfDictionary();
        external.modifySigningDictionary(dic);
        sap.preClose(dic, estimatedSize * 2 + 2);
        byte[] encoded = external.sign(sap.getRangeStream());
        if (encoded.length > estimatedSize) {
            throw new IOException("Not enough space for the signature: " + encoded.length + " > " + estimatedSize);
        }
        sap.close(Arrays.copyOf(encoded, estimatedSize));
    }

    /**
     * Fills the /Contents hole of the prepared signature fieldName with the container's bytes
     * (hex, zero-padded) and writes the file, otherwise unchanged, to outs.
     */
    public static void signDeferred(PdfReader reader, String fieldName, OutputStream outs,
            ExternalSignatureContainer external) throws DocumentException, IOException, GeneralSecurityException {
        com.lowagie.text.pdf.PdfDictionary v = reader.getOpenPdfReader().getAcroFields()
                .getSignatureDictionary(fieldName);
        if (v == null) {
            throw new DocumentException("No signature field named " + fieldName);
        }
        PdfArray byteRange = v.getAsArray(PdfName.BYTERANGE);
        int[] range = new int[4];
        for (int i = 0; i < 4; i++) {
            range[i] = byteRange.getAsNumber(i).intValue();
        }
        byte[] file = reader.getFileBytes();
        byte[] signature = external.sign(new SequenceInputStream(new ByteArrayInputStream(file, range[0], range[1]),
                new ByteArrayInputStream(file, range[2], range[3])));

        // The hole runs from range[1] to range[2]: '<', the hex digits, '>'.
        byte[] hex = HexFormat.of().withUpperCase().formatHex(signature).getBytes(StandardCharsets.US_ASCII);
        int space = range[2] - range[1] - 2;
        if (hex.length > space) {
            throw new DocumentException("Not enough space for the signature: " + hex.length + " > " + space);
        }
        byte[] signed = file.clone();
        Arrays.fill(signed, range[1] + 1, range[2] - 1, (byte) '0');
        System.arraycopy(hex, 0, signed, range[1] + 1, hex.length);
        outs.write(signed);
    }
}
