/*
 * Stand-in for the renamed Bouncy Castle SignerInformationStore: the signers of a CMSSignedData.
 */
package org.bccastle.cms;

import java.util.ArrayList;
import java.util.Collection;

public class SignerInformationStore {
    private final Collection<SignerInformation> signers = new ArrayList<>();

    SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
        for (org.bouncycastle.cms.SignerInformation signer : store.getSigners()) {
            signers.add(new SignerInformation(signer));
        }
    }

    public Collection<SignerInformation> getSigners() {
        return signers;
    }
}
