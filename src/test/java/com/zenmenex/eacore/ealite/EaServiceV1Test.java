package com.zenmenex.eacore.ealite;

import static com.zenmenex.eacore.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The v1 jobs, through EaService as an application calls it.
 */
class EaServiceV1Test {
    @TempDir
    Path folder;
    EaService service;

    @BeforeEach
    void begin() throws Exception {
        service = new EaService("none.lics", pfx(folder).toString(), PASSWORD, ALIAS, SIP_ID);
        beginBehindLicence(LicenseValidator.class);
    }

    static ZenmenexSignerInfo signer() {
        return new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "", "", "SA");
    }

    static EaInput pdfInput(String pdf, EaService.PageTobeSigned pages) {
        return new EaInput(pdf, "Sample Signer", "Riyadh", "Approval", false, pages, EaService.Coordinates.BottomRight,
                EaService.AppearanceRunDirection.RUN_DIRECTION_LTR, EaService.SignatureAppearanceType.ZENMENEX_LOGO,
                null, null, 8f, EaService.SignatureImagePosition.RIGHT_OF_TEXT);
    }

    @Test
    void requestForAllPagesIsSignedAndItsResponseGivesAVerifiedPdf() throws Exception {
        String tempFolder = folder.resolve("temp").toString();
        EaServiceReturn request = service.generateRequestXml(List.of(pdfInput(pdfBase64(3), EaService.PageTobeSigned.All)),
                "TXN1", tempFolder, signer(), false, true, EaService.KYCIdProvider.SELF_NID);

        assertEquals(1, request.getStatus(), request.getErrorMessage());
        assertTrue(xmlSignatureVerifies(request.getRequestXML()));
        List<String> hashes = requestHashes(request.getRequestXML());
        assertEquals(List.of(request.getReturnValues().get(0).getDocumentHash()), hashes);
        PdfReader prepared = new PdfReader(Base64.getDecoder().decode(request.getReturnValues().get(0).getPreSignedDocument()));
        for (int page = 1; page <= 3; page++) {
            PdfDictionary resources = prepared.getPageN(page).getAsDict(PdfName.RESOURCES);
            boolean shown = prepared.getPageN(page).getAsArray(PdfName.ANNOTS) != null
                    || resources.getAsDict(PdfName.XOBJECT) != null;
            assertTrue(shown, "signature box on page " + page);
        }

        EaServiceReturn signed = service.getSignedDocuments(response("SignResp", "DocSignature", "TXN1", hashes), tempFolder);

        assertEquals(1, signed.getStatus(), signed.getErrorMessage());
        assertEquals(1, signed.getReturnValues().get(0).getStatus(), signed.getReturnValues().get(0).getErrorMessage());
        assertTrue(signedPdfVerifies(signed.getReturnValues().get(0).getSignedDocument()));
    }
}
