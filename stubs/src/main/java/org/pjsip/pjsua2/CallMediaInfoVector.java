// Stand-in for the PJSIP pjsua2 Java binding (no native library): a list of media infos.
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {
}
