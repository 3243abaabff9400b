/*
 * Stand-in for the renamed Bouncy Castle SignerInformation; getSID and verify are Bouncy
 * Castle's own.
 */
package org.bccastle.cms;

public class SignerInformation extends org.bouncycastle.cms.SignerInformation {
    SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
        super(signer);
    }
}
