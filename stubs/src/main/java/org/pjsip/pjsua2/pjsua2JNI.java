// Stand-in for the PJSIP pjsua2 Java binding (no native library): status codes.
package org.pjsip.pjsua2;

public class pjsua2JNI {
    public static int PJ_SUCCESS_get() {
        return 0;
    }
}
