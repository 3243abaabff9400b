/*
 * Stand-in for the maker's PDF core ExternalSignatureContainer: what makes the signature bytes
 * for a signature whose crypto is done outside the PDF core.
 */
package com.zenmenex.pdfcore.text.pdf.security;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import com.zenmenex.pdfcore.text.pdf.PdfDictionary;

public interface ExternalSignatureContainer {
    /**
     * The bytes to put into /Contents, given the bytes the signature covers.
     */
    byte[] sign(InputStream data) throws GeneralSecurityException;

    /**
     * Adds the container's entries (e.g. /Filter, /SubFilter) to the signature dictionary.
     */
    void modifySigningDictionary(PdfDictionary signDic);
}
