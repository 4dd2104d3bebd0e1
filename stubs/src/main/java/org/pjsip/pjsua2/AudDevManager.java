// Stand-in for the PJSIP pjsua2 Java binding (no native library): the sound device manager (its playback and capture ports).
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia playback = new AudioMedia(), capture = new AudioMedia();

    public AudioMedia getPlaybackDevMedia() {
        return playback;
    }

    public AudioMedia getCaptureDevMedia() {
        return capture;
    }
}
