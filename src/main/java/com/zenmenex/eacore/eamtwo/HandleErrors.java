/*
 * Builds failed EaServiceReturn results: each overload creates a new object, marks it Failure and
 * fills in the transaction ID, error code and message.
 */
package com.zenmenex.eacore.eamtwo;

public class HandleErrors {

    public static EaServiceReturn setErrorAndReturn(String errorCode, String errorMessage) {
        // Delegates with a null transaction ID.
        return setErrorAndReturn(errorCode, errorMessage, null);
    }

    public static EaServiceReturn setErrorAndReturn(String errorCode, String errorMessage, String mTransactionID) {
        EaServiceReturn esR = new EaServiceReturn();
        esR.setTransactionID(mTransactionID);
        esR.setErrorCode(errorCode);
        esR.setErrorMessage(errorMessage);
        esR.setStatus(EaService.Status.Failure);
        return esR;
    }

    public static EaServiceReturn setErrorAndReturn(String mTransactionID, Exception e) {

        EaServiceReturn esR = new EaServiceReturn();
        esR.setTransactionID(mTransactionID);
        // Uses a fixed code and prefixes the exception's message; a null message is rendered as
        // "null" by string concatenation.
        esR.setErrorCode("ESS-117");
        esR.setStatus(EaService.Status.Failure);
        esR.setErrorMessage("Unable to generate signer info xml -" + e.getMessage());
        return esR;
    }

}
