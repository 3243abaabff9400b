/*
 * Holds the input-check patterns and the v1 request builder, and passes most other helpers
 * straight through to the eamtwo EaUtility methods of the same names. getRequestXML builds a
 * SignReq root through the shared createRequest. It then appends a SignerInfo element with the
 * caller's Base64 text, followed by one InputHash per document through addDocument, with no
 * docInfo or docURL. generateTempTransactionDataM1 writes each document's serializeReturnDocInfo
 * form on its own line. getReturnDocumentsFromPreSignedPDFFileM1 reads those lines back through
 * the shared readTempData and constructs each one with the ReturnDocInfo String constructor.
 */
package com.zenmenex.eacore.ealite;

import com.zenmenex.pdfcore.text.Image;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helpers of the v1 request and retrieval. Those both generations share are the v2 package's
 * EaUtility; these hand on to it.
 */
public class EaUtility {
    /**
     * Every pattern is used with matches(), so it must cover the whole string, not just part of
     * it.
     */
    private static final Pattern ALPHANUMERIC = Pattern.compile("[A-Za-z0-9]+");
    /**
     * The range runs from space through tilde; because of the * quantifier, an empty string also
     * passes.
     */
    private static final Pattern PRINTABLE = Pattern.compile("[\\x20-\\x7E]*");
    /**
     * The * quantifier lets an empty name pass; \p{Zs} admits any space separator, not only the
     * ASCII space.
     */
    private static final Pattern ARABIC_NAME = Pattern.compile("[\\p{IsArabic}\\p{Zs}.'-]*");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /**
     * The + quantifier needs at least one letter, so an empty country fails, unlike the printable
     * and Arabic checks.
     */
    private static final Pattern COUNTRY = Pattern.compile("[A-Za-z]+");

    public static boolean isVoid(String value) {
        return com.zenmenex.eacore.eamtwo.EaUtility.isVoid(value);
    }

    public static String GetXpathValue(XPath xPath, String expression, Document document) throws XPathExpressionException {
        return com.zenmenex.eacore.eamtwo.EaUtility.GetXpathValue(xPath, expression, document);
    }

    public static Document convertStringToDocument(String xml) {
        return com.zenmenex.eacore.eamtwo.EaUtility.convertStringToDocument(xml);
    }

    public static String convertDocumentToString(Document document, boolean omitXmlDeclaration) throws Exception {
        return com.zenmenex.eacore.eamtwo.EaUtility.convertDocumentToString(document, omitXmlDeclaration);
    }

    public static String getCharacterDataFromElement(Element element) {
        return com.zenmenex.eacore.eamtwo.EaUtility.getCharacterDataFromElement(element);
    }

    public static boolean tryParseInt(String value) {
        return com.zenmenex.eacore.eamtwo.EaUtility.tryParseInt(value);
    }

    public static byte[] convertToByteArray(InputStream inputStream) throws IOException {
        return com.zenmenex.eacore.eamtwo.EaUtility.convertToByteArray(inputStream);
    }

    public static String getTS() {
        return com.zenmenex.eacore.eamtwo.EaUtility.getTS();
    }

    public static String getTxn(String transactionId) {
        return com.zenmenex.eacore.eamtwo.EaUtility.getTxn(transactionId);
    }

    public static String signXMLDigitalSigner(String xml, String pfxFilePath, String pfxPassword, String pfxAlias) throws Exception {
        return com.zenmenex.eacore.eamtwo.EaUtility.signXMLDigitalSigner(xml, pfxFilePath, pfxPassword, pfxAlias);
    }

    /**
     * KYC-ID: letters and digits only.
     */
    public static boolean IsAlphaNumeric(String value) {
        // A null value gives false instead of throwing, and an empty ID fails because + needs one
        // character.
        return value != null && ALPHANUMERIC.matcher(value).matches();
    }

    /**
     * English name and address: printable ASCII only.
     */
    public static boolean IsPrintable(String value) {
        return value != null && PRINTABLE.matcher(value).matches();
    }

    /**
     * Arabic name: Arabic letters, spaces and the marks . ' - only.
     */
    public static boolean IsValidDN(String value) {
        return value != null && ARABIC_NAME.matcher(value).matches();
    }

    public static boolean IsEmail(String value) {
        return value != null && EMAIL.matcher(value).matches();
    }

    /**
     * Country: letters only.
     */
    public static boolean IsValidCN(String value) {
        return value != null && COUNTRY.matcher(value).matches();
    }

    public static String getLayer2Text(EaInput input) {
        return com.zenmenex.eacore.eamtwo.EaUtility.getLayer2Text(input.getAppearanceContent(), input.getSignedBy(),
                input.getReason(), input.getLocation());
    }

    public static boolean isGraphicsOnly(EaInput input) {
        // Returns true when the appearance content is blank and so are all of signer, reason and
        // location, because the shared builder then joins nothing.
        return getLayer2Text(input).isEmpty();
    }

    public static Image getSignatureImage(EaInput input) throws Exception {
        // The type is turned into text with String.valueOf and matched against ZENMENEX_LOGO and
        // CUSTOM_LOGO; any other text, including "null" for a null type, gives no image.
        return com.zenmenex.eacore.eamtwo.EaUtility.getSignatureImage(String.valueOf(input.getAppearanceType()),
                input.getAppearanceBackgroundImage());
    }

    /**
     * The signed request: the signer's KYC data as the Base64 SignerInfo the caller passes, and one
     * InputHash a document.
     */
    public static String getRequestXML(List<ReturnDocInfo> documents, String sipId, String timestamp, String transactionId,
                                       String kycId, boolean sipIsRka, boolean sipConsentObtained,
                                       EaService.KYCIdProvider kycIdProvider, String base64SignerInfo, String sdkType,
                                       String sdkVersion) throws Exception {
        // Booleans and the provider become attributes through toString. A null kycId, provider or
        // SDK field is left out, while the boxed booleans are always written.
        Document request = com.zenmenex.eacore.eamtwo.EaUtility.createRequest("SignReq", "sipId", sipId, "ts", timestamp,
                "txn", transactionId, "kycId", kycId, "sipIsRka", sipIsRka, "sipConsentObtained", sipConsentObtained,
                "kycIdProvider", kycIdProvider, "sdkType", sdkType, "sdkVersion", sdkVersion);
        // SignerInfo is appended before the loop, so it comes ahead of the Docs element that
        // addDocument creates for the first document; an empty list writes no Docs at all.
        Element signerInfo = request.createElement("SignerInfo");
        signerInfo.setTextContent(base64SignerInfo);
        request.getDocumentElement().appendChild(signerInfo);
        for (ReturnDocInfo document : documents) {
            // docInfo and docURL are passed as null, so v1 InputHash elements carry only id,
            // hashAlgorithm and the hash text.
            com.zenmenex.eacore.eamtwo.EaUtility.addDocument(request, document.getDocId(), document.getDocumentHash(), null, null);
        }
        // Passing false keeps the XML declaration in the returned text.
        return convertDocumentToString(request, false);
    }

    /**
     * The documents' serialized forms, one a line.
     */
    public static String generateTempTransactionDataM1(List<ReturnDocInfo> documents) throws Exception {
        StringBuilder tempData = new StringBuilder();
        for (ReturnDocInfo document : documents) {
            // System.lineSeparator depends on the platform; the reader splits on \R, which accepts
            // either form.
            tempData.append(document.serializeReturnDocInfo()).append(System.lineSeparator());
        }
        return tempData.toString();
    }

    /**
     * Rebuilds the documents from what generateTempTransactionDataM1 wrote.
     */
    public static ArrayList<ReturnDocInfo> getReturnDocumentsFromPreSignedPDFFileM1(String tempData) {
        // Blank lines are skipped, and each kept line is trimmed before the constructor sees it.
        return com.zenmenex.eacore.eamtwo.EaUtility.readTempData(tempData, ReturnDocInfo::new);
    }
}
