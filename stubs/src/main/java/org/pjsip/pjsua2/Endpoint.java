// Stand-in for the PJSIP pjsua2 Java binding (no native library): the library's lifecycle (create, init, transports, start, destroy) and its sound devices.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Endpoint {
    private static final int NONE = 0, CREATED = 1, INITIALISED = 2, STARTED = 3;
    /** The endpoint whose library is running; accounts and calls live in it. */
    static Endpoint current;

    private int stage = NONE;
    private int transports;
    private EpConfig config;
    private final AudDevManager audDevManager = new AudDevManager();
    final Set<Call> calls = new HashSet<Call>();

    public void libCreate() {
        if (stage != NONE) {
            throw new IllegalStateException("library already created");
        }
        stage = CREATED;
        current = this;
    }

    public void libRegisterThread(String name) {
        require(CREATED);
    }

    public void libInit(EpConfig epConfig) {
        if (stage != CREATED) {
            throw new IllegalStateException("libInit needs a created library that is not initialised yet");
        }
        config = epConfig;
        stage = INITIALISED;
    }

    /** Returns the id of the new transport: 0 for the first one. */
    public int transportCreate(pjsip_transport_type_e type, TransportConfig transportConfig) {
        require(INITIALISED);
        return transports++;
    }

    public void libStart() {
        require(INITIALISED);
        stage = STARTED;
    }

    public AudDevManager audDevManager() {
        require(INITIALISED);
        return audDevManager;
    }

    /** Ends the calls still up, then shuts the library down. */
    public void libDestroy() {
        for (Call call : new ArrayList<Call>(calls)) {
            call.end("Normal call clearing");
        }
        stage = NONE;
        transports = 0;
        if (current == this) {
            current = null;
        }
    }

    public void delete() {
        if (stage != NONE) {
            libDestroy();
        }
    }

    private void require(int needed) {
        if (stage < needed) {
            throw new IllegalStateException("pjsua2 library not " + (needed == CREATED ? "created" : "initialised"));
        }
    }

    static Endpoint started() {
        if (current == null || current.stage != STARTED) {
            throw new IllegalStateException("pjsua2 library not started");
        }
        return current;
    }
}
