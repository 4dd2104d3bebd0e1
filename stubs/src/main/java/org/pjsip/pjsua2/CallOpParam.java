// Stand-in for the PJSIP pjsua2 Java binding (no native library): the parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
    /** The call's media settings: one audio stream unless set otherwise. */
    CallSetting opt = new CallSetting();

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setOpt(CallSetting opt) {
        this.opt = opt;
    }
}
