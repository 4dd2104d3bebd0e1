// Stand-in for the PJSIP pjsua2 Java binding (no native library): endpoint settings.
package org.pjsip.pjsua2;

public class EpConfig {
    LogConfig logConfig = new LogConfig();
    MediaConfig medConfig = new MediaConfig();

    public void setLogConfig(LogConfig logConfig) {
        this.logConfig = logConfig;
    }

    public void setMedConfig(MediaConfig medConfig) {
        this.medConfig = medConfig;
    }
}
