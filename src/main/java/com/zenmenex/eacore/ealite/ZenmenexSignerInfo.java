/*
 * Holds a signer's identity and KYC details and converts them to and from a base64-encoded
 * SignerInfo XML document. getSignerInfoXML builds a SignerInfo root carrying version, rkaName and
 * kycId, with one kycData child for the personal details. getSignerInfoXMLBase64 encodes that text
 * as UTF-8 and then base64. getSignerInfoObj reverses this by decoding, parsing and reading each
 * attribute by XPath, so the element and attribute names in both methods must stay in step. Each
 * conversion wraps any failure in a RuntimeException that keeps the original as its cause.
 */
package com.zenmenex.eacore.ealite;

import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ZenmenexSignerInfo {
    private String rkaName;
    private String kycId;
    private String englishName;
    private String arabicName;
    private String mobile;
    private String email;
    private String address;
    private String regionProvince;
    private String country;

    public String getRkaName() {
        return rkaName;
    }

    public void setRkaName(String rkaName) {
        this.rkaName = rkaName;
    }

    public String getKycId() {
        return kycId;
    }

    public void setKycId(String kycId) {
        this.kycId = kycId;
    }

    public String getEnglishName() {
        return englishName;
    }

    public void setEnglishName(String englishName) {
        this.englishName = englishName;
    }

    public String getArabicName() {
        return arabicName;
    }

    public void setArabicName(String arabicName) {
        this.arabicName = arabicName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRegionProvince() {
        return regionProvince;
    }

    public void setRegionProvince(String regionProvince) {
        this.regionProvince = regionProvince;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * getSignerInfoObj calls this with values in the same parameter order, so a change here must
     * be mirrored there.
     */
    public ZenmenexSignerInfo(String rkaName, String kycId, String englishName, String arabicName, String mobile, String email, String address, String regionProvince, String country) {
        this.rkaName = rkaName;
        this.kycId = kycId;
        this.englishName = englishName;
        this.arabicName = arabicName;
        this.mobile = mobile;
        this.email = email;
        this.address = address;
        this.regionProvince = regionProvince;
        this.country = country;
    }

    /**
     * Calls getSignerInfoXML, so a failure there arrives wrapped twice: once by that method, once
     * here.
     */
    public String getSignerInfoXMLBase64() throws Exception {
        try {
            // Convert the object to base64 encoded XML string
            return Base64.toBase64String(this.getSignerInfoXML().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            throw new RuntimeException("Error while base64 encoding signer info XML", ex);
        }
    }

    /**
     * Expects text produced by getSignerInfoXMLBase64. The version attribute is not read back.
     */
    public static ZenmenexSignerInfo getSignerInfoObj(String base64EncodedString) throws Exception {
        try {
            // Decode the Base64-encoded string
            byte[] decodedBytes = Base64.decode(base64EncodedString);

            // Convert the decoded bytes to a String (XML content)
            String xmlContent = new String(decodedBytes, StandardCharsets.UTF_8);

            // Convert the XML string to a Document
            Document doc = EaUtility.convertStringToDocument(xmlContent);

            XPath xpath = XPathFactory.newInstance().newXPath();

            // Read the signer attributes
            String englishName = EaUtility.GetXpathValue(xpath, "/SignerInfo/kycData/@englishName", doc);
            String arabicName = EaUtility.GetXpathValue(xpath, "/SignerInfo/kycData/@arabicName", doc);
            // regionProvince, mobile, email and address may be absent, because getSignerInfoXML
            // omits them when EaUtility.isVoid reports them void. Their values then depend on how
            // EaUtility.GetXpathValue treats a missing attribute.
            String regionProvince = EaUtility.GetXpathValue(xpath, "/SignerInfo/kycData/@regionProvince", doc);
            String mobile = EaUtility.GetXpathValue(xpath, "/SignerInfo/kycData/@mobile", doc);
            String country = EaUtility.GetXpathValue(xpath, "/SignerInfo/kycData/@country", doc);
            String email = EaUtility.GetXpathValue(xpath, "/SignerInfo/kycData/@email", doc);
            // rkaName and kycId are read from the root element, while every other value comes from
            // kycData.
            String rkaName = EaUtility.GetXpathValue(xpath, "/SignerInfo/@rkaName", doc);
            String kycId = EaUtility.GetXpathValue(xpath, "/SignerInfo/@kycId", doc);
            String address = EaUtility.GetXpathValue(xpath, "/SignerInfo/kycData/@address", doc);

            // Return ZenmenexSignerInfo object
            return new ZenmenexSignerInfo(rkaName, kycId, englishName, arabicName, mobile, email, address, regionProvince, country);

        } catch (Exception exception) {
            throw new RuntimeException("Error while parsing ZenmenexSignerInfo xml", exception);
        }
    }

    public String getSignerInfoXML() throws Exception {
        try {
            // Create a new DocumentBuilderFactory instance
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            // A new empty document is built per call, using the factory's default settings.
            Document document = documentBuilder.newDocument();

            // Create the root element "SignerInfo"
            Element signerInfo = document.createElement("SignerInfo");
            // The version is fixed at 1.00 and is not held in any field.
            signerInfo.setAttribute("version", "1.00");
            signerInfo.setAttribute("rkaName", this.rkaName);
            signerInfo.setAttribute("kycId", this.kycId);

            // Create the "kycData" element
            Element kycData = document.createElement("kycData");
            // englishName, arabicName and country are written without a void check, unlike the
            // optional attributes below.
            kycData.setAttribute("englishName", this.englishName);
            kycData.setAttribute("arabicName", this.arabicName);
            // Void optional values are left out entirely rather than written as empty attributes.
            // The parser reads these same attribute names.
            if (!EaUtility.isVoid(this.regionProvince)) {
                kycData.setAttribute("regionProvince", this.regionProvince);
            }
            kycData.setAttribute("country", this.country);
            if (!EaUtility.isVoid(this.mobile)) {
                kycData.setAttribute("mobile", this.mobile);
            }
            if (!EaUtility.isVoid(this.email)) {
                kycData.setAttribute("email", this.email);
            }
            if (!EaUtility.isVoid(this.address)) {
                kycData.setAttribute("address", this.address);
            }
            signerInfo.appendChild(kycData);

            // Append the "SignerInfo" to the document
            document.appendChild(signerInfo);

            // Convert the Document to a String and return it
            return EaUtility.convertDocumentToString(document, true);

        } catch (Exception e) {
            throw new RuntimeException("Error creating signer info XML", e);
        }
    }
}
