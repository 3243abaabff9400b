/*
 * Holds the qrCords string list and the pages integer list exactly as passed in, and both getters
 * return those same list references.
 */
package com.zenmenex.eacore.eamtwo;

import java.util.List;

public class QrCodeAppearanceLocation {
    private final List<String> qrCords;
    private final List<Integer> pages;

    public QrCodeAppearanceLocation(List<String> qrCords, List<Integer> pages) {
        this.qrCords = qrCords;
        this.pages = pages;
    }

    public List<String> getQrCords() {
        return qrCords;
    }

    public List<Integer> getPages() {
        return pages;
    }
}
