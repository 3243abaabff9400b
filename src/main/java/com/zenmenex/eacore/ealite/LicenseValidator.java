/*
 * Checks a signed license file against a caller-supplied ID and keeps the outcome in static fields
 * for later queries. validateLicense reads the file and splits it on '|' into a Base64 payload and
 * a Base64 signature. It verifies the signature with SHA256withRSA against an embedded X.509
 * certificate, then checks the payload's ID, expiry date and two flag fields. Each failed check
 * goes through setValidationError, which clears the verified flag and stores a message. The
 * getters are read after validateLicense returns, and because the state is static and shared, each
 * call overwrites the results of the previous one.
 */
package com.zenmenex.eacore.ealite;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bccastle.jce.provider.BCCastleProvider;
import org.bccastle.util.encoders.Base64;

public class LicenseValidator {

    private static final Logger logger = Logger.getLogger(LicenseValidator.class.getName());
    /**
     * Set from the argument before any check runs, so it holds the last requested ID even when
     * validation fails.
     */
    private static String sipID;
    /**
     * Becomes true when the signature check passes; setValidationError sets it back to false if
     * any later check fails.
     */
    private static boolean isSignatureVerified;
    private static String licValidationErrorMessage;

    public static String getSipID() {
        return sipID;
    }

    public static boolean isIsSignatureVerified() {
        return isSignatureVerified;
    }

    public static String getLicValidationErrorMessage() {
        return licValidationErrorMessage;
    }

    /**
     * Gives no return value; callers read the result through the getters. The checks run in this
     * order: path and extension, two-part layout, signature, payload split, ID, expiry, then the
     * two flags, and the first failure ends the call.
     */
    public static void validateLicense(String licFilePath, String sipID) {

        LicenseValidator.sipID = sipID;
        // The stream is opened before the existence check, so a missing path raises
        // FileNotFoundException here and reaches the IOException catch, which stores that
        // exception's text instead of the message below.
        try (FileInputStream fileInputStream = new FileInputStream(licFilePath);) {

            File newFile = new File(licFilePath);
            // The extension comparison ignores case, so "key.LICS" passes, while "key.lics.bak"
            // fails because its extension is "bak".
            if (!newFile.exists() || newFile.isDirectory() || !getFileExtension(Paths.get(licFilePath)).equalsIgnoreCase("lics")) {
                setValidationError("Invalid file extension or license file path.");
                return;
            }

            // File layout: base64(raw data) | base64(signature)
            String[] licData = com.zenmenex.eacore.eamtwo.EaUtility.convertToString(fileInputStream).split("\\|");
            // At least two '|'-separated parts are required; anything after the second part is
            // ignored.
            if (licData.length <= 1) {
                setValidationError("Invalid license file data.");
                return;
            }

            // The signature is checked over the decoded payload text, not its Base64 form, so the
            // payload is decoded first and that string is passed to verifySignature.
            String raw = new String(Base64.decode(licData[0]));
            isSignatureVerified = verifySignature(raw, licData[1]);

            if (!isSignatureVerified) {
                setValidationError("Invalid license file data.");
                return;
            }

            // Payload fields are also '|'-separated: index 0 is the ID, index 2 the expiry date,
            // and indexes 4 and 5 are flags that must both equal "0"; this method does not read
            // indexes 1 and 3.
            String[] rawDataArray = raw.split("\\|");
            if (rawDataArray.length <= 1) {
                setValidationError("Invalid license file data.");
                return;
            }

            // The ID comparison ignores case, so "ab12" matches "AB12".
            if (!sipID.equalsIgnoreCase(rawDataArray[0])) {
                setValidationError("SIPID does not match with the license file.");
                return;
            }

            // For example, "20250131" parses to 31 January 2025.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
            LocalDate providedDate = LocalDate.parse(rawDataArray[2], formatter);
            LocalDate currentDate = LocalDate.now();

            // The expiry day itself still counts as valid, because isAfter is false on that day;
            // validation fails from the following day. LocalDate.now() uses the system default
            // time zone.
            if (currentDate.isAfter(providedDate)) {
                setValidationError("License has expired. Please update the license.");
                return;
            }

            if (!"0".equals(rawDataArray[4])) {
                setValidationError("Invalid license for this model of service.");
                return;
            }

            if (!"0".equals(rawDataArray[5])) {
                setValidationError("Invalid license for this product.");
                return;
            }

        } catch (IOException exIO) {
            // Covers failures to open or read the file; the stored message is the exception's
            // toString text.
            setValidationError(exIO.toString());
        }
    }

    /**
     * Both fields are set together, so any failure leaves the verified flag false alongside the
     * matching message.
     */
    private static void setValidationError(String message) {
        isSignatureVerified = false;
        licValidationErrorMessage = message;
    }

    /**
     * Returns true only when signedData, once Base64-decoded, is a valid signature over the UTF-8
     * bytes of rawData under the certificate's public key. The caught exceptions are printed and
     * the method returns false.
     */
    private static boolean verifySignature(String rawData, String signedData) {
        boolean isVerifySignature = false;
        try {
            String publicKeyString = "-----BEGIN CERTIFICATE-----\n" +
                    "MIIFkTCCA3mgAwIBAgIUVKms5uVnNczVwLpp7+AAFn6GlDowDQYJKoZIhvcNAQEL\n" +
                    "BQAwVzELMAkGA1UEBhMCU0ExJTAjBgNVBAoMHGVtZGhhIEluZm9ybWF0aW9uIFRl\n" +
                    "Y2hub2xvZ3kxITAfBgNVBAMMGGVtZGhhIFNESyBMaWNlbnNpbmcgVGVhbTAgFw0y\n" +
                    "NDA2MTExNDU4MjdaGA8yMTI0MDUxODE0NTgyN1owVzELMAkGA1UEBhMCU0ExJTAj\n" +
                    "BgNVBAoMHGVtZGhhIEluZm9ybWF0aW9uIFRlY2hub2xvZ3kxITAfBgNVBAMMGGVt\n" +
                    "ZGhhIFNESyBMaWNlbnNpbmcgVGVhbTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCC\n" +
                    "AgoCggIBAPDJU/imJdWu3Hbq0f3slm0MFnjLCM3qu0Jk3UNFZLKWXS6t+dtQIj63\n" +
                    "AEYgLAJo4umh1ya8BoVDEwPOcFaA/0aTbh+DyJ5A/z8w2ED6hRSddhaEHW2w70Iw\n" +
                    "6u36uEVQrEbVVhCYFjuyRAKsmcWuU0yjZvJMTZsEG2HRQub0W1LWq7bW42A5tUBQ\n" +
                    "Gfuu/KoPJb1DlJ/BCLC8HV9ZAe9o7JA073PsWLn8W50kp7XfeKcbZ2AwdwjzlDv7\n" +
                    "wU1Upfvsbdkm5NZiH0gAmN7fXNl/XVGnVWm3nIF1zvFzHpiUU6b5Pi/WKK2iAt56\n" +
                    "hHGZ1A4WMJNIhoAVj+D5hi9vU/hdymUK0qJcDQwc4NaNUCnxjuZ7wTll2wO5FLIs\n" +
                    "7dKeo4b0NdubAzbxAOgsMmzkuStDhAA8gRj1I+q/n4WTu+28WJcVlPLrE+AZcyS6\n" +
                    "MAL3Wf8t8bXIzqcse9+ZPhN1uCDxroQPP3TbPxlqkqD5tuxAm19f8k12kYiN++Gu\n" +
                    "pfPQR40faA1dyeAGg699yB5Dx6AWiUDdXFqI1LR+ha1NLPFfHmgK+9khIP9iTu7v\n" +
                    "xEt1sNWhuseU4Qwh922lzZMrPc6wDFH+Zu2mucxhN9vXiBiE7/VdZM1I8DTIJ1GG\n" +
                    "U0bggN+IEg8RHFLdvIoyjiDM81B3UC0oc/oUsny+kFLDtsFB7TthAgMBAAGjUzBR\n" +
                    "MB0GA1UdDgQWBBRq/nL1kDD9AkUu5FcmaIrcc72+nzAfBgNVHSMEGDAWgBRq/nL1\n" +
                    "kDD9AkUu5FcmaIrcc72+nzAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBCwUA\n" +
                    "A4ICAQARmW/N3jGU5LzV5a4E6gAe/HR6HuLQByKZz/gXeVb9ngoogK0ILYmdip36\n" +
                    "7leZvVguuD1BGb7r0W+ID7QZIIeHpL8U8yrpDwKiH90y2X6pEnbV6o8QUiMyJA7s\n" +
                    "JQjrf+JME4vLQr7pKPbFadmLZnCB5O1MtiGFLby100UhkR2enjy17Dr3Qiq8dnrW\n" +
                    "9WStM2ju/b8yA92/Jy0bkIjdQL1k5CXrrc0+3zYnFOxGO1iqVBxf3NVtXBN1cefn\n" +
                    "Pn4cRDtzZIpLCk3WNtkWzdIlTsgvt5ehlLTrYMjtKUWOIG0hHjjk948Pq4Rn1k2p\n" +
                    "ae2C1WiWY11JG9Sxriuk0cO+U985D6hO2XH8hvlW8qwgwyBprgyRILK6nDWKX2TC\n" +
                    "U2MzwVrub+L3k9cMOjcCHbRiu/qAaSRwOCv2h64BHrtiJaAXjxR+Yju/zChhtYQR\n" +
                    "zGOdqMBOKTGziHca4vWru6zWgwp7dznMBkjzcRPgouiJqPSu6y0l4CcRMRB9W/0h\n" +
                    "gewxvPO8hFS6PaPLpPPMA2Jrn9lu5tl1oj1a1t0YYauyV3wXPGBUIs/9VDcd0q4y\n" +
                    "BQjdjrgFqutqZXbpEOgFAjwfl3U7CBPUjPpJC1m73jDm7/9qDhcuLL8lrtkLOH1e\n" +
                    "KBUF92Ns8m24XbduQ639XcPsJdH/4r6CCoZoSFAeGEedLV9nEw==\n" +
                    "-----END CERTIFICATE-----\n";

            // Decode the signature
            byte[] decodedSignedData = Base64.decode(signedData);

            // Security.addProvider returns -1 without adding anything when a provider with the
            // same name is already installed, so calling this on every validation does not
            // register duplicates.
            Security.addProvider(new BCCastleProvider());
            Signature verifier = Signature.getInstance("SHA256withRSA");

            // initVerify with a certificate takes the public key from that certificate.
            verifier.initVerify(getX509CertificateFromPublicKey(publicKeyString));
            verifier.update(rawData.getBytes(StandardCharsets.UTF_8));
            boolean verified = verifier.verify(decodedSignedData);
            return verified;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return isVerifySignature;
    }

    /**
     * Parses PEM text with the standard X.509 CertificateFactory; on a parse or stream failure it
     * logs at SEVERE and returns null.
     */
    private static X509Certificate getX509CertificateFromPublicKey(String publicKeyString) {
        try (ByteArrayInputStream inStream = new ByteArrayInputStream(publicKeyString.getBytes());) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) certificateFactory.generateCertificate(inStream);
        } catch (CertificateException | IOException exCertificate) {
            logger.log(Level.SEVERE, "Exception in getX509CertificateFromPublicKey: ", exCertificate);
        }
        return null;
    }

    /**
     * Returns the text after the last dot. It returns "" when there is no dot, when the dot is the
     * first character (".lics"), or when the dot is the last character ("a."). For example,
     * "license.lics" gives "lics".
     */
    private static String getFileExtension(Path path) {
        String fileName = path.getFileName().toString();
        int lastDotIndex = fileName.lastIndexOf('.');
        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(lastDotIndex + 1);
        }
        return "";
    }
}
