/*
 * Builds failed EaServiceReturn results: each overload fills in the transaction id, error code and
 * message, and sets status 0.
 */
package com.zenmenex.eacore.ealite;

public class HandleErrors {

	public static EaServiceReturn setErrorAndReturn(String errorCode, String errorMessage) {
		// Leaves the transaction id null; the callers of the signer validation set it afterwards.
		return setErrorAndReturn(errorCode, errorMessage, null);
	}

	public static EaServiceReturn setErrorAndReturn(String errorCode, String errorMessage, String transactionId) {
		EaServiceReturn serviceReturn = new EaServiceReturn();
		serviceReturn.setTransactionID(transactionId);
		serviceReturn.setErrorCode(errorCode);
		serviceReturn.setErrorMessage(errorMessage);
		serviceReturn.setStatus(0);
		return serviceReturn;
	}
	
	/**
	 * Builds the error result for a failure while generating the signer info xml.
	 */
	public static EaServiceReturn setErrorAndReturn(String transactionId, Exception exception) {
		// Always uses ESS-117 and a fixed prefix followed by the exception's message, whatever the
		// exception type.
		EaServiceReturn serviceReturn = new EaServiceReturn();
		serviceReturn.setTransactionID(transactionId);
		serviceReturn
				.setErrorCode("ESS-117");
		serviceReturn.setStatus(0);
		serviceReturn.setErrorMessage("Unable to generate signer info xml -" + exception.getMessage());
		return serviceReturn;
		
	}

}
