// Stand-in for the PJSIP pjsua2 Java binding (no native library): the argument of Call.onCallState.
package org.pjsip.pjsua2;

public class OnCallStateParam {
}
