/*
 * Checks getSignedDocuments against faulty eSign responses. Each response goes through all three
 * temp-data forms: the temp folder, empty bytes and an empty return-value list. All three must
 * give the same code with status 0. A final response signs one of two documents and carries an
 * error for the other. begin makes the temp folder and writes outside.temp in its parent.
 */
package com.zenmenex.eacore.ealite;

import static com.zenmenex.eacore.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * What v1 retrieval makes of the eSign service's response.
 */
class ResponseRulesV1Test {
    @TempDir
    Path folder;
    EaService service;
    String tempFolder;

    @BeforeEach
    void begin() throws Exception {
        service = new EaService("none.lics", pfx(folder).toString(), PASSWORD, ALIAS, SIP_ID);
        beginBehindLicence(LicenseValidator.class);
        tempFolder = Files.createDirectory(folder.resolve("temp")).toString();
        // The txn "../outside" would reach this file from the temp folder. The last table row
        // expects ESS-111 for it, the same code as a txn with no temp data.
        Files.writeString(folder.resolve("outside.temp"), "a temp file outside the temp folder");
    }

    /**
     * The rows are: an empty response, unclosed XML, a service error whose own code must pass
     * through, no signatures, and a signature for a transaction with no temp data.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
            ""                                                                                        | ESS-108
            <SignResp status='1'                                                                      | ESS-109
            <SignResp status='0' errorCode='ESP-42' errorMessage='Declined' txn='TXN1'/>              | ESP-42
            <SignResp status='1' txn='TXN1'><Signatures/></SignResp>                                  | ESS-110
            <SignResp status='1' txn='TXN1'><DocSignature id='1'>AA==</DocSignature></SignResp>       | ESS-111
            <SignResp status='1' txn='../outside'><DocSignature id='1'>AA==</DocSignature></SignResp> | ESS-111
            """)
    void responseIsRefusedWhateverFormTheTempDataTakes(String response, String code) {
        for (EaServiceReturn result : List.of(service.getSignedDocuments(response, tempFolder),
                service.getSignedDocuments(response, new byte[0]), service.getSignedDocuments(response, List.<ReturnDocInfo>of()))) {
            assertEquals(code, result.getErrorCode(), result.getErrorMessage());
            assertEquals(0, result.getStatus());
        }
    }

    @Test
    void documentErrorInTheResponseFailsThatDocumentOnly() throws Exception {
        EaInput pdf = EaServiceV1Test.pdfInput(pdfBase64(1), EaService.PageTobeSigned.First);
        EaServiceReturn request = service.generateRequestXml(List.of(pdf, pdf), "TXN5", tempFolder, EaServiceV1Test.signer(),
                false, true, EaService.KYCIdProvider.SELF_NID);
        // Only document 1 carries a real signature, over the first request hash. Document 2
        // carries only an error code and message.
        String response = "<SignResp status='1' txn='TXN5'><DocSignature id='1'>"
                + esignSignature(requestHashes(request.getRequestXML()).get(0))
                + "</DocSignature><DocSignature id='2' errorCode='ESP-7' errorMessage='Declined'/></SignResp>";

        EaServiceReturn signed = service.getSignedDocuments(response, tempFolder);

        assertEquals(1, signed.getStatus(), signed.getErrorMessage());
        ReturnDocInfo first = signed.getReturnValues().get(0);
        ReturnDocInfo second = signed.getReturnValues().get(1);
        assertTrue(first.getStatus() == 1 && signedPdfVerifies(first.getSignedDocument()), first.getErrorMessage());
        // The second document takes the service's code and message, while the call as a whole
        // stays at status 1 and the first document is still signed.
        assertEquals(List.of(0, "ESP-7", "Declined"), Arrays.asList(second.getStatus(), second.getErrorCode(), second.getErrorMessage()));
    }
}
