/*
 * Shared helpers for both request generations: XML parsing and serializing, request building,
 * hashing, enveloped signing, temp-data lines, appearance text and images, and QR stamping.
 * Requests start with createRequest, which turns name/value pairs into root attributes.
 * addDocument, alone or through requestWithDocuments, then adds InputHash elements under a single
 * Docs element, and convertDocumentToString produces text that signXMLDigitalSigner can parse back
 * and sign. Temp data is one serialized document per line; the generateTempTransactionData methods
 * write it and readTempData reads it back. All members are static, and the only shared value is
 * the logo resource path.
 */
package com.zenmenex.eacore.eamtwo;

import com.zenmenex.pdfcore.text.Image;
import com.zenmenex.pdfcore.text.pdf.PdfStamper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * XML, hashing, temp data and appearance helpers of the requests and retrievals. The v1 package's
 * EaUtility hands on to the helpers both generations share.
 */
public class EaUtility {

    /**
     * Resource holding the image shown for SignatureAppearanceType.ZENMENEX_LOGO.
     */
    private static final String ZENMENEX_LOGO = "/com/zenmenex/eacore/zenmenex-logo.png";

    /**
     * Whitespace-only text counts as void, so "  " behaves like null for transaction IDs,
     * appearance text and temp lines.
     */
    public static boolean isVoid(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The string value of the expression, "" where nothing matches.
     */
    public static String GetXpathValue(XPath xPath, String expression, Document document) throws XPathExpressionException {
        // Evaluated as a string, so a node-set yields the text of its first node in document
        // order.
        return xPath.evaluate(expression, document);
    }

    /**
     * Parses the XML, refusing any DOCTYPE so no external entity is read; null when it doesn't
     * parse.
     */
    public static Document convertStringToDocument(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // With this feature set, any DOCTYPE makes parsing throw, and the catch below turns
            // that into null like any other parse error.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception exception) {
            // Every failure ends here as null, including a null xml, for which the StringReader
            // throws, and a feature the parser does not support. Callers must therefore check the
            // result.
            return null;
        }
    }

    public static String convertDocumentToString(Document document, boolean omitXmlDeclaration) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // When the declaration is kept, it names UTF-8 even though the result is returned as a
        // Java string.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    public static String getCharacterDataFromElement(Element element) {
        // Surrounding whitespace is trimmed, and an element with no text gives an empty string.
        return element.getTextContent().trim();
    }

    public static boolean tryParseInt(String value) {
        try {
            // Only reports whether parsing succeeds. A null value, text such as "12a" and values
            // past the int range such as "2147483648" all give false.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    public static byte[] convertToByteArray(InputStream inputStream) throws IOException {
        // Reads to the end of the stream without closing it, so the caller still owns the stream.
        return inputStream.readAllBytes();
    }

    public static String convertToString(InputStream inputStream) throws IOException {
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static String getTS() {
        // Uses the JVM's default time zone, to the second, with no offset in the text. A new
        // formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    /**
     * The caller's transaction ID, or a new unique one when it is void. It names the signature
     * field and the temp file.
     */
    public static String getTxn(String transactionId) {
        // The four dashes are removed, so a generated ID is 32 hex characters.
        return isVoid(transactionId) ? UUID.randomUUID().toString().replace("-", "") : transactionId;
    }

    /**
     * SHA-256 of the text's UTF-8 bytes, in hex.
     */
    public static String getHash(String text) throws Exception {
        // The result is always 64 lowercase hex characters.
        return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Adds an enveloped XML signature (RSA-SHA256, the certificate in KeyInfo) made with the key
     * under the alias in the PKCS#12 file.
     */
    public static String signXMLDigitalSigner(String xml, String pfxFilePath, String pfxPassword, String pfxAlias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream pfxStream = new FileInputStream(pfxFilePath)) {
            // The same password unlocks both the store and, below, the key.
            keyStore.load(pfxStream, pfxPassword.toCharArray());
        }
        // For an alias the store does not hold, getKey and getCertificate return null.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(pfxAlias, pfxPassword.toCharArray());
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate(pfxAlias);

        Document document = convertStringToDocument(xml);
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
        // The empty URI refers to the whole document. The enveloped transform removes the
        // Signature element from what is digested, so the signature can sit inside the content it
        // signs.
        Reference reference = signatureFactory.newReference("",
                signatureFactory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(signatureFactory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);
        // SignedInfo is canonicalized with inclusive C14N without comments and then signed with
        // RSA-SHA256.
        SignedInfo signedInfo = signatureFactory.newSignedInfo(
                signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                signatureFactory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
        KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Collections.singletonList(certificate))));
        // The Signature element is appended as the last child of the root.
        signatureFactory.newXMLSignature(signedInfo, keyInfo)
                .sign(new DOMSignContext(privateKey, document.getDocumentElement()));
        return convertDocumentToString(document, false);
    }

    /**
     * A request document whose root carries the given name/value pairs as attributes; pairs with a
     * null value are left out.
     */
    public static Document createRequest(String rootName, Object... attributes) throws Exception {
        // The builder is namespace-unaware, and elements are created with plain names.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement(rootName);
        // Reads name/value pairs, so the array must have an even length and String names. For
        // example, ("ts", "T1", "txn", null) yields only ts="T1".
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                root.setAttribute((String) attributes[i], attributes[i + 1].toString());
            }
        }
        document.appendChild(root);
        return document;
    }

    /**
     * Adds one document's hash under the request's Docs element.
     */
    public static void addDocument(Document request, int docId, String hash, String docInfo, String docURL) {
        // Looks for Docs anywhere below the root. The first call creates it, so every later
        // document is appended to that same element.
        Element docs = (Element) request.getDocumentElement().getElementsByTagName("Docs").item(0);
        if (docs == null) {
            docs = request.createElement("Docs");
            request.getDocumentElement().appendChild(docs);
        }
        Element inputHash = request.createElement("InputHash");
        inputHash.setAttribute("id", Integer.toString(docId));
        inputHash.setAttribute("hashAlgorithm", "SHA256");
        // The two optional attributes are written only when non-null, which is why the v1
        // builder's null arguments leave them out.
        if (docInfo != null) {
            inputHash.setAttribute("docInfo", docInfo);
        }
        if (docURL != null) {
            inputHash.setAttribute("docURL", docURL);
        }
        inputHash.setTextContent(hash);
        docs.appendChild(inputHash);
    }

    /**
     * Appends one InputHash per document in list order, then serializes the request with its XML
     * declaration.
     */
    private static String requestWithDocuments(Document request, List<ReturnDocInfo> documents) throws Exception {
        for (ReturnDocInfo document : documents) {
            addDocument(request, document.getDocId(), document.getDocumentHash(), document.getDocInfo(), document.getDocURL());
        }
        return convertDocumentToString(request, false);
    }

    public static String generateRequestXMLM2(List<ReturnDocInfo> documents, String sipId, String timestamp, String transactionId,
                                              String redirectURL, String responseURL, String languageID, boolean isQrEnabled,
                                              boolean notificationRequired, String signerNationalId, String notificationEmail,
                                              String notificationMobileNumber, String maxWaitPeriod, String signatureAlgo,
                                              String assuranceLevel, String sdkType, String sdkVersion) throws Exception {
        // The boolean flags are boxed and so are always written; any null string parameter is left
        // off the root.
        return requestWithDocuments(createRequest("InitiateSignReq", "sipId", sipId, "ts", timestamp, "txn", transactionId,
                "redirectURL", redirectURL, "responseURL", responseURL, "languageID", languageID, "isQrEnabled", isQrEnabled,
                "notificationRequired", notificationRequired, "signerNationalId", signerNationalId,
                "notificationEmail", notificationEmail, "notificationMobileNumber", notificationMobileNumber,
                "maxWaitPeriod", maxWaitPeriod, "signatureAlgo", signatureAlgo, "assuranceLevel", assuranceLevel,
                "sdkType", sdkType, "sdkVersion", sdkVersion), documents);
    }

    public static String generateRequestXMLForSignerAuth(String timestamp, String transactionId, String assuranceLevel, String signerId,
                                                         String sipId, String callBackURL, String sdkType, String sdkVersion) throws Exception {
        // This request has no Docs element and consists only of root attributes.
        return convertDocumentToString(createRequest("SignerAuthReq", "ts", timestamp, "txn", transactionId,
                "assuranceLevel", assuranceLevel, "signerId", signerId, "sipId", sipId, "callBackURL", callBackURL,
                "sdkType", sdkType, "sdkVersion", sdkVersion), false);
    }

    public static String generateRequestXMLForSignDocsAPI(List<ReturnDocInfo> documents, String refCode, String timestamp, String transactionId,
                                                          String orgId, String orgName, String roleId, String roleType, String accessToken,
                                                          String userMode, String sipId, String mobileNumber, String emailId,
                                                          boolean userConsent, boolean isQrEnabled) throws Exception {
        return requestWithDocuments(createRequest("SignDocsReq", "refCode", refCode, "ts", timestamp, "txn", transactionId,
                "orgId", orgId, "orgName", orgName, "roleId", roleId, "roleType", roleType, "accessToken", accessToken,
                "userMode", userMode, "sipId", sipId, "mobileNumber", mobileNumber, "emailId", emailId,
                "userConsent", userConsent, "isQrEnabled", isQrEnabled), documents);
    }

    public static String generateRequestXMLForStampDocs(List<ReturnDocInfo> documents, String refCode, String timestamp, String transactionId,
                                                        String orgId, String orgName, String accessToken, String sipId, String dsType,
                                                        boolean isQrEnabled, boolean userConsent) throws Exception {
        return requestWithDocuments(createRequest("StampDocsReq", "refCode", refCode, "ts", timestamp, "txn", transactionId,
                "orgId", orgId, "orgName", orgName, "accessToken", accessToken, "sipId", sipId, "dsType", dsType,
                "isQrEnabled", isQrEnabled, "userConsent", userConsent), documents);
    }

    public static String generateCheckStatusRequestXML(String timestamp, String transactionId, String sipId, String sipAccessKeyHash,
                                                       String refCode) throws Exception {
        // Like the signer-auth request, this one carries only attributes.
        return convertDocumentToString(createRequest("CheckStatusReq", "ts", timestamp, "txn", transactionId, "sipId", sipId,
                "sipAccessKeyHash", sipAccessKeyHash, "refCode", refCode), false);
    }

    /**
     * The documents' serialized forms, one a line.
     */
    public static String generateTempTransactionDataM2(List<ReturnDocInfo> documents) {
        StringBuilder tempData = new StringBuilder();
        for (ReturnDocInfo document : documents) {
            // Uses serializeReturnDocument, whereas the v1 writer uses serializeReturnDocInfo; the
            // matching reader rebuilds each line with the String constructor.
            tempData.append(document.serializeReturnDocument()).append(System.lineSeparator());
        }
        return tempData.toString();
    }

    /**
     * Rebuilds the documents from what generateTempTransactionDataM2 wrote.
     */
    public static ArrayList<ReturnDocInfo> getReturnDocumentsFromPreSignedPDFFile(String tempData) {
        return readTempData(tempData, ReturnDocInfo::new);
    }

    /**
     * One item a non-blank line of the temp data, each rebuilt by the reader.
     */
    public static <T> ArrayList<T> readTempData(String tempData, Function<String, T> reader) {
        ArrayList<T> items = new ArrayList<>();
        // \R matches \n, \r\n and the other line breaks. An empty string splits into one blank
        // line, which is skipped, giving an empty list.
        for (String line : tempData.split("\\R")) {
            if (!isVoid(line)) {
                // Each line is trimmed before the reader sees it.
                items.add(reader.apply(line.trim()));
            }
        }
        return items;
    }

    /**
     * Reads the temp data an application hands PadSignatureM2.getSignedPDF(responseXML, byte[]):
     * the same lines the temp file holds.
     */
    public static ArrayList<ReturnDocInfo> getReturnDocumentsFromPreSignedPDFFileM1(String tempData) {
        // Uses the same parsing as the temp-file path, so both sources must hold the same line
        // format.
        return getReturnDocumentsFromPreSignedPDFFile(tempData);
    }

    public static String getLayer2Text(EaInput input) {
        return getLayer2Text(input.getAppearanceContent(), input.getSignedBy(), input.getReason(), input.getLocation());
    }

    /**
     * The appearance content when given, else the given ones of signer, reason and location, one a
     * line.
     */
    public static String getLayer2Text(String appearanceContent, String signedBy, String reason, String location) {
        // Non-blank appearance content is returned on its own, and signer, reason and location are
        // then ignored.
        if (!isVoid(appearanceContent)) {
            return appearanceContent;
        }
        List<String> lines = new ArrayList<>();
        for (String line : new String[]{signedBy, reason, location}) {
            if (!isVoid(line)) {
                lines.add(line);
            }
        }
        // For example, signedBy "A", a blank reason and location "Riyadh" give "A\nRiyadh"; when
        // all three are blank the result is "".
        return String.join("\n", lines);
    }

    public static boolean isGraphicsOnly(EaInput input) {
        // Returns true exactly when the composed text is empty.
        return getLayer2Text(input).isEmpty();
    }

    public static Image getSignatureImage(EaInput input) throws Exception {
        return getSignatureImage(String.valueOf(input.getAppearanceType()), input.getAppearanceBackgroundImage());
    }

    /**
     * The Zenmenex logo for ZENMENEX_LOGO, the Base64 background image for CUSTOM_LOGO, else null.
     */
    public static Image getSignatureImage(String appearanceType, String appearanceBackgroundImage) throws Exception {
        // The match is exact and case-sensitive, and a null string here makes the switch throw
        // NullPointerException.
        switch (appearanceType) {
            case "ZENMENEX_LOGO":
                // The logo is read from the classpath, and try-with-resources closes the stream
                // after reading.
                try (InputStream logo = EaUtility.class.getResourceAsStream(ZENMENEX_LOGO)) {
                    return Image.getInstance(logo.readAllBytes());
                }
            case "CUSTOM_LOGO":
                // Decodes with the Bouncy Castle Base64 decoder, and the image format is taken
                // from the decoded bytes.
                return Image.getInstance(Base64.decode(appearanceBackgroundImage));
            default:
                return null;
        }
    }

    /**
     * Draws a QR code of the URL, carrying the SIP ID, transaction and document ID, on each listed
     * page at the lower left of the box its "x1,y1,x2,y2" string gives.
     */
    public static void addQRToPDF(QrCodeAppearanceLocation locations, PdfStamper stamper, String sipId, String transactionId,
                                  int docId, String qrURL) throws Exception {
        // The parameters are joined with & when the URL already has a query, and with ? otherwise,
        // so docId 3 adds sipId=…&txn=…&docId=3.
        String content = qrURL + (qrURL.contains("?") ? "&" : "?") + "sipId=" + sipId + "&txn=" + transactionId + "&docId=" + docId;
        // The size 300 by 300 is requested, and the matrix's own width and height are read back to
        // size the image.
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage qrImage = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                // Modules that are set become black and all others white on the grayscale image.
                qrImage.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(qrImage, "png", png);
        // The image is built once and the same instance is placed on every listed page.
        Image image = Image.getInstance(png.toByteArray());
        // Pages and boxes are paired by the same index, so getQrCords needs at least as many
        // entries as getPages.
        for (int i = 0; i < locations.getPages().size(); i++) {
            String[] box = locations.getQrCords().get(i).split(",");
            float x1 = Float.parseFloat(box[0].trim());
            float y1 = Float.parseFloat(box[1].trim());
            // A QR code is square: it takes the shorter side of the box.
            float side = Math.min(Float.parseFloat(box[2].trim()) - x1, Float.parseFloat(box[3].trim()) - y1);
            // The matrix (side, 0, 0, side, x1, y1) draws a side-by-side square with its lower
            // left at (x1, y1). For example, the box "10,20,110,70" gives side min(100, 50) = 50
            // at (10, 20).
            stamper.getOverContent(locations.getPages().get(i)).addImage(image, side, 0, 0, side, x1, y1);
        }
    }
}
