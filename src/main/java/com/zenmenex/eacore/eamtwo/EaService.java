/*
 * Stores signing configuration once and hands it to a new worker object on each call. The
 * constructors fill defaults and call LicenseValidator.validateLicence last. Request-building
 * methods create an EaV2Request, response handling creates a PadSignatureM2 and signature checks
 * create a Validator, and each one receives the key-store path, password, alias, SIP id, content
 * estimate and SDK type. Nested enums define the option values that EaInput carries.
 */
package com.zenmenex.eacore.eamtwo;

import com.zenmenex.eacore.validation.EaSignatureValidationReturn;

import java.util.List;

public class EaService {
    private final String LICENSE_FILE_PATH;
    private final String PFX_FILE_PATH;
    private final String PFX_PASSWORD;
    private final String PFX_ALIAS;
    private final String SIP_ID;
    private final String QR_URL;
    /**
     * Falls back to 40000 when 0 is given.
     */
    private final int CONTENT_ESTIMATED;
    /**
     * Either "java" or "javacli", chosen by whether the sdkType argument is empty.
     */
    private final String SDK_TYPE;
    private final String SDK_VERSION = "3.1a.1.4";

    /**
     * CoordinateUtil maps these by ordinal, so the constant order must match its switch, and
     * QrCoordinates must keep the same order.
     */
    public enum Coordinates {
        TopLeft,
        TopMiddle,
        TopRight,
        CentreLeft,
        CentreMiddle,
        CentreRight,
        BottomLeft,
        BottomMiddle,
        BottomRight
    }

    public enum QrCoordinates {
        TopLeft,
        TopMiddle,
        TopRight,
        CentreLeft,
        CentreMiddle,
        CentreRight,
        BottomLeft,
        BottomMiddle,
        BottomRight
    }

    public enum SignatureImagePosition {
        LEFT_OF_TEXT,
        RIGHT_OF_TEXT
    }

    public enum AppearanceRunDirection {
        RUN_DIRECTION_LTR,
        RUN_DIRECTION_RTL
    }

    /**
     * Every constant is handled by CoordinateUtil.getSignatureApperancePositions; PageLevel and
     * Specify also read strings from EaInput.
     */
    public enum PageTobeSigned {
        All,
        First,
        Even,
        Odd,
        Last,
        PageLevel,
        Specify
    }

    public enum SignatureAppearanceType {
        NO_IMAGE,
        ZENMENEX_LOGO,
        CUSTOM_LOGO
    }

    public enum Status {
        Failure,
        Success,
        Pending
    }

    /**
     * Passes contentEstimated 0 and an empty sdkType, so the estimate becomes 40000 and the SDK
     * type "java".
     */
    public EaService(String licenceFilePath, String pfxFilePath, String pfxPassword, String pfxAlias, String sipId, String qrURL) {
        this(licenceFilePath, pfxFilePath, pfxPassword, pfxAlias, sipId, 0, qrURL, "");
    }

    /**
     * Takes qrURL before contentEstimated, the reverse of the full constructor's order; sdkType is
     * empty, giving "java".
     */
    public EaService(String licenceFilePath, String pfxFilePath, String pfxPassword, String pfxAlias, String sipId, String qrURL, int contentEstimated) {
        this(licenceFilePath, pfxFilePath, pfxPassword, pfxAlias, sipId, contentEstimated, qrURL, "");
    }
    
    /**
     * Any non-empty sdkType, whatever its text, yields "javacli", and a null sdkType throws
     * NullPointerException at isEmpty. The licence check runs after every field is assigned.
     */
    public EaService(String licenceFilePath, String pfxFilePath, String pfxPassword, String pfxAlias, String sipId, int contentEstimated, String qrURL, String sdkType) {
        LICENSE_FILE_PATH = licenceFilePath;
        PFX_FILE_PATH = pfxFilePath;
        PFX_PASSWORD = pfxPassword;
        PFX_ALIAS = pfxAlias;
        SIP_ID = sipId;
        CONTENT_ESTIMATED = contentEstimated != 0 ? contentEstimated : 40000;
        SDK_TYPE = sdkType.isEmpty() ? "java" : "javacli";
        QR_URL = qrURL;
        LicenseValidator.validateLicence(licenceFilePath, sipId);
    }

    public EaServiceReturn generateInitiateRequestXml(List<EaInput> inputs, String redirectURL, String responseURL, String tempFolderPath,
                                                      String transactionID, boolean isNotificationRequired, String signerNationalId, String notificationEmail, String notificationMobileNumber,
                                                      String maxWaitPeriod, String languageID, String signatureAlgo, String assuranceLevel) {
        // languageID is forwarded right after transactionID, ahead of isNotificationRequired, so
        // the worker's parameter order differs from this method's; QR_URL goes last.
        return new EaV2Request(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE, SDK_VERSION).generateInitiateRequestXml(inputs, redirectURL, responseURL, tempFolderPath, transactionID, languageID, isNotificationRequired, signerNationalId, notificationEmail, notificationMobileNumber, maxWaitPeriod, signatureAlgo, assuranceLevel, QR_URL);
    }

    public EaServiceReturn generateSignerAuthAPIRequestXml(String txn, String signerId, String callBackURL, String assuranceLevel) {
        return new EaV2Request(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE, SDK_VERSION).generateSignerAuthAPIRequestXml(txn, signerId, callBackURL, assuranceLevel);
    }

    public EaServiceReturn generateSignDocsAPIRequestXML(List<EaInput> inputs, String tempFolderPath, String transactionId, String refCode, String accessToken, String roleType, String userMode, String roleId, String orgId, String orgName, String emailId, String mobileNumber, boolean userConsent) {
        return new EaV2Request(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE, SDK_VERSION).generateSignDocsAPIRequestXML(inputs, tempFolderPath, transactionId, refCode, accessToken, roleType, userMode, roleId, orgId, orgName, emailId, mobileNumber, userConsent, QR_URL);
    }

    public EaServiceReturn generateStampDocAPIRequestXML(List<EaInput> inputs, String tempFolderPath, String transactionId, String dsType, String refCode, String accessToken, String orgId, String orgName, boolean userConsent) {
        return new EaV2Request(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE, SDK_VERSION).generateStampDocsAPIRequestXML(inputs, tempFolderPath, transactionId, dsType, refCode, accessToken, orgId, orgName, userConsent, QR_URL);
    }

    /**
     * Both overloads build a PadSignatureM2 without SDK_VERSION; one takes a temp folder path, the
     * other a list of ReturnDocInfo.
     */
    public EaServiceReturn GetSignedDocuments(String responseXML, String tempFolderPath) {
        return new PadSignatureM2(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE).getSignedPDF(responseXML, tempFolderPath);
    }

    public EaServiceReturn GetSignedDocuments(String responseXML, List<ReturnDocInfo> returnValues) {
        return new PadSignatureM2(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE).getSignedPDF(responseXML, returnValues);
    }

    public EaServiceReturn generateCheckStatusRequestXML(String txn, String refCode, String accessKey){
        return new EaV2Request(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE, SDK_VERSION).getCheckStatus(txn, refCode, accessKey);
    }

    /**
     * Uses the same configuration through a Validator, whose result type differs from
     * EaServiceReturn.
     */
    public EaSignatureValidationReturn verifySignature(String transaction, String signature){
        return new Validator(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE).verifySignature(transaction, signature);
    }
}
