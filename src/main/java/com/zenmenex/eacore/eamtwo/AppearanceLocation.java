/*
 * Holds, by reference, the rectangle list and page-number list built by
 * CoordinateUtil.getSignatureApperancePositions, and returns them through plain getters.
 */
package com.zenmenex.eacore.eamtwo;

import com.zenmenex.pdfcore.text.Rectangle;

import java.util.List;

public class AppearanceLocation {
    private final List<Rectangle> rects;
    private final List<Integer> pages;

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
