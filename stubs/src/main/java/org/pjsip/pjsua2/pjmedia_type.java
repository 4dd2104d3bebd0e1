// Stand-in for the PJSIP pjsua2 Java binding (no native library): media types.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    PJMEDIA_TYPE_AUDIO
}
