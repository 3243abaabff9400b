/*
 * Checks a license file against a caller-supplied SIPID and reports the outcome through static
 * state rather than a return value. validateLicence reads the file and splits it into a base64
 * payload and a base64 signature. verifySignature checks that signature with SHA256withRSA against
 * an embedded X.509 certificate. validateLicence then tests the payload's SIPID, expiry date,
 * service model and product code fields in turn. The result lands in isSignatureVerified and, on
 * rejection, licValidationErrorMessage, so callers must run validateLicence before reading the
 * getters. Because the fields are static, every call overwrites the previous result for the whole
 * JVM.
 */
package com.zenmenex.eacore.eamtwo;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bccastle.jce.provider.BCCastleProvider;
import org.bccastle.util.encoders.Base64;

public class LicenseValidator {
    
    static final Logger logger = Logger.getLogger(LicenseValidator.class.getName());

    /**
     * Set from the argument of the most recent validateLicence call.
     */
    private static String sipID;
    /**
     * Overall result of the last validateLicence call, not just the signature check; set to false
     * on each rejection path.
     */
    private static boolean isSignatureVerified;
    /**
     * Set on rejection paths to a user-facing reason or an IOException's text.
     */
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
     * Runs its checks in a fixed order and stops at the first failure: path and extension, file
     * layout, signature, SIPID, expiry, service model, product code. Results are readable only
     * through the static getters afterwards.
     */
    public static void validateLicence(String licFilePath, String sipID) {
        LicenseValidator.sipID = sipID;
        FileInputStream fileInputStream = null;
        File file;
        try {
            file = new File(licFilePath); // Path to the .lics file.
            // The path must name an existing non-directory whose extension is lics in any case,
            // e.g. "key.LICS" passes while "key.lic" or ".lics" fails (see getFileExtension).
            if (file.exists() && !file.isDirectory() && getFileExtension(Paths.get(licFilePath)).toLowerCase().equals("lics")) {
                fileInputStream = new FileInputStream(file);
                // The file holds two pipe-separated parts: base64 of the signed payload, then
                // base64 of its signature. The pipe is escaped because split takes a regex.
                String[] fileData = EaUtility.convertToString(fileInputStream).split("\\|");
                // A file without any pipe yields one element and is rejected as invalid data.
                if (fileData.length > 1) {
                    // The decoded payload string is both the input to signature verification and
                    // the source of the license fields, so the signature covers exactly the fields
                    // read below.
                    String signedData = new String(Base64.decode(fileData[0]));
                    isSignatureVerified = verifySignature(signedData, fileData[1]);
                    if (isIsSignatureVerified()) {
                        // Payload fields used: 0 is the SIPID, 2 the expiry date as yyyyMMdd, 4
                        // the service model, 5 the product code.
                        String[] licData = signedData.split("\\|");
                        if (licData.length > 1) {
                            String licSIPID = licData[0];
                            // Comparison ignores case, so a license for "ABC1" accepts a
                            // configured SIPID of "abc1".
                            if (getSipID().equalsIgnoreCase(licSIPID)) {
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                                // An unparsable field such as "2030-01-01" raises an unchecked
                                // DateTimeParseException that propagates to the caller.
                                LocalDate providedDate = LocalDate.parse(licData[2], formatter);
                                // isBefore is strict: with expiry 20300101 the license is accepted
                                // through 2029-12-31 and rejected as expired on 2030-01-01 itself.
                                LocalDate currentDate = LocalDate.now();
                                // Check if the current date is before the license expiry date
                                if (currentDate.isBefore(providedDate)) {
                                    // The license has not expired
                                    isSignatureVerified = true;
                                    // matches() must cover the whole string, hence the leading and
                                    // trailing .*; a model field "13" passes, "1" fails.
                                    String regex = ".*[23].*"; // Matches if the value contains 2 or 3
                                    Pattern pattern = Pattern.compile(regex);
                                    Matcher matcher = pattern.matcher(licData[4]);
                                    
                                    if (matcher.matches()) { // model of service contains 2 or 3
                                        isSignatureVerified = true;
                                        // Exact string match, so "00" or " 0" is rejected.
                                        if ("0".equals(licData[5])) { // only product code 0 is accepted
                                            isSignatureVerified = true;
                                        } else {
                                            isSignatureVerified = false;
                                            licValidationErrorMessage = "Invalid license for this product.";
                                        }
                                    } else {
                                        isSignatureVerified = false;
                                        licValidationErrorMessage = "Invalid license for this model of service.";
                                    }
                                } else {
                                    // The license has expired
                                    isSignatureVerified = false;
                                    licValidationErrorMessage = "License has expired. Please update the license.";
                                }
                            }
                             else {
                                isSignatureVerified = false;
                                licValidationErrorMessage = "SIPID does not match with the license file.";
                            }

                        }
                    } else {
                        licValidationErrorMessage = "Invalid license file data.";
                        isSignatureVerified = false;
                    }
                } else {
                    licValidationErrorMessage = "Invalid license file data.";
                    isSignatureVerified = false;
                }

            } else {
                licValidationErrorMessage = "Invalid file extension or license file path.";
                isSignatureVerified = false;
            }
        } catch (IOException ex) {
            // An IOException from opening or reading the file becomes the message via toString,
            // which includes the exception class name.
            licValidationErrorMessage = ex.toString();
            isSignatureVerified = false;
        } finally {
            // The stream is closed on every path that opened it; a close failure is only logged
            // and leaves the validation result unchanged.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Could not close License File Input stream: " + ex.getMessage());
                }
            }
        }
    }
    /**
     * Returns false when one of the caught algorithm, key or signature exceptions is thrown.
     * rawData is hashed as UTF-8, so the signer must have signed those same bytes.
     */
    private static boolean verifySignature(String rawData, String signedData) {
        boolean isVerifySignature = false;
        try {
            String publicKey = "-----BEGIN CERTIFICATE-----\n" +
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
            byte[] signedDataBytes = Base64.decode(signedData);
            // Registers the BCCastle provider before the Signature lookup; Security.addProvider
            // returns -1 and leaves the list unchanged when a provider of that name is already
            // installed, so repeated calls do not pile up.
            Security.addProvider(new BCCastleProvider());
            Signature signature = Signature.getInstance("SHA256withRSA");
            // initVerify takes the public key from the parsed certificate.
            signature.initVerify(getX509CertificateFromPublicKey(publicKey));

            signature.update(rawData.getBytes(StandardCharsets.UTF_8));
            boolean verified = signature.verify(signedDataBytes);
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
     * Parses the PEM text with the JDK's X.509 CertificateFactory; on a parse or stream error it
     * logs the exception and returns null.
     */
    private static X509Certificate getX509CertificateFromPublicKey(String certificate)  {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certificate.getBytes())) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
             X509Certificate cert=(X509Certificate) certificateFactory.generateCertificate(byteArrayInputStream);
            return cert;
        } catch (CertificateException | IOException e) {
            logger.log(Level.SEVERE, "Exception in getX509CertificateFromPublicKey: ", e);
            return null;
        }
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot, the only dot
     * starts the name, or the name ends in a dot: "a.b.lics" gives "lics", while ".lics" and "a."
     * give "".
     */
    private static String getFileExtension(Path path) {
        String fileName = path.getFileName().toString();
        int lastDotIndex = fileName.lastIndexOf('.');

        if (lastDotIndex > 0 && lastDotIndex < fileName.length() - 1) {
            return fileName.substring(lastDotIndex + 1);
        } else {
            return "";
        }
    }

}
