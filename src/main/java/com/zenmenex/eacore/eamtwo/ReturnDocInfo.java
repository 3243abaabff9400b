/*
 * Carries one document through signing: its id, info, hash and optional base64 prepared PDF, and
 * later either a signed document or an error, with a status that the signing code sets to 1 or 0.
 * serializeReturnDocument writes id, info, hash and prepared PDF as a pipe-joined UTF-8 string
 * encoded in base64, and the String constructor reads that form back. The protected constructors
 * build either a prepared entry or an error entry.
 */
package com.zenmenex.eacore.eamtwo;

import com.zenmenex.pdfcore.text.pdf.PdfSignatureAppearance;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Base64;

public class ReturnDocInfo {

    private String signedDocument;
    private String documentHash;

    private PdfSignatureAppearance pdfSignatureAppearance;
    private int docId;
    private String errorMessage;
    private String errorCode;
    private int status;
    private String preSignedDocument;
    private ByteArrayOutputStream byteArrayOutputStream;
    private String docInfo;
    private String docURL;

    /**
     * The status starts at the int default of 0 and signedDocument at null until they are set.
     */
    protected ReturnDocInfo(int docId, String documentHash, PdfSignatureAppearance pdfSignatureAppearance, ByteArrayOutputStream byteArrayOutputStream, String preSignedDocument, String docInfo, String docURL) {
        this.documentHash = documentHash;
        this.pdfSignatureAppearance = pdfSignatureAppearance;
        this.docId = docId;
        this.byteArrayOutputStream = byteArrayOutputStream;
        this.preSignedDocument = preSignedDocument;
        this.docInfo = docInfo;
        this.docURL = docURL;
    }

    /**
     * documentHash and preSignedDocument stay null here, so getSignedPDF would store the signature
     * text unchanged for such an entry.
     */
    protected ReturnDocInfo(int status, String errorMessage, String errorCode, int docId) {
        this.status = status;
        this.docId = docId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ReturnDocInfo(String base64Str) {
        try {
            byte[] decodedBytes = Base64.decode(base64Str);
            String serializedReturnDoc = new String(decodedBytes, StandardCharsets.UTF_8);

            // split drops trailing empty tokens, so "7|a|h|" gives three tokens and
            // preSignedDocument stays null; only exactly four tokens set it.
            String[] tokens = serializedReturnDoc.split("\\|");
            if (tokens.length == 4) {
                preSignedDocument = tokens[3];
            }

            docId = 0;
            // A non-numeric first token leaves docId at 0.
            if (EaUtility.tryParseInt(tokens[0])) {
                docId = Integer.parseInt(tokens[0]);
            }
            // Fewer than three tokens throw here, so the catch runs with docInfo still null.
            documentHash = tokens[2];
            docInfo = tokens[1];
            signedDocument = "";
        } catch (Exception exception) {
            // On any failure, including invalid base64, the input string itself is kept as
            // preSignedDocument and docId is reset to 0.
            status = 0;
            docId = 0;
            preSignedDocument = base64Str;
            errorMessage = "Unable to create Return Document - " + exception.getMessage();
        }
    }

    public String getPreSignedDocument() {
        return preSignedDocument;
    }

    protected void setPreSignedDocument(String preSignedDocument) {
        this.preSignedDocument = preSignedDocument;
    }

    public ByteArrayOutputStream getByteArrayOutputStream() {
        return byteArrayOutputStream;
    }

    public void setByteArrayOutputStream(ByteArrayOutputStream byteArrayOutputStream) {
        this.byteArrayOutputStream = byteArrayOutputStream;
    }

    public String getSignedDocument() {
        return signedDocument;
    }

    public String getDocumentHash() {
        return documentHash;
    }

    /**
     * Returns the same field as getPdfSignatureAppearance.
     */
    protected PdfSignatureAppearance getSigningPacket() {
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

    /**
     * StringBuilder writes a null docInfo or documentHash as the text "null", while a null
     * preSignedDocument becomes empty; for example, id 7, info a, hash h and no PDF give "7|a|h|",
     * which the String constructor reads back with preSignedDocument null.
     */
    public String serializeReturnDocument() {
        StringBuilder sb = new StringBuilder();
        sb.append(docId).append('|')
                .append(docInfo).append('|')
                .append(documentHash).append('|')
                .append(preSignedDocument != null ? preSignedDocument : "");

        return Base64.toBase64String(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    protected PdfSignatureAppearance getPdfSignatureAppearance() {
        return pdfSignatureAppearance;
    }

    public String getDocInfo() {
        return docInfo;
    }

    public String getDocURL() {
        return docURL;
    }

}
