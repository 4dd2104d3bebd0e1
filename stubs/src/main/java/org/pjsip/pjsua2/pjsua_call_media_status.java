// Stand-in for the PJSIP pjsua2 Java binding (no native library): the status of a call's media.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    PJSUA_CALL_MEDIA_NONE, PJSUA_CALL_MEDIA_ACTIVE
}
