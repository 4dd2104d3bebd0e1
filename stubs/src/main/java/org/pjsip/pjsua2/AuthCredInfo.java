// Stand-in for the PJSIP pjsua2 Java binding (no native library): one authentication credential.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    String realm, scheme, username, data;
    int dataType;

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
}
