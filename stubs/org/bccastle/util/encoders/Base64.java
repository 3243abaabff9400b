/*
 * Stand-in for the renamed Bouncy Castle Base64 encoder; decode, encode and toBase64String are
 * those of org.bouncycastle.util.encoders.Base64. Only the licence check, left as it stands, still
 * uses it.
 */
package org.bccastle.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
