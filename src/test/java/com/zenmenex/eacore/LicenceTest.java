/*
 * Runs each of four licence refusal cases against both the v1 and the v2 EaService. Each case
 * writes a licence file in a temporary folder, or leaves it absent, and calls setVerified(…, true)
 * for that generation's LicenseValidator. It then constructs a service and expects
 * isIsSignatureVerified to be false and the static refusal message to start with the row's text. A
 * request call and a retrieval call on the same service must then each answer ESS-101 with a
 * message ending in that refusal.
 */
package com.zenmenex.eacore;

import static com.zenmenex.eacore.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.zenmenex.eacore.ealite.EaInput;
import com.zenmenex.eacore.ealite.EaService;
import com.zenmenex.eacore.ealite.EaServiceReturn;
import com.zenmenex.eacore.ealite.LicenseValidator;
import com.zenmenex.eacore.ealite.ZenmenexSignerInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The licence refusals of both generations: each gives its message, and the gated calls that
 * follow answer ESS-101 with it. No licence passes here: none can be made for the embedded
 * certificate.
 */
class LicenceTest {
    /**
     * JUnit supplies a fresh folder for each invocation, so one case never sees another case's
     * files.
     */
    @TempDir
    Path folder;

    /**
     * File name, content (none: no file), the v1 message, the v2 message. v1 opens the file first,
     * so a missing one gives the exception's text.
     */
    static Stream<Arguments> refusals() {
        // The Base64 licence body, used on its own for the case with no signature part.
        String data = Base64.getEncoder().encodeToString("SIP001|Sample|20991231|1|0|0".getBytes(StandardCharsets.UTF_8));
        String badSignature = data + "|" + Base64.getEncoder().encodeToString(new byte[512]);
        String badPath = "Invalid file extension or license file path.";
        String badData = "Invalid license file data.";
        // The rows are: a missing .lics file, which v1 rejects while opening it and v2 at its path
        // check; a .txt extension; a .lics file with no signature part; and a .lics file with the
        // 512-byte signature part.
        return Stream.of(
                arguments("absent.lics", null, "java.io.FileNotFoundException", badPath),
                arguments("licence.txt", badSignature, badPath, badPath),
                arguments("licence.lics", data, badData, badData),
                arguments("licence.lics", badSignature, badData, badData));
    }

    private String licenceFile(String name, String content) throws Exception {
        Path file = folder.resolve(name);
        // A null content leaves the file uncreated, which the first row relies on.
        if (content != null) {
            Files.writeString(file, content);
        }
        return file.toString();
    }

    private static void assertGated(String refusal, String code, String message) {
        assertEquals("ESS-101", code);
        // Gated messages may carry text before the refusal, so only the ending is compared.
        assertTrue(message.endsWith(refusal), message);
    }

    @ParameterizedTest
    @MethodSource("refusals")
    void v1RefusesWithItsMessageAndGatedCallsAnswerEss101(String name, String content, String message, String v2Message)
            throws Exception {
        setVerified(LicenseValidator.class, true);
        EaService service = new EaService(licenceFile(name, content), "provider.p12", PASSWORD, ALIAS, SIP_ID);
        String refusal = LicenseValidator.getLicValidationErrorMessage();

        assertFalse(LicenseValidator.isIsSignatureVerified());
        assertTrue(refusal.startsWith(message), refusal);
        // The temp folder is null; the assertions require the call to answer at the licence gate.
        EaServiceReturn request = service.generateRequestXml(List.of(new EaInput("Sample text")), "TXN1", null,
                new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "", "", "SA"), false, true,
                EaService.KYCIdProvider.SELF_NID);
        assertGated(refusal, request.getErrorCode(), request.getErrorMessage());
        // Even a minimal response with status 1 must be refused, since the licence check comes
        // first.
        EaServiceReturn retrieval = service.getSignedDocuments("<SignResp status='1'/>", folder.toString());
        assertGated(refusal, retrieval.getErrorCode(), retrieval.getErrorMessage());
    }

    @ParameterizedTest
    @MethodSource("refusals")
    void v2RefusesWithItsMessageAndGatedCallsAnswerEss101(String name, String content, String v1Message, String message)
            throws Exception {
        setVerified(com.zenmenex.eacore.eamtwo.LicenseValidator.class, true);
        // The v2 constructor takes one more argument than v1, a QR URL.
        var service = new com.zenmenex.eacore.eamtwo.EaService(licenceFile(name, content), "provider.p12", PASSWORD, ALIAS,
                SIP_ID, "https://sp.example/qr");
        String refusal = com.zenmenex.eacore.eamtwo.LicenseValidator.getLicValidationErrorMessage();

        assertFalse(com.zenmenex.eacore.eamtwo.LicenseValidator.isIsSignatureVerified());
        assertTrue(refusal.startsWith(message), refusal);
        // For v2, the gated request call checked here is the signer-auth request.
        var request = service.generateSignerAuthAPIRequestXml("TXN1", "signer", "https://sp.example/callback", "HIGH");
        assertGated(refusal, request.getErrorCode(), request.getErrorMessage());
        var retrieval = service.GetSignedDocuments("<SignResp status='1'/>", folder.toString());
        assertGated(refusal, retrieval.getErrorCode(), retrieval.getErrorMessage());
    }
}
