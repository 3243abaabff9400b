/*
 * Stand-in for the maker's PDF core ExternalBlankSignatureContainer: a container that names the
 * filter and subfilter and leaves /Contents empty, for a signature filled in later.
 */
package com.zenmenex.pdfcore.text.pdf.security;

import java.io.InputStream;

import com.lowagie.text.pdf.PdfName;
import com.zenmenex.pdfcore.text.pdf.PdfDictionary;

public class ExternalBlankSignatureContainer implements ExternalSignatureContainer {
    private final PdfName filter;
    private final PdfName subFilter;

    public ExternalBlankSignatureContainer(PdfName filter, PdfName subFilter) {
        this.filter = filter;
        this.subFilter = subFilter;
    }

    @Override
    public byte[] sign(InputStream data) {
        return new byte[0];
    }

    @Override
    public void modifySigningDictionary(PdfDictionary signDic) {
        signDic.put(PdfName.FILTER, filter);
        signDic.put(PdfName.SUBFILTER, subFilter);
    }
}
