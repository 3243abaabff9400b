/*
 * Carries one document's signing request: the base64 document, signer details, page selection and
 * appearance settings. CoordinateUtil and EaService's request generation read these through
 * getters. Each public signing constructor fixes a page-selection mode and delegates to the
 * protected constructor, which assigns all of those fields. The text constructor instead sets only
 * textData and the transaction-signing flag. No setters exist, so an instance keeps the values it
 * was built with.
 */
package com.zenmenex.eacore.ealite;

import com.zenmenex.eacore.ealite.EaService.AppearanceRunDirection;
import com.zenmenex.eacore.ealite.EaService.Coordinates;
import com.zenmenex.eacore.ealite.EaService.PageTobeSigned;
import com.zenmenex.eacore.ealite.EaService.SignatureAppearanceType;
import com.zenmenex.eacore.ealite.EaService.SignatureImagePosition;

public class EaInput {
    private String docBase64;
    private String signedBy;
    private String location;
    private String reason;
    private AppearanceRunDirection appearanceRunDirection;
    private boolean coSign;
    private PageTobeSigned pageTobeSigned;
    /**
     * When non-null, this adds exactly one rectangle in every mode.
     */
    private Coordinates coordinates;
    /**
     * Read only when pageTobeSigned is Specify.
     */
    private String pageNumbers;
    /**
     * Read only when pageTobeSigned is PageLevel.
     */
    private String pageLevelCoordinates;
    private String appearanceBackgroundImage;
    private String appearanceContent;
    private SignatureAppearanceType appearanceType;
    private float fontSize;
    private SignatureImagePosition signatureImagePosition;
    private String textData;
    /**
     * True only for instances built by the text constructor.
     */
    private boolean isTxnSigning;

    // Constructor for a predefined page selection
    public EaInput(String docBase64, String signedBy, String location, String reason, boolean coSign,
                   PageTobeSigned pageTobeSigned, Coordinates coordinates, AppearanceRunDirection appearanceRunDirection,
                   SignatureAppearanceType signatureAppearanceType, String appearanceBackgroundImage,
                   String appearanceContent, float fontSize, SignatureImagePosition signatureImagePosition) {
        // Puts signedBy after location and reason to match the protected constructor's parameter
        // order. It passes empty page-number and page-level strings, which CoordinateUtil does not
        // read in the keyword modes.
        this(docBase64, location, reason, signedBy, coSign, pageTobeSigned, coordinates, "", "", appearanceRunDirection,
                signatureAppearanceType, appearanceBackgroundImage, appearanceContent, fontSize, signatureImagePosition);
    }

    // Constructor for user-provided page numbers
    public EaInput(String docBase64, String signedBy, String location, String reason, boolean coSign,
                   Coordinates coordinates, String pageNumber, AppearanceRunDirection appearanceRunDirection,
                   SignatureAppearanceType signatureAppearanceType, String appearanceBackgroundImage,
                   String appearanceContent, float fontSize, SignatureImagePosition signatureImagePosition) {
        // Fixes the mode to Specify. pageNumber must be comma-separated integers without spaces,
        // such as "1,3,7", because CoordinateUtil parses each piece as is.
        this(docBase64, location, reason, signedBy, coSign, PageTobeSigned.Specify, coordinates, pageNumber, "",
                appearanceRunDirection, signatureAppearanceType, appearanceBackgroundImage, appearanceContent, fontSize,
                signatureImagePosition);
    }

    /**
     * pageLevelCoordinates takes entries like "first,topleft;3,10,20,30,40". The selector may be
     * first, last, all, odd, even or a page number, and the position may be a keyword or four
     * numbers.
     */
    public EaInput(String docBase64, String signedBy, String location, String reason, boolean coSign,
                   String pageLevelCoordinates, AppearanceRunDirection appearanceRunDirection,
                   SignatureAppearanceType signatureAppearanceType, String appearanceBackgroundImage,
                   String appearanceContent, float fontSize, SignatureImagePosition signatureImagePosition) {
        // Coordinates are null, so only the entries in pageLevelCoordinates produce rectangles.
        this(docBase64, location, reason, signedBy, coSign, PageTobeSigned.PageLevel, null, "", pageLevelCoordinates,
                appearanceRunDirection, signatureAppearanceType, appearanceBackgroundImage, appearanceContent, fontSize,
                signatureImagePosition);
    }

    // Constructor for Text data
    public EaInput(String text) {
        // Every other field keeps its default: null references, false for coSign and 0 for
        // fontSize. pageTobeSigned is left null, so passing this instance to
        // CoordinateUtil.getSignatureApperancePositions fails.
        this.textData = text;
        this.isTxnSigning = true;
    }

    /**
     * Parameters run location, reason, signedBy, unlike the public constructors' signedBy,
     * location, reason, so every caller must pass them in this order. textData and isTxnSigning
     * are left at their defaults.
     */
    protected EaInput(String docBase64, String location, String reason, String signedBy, boolean coSign, PageTobeSigned pageTobeSigned,
                      Coordinates coordinates, String pageNumbers, String pageLevelCoordinates,
                      AppearanceRunDirection appearanceRunDirection, SignatureAppearanceType appearanceType,
                      String appearanceBackgroundImage, String appearanceContent, float fontSize,
                      SignatureImagePosition signatureImagePosition) {

        this.coSign = coSign;
        this.coordinates = coordinates;
        this.docBase64 = docBase64;
        this.location = location;
        this.pageTobeSigned = pageTobeSigned;
        this.pageLevelCoordinates = pageLevelCoordinates;
        this.pageNumbers = pageNumbers;
        this.reason = reason;
        this.signedBy = signedBy;
        this.appearanceRunDirection = appearanceRunDirection;
        this.appearanceBackgroundImage = appearanceBackgroundImage;
        this.appearanceType = appearanceType;
        this.appearanceContent = appearanceContent;
        this.fontSize = fontSize;
        this.signatureImagePosition = signatureImagePosition;
    }

    public AppearanceRunDirection getAppearanceRunDirection() {
        return appearanceRunDirection;
    }

    public String getDocBase64() {
        return docBase64;
    }

    public String getSignedBy() {
        return signedBy;
    }

    public String getLocation() {
        return location;
    }

    public String getReason() {
        return reason;
    }

    public boolean isCoSign() {
        return coSign;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public String getPageNumbers() {
        return pageNumbers;
    }

    public String getPageLevelCoordinates() {
        return pageLevelCoordinates;
    }

    public PageTobeSigned getPageTobeSigned() {
        return pageTobeSigned;
    }

    public String getAppearanceBackgroundImage() {
        return appearanceBackgroundImage;
    }

    public SignatureAppearanceType getAppearanceType() {
        return appearanceType;
    }

    public String getAppearanceContent() {
        return appearanceContent;
    }

    public float getFontSize() {
        return fontSize;
    }

    public SignatureImagePosition getSignatureImagePosition() {
        return signatureImagePosition;
    }

    public String getTextData() {
        return textData;
    }

    public boolean isTxnSigning() {
        return isTxnSigning;
    }
}
