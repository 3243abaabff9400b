/*
 * Stand-in for the maker's PDF core Rectangle: a box given by its lower-left and upper-right
 * corners; hands on to OpenPDF's Rectangle.
 */
package com.zenmenex.pdfcore.text;

public class Rectangle extends com.lowagie.text.Rectangle {
    public Rectangle(float llx, float lly, float urx, float ury) {
        super(llx, lly, urx, ury);
    }
}
