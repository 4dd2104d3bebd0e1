// Stand-in for the PJSIP pjsua2 Java binding (no native library): a media port.
package org.pjsip.pjsua2;

public class Media {
}
