/*
 * Carries one document's state through a deferred signing: its id, the hash to be signed, the
 * Base64 pre-signed PDF, and later the signed PDF, status and error. serializeReturnDocInfo writes
 * docId, hash and pre-signed document as Base64 of "docId|hash|preSigned", and the String
 * constructor reads that format back. The remaining fields hold signing appearance and stream
 * objects set by the protected constructor and setters.
 */
package com.zenmenex.eacore.ealite;

import com.zenmenex.pdfcore.text.pdf.PdfSignatureAppearance;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Base64;

public class ReturnDocInfo {

    private String signedDocument;
    private String documentHash;
    private PdfSignatureAppearance pdfSignatureAppearance;
    private int docId;
    private String tempFilePath;
    private String errorMessage;
    private String errorCode;
    private int status;
    private boolean isUseMemoryStream;
    private String preSignedDocument;
    private ByteArrayOutputStream byteArrayOutputStream;

    /**
     * Builds an item while the pre-signed document is being prepared. status, errorCode and
     * signedDocument keep their defaults until signing finishes.
     */
    protected ReturnDocInfo(int docId, String documentHash, PdfSignatureAppearance pdfSignatureAppearance,
            boolean isUseMemoryStream, ByteArrayOutputStream byteArrayOutputStream, String preSignedDoc) {
        this.documentHash = documentHash;
        this.pdfSignatureAppearance = pdfSignatureAppearance;
        this.docId = docId;
        this.isUseMemoryStream = isUseMemoryStream;
        this.byteArrayOutputStream = byteArrayOutputStream;
        this.preSignedDocument = preSignedDoc;
    }

    /**
     * Builds an item that reports only a result or error, with no document data.
     */
    public ReturnDocInfo(int status, String errorMessage, String errorCode, int docId) {
        this.status = status;
        this.docId = docId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Reverses serializeReturnDocInfo. For example, Base64 of "3|abc|JVBE" gives docId 3, hash
     * "abc" and pre-signed document "JVBE".
     */
    public ReturnDocInfo(String base64Str) {
        try {
            byte[] decodedBytes = Base64.decode(base64Str);
            String decodedText = new String(decodedBytes, StandardCharsets.UTF_8);
            // The pipe is escaped because split takes a regular expression. Base64 text never
            // contains "|", so the hash and the pre-signed document cannot break the split.
            String[] split = decodedText.split("\\|");
            // With any other number of parts, preSignedDocument stays null.
            if (split.length == 3) {
                this.preSignedDocument = split[2];
            }
            int docId = 0;
            // A non-numeric first part leaves docId at 0 instead of throwing.
            if (EaUtility.tryParseInt(split[0])) {
                docId = Integer.parseInt(split[0]);
            }
            this.docId = docId;
            // Input with no "|" has a single part, so this index throws and the catch below
            // handles it.
            this.documentHash = split[1];
            this.signedDocument = "";
        } catch (Exception exception) {
            this.status = 0;
            this.docId = 0;
            this.preSignedDocument = base64Str;
            this.errorMessage = "Unable to create Return Document - " + exception.getMessage();
        }
    }

    public String getPreSignedDocument() {
        return preSignedDocument;
    }

    protected void setPreSignedDocument(String preSignedDocument) {
        this.preSignedDocument = preSignedDocument;
    }

    public boolean isUseMemoryStream() {
        return isUseMemoryStream;
    }

    public void setUseMemoryStream(boolean isUseMemoryStream) {
        this.isUseMemoryStream = isUseMemoryStream;
    }

    public ByteArrayOutputStream getByteArrayOutputStream() {
        return byteArrayOutputStream;
    }

    public void setByteArrayOutputStream(ByteArrayOutputStream byteArrayOutputStream) {
        this.byteArrayOutputStream = byteArrayOutputStream;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public String getSignedDocument() {
        return signedDocument;
    }

    public String getDocumentHash() {
        return documentHash;
    }

    public PdfSignatureAppearance getSignatureApperance() {
        return pdfSignatureAppearance;
    }

    public int getDocId() {
        return docId;
    }

    public void setSignedDocument(String signedDocument) {
        this.signedDocument = signedDocument;
    }

    protected void setDocumentHash(String documentHash) {
        this.documentHash = documentHash;
    }

    public void setSigningPacket(PdfSignatureAppearance pdfSignatureAppearance) {
        this.pdfSignatureAppearance = pdfSignatureAppearance;
    }

    public void setDocId(int docId) {
        this.docId = docId;
    }

    protected void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String serializeReturnDocInfo() throws UnsupportedEncodingException {
        // For example, docId 7, hash "h" and pre-signed "p" give "7|h|p", which is UTF-8 encoded
        // to match the UTF-8 decoding in the String constructor. A null field is written as the
        // text "null".
        String textToEncode = Integer.toString(this.docId) + "|" + this.documentHash + "|" + this.preSignedDocument;
        byte[] textBytes = textToEncode.getBytes("utf-8");
        return Base64.toBase64String(textBytes);
    }
}
