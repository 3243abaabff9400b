/*
 * Stand-in for the renamed Bouncy Castle JcaSimpleSignerInfoVerifierBuilder; setProvider and
 * build are Bouncy Castle's own.
 */
package org.bccastle.cms.jcajce;

public class JcaSimpleSignerInfoVerifierBuilder extends org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder {
}
