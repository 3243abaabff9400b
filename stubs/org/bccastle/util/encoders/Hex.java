/*
 * Stand-in for the renamed Bouncy Castle Hex encoder; toHexString is that of
 * org.bouncycastle.util.encoders.Hex.
 */
package org.bccastle.util.encoders;

public class Hex extends org.bouncycastle.util.encoders.Hex {
}
