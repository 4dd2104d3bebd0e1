// Stand-in for the PJSIP pjsua2 Java binding (no native library): transport settings.
package org.pjsip.pjsua2;

public class TransportConfig {
    long port;

    public void setPort(long port) {
        this.port = port;
    }
}
