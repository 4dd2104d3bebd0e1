// Stand-in for the PJSIP pjsua2 Java binding (no native library): the parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
    public CallOpParam(boolean useDefaultCallSetting) {
    }
}
