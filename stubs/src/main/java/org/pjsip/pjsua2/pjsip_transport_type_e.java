// Stand-in for the PJSIP pjsua2 Java binding (no native library): SIP transport types.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
    PJSIP_TRANSPORT_UDP
}
