/*
 * Stand-in for the maker's PDF core PdfSignatureAppearance: the look, place and dictionary of one
 * deferred signature, and the prepared file; hands on to OpenPDF's PdfSignatureAppearance.
 */
package com.zenmenex.pdfcore.text.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.zenmenex.pdfcore.text.Font;
import com.zenmenex.pdfcore.text.Image;
import com.zenmenex.pdfcore.text.Rectangle;

public class PdfSignatureAppearance {
    public static final int NOT_CERTIFIED = com.lowagie.text.pdf.PdfSignatureAppearance.NOT_CERTIFIED;

    /**
     * What the signature box shows; with none set it shows the text only.
     */
    public enum RenderingMode {
        /** The image only. */
        GRAPHIC,
        /** The image on the left, the text on the right. */
        GRAPHIC_AND_DESCRIPTION,
        /** The text on the left, the image on the right. */
        GRAPHIC_AND_DESCRIPTION_RIGHT_OF_TEXT
    }

    private static final float MARGIN = 2;

    private final com.lowagie.text.pdf.PdfSignatureAppearance appearance;
    private final com.lowagie.text.pdf.PdfStamper stamper;
    private final ByteArrayOutputStream sigout;
    private final OutputStream out;
    private String signerName;
    private RenderingMode renderingMode;
    private List<Integer> pages = List.of();
    private List<Rectangle> rects = List.of();

    PdfSignatureAppearance(com.lowagie.text.pdf.PdfStamper stamper, ByteArrayOutputStream sigout,
            OutputStream out) {
        this.appearance = stamper.getSignatureAppearance();
        this.stamper = stamper;
        this.sigout = sigout;
        this.out = out;
    }

    public void setSignDate(Calendar signDate) {
        appearance.setSignDate(signDate);
    }

    public void setLayer2Font(Font layer2Font) {
        appearance.setLayer2Font(layer2Font);
    }

    /**
     * The signer's name, written as /Name in the signature dictionary.
     */
    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public void setReason(String reason) {
        appearance.setReason(reason);
    }

    public void setLocation(String location) {
        appearance.setLocation(location);
    }

    public void setLayer2Text(String text) {
        appearance.setLayer2Text(text);
    }

    public void setRunDirection(int runDirection) {
        appearance.setRunDirection(runDirection);
    }

    public void setAcro6Layers(boolean acro6Layers) {
        appearance.setAcro6Layers(acro6Layers);
    }

    public void setRenderingMode(RenderingMode renderingMode) {
        this.renderingMode = renderingMode;
        if (renderingMode == RenderingMode.GRAPHIC) {
            appearance.setRender(com.lowagie.text.pdf.PdfSignatureAppearance.SignatureRenderGraphic);
        } else if (renderingMode == RenderingMode.GRAPHIC_AND_DESCRIPTION) {
            appearance.setRender(com.lowagie.text.pdf.PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
        }
    }

    public void setSignatureGraphic(Image signatureGraphic) {
        appearance.setSignatureGraphic(signatureGraphic.getOpenPdfImage());
    }

    public void setCertificationLevel(int certificationLevel) {
        appearance.setCertificationLevel(certificationLevel);
    }

    /**
     * One signature field, fieldName, shown on every page listed: page i in rect i, the last rect
     * serving the pages beyond the rects. With no page (or no rect) the field is invisible.
     */
    public void setVisibleSignature(List<Integer> pages, String fieldName, List<Rectangle> rects) {
        if (pages.isEmpty() || rects.isEmpty()) {
            appearance.setFieldNameForInvisibleSignatures(fieldName);
        } else {
            appearance.setVisibleSignature(rects.get(0), pages.get(0), fieldName);
        }
        this.pages = pages;
        this.rects = rects;
    }

    /**
     * Every byte of the prepared file except the /Contents hole: what the signature covers.
     */
    public InputStream getRangeStream() {
        return appearance.getRangeStream();
    }

    /**
     * The prepared file, the /Contents hole included.
     */
    public ByteArrayOutputStream getSigout() {
        return sigout;
    }

    /**
     * Finishes the look and the signature dictionary (whose filter the container has set) and
     * writes everything but /Contents, for which contentsSize bytes of the file are kept. For
     * MakeSignature.
     */
    public void preClose(PdfDictionary cryptoDictionary, int contentsSize) throws IOException, DocumentException {
        cryptoDictionary.put(com.lowagie.text.pdf.PdfName.TYPE, com.lowagie.text.pdf.PdfName.SIG);
        if (signerName != null) {
            cryptoDictionary.put(com.lowagie.text.pdf.PdfName.NAME, new PdfString(signerName, PdfObject.TEXT_UNICODE));
        }
        if (appearance.getReason() != null) {
            cryptoDictionary.put(com.lowagie.text.pdf.PdfName.REASON,
                    new PdfString(appearance.getReason(), PdfObject.TEXT_UNICODE));
        }
        if (appearance.getLocation() != null) {
            cryptoDictionary.put(com.lowagie.text.pdf.PdfName.LOCATION,
                    new PdfString(appearance.getLocation(), PdfObject.TEXT_UNICODE));
        }
        cryptoDictionary.put(com.lowagie.text.pdf.PdfName.M, new PdfDate(appearance.getSignDateNullSafe()));
        appearance.setCryptoDictionary(cryptoDictionary);

        if (!appearance.isInvisible()) {
            if (renderingMode == RenderingMode.GRAPHIC_AND_DESCRIPTION_RIGHT_OF_TEXT) {
                drawTextLeftOfGraphic();
            }
            showOnOtherPages();
        }

        Map<com.lowagie.text.pdf.PdfName, Integer> exclusionSizes = new HashMap<>();
        exclusionSizes.put(com.lowagie.text.pdf.PdfName.CONTENTS, contentsSize);
        appearance.preClose(exclusionSizes);
    }

    /**
     * Puts contents into the /Contents hole, hex-encoded, and writes the finished file to the
     * stamper's stream. For MakeSignature.
     */
    public void close(byte[] contents) throws IOException, DocumentException {
        com.lowagie.text.pdf.PdfDictionary update = new com.lowagie.text.pdf.PdfDictionary();
        update.put(com.lowagie.text.pdf.PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
        appearance.close(update);
        sigout.writeTo(out);
    }

    /**
     * Layer 2 for GRAPHIC_AND_DESCRIPTION_RIGHT_OF_TEXT, which OpenPDF has not: the text in the
     * left half, the image fitted into the right half.
     */
    private void drawTextLeftOfGraphic() throws DocumentException {
        com.lowagie.text.Rectangle box = appearance.getRect();
        float half = box.getWidth() / 2;
        PdfTemplate layer2 = appearance.getLayer(2);

        String text = appearance.getLayer2Text();
        com.lowagie.text.Font font = appearance.getLayer2Font();
        float size = font.getSize();
        if (size <= 0) {
            com.lowagie.text.Rectangle textBox = new com.lowagie.text.Rectangle(half - 2 * MARGIN,
                    box.getHeight() - 2 * MARGIN);
            size = com.lowagie.text.pdf.PdfSignatureAppearance.fitText(font, text, textBox, 12,
                    appearance.getRunDirection());
            font = new com.lowagie.text.Font(font.getBaseFont(), size, font.getStyle(), font.getColor());
        }
        ColumnText column = new ColumnText(layer2);
        column.setRunDirection(appearance.getRunDirection());
        column.setSimpleColumn(new Phrase(text, font), MARGIN, MARGIN, half - MARGIN, box.getHeight() - MARGIN,
                size, Element.ALIGN_LEFT);
        column.go();

        com.lowagie.text.Image image = appearance.getSignatureGraphic();
        float scale = Math.min((half - 2 * MARGIN) / image.getScaledWidth(),
                (box.getHeight() - 2 * MARGIN) / image.getScaledHeight());
        float width = image.getScaledWidth() * scale;
        float height = image.getScaledHeight() * scale;
        layer2.addImage(image, width, 0, 0, height, half + (half - width) / 2, (box.getHeight() - height) / 2);
    }

    /**
     * OpenPDF gives the field one widget, on the first page; each other page listed gets the same
     * appearance drawn in its rect.
     */
    private void showOnOtherPages() throws DocumentException {
        PdfTemplate shown = appearance.getAppearance();
        Rectangle first = rects.get(0);
        for (int i = 1; i < pages.size(); i++) {
            Rectangle rect = rects.get(Math.min(i, rects.size() - 1));
            stamper.getOverContent(pages.get(i)).addTemplate(shown, rect.getWidth() / first.getWidth(), 0, 0,
                    rect.getHeight() / first.getHeight(), rect.getLeft(), rect.getBottom());
        }
    }
}
