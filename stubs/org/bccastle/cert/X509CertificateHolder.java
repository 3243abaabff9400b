/*
 * Stand-in for the renamed Bouncy Castle certificate holder: the Bouncy Castle holder under this
 * package's name, as the certificates of a CMSSignedData come out of its store.
 */
package org.bccastle.cert;

import org.bouncycastle.asn1.x509.Certificate;

public class X509CertificateHolder extends org.bouncycastle.cert.X509CertificateHolder {
    public X509CertificateHolder(Certificate certificate) {
        super(certificate);
    }
}
