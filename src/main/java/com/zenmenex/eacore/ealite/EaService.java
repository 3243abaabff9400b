package com.zenmenex.eacore.ealite;

import java.util.List;

/**
 * Signer service providing methods for generating signing requests and
 * obtaining or verifying signed documents.
 */
public class EaService {
    /**
     * Path to the license file.
     */
    private final String LICENSE_FILE_PATH;

    /**
     * Path to the .pfx certificate file.
     */
    private final String PFX_FILE_PATH;

    /**
     * Password for the .pfx certificate file.
     */
    private final String PFX_PASSWORD;

    /**
     * Alias for accessing the .pfx private key.
     */
    private final String PFX_ALIAS;

    /**
     * SIP identifier.
     */
    private final String SIP_ID;

    /**
     * Estimated signature content size.
     */
    private final int CONTENT_ESTIMATED;

    /**
     * Defines the SDK type used ("java" by default or "javacli" when an SDK type
     * is given).
     */
    private final String SDK_TYPE;

    /**
     * Version of the software.
     */
    private final String SDK_VERSION = "3.1a.1.4";

    /**
     * Specifies the position of the signature on the page.
     *
     */
    public enum Coordinates {
        /**
         * CoordinateUtil maps these by ordinal. A tenth value would get a null coordinate string
         * and fail parsing.
         */
        TopLeft, TopMiddle, TopRight,
        CentreLeft, CentreMiddle, CentreRight,
        BottomLeft, BottomMiddle, BottomRight
    }

    /**
     * Defines position of signature image relative to text.
     *
     * <p>
     * <strong>Options:</strong>
     * </p>
     * <ul>
     * <li>{@code LEFT_OF_TEXT} - Image is placed to the left of the signature
     * text.</li>
     * <li>{@code RIGHT_OF_TEXT} - Image is placed to the right of the signature
     * text.</li>
     * </ul>
     */
    public enum SignatureImagePosition {
        LEFT_OF_TEXT, RIGHT_OF_TEXT
    }

    /**
     * Enum defining text direction for signature appearance.
     */
    public enum AppearanceRunDirection {
        RUN_DIRECTION_LTR,
        RUN_DIRECTION_RTL
    }

    /**
     * This ENUM denotes the list of supported KYC Id types.
     */
    public enum KYCIdProvider {
        /**
         * Self CID.
         */
        SELF_CID {
            @Override
            public final String toString() {
                // toString differs from name(), so anything using toString sees "SELF-CID", not
                // "SELF_CID".
                return "SELF-CID";
            }
        },

        /**
         * Self NID.
         */
        SELF_NID {
            @Override
            public final String toString() {
                return "SELF-NID";
            }
        }
    }

    /**
     * Defines which pages would contain the signatures.
     *
     * <p>
     * <strong>Use Case 1:</strong> Sign specific pages.
     * </p>
     * <ul>
     * <li>{@code PageLevel} - Use page-level coordinates, which can include
     * specific pages or keywords like "all".</li>
     * </ul>
     *
     * <p>
     * <strong>Use Case 2:</strong> Sign specific pages by keyword.
     * </p>
     * <ul>
     * <li>{@code First} - Only the first page.</li>
     * <li>{@code Last} - Only the last page.</li>
     * <li>{@code All} - Signatures appear on all pages.</li>
     * <li>{@code Even} - Signatures appear on even-numbered pages.</li>
     * <li>{@code Odd} - Signatures appear on odd-numbered pages.</li>
     * </ul>
     *
     * <p>
     * <strong>Use Case 3:</strong> Sign specific custom page numbers.
     * </p>
     * <ul>
     * <li>{@code Specify} - Signatures appear on user-provided page numbers.</li>
     * </ul>
     */
    public enum PageTobeSigned {
        /**
         * Signatures appear on all pages.
         */
        All,

        /**
         * Only the first page.
         */
        First,

        /**
         * Signatures appear on even-numbered pages.
         */
        Even,

        /**
         * Signatures appear on odd-numbered pages.
         */
        Odd,

        /**
         * Only the last page.
         */
        Last,

        /**
         * Use page-level coordinates, which can include user-provided page numbers
         * or page keywords.
         */
        PageLevel,

        /**
         * Signatures appear on user-provided page numbers.
         */
        Specify
    }

    /**
     * Signature appearance type.
     * <p>
     * Specifies the type of appearance, such as no image, a predefined logo
     * (Zenmenex), or a custom image or content.
     * </p>
     *
     */
    public enum SignatureAppearanceType {
        /**
         * No image, text-only appearance.
         */
        NO_IMAGE,

        /**
         * Zenmenex logo.
         */
        ZENMENEX_LOGO,

        /**
         * Custom logo.
         */
        CUSTOM_LOGO
    }

    /**
     * Constructor for EaService with default content estimation (40000).
     *
     * @param licenceFilePath Path to the license file
     * @param pfxFilePath     Path to the PFX file
     * @param pfxPassword     Password for the PFX file
     * @param pfxAlias        Alias for accessing the PFX keys
     * @param sipId           SIP identifier.
     */
    public EaService(String licenceFilePath, String pfxFilePath, String pfxPassword, String pfxAlias, String sipId) {
        // Uses 40000 and an empty sdkType, which gives SDK_TYPE "java".
        this(licenceFilePath, pfxFilePath, pfxPassword, pfxAlias, sipId, 40000, "");
    }

    /**
     * Constructor for EaService with user-specified content estimation.
     *
     * @param licenceFilePath    Path to the license file
     * @param pfxFilePath        Path to the PFX file
     * @param pfxPassword        Password for the PFX file
     * @param pfxAlias           Alias for accessing the PFX keys
     * @param sipId              SIP identifier.
     * @param contentEstimated   Estimated content size
     */
    public EaService(String licenceFilePath, String pfxFilePath, String pfxPassword, String pfxAlias, String sipId,
            int contentEstimated) {
        this(licenceFilePath, pfxFilePath, pfxPassword, pfxAlias, sipId, contentEstimated, "");
    }

    /**
     * Constructor for EaService with additional SDK type parameter.
     *
     * @param licenceFilePath    Path to the license file
     * @param pfxFilePath        Path to the PFX file
     * @param pfxPassword        Password for the PFX file
     * @param pfxAlias           Alias for accessing the PFX keys
     * @param sipId              SIP identifier.
     * @param contentEstimated   Estimated content size
     * @param sdkType            SDK type
     */
    public EaService(String licenceFilePath, String pfxFilePath, String pfxPassword, String pfxAlias, String sipId,
            int contentEstimated, String sdkType) {
        this.LICENSE_FILE_PATH = licenceFilePath;
        this.PFX_FILE_PATH = pfxFilePath;
        this.PFX_PASSWORD = pfxPassword;
        this.PFX_ALIAS = pfxAlias;
        this.SIP_ID = sipId;
        // Only 0 falls back to 40000; negative values are kept.
        this.CONTENT_ESTIMATED = contentEstimated != 0 ? contentEstimated : 40000;
        // Any non-empty value, whatever its content, gives "javacli"; a null sdkType throws here.
        this.SDK_TYPE = sdkType.isEmpty() ? "java" : "javacli";

        // Every constructor ends here after all fields are set, so an instance exists only if this
        // call returns normally.
        LicenseValidator.validateLicense(licenceFilePath, sipId);
    }

    /**
     * A new EsignV1Request is built per call. Its arguments start alias, file path, password,
     * unlike PadSignatureM1, which starts file path, password, alias.
     */
    public EaServiceReturn generateRequestXml(List<EaInput> zenmenexInputs, String transactionId, String tempFolderPath, ZenmenexSignerInfo zenmenexSignerInfo, boolean coSign, boolean userConsent, KYCIdProvider kycIdProvider) {
        return new EsignV1Request(PFX_ALIAS, PFX_FILE_PATH, PFX_PASSWORD, CONTENT_ESTIMATED, SDK_TYPE, SDK_VERSION).generateRequestXml(zenmenexInputs, transactionId, tempFolderPath, zenmenexSignerInfo, coSign, userConsent, kycIdProvider);
    }

    /**
     * Same as the overload above, but signer info arrives as a String with a separate kycId.
     */
    public EaServiceReturn generateRequestXml(List<EaInput> zenmenexInputs, String transactionId, String tempFolderPath, String zenmenexSignerInfo, String kycId, boolean coSign, boolean userConsent, KYCIdProvider kycIdProvider) {
        return new EsignV1Request(PFX_ALIAS, PFX_FILE_PATH, PFX_PASSWORD, CONTENT_ESTIMATED, SDK_TYPE, SDK_VERSION).generateRequestXml(zenmenexInputs, transactionId, tempFolderPath, zenmenexSignerInfo, kycId, coSign, userConsent, kycIdProvider);
    }

    /**
     * Retrieves the signed documents from a response XML string and a temporary
     * file path.
     *
     * @param responseXML    The response XML string.
     * @param tempFilePath   The file path to the temporary file.
     * @return The service result containing the signed documents.
     *
     */
    public EaServiceReturn getSignedDocuments(String responseXML, String tempFilePath) {
        // Each retrieval builds a fresh PadSignatureM1 from the stored settings. SDK_VERSION is
        // not passed here.
        return new PadSignatureM1(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE)
                .getSignedPDF(responseXML, tempFilePath);
    }

    /**
     * Retrieves the signed documents from a response XML string and a list of
     * return values.
     *
     * @param responseXML  The response XML string.
     * @param returnValues List of objects containing return values.
     * @return The service result containing the signed documents.
     *
     */
    public EaServiceReturn getSignedDocuments(String responseXML, List<ReturnDocInfo> returnValues) {
        return new PadSignatureM1(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE)
                .getSignedPDF(responseXML, returnValues);
    }

    /**
     * Retrieves signed files by processing an XML string and a signature file
     * byte array.
     *
     * @param responseXML  The XML response string.
     * @param sigFileBytes The signature file bytes.
     * @return The service result containing the signed documents.
     *
     */
    public EaServiceReturn getSignedDocuments(String responseXML, byte[] sigFileBytes) {
        return new PadSignatureM1(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE)
                .getSignedPDF(responseXML, sigFileBytes);
    }

    /**
     * Verifies the PKCS#7 signature attached to the provided text data.
     *
     * @param textData The text data that was signed.
     * @param pkcs7    The PKCS#7 signature.
     * @return The service result indicating the verification outcome.
     */
    public EaServiceReturn verifySignatureText(String textData, String pkcs7) {
        // Uses the same PadSignatureM1 setup as retrieval, with SIP_ID included.
        return new PadSignatureM1(PFX_FILE_PATH, PFX_PASSWORD, PFX_ALIAS, SIP_ID, CONTENT_ESTIMATED, SDK_TYPE).verifySignatureText(textData, pkcs7);
    }
}
