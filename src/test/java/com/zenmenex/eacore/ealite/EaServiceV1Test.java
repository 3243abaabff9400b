/*
 * Drives v1 EaService as an application would. Each test builds a service on a fresh PKCS#12 file
 * and passes the licence check, then generates a request XML for PDFs or text. It builds the
 * response from the request's own InputHash values and feeds that response to getSignedDocuments.
 * The temp data needed for retrieval is handed back in three forms: a temp folder, the bytes of
 * its TXN.temp file, or the request's return values. Results are judged by the XML signature and
 * the signed PDF's verification. The static builders here are reused by the other v1 test classes.
 */
package com.zenmenex.eacore.ealite;

import static com.zenmenex.eacore.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.pdf.PdfReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * What v1 offers, through EaService as an application calls it.
 */
class EaServiceV1Test {
    /**
     * A fresh folder for each test, so keystores and temp files never carry over between tests.
     */
    @TempDir
    Path folder;
    EaService service;

    @BeforeEach
    void begin() throws Exception {
        // pfx runs before the licence step and before any esignSignature call, since it also makes
        // the key that signs the responses.
        service = new EaService("none.lics", pfx(folder).toString(), PASSWORD, ALIAS, SIP_ID);
        beginBehindLicence(LicenseValidator.class);
    }

    /**
     * Only the KYC ID, English name and two-letter country are set; the rule tests show that this
     * set passes.
     */
    static ZenmenexSignerInfo signer() {
        return new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "", "", "SA");
    }

    /**
     * The signer name, location, reason, bottom-right position, left-to-right text and appearance
     * type are fixed, with co-signing off. Only the document and page mode vary.
     */
    static EaInput pdfInput(String pdf, EaService.PageTobeSigned pages) {
        return new EaInput(pdf, "Sample Signer", "Riyadh", "Approval", false, pages, EaService.Coordinates.BottomRight,
                EaService.AppearanceRunDirection.RUN_DIRECTION_LTR, EaService.SignatureAppearanceType.ZENMENEX_LOGO,
                null, null, 8f, EaService.SignatureImagePosition.RIGHT_OF_TEXT);
    }

    /**
     * The placement comes from a page-level string such as "1,topleft;3,bottomright". The document
     * may be null when only the positions are under test.
     */
    static EaInput pageLevelInput(String pdf, String pageLevelCoordinates) {
        return new EaInput(pdf, "Sample Signer", "Riyadh", "Approval", false, pageLevelCoordinates,
                EaService.AppearanceRunDirection.RUN_DIRECTION_LTR, EaService.SignatureAppearanceType.ZENMENEX_LOGO,
                null, null, 8f, EaService.SignatureImagePosition.RIGHT_OF_TEXT);
    }

    private EaServiceReturn request(EaInput input, String txn, String tempFolder) {
        // The object form of the signer with SELF_NID. When tempFolder is null, tests take the
        // temp data from the request's return values instead.
        return service.generateRequestXml(List.of(input), txn, tempFolder, signer(), false, true,
                EaService.KYCIdProvider.SELF_NID);
    }

    private static PdfReader prepared(EaServiceReturn request) throws Exception {
        // The SDK's error message is shown if the request fails, before the first document's
        // prepared PDF is opened.
        assertEquals(1, request.getStatus(), request.getErrorMessage());
        return new PdfReader(Base64.getDecoder().decode(request.getReturnValues().get(0).getPreSignedDocument()));
    }

    private static void assertSignedAndVerified(EaServiceReturn signed) throws Exception {
        // Both the call and its first document must report status 1 before the PDF itself is
        // verified.
        assertEquals(1, signed.getStatus(), signed.getErrorMessage());
        ReturnDocInfo document = signed.getReturnValues().get(0);
        assertEquals(1, document.getStatus(), document.getErrorMessage());
        assertTrue(signedPdfVerifies(document.getSignedDocument()));
    }

    @Test
    void requestForAllPagesIsSignedAndItsResponseGivesAVerifiedPdf() throws Exception {
        String tempFolder = folder.resolve("temp").toString();
        EaServiceReturn request = request(pdfInput(pdfBase64(3), EaService.PageTobeSigned.All), "TXN1", tempFolder);

        PdfReader prepared = prepared(request);
        assertTrue(xmlSignatureVerifies(request.getRequestXML()));
        List<String> hashes = requestHashes(request.getRequestXML());
        // A 3-page PDF gives a single hash, equal to the return value's document hash, while the
        // appearance is still drawn on all three pages.
        assertEquals(List.of(request.getReturnValues().get(0).getDocumentHash()), hashes);
        assertEquals(List.of(true, true, true), List.of(shown(prepared, 1), shown(prepared, 2), shown(prepared, 3)));

        // The response carries TXN1, which is how retrieval finds that request's temp data in
        // tempFolder.
        assertSignedAndVerified(service.getSignedDocuments(response("SignResp", "DocSignature", "TXN1", hashes), tempFolder));
    }

    @Test
    void pageLevelAppearanceShowsOnEveryListedPageAndNoOther() throws Exception {
        // No temp folder is needed, since only the prepared PDF is inspected.
        PdfReader prepared = prepared(request(pageLevelInput(pdfBase64(3), "1,topleft;3,bottomright"), "TXN2", null));

        assertEquals(List.of(true, false, true), List.of(shown(prepared, 1), shown(prepared, 2), shown(prepared, 3)));
    }

    @Test
    void requestFromBase64SignerInfoCarriesItAndTheSeparateKycId() throws Exception {
        String signerInfo = signer().getSignerInfoXMLBase64();
        // The Base64 signer-info form with a separate KYC ID. The request must carry the Base64
        // text unchanged and put KYC777 in the root's kycId attribute.
        EaServiceReturn request = service.generateRequestXml(List.of(pdfInput(pdfBase64(1), EaService.PageTobeSigned.First)),
                "TXN3", null, signerInfo, "KYC777", false, true, EaService.KYCIdProvider.SELF_CID);

        assertEquals(1, request.getStatus(), request.getErrorMessage());
        assertTrue(xmlSignatureVerifies(request.getRequestXML()));
        Element root = parse(request.getRequestXML()).getDocumentElement();
        assertEquals("KYC777", root.getAttribute("kycId"));
        assertEquals(signerInfo, root.getElementsByTagName("SignerInfo").item(0).getTextContent());
    }

    @Test
    void textItemPutsTheSha256OfTheTextIntoTheRequest() throws Exception {
        String text = "Transfer 100 SAR to account 12345";
        // A text-only item, whose hash must be the SHA-256 of the text in lowercase hex.
        EaServiceReturn request = request(new EaInput(text), "TXN4", null);

        assertEquals(1, request.getStatus(), request.getErrorMessage());
        assertEquals(List.of(sha256Hex(text)), requestHashes(request.getRequestXML()));
    }

    @Test
    void tempDataKeptByTheApplicationGivesAVerifiedPdf() throws Exception {
        String tempFolder = folder.resolve("temp").toString();
        EaServiceReturn request = request(pdfInput(pdfBase64(1), EaService.PageTobeSigned.First), "TXN6", tempFolder);
        // The temp file is named after the transaction ID with ".temp" in the temp folder. Its
        // bytes are handed back in place of the folder path.
        byte[] tempData = Files.readAllBytes(Path.of(tempFolder, "TXN6.temp"));

        String response = response("SignResp", "DocSignature", "TXN6", requestHashes(request.getRequestXML()));
        assertSignedAndVerified(service.getSignedDocuments(response, tempData));
    }

    /**
     * A request without temp folder, and its response put into the request's return values.
     */
    private EaServiceReturn signWithoutTempFolder(EaInput input, String txn) throws Exception {
        EaServiceReturn request = request(input, txn, null);
        String response = response("SignResp", "DocSignature", txn, requestHashes(request.getRequestXML()));
        // The request's return values carry what retrieval needs, since nothing was written to
        // disk.
        return service.getSignedDocuments(response, request.getReturnValues());
    }

    @Test
    void returnValuesOfARequestWithoutTempFolderGiveAVerifiedPdf() throws Exception {
        assertSignedAndVerified(signWithoutTempFolder(pdfInput(pdfBase64(1), EaService.PageTobeSigned.First), "TXN7"));
    }

    @Test
    void coSigningASignedPdfKeepsItsFirstSignatureValid() throws Exception {
        String signedOnce = signWithoutTempFolder(pdfInput(pdfBase64(1), EaService.PageTobeSigned.First), "TXN10")
                .getReturnValues().get(0).getSignedDocument();
        // The once-signed PDF is signed again with co-signing on and a top-left box. The field
        // names show the signatures are named after their transaction IDs, in signing order.
        EaInput coSign = new EaInput(signedOnce, "Second Signer", "Riyadh", "Approval", true, EaService.PageTobeSigned.First,
                EaService.Coordinates.TopLeft, EaService.AppearanceRunDirection.RUN_DIRECTION_LTR,
                EaService.SignatureAppearanceType.ZENMENEX_LOGO, null, null, 8f, EaService.SignatureImagePosition.RIGHT_OF_TEXT);

        EaServiceReturn signedTwice = signWithoutTempFolder(coSign, "TXN11");

        assertSignedAndVerified(signedTwice);
        PdfReader reader = new PdfReader(Base64.getMimeDecoder().decode(signedTwice.getReturnValues().get(0).getSignedDocument()));
        assertEquals(List.of("TXN10", "TXN11"), reader.getAcroFields().getSignedFieldNames());
    }

    @Test
    void textSignatureVerifiesForTheSignedTextOnly() throws Exception {
        String text = "Transfer 100 SAR to account 12345";
        // A detached signature over the text's hash. The same signature must fail for a changed
        // amount.
        String signature = esignSignature(sha256Hex(text));

        assertEquals(1, service.verifySignatureText(text, signature).getStatus());
        assertEquals(0, service.verifySignatureText("Transfer 900 SAR to account 12345", signature).getStatus());

        // A failed signer fails the text, whatever the signers after it.
        CMSSignedData good = new CMSSignedData(Base64.getDecoder().decode(signature));
        // The failing signer comes first and the good one last in a single CMS object, so status 0
        // shows that a later good signer does not rescue the text.
        List<SignerInformation> signers = new ArrayList<>(new CMSSignedData(Base64.getDecoder()
                .decode(esignSignature(sha256Hex("Transfer 900 SAR to account 12345")))).getSignerInfos().getSigners());
        signers.addAll(good.getSignerInfos().getSigners());
        CMSSignedData failedThenGood = CMSSignedData.replaceSigners(good, new SignerInformationStore(signers));
        assertEquals(0, service.verifySignatureText(text,
                Base64.getEncoder().encodeToString(failedThenGood.getEncoded())).getStatus());
    }

    @Test
    void signerInfoAndReturnDocInfoReadBackWhatWasWritten() throws Exception {
        // Arabic letters and an '&' in the address check that characters needing care in XML
        // survive the Base64 round trip.
        ZenmenexSignerInfo written = new ZenmenexSignerInfo("Sample RKA", "ID12345", "Sample Signer", "\u0633\u0627\u0631\u0629",
                "0500000000", "signer@example.com", "1 King Road & Sons", "Riyadh", "SA");
        ZenmenexSignerInfo read = ZenmenexSignerInfo.getSignerInfoObj(written.getSignerInfoXMLBase64());
        assertEquals(fields(written), fields(read));

        ReturnDocInfo document = request(pdfInput(pdfBase64(1), EaService.PageTobeSigned.First), "TXN9", null)
                .getReturnValues().get(0);
        ReturnDocInfo readBack = new ReturnDocInfo(document.serializeReturnDocInfo());
        // Arrays.asList, unlike List.of, allows null values, so a getter that returns null can
        // still be compared.
        assertEquals(List.of(document.getDocId(), document.getDocumentHash(), document.getPreSignedDocument()),
                Arrays.asList(readBack.getDocId(), readBack.getDocumentHash(), readBack.getPreSignedDocument()));
    }

    private static List<String> fields(ZenmenexSignerInfo info) {
        // Arrays.asList allows null entries, so fields a signer leaves unset can be compared.
        return Arrays.asList(info.getRkaName(), info.getKycId(), info.getEnglishName(), info.getArabicName(), info.getMobile(),
                info.getEmail(), info.getAddress(), info.getRegionProvince(), info.getCountry());
    }
}
