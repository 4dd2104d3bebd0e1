// Stand-in for the PJSIP pjsua2 Java binding (no native library): account settings.
package org.pjsip.pjsua2;

public class AccountConfig {
    String idUri;
    private final AccountSipConfig sipConfig = new AccountSipConfig();

    public void setIdUri(String idUri) {
        this.idUri = idUri;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }
}
