/*
 * Mutable result holder returned by EaService operations, with one field each for transaction id,
 * request XML, status, error details, pre-signed bytes, signature file path and per-document
 * results; any field never set stays null.
 */
package com.zenmenex.eacore.eamtwo;

import java.util.List;

public class EaServiceReturn {
    private String transactionID;
    private String requestXML;
    /**
     * One of Failure, Success or Pending; null until setStatus is called.
     */
    private EaService.Status status;
    private String errorCode;
    private String errorMessage;
    private byte[] preSignedData;
    private String sigFilePath;
    private List<ReturnDocInfo> returnValues;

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

    public EaService.Status getStatus() {
        return status;
    }

    public void setStatus(EaService.Status status) {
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
        this.returnValues = returnValues;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in later calls.
     */
    public byte[] getPreSignedData() {
        return preSignedData;
    }

    /**
     * Keeps the caller's array reference rather than a copy.
     */
    public void setPreSignedData(byte[] preSignedData) {
        this.preSignedData = preSignedData;
    }

    public String getSigFilePath() {
        return sigFilePath;
    }

    public void setSigFilePath(String sigFilePath) {
        this.sigFilePath = sigFilePath;
    }
}
