/*
 * Finishes deferred PDF signing: it takes an eSign response XML and the pre-signed PDFs made
 * earlier, and writes each returned signature into its PDF. The three getSignedPDF overloads
 * differ only in where the pre-signed documents come from: a "<txn>.temp" file in a folder, a byte
 * array with the same content, or a list the caller already holds. Each overload checks the
 * license, the SDK type and the response header. It then pairs the i-th DocSignature element with
 * the i-th ReturnDocInfo, calls MakeSignature.signDeferred on that PDF, and stores the result or
 * error on that item. verifySignatureText separately checks a detached PKCS#7 signature over a
 * text.
 */
package com.zenmenex.eacore.ealite;

import com.zenmenex.pdfcore.text.pdf.PdfDictionary;
import com.zenmenex.pdfcore.text.pdf.PdfReader;
import com.zenmenex.pdfcore.text.pdf.codec.Base64;
import com.zenmenex.pdfcore.text.pdf.security.ExternalSignatureContainer;
import com.zenmenex.pdfcore.text.pdf.security.MakeSignature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PadSignatureM1 {
    private final String PFX_Alias;
    private final String PFX_FILE_PATH;
    private final String PFX_PASSWORD;
    /**
     * Default size used when the constructor is given 0.
     */
    private int CONTENT_ESTIMATED = 40000;
    private final String SDK_TYPE;
    private final static Logger logger = Logger.getLogger(PadSignatureM1.class.getName());

    /**
     * SIP_ID is accepted here but is not stored in any field.
     */
    public PadSignatureM1(String PFX_FILE_PATH, String PFX_PASSWORD, String PFX_ALIAS, String SIP_ID,
            int CONTENT_ESTIMATED, String SDK_TYPE) {
        this.PFX_Alias = PFX_ALIAS;
        this.PFX_FILE_PATH = PFX_FILE_PATH;
        this.PFX_PASSWORD = PFX_PASSWORD;
        this.SDK_TYPE = SDK_TYPE;
        // Only a non-zero argument overrides the 40000 default, so passing 0 means "use the
        // default".
        if (CONTENT_ESTIMATED != 0) {
            this.CONTENT_ESTIMATED = CONTENT_ESTIMATED;
        }
    }

    // region mode0
    public EaServiceReturn getSignedPDF(String responseXML, String tempFolderPath) {
        // Temp-file variant: reads the pre-signed documents from "<tempFolderPath>/<txn>.temp",
        // where txn is taken from the response. Status starts at 0, so every early return below
        // reports failure. Status becomes 1 only after the per-document loop finishes.
        EaServiceReturn serviceReturn = new EaServiceReturn();
        serviceReturn.setStatus(0);
        try {
            // Nothing is processed unless the static license check has already passed.
            if (!LicenseValidator.isIsSignatureVerified()) {
                serviceReturn.setErrorCode("ESS-101");
                serviceReturn
                        .setErrorMessage("License validation error " + LicenseValidator.getLicValidationErrorMessage());
                return serviceReturn;
            }
            // Only "java" and "javacli" are accepted. A null SDK_TYPE throws NullPointerException
            // here, which the outer catch turns into ESS-999.
            if (!SDK_TYPE.equals("java") && !SDK_TYPE.equals("javacli")) {
                serviceReturn.setErrorCode("ESS-117");
                serviceReturn.setErrorMessage("Invalid SDK version.");
                return serviceReturn;
            }
            // A null responseXML also throws here and ends as ESS-999, not ESS-108.
            if (responseXML.isEmpty()) {
                serviceReturn.setErrorCode("ESS-108");
                serviceReturn.setErrorMessage("Empty response XML.");
                return serviceReturn;
            }
            // Parse failure is signalled by a null Document rather than an exception.
            Document doc = EaUtility.convertStringToDocument(responseXML);
            if (doc == null) {
                serviceReturn.setErrorCode("ESS-109");
                serviceReturn.setErrorMessage("Unable to Parse eSign response.");
                return serviceReturn;
            }
            XPath xPath = XPathFactory.newInstance().newXPath();
            // All four values are attributes on the root SignResp element.
            String status = EaUtility.GetXpathValue(xPath, "/SignResp/@status", doc);
            String errorMessage = EaUtility.GetXpathValue(xPath, "/SignResp/@errorMessage", doc);
            String errorCode = EaUtility.GetXpathValue(xPath, "/SignResp/@errorCode", doc);
            String transactionID = EaUtility.GetXpathValue(xPath, "/SignResp/@txn", doc);
            // The transaction ID is recorded before the status check, so failed responses still
            // carry it back to the caller.
            serviceReturn.setTransactionID(transactionID);
            // Only the exact string "1" counts as success; any other value copies the service's
            // errorCode and appends its errorMessage.
            if (!status.equals("1")) {
                serviceReturn.setErrorCode(errorCode);
                serviceReturn.setErrorMessage("Error in response XML" + errorMessage);
                return serviceReturn;
            }
            // getElementsByTagName returns matches at any depth in document order, and that order
            // drives the positional pairing below.
            NodeList signatureNodes = doc.getElementsByTagName("DocSignature");
            if (signatureNodes.getLength() <= 0) {
                serviceReturn.setErrorCode("ESS-110");
                serviceReturn.setErrorMessage("DocSignature element not found");
                return serviceReturn;
            }
            // For example, folder "/tmp/ea" and txn "T42" give "/tmp/ea/T42.temp" on a Unix
            // system.
            String tempFilePath = tempFolderPath + File.separator + transactionID + ".temp";
            File tempFile = new File(tempFilePath);
            // The containment check runs before exists(). A txn such as "../x" resolves outside
            // the folder and is rejected with ESS-111 even if that file exists.
            if (!isWithinFolder(tempFile, tempFolderPath) || !tempFile.exists()) {
                serviceReturn.setErrorMessage(
                        "Unable to find temp file for, transaction ID - " + transactionID + "in folllowing path "
                                + tempFilePath);
                serviceReturn.setErrorCode("ESS-111");
                serviceReturn.setStatus(0);
                return serviceReturn;
            }

            ArrayList<ReturnDocInfo> docsToReturn;
            try {
                // The bytes are decoded with the platform default charset before being handed to
                // the parser.
                String sigFileBytes = new String(Files.readAllBytes(tempFile.toPath()));
                docsToReturn = EaUtility.getReturnDocumentsFromPreSignedPDFFileM1(sigFileBytes);
            } catch (Exception exception) {
                return HandleErrors.setErrorAndReturn("ESS-108", "Unable to read temp File");
            }

            // Signatures and documents are matched by index only, not by id. The loop stops at the
            // shorter of the two, so extra documents are returned untouched and extra DocSignature
            // elements are ignored.
            for (int itrCount = 0; itrCount < signatureNodes.getLength() && itrCount < docsToReturn.size(); itrCount++) {
                // The try is per item, so one failing document is marked with ESS-112 and the loop
                // goes on to the next one.
                try {
                    Node signatureNode = signatureNodes.item(itrCount);
                    Element signatureElement = (Element) signatureNode;
                    String docID = signatureElement.getAttribute("id");
                    String errCode = signatureElement.getAttribute("errorCode");
                    String errMessage = signatureElement.getAttribute("errorMessage");
                    // DOM getAttribute returns "" for an absent attribute, so a signature counts
                    // as good only when it has neither errorCode nor errorMessage.
                    if (errCode.isEmpty() && errMessage.isEmpty()) {
                        // The pre-signed document is Base64 text of a PDF that already holds a
                        // reserved, empty signature field.
                        PdfReader pdfReader = new PdfReader(
                                Base64.decode(docsToReturn.get(itrCount).getPreSignedDocument()));
                        List<String> sigNms = pdfReader.getAcroFields().getSignatureNames();
                        String fieldNameGenerated = "";
                        // The first signature field whose name contains the transaction ID is
                        // chosen. If none matches, the name stays "" and signDeferred is called
                        // with an empty field name.
                        for (String sigName : sigNms) {
                            if (sigName.contains(transactionID)) {
                                fieldNameGenerated = sigName;
                                break;
                            }
                        }
                        // The element's character data is the Base64-encoded signature container
                        // returned by the signing service.
                        String signedHash = EaUtility.getCharacterDataFromElement(signatureElement);
                        // sign ignores the PDF byte stream it is given and returns the ready-made
                        // container, because the hash was signed remotely. signDeferred places
                        // these bytes into the field's reserved space.
                        ExternalSignatureContainer external = new ExternalSignatureContainer() {
                            @Override
                            public byte[] sign(InputStream data) throws GeneralSecurityException {
                                return Base64.decode(signedHash);
                            }

                            @Override
                            public void modifySigningDictionary(PdfDictionary signDic) {
                                throw new UnsupportedOperationException("Not supported yet.");
                            }

                        };
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // Writes a complete signed copy of the PDF into bos. An exception here,
                        // for example when the field is not found, lands in the per-item catch.
                        MakeSignature.signDeferred(pdfReader, fieldNameGenerated, bos, external);
                        docsToReturn.get(itrCount).setSignedDocument(Base64.encodeBytes(bos.toByteArray()));
                        docsToReturn.get(itrCount).setStatus(1);
                        // docId is parsed after status is set to 1. If the id is not numeric, the
                        // catch below sets status 0 and ESS-112, and the signed document stored
                        // just above stays on the item.
                        docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                    } else {
                        // A per-document error from the service is copied onto the item, and no
                        // signing is attempted for it.
                        docsToReturn.get(itrCount).setErrorMessage(errMessage);
                        docsToReturn.get(itrCount).setErrorCode(errCode);
                        docsToReturn.get(itrCount).setStatus(0);
                    }
                } catch (Exception e) {
                    // e.getMessage() may be null, in which case the text ends in "null".
                    docsToReturn.get(itrCount)
                            .setErrorMessage("Some error while creating signed pdf. - " + e.getMessage());
                    docsToReturn.get(itrCount).setErrorCode("ESS-112");
                    docsToReturn.get(itrCount).setStatus(0);
                }
            }
            // Overall status 1 means the loop ran to the end. Each item's own status tells whether
            // that document was signed.
            serviceReturn.setReturnValues(docsToReturn);
            serviceReturn.setStatus(1);
        } catch (Exception ex) {
            serviceReturn.setErrorCode("ESS-999");
            serviceReturn.setErrorMessage(ex.getMessage());
        }
        return serviceReturn;
    }
    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. Path.startsWith
     * compares whole name elements, so "/tmp/ab/x" is not inside "/tmp/a" even though the string
     * starts with it. An IOException from canonicalisation reaches the caller's outer catch.
     */
    private static boolean isWithinFolder(File file, String folderPath) throws IOException {
        File baseDir = new File(folderPath + File.separator).getCanonicalFile();
        return file.getCanonicalFile().toPath().startsWith(baseDir.toPath());
    }
    // endregion mode0

    // region mode1
    public EaServiceReturn getSignedPDF(String responseXML, byte[] preSignedData) {
        // Byte-array variant: preSignedData holds the same text a temp file would hold, so no
        // folder or path check is needed. The rest of the flow matches the temp-file variant.
        EaServiceReturn serviceReturn = new EaServiceReturn();
        serviceReturn.setStatus(0);
        try {
            if (!LicenseValidator.isIsSignatureVerified()) {
                serviceReturn.setErrorCode("ESS-101");
                serviceReturn
                        .setErrorMessage("License validation error " + LicenseValidator.getLicValidationErrorMessage());
                return serviceReturn;
            }
            if (!SDK_TYPE.equals("java") && !SDK_TYPE.equals("javacli")) {
                serviceReturn.setErrorCode("ESS-117");
                serviceReturn.setErrorMessage("Invalid SDK version.");
                return serviceReturn;
            }
            if (responseXML.isEmpty()) {
                serviceReturn.setErrorCode("ESS-108");
                serviceReturn.setErrorMessage("Empty response XML.");
                return serviceReturn;
            }
            Document doc = EaUtility.convertStringToDocument(responseXML);
            if (doc == null) {
                serviceReturn.setErrorCode("ESS-109");
                serviceReturn.setErrorMessage("Unable to Parse eSign response.");
                return serviceReturn;
            }
            XPath xPath = XPathFactory.newInstance().newXPath();
            String status = EaUtility.GetXpathValue(xPath, "/SignResp/@status", doc);
            String errorMessage = EaUtility.GetXpathValue(xPath, "/SignResp/@errorMessage", doc);
            String errorCode = EaUtility.GetXpathValue(xPath, "/SignResp/@errorCode", doc);
            String transactionID = EaUtility.GetXpathValue(xPath, "/SignResp/@txn", doc);
            serviceReturn.setTransactionID(transactionID);
            if (!status.equals("1")) {
                serviceReturn.setErrorCode(errorCode);
                serviceReturn.setErrorMessage("Error in response XML" + errorMessage);
                return serviceReturn;
            }
            NodeList signatureNodes = doc.getElementsByTagName("DocSignature");
            if (signatureNodes.getLength() <= 0) {
                serviceReturn.setErrorCode("ESS-110");
                serviceReturn.setErrorMessage("DocSignature element not found");
                return serviceReturn;
            }
            // An empty array is rejected with ESS-111. A null array throws here and ends as
            // ESS-999.
            if (preSignedData.length == 0) {
                serviceReturn.setErrorMessage("Empty bytes");
                serviceReturn.setErrorCode("ESS-111");
                serviceReturn.setStatus(0);
                return serviceReturn;
            }

            ArrayList<ReturnDocInfo> docsToReturn;
            try {
                // Decoded with the platform default charset, as the file content is in the
                // temp-file variant.
                String sigFileBytes = new String(preSignedData);
                docsToReturn = EaUtility.getReturnDocumentsFromPreSignedPDFFileM1(sigFileBytes);
            } catch (Exception exception) {
                return HandleErrors.setErrorAndReturn("ESS-108", "Unable to read temp File");
            }

            // Same index-based pairing and per-item error handling as the temp-file variant.
            for (int itrCount = 0; itrCount < signatureNodes.getLength() && itrCount < docsToReturn.size(); itrCount++) {
                try {
                    Node signatureNode = signatureNodes.item(itrCount);
                    Element signatureElement = (Element) signatureNode;
                    String docID = signatureElement.getAttribute("id");
                    String errCode = signatureElement.getAttribute("errorCode");
                    String errMessage = signatureElement.getAttribute("errorMessage");
                    if (errCode.isEmpty() && errMessage.isEmpty()) {
                        PdfReader pdfReader = new PdfReader(
                                Base64.decode(docsToReturn.get(itrCount).getPreSignedDocument()));
                        List<String> sigNms = pdfReader.getAcroFields().getSignatureNames();
                        String fieldNameGenerated = "";
                        for (String sigName : sigNms) {
                            if (sigName.contains(transactionID)) {
                                fieldNameGenerated = sigName;
                                break;
                            }
                        }
                        String signedHash = EaUtility.getCharacterDataFromElement(signatureElement);
                        ExternalSignatureContainer external = new ExternalSignatureContainer() {
                            @Override
                            public byte[] sign(InputStream data) throws GeneralSecurityException {
                                return Base64.decode(signedHash);
                            }

                            @Override
                            public void modifySigningDictionary(PdfDictionary signDic) {
                                throw new UnsupportedOperationException("Not supported yet.");
                            }

                        };
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        MakeSignature.signDeferred(pdfReader, fieldNameGenerated, bos, external);
                        docsToReturn.get(itrCount).setSignedDocument(Base64.encodeBytes(bos.toByteArray()));
                        docsToReturn.get(itrCount).setStatus(1);
                        docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                    } else {
                        docsToReturn.get(itrCount).setErrorMessage(errMessage);
                        docsToReturn.get(itrCount).setErrorCode(errCode);
                        docsToReturn.get(itrCount).setStatus(0);
                    }
                } catch (Exception e) {
                    docsToReturn.get(itrCount)
                            .setErrorMessage("Some error while creating signed pdf. - " + e.getMessage());
                    docsToReturn.get(itrCount).setErrorCode("ESS-112");
                    docsToReturn.get(itrCount).setStatus(0);
                }
            }
            serviceReturn.setReturnValues(docsToReturn);
            serviceReturn.setStatus(1);
        } catch (Exception ex) {
            serviceReturn.setErrorCode("ESS-999");
            serviceReturn.setErrorMessage(ex.getMessage());
        }
        return serviceReturn;
    }
    // endregion mode1

    // region mode2
    public EaServiceReturn getSignedPDF(String responseXML, List<ReturnDocInfo> docsToReturn) {
        // List variant: the caller passes the ReturnDocInfo objects directly. The loop sets signed
        // documents, statuses and errors on those same objects, so the caller's list elements are
        // changed in place.
        EaServiceReturn serviceReturn = new EaServiceReturn();
        serviceReturn.setStatus(0);
        try {
            if (!LicenseValidator.isIsSignatureVerified()) {
                serviceReturn.setErrorCode("ESS-101");
                serviceReturn
                        .setErrorMessage("License validation error " + LicenseValidator.getLicValidationErrorMessage());
                return serviceReturn;
            }
            if (!SDK_TYPE.equals("java") && !SDK_TYPE.equals("javacli")) {
                serviceReturn.setErrorCode("ESS-117");
                serviceReturn.setErrorMessage("Invalid SDK version.");
                return serviceReturn;
            }
            if (responseXML.isEmpty()) {
                serviceReturn.setErrorCode("ESS-108");
                serviceReturn.setErrorMessage("Empty response XML.");
                return serviceReturn;
            }
            Document doc = EaUtility.convertStringToDocument(responseXML);
            if (doc == null) {
                serviceReturn.setErrorCode("ESS-109");
                serviceReturn.setErrorMessage("Unable to Parse eSign response.");
                return serviceReturn;
            }
            XPath xPath = XPathFactory.newInstance().newXPath();
            String status = EaUtility.GetXpathValue(xPath, "/SignResp/@status", doc);
            String errorMessage = EaUtility.GetXpathValue(xPath, "/SignResp/@errorMessage", doc);
            String errorCode = EaUtility.GetXpathValue(xPath, "/SignResp/@errorCode", doc);
            String transactionID = EaUtility.GetXpathValue(xPath, "/SignResp/@txn", doc);
            serviceReturn.setTransactionID(transactionID);
            if (!status.equals("1")) {
                serviceReturn.setErrorCode(errorCode);
                serviceReturn.setErrorMessage("Error in response XML" + errorMessage);
                return serviceReturn;
            }
            NodeList signatureNodes = doc.getElementsByTagName("DocSignature");
            if (signatureNodes.getLength() <= 0) {
                serviceReturn.setErrorCode("ESS-110");
                serviceReturn.setErrorMessage("DocSignature element not found");
                return serviceReturn;
            }
            // An empty list is rejected with ESS-111. A null list throws and ends as ESS-999.
            if (docsToReturn.isEmpty()) {
                serviceReturn.setErrorMessage("Empty Return document");
                serviceReturn.setErrorCode("ESS-111");
                serviceReturn.setStatus(0);
                return serviceReturn;
            }

            // Positional pairing again: the caller's list must be in the same order as the
            // DocSignature elements in the response.
            for (int itrCount = 0; itrCount < signatureNodes.getLength() && itrCount < docsToReturn.size(); itrCount++) {
                try {
                    Node signatureNode = signatureNodes.item(itrCount);
                    Element signatureElement = (Element) signatureNode;
                    String docID = signatureElement.getAttribute("id");
                    String errCode = signatureElement.getAttribute("errorCode");
                    String errMessage = signatureElement.getAttribute("errorMessage");
                    if (errCode.isEmpty() && errMessage.isEmpty()) {
                        PdfReader pdfReader = new PdfReader(
                                Base64.decode(docsToReturn.get(itrCount).getPreSignedDocument()));
                        List<String> sigNms = pdfReader.getAcroFields().getSignatureNames();
                        String fieldNameGenerated = "";
                        for (String sigName : sigNms) {
                            if (sigName.contains(transactionID)) {
                                fieldNameGenerated = sigName;
                                break;
                            }
                        }
                        String signedHash = EaUtility.getCharacterDataFromElement(signatureElement);
                        ExternalSignatureContainer external = new ExternalSignatureContainer() {
                            @Override
                            public byte[] sign(InputStream data) throws GeneralSecurityException {
                                return Base64.decode(signedHash);
                            }

                            @Override
                            public void modifySigningDictionary(PdfDictionary signDic) {
                                throw new UnsupportedOperationException("Not supported yet.");
                            }

                        };
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        MakeSignature.signDeferred(pdfReader, fieldNameGenerated, bos, external);
                        docsToReturn.get(itrCount).setSignedDocument(Base64.encodeBytes(bos.toByteArray()));
                        docsToReturn.get(itrCount).setStatus(1);
                        docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                    } else {
                        docsToReturn.get(itrCount).setErrorMessage(errMessage);
                        docsToReturn.get(itrCount).setErrorCode(errCode);
                        docsToReturn.get(itrCount).setStatus(0);
                    }
                } catch (Exception e) {
                    docsToReturn.get(itrCount)
                            .setErrorMessage("Some error while creating signed pdf. - " + e.getMessage());
                    docsToReturn.get(itrCount).setErrorCode("ESS-112");
                    docsToReturn.get(itrCount).setStatus(0);
                }
            }
            serviceReturn.setReturnValues(docsToReturn);
            serviceReturn.setStatus(1);
        } catch (Exception ex) {
            serviceReturn.setErrorCode("ESS-999");
            serviceReturn.setErrorMessage(ex.getMessage());
        }
        return serviceReturn;
    }
    // endregion mode2

    // region Verify Signature
    public EaServiceReturn verifySignatureText(String verifyTextData, String pkcs7Data) {
        // Checks a detached CMS/PKCS#7 signature: pkcs7Data is Base64 signed data without the
        // content, and verifyTextData supplies the content. Returns status 1 only if every signer
        // verifies. Any failure gives status 0 with no error code set.
        EaServiceReturn serviceReturn = new EaServiceReturn();
        serviceReturn.setStatus(0);
        try {
            // Security.addProvider does nothing if a provider with the same name is already
            // installed, so repeated calls register Bouncy Castle once. "BC" below is that
            // provider's name.
            Security.addProvider(new BouncyCastleProvider());

            // getBytes uses the platform default charset. Verification succeeds only if this
            // yields exactly the bytes that were signed.
            byte[] originalData = verifyTextData.getBytes();

            CMSProcessableByteArray signedContent = new CMSProcessableByteArray(originalData);

            // Passing the content separately is what lets a detached signature be checked against
            // it.
            CMSSignedData signedData = new CMSSignedData(signedContent, org.bouncycastle.util.encoders.Base64.decode(pkcs7Data));

            SignerInformationStore signers = signedData.getSignerInfos();
            Collection<?> c = signers.getSigners();
            Iterator<?> it = c.iterator();

            // Starts false, so signed data with no signers yields status 0.
            boolean verified = false;
            while (it.hasNext()) {
                SignerInformation signer = (SignerInformation) it.next();
                // The signer's certificate is looked up inside the signed data by signer ID. If
                // there is no match, certIt.next throws NoSuchElementException, the outer catch
                // logs it, and status stays 0.
                Collection<?> certCollection = signedData.getCertificates().getMatches(signer.getSID());
                Iterator<?> certIt = certCollection.iterator();
                X509CertificateHolder cert = (X509CertificateHolder) certIt.next();

                try {
                    verified = signer
                            .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
                    if (!verified) {
                        // Stopping at the first failure keeps verified false, so the result is
                        // true only when all signers pass.
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    verified = false;
                    break;
                }
            }
            if (verified) {
                serviceReturn.setStatus(1);
            }

        } catch (Exception e) {
            // Only the message is logged; the caller sees only status 0.
            logger.log(Level.SEVERE, e.getMessage());
        }
        return serviceReturn;
    }
    // endregion Verify Signature
}
