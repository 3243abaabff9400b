/*
 * Drives each v2 request through EaService as an application would. Each request returns signed
 * XML, plus per-document hashes and prepared PDFs in getReturnValues. The signing response is then
 * fed back to GetSignedDocuments. Those prepared documents are found through a temp folder,
 * through the return values, or through bytes the application kept. The response helper, which
 * builds the reply from the request's hashes, and the XML and PDF checks come from the shared
 * TestSupport. Each test starts from a fresh key store and service built in begin.
 */
package com.zenmenex.eacore.eamtwo;

import static com.zenmenex.eacore.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.pdf.PdfReader;
import com.zenmenex.eacore.validation.EaSignatureValidationReturn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * What v2 offers, through EaService as an application calls it, and the refusals and response
 * handling they rest on.
 */
class EaServiceV2Test {
    /**
     * A service built with an empty QR URL instead refuses QR entries with ESS-118.
     */
    static final String QR_URL = "https://verify.example/qr";
    @TempDir
    Path folder;
    /**
     * Path of the key store that pfx(folder) writes into each test's temp folder; PadSignatureM2
     * reuses it.
     */
    String pfx;
    EaService service;

    /**
     * A new key store and service are made for every test. beginBehindLicence is called again
     * after each EaService built later in a test.
     */
    @BeforeEach
    void begin() throws Exception {
        pfx = pfx(folder).toString();
        service = new EaService("none.lics", pfx, PASSWORD, ALIAS, SIP_ID, QR_URL);
        beginBehindLicence(LicenseValidator.class);
    }

    /**
     * Fills every appearance field but coordinates, so callers add their own position and then
     * call build.
     */
    static EaInput.Builder pdf(String base64, EaService.PageTobeSigned pages) {
        return new EaInput.Builder().setDocBase64(base64).setDocInfo("contract").setSignedBy("Sample Signer")
                .setReason("Approval").setLocation("Riyadh").setFontSize(8f)
                .setAppearanceRunDirection(EaService.AppearanceRunDirection.RUN_DIRECTION_LTR)
                .setAppearanceType(EaService.SignatureAppearanceType.ZENMENEX_LOGO)
                .setSignatureImagePosition(EaService.SignatureImagePosition.RIGHT_OF_TEXT).setPageTobeSigned(pages);
    }

    static EaInput pdfInput(String base64) {
        return pdf(base64, EaService.PageTobeSigned.First).setCoordinates(EaService.Coordinates.BottomRight).build();
    }

    /**
     * Any kind other than "initiate" or "signDocs" sends a stamp request. Each kind gets the same
     * transaction id, TXN1, and the given temp folder.
     */
    EaServiceReturn request(EaService on, String kind, List<EaInput> inputs, String tempFolder) {
        return switch (kind) {
            case "initiate" -> on.generateInitiateRequestXml(inputs, "https://sp.example/back", "https://sp.example/resp",
                    tempFolder, "TXN1", false, "1012345678", "a@sp.example", "0500000000", "30", "en", "RSA", "AAL2");
            case "signDocs" -> on.generateSignDocsAPIRequestXML(inputs, tempFolder, "TXN1", "REF1", "TOKEN", "Signer",
                    "User", "R1", "O1", "Org", "a@sp.example", "0500000000", true);
            default -> on.generateStampDocAPIRequestXML(inputs, tempFolder, "TXN1", "eSeal", "REF1", "TOKEN", "O1", "Org", true);
        };
    }

    /**
     * Reads an attribute of the request's root element.
     */
    static String attr(String xml, String name) throws Exception {
        return parse(xml).getDocumentElement().getAttribute(name);
    }

    /**
     * Decodes the first return value's pre-signed PDF, which still has an empty signature, so its
     * appearance can be checked page by page.
     */
    static PdfReader prepared(EaServiceReturn request) throws Exception {
        return new PdfReader(Base64.getDecoder().decode(request.getReturnValues().get(0).getPreSignedDocument()));
    }

    @Test
    void initiateRequestHashesAPdfWithQrAndAText() throws Exception {
        // The signature goes on the Last page of three, while the QR entry is TopLeft.
        EaInput qrPdf = pdf(pdfBase64(3), EaService.PageTobeSigned.Last).setCoordinates(EaService.Coordinates.BottomRight)
                .setQrCoordinates(EaService.QrCoordinates.TopLeft).build();
        EaServiceReturn request = request(service, "initiate", List.of(qrPdf, new EaInput("Pay 100 SAR", "payment")),
                folder.resolve("temp").toString());

        assertEquals(EaService.Status.Pending, request.getStatus(), request.getErrorMessage());
        assertTrue(xmlSignatureVerifies(request.getRequestXML()));
        // Initiate saves its prepared state as <transaction id>.temp in the temp folder.
        assertTrue(Files.exists(folder.resolve("temp/TXN1.temp")));
        List<String> hashes = requestHashes(request.getRequestXML());
        // Request hashes follow input order: the PDF's hash first, then the text's SHA-256 hex.
        assertEquals(request.getReturnValues().get(0).getDocumentHash(), hashes.get(0));
        assertEquals(sha256Hex("Pay 100 SAR"), hashes.get(1));
        assertEquals("true", attr(request.getRequestXML(), "isQrEnabled"));
        assertTrue(shown(prepared(request), 1), "QR code on page 1");
    }

    @Test
    void signedDocumentsFromTheTempFolder() throws Exception {
        String temp = folder.resolve("temp").toString();
        EaServiceReturn request = request(service, "initiate", List.of(pdfInput(pdfBase64(1)), new EaInput("Pay", "payment")), temp);
        // A provider response built from the very hashes the request sent.
        String response = response("EsignResp", "docSignature", "TXN1", requestHashes(request.getRequestXML()));

        // Finds TXN1.temp in the same folder the request wrote to.
        EaServiceReturn signed = service.GetSignedDocuments(response, temp);

        assertEquals(EaService.Status.Success, signed.getStatus(), signed.getErrorMessage());
        assertTrue(signedPdfVerifies(signed.getReturnValues().get(0).getSignedDocument()));
        // item(1) is the second docSignature, the one for the text input.
        String textSignature = parse(response).getElementsByTagName("docSignature").item(1).getTextContent();
        // A text input's signature is handed back as the response gave it, not embedded anywhere.
        assertEquals(textSignature, signed.getReturnValues().get(1).getSignedDocument());
        assertEquals(1, signed.getReturnValues().get(1).getStatus());
    }

    @Test
    void signerAuthRequest() throws Exception {
        EaServiceReturn request = service.generateSignerAuthAPIRequestXml("TXN1", "1012345678", "https://sp.example/cb", "AAL2");

        assertEquals(EaService.Status.Success, request.getStatus(), request.getErrorMessage());
        assertTrue(xmlSignatureVerifies(request.getRequestXML()));
        assertEquals("1012345678", attr(request.getRequestXML(), "signerId"));
        assertEquals("https://sp.example/cb", attr(request.getRequestXML(), "callBackURL"));
        assertEquals("AAL2", attr(request.getRequestXML(), "assuranceLevel"));
    }

    @Test
    void signDocsWithoutTempFolderSignedFromTheReturnedList() throws Exception {
        // With a null temp folder, everything needed to finish travels in the request's return
        // values.
        EaServiceReturn request = request(service, "signDocs", List.of(pdfInput(pdfBase64(2))), null);
        assertEquals(EaService.Status.Success, request.getStatus(), request.getErrorMessage());
        assertTrue(xmlSignatureVerifies(request.getRequestXML()));

        // Those return values stand in for the temp file when the response comes back.
        EaServiceReturn signed = service.GetSignedDocuments(
                response("SignDocsResp", "docSignature", "TXN1", requestHashes(request.getRequestXML())), request.getReturnValues());

        assertEquals(EaService.Status.Success, signed.getStatus(), signed.getErrorMessage());
        assertTrue(signedPdfVerifies(signed.getReturnValues().get(0).getSignedDocument()));
    }

    @Test
    void signedDocumentsFromTempBytesTheApplicationKept() throws Exception {
        EaServiceReturn request = request(service, "signDocs", List.of(pdfInput(pdfBase64(1))), folder.toString());
        // The application reads the temp file itself and later passes its bytes straight to
        // PadSignatureM2.
        byte[] kept = Files.readAllBytes(folder.resolve("TXN1.temp"));
        String response = response("SignDocsResp", "docSignature", "TXN1", requestHashes(request.getRequestXML()));

        EaServiceReturn signed = new PadSignatureM2(pfx, PASSWORD, ALIAS, SIP_ID, 0, "java").getSignedPDF(response, kept);

        assertEquals(EaService.Status.Success, signed.getStatus(), signed.getErrorMessage());
        assertTrue(signedPdfVerifies(signed.getReturnValues().get(0).getSignedDocument()));
    }

    @Test
    void stampRequest() throws Exception {
        EaServiceReturn request = request(service, "stamp", List.of(pdfInput(pdfBase64(1))), null);

        assertEquals(EaService.Status.Success, request.getStatus(), request.getErrorMessage());
        assertTrue(xmlSignatureVerifies(request.getRequestXML()));
        // dsType carries the value given as the stamp's type argument.
        assertEquals("eSeal", attr(request.getRequestXML(), "dsType"));
        assertEquals(request.getReturnValues().get(0).getDocumentHash(), requestHashes(request.getRequestXML()).get(0));
    }

    @Test
    void checkStatusRequestIsUnsignedAndCarriesTheKeyHash() throws Exception {
        EaServiceReturn request = service.generateCheckStatusRequestXML("TXN1", "REF1", "ACCESSKEY");

        assertEquals(EaService.Status.Success, request.getStatus(), request.getErrorMessage());
        String xml = request.getRequestXML();
        assertEquals(0, parse(xml).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").getLength());
        // The key is never sent in the clear. The hash covers the access key, the ts attribute and
        // the transaction id, joined in that order.
        assertEquals(sha256Hex("ACCESSKEY" + attr(xml, "ts") + "TXN1"), attr(xml, "sipAccessKeyHash"));

        // The timestamp is labelled UTC, so it is UTC whatever the server's time zone.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed only inside try, and finally restores it so later tests see
        // the original zone.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Riyadh"));
            String ts = attr(service.generateCheckStatusRequestXML("TXN1", "REF1", "ACCESSKEY").getRequestXML(), "ts");
            // Instant.parse accepts only a timestamp with a UTC designator. A local Riyadh time
            // labelled UTC would land three hours off and fail the five-minute window.
            assertTrue(Math.abs(Duration.between(Instant.parse(ts), Instant.now()).toMinutes()) < 5, ts);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void verifySignatureOfATransactionText() throws Exception {
        String signature = esignSignature(sha256Hex("Pay 100 SAR"));

        // Status 1 means the signature matches the text's SHA-256 hash.
        assertEquals(1, service.verifySignature("Pay 100 SAR", signature).getStatus());
        EaSignatureValidationReturn tampered = service.verifySignature("Pay 900 SAR", signature);
        // Changing one character of the text gives a status other than 1, together with an error
        // code.
        assertNotEquals(1, tampered.getStatus());
        assertNotNull(tampered.getErrorCode());
    }

    @Test
    void appearanceShowsOnEveryPageLevelPageAndNoOther() throws Exception {
        // Entries are separated by ';', and each names a page and a position. Page 2 is left out
        // on purpose.
        EaInput input = pdf(pdfBase64(3), EaService.PageTobeSigned.PageLevel).setPageLevelCoordinates("1,topleft;3,bottomright").build();
        EaServiceReturn request = request(service, "signDocs", List.of(input), null);

        assertEquals(EaService.Status.Success, request.getStatus(), request.getErrorMessage());
        PdfReader reader = prepared(request);
        assertTrue(shown(reader, 1));
        assertFalse(shown(reader, 2));
        assertTrue(shown(reader, 3));
    }

    @ParameterizedTest
    @ValueSource(strings = {"initiate", "signDocs", "stamp"})
    void requestRefusals(String kind) throws Exception {
        String temp = folder.toString();
        EaInput text = new EaInput("Pay", "payment");
        // An empty input list is refused with ESS-105.
        assertEquals("ESS-105", request(service, kind, List.of(), temp).getErrorCode());
        // Eleven inputs are refused with ESS-102.
        assertEquals("ESS-102", request(service, kind, Collections.nCopies(11, text), temp).getErrorCode());
        // The temp folder is required only to initiate.
        assertEquals(kind.equals("initiate") ? "ESS-103" : null, request(service, kind, List.of(text), "").getErrorCode());

        // Same service, but with an empty QR URL.
        EaService noQrUrl = new EaService("none.lics", pfx, PASSWORD, ALIAS, SIP_ID, "");
        beginBehindLicence(LicenseValidator.class);
        // Any input with a QR entry needs the QR URL, so it is refused with ESS-118.
        EaInput qr = pdf(pdfBase64(1), EaService.PageTobeSigned.First).setQrPageCoordinates("first,topleft").build();
        assertEquals("ESS-118", request(noQrUrl, kind, List.of(qr), temp).getErrorCode());

        // Built with the extra constructor value 3999, the service refuses even a short text
        // input.
        EaService smallContent = new EaService("none.lics", pfx, PASSWORD, ALIAS, SIP_ID, QR_URL, 3999);
        beginBehindLicence(LicenseValidator.class);
        EaServiceReturn refused = request(smallContent, kind, List.of(text), temp);
        assertEquals("ESS-116", refused.getErrorCode());
        assertEquals(EaService.Status.Failure, refused.getStatus());
    }

    @ParameterizedTest
    @ValueSource(strings = {"initiate", "signDocs", "stamp"})
    void anUnsetRunDirectionFallsBackToLeftToRight(String kind) throws Exception {
        // No run direction, appearance type, image position or signer details are set here, and no
        // kind may fail for their absence.
        EaInput input = new EaInput.Builder().setDocBase64(pdfBase64(1)).setPageTobeSigned(EaService.PageTobeSigned.First)
                .setCoordinates(EaService.Coordinates.BottomRight).setFontSize(8f).build();

        EaServiceReturn request = request(service, kind, List.of(input), folder.toString());

        assertNotEquals(EaService.Status.Failure, request.getStatus(), request.getErrorMessage());
    }

    @Test
    void brokenResponsesAreRefused() {
        String temp = folder.toString();
        // Each case pairs a response with the error code it must give. An empty response gives
        // ESS-108 and unparsable XML gives ESS-109. A status of 0 passes the provider's own code
        // through. Element names match case-sensitively, so DocSignature counts as no signature
        // and gives ESS-110. A txn with no temp file gives ESS-111.
        String[][] cases = {
                {"", "ESS-108"},
                {"<EsignResp status=", "ESS-109"},
                {"<EsignResp status=\"0\" errorCode=\"ESP-042\" txn=\"TXN1\"/>", "ESP-042"},
                {"<EsignResp status=\"1\" txn=\"TXN1\"><DocSignature id=\"1\">AA==</DocSignature></EsignResp>", "ESS-110"},
                {"<EsignResp status=\"1\" txn=\"NOFILE\"><docSignature id=\"1\">AA==</docSignature></EsignResp>", "ESS-111"},
        };
        for (String[] c : cases) {
            EaServiceReturn signed = service.GetSignedDocuments(c[0], temp);
            assertEquals(c[1], signed.getErrorCode(), c[0]);
            // Every broken response fails the whole call, not a single document.
            assertEquals(EaService.Status.Failure, signed.getStatus(), c[0]);
        }
    }

    @Test
    void aDocumentErrorInTheResponseFailsThatDocumentOnly() {
        String temp = folder.toString();
        // Run only for its TXN1.temp; its return value is not needed.
        request(service, "initiate", List.of(new EaInput("Pay", "one"), new EaInput("Pay more", "two")), temp);

        EaServiceReturn signed = service.GetSignedDocuments("<EsignResp status=\"1\" txn=\"TXN1\">"
                + "<docSignature id=\"1\" errorCode=\"ESP-007\" errorMessage=\"declined\"/>"
                + "<docSignature id=\"2\">U0lH</docSignature></EsignResp>", temp);

        // One document's errorCode leaves the call as a whole a Success.
        assertEquals(EaService.Status.Success, signed.getStatus(), signed.getErrorMessage());
        List<ReturnDocInfo> docs = signed.getReturnValues();
        // The failed document gets status 0 and the provider's code.
        assertEquals(0, docs.get(0).getStatus());
        assertEquals("ESP-007", docs.get(0).getErrorCode());
        // The other document still gets status 1, with its signature text returned unchanged.
        assertEquals(1, docs.get(1).getStatus());
        assertEquals("U0lH", docs.get(1).getSignedDocument());
    }
}
