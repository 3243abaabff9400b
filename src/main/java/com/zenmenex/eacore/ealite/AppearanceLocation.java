/*
 * Pairs the signature rectangles with the page numbers built by
 * CoordinateUtil.getSignatureApperancePositions. Both lists are stored and returned as the same
 * references, and their sizes need not match.
 */
package com.zenmenex.eacore.ealite;

import com.zenmenex.pdfcore.text.Rectangle;

import java.util.List;

public class AppearanceLocation {
    private final List<Rectangle> rects;
    private final List<Integer> pages;

    // Constructor
    public AppearanceLocation(List<Rectangle> rects, List<Integer> pages) {
        this.rects = rects;
        this.pages = pages;
    }

    public List<Rectangle> getRects() {
        return rects;
    }

    public List<Integer> getPages() {
        return pages;
    }
}
