/*
 * Stand-in for the renamed Bouncy Castle JCE provider that the SDK was built against. It is a
 * provider named "BCC" that serves every algorithm of the real Bouncy Castle provider. Only the
 * licence check, left as it stands, still uses it; the rest of the SDK uses Bouncy Castle itself.
 */
package org.bccastle.jce.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BCCastleProvider extends Provider {
    public BCCastleProvider() {
        super("BCC", "1.0", "Bouncy Castle algorithms under the name BCC");
        putAll(new BouncyCastleProvider());
    }
}
