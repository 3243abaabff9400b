/*
 * Stand-in for the renamed Bouncy Castle CMSSignedData: parses a CMS signature through
 * org.bouncycastle.cms.CMSSignedData and hands out its signers and certificates as this package's
 * types.
 */
package org.bccastle.cms;

import java.util.ArrayList;
import java.util.List;

import org.bccastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Store;

public class CMSSignedData {
    private final org.bouncycastle.cms.CMSSignedData signedData;

    public CMSSignedData(CMSProcessableByteArray signedContent, byte[] sigBlock) throws CMSException {
        signedData = new org.bouncycastle.cms.CMSSignedData(signedContent, sigBlock);
    }

    public SignerInformationStore getSignerInfos() {
        return new SignerInformationStore(signedData.getSignerInfos());
    }

    public Store<X509CertificateHolder> getCertificates() {
        List<X509CertificateHolder> certificates = new ArrayList<>();
        for (org.bouncycastle.cert.X509CertificateHolder holder : signedData.getCertificates().getMatches(null)) {
            certificates.add(new X509CertificateHolder(holder.toASN1Structure()));
        }
        return new CollectionStore<>(certificates);
    }
}
