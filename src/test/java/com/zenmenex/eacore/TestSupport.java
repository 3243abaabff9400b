/*
 * Shared fixtures for the SDK tests. One RSA key pair and self-signed certificate, made on the
 * first pfx call, back both the provider's PKCS#12 file and the CMS signatures handed back as the
 * service's answer. pfx must therefore run before esignSignature or xmlSignatureVerifies, which
 * read those static fields. A test builds a service on the pfx file, calls beginBehindLicence,
 * makes PDFs with pdfBase64 and builds a response from requestHashes through response and
 * esignSignature. It then checks what comes back with xmlSignatureVerifies, shown and
 * signedPdfVerifies. parse is the namespace-aware XML reader under the request checks.
 */
package com.zenmenex.eacore;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the tests share: the start behind the licence check, the provider's PKCS#12 key, PDFs, a
 * stand-in for the eSign service, and the checks of what the SDK gives back.
 */
public final class TestSupport {
    /**
     * PASSWORD protects both the key entry and the file pfx writes, and ALIAS names that entry.
     * SIP_ID goes to the licence check and to every service the tests build.
     */
    public static final String SIP_ID = "SIP001";
    public static final String PASSWORD = "secret";
    public static final String ALIAS = "provider";

    /**
     * Both stay null until the first pfx call and are then reused, so every keystore file and
     * every signature from esignSignature share one key and one certificate.
     */
    private static KeyPair keyPair;
    private static X509Certificate certificate;

    private TestSupport() {
    }

    /**
     * Runs the v1 or v2 licence check (which records the SIP ID whatever the file) and then marks
     * it as passed, from test code alone.
     */
    public static void beginBehindLicence(Class<?> licenseValidator) throws Exception {
        // A class whose full name contains "eamtwo" is called through validateLicence, and any
        // other through validateLicense. Both take a licence path and a SIP ID as strings.
        String method = licenseValidator.getName().contains("eamtwo") ? "validateLicence" : "validateLicense";
        // Static call, so the target is null. Its return value is ignored, and setVerified runs
        // after it so that the forced flag is the last write.
        licenseValidator.getMethod(method, String.class, String.class).invoke(null, "none.lics", SIP_ID);
        setVerified(licenseValidator, true);
    }

    /**
     * The target is null because isSignatureVerified is static. setAccessible lifts the access
     * check, so the field is written even if it isn't public.
     */
    public static void setVerified(Class<?> licenseValidator, boolean verified) throws Exception {
        Field field = licenseValidator.getDeclaredField("isSignatureVerified");
        field.setAccessible(true);
        field.setBoolean(null, verified);
    }

    /**
     * Writes a PKCS#12 file with a new RSA key and its self-signed certificate under ALIAS.
     */
    public static synchronized Path pfx(Path folder) throws Exception {
        // Runs on the first call only. It registers the Bouncy Castle provider and makes a
        // 2048-bit RSA pair and a certificate with serial 1, whose subject and issuer are both
        // CN=Test Provider. The certificate is valid from one day (86,400,000 ms) before now to
        // 365 days after. The method is synchronized, so parallel callers can't make two keys.
        if (keyPair == null) {
            Security.addProvider(new BouncyCastleProvider());
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
            X500Name name = new X500Name("CN=Test Provider");
            Date now = new Date();
            certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                    BigInteger.ONE, new Date(now.getTime() - 86400000L), new Date(now.getTime() + 86400000L * 365), name,
                    keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        }
        // Loading with null creates an empty in-memory store. It then holds only the key under
        // ALIAS, with the certificate as a one-element chain.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{certificate});
        // The file name is fixed, so a second call for the same folder overwrites provider.p12
        // with the same key.
        Path file = folder.resolve("provider.p12");
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            keyStore.store(out, PASSWORD.toCharArray());
        }
        return file;
    }

    /**
     * Builds a PDF with one "Page n" paragraph per page and returns it Base64 encoded; for pages =
     * 3 the pages read Page 1, Page 2 and Page 3. newPage is skipped before page 1 because open
     * already starts a page.
     */
    public static String pdfBase64(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int page = 1; page <= pages; page++) {
            if (page > 1) {
                document.newPage();
            }
            document.add(new Paragraph("Page " + page));
        }
        document.close();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * HexFormat.of() writes lowercase hex, two characters per byte, so the result is 64
     * characters. That is the form the text test compares with the request's InputHash values.
     */
    public static String sha256Hex(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
    }

    /**
     * The eSign service stand-in: a detached CMS signature (Base64) whose signed message digest is
     * the given SHA-256 hash.
     */
    public static String esignSignature(String hexHash) throws Exception {
        // The hash must be 32 bytes for SHA-256 to match the algorithm identifier the wrapped
        // calculator reports. It also needs pfx to have run, since the key and certificate are
        // read here.
        byte[] hash = HexFormat.of().parseHex(hexHash);
        DigestCalculatorProvider real = new JcaDigestCalculatorProviderBuilder().build();
        // Content written to the calculator is swallowed by the null stream, and getDigest returns
        // the given hash. The signed message-digest attribute is therefore exactly that hash,
        // whatever content is signed.
        DigestCalculatorProvider givenHash = algorithm -> new DigestCalculator() {
            private final DigestCalculator calculator = real.get(algorithm);

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return calculator.getAlgorithmIdentifier();
            }

            public OutputStream getOutputStream() {
                return OutputStream.nullOutputStream();
            }

            public byte[] getDigest() {
                return hash;
            }
        };
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer info is built over the pfx key and certificate, with the hash-injecting
        // provider in place of a real digest.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(givenHash)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), certificate));
        // The certificate goes into the CMS object, so a verifier can find the signer's key from
        // the signature alone.
        generator.addCertificates(new JcaCertStore(List.of(certificate)));
        // The content is an empty array and false keeps it out of the output, which makes the
        // signature detached and leaves only the injected hash to bind it to a document.
        return Base64.getEncoder().encodeToString(generator.generate(new CMSProcessableByteArray(new byte[0]), false).getEncoded());
    }

    /**
     * A response XML with one signature element a hash, in order, ids from 1.
     */
    public static String response(String root, String element, String txn, List<String> hashes) throws Exception {
        // Example: for root SignResp, element DocSignature, txn TXN1 and two hashes, the result is
        // <SignResp status="1" txn="TXN1"><Signatures><DocSignature
        // id="1">…</DocSignature><DocSignature id="2">…</DocSignature></Signatures></SignResp>.
        StringBuilder xml = new StringBuilder("<" + root + " status=\"1\" txn=\"" + txn + "\"><Signatures>");
        int id = 1;
        for (String hash : hashes) {
            xml.append("<").append(element).append(" id=\"").append(id++).append("\">")
                    .append(esignSignature(hash)).append("</").append(element).append(">");
        }
        return xml.append("</Signatures></").append(root).append(">").toString();
    }

    public static org.w3c.dom.Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS in xmlSignatureVerifies to
        // match the XML-DSig Signature element.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Whether the request's enveloped XML signature verifies with the provider's public key.
     */
    public static boolean xmlSignatureVerifies(String xml) throws Exception {
        org.w3c.dom.Document document = parse(xml);
        // Only the first Signature element is checked, against the public key of the pfx
        // certificate. validate checks the signature value and every reference digest.
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), signatures.item(0));
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
    }

    /**
     * The document hashes the request carries, in order.
     */
    public static List<String> requestHashes(String xml) throws Exception {
        List<String> hashes = new ArrayList<>();
        // getElementsByTagName returns matches in document order, so the list follows the items of
        // the request.
        NodeList inputs = parse(xml).getElementsByTagName("InputHash");
        for (int i = 0; i < inputs.getLength(); i++) {
            hashes.add(((Element) inputs.item(i)).getTextContent());
        }
        return hashes;
    }

    /**
     * Whether the page shows the signature box or a drawn image: a widget, or a form or image drawn
     * on the page.
     */
    public static boolean shown(PdfReader reader, int page) {
        // A plain page from pdfBase64 has neither annotations nor XObjects, which lets the
        // page-level test see an untouched page as not shown.
        return reader.getPageN(page).getAsArray(PdfName.ANNOTS) != null
                || reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT) != null;
    }

    /**
     * Whether every signature in the Base64 PDF checks out and the last covers the whole file.
     */
    public static boolean signedPdfVerifies(String base64Pdf) throws Exception {
        // The MIME decoder also accepts Base64 broken into lines, so either form of the returned
        // document decodes.
        PdfReader reader = new PdfReader(Base64.getMimeDecoder().decode(base64Pdf));
        AcroFields fields = reader.getAcroFields();
        List<String> names = fields.getSignedFieldNames();
        // An unsigned file gives false. Only the last signed field is checked for whole-file
        // coverage, because each earlier signature covers only the revision it signed. Every
        // signature's verify result is then ANDed in, with no early exit, so one failure makes the
        // whole result false.
        boolean verified = !names.isEmpty() && fields.signatureCoversWholeDocument(names.get(names.size() - 1));
        for (String name : names) {
            verified &= fields.verifySignature(name).verify();
        }
        return verified;
    }
}
