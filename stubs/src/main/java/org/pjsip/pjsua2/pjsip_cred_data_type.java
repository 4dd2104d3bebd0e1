// Stand-in for the PJSIP pjsua2 Java binding (no native library): credential data types.
package org.pjsip.pjsua2;

public enum pjsip_cred_data_type {
    PJSIP_CRED_DATA_PLAIN_PASSWD;

    public int swigValue() {
        return ordinal();
    }
}
