// Stand-in for the PJSIP pjsua2 Java binding (no native library): one call. makeCall rings the far end, which answers a moment later on the main thread (CALLING, EARLY, CONFIRMED, then an active audio stream unless the call's settings ask for none); hangup or libDestroy ends it (DISCONNECTED).
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

public class Call {
    private final Account account;
    private Endpoint endpoint;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String lastReason = "";
    /** The call's audio port while its media is active. */
    private AudioMedia audio;

    public Call(Account account) {
        this.account = account;
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public CallInfo getInfo() {
        return new CallInfo(state, lastReason, audio != null);
    }

    public Media getMedia(long index) {
        return index == 0 ? audio : null;
    }

    public void makeCall(String dstUri, CallOpParam prm) {
        if (account == null || !account.isValid()) {
            throw new IllegalStateException("account not created");
        }
        if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            throw new IllegalStateException("call already made");
        }
        if (dstUri == null || !dstUri.contains("sip:")) {
            throw new IllegalArgumentException("invalid destination URI: " + dstUri);
        }
        endpoint = Endpoint.started();
        endpoint.calls.add(this);
        final boolean withAudio = prm == null || prm.opt.audioCount > 0;
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, "");
        // The far end's replies arrive later; a hangup meanwhile leaves them unanswered.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                    setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, "Ringing");
                }
                if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
                    audio = withAudio ? new AudioMedia() : null;
                    setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, "OK");
                    if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                        onCallMediaState(new OnCallMediaStateParam());
                    }
                }
            }
        });
    }

    /** Ends the call; a call that was never made or has already ended is left as it is. */
    public void hangup(CallOpParam prm) {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            end(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? "Normal call clearing" : "Request Terminated");
        }
    }

    void end(String reason) {
        endpoint.calls.remove(this);
        if (audio != null) {
            endpoint.audDevManager().getCaptureDevMedia().stopTransmit(audio);
            audio = null;
        }
        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, reason);
    }

    private void setState(pjsip_inv_state newState, String reason) {
        state = newState;
        lastReason = reason;
        onCallState(new OnCallStateParam());
    }
}
