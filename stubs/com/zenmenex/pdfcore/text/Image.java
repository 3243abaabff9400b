/*
 * Stand-in for the maker's PDF core Image: an image read from bytes (JPEG, PNG, GIF, ...) with
 * its size, position and scale; hands on to OpenPDF's Image.
 */
package com.zenmenex.pdfcore.text;

import java.io.IOException;

import com.lowagie.text.BadElementException;

public class Image {
    private final com.lowagie.text.Image image;

    private Image(com.lowagie.text.Image image) {
        this.image = image;
    }

    /**
     * Reads an image from its file bytes; bytes in no known image format throw.
     */
    public static Image getInstance(byte[] imageBytes) throws BadElementException, IOException {
        return new Image(com.lowagie.text.Image.getInstance(imageBytes));
    }

    public float getWidth() {
        return image.getWidth();
    }

    public float getHeight() {
        return image.getHeight();
    }

    public void setAbsolutePosition(float absoluteX, float absoluteY) {
        image.setAbsolutePosition(absoluteX, absoluteY);
    }

    public void scaleAbsolute(float newWidth, float newHeight) {
        image.scaleAbsolute(newWidth, newHeight);
    }

    /**
     * The OpenPDF image, for the other stand-ins that draw it.
     */
    public com.lowagie.text.Image getOpenPdfImage() {
        return image;
    }
}
