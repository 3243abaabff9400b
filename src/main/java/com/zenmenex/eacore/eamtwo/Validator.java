/*
 * Builds a v1 PadSignatureM1 from the given key, SIP and size settings and maps its
 * text-verification result onto an EaSignatureValidationReturn: status 1 when the verifier reports
 * 1, else ESS-119 with a fixed message.
 */
package com.zenmenex.eacore.eamtwo;

import com.zenmenex.eacore.ealite.PadSignatureM1;
import com.zenmenex.eacore.validation.EaSignatureValidationReturn;

/**
 * Checks a detached PKCS#7 signature (Base64) over a transaction text. The check itself is v1's
 * PadSignatureM1.verifySignatureText.
 */
public class Validator {
    private final PadSignatureM1 textVerifier;

    public Validator(String pfxFilePath, String pfxPassword, String pfxAlias, String sipId, int contentEstimated, String sdkType) {
        textVerifier = new PadSignatureM1(pfxFilePath, pfxPassword, pfxAlias, sipId, contentEstimated, sdkType);
    }

    public EaSignatureValidationReturn verifySignature(String transaction, String signature) {
        EaSignatureValidationReturn validationReturn = new EaSignatureValidationReturn();
        // Any status other than 1 counts as failure. The verifier's own code and message are not
        // passed on, and the returned status stays at its default of 0.
        if (textVerifier.verifySignatureText(transaction, signature).getStatus() == 1) {
            validationReturn.setStatus(1);
        } else {
            validationReturn.setErrorCode("ESS-119");
            validationReturn.setErrorMessage("Signature verification failed.");
        }
        return validationReturn;
    }
}
