/*
 * Checks which v1 requests generateRequestXml refuses and with which code, before anything is
 * signed. The signer-info rules are tried in a fixed order, each field is tried at its exact
 * limit, and item lists and content estimates are tried at their bounds. A new service is built
 * for each request, and every refusal must report status 0; refused item lists must also produce
 * no request XML.
 */
package com.zenmenex.eacore.ealite;

import static com.zenmenex.eacore.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The checks a v1 request passes before anything is signed.
 */
class RequestRulesV1Test {
    /**
     * One text item, so the signer-info cases need no PDF work.
     */
    static final EaInput TEXT = new EaInput("Sample text");

    @TempDir
    Path folder;

    private EaService service(int contentEstimated) throws Exception {
        // The sixth argument is the content estimate. The item table shows 3999 refused with
        // ESS-127, while 40000 passes.
        EaService service = new EaService("none.lics", pfx(folder).toString(), PASSWORD, ALIAS, SIP_ID, contentEstimated);
        beginBehindLicence(LicenseValidator.class);
        return service;
    }

    private EaServiceReturn request(ZenmenexSignerInfo signer) throws Exception {
        return service(40000).generateRequestXml(List.of(TEXT), "TXN1", null, signer, false, true,
                EaService.KYCIdProvider.SELF_NID);
    }

    /**
     * In the order of the checks: each signer breaks one rule, and all but the country rows also
     * the last one (a three-letter country), which must not decide.
     */
    static Stream<Arguments> refusedSigners() {
        String arabic = "\u0633";
        // Each row goes one past a limit. The KYC ID is 26 characters against 25, the English or
        // Arabic name 101 against 100 and the mobile 16 against 15. The email is 95 plus 6 for
        // "@x.com", 101 against 100, the address 129 against 128 and the region 26 against 25. The
        // other rows break a character rule instead: a hyphen in the ID, é in the English name,
        // Latin letters in the Arabic name, ß in the address, an empty country, or a digit in the
        // country.
        return Stream.of(
                arguments("ESS-102", new ZenmenexSignerInfo("", "", "Sample Signer", "", "", "", "", "", "SAU")),
                arguments("ESS-103", new ZenmenexSignerInfo("", "ID-123", "Sample Signer", "", "", "", "", "", "SAU")),
                arguments("ESS-104", new ZenmenexSignerInfo("", "A".repeat(26), "Sample Signer", "", "", "", "", "", "SAU")),
                arguments("ESS-107", new ZenmenexSignerInfo("", "ID12345", "", "", "", "", "", "", "SAU")),
                arguments("ESS-127", new ZenmenexSignerInfo("", "ID12345", "Sampl\u00e9 Signer", "", "", "", "", "", "SAU")),
                arguments("ESS-106", new ZenmenexSignerInfo("", "ID12345", "S".repeat(101), "", "", "", "", "", "SAU")),
                arguments("ESS-128", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "Sara", "", "", "", "", "SAU")),
                arguments("ESS-108", new ZenmenexSignerInfo("", "ID12345", "", arabic.repeat(101), "", "", "", "", "SAU")),
                arguments("ESS-109", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "9".repeat(16), "", "", "", "SAU")),
                arguments("ESS-110", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "a".repeat(95) + "@x.com", "", "", "SAU")),
                arguments("ESS-111", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "signer.example.com", "", "", "SAU")),
                arguments("ESS-112", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "A".repeat(129), "", "SAU")),
                arguments("ESS-129", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "Stra\u00dfe 1", "", "SAU")),
                arguments("ESS-114", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "", "R".repeat(26), "SAU")),
                arguments("ESS-115", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "", "", "")),
                arguments("ESS-131", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "", "", "S1")),
                arguments("ESS-116", new ZenmenexSignerInfo("", "ID12345", "Sample Signer", "", "", "", "", "", "SAU")));
    }

    @ParameterizedTest
    @MethodSource("refusedSigners")
    void signerInfoIsRefusedByTheFirstRuleItBreaks(String code, ZenmenexSignerInfo signer) throws Exception {
        EaServiceReturn result = request(signer);

        assertEquals(code, result.getErrorCode(), result.getErrorMessage());
        // Even a refusal echoes the transaction ID.
        assertEquals(List.of(0, "TXN1"), Arrays.asList(result.getStatus(), result.getTransactionID()));
    }

    @Test
    void signerInfoAtEveryLimitIsAccepted() throws Exception {
        // Every field sits exactly at its limit: 25, 100, 100, 15, 100 (94 + 6), 128 and 25, with
        // a two-letter country.
        EaServiceReturn result = request(new ZenmenexSignerInfo("", "A".repeat(25), "S".repeat(100), "\u0633".repeat(100),
                "9".repeat(15), "a".repeat(94) + "@x.com", "A".repeat(128), "R".repeat(25), "SA"));

        assertEquals(1, result.getStatus(), result.getErrorMessage());
    }

    @Test
    void eitherNameAloneIsEnough() throws Exception {
        // Unset fields are null here rather than empty. The ESS-107 row shows that leaving both
        // names empty is refused.
        EaServiceReturn englishOnly = request(new ZenmenexSignerInfo(null, "ID12345", "Sample Signer", null, null, null, null, null, "SA"));
        EaServiceReturn arabicOnly = request(new ZenmenexSignerInfo(null, "ID12345", null, "\u0633", null, null, null, null, "SA"));

        assertEquals(1, englishOnly.getStatus(), englishOnly.getErrorMessage());
        assertEquals(1, arabicOnly.getStatus(), arabicOnly.getErrorMessage());
    }

    static Stream<Arguments> refusedRequests() {
        // A Base64 value that is not a PDF. Placed after a valid text item, it fails the whole
        // request with ESS-107.
        EaInput notAPdf = EaServiceV1Test.pdfInput("bm90IGEgcGRm", EaService.PageTobeSigned.First);
        return Stream.of(
                arguments("ESS-127", 3999, List.of(TEXT)),
                arguments("ESS-100", 40000, Collections.nCopies(11, TEXT)),
                arguments("ESS-120", 40000, List.of()),
                arguments("ESS-107", 40000, List.of(TEXT, notAPdf)));
    }

    @ParameterizedTest
    @MethodSource("refusedRequests")
    void requestIsRefused(String code, int contentEstimated, List<EaInput> inputs) throws Exception {
        EaServiceReturn result = service(contentEstimated).generateRequestXml(inputs, "TXN1", null,
                EaServiceV1Test.signer(), false, true, EaService.KYCIdProvider.SELF_NID);

        assertEquals(code, result.getErrorCode(), result.getErrorMessage());
        assertEquals(0, result.getStatus());
        assertNull(result.getRequestXML());
    }
}
