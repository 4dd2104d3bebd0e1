// Stand-in for the PJSIP pjsua2 Java binding (no native library): a SIP account of the running library.
package org.pjsip.pjsua2;

public class Account {
    private boolean valid;
    String idUri;

    public void create(AccountConfig accountConfig) {
        Endpoint.started();
        if (accountConfig.idUri == null || !accountConfig.idUri.contains("sip:")) {
            throw new IllegalArgumentException("invalid account URI: " + accountConfig.idUri);
        }
        idUri = accountConfig.idUri;
        valid = true;
    }

    public void delete() {
        valid = false;
    }

    boolean isValid() {
        return valid;
    }
}
