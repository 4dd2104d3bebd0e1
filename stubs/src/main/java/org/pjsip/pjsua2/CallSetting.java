// Stand-in for the PJSIP pjsua2 Java binding (no native library): per-call media settings.
package org.pjsip.pjsua2;

public class CallSetting {
    long audioCount = 1, videoCount, flag;

    public void setAudioCount(long audioCount) {
        this.audioCount = audioCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }
}
