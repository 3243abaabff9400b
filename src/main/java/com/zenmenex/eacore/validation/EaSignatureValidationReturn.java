package com.zenmenex.eacore.validation;

/**
 * Result of a signature check: status 1 when the signature verifies, else 0 with an error code
 * and message.
 */
public class EaSignatureValidationReturn {
    private int status;
    private String errorCode;
    private String errorMessage;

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
}
