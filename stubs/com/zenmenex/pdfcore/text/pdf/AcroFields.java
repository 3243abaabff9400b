/*
 * Stand-in for the maker's PDF core AcroFields: the signature fields of a read PDF; hands on to
 * OpenPDF's AcroFields.
 */
package com.zenmenex.pdfcore.text.pdf;

import java.util.List;

public class AcroFields {
    private final com.lowagie.text.pdf.AcroFields fields;

    AcroFields(com.lowagie.text.pdf.AcroFields fields) {
        this.fields = fields;
    }

    /**
     * The names of the signature fields that hold a signature, a prepared (blank) one included.
     */
    public List<String> getSignatureNames() {
        return fields.getSignedFieldNames();
    }
}
