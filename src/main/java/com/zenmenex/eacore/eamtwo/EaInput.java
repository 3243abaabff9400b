/*
 * Carries the settings for one signing item. Document items are built through Builder, whose
 * fields are all copied by the private constructor; transaction items come from the public
 * two-argument constructor, which sets only the text, docInfo and the transaction flag. Fields
 * left unset stay null, zero or false. The page-mode, coordinate and page-string fields are read
 * by CoordinateUtil to place the signature appearance.
 */
package com.zenmenex.eacore.eamtwo;

public class EaInput {
    private String docBase64;
    private String docInfo;
    private String docURL;
    private String signedBy;
    private String reason;
    private String location;
    private String appearanceContent;
    private float fontSize;
    private EaService.AppearanceRunDirection appearanceRunDirection;
    private String appearanceBackgroundImage;
    private EaService.SignatureAppearanceType appearanceType;
    private EaService.SignatureImagePosition signatureImagePosition;
    private boolean coSign;

    /**
     * Specify mode reads pageNumbers and PageLevel reads pageLevelCoordinates; coordinates, when
     * set, adds one fixed position on top of either.
     */
    private EaService.PageTobeSigned pageTobeSigned;
    private EaService.Coordinates coordinates;
    /**
     * Comma-separated page numbers without spaces, such as "1,3,5", read in Specify mode.
     */
    private String pageNumbers;
    /**
     * Entries like "first,topleft;3,25,100,145,160": a selector (first, last, all, odd, even or a
     * number), a comma, then a position name or four numbers.
     */
    private String pageLevelCoordinates;

    private EaService.QrCoordinates qrCoordinates;
    /**
     * Same entry format, parsed by CoordinateUtil.checkQrPageCoordinates; a bare four-number entry
     * falls back to page 1.
     */
    private String qrPageCoordinates;

    private String textData;
    /**
     * True for objects made by the transaction constructor; the Builder path leaves it false and
     * textData null.
     */
    private boolean isTxnSigning;

    /**
     * Puts transaction in textData and transactionInfo in docInfo; every document, page and
     * appearance field stays unset.
     */
    public EaInput(String transaction, String transactionInfo){
        this.textData = transaction;
        this.docInfo = transactionInfo;
        this.isTxnSigning = true;
    }

    /**
     * Each setter stores its value and returns the same builder, so calls chain in any order and a
     * later call overwrites an earlier one.
     */
    public static class Builder{
        private String docBase64;
        private String docInfo;
        private String docURL;
        private String signedBy;
        private String reason;
        private String location;
        private String appearanceContent;
        /**
         * Stays 0 when setFontSize is never called.
         */
        private float fontSize;
        private EaService.AppearanceRunDirection appearanceRunDirection;
        private String appearanceBackgroundImage;
        private EaService.SignatureAppearanceType appearanceType;
        private EaService.SignatureImagePosition signatureImagePosition;
        private boolean coSign;

        private EaService.PageTobeSigned pageTobeSigned;
        private EaService.Coordinates coordinates;
        private String pageNumbers;
        private String pageLevelCoordinates;

        private EaService.QrCoordinates qrCoordinates;
        private String qrPageCoordinates;

        public Builder setDocBase64(String docBase64) {
            this.docBase64 = docBase64;
            return this;
        }

        public Builder setDocInfo(String docInfo) {
            this.docInfo = docInfo;
            return this;
        }

        public Builder setDocURL(String docURL) {
            this.docURL = docURL;
            return this;
        }

        public Builder setSignedBy(String signedBy) {
            this.signedBy = signedBy;
            return this;
        }

        public Builder setReason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder setLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder setAppearanceContent(String appearanceContent) {
            this.appearanceContent = appearanceContent;
            return this;
        }

        public Builder setFontSize(float fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder setAppearanceRunDirection(EaService.AppearanceRunDirection appearanceRunDirection) {
            this.appearanceRunDirection = appearanceRunDirection;
            return this;
        }

        public Builder setAppearanceBackgroundImage(String appearanceBackgroundImage) {
            this.appearanceBackgroundImage = appearanceBackgroundImage;
            return this;
        }

        public Builder setAppearanceType(EaService.SignatureAppearanceType appearanceType) {
            this.appearanceType = appearanceType;
            return this;
        }

        public Builder setSignatureImagePosition(EaService.SignatureImagePosition signatureImagePosition) {
            this.signatureImagePosition = signatureImagePosition;
            return this;
        }

        public Builder setCoSign(boolean coSign) {
            this.coSign = coSign;
            return this;
        }

        public Builder setPageTobeSigned(EaService.PageTobeSigned pageTobeSigned) {
            this.pageTobeSigned = pageTobeSigned;
            return this;
        }

        public Builder setCoordinates(EaService.Coordinates coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        public Builder setPageNumbers(String pageNumbers) {
            this.pageNumbers = pageNumbers;
            return this;
        }

        public Builder setPageLevelCoordinates(String pageLevelCoordinates) {
            this.pageLevelCoordinates = pageLevelCoordinates;
            return this;
        }

        public Builder setQrCoordinates(EaService.QrCoordinates qrCoordinates) {
            this.qrCoordinates = qrCoordinates;
            return this;
        }

        public Builder setQrPageCoordinates(String qrPageCoordinates) {
            this.qrPageCoordinates = qrPageCoordinates;
            return this;
        }

        /**
         * Each call creates a new EaInput from the builder's current values, so one builder can
         * produce several items.
         */
        public EaInput build() {
            return new EaInput(this);
        }
    }

    /**
     * Copies all nineteen builder fields; textData and isTxnSigning are not in the builder and
     * keep their defaults. A field added to both classes must also be copied here, or its value
     * never reaches the built object.
     */
    private EaInput(Builder builder) {
        this.docBase64 = builder.docBase64;
        this.docInfo = builder.docInfo;
        this.docURL = builder.docURL;
        this.signedBy = builder.signedBy;
        this.reason = builder.reason;
        this.location = builder.location;
        this.appearanceContent = builder.appearanceContent;
        this.fontSize = builder.fontSize;
        this.appearanceRunDirection = builder.appearanceRunDirection;
        this.appearanceBackgroundImage = builder.appearanceBackgroundImage;
        this.appearanceType = builder.appearanceType;
        this.signatureImagePosition = builder.signatureImagePosition;
        this.coSign = builder.coSign;
        this.pageTobeSigned = builder.pageTobeSigned;
        this.coordinates = builder.coordinates;
        this.pageNumbers = builder.pageNumbers;
        this.pageLevelCoordinates = builder.pageLevelCoordinates;
        this.qrCoordinates = builder.qrCoordinates;
        this.qrPageCoordinates = builder.qrPageCoordinates;
    }

    public String getDocBase64() {
        return docBase64;
    }

    public String getDocInfo() {
        return docInfo;
    }

    public String getDocURL() { return docURL; }

    public String getSignedBy() {
        return signedBy;
    }

    public String getReason() {
        return reason;
    }

    public String getLocation() {
        return location;
    }

    public String getAppearanceContent() {
        return appearanceContent;
    }

    public float getFontSize() {
        return fontSize;
    }

    public EaService.AppearanceRunDirection getAppearanceRunDirection() {
        return appearanceRunDirection;
    }

    public String getAppearanceBackgroundImage() {
        return appearanceBackgroundImage;
    }

    public EaService.SignatureAppearanceType getAppearanceType() {
        return appearanceType;
    }

    public EaService.SignatureImagePosition getSignatureImagePosition() {
        return signatureImagePosition;
    }

    public boolean isCoSign() {
        return coSign;
    }

    /**
     * Null when the builder never set it, which makes
     * CoordinateUtil.getSignatureApperancePositions throw a RuntimeException.
     */
    public EaService.PageTobeSigned getPageTobeSigned() {
        return pageTobeSigned;
    }

    public EaService.Coordinates getCoordinates() {
        return coordinates;
    }

    public String getPageNumbers() {
        return pageNumbers;
    }

    public String getPageLevelCoordinates() {
        return pageLevelCoordinates;
    }

    public EaService.QrCoordinates getQrCoordiantes() {
        return qrCoordinates;
    }

    public String getQrPageCoordinates() {
        return qrPageCoordinates;
    }

    public String getTextData() {
        return textData;
    }

    /**
     * Separates transaction items, which carry textData, from Builder-made document items, whose
     * textData is null.
     */
    public boolean isTxnSigning() {
        return isTxnSigning;
    }
}
