/*
 * Prepares a signing request by validating the signer details, then turning each input into a
 * SHA-256 hex hash. For a text input it hashes the text itself; for a PDF it hashes the byte range
 * of a copy prepared with a blank external signature container. Both public generateRequestXml
 * overloads differ only in how they get the signer details, and both end in
 * processGenerateRequestXML. That method first runs its guards, then collects one ReturnDocInfo
 * per input. If no entry carries an error, it may write the entries to a temp file and builds a
 * request XML that is signed with the PFX key. Caught failures come back as EaServiceReturn
 * results with status 0 instead of as exceptions.
 */
package com.zenmenex.eacore.ealite;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class EsignV1Request {
	/**
	 * The three PFX fields are used only at the end of processGenerateRequestXML, to sign the
	 * finished request XML.
	 */
	private final String PFX_Alias;

	private final String PFX_FILE_PATH;

	private final String PFX_PASSWORD;

	/**
	 * Bytes reserved in each PDF for the later signature. It is 40000 unless the constructor gets
	 * a non-zero value, and processGenerateRequestXML rejects any value below 4000.
	 */
	private int CONTENT_ESTIMATED = 40000;

	/**
	 * Only "java" or "javacli" pass the check in processGenerateRequestXML; the value is also
	 * written into the request XML together with SDK_Version.
	 */
	private final String SDK_TYPE;

	private final String SDK_Version;

	/**
	 * Class Logger
	 */
	private static final Logger logger = Logger.getLogger(EsignV1Request.class.getName());

	/**
	 * @param pfxAlias       - alias of the pfx file holding the private key.
	 * @param pfxFilePath    - file path of the pfx file holding the private key.
	 * @param pfxPassword    - password to open the pfx file.
	 * @param contentEst     - estimated size of the signature content; 0 keeps the default.
	 * @param sdkType        - sdk type
	 * @param sdkVersion     - sdk Version
	 */
	protected EsignV1Request(String pfxAlias, String pfxFilePath, String pfxPassword, int contentEst, String sdkType,
			String sdkVersion) {
		this.PFX_Alias = pfxAlias;
		this.PFX_FILE_PATH = pfxFilePath;
		this.PFX_PASSWORD = pfxPassword;
		this.SDK_TYPE = sdkType;
		// Zero keeps the 40000 default; a negative value is stored as given and later fails the
		// 4000 minimum.
		if (contentEst != 0) {
			this.CONTENT_ESTIMATED = contentEst;
		}
		this.SDK_Version = sdkVersion;
	}

	/**
	 * Validates the signer info; returns null when it is valid, otherwise the error result.
	 */
	private static EaServiceReturn validateZenmenexSignerInfo(ZenmenexSignerInfo signerInfo) {
		// The checks run in a fixed order and the first failure returns at once, so a signer with
		// several problems gets only the earliest error code.
		if (EaUtility.isVoid(signerInfo.getKycId())) {
			return HandleErrors.setErrorAndReturn("ESS-102", "KYC-ID cannot be empty");
		}

		if (!EaUtility.IsAlphaNumeric(signerInfo.getKycId())) {
			return HandleErrors.setErrorAndReturn("ESS-103", "KYC-ID must be Alphanumeric.");
		}

		if (signerInfo.getKycId().length() > 25) {
			return HandleErrors.setErrorAndReturn("ESS-104", "KYC-ID Can contain up-to 25 characters.");
		}

		// Validate Name
		if (EaUtility.isVoid(signerInfo.getEnglishName()) && EaUtility.isVoid(signerInfo.getArabicName())) {
			// Either name alone is enough, and only a name that is present is checked further.
			return HandleErrors.setErrorAndReturn("ESS-107", "Invalid name.");
		}

		if (!EaUtility.isVoid(signerInfo.getEnglishName())) {
			if (!EaUtility.IsPrintable(signerInfo.getEnglishName())) {
				return HandleErrors.setErrorAndReturn("ESS-127", "EnglishName contains illegal characters.");
			}
			if (signerInfo.getEnglishName().length() > 100) {
				return HandleErrors.setErrorAndReturn("ESS-106", "EnglishName Can contain up-to 100 characters.");
			}
		}

		// Likewise the Arabic name, which is optional when an English name is given.
		if (!EaUtility.isVoid(signerInfo.getArabicName())) {
			// The Arabic name is checked with the DN rule, while the English name uses the
			// printable rule.
			if (!EaUtility.IsValidDN(signerInfo.getArabicName())) {
				return HandleErrors.setErrorAndReturn("ESS-128", "ArabicName contains illegal characters.");
			}
			if (signerInfo.getArabicName().length() > 100) {
				return HandleErrors.setErrorAndReturn("ESS-108", "ArabicName Can contain up-to 100 characters.");
			}
		}

		// Mobile, email, address and region are optional and are checked only when non-empty.
		if (!EaUtility.isVoid(signerInfo.getMobile())) {
			if (signerInfo.getMobile().length() > 15) {
				return HandleErrors.setErrorAndReturn("ESS-109", "Mobile Can contain up-to 15 characters.");
			}
		}

		if (!EaUtility.isVoid(signerInfo.getEmail())) {
			if (signerInfo.getEmail().length() > 100) {
				return HandleErrors.setErrorAndReturn("ESS-110", "Email Can contain up-to 100 characters.");
			}
			if (!EaUtility.IsEmail(signerInfo.getEmail())) {
				return HandleErrors.setErrorAndReturn("ESS-111", "Email must be a valid email.");
			}
		}

		if (!EaUtility.isVoid(signerInfo.getAddress())) {
			if (signerInfo.getAddress().length() > 128) {
				return HandleErrors.setErrorAndReturn("ESS-112", "Address can contain up-to 128 characters.");
			}
			if (!EaUtility.IsPrintable(signerInfo.getAddress())) {
				return HandleErrors.setErrorAndReturn("ESS-129", "Address contains illegal characters.");
			}
		}

		if (!EaUtility.isVoid(signerInfo.getRegionProvince())) {
			if (signerInfo.getRegionProvince().length() > 25) {
				return HandleErrors.setErrorAndReturn("ESS-114", "RegionProvince Can contain up-to 25 characters.");
			}
		}

		// Country is required and must be exactly two characters: "AE" passes, while "ARE" returns
		// ESS-116.
		if (EaUtility.isVoid(signerInfo.getCountry())) {
			return HandleErrors.setErrorAndReturn("ESS-115", "Country cannot be empty.");
		} else if (!EaUtility.IsValidCN(signerInfo.getCountry())) {
			return HandleErrors.setErrorAndReturn("ESS-131", "Country contains illegal characters.");
		} else {
			if (signerInfo.getCountry().length() != 2) {
				return HandleErrors.setErrorAndReturn("ESS-116", "Country Can contain up-to 2 characters.");
			}
		}
		// Null means valid; both generateRequestXml overloads test for it.
		return null;
	}

	/**
	 * Validates the signer info object and builds the signed request XML.
	 */
	public EaServiceReturn generateRequestXml(List<EaInput> inputDocuments, String transactionId, String tempFilePath,
			ZenmenexSignerInfo zenmenexSignerInfo, boolean sipIsRka, boolean sipConsentObtained,
			EaService.KYCIdProvider kycIdProvider) {
		String base64String = null;
		try {
			// Validation and reading the base64 form share one try, so an exception from either
			// becomes an ESS-117 result carrying the caller's transaction id.
			EaServiceReturn errSerRet = validateZenmenexSignerInfo(zenmenexSignerInfo);
			if (errSerRet != null) {
				// The validator's error results carry no transaction id, so it is set here.
				errSerRet.setTransactionID(transactionId);
				return errSerRet;
			}

			base64String = zenmenexSignerInfo.getSignerInfoXMLBase64();
		} catch (Exception e) {
			return HandleErrors.setErrorAndReturn(transactionId, e);
		}
		// The KYC id passed on is taken from the signer object itself.
		return processGenerateRequestXML(inputDocuments, transactionId, tempFilePath, base64String,
				zenmenexSignerInfo.getKycId(), sipIsRka, sipConsentObtained, kycIdProvider);
	}

	/**
	 * Validates the base64 signer info and builds the signed request XML.
	 */
	public EaServiceReturn generateRequestXml(List<EaInput> inputDocuments, String transactionId, String tempFilePath,
			String base64SignerInfo, String kycId, boolean sipIsRka, boolean sipConsentObtained,
			EaService.KYCIdProvider kycIdProvider) {
		EaServiceReturn errSerRet;
		try {
			// The base64 text is decoded into a signer object only for validation; the caller's
			// original string and kycId are what get passed on.
			errSerRet = validateZenmenexSignerInfo(ZenmenexSignerInfo.getSignerInfoObj(base64SignerInfo));
			if (errSerRet != null) {
				errSerRet.setTransactionID(transactionId);
				return errSerRet;
			}

		} catch (Exception e) {
			return HandleErrors.setErrorAndReturn(transactionId, e);
		}
		return processGenerateRequestXML(inputDocuments, transactionId, tempFilePath, base64SignerInfo, kycId,
				sipIsRka, sipConsentObtained, kycIdProvider);
	}

	/**
	 * Hashes each input (text or prepared PDF signature range) and builds the signed request XML.
	 */
	private EaServiceReturn processGenerateRequestXML(List<EaInput> zenmenexInputs, String transactionId,
			String tempFilePath, String base64SignerInfo, String kycId, boolean sipIsRka, boolean sipConsentObtained,
			EaService.KYCIdProvider kycIdProvider) {
		EaServiceReturn zenmenexServiceReturn = new EaServiceReturn();
		ArrayList<ReturnDocInfo> docHashInfos = new ArrayList<ReturnDocInfo>();
		// True when a temp directory is given. In that case the directory is created if absent,
		// and the collected entries are later saved to "<transactionId>.temp" inside it.
		boolean isJustSigningReq = true;
		try {
			// All guards return before any input is touched, so a rejected request creates no
			// directory and hashes nothing.
			if (SDK_TYPE == null || !(SDK_TYPE.equals("java") || SDK_TYPE.equals("javacli"))) {
				return HandleErrors.setErrorAndReturn("ESS-128", "Invalid SDK version.", transactionId);
			}

			if (CONTENT_ESTIMATED < 4000) {
				return HandleErrors.setErrorAndReturn("ESS-127", "Estimated content size should be greater than 4000.",
						transactionId);
			}
			// Ten inputs pass, while eleven are rejected before hashing.
			if (zenmenexInputs.size() > 10) {
				return HandleErrors.setErrorAndReturn("ESS-100", "Maximum 10 Documents can be signed in a single request.", transactionId);
			}

			if (!LicenseValidator.isIsSignatureVerified()) {
				return HandleErrors.setErrorAndReturn("ESS-101",
						"License validation error - " + LicenseValidator.getLicValidationErrorMessage(),
						transactionId);
			}
			if (EaUtility.isVoid(tempFilePath)) {
				isJustSigningReq = false;
			}
			if (zenmenexInputs.isEmpty()) {
				return HandleErrors.setErrorAndReturn("ESS-120", "Must contain more than one input.", transactionId);
			}
			if (isJustSigningReq) {
				File f = new File(tempFilePath);
				if (!f.exists()) {
					f.mkdirs();
				}
			}
			// The timestamp and the normalized transaction id are fixed before the loop, so every
			// document and the XML share them; the id also names each PDF's signature field.
			String TS = EaUtility.getTS();
			transactionId = EaUtility.getTxn(transactionId);
			zenmenexServiceReturn.setTransactionID(transactionId);
			int docId = 1;
			String tempDataFilePath = "";
			if(!EaUtility.isVoid(tempFilePath))
			{
				tempDataFilePath = tempFilePath+File.separator+ transactionId + ".temp";
			}
			// Declared outside the loop so the catch block can close it.
			PdfStamper pdfStamper = null;
			for (EaInput eaInput : zenmenexInputs) {
				try {
					// A text input is hashed directly: SHA-256 over the string's bytes in the
					// platform default charset, hex-encoded to 64 characters. Such an entry has no
					// appearance or output stream.
					if (eaInput.isTxnSigning()) {
						byte[] text = eaInput.getTextData().getBytes();
						// The "BC" lookup below needs the BouncyCastle provider; a provider that
						// is already installed is not added again.
						Security.addProvider(new BouncyCastleProvider());
						MessageDigest messageDigest = MessageDigest.getInstance("SHA-256", "BC");
						messageDigest.update(text);
						byte[] digest = messageDigest.digest();
						String shaHash = Hex.toHexString(digest);
						docHashInfos.add(new ReturnDocInfo(docId, shaHash, null, EaUtility.isVoid(tempFilePath), null, null));
						// docId advances for every input, failed ones included, so ids follow
						// input order starting at 1.
						docId++;
						continue;
					}

					byte[] docData = Base64.decode(eaInput.getDocBase64().trim());
					PdfReader pdfReader = new PdfReader(docData);
					// When the reader reports a rebuilt file, the document is written out through
					// a plain stamper and read again. The signing stamper then starts from that
					// freshly written copy.
					if (pdfReader.isRebuilt()) {
						pdfReader.enableRebuild();
						ByteArrayOutputStream tempos = new ByteArrayOutputStream();
						PdfStamper tempStamper = new PdfStamper(pdfReader, tempos);
						tempStamper.close();
						pdfReader = new PdfReader(tempos.toByteArray());
					}
					ByteArrayOutputStream tempFileStream = new ByteArrayOutputStream();
					// '\0' keeps the PDF version, and the last argument is append mode, so
					// co-signing adds an incremental update instead of rewriting the file.
					pdfStamper = PdfStamper.createSignature(pdfReader, tempFileStream, '\0', null,
							eaInput.isCoSign());
					PdfSignatureAppearance appearance = pdfStamper.getSignatureAppearance();

					Calendar cal = Calendar.getInstance();
					// The sign date is the current time plus one minute. It is part of the hashed
					// bytes, so it must be set before the hash is taken.
					cal.add(Calendar.MINUTE, 1);
					appearance.setSignDate(cal);

					BaseFont bf = BaseFont.createArabicFont();
					Font font = new Font(bf, eaInput.getFontSize(), Font.NORMAL);
					appearance.setLayer2Font(font);

					if (!EaUtility.isVoid(eaInput.getSignedBy())) {
						appearance.setSignerName(eaInput.getSignedBy());
					}
					if (!EaUtility.isVoid(eaInput.getReason())) {
						appearance.setReason(eaInput.getReason());
					}
					if (!EaUtility.isVoid(eaInput.getLocation())) {
						appearance.setLocation(eaInput.getLocation());
					}
					appearance.setLayer2Text(EaUtility.getLayer2Text(eaInput));
					// Only RUN_DIRECTION_RTL selects right-to-left; every other value falls back
					// to left-to-right.
					switch (eaInput.getAppearanceRunDirection()) {
					case RUN_DIRECTION_RTL:
						appearance.setRunDirection(PdfWriter.RUN_DIRECTION_RTL);
						break;
					default:
						appearance.setRunDirection(PdfWriter.RUN_DIRECTION_LTR);
						break;
					}
					Image image = EaUtility.getSignatureImage(eaInput);
					appearance.setAcro6Layers(true);

					// A signature graphic is attached only for the two logo appearance types;
					// other types set no graphic.
					if (eaInput.getAppearanceType() == EaService.SignatureAppearanceType.ZENMENEX_LOGO
							|| eaInput.getAppearanceType() == EaService.SignatureAppearanceType.CUSTOM_LOGO) {
						if (EaUtility.isGraphicsOnly(eaInput)) {
							appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);
						} else {
							if (eaInput.getSignatureImagePosition() == EaService.SignatureImagePosition.RIGHT_OF_TEXT) {
								appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION_RIGHT_OF_TEXT);
							} else {
								appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC_AND_DESCRIPTION);
							}
						}
						image.setAbsolutePosition(0, 0);
						// A square image keeps its own size, and any other shape is scaled to
						// 159.6 by 51.3 units. For example, a 300x100 logo ends up 159.6x51.3.
						if (image.getHeight() == image.getWidth()) {
							image.scaleAbsolute(image.getWidth(), image.getHeight());
						} else {
							float height = 51.3f;
							float width = 159.59999f;
							image.scaleAbsolute(width, height);
						}
						appearance.setSignatureGraphic(image);
					}
					appearance.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
					AppearanceLocation rectangles = CoordinateUtil.getSignatureApperancePositions(eaInput,
							pdfReader.getNumberOfPages());
					appearance.setVisibleSignature(rectangles.getPages(), transactionId, rectangles.getRects());
					// The blank container reserves CONTENT_ESTIMATED bytes for a detached PKCS#7
					// signature, leaving a gap in the PDF for a signature supplied later.
					ExternalSignatureContainer external = new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE,
							PdfName.ADBE_PKCS7_DETACHED);
					MakeSignature.signExternalContainer(appearance, external, CONTENT_ESTIMATED);
					// The range stream covers the prepared PDF minus the reserved gap, so this
					// SHA-256 is the value the request asks to have signed.
					InputStream is = appearance.getRangeStream();
					byte[] bytes = EaUtility.convertToByteArray(is);
					Security.addProvider(new BouncyCastleProvider());
					MessageDigest messageDigest = MessageDigest.getInstance("SHA-256", "BC");
					messageDigest.update(bytes);
					byte[] digest = messageDigest.digest();
					String shaHash = Hex.toHexString(digest);
					
					// The appearance's output buffer is kept as base64, with the appearance and
					// stream, in the entry for this document.
					String signOutstr = new String(Base64.encode(appearance.getSigout().toByteArray()),
                            "UTF-8");
					docHashInfos.add(new ReturnDocInfo(docId, shaHash, appearance, EaUtility.isVoid(tempFilePath), tempFileStream, signOutstr));
					docId++;
					pdfStamper.close();
				} catch (Exception e1) {
					// A failure affects only this input: an ESS-106 entry is recorded and the loop
					// goes on, so every input is tried before the batch is judged.
					docHashInfos.add(
							new ReturnDocInfo(0, "error while creating document hash - " + e1.getMessage(), "ESS-106", docId));
					logger.log(Level.SEVERE, docId + "-Error while creating document hash - " + e1.getMessage());
					docId++;
					if (pdfStamper != null) {
						pdfStamper.close();
					}
				}
			}
			// One failed input fails the whole request. The result still carries every entry, so
			// the caller can see which docId failed, and no XML is built.
			boolean isDocSuccess = true;
			for (ReturnDocInfo returnValue : docHashInfos) {
				if (!EaUtility.isVoid(returnValue.getErrorMessage())) {
					isDocSuccess = false;
					zenmenexServiceReturn.setErrorCode("ESS-107");
					zenmenexServiceReturn.setReturnValues(docHashInfos);
					zenmenexServiceReturn.setErrorMessage("Error while creating document hash in one of the document.");
					break;
				}
			}
			if (isDocSuccess) {
				if(!EaUtility.isVoid(tempFilePath))
				{
					// The temp file holds the per-document data built from the entries; a failure
					// to write it ends the whole request with ESS-999.
					String tempJustSigningDataM1 = EaUtility.generateTempTransactionDataM1(docHashInfos);
					try (PrintWriter out = new PrintWriter(new File(tempDataFilePath))) {
						out.print(tempJustSigningDataM1);
					}
				}
				String requestXML = EaUtility.getRequestXML(docHashInfos, LicenseValidator.getSipID(), TS, transactionId,
						kycId, sipIsRka, sipConsentObtained, kycIdProvider, base64SignerInfo, SDK_TYPE, SDK_Version);
				// comment this line if you dont wanna sign the xml.
				requestXML = EaUtility.signXMLDigitalSigner(requestXML, PFX_FILE_PATH, PFX_PASSWORD, PFX_Alias);
				zenmenexServiceReturn.setRequestXML(requestXML);
				zenmenexServiceReturn.setReturnValues(docHashInfos);
				// Status 1 is set only on this path.
				zenmenexServiceReturn.setStatus(1);
			}
		} catch (Exception exception) {
			// Anything thrown outside the per-input handler, such as from building or signing the
			// XML or writing the temp file, becomes ESS-999 with the exception's message.
			return HandleErrors.setErrorAndReturn("ESS-999", exception.getMessage(), transactionId);
		}
		return zenmenexServiceReturn;
	}
}
