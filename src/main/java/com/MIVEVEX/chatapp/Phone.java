/*
 * Wraps a pjsua2 SIP stack so a subclass can place one outgoing audio call and react when it
 * connects or ends. The constructor starts the stack at once. It creates and initializes the
 * endpoint, binds a UDP transport, starts the library and creates one account with digest
 * credentials. State becomes STARTED only when every one of those steps succeeds. dial() restarts
 * the stack when state is STOPPED, then builds a Call subclass whose callbacks drive
 * onConnect/onDisconnect and wire the call's audio to the sound devices. setMuted, setSpeakerPhone
 * and hangup act on that current call, and stop() tears everything down and sets state back to
 * STOPPED.
 */
package com.MIVEVEX.chatapp;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_cred_data_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua2JNI;
import org.pjsip.pjsua2.pjsua_call_media_status;

/**
 * Extend this class to make your phone happen
 */
public abstract class Phone {
    private static final String THIS_FILE = "com.mivevex.phone";
    private static final String TAG = "SIP-Phone";
    private static String SIP_USERNAME = "android";
    private static String SIP_PASSWORD = "YOUR_SIP_PASSWORD";
    private static String SIP_DOMAIN = "sip-gateway.example";
    private static String SIP_PREFIX = "APP";
    private static String AUTH_REALM = "*";
    private static String SIP_USER_AGENT = "Example-Mobile/Android";
    /**
     * Read only inside startPhone(), which first runs from the constructor, so a change made after
     * construction takes effect only when dial() restarts a STOPPED phone.
     */
    public int logLevel = 5;
    private static long UDP_BIND_PORT = 6066L;

    public abstract void onReady();
    /**
     * Called from the call's state callback when the invite reaches PJSIP_INV_STATE_CONFIRMED.
     */
    public abstract void onConnect();
    /**
     * Called from the call's state callback after the call object is hung up on
     * PJSIP_INV_STATE_DISCONNECTED.
     */
    public abstract void onDisconnect();

    private int[] acc_id = new int[1];
    private Context context;
    private AudioManager audioManager = null;
    private enum State {
        STOPPED,
        STARTED,
        STARTING
    }
    /**
     * Starts as STOPPED, becomes STARTED at the end of a fully successful startPhone(), and
     * returns to STOPPED when stop() completes; dial() uses STOPPED as its cue to restart.
     */
    private State state = State.STOPPED;

    private String fullName = "";
    private String callerID = "";
    
    public LogConfig logConfig;
    public MediaConfig mediaConfig;
    public EpConfig epConfig;
    public TransportConfig transportConfig;
    /**
     * The config objects are kept in public fields after startup; callOpParam in particular is
     * reused by hangup() for the call made by the last dial().
     */
    public AccountConfig accountConfig;
    public AuthCredInfo authCredInfo;
    public CallInfo currentCallInfo;
    public CallOpParam callOpParam;

    private Endpoint endpoint;
    private Account account;
    private Call call;
    private int status;
    
    /**
     * Any startup failure is only logged, and state stays STOPPED, so the first dial() tries to
     * start again.
     */
    public Phone(Context _context, String name, String callerId) {
        context = _context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        fullName = name;
        callerID = callerId;
        startPhone();
    }

    private void startPhone() {
        if(state == State.STARTED) {
            Log.e(TAG, "Phone is already started");
        } else if(state == State.STARTING) {
            Log.e(TAG, "Phone is already starting");
        } 
                
        // Initializing library
        try {
            // libCreate() must precede libInit(); libRegisterThread lets the thread running this
            // constructor call into the native library under the name TAG.
            endpoint = new Endpoint();
            endpoint.libCreate();
            endpoint.libRegisterThread(TAG);

            // Init Endpoint Configuration
            epConfig = new EpConfig();
            // Set Log Config
            logConfig = new LogConfig();
            logConfig.setLevel(logLevel);
            logConfig.setConsoleLevel(logLevel);

            epConfig.setLogConfig(logConfig);

            // Set Media Config
            mediaConfig = new MediaConfig();
            // In pjsua a value of -1 turns off closing the idle sound device, so audio devices
            // stay open between calls; setNoVad(true) turns off voice activity detection.
            mediaConfig.setSndAutoCloseTime(-1);
            mediaConfig.setNoVad(true);
            epConfig.setMedConfig(mediaConfig);

            // The steps run in this order: libInit with the configs, then the UDP transport, then
            // libStart, and only after that the account.
            endpoint.libInit(epConfig);

            // Set up UDP Transport
            transportConfig = new TransportConfig();
            transportConfig.setPort(UDP_BIND_PORT);

            status = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig);

            // On failure the partly built stack is torn down through stop(), which also sets state
            // to STOPPED, so a later dial() starts from scratch.
            if (status != pjsua2JNI.PJ_SUCCESS_get()) {
                this.stop();
                Log.e(TAG, "Unable to create UDP Transport");
                return;
            }
            
            // Start pjsua library
            endpoint.libStart();
            
            // Config Phone Account
            accountConfig = new AccountConfig();
            // Builds a display-name ID URI; for example fullName "Ann" and callerID "1001" give
            // "\"Ann\" <sip:1001@" + SIP_DOMAIN + ">".
            accountConfig.setIdUri("\"" + fullName + "\" <sip:" + callerID + "@" + SIP_DOMAIN + ">");

            // Setup authentication
            authCredInfo = new AuthCredInfo();
            authCredInfo.setRealm(AUTH_REALM);
            authCredInfo.setScheme("Digest");
            authCredInfo.setUsername(SIP_USERNAME);
            authCredInfo.setData(SIP_PASSWORD);
            // Marks the credential data as a plain-text password for Digest authentication; the
            // credential is then appended to the account's SIP auth list.
            authCredInfo.setDataType(pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD.swigValue());            
            accountConfig.getSipConfig().getAuthCreds().add(authCredInfo);
            
            // Create Account
            account = new Account();
            account.create(accountConfig);
        } catch (Exception e) {
            this.stop();
            Log.e(TAG, e.getMessage());
            return;
        }
        
        state = State.STARTED;
    }
    
    /**
     * Returns true as soon as makeCall accepts the request; connection is reported later through
     * onConnect. On any exception the whole stack is stopped and false is returned.
     */
    public boolean dial(String name, String extension) {
        if (state == State.STOPPED) {
            startPhone();
        } 

        try {
            // Dialling an outgoing call
            CallSetting callSetting = new CallSetting();
            // Requests one audio stream, no video and no special call flags.
            callSetting.setAudioCount(1);
            callSetting.setVideoCount(0);
            callSetting.setFlag(0);
            
            callOpParam = new CallOpParam(true);
            callOpParam.setOpt(callSetting);
            // Anonymous Call subclass so pjsua callbacks for this call reach the phone's abstract
            // hooks and audio wiring.
            call = new Call(account) {
                @Override
                public void onCallState(OnCallStateParam arg0) {
                    try {
                        CallInfo ci = getInfo();
                        Log.e(TAG, "onCallState " + ci.getLastReason());

                        if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                            onConnect();
                        } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                            hangup(null);
                            onDisconnect();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
                
                @Override
                public void onCallMediaState(OnCallMediaStateParam prm) {
                    try {
                        currentCallInfo = getInfo();
                        // Media index i is a long for getMedia() but must be cast to int to index
                        // the media info vector; the two views are walked in step.
                        for (long i = 0; i < currentCallInfo.getMedia().size(); i++) {
                            Media media = getMedia(i);
                            CallMediaInfo cmi = currentCallInfo.getMedia().get((int) i);
                            // Only active audio streams that have a media object are wired; other
                            // media types or inactive streams are skipped.
                            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && media != null &&
                                cmi.getStatus()==pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) 
                            {
                                AudioMedia audioMedia = AudioMedia.typecastFromMedia(media);
                                AudDevManager mgr = endpoint.audDevManager();
                                // A level of 1.0 leaves the signal unchanged, so 1.5 makes both
                                // received and sent audio 50% louder.
                                audioMedia.adjustRxLevel((float)1.5);
                                audioMedia.adjustTxLevel((float)1.5);
                                // Connect the call audio media to sound device
                                audioMedia.startTransmit(mgr.getPlaybackDevMedia());                                
                                mgr.getCaptureDevMedia().startTransmit(audioMedia);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            };
            // Dial target is built as "<sip:" + SIP_PREFIX + "-" + name + "-" + extension + "@" +
            // SIP_DOMAIN + ">", so name "sales" and extension "200" give the user part
            // SIP_PREFIX-sales-200.
            call.makeCall(String.format("<sip:%s-%s-%s@%s>", SIP_PREFIX, name, extension, SIP_DOMAIN), callOpParam);
            return true;
        } catch (Exception e) {
            this.stop();
            Log.e(TAG, e.getMessage());
            return false;
        }
    }

    public void setSpeakerPhone(boolean onOff) {      
        try {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (onOff) {
                audioManager.setSpeakerphoneOn(true);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * true stops the capture device transmitting into each active audio stream, false restarts it.
     * With no call, or if call info cannot be read, the exception is caught and nothing changes;
     * failures on a single stream are ignored.
     */
    public void setMuted(boolean onOff) {
        CallInfo ci;
        try {
            ci = this.call.getInfo();
        } catch (Exception e) {
            return;
        }
        for (long i = 0; i < ci.getMedia().size(); i++) {
            Media media = this.call.getMedia(i);
            CallMediaInfo cmi = ci.getMedia().get((int) i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && media != null &&
                cmi.getStatus()==pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) 
            {
                AudioMedia audioMedia = AudioMedia.typecastFromMedia(media);
                try {
                    // Connect or disconnect the capture device from the call audio media
                    AudDevManager mgr = endpoint.audDevManager();
                    if(onOff) {
                        mgr.getCaptureDevMedia().stopTransmit(audioMedia);
                    } else {
                        mgr.getCaptureDevMedia().startTransmit(audioMedia);
                    }
                }
                catch (Exception e) {

                }
            }
        }
    }
    
    /**
     * Turns the speakerphone off before hanging up, and reuses the CallOpParam built by the last
     * dial(); any failure, such as no call, is only logged.
     */
    public void hangup() {
        try {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            call.hangup(callOpParam);
        } catch (Exception e) {
            Log.e(TAG, "Hangup? "+e.getMessage());
        }
    }
    
    /**
     * The account, when one was created, is deleted before the library is destroyed, and the
     * endpoint is deleted last. Any other exception skips the remaining steps and leaves state
     * unchanged.
     */
    public void stop() {
        try {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);  

            // We're done with the call, hang it up (a call that has already ended is only logged)
            if (call != null) hangup();

            // Delete resources, objects created under account like buddies
            if (account != null) account.delete();

            // Destroy library
            endpoint.libDestroy();
            endpoint.delete();  
            
            // Reached only when every teardown step above succeeded.
            state = State.STOPPED;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
