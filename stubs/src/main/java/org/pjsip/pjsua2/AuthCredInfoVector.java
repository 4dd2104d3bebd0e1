// Stand-in for the PJSIP pjsua2 Java binding (no native library): a list of credentials.
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo> {
}
