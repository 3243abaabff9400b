/*
 * Mutable result returned by EaService's request-generation, signed-document and text-verification
 * calls, with a getter and setter per field and no validation. Any field that is never set stays
 * null, or 0 for status.
 */
package com.zenmenex.eacore.ealite;

import java.util.List;

public class EaServiceReturn {
    private String transactionID;
    private String requestXML;
    private int status;
    private String errorCode;
    private String errorMessage;
    private byte[] preSignedData;
    private String sigFilePath;
    private List<ReturnDocInfo> returnValues;

    // Getters and Setters
    public String getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(String transactionId) {
        this.transactionID = transactionId;
    }

    public String getRequestXML() {
        return requestXML;
    }

    public void setRequestXML(String requestXML) {
        this.requestXML = requestXML;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<ReturnDocInfo> getReturnValues() {
        return returnValues;
    }

    public void setReturnValues(List<ReturnDocInfo> returnValues) {
        // Keeps the caller's list reference, so later changes to that list show through
        // getReturnValues.
        this.returnValues = returnValues;
    }

    public byte[] getPreSignedData() {
        return preSignedData;
    }

    public void setPreSignedData(byte[] preSignedData) {
        // Stores the caller's array reference without copying, so later writes to the array show
        // through getPreSignedData.
        this.preSignedData = preSignedData;
    }

    public String getSigFilePath() {
        return sigFilePath;
    }

    public void setSigFilePath(String sigFilePath) {
        this.sigFilePath = sigFilePath;
    }
}
