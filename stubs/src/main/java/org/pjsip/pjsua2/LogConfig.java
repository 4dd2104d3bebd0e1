// Stand-in for the PJSIP pjsua2 Java binding (no native library): logging settings.
package org.pjsip.pjsua2;

public class LogConfig {
    long level, consoleLevel;

    public void setLevel(long level) {
        this.level = level;
    }

    public void setConsoleLevel(long consoleLevel) {
        this.consoleLevel = consoleLevel;
    }
}
