// Stand-in for the PJSIP pjsua2 Java binding (no native library): an audio port of the conference bridge; startTransmit/stopTransmit connect it to other ports.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

public class AudioMedia extends Media {
    final Set<AudioMedia> sinks = new HashSet<AudioMedia>();
    float rxLevel = 1f, txLevel = 1f;

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void adjustRxLevel(float level) {
        rxLevel = level;
    }

    public void adjustTxLevel(float level) {
        txLevel = level;
    }

    public void startTransmit(AudioMedia sink) {
        sinks.add(sink);
    }

    public void stopTransmit(AudioMedia sink) {
        sinks.remove(sink);
    }
}
