/*
 * Builds signed XML request messages and prepares PDFs so that they can be signed externally. The
 * initiate, sign-docs and stamp-docs methods share one pipeline. Each validates the license, the
 * settings and the input count. For each input it then either hashes the plain text, or opens the
 * PDF, adds an optional QR code, configures a visible signature appearance, reserves an empty
 * signature container and SHA-256 hashes the covered byte range. The per-document records are
 * checked for errors, optionally written to a temp file, turned into request XML and signed with
 * the PFX credentials held by the instance. The check-status and signer-authentication methods
 * build their requests without touching any document.
 */
package com.zenmenex.eacore.eamtwo;

import com.zenmenex.pdfcore.text.Font;
import com.zenmenex.pdfcore.text.Image;
import com.zenmenex.pdfcore.text.pdf.BaseFont;
import com.zenmenex.pdfcore.text.pdf.PdfName;
import com.zenmenex.pdfcore.text.pdf.PdfReader;
import com.zenmenex.pdfcore.text.pdf.PdfSignatureAppearance;
import com.zenmenex.pdfcore.text.pdf.PdfStamper;
import com.zenmenex.pdfcore.text.pdf.PdfWriter;
import com.zenmenex.pdfcore.text.pdf.security.ExternalBlankSignatureContainer;
import com.zenmenex.pdfcore.text.pdf.security.ExternalSignatureContainer;
import com.zenmenex.pdfcore.text.pdf.security.MakeSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Holds the PFX credentials, SIP id, reserved signature size and SDK identity given at
 * construction. Every field except the reserved size is final, and the request methods only read
 * them.
 */
public class EaV2Request {
    private final String PFX_FILE_PATH;
    private final String PFX_PASSWORD;
    private final String PFX_Alias;
    private final String SIP_ID;
    /**
     * Bytes reserved for the signature container in each PDF. It starts at 40000, and the
     * constructor replaces it only with a non-zero value. The three document methods reject
     * anything below 4000 with ESS-116, so 4000 itself is accepted.
     */
    private int CONTENT_ESTIMATED = 40000;
    private final String SDK_VERSION;
    private final String SDK_TYPE;
    private static final Logger logger = Logger.getLogger(EaV2Request.class.getName());

    /**
     * A contentEstimated of 0 keeps the 40000 default; any other value, negative included, is
     * stored as given and only checked when a document request runs. Example: 0 leaves 40000,
     * while 3000 is stored and later makes those requests fail with ESS-116. sdkType is not
     * checked here, so a null value reaches the request methods.
     */
    EaV2Request(String pfxFilePath, String pfxPassword, String pfxAlias, String SIP_ID, int contentEstimated, String sdkType, String sdkVersion) {
        PFX_Alias = pfxAlias;
        PFX_FILE_PATH = pfxFilePath;
        PFX_PASSWORD = pfxPassword;
        SDK_TYPE = sdkType;
        if (contentEstimated != 0) {
            CONTENT_ESTIMATED = contentEstimated;
        }
        SDK_VERSION = sdkVersion;
        this.SIP_ID = SIP_ID;
    }

    /**
     * Prepares up to ten inputs for external signing and returns the signed initiate request XML
     * with status Pending. Unlike the sign-docs and stamp-docs methods, a temp folder path is
     * required here (ESS-103 when void). Validation failures return a new error object from
     * HandleErrors, so the serviceReturn built here is returned only on success or on the ESS-107
     * path.
     */
    EaServiceReturn generateInitiateRequestXml(List<EaInput> inputs, String redirectURL, String responseURL, String tempFolderPath, String transactionId, String languageID, boolean notificationRequired, String signerNationalId, String notificationEmail, String notificationMobileNumber, String maxWaitPeriod, String signatureAlgo, String assuranceLevel, String qrURL) {
        EaServiceReturn serviceReturn = new EaServiceReturn();
        PdfStamper pdfStamper;
        // Becomes true once any PDF input gets a QR code and stays true for the rest of the
        // request; it is passed to the request XML builder.
        boolean isQrEnabled = false;
        // One record per input, in input order. Success and error records share this list, which
        // the ESS-107 check scans after the loop.
        ArrayList<ReturnDocInfo> returnDocuments = new ArrayList<>();
        try {
            // Taken before any validation and used only in the request XML.
            String timestamp = EaUtility.getTS();
            logger.info("Signing Server Time: " + timestamp);

            // The returned id replaces the caller's value for everything below: the error
            // responses, the temp file name and the name of every signature field.
            transactionId = EaUtility.getTxn(transactionId);

            serviceReturn.setTransactionID(transactionId);

            if (!LicenseValidator.isIsSignatureVerified()) {
                return HandleErrors.setErrorAndReturn("ESS-101", "License validation error - " + LicenseValidator.getLicValidationErrorMessage(), transactionId);
            }

            // Checked on each call rather than in the constructor, so a too-small size only fails
            // document requests; the check-status and signer-auth methods never read it.
            if (CONTENT_ESTIMATED < 4000) {
                return HandleErrors.setErrorAndReturn("ESS-116", "Estimated content size should be greater than 4000.", transactionId);
            }

            // Case-insensitive here, so "JAVA" passes; a null SDK type throws inside the try and
            // ends as ESS-999.
            if (!(SDK_TYPE.equalsIgnoreCase("java") || SDK_TYPE.equalsIgnoreCase("javacli"))) {
                return HandleErrors.setErrorAndReturn("ESS-117", "Invalid SDK version.", transactionId);
            }

            // An empty list is rejected with ESS-105 and more than ten with ESS-102, so one to ten
            // inputs pass.
            if (inputs.isEmpty()) {
                return HandleErrors.setErrorAndReturn("ESS-105", "Must contain more than one input", transactionId);
            } else if (inputs.size() > 10) {
                return HandleErrors.setErrorAndReturn("ESS-102", "Maximum 10 Documents can be signed in a single request.", transactionId);
            }

            if (EaUtility.isVoid(tempFolderPath)) {
                return HandleErrors.setErrorAndReturn("ESS-103", "Temp folder path cannot be empty.", transactionId);
            }

            // mkdirs also creates missing parent folders. If the folder still cannot be used, the
            // PrintWriter below throws FileNotFoundException and the outer catch answers ESS-999.
            File dir = new File(tempFolderPath);

            if (!dir.exists())
                dir.mkdirs();

            // Each input normally advances docId by one, so it matches the input's one-based
            // position. Example: with three inputs where the second fails, the records carry ids
            // 1, 2 (error) and 3.
            int docId = 1;
            // For example, folder "/tmp/ea" and transaction "T1" give "/tmp/ea/T1.temp" where the
            // separator is "/". The file is written only after no record reports an error.
            String tempFilePath = tempFolderPath + File.separator + transactionId + ".temp";
            // Declared outside the loop, so the catch below can close whichever stamper was last
            // assigned.
            pdfStamper = null;
            String hash, preSignedBase64;
            byte[] bytes;
            for (EaInput input : inputs) {
                // Text inputs skip all PDF work. The text is encoded with the platform default
                // charset and SHA-256 hashed. The record has no appearance, stream, pre-signed
                // data or URL, and docInfo is passed as is rather than turned into "".
                if (input.isTxnSigning()) {
                    byte[] sourceBytes = input.getTextData().getBytes();
                    // addProvider makes no change once a provider of the same name is installed,
                    // so only the first call in the JVM registers it. The "BC" lookup below
                    // depends on that registration.
                    Security.addProvider(new BouncyCastleProvider());
                    MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
                    digest.update(sourceBytes);
                    byte[] messageDigest = digest.digest();
                    // Lowercase hex, 64 characters for the 32-byte digest.
                    hash = Hex.toHexString(messageDigest);
                    returnDocuments.add(new ReturnDocInfo(docId, hash, null, null, null, input.getDocInfo(), null));
                    docId++;
                } else {
                    try {
                        // Surrounding whitespace is trimmed before decoding; a null or undecodable
                        // value throws and is recorded as ESS-106 for this document.
                        bytes = Base64.decode(input.getDocBase64().trim());

                        PdfReader pdfReader = new PdfReader(bytes);

                        // When the reader had to rebuild the document's structure, the document is
                        // written out through a plain stamper and read back from memory. The
                        // signature is then prepared on the newly written bytes, which replace
                        // pdfReader.
                        if (pdfReader.isRebuilt()) {
                            pdfReader.enableRebuild();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            PdfStamper tempStamper = new PdfStamper(pdfReader, baos);
                            tempStamper.close();
                            pdfReader = new PdfReader(baos.toByteArray());
                        }

                        // Receives the prepared PDF; the stream is kept in this document's record
                        // together with its appearance.
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        // Opens the stamper in signing mode, writing to the in-memory stream; the
                        // input's co-sign flag is passed as the final argument.
                        pdfStamper = PdfStamper.createSignature(pdfReader, byteArrayOutputStream, '\0', null, input.isCoSign());

                        // A QR code is added when either the coordinate object or the
                        // page-coordinate string is set, and the object wins when both are. A void
                        // qrURL then ends the whole request with ESS-118, and the records already
                        // built are not returned.
                        if (input.getQrCoordiantes() != null || !EaUtility.isVoid(input.getQrPageCoordinates())) {
                            if (EaUtility.isVoid(qrURL)) {
                                return HandleErrors.setErrorAndReturn("ESS-118", "QR Code URL is Empty", transactionId);
                            }
                            String qrCoord = null;
                            if (input.getQrCoordiantes() != null) {
                                qrCoord = CoordinateUtil.getCoordinateString(input.getQrCoordiantes());
                            } else {
                                qrCoord = input.getQrPageCoordinates();
                            }
                            // Coordinates are checked against this PDF's page count. The SIP id,
                            // transaction id and docId are passed along with the QR, tying it to
                            // this document's position.
                            EaUtility.addQRToPDF(CoordinateUtil.checkQrPageCoordinates(qrCoord, pdfReader.getNumberOfPages()), pdfStamper, LicenseValidator.getSipID(), transactionId, docId, qrURL);

                            isQrEnabled = true;
                        }

                        PdfSignatureAppearance signatureAppearance = pdfStamper.getSignatureAppearance();

                        // The recorded sign date is the local time plus one minute, so a call at
                        // 10:00:30 records 10:01:30.
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, 1);

                        signatureAppearance.setSignDate(cal);

                        // The font is created per document and sized by the input's font size.
                        BaseFont bf = BaseFont.createArabicFont();

                        Font font = new Font(bf, input.getFontSize(), Font.NORMAL);
                        signatureAppearance.setLayer2Font(font);

                        // Signer name, reason and location are set only when non-void, so empty
                        // values leave the appearance's own defaults.
                        if (!EaUtility.isVoid(input.getSignedBy()))
                            signatureAppearance.setSignerName(input.getSignedBy());

                        if (!EaUtility.isVoid(input.getReason()))
                            signatureAppearance.setReason(input.getReason());

                        if (!EaUtility.isVoid(input.getLocation()))
                            signatureAppearance.setLocation(input.getLocation());

                        signatureAppearance.setLayer2Text(EaUtility.getLayer2Text(input));

                        // Only RUN_DIRECTION_RTL gives right-to-left text; every other value, an unset
                        // one included, falls back to left-to-right.
                        signatureAppearance.setRunDirection(input.getAppearanceRunDirection() == EaService.AppearanceRunDirection.RUN_DIRECTION_RTL ? PdfWriter.RUN_DIRECTION_RTL : PdfWriter.RUN_DIRECTION_LTR);

                        // Fetched for every PDF, but only the logo branch below uses it.
                        Image signatureImage = EaUtility.getSignatureImage(input);

                        signatureAppearance.setAcro6Layers(true);

                        // Only the two logo appearance types attach a graphic; for any other type
                        // no rendering mode or graphic is set here. Within the logo types,
                        // graphics-only takes precedence. Otherwise RIGHT_OF_TEXT selects the
                        // right-of-text mode, and every other position uses
                        // GRAPHIC_AND_DESCRIPTION.
                        if (input.getAppearanceType() == EaService.SignatureAppearanceType.ZENMENEX_LOGO || input.getAppearanceType() == EaService.SignatureAppearanceType.CUSTOM_LOGO) {
                            if (EaUtility.isGraphicsOnly(input)) {
                                signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                            } else {
                                if (input.getSignatureImagePosition() == EaService.SignatureImagePosition.RIGHT_OF_TEXT) {
                                    signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION_RIGHT_OF_TEXT);
                                } else {
                                    signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
                                }
                            }

                            signatureImage.setAbsolutePosition(0, 0);

                            // A square image is scaled to its own size, which leaves it unchanged.
                            // Any other shape is stretched to the fixed 159.59999 by 51.3 box
                            // without keeping its ratio, so 300 by 100 becomes 159.59999 by 51.3.
                            if (signatureImage.getHeight() == signatureImage.getWidth()) {
                                signatureImage.scaleAbsolute(signatureImage.getWidth(), signatureImage.getHeight());
                            } else {
                                float appearanceHeight = 51.3f;
                                float appearanceWidth = 159.59999f;
                                signatureImage.scaleAbsolute(appearanceWidth, appearanceHeight);
                            }

                            signatureAppearance.setSignatureGraphic(signatureImage);
                        }

                        // Marks this as an approval signature rather than a certifying one.
                        signatureAppearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

                        // Pages and rectangles come from the input, checked against the page
                        // count. The transaction id is used as the field name, so all documents in
                        // one request share the same field name.
                        AppearanceLocation appearanceLocation = CoordinateUtil.getSignatureApperancePositions(input, pdfReader.getNumberOfPages());
                        signatureAppearance.setVisibleSignature(appearanceLocation.getPages(), transactionId, appearanceLocation.getRects());

                        // Reserves an empty container tagged Adobe.PPKLite and
                        // adbe.pkcs7.detached, of CONTENT_ESTIMATED bytes. The document is
                        // finished around that placeholder, which fixes the byte range read below,
                        // so this call must come before getRangeStream.
                        ExternalSignatureContainer blankSignatureContainer = new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
                        MakeSignature.signExternalContainer(signatureAppearance, blankSignatureContainer, CONTENT_ESTIMATED);

                        //Calculate signed hash.

                        InputStream rangeStream = signatureAppearance.getRangeStream();
                        // The range stream covers the whole document except the placeholder, so
                        // this hex hash is the digest that a detached signature for this document
                        // covers.
                        byte[] sourceBytes = EaUtility.convertToByteArray(rangeStream);
                        Security.addProvider(new BouncyCastleProvider());
                        MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
                        digest.update(sourceBytes);
                        byte[] messageDigest = digest.digest();
                        hash = Hex.toHexString(messageDigest);

                        // Takes the appearance's output buffer, Base64-encodes it and reads it
                        // back as UTF-8 text; the record carries the result as preSignedBase64.
                        preSignedBase64 = new String(Base64.encode(signatureAppearance.getSigout().toByteArray()), "UTF-8");

                        // Here docInfo becomes "" when void, unlike the text path. The appearance
                        // and output stream stay in the record after the stamper is closed.
                        returnDocuments.add(new ReturnDocInfo(docId, hash, signatureAppearance, byteArrayOutputStream, preSignedBase64, EaUtility.isVoid(input.getDocInfo()) ? "" : input.getDocInfo(), input.getDocURL()));
                        docId++;
                        // Runs only after the record is added. If close throws, the catch adds an
                        // error record as well, docId advances a second time and the request ends
                        // with ESS-107.
                        pdfStamper.close();
                    } catch (Exception ex) {
                        // A failed document records its error under ESS-106 and still advances
                        // docId. The loop carries on, so every document's result is collected
                        // before the check below aborts.
                        returnDocuments.add(new ReturnDocInfo(0, "error while creating document hash - " + ex.getMessage(), "ESS-106", docId));
                        logger.log(Level.SEVERE, docId + "-Error while creating document hash - " + ex.getMessage());
                        docId++;
                        if (pdfStamper != null) {
                            pdfStamper.close();
                        }
                    }
                }
            }

            // The first record with a non-void error message stops the request with ESS-107. All
            // records, successful ones included, are returned so the caller can see which docId
            // failed, and no temp file or XML is produced.
            for (ReturnDocInfo returnDoc : returnDocuments) {
                if (!EaUtility.isVoid(returnDoc.getErrorMessage())) {
                    serviceReturn.setErrorCode("ESS-107");
                    serviceReturn.setReturnValues(returnDocuments);
                    serviceReturn.setErrorMessage("Error while creating document hash in one of the document.");
                    return serviceReturn;
                }
            }

            if (!EaUtility.isVoid(tempFolderPath)) {
                // PrintWriter truncates an existing file of the same name, so a reused transaction
                // id overwrites its earlier temp data.
                String tempTransactionData = EaUtility.generateTempTransactionDataM2(returnDocuments);
                try (PrintWriter printWriter = new PrintWriter(new File(tempFilePath))) {
                    printWriter.print(tempTransactionData);
                }
            }

            // Takes the SIP id from LicenseValidator rather than from the SIP_ID field.
            String requestXML = EaUtility.generateRequestXMLM2(returnDocuments, LicenseValidator.getSipID(), timestamp, transactionId, redirectURL, responseURL, languageID, isQrEnabled, notificationRequired, signerNationalId, notificationEmail, notificationMobileNumber, maxWaitPeriod, signatureAlgo, assuranceLevel, SDK_TYPE, SDK_VERSION);

            // Signed with the PFX file, password and alias from the constructor; a failure here
            // ends as ESS-999.
            String signedRequestXML = EaUtility.signXMLDigitalSigner(requestXML, PFX_FILE_PATH, PFX_PASSWORD, PFX_Alias);

            serviceReturn.setRequestXML(signedRequestXML);
            serviceReturn.setReturnValues(returnDocuments);
            // Pending here, while the sign-docs and stamp-docs methods report Success.
            serviceReturn.setStatus(EaService.Status.Pending);

        } catch (Exception ex) {
            // Catches failures outside the per-document try, such as the temp file write or the
            // XML signing. The two-argument overload is used, so the transaction id is not passed
            // along, unlike in getCheckStatus.
            return HandleErrors.setErrorAndReturn("ESS-999", ex.getMessage());
        }
        return serviceReturn;
    }

    /**
     * Builds an unsigned check-status request: no documents, no PFX signing and no reserved-size
     * check. The access key reaches the XML builder only inside a hash.
     */
    EaServiceReturn getCheckStatus(String transactionId, String respCode, String sipAccessKey) {
        String requestXML;
        EaServiceReturn serviceReturnObj = new EaServiceReturn();
        try {

            if (!LicenseValidator.isIsSignatureVerified()) {
                return HandleErrors.setErrorAndReturn("ESS-101", "Invalid License - " + LicenseValidator.getLicValidationErrorMessage(), transactionId);
            }

            // The id is used as given; unlike the other methods, no EaUtility.getTxn call replaces
            // it.
            if (EaUtility.isVoid(transactionId)) {
                return HandleErrors.setErrorAndReturn("ESS-105", "Transaction ID is required", transactionId);
            }

            // Exact-case comparison, unlike the other methods: "JAVA" is rejected here with
            // ESS-117, and a null SDK type also gives ESS-117 instead of throwing.
            if (!("java".equals(SDK_TYPE) || "javacli".equals(SDK_TYPE))) {
                return HandleErrors.setErrorAndReturn("ESS-117", "Invalid SDK version.", transactionId);
            }

            // generate time stamp

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Formatted in UTC with a literal Z, so the value does not depend on the host's time
            // zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timeStamp = sdf.format(new Date());

            // generate hash
            String sipAccessKeyHash = EaUtility.getHash(sipAccessKey + timeStamp + transactionId);

            // Generate Request XML
            requestXML = EaUtility.generateCheckStatusRequestXML(timeStamp, transactionId, LicenseValidator.getSipID(), sipAccessKeyHash, respCode);
            // The key, timestamp and id are concatenated without separators before hashing. The
            // same timeStamp string is passed to the XML builder, so the hashed and sent values
            // match.
            serviceReturnObj.setRequestXML(requestXML);
            serviceReturnObj.setStatus(EaService.Status.Success);
        } catch (Exception ex) {
            // Logs the full exception before converting it to ESS-999 with the transaction id.
            logger.log(Level.SEVERE, "", ex);
            return HandleErrors.setErrorAndReturn("ESS-999", ex.getMessage(), transactionId);
        }
        return serviceReturnObj;
    }

    /**
     * Builds and signs a signer-authentication request. Only the license is checked; there are no
     * document, size or SDK type checks. Errors are reported on this method's own return object
     * with status Failure, so the transaction id set earlier is kept and no error code is set.
     */
    public EaServiceReturn generateSignerAuthAPIRequestXml(String txn, String signerId, String callBackURL, String assuranceLevel) {
        EaServiceReturn serviceReturn = new EaServiceReturn();
        String signerAuthRequestXMl;
        try {
            String ts = EaUtility.getTS();

            txn = EaUtility.getTxn(txn);

            serviceReturn.setTransactionID(txn);

            if (!LicenseValidator.isIsSignatureVerified()) {
                return HandleErrors.setErrorAndReturn("ESS-101", "License validation error - " + LicenseValidator.getLicValidationErrorMessage(), txn);
            }

            // Uses the SIP_ID field from the constructor, not LicenseValidator's id.
            signerAuthRequestXMl = EaUtility.generateRequestXMLForSignerAuth(ts, txn, assuranceLevel, signerId, SIP_ID, callBackURL, SDK_TYPE, SDK_VERSION);

            String signedSignerAuthRequestXML = EaUtility.signXMLDigitalSigner(signerAuthRequestXMl, PFX_FILE_PATH, PFX_PASSWORD, PFX_Alias);

            serviceReturn.setStatus(EaService.Status.Success);
            serviceReturn.setRequestXML(signedSignerAuthRequestXML);
        } catch (Exception ex) {
            // Only status and message are set here; callers relying on an error code get none from
            // this path.
            serviceReturn.setStatus(EaService.Status.Failure);
            serviceReturn.setErrorMessage(ex.getMessage());
            logger.log(Level.SEVERE, "", ex);
        }

        return serviceReturn;
    }

    /**
     * Same per-document pipeline as generateInitiateRequestXml, but the temp folder is optional.
     * The streams, reader and stamper for each PDF are closed by try-with-resources and the
     * finally block, even when the QR check returns early.
     */
    public EaServiceReturn generateSignDocsAPIRequestXML(List<EaInput> inputs, String tempFolderPath, String transactionId, String refCode, String accessToken, String roleType, String userMode, String roleId, String orgId, String orgName, String emailId, String mobileNumber, boolean userConsent, String qr_url) {
        EaServiceReturn serviceReturn = new EaServiceReturn();
        boolean isQrEnabled = false;
        ArrayList<ReturnDocInfo> returnDocuments = new ArrayList<>();
        try {
            String timestamp = EaUtility.getTS();

            transactionId = EaUtility.getTxn(transactionId);

            serviceReturn.setTransactionID(transactionId);

            if (!LicenseValidator.isIsSignatureVerified()) {
                return HandleErrors.setErrorAndReturn("ESS-101", "License validation error - " + LicenseValidator.getLicValidationErrorMessage(), transactionId);
            }

            if (CONTENT_ESTIMATED < 4000) {
                return HandleErrors.setErrorAndReturn("ESS-116", "Estimated content size should be greater than 4000.", transactionId);
            }

            if (!(SDK_TYPE.equalsIgnoreCase("java") || SDK_TYPE.equalsIgnoreCase("javacli"))) {
                return HandleErrors.setErrorAndReturn("ESS-117", "Invalid SDK version.", transactionId);
            }

            if (inputs.isEmpty()) {
                return HandleErrors.setErrorAndReturn("ESS-105", "Must contain more than one input", transactionId);
            } else if (inputs.size() > 10) {
                return HandleErrors.setErrorAndReturn("ESS-102", "Maximum 10 Documents can be signed in a single request.", transactionId);
            }

            // A void path skips folder creation and, later, the temp file write.
            if (!EaUtility.isVoid(tempFolderPath)) {
                File dir = new File(tempFolderPath);
                if (!dir.exists())
                    dir.mkdirs();
            }

            int docId = 1;
            // Built even when tempFolderPath is void, but used only under the non-void check
            // below.
            String tempFilePath = tempFolderPath + File.separator + transactionId + ".temp";

            String hash, preSignedBase64;

            for (EaInput input : inputs) {

                if (input.isTxnSigning()) {

                    byte[] sourceBytes = input.getTextData().getBytes();
                    Security.addProvider(new BouncyCastleProvider());
                    MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
                    digest.update(sourceBytes);
                    byte[] messageDigest = digest.digest();
                    hash = Hex.toHexString(messageDigest);
                    returnDocuments.add(new ReturnDocInfo(docId, hash, null, null, null, input.getDocInfo(), null));
                    docId++;

                } else {
                    // Declared per input, so finally closes only this document's reader and
                    // stamper; null means not yet opened.
                    PdfReader pdfReader = null;
                    PdfStamper pdfStamper = null;
                    // Both streams close when the block ends. Closing a ByteArrayOutputStream has
                    // no effect, so the bytes stored in the record stay readable.
                    try (ByteArrayInputStream bytes = new ByteArrayInputStream(Base64.decode(input.getDocBase64().trim())); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {

                        pdfReader = new PdfReader(bytes);

                        if (pdfReader.isRebuilt()) {
                            pdfReader.enableRebuild();
                            // Write the rebuilt document out and read it back in
                            ByteArrayOutputStream rebuiltStream = new ByteArrayOutputStream();
                            PdfStamper rebuildStamper = new PdfStamper(pdfReader, rebuiltStream);
                            rebuildStamper.close();
                            // The first reader is closed before it is replaced; finally closes the
                            // replacement.
                            pdfReader.close();
                            pdfReader = new PdfReader(rebuiltStream.toByteArray());
                        }

                        pdfStamper = PdfStamper.createSignature(pdfReader, baos, '\0', null, input.isCoSign());

                        if (input.getQrCoordiantes() != null || !EaUtility.isVoid(input.getQrPageCoordinates())) {
                            if (EaUtility.isVoid(qr_url)) {
                                // Returning here still runs the finally block, which closes this
                                // document's stamper and reader.
                                return HandleErrors.setErrorAndReturn("ESS-118", "QR Code URL is Empty", transactionId);
                            }
                            String qrCoord = (input.getQrCoordiantes() != null) ? CoordinateUtil.getCoordinateString(input.getQrCoordiantes()) : input.getQrPageCoordinates();

                            EaUtility.addQRToPDF(CoordinateUtil.checkQrPageCoordinates(qrCoord, pdfReader.getNumberOfPages()), pdfStamper, LicenseValidator.getSipID(), transactionId, docId, qr_url);

                            isQrEnabled = true;
                        }

                        PdfSignatureAppearance signatureAppearance = pdfStamper.getSignatureAppearance();

                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, 1);
                        signatureAppearance.setSignDate(cal);

                        BaseFont bf = BaseFont.createArabicFont();
                        Font font = new Font(bf, input.getFontSize(), Font.NORMAL);
                        signatureAppearance.setLayer2Font(font);

                        if (!EaUtility.isVoid(input.getSignedBy()))
                            signatureAppearance.setSignerName(input.getSignedBy());

                        if (!EaUtility.isVoid(input.getReason()))
                            signatureAppearance.setReason(input.getReason());

                        if (!EaUtility.isVoid(input.getLocation()))
                            signatureAppearance.setLocation(input.getLocation());

                        signatureAppearance.setLayer2Text(EaUtility.getLayer2Text(input));

                        signatureAppearance.setRunDirection(input.getAppearanceRunDirection() == EaService.AppearanceRunDirection.RUN_DIRECTION_RTL ? PdfWriter.RUN_DIRECTION_RTL : PdfWriter.RUN_DIRECTION_LTR);

                        Image signatureImage = EaUtility.getSignatureImage(input);

                        signatureAppearance.setAcro6Layers(true);

                        if (input.getAppearanceType() == EaService.SignatureAppearanceType.ZENMENEX_LOGO || input.getAppearanceType() == EaService.SignatureAppearanceType.CUSTOM_LOGO) {
                            if (EaUtility.isGraphicsOnly(input)) {
                                signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                            } else {
                                if (input.getSignatureImagePosition() == EaService.SignatureImagePosition.RIGHT_OF_TEXT) {
                                    signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION_RIGHT_OF_TEXT);
                                } else {
                                    signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
                                }
                            }

                            signatureImage.setAbsolutePosition(0, 0);

                            if (signatureImage.getHeight() == signatureImage.getWidth()) {
                                signatureImage.scaleAbsolute(signatureImage.getWidth(), signatureImage.getHeight());
                            } else {
                                float appearanceHeight = 51.3f;
                                float appearanceWidth = 159.59999f;
                                signatureImage.scaleAbsolute(appearanceWidth, appearanceHeight);
                            }

                            signatureAppearance.setSignatureGraphic(signatureImage);
                        }

                        signatureAppearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

                        AppearanceLocation appearanceLocation = CoordinateUtil.getSignatureApperancePositions(input, pdfReader.getNumberOfPages());

                        signatureAppearance.setVisibleSignature(appearanceLocation.getPages(), transactionId, appearanceLocation.getRects());
                        ExternalSignatureContainer blankSignatureContainer = new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);

                        MakeSignature.signExternalContainer(signatureAppearance, blankSignatureContainer, CONTENT_ESTIMATED);

                        //Calculate signed hash.
                        try (InputStream rangeStream = signatureAppearance.getRangeStream()) {

                            byte[] sourceBytes = EaUtility.convertToByteArray(rangeStream);
                            Security.addProvider(new BouncyCastleProvider());
                            MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
                            digest.update(sourceBytes);
                            byte[] messageDigest = digest.digest();
                            hash = Hex.toHexString(messageDigest);

                            preSignedBase64 = new String(Base64.encode(signatureAppearance.getSigout().toByteArray()), "UTF-8");
                            // The record keeps baos, which remains usable after the
                            // try-with-resources closes it.
                            returnDocuments.add(new ReturnDocInfo(docId, hash, signatureAppearance, baos, preSignedBase64, EaUtility.isVoid(input.getDocInfo()) ? "" : input.getDocInfo(), input.getDocURL()));

                            // Runs only after the record is added; if anything earlier in the
                            // block throws, the catch records the error and advances docId
                            // instead.
                            docId++;
                        }
                    } catch (Exception ex) {
                        returnDocuments.add(new ReturnDocInfo(0, "error while creating document hash - " + ex.getMessage(), "ESS-106", docId));
                        logger.log(Level.SEVERE, docId + "-Error while creating document hash - " + ex.getMessage());
                        docId++;

                    } finally {
                        // Runs after the catch as well. A failing close is logged and swallowed,
                        // so it neither adds an error record nor stops the loop.
                        if (pdfStamper != null) {
                            try {
                                pdfStamper.close();
                            } catch (Exception closeException) {
                                logger.log(Level.SEVERE, "Error closing PdfStamper", closeException);
                            }
                        }
                        if (pdfReader != null) {
                            pdfReader.close();
                        }
                    }
                }
            }

            // Same rule as the initiate method: any error record ends the request with ESS-107 and
            // returns every record.
            for (ReturnDocInfo returnDoc : returnDocuments) {
                if (!EaUtility.isVoid(returnDoc.getErrorMessage())) {
                    serviceReturn.setErrorCode("ESS-107");
                    serviceReturn.setReturnValues(returnDocuments);
                    serviceReturn.setErrorMessage("Error while creating document hash in one of the document.");
                    return serviceReturn;
                }
            }

            if (!EaUtility.isVoid(tempFolderPath)) {
                String tempTransactionData = EaUtility.generateTempTransactionDataM2(returnDocuments);
                try (PrintWriter printWriter = new PrintWriter(new File(tempFilePath))) {
                    printWriter.print(tempTransactionData);
                }
            }

            // Uses the SIP_ID field and passes the caller's role, organisation, contact and
            // consent values straight to the sign-docs XML builder.
            String requestXML = EaUtility.generateRequestXMLForSignDocsAPI(returnDocuments, refCode, timestamp, transactionId, orgId, orgName, roleId, roleType, accessToken, userMode, SIP_ID, mobileNumber, emailId, userConsent, isQrEnabled);

            String signedRequestXML = EaUtility.signXMLDigitalSigner(requestXML, PFX_FILE_PATH, PFX_PASSWORD, PFX_Alias);

            serviceReturn.setRequestXML(signedRequestXML);
            serviceReturn.setReturnValues(returnDocuments);
            // Success here, unlike the Pending status from the initiate method.
            serviceReturn.setStatus(EaService.Status.Success);

        } catch (Exception ex) {
            return HandleErrors.setErrorAndReturn("ESS-999", ex.getMessage());
        }
        return serviceReturn;
    }

    /**
     * Same pipeline and error rules as generateInitiateRequestXml, with an optional temp folder as
     * in the sign-docs method. dsType is passed to the stamp-docs XML builder, and the status is
     * Success on completion.
     */
    public EaServiceReturn generateStampDocsAPIRequestXML(List<EaInput> inputs, String tempFolderPath, String transactionId, String dsType, String refCode, String accessToken, String orgId, String orgName, boolean userConsent, String qr_url) {
        EaServiceReturn serviceReturn = new EaServiceReturn();
        PdfStamper pdfStamper;
        boolean isQrEnabled = false;
        ArrayList<ReturnDocInfo> returnDocuments = new ArrayList<>();
        try {
            String timestamp = EaUtility.getTS();

            transactionId = EaUtility.getTxn(transactionId);

            serviceReturn.setTransactionID(transactionId);

            if (!LicenseValidator.isIsSignatureVerified()) {
                return HandleErrors.setErrorAndReturn("ESS-101", "License validation error - " + LicenseValidator.getLicValidationErrorMessage(), transactionId);
            }

            if (CONTENT_ESTIMATED < 4000) {
                return HandleErrors.setErrorAndReturn("ESS-116", "Estimated content size should be greater than 4000.", transactionId);
            }

            if (!(SDK_TYPE.equalsIgnoreCase("java") || SDK_TYPE.equalsIgnoreCase("javacli"))) {
                return HandleErrors.setErrorAndReturn("ESS-117", "Invalid SDK version.", transactionId);
            }

            if (inputs.isEmpty()) {
                return HandleErrors.setErrorAndReturn("ESS-105", "Must contain more than one input", transactionId);
            } else if (inputs.size() > 10) {
                return HandleErrors.setErrorAndReturn("ESS-102", "Maximum 10 Documents can be signed in a single request.", transactionId);
            }

            // A void path skips folder creation and, later, the temp file write, so no ESS-103
            // check is needed.
            if (!EaUtility.isVoid(tempFolderPath)) {
                File dir = new File(tempFolderPath);

                if (!dir.exists())
                    dir.mkdirs();
            }

            int docId = 1;
            String tempFilePath = tempFolderPath + File.separator + transactionId + ".temp";
            // Shared across loop iterations so the catch can close the stamper last assigned.
            pdfStamper = null;
            String hash, preSignedBase64;
            byte[] bytes;
            for (EaInput input : inputs) {
                if (input.isTxnSigning()) {
                    byte[] sourceBytes = input.getTextData().getBytes();
                    Security.addProvider(new BouncyCastleProvider());
                    MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
                    digest.update(sourceBytes);
                    byte[] messageDigest = digest.digest();
                    hash = Hex.toHexString(messageDigest);
                    returnDocuments.add(new ReturnDocInfo(docId, hash, null, null, null, input.getDocInfo(), null));
                    docId++;
                } else {
                    try {
                        // A null or undecodable value throws here and becomes an ESS-106 record
                        // for this docId.
                        bytes = Base64.decode(input.getDocBase64().trim());

                        PdfReader pdfReader = new PdfReader(bytes);

                        if (pdfReader.isRebuilt()) {
                            pdfReader.enableRebuild();
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            PdfStamper tempStamper = new PdfStamper(pdfReader, baos);
                            tempStamper.close();
                            pdfReader = new PdfReader(baos.toByteArray());
                        }

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        // Signing-mode stamper writing to this document's own in-memory stream,
                        // with the co-sign flag passed as the final argument.
                        pdfStamper = PdfStamper.createSignature(pdfReader, byteArrayOutputStream, '\0', null, input.isCoSign());

                        if (input.getQrCoordiantes() != null || !EaUtility.isVoid(input.getQrPageCoordinates())) {
                            if (EaUtility.isVoid(qr_url)) {
                                // Ends the whole request immediately; records already built for
                                // earlier documents are not returned.
                                return HandleErrors.setErrorAndReturn("ESS-118", "QR Code URL is Empty", transactionId);
                            }
                            String qrCoord = null;
                            if (input.getQrCoordiantes() != null) {
                                qrCoord = CoordinateUtil.getCoordinateString(input.getQrCoordiantes());
                            } else {
                                qrCoord = input.getQrPageCoordinates();
                            }
                            EaUtility.addQRToPDF(CoordinateUtil.checkQrPageCoordinates(qrCoord, pdfReader.getNumberOfPages()), pdfStamper, LicenseValidator.getSipID(), transactionId, docId, qr_url);

                            isQrEnabled = true;
                        }

                        PdfSignatureAppearance signatureAppearance = pdfStamper.getSignatureAppearance();

                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, 1);

                        signatureAppearance.setSignDate(cal);

                        BaseFont bf = BaseFont.createArabicFont();

                        Font font = new Font(bf, input.getFontSize(), Font.NORMAL);
                        signatureAppearance.setLayer2Font(font);

                        if (!EaUtility.isVoid(input.getSignedBy()))
                            signatureAppearance.setSignerName(input.getSignedBy());

                        if (!EaUtility.isVoid(input.getReason()))
                            signatureAppearance.setReason(input.getReason());

                        if (!EaUtility.isVoid(input.getLocation()))
                            signatureAppearance.setLocation(input.getLocation());

                        signatureAppearance.setLayer2Text(EaUtility.getLayer2Text(input));

                        signatureAppearance.setRunDirection(input.getAppearanceRunDirection() == EaService.AppearanceRunDirection.RUN_DIRECTION_RTL ? PdfWriter.RUN_DIRECTION_RTL : PdfWriter.RUN_DIRECTION_LTR);

                        Image signatureImage = EaUtility.getSignatureImage(input);

                        signatureAppearance.setAcro6Layers(true);

                        if (input.getAppearanceType() == EaService.SignatureAppearanceType.ZENMENEX_LOGO || input.getAppearanceType() == EaService.SignatureAppearanceType.CUSTOM_LOGO) {
                            if (EaUtility.isGraphicsOnly(input)) {
                                signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
                            } else {
                                if (input.getSignatureImagePosition() == EaService.SignatureImagePosition.RIGHT_OF_TEXT) {
                                    signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION_RIGHT_OF_TEXT);
                                } else {
                                    signatureAppearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
                                }
                            }

                            signatureImage.setAbsolutePosition(0, 0);

                            // Square images keep their size; any other shape is forced to the
                            // fixed 159.59999 by 51.3 box.
                            if (signatureImage.getHeight() == signatureImage.getWidth()) {
                                signatureImage.scaleAbsolute(signatureImage.getWidth(), signatureImage.getHeight());
                            } else {
                                float appearanceHeight = 51.3f;
                                float appearanceWidth = 159.59999f;
                                signatureImage.scaleAbsolute(appearanceWidth, appearanceHeight);
                            }

                            signatureAppearance.setSignatureGraphic(signatureImage);
                        }

                        signatureAppearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

                        AppearanceLocation appearanceLocation = CoordinateUtil.getSignatureApperancePositions(input, pdfReader.getNumberOfPages());
                        signatureAppearance.setVisibleSignature(appearanceLocation.getPages(), transactionId, appearanceLocation.getRects());

                        ExternalSignatureContainer blankSignatureContainer = new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
                        // Reserves CONTENT_ESTIMATED bytes for the empty container, which fixes
                        // the byte range hashed next.
                        MakeSignature.signExternalContainer(signatureAppearance, blankSignatureContainer, CONTENT_ESTIMATED);

                        //Calculate signed hash.

                        InputStream rangeStream = signatureAppearance.getRangeStream();
                        byte[] sourceBytes = EaUtility.convertToByteArray(rangeStream);
                        Security.addProvider(new BouncyCastleProvider());
                        MessageDigest digest = MessageDigest.getInstance("SHA-256", "BC");
                        digest.update(sourceBytes);
                        byte[] messageDigest = digest.digest();
                        hash = Hex.toHexString(messageDigest);

                        preSignedBase64 = new String(Base64.encode(signatureAppearance.getSigout().toByteArray()), "UTF-8");

                        returnDocuments.add(new ReturnDocInfo(docId, hash, signatureAppearance, byteArrayOutputStream, preSignedBase64, EaUtility.isVoid(input.getDocInfo()) ? "" : input.getDocInfo(), input.getDocURL()));
                        docId++;
                        // If close throws after the record was added, the catch adds a second,
                        // error record and the request ends with ESS-107.
                        pdfStamper.close();
                    } catch (Exception ex) {
                        // Records the error and advances docId; the check after the loop then
                        // fails the whole request with ESS-107.
                        returnDocuments.add(new ReturnDocInfo(0, "error while creating document hash - " + ex.getMessage(), "ESS-106", docId));
                        logger.log(Level.SEVERE, docId + "-Error while creating document hash - " + ex.getMessage());
                        docId++;
                        if (pdfStamper != null) {
                            pdfStamper.close();
                        }
                    }
                }
            }

            // Any record carrying an error message stops the request here with ESS-107, before the
            // temp file is written or any XML is built.
            for (ReturnDocInfo returnDoc : returnDocuments) {
                if (!EaUtility.isVoid(returnDoc.getErrorMessage())) {
                    serviceReturn.setErrorCode("ESS-107");
                    serviceReturn.setReturnValues(returnDocuments);
                    serviceReturn.setErrorMessage("Error while creating document hash in one of the document.");
                    return serviceReturn;
                }
            }

            if (!EaUtility.isVoid(tempFolderPath)) {
                String tempTransactionData = EaUtility.generateTempTransactionDataM2(returnDocuments);
                try (PrintWriter printWriter = new PrintWriter(new File(tempFilePath))) {
                    printWriter.print(tempTransactionData);
                }
            }

            // Takes the SIP_ID field, not LicenseValidator's id, and passes dsType and the QR flag
            // to the stamp-docs builder.
            String requestXML = EaUtility.generateRequestXMLForStampDocs(returnDocuments, refCode, timestamp, transactionId, orgId, orgName, accessToken, SIP_ID, dsType, isQrEnabled, userConsent);

            String signedRequestXML = EaUtility.signXMLDigitalSigner(requestXML, PFX_FILE_PATH, PFX_PASSWORD, PFX_Alias);

            serviceReturn.setRequestXML(signedRequestXML);
            serviceReturn.setReturnValues(returnDocuments);
            serviceReturn.setStatus(EaService.Status.Success);

        } catch (Exception ex) {
            // Failures such as the temp file write or XML signing end here as ESS-999, without the
            // transaction id.
            return HandleErrors.setErrorAndReturn("ESS-999", ex.getMessage());
        }
        return serviceReturn;
    }
}
