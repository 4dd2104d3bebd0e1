// Stand-in for the PJSIP pjsua2 Java binding (no native library): media settings.
package org.pjsip.pjsua2;

public class MediaConfig {
    int sndAutoCloseTime;
    boolean noVad;

    public void setSndAutoCloseTime(int seconds) {
        sndAutoCloseTime = seconds;
    }

    public void setNoVad(boolean noVad) {
        this.noVad = noVad;
    }
}
