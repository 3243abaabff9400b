/*
 * Turns a signing service's XML response into signed documents. Each getSignedPDF overload runs
 * the same checks first: license, SDK type, a non-empty and parsable response, a root status of
 * "1", and at least one docSignature element. It then pairs the docSignature elements by position
 * with a list of ReturnDocInfo entries. The overloads differ only in where that list comes from: a
 * temp file named after the response's txn attribute, a byte array, or a list passed by the
 * caller. For each pair, the element's error attributes are copied onto the entry, or its text is
 * embedded into the entry's prepared PDF as a deferred signature, or the text is stored as is when
 * the entry has no prepared PDF. The methods' own early exits leave the result marked Failure, and
 * the result becomes Success once the loop finishes, whatever happened to the individual entries.
 */
package com.zenmenex.eacore.eamtwo;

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
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PadSignatureM2 {

    private final String PFX_Alias;
    private final String PFX_FILE_PATH;
    private final String PFX_PASSWORD;
    /**
     * Defaults to 40000; the constructor replaces it only with a nonzero argument.
     */
    private int CONTENT_ESTIMATED = 40000;
    /**
     * Must be "java" or "javacli" for any getSignedPDF call to get past the SDK check; any other
     * value gives ESS-117.
     */
    private final String SDK_TYPE;
    private static final Logger logger = Logger.getLogger(PadSignatureM2.class.getName());

    /**
     * A CONTENT_ESTIMATED of 0 keeps the 40000 default, while for example 50000 replaces it; the
     * other arguments are stored as given.
     */
    public PadSignatureM2(String PFX_FILE_PATH, String PFX_PASSWORD, String PFX_ALIAS, String SIP_ID, int CONTENT_ESTIMATED, String SDK_TYPE) {
        this.PFX_Alias = PFX_ALIAS;
        this.PFX_FILE_PATH = PFX_FILE_PATH;
        this.PFX_PASSWORD = PFX_PASSWORD;
        this.SDK_TYPE = SDK_TYPE;
        if (CONTENT_ESTIMATED != 0) {
            this.CONTENT_ESTIMATED = CONTENT_ESTIMATED;
        }
    }

    /**
     * Expects tempFolderPath to hold a file named after the response's txn attribute plus ".temp";
     * for example, folder /tmp/sig and txn T1 give /tmp/sig/T1.temp, and the entries parsed from
     * that file are what the result returns.
     */
    public EaServiceReturn getSignedPDF(String responseXML, String tempFolderPath) {
        EaServiceReturn serviceReturn = new EaServiceReturn();
        // Starts as Failure so that every early return below reports failure without setting it
        // again; only the end of the try block sets Success.
        serviceReturn.setStatus(EaService.Status.Failure);
        try {

            //Must validate license before using it.
            if (!LicenseValidator.isIsSignatureVerified()) {
                // The license is checked before anything else, so an unlicensed call returns
                // ESS-101 even for empty or invalid input.
                serviceReturn.setErrorCode("ESS-101");
                serviceReturn.setErrorMessage("License validation error " + LicenseValidator.getLicValidationErrorMessage());
                return serviceReturn;
            }

            // Only "java" and "javacli" pass; a null SDK_TYPE throws NullPointerException here,
            // which the outer catch turns into ESS-999.
            if (!SDK_TYPE.equals("java") && !SDK_TYPE.equals("javacli")) {
                serviceReturn.setErrorCode("ESS-117");
                serviceReturn.setErrorMessage("Invalid SDK version.");
                return serviceReturn;
            }

            // A null responseXML also throws here, so it ends as ESS-999 rather than ESS-108.
            if (responseXML.isEmpty()) {
                serviceReturn.setErrorCode("ESS-108");
                serviceReturn.setErrorMessage("Empty response XML.");
                return serviceReturn;
            }
            // A null return is reported as ESS-109, while any exception thrown by the helper
            // reaches the outer catch instead.
            Document doc = EaUtility.convertStringToDocument(responseXML);
            if (doc == null) {
                serviceReturn.setErrorCode("ESS-109");
                serviceReturn.setErrorMessage("Unable to Parse eSign response.");
                return serviceReturn;
            }
            Element rootElement = doc.getDocumentElement();
            String rootElementTagName = rootElement.getTagName();
            XPath xPath = XPathFactory.newInstance().newXPath();
            // The paths are built from whatever the root tag is, so any root element name works;
            // for example, a root <Resp status="1" txn="T1"> gives /Resp/@status and /Resp/@txn.
            String status = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@status", doc);
            String errorMessage = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@errorMessage", doc);
            String errorCode = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@errorCode", doc);
            String transactionID = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@txn", doc);
            // Set before the status check so that a failing response still reports its transaction
            // ID.
            serviceReturn.setTransactionID(transactionID);
            // Only the exact string "1" counts as success, and in that case the response's own
            // errorCode is passed through instead of an ESS code.
            if (!status.equals("1")) {
                serviceReturn.setErrorCode(errorCode);
                serviceReturn.setErrorMessage("Error in response XML" + errorMessage);
                return serviceReturn;
            }

            // Matches docSignature elements at any depth in document order, and that order is the
            // pairing order used by the loop below.
            NodeList signatureNodes = doc.getElementsByTagName("docSignature");
            if (signatureNodes.getLength() <= 0) {
                serviceReturn.setErrorCode("ESS-110");
                serviceReturn.setErrorMessage("DocSignature element not found");
                return serviceReturn;
            }
            ArrayList<ReturnDocInfo> docsToReturn;
            String tempFilePath = tempFolderPath + File.separator + transactionID + ".temp";
            File tempFile = new File(tempFilePath);
            // The canonical check rejects a txn that leads out of the folder; for example, txn
            // "../x" gives folder/../x.temp, which resolves into the parent folder. A file that
            // does not exist is reported with the same ESS-111 code.
            if (!isInsideFolder(new File(tempFolderPath + File.separator), tempFile) || !tempFile.exists()) {
                serviceReturn.setErrorMessage("Unable to find temp file for, transaction ID - " + transactionID + "in folllowing path " + tempFilePath);
                serviceReturn.setErrorCode("ESS-111");
                serviceReturn.setStatus(EaService.Status.Failure);
                return serviceReturn;
            }

            try {
                // The bytes are decoded with the platform default charset before the helper turns
                // the text into the entry list.
                String sigFileBytes = new String(Files.readAllBytes(tempFile.toPath()));
                docsToReturn = EaUtility.getReturnDocumentsFromPreSignedPDFFile(sigFileBytes);
            } catch (Exception exception) {
                // Any read or parse error returns the separate result built by HandleErrors, not
                // serviceReturn.
                return HandleErrors.setErrorAndReturn("ESS-108", "Unable to read temp File");
            }

            // The i-th docSignature fills the i-th ReturnDocInfo, and the id attribute takes no
            // part in the pairing. Signature elements beyond the last document are left out.
            for (int itrCount = 0; itrCount < signatureNodes.getLength() && itrCount < docsToReturn.size(); itrCount++) {
                try {
                    // getElementsByTagName matches only elements, so this cast holds.
                    Node signatureNode = signatureNodes.item(itrCount);
                    Element signatureElement = (Element) signatureNode;
                    // getAttribute returns an empty string for an absent attribute, so missing
                    // error attributes mean success, and a missing id later makes parseInt fail.
                    String docID = signatureElement.getAttribute("id");
                    String errCode = signatureElement.getAttribute("errorCode");

                    String errMessage = signatureElement.getAttribute("errorMessage");

                    // Either error attribute alone marks the entry failed with status 0, and the
                    // element's signature text is not read in that case.
                    if (!errCode.isEmpty() || !errMessage.isEmpty()) {

                        docsToReturn.get(itrCount).setErrorMessage(errMessage);
                        docsToReturn.get(itrCount).setErrorCode(errCode);
                        docsToReturn.get(itrCount).setStatus(0);
                    } else {
                        // The text is expected to be base64, since the container below decodes it.
                        final String signedHash = EaUtility.getCharacterDataFromElement(signatureElement);
                        String preSignedDoc = docsToReturn.get(itrCount).getPreSignedDocument();
                        // A non-empty prepared PDF gets the signature embedded into it; otherwise
                        // the text itself becomes the signed document.
                        if (preSignedDoc != null && !preSignedDoc.isEmpty()) {

                            final PdfReader pdfReader = new PdfReader(Base64.decode(preSignedDoc));
                            List<String> sigNms = pdfReader.getAcroFields().getSignatureNames();
                            String fieldNameGenerated = "";
                            // The first field whose name contains the transaction ID wins; if none
                            // matches, the empty name is passed to signDeferred, and any error
                            // that raises lands in the catch below as ESS-112.
                            for (String sigName : sigNms) {
                                if (sigName.contains(transactionID)) { // signature field name contains the transaction ID
                                    fieldNameGenerated = sigName;
                                    break;
                                }
                            }

                            ExternalSignatureContainer external = new ExternalSignatureContainer() {
                                // The container ignores the data stream it is given and returns
                                // the decoded service signature, so signDeferred writes ready-made
                                // bytes into the chosen field instead of signing locally.
                                @Override
                                public byte[] sign(InputStream data) throws GeneralSecurityException {
                                    return Base64.decode(signedHash);
                                }

                                @Override
                                public void modifySigningDictionary(PdfDictionary pd) {
                                    throw new UnsupportedOperationException("Not supported yet.");
                                }
                            };
                            // Receives the whole signed PDF, which is then stored base64-encoded
                            // on the entry.
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();

                            MakeSignature.signDeferred(pdfReader, fieldNameGenerated, bos, external);
                            // The signed document and status 1 are set before docId is parsed, so
                            // a missing or non-numeric id leaves the signed document in place
                            // while the catch resets the status to 0 with ESS-112.
                            docsToReturn.get(itrCount).setSignedDocument(Base64.encodeBytes(bos.toByteArray()));
                            docsToReturn.get(itrCount).setStatus(1);
                            docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                        } else {
                            // Stored unchanged, still in the response's encoding, with no PDF
                            // processing.
                            docsToReturn.get(itrCount).setSignedDocument(signedHash);
                            docsToReturn.get(itrCount).setStatus(1);
                            docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                        }
                    }
                } catch (Exception e) {
                    // This per-entry catch keeps the loop running, so one failing document does
                    // not stop the others; itrCount is below docsToReturn.size() here, so get
                    // stays in range.
                    docsToReturn.get(itrCount).setErrorMessage("Some error while creating signed pdf. - " + e.getMessage());
                    docsToReturn.get(itrCount).setErrorCode("ESS-112");
                    docsToReturn.get(itrCount).setStatus(0);
                }
            }

            // Entries past the number of docSignature elements are returned exactly as the helper
            // built them; for example, 3 entries and 2 elements leave the third untouched.
            serviceReturn.setReturnValues(docsToReturn);
            // Success covers the batch only: each entry's own status of 1 or 0 tells whether that
            // document was signed, and every entry may be 0.
            serviceReturn.setStatus(EaService.Status.Success);
            return serviceReturn;
        } catch (Exception ex) {
            // Any exception not caught per entry, for example from XPath or the canonical path
            // check, ends here as ESS-999 with the status still Failure.
            serviceReturn.setErrorCode("ESS-999");
            serviceReturn.setErrorMessage(ex.getMessage());
            return serviceReturn;
        }
    }

    //Same as above, but takes the pre-signed data directly instead of reading it from a temp file
    public EaServiceReturn getSignedPDF(String responseXML, byte[] preSignedData) {
        // Runs the same checks, error codes and pairing loop as the temp-file overload; the only
        // difference is that the entries come from preSignedData.
        EaServiceReturn serviceReturn = new EaServiceReturn();
        serviceReturn.setStatus(EaService.Status.Failure);
        try {

            //Must validate license before using it.
            if (!LicenseValidator.isIsSignatureVerified()) {
                serviceReturn.setErrorCode("ESS-101");
                serviceReturn.setErrorMessage("License validation error " + LicenseValidator.getLicValidationErrorMessage());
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
            Element rootElement = doc.getDocumentElement();
            String rootElementTagName = rootElement.getTagName();
            XPath xPath = XPathFactory.newInstance().newXPath();
            String status = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@status", doc);
            String errorMessage = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@errorMessage", doc);
            String errorCode = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@errorCode", doc);
            String transactionID = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@txn", doc);
            serviceReturn.setTransactionID(transactionID);
            if (!status.equals("1")) {
                serviceReturn.setErrorCode(errorCode);
                serviceReturn.setErrorMessage("Error in response XML" + errorMessage);
                return serviceReturn;
            }

            NodeList signatureNodes = doc.getElementsByTagName("docSignature");
            if (signatureNodes.getLength() <= 0) {
                serviceReturn.setErrorCode("ESS-110");
                serviceReturn.setErrorMessage("DocSignature element not found");
                return serviceReturn;
            }
            ArrayList<ReturnDocInfo> docsToReturn;

            // A null array throws at this length check and ends as ESS-999, while an empty array
            // returns ESS-111.
            if (preSignedData.length == 0) {
                serviceReturn.setErrorMessage("Empty bytes");
                serviceReturn.setErrorCode("ESS-111");
                serviceReturn.setStatus(EaService.Status.Failure);
                return serviceReturn;
            }

            try {
                // Decoded with the platform default charset, as in the temp-file overload.
                String sigFileBytes = new String(preSignedData);
                // Calls the M1 helper rather than the one the temp-file overload uses; both take
                // the decoded text and return the entry list.
                docsToReturn = EaUtility.getReturnDocumentsFromPreSignedPDFFileM1(sigFileBytes);
            } catch (Exception exception) {
                return HandleErrors.setErrorAndReturn("ESS-108", "Unable to read temp File");
            }

            for (int itrCount = 0; itrCount < signatureNodes.getLength() && itrCount < docsToReturn.size(); itrCount++) {
                try {
                    Node signatureNode = signatureNodes.item(itrCount);
                    Element signatureElement = (Element) signatureNode;
                    String docID = signatureElement.getAttribute("id");
                    String errCode = signatureElement.getAttribute("errorCode");

                    String errMessage = signatureElement.getAttribute("errorMessage");

                    if (!errCode.isEmpty() || !errMessage.isEmpty()) {

                        docsToReturn.get(itrCount).setErrorMessage(errMessage);
                        docsToReturn.get(itrCount).setErrorCode(errCode);
                        docsToReturn.get(itrCount).setStatus(0);
                    } else {
                        final String signedHash = EaUtility.getCharacterDataFromElement(signatureElement);
                        String preSignedDoc = docsToReturn.get(itrCount).getPreSignedDocument();
                        if (preSignedDoc != null && !preSignedDoc.isEmpty()) {

                            final PdfReader pdfReader = new PdfReader(Base64.decode(preSignedDoc));
                            List<String> sigNms = pdfReader.getAcroFields().getSignatureNames();
                            String fieldNameGenerated = "";
                            for (String sigName : sigNms) {
                                if (sigName.contains(transactionID)) { // signature field name contains the transaction ID
                                    fieldNameGenerated = sigName;
                                    break;
                                }
                            }

                            ExternalSignatureContainer external = new ExternalSignatureContainer() {
                                @Override
                                public byte[] sign(InputStream data) throws GeneralSecurityException {
                                    return Base64.decode(signedHash);
                                }

                                @Override
                                public void modifySigningDictionary(PdfDictionary pd) {
                                    throw new UnsupportedOperationException("Not supported yet.");
                                }
                            };
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();

                            MakeSignature.signDeferred(pdfReader, fieldNameGenerated, bos, external);
                            docsToReturn.get(itrCount).setSignedDocument(Base64.encodeBytes(bos.toByteArray()));
                            docsToReturn.get(itrCount).setStatus(1);
                            docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                        } else {
                            docsToReturn.get(itrCount).setSignedDocument(signedHash);
                            docsToReturn.get(itrCount).setStatus(1);
                            docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                        }
                    }
                } catch (Exception e) {
                    docsToReturn.get(itrCount).setErrorMessage("Some error while creating signed pdf. - " + e.getMessage());
                    docsToReturn.get(itrCount).setErrorCode("ESS-112");
                    docsToReturn.get(itrCount).setStatus(0);
                }
            }

            // The result carries the newly parsed entries, updated by the loop.
            serviceReturn.setReturnValues(docsToReturn);
            serviceReturn.setStatus(EaService.Status.Success);
            return serviceReturn;
        } catch (Exception ex) {
            serviceReturn.setErrorCode("ESS-999");
            serviceReturn.setErrorMessage(ex.getMessage());
            serviceReturn.setStatus(EaService.Status.Failure);
            return serviceReturn;
        }
    }

    /**
     * The caller's list is updated in place and also set on the result, so the caller's
     * ReturnDocInfo objects carry the outcomes; a null list throws at the isEmpty check and ends
     * as ESS-999.
     */
    public EaServiceReturn getSignedPDF(String responseXML, List<ReturnDocInfo> docsToReturn) {
        EaServiceReturn serviceReturn = new EaServiceReturn();
        serviceReturn.setStatus(EaService.Status.Failure);
        try {

            //Must validate license before using it.
            if (!LicenseValidator.isIsSignatureVerified()) {
                serviceReturn.setErrorCode("ESS-101");
                serviceReturn.setErrorMessage("License validation error " + LicenseValidator.getLicValidationErrorMessage());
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
            Element rootElement = doc.getDocumentElement();
            String rootElementTagName = rootElement.getTagName();
            XPath xPath = XPathFactory.newInstance().newXPath();
            String status = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@status", doc);
            String errorMessage = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@errorMessage", doc);
            String errorCode = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@errorCode", doc);
            String transactionID = EaUtility.GetXpathValue(xPath, "/" + rootElementTagName + "/@txn", doc);
            serviceReturn.setTransactionID(transactionID);
            if (!status.equals("1")) {
                serviceReturn.setErrorCode(errorCode);
                serviceReturn.setErrorMessage("Error in response XML" + errorMessage);
                return serviceReturn;
            }

            NodeList signatureNodes = doc.getElementsByTagName("docSignature");
            if (signatureNodes.getLength() <= 0) {
                serviceReturn.setErrorCode("ESS-110");
                serviceReturn.setErrorMessage("DocSignature element not found");
                return serviceReturn;
            }

            // An empty list is rejected here. Signature elements beyond a shorter list are left
            // out.
            if (docsToReturn.isEmpty()) {
                serviceReturn.setErrorMessage("Empty Return document");
                serviceReturn.setErrorCode("ESS-111");
                serviceReturn.setStatus(EaService.Status.Failure);
                return serviceReturn;
            }

            // Pairs entries and elements by position, exactly as in the other overloads.
            for (int itrCount = 0; itrCount < signatureNodes.getLength() && itrCount < docsToReturn.size(); itrCount++) {
                try {
                    Node signatureNode = signatureNodes.item(itrCount);
                    Element signatureElement = (Element) signatureNode;
                    String docID = signatureElement.getAttribute("id");
                    String errCode = signatureElement.getAttribute("errorCode");

                    String errMessage = signatureElement.getAttribute("errorMessage");

                    if (!errCode.isEmpty() || !errMessage.isEmpty()) {

                        docsToReturn.get(itrCount).setErrorMessage(errMessage);
                        docsToReturn.get(itrCount).setErrorCode(errCode);
                        docsToReturn.get(itrCount).setStatus(0);
                    } else {
                        final String signedHash = EaUtility.getCharacterDataFromElement(signatureElement);
                        String preSignedDoc = docsToReturn.get(itrCount).getPreSignedDocument();
                        if (preSignedDoc != null && !preSignedDoc.isEmpty()) {

                            final PdfReader pdfReader = new PdfReader(Base64.decode(preSignedDoc));
                            List<String> sigNms = pdfReader.getAcroFields().getSignatureNames();
                            String fieldNameGenerated = "";
                            for (String sigName : sigNms) {
                                if (sigName.contains(transactionID)) { // signature field name contains the transaction ID
                                    fieldNameGenerated = sigName;
                                    break;
                                }
                            }

                            ExternalSignatureContainer external = new ExternalSignatureContainer() {
                                @Override
                                public byte[] sign(InputStream data) throws GeneralSecurityException {
                                    return Base64.decode(signedHash);
                                }

                                @Override
                                public void modifySigningDictionary(PdfDictionary pd) {
                                    throw new UnsupportedOperationException("Not supported yet.");
                                }
                            };
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();

                            MakeSignature.signDeferred(pdfReader, fieldNameGenerated, bos, external);
                            docsToReturn.get(itrCount).setSignedDocument(Base64.encodeBytes(bos.toByteArray()));
                            docsToReturn.get(itrCount).setStatus(1);
                            docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                        } else {
                            docsToReturn.get(itrCount).setSignedDocument(signedHash);
                            docsToReturn.get(itrCount).setStatus(1);
                            docsToReturn.get(itrCount).setDocId(Integer.parseInt(docID));
                        }
                    }
                } catch (Exception e) {
                    docsToReturn.get(itrCount).setErrorMessage("Some error while creating signed pdf. - " + e.getMessage());
                    docsToReturn.get(itrCount).setErrorCode("ESS-112");
                    docsToReturn.get(itrCount).setStatus(0);
                }
            }

            // Returns the same list object, including any entries past the last docSignature
            // element, which stay unchanged.
            serviceReturn.setReturnValues(docsToReturn);
            serviceReturn.setStatus(EaService.Status.Success);
            return serviceReturn;
        } catch (Exception ex) {
            serviceReturn.setErrorCode("ESS-999");
            serviceReturn.setErrorMessage(ex.getMessage());
            return serviceReturn;
        }
    }

    /**
     * Both paths are made canonical, which resolves ".." segments, and are then compared by whole
     * name elements; /tmp/sig/a.temp is inside /tmp/sig, but /tmp/sigx/a.temp is not, even though
     * its text begins with /tmp/sig. A getCanonicalFile failure throws IOException, which the
     * caller's outer catch turns into ESS-999.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
    }

}
