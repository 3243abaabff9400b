/*
 * Stand-in for the renamed Bouncy Castle CMSProcessableByteArray: the signed content of a
 * detached CMS signature.
 */
package org.bccastle.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray {
    public CMSProcessableByteArray(byte[] bytes) {
        super(bytes);
    }
}
