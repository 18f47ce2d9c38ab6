/*
 * Bridges a player's analytics export to a monitoring agent (MonitorAgent). When the player
 * signals that a packet is ready, the nested listener pulls it as a JSON array of events keyed by
 * "t" and turns them into session calls on the agent under a stream handle. enableVOVMXAdapter
 * logs in with the static configuration and attaches the listener, which starts a heartbeat timer
 * that reports progress every REPORT_INTERVAL milliseconds while playback runs.
 * disableVOVMXAdapter drains the last packet, frees the handle and logs out, so enable must come
 * before disable. The event parser, the heartbeat and the public report methods share the stream
 * handle, the end cause and the per-session counters, and one static lock serialises attach,
 * detach and packet parsing.
 */
package com.telvinex.VOVMXLibrary;

import android.app.Application;
import android.os.AsyncTask;

import com.verimatrix.vdc.Monitor.AppStatus;
import com.verimatrix.vdc.Monitor.AreaType;
import com.verimatrix.vdc.Monitor.DeliveryType;
import com.verimatrix.vdc.Monitor.EndCause;
import com.verimatrix.vdc.Monitor.GenericAttributeKey;
import com.verimatrix.vdc.Monitor.IdentifiedType;
import com.verimatrix.vdc.Monitor.LoadErrorType;
import com.verimatrix.vdc.Monitor.LoginAttribute;
import com.verimatrix.vdc.Monitor.MediaType;
import com.verimatrix.vdc.Monitor.PlaybackErrorType;
import com.verimatrix.vdc.Monitor.StartCause;
import com.verimatrix.vdc.Monitor.Status;
import com.verimatrix.vdc.Monitor.StreamFunction;
import com.verimatrix.vdc.Monitor.StreamType;
import com.verimatrix.vdc.MonitorAgent;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPAnalyticsExportListener;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPUtils.voLog;

import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VOVMXAdapter {

    /**
     * Static, so the monitor agent is initialised at most once per process, by whichever adapter
     * is constructed first.
     */
    static private boolean isInit;
    private VOCommonPlayer mPlayer = null;
    /**
     * Integer.MIN_VALUE marks "no session": it is set here, after a "stop" event and in destroy,
     * and both the heartbeat and destroy test for it. The public report methods pass whatever
     * value is current, including this marker.
     */
    private int streamHandle = Integer.MIN_VALUE;
    private voVMXAnalyticsExportListener mAnalyticsExportListener;
    /**
     * End cause used by the next "stop" event; stop(cause) or an "end" event changes it, and each
     * "stop" event resets it to TERMINATED_BY_USER.
     */
    private EndCause mEndCause = EndCause.TERMINATED_BY_USER;
    /**
     * Static, so every adapter instance shares one lock; it is reentrant, so destroy can parse a
     * packet while disable already holds it.
     */
    private static ReentrantLock mLock;

    /**
     * Shared by all adapters and read at each enableVOVMXAdapter login, so settings must be
     * changed before enabling.
     */
    public static VOVMXConfiguration configuration;
    /**
     * Maps the "cat" field of a "playing" event to a stream type, e.g. "av" to AUDIO_VIDEO; any
     * other value gives null.
     */
    private static Map<String, StreamType> streamTypeMap;

    static {
        streamTypeMap = new HashMap<String, StreamType>();
        streamTypeMap.put("aud", StreamType.AUDIO);
        streamTypeMap.put("vid", StreamType.VIDEO);
        streamTypeMap.put("av", StreamType.AUDIO_VIDEO);
        configuration = new VOVMXConfiguration();
        isInit = false;
        mLock = new ReentrantLock();
    }

    /**
     * Each adapter gets its own listener, but only the first adapter runs the agent's init.
     */
    public VOVMXAdapter(Application application)
    {
        super();
        if (!isInit) {
            MonitorAgent.getInstance().init(application);
            isInit = true;
        }
        mAnalyticsExportListener =  new voVMXAnalyticsExportListener();
    }

    /**
     * Logs in with the configuration's attributes before export is switched on, then hands the
     * player to the listener, whose setPlayer starts the heartbeat timer. Holding the lock keeps a
     * packet from being parsed while the listener is only half attached.
     */
    public void enableVOVMXAdapter(VOCommonPlayer player){
        mLock.lock();

        MonitorAgent.getInstance().login(configuration.getAttributes());

        mPlayer = player;
        mPlayer.enableAnalyticsExport(true);
        mAnalyticsExportListener.setPlayer(player);
        mPlayer.setAnalyticsExportListener(mAnalyticsExportListener);
        mLock.unlock();
    }

    /**
     * The order matters: destroy stops the heartbeat, parses the player's last packet and frees
     * any open stream handle while the player is still attached. Only after that is export
     * switched off and the agent logged out. Requires a prior enableVOVMXAdapter, since mPlayer is
     * dereferenced.
     */
    public void disableVOVMXAdapter(){
        mLock.lock();
        mAnalyticsExportListener.destroy();
        mPlayer.enableAnalyticsExport(false);
        mPlayer.setAnalyticsExportListener(null);
        mPlayer = null;

        MonitorAgent.getInstance().logout();
        mLock.unlock();
    }

    /**
     * Like the other report methods below, this forwards to the agent under the current stream
     * handle and maps the returned Status through translateReturnCode.
     */
    public VO_OSMP_RETURN_CODE genericAttributesChange(Map<GenericAttributeKey, String> genericAttributes)
    {
        return translateReturnCode(MonitorAgent.getInstance().genericAttributesChangeWithStreamHandle(streamHandle, genericAttributes));
    }

    public VO_OSMP_RETURN_CODE playbackConsumptionMethodChange(long timestamp, String method)
    {
        return translateReturnCode(MonitorAgent.getInstance().playbackConsumptionMethodChangeWithStreamHandle(streamHandle, timestamp, method));
    }

    public VO_OSMP_RETURN_CODE playbackMetadataChange(long timestamp, Map<String, String> metadata){
        return translateReturnCode(MonitorAgent.getInstance().playbackMetadataChange(streamHandle, timestamp, metadata));
    }

    /**
     * Not tied to a stream handle; the agent reports application state directly.
     */
    public VO_OSMP_RETURN_CODE applicationStatus(AreaType appType, AppStatus status, int reportCode){
        return translateReturnCode(MonitorAgent.getInstance().applicationStatus(appType, status, reportCode));
    }

    public String encode(String text){
        return MonitorAgent.getInstance().encode(text);
    }

    /**
     * Records the cause so that the "stop" event the player exports afterwards reports it, unless
     * that event's "cat" is "end". The return value reflects only the stop request.
     */
    public VO_OSMP_RETURN_CODE stop(EndCause cause){
        mEndCause = cause;
        return translateReturnCode(MonitorAgent.getInstance().playbackStopRequestedWithStreamHandle(streamHandle));
    }

    /**
     * OK maps to VO_OSMP_ERR_NONE, NO_COMMS to VO_OSMP_ERR_STATUS, and every other Status to
     * VO_OSMP_ERR_UNKNOWN.
     */
    private VO_OSMP_RETURN_CODE translateReturnCode(Status status) {
        switch (status) {
            case OK:
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            case NO_COMMS:
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
            default:
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN;
        }
    }

    // Internal Class
    public static class VOVMXConfiguration {
        /**
         * The fields are static, so every instance and every with-call writes the same shared
         * settings; the with-methods return this only to allow chaining.
         */
        private static Object APP_ID = "DefaultAppID";
        private static Object VMX_OPERATOR_CODE = "12345";
        private static Object MIRIMON_URL = "http://monitor.example";
        private static Object SUBSCRIBER_ID = "DefaultSubsID";
        private static Object USER_ID = "DefaultUser";
        private static Object USER_TYPE = null;
        /**
         * Read when setPlayer schedules the heartbeat, so a change affects only timers started
         * afterwards; the heartbeat also divides frame drops by it.
         */
        public static long REPORT_INTERVAL = 1000;

        public VOVMXConfiguration withAppID(Object appID) {
            APP_ID = appID;
            return this;
        }

        public VOVMXConfiguration withGDOperatorCode(Object operatorCode) {
            VMX_OPERATOR_CODE = operatorCode;
            return this;
        }

        public VOVMXConfiguration withMirimonUrl(Object mirimonUrl) {
            MIRIMON_URL = mirimonUrl;
            return this;
        }

        public VOVMXConfiguration withSubscriberID(Object subscriberId) {
            SUBSCRIBER_ID = subscriberId;
            return this;
        }

        public VOVMXConfiguration withUserID(Object userId) {
            USER_ID = userId;
            return this;
        }

        public VOVMXConfiguration withUserType(Object userType) {
            USER_TYPE = userType;
            return this;
        }

        /**
         * Clamps the interval to at least 1000 ms: 500 becomes 1000, while 5000 stays 5000. The
         * floor keeps the integer REPORT_INTERVAL / 1000 used by the heartbeat at one or more,
         * e.g. 1500 gives 1.
         */
        public void setReportInterval(long reportInterval) {
            REPORT_INTERVAL = Math.max(1000, reportInterval);
        }

        /**
         * Builds a fresh map from the current static values on each call; USER_TYPE is added only
         * when it is set, so a null user type is left out rather than sent.
         */
        Map<LoginAttribute, Object> getAttributes() {
            Map<LoginAttribute, Object> attributes = new HashMap<LoginAttribute, Object>();
            attributes.put(LoginAttribute.APP_ID, APP_ID);
            attributes.put(LoginAttribute.GD_OPERATOR_CODE, VMX_OPERATOR_CODE);
            attributes.put(LoginAttribute.MIRIMON_URL, MIRIMON_URL);
            attributes.put(LoginAttribute.SUBSCRIBER_ID, SUBSCRIBER_ID);
            attributes.put(LoginAttribute.USER_ID, USER_ID);

            if (USER_TYPE != null) {
                attributes.put(LoginAttribute.USER_TYPE, USER_TYPE);
            }
            return attributes;
        }
    }

    /**
     * Holds all per-session state; as an inner class it reads and writes the adapter's
     * streamHandle and mEndCause directly.
     */
    private class voVMXAnalyticsExportListener implements VOOSMPAnalyticsExportListener {
        private static final String TAG = "@@@APPAnalyticsExport";

        private VOCommonPlayer commonPlayer = null;
        /**
         * Created anew by each setPlayer and cancelled in destroy.
         */
        private Timer m_heartbeatTimer;
        /**
         * Set by "pause", "seek" and "suspend", and cleared by the next "playing" or by "stop";
         * the heartbeat reports the playing flag as its negation.
         */
        private boolean isPaused = false;
        private boolean isLiveStreaming = false;
        /**
         * startCnt and playingCnt count events in the current session, so only the first "start"
         * and the first "playing" send start reports; "stop" zeroes both.
         */
        private int startCnt = 0;
        private int playingCnt = 0;
        private String openUri = "";
        /**
         * vbr and abr come from "sbr" events, and ibr from "pbr" or "hlsmedia". The heartbeat
         * divides all three by 1000, e.g. 128000 becomes 128.
         */
        private int vbr = 0;
        private int abr = 0;
        private int ibr = 0;
        private int fr = 0;
        /**
         * Atomic because the parser increments it while the heartbeat reads and zeroes it from the
         * Timer's thread.
         */
        private final AtomicInteger frDrp = new AtomicInteger();
        /**
         * Distance behind the maximum position, measured at the first "start"; a live resume later
         * compares against it to decide whether playback is back at the live edge.
         */
        private long offset = 0;
        private int width = 0;
        private int height = 0;
        /**
         * Used by the start reports until an "audlang" event replaces it.
         */
        private String audioLang = "en";
        private long playbackRequestedTs = 0;
        private StreamType streamType = StreamType.AUDIO_VIDEO;
        /**
         * Set at the first "start"; an "open" passes the value left from the previous session, or
         * UNKNOWN before any "start".
         */
        private MediaType mediaType = MediaType.UNKNOWN;

        voVMXAnalyticsExportListener() {
        }

        /**
         * The timer fires at once and then every REPORT_INTERVAL ms; the task returns early until
         * a session has a handle and has reached "playing".
         */
        void setPlayer(VOCommonPlayer player) {
            commonPlayer = player;
            m_heartbeatTimer = new Timer();
            m_heartbeatTimer.schedule(new heartbeatTask(), 0, VOVMXConfiguration.REPORT_INTERVAL);
        }

        /**
         * Called by the player when a packet is ready; the packet is pulled and parsed under the
         * shared lock, so parsing cannot overlap enable or disable. A packet that is not a JSON
         * array is logged and dropped.
         */
        public void onVOAnalyticsEvent(){
            try
            {
                mLock.lock();
                if (null != commonPlayer)
                {
                    String result = commonPlayer.getAnalyticsExportPacket();
                    voLog.i(TAG, "[APP]Analytics Export Packet: " + result);
                    try {
                        JSONArray jArray = new JSONArray(result);
                        parseAnalyticsExport(jArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Walks the events in order: "open" gets a handle and requests playback, "start" and the
         * first "playing" report loading and start, pause, seek, resume and "stop" follow, and the
         * other events update counters or report errors. A JSONException, such as from a missing
         * field, ends the walk, so later events in that packet are skipped. Each call passes the
         * current time minus the event's "ts", e.g. 250 for an event stamped 250 ms before
         * parsing.
         */
        private void parseAnalyticsExport(JSONArray jArray) {

            Status ret;
            Map<GenericAttributeKey, String> genericAttributes = new HashMap<GenericAttributeKey, String>();
            // This one fixed generic attribute goes with every playback request and every
            // data-load start.
            genericAttributes.put(GenericAttributeKey.KEY_0, "GENERIC_ATTRIBUTE_1");

            try {
                JSONObject jObject = null;
                for (int i = 0; i < jArray.length(); i++) {
                    jObject = jArray.getJSONObject(i);
                    String t = jObject.getString("t");
                    if (t.equals("open")) {
                        // Each "open" starts a new session under a fresh handle, and the later
                        // calls in this session use that handle.
                        streamHandle = MonitorAgent.getInstance().getStreamHandle(StreamFunction.DOWNLOAD_AND_PLAYBACK);
                        ret = MonitorAgent.getInstance().applicationStatus(AreaType.EPG, AppStatus.ACTIVE, 200, System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                        openUri = jObject.getString("uri");
                        streamType = StreamType.AUDIO_VIDEO;
                        ret = MonitorAgent.getInstance().playbackRequestWithStreamHandle(IdentifiedType.URL, openUri, streamHandle, DeliveryType.STREAM, mediaType, streamType, StartCause.APP_USER_INPUT, openUri, "", genericAttributes, new HashMap<>(), System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                        // Bitrates are cleared so the heartbeat does not send the previous
                        // stream's values.
                        vbr = 0;
                        abr = 0;
                    } else if (t.equals("open_fin")) {
                    } else if (t.equals("start")) {
                        // Only the first "start" of a session measures live state and offset; e.g.
                        // a maximum position of 60000 with a position of 50000 gives an offset of
                        // 10000.
                        if (startCnt == 0) {
                            isLiveStreaming = commonPlayer.isLiveStreaming();
                            offset = commonPlayer.getMaxPosition() - commonPlayer.getPosition();
                            mediaType = isLiveStreaming ? MediaType.LINEAR_CHANNEL : MediaType.ON_DEMAND;

                            if (mediaType == MediaType.ON_DEMAND) {
                                // Host resolution runs off the calling thread; its result is
                                // reported later through sendDataLoadServerResult, with this
                                // event's "ts".
                                new GetIpAddressTask().execute(openUri, jObject.getLong("ts"));
                            }

                            // Skipped when no "open" has set a URI on this listener.
                            if (!openUri.equals("")) {
                                ret = MonitorAgent.getInstance().dataLoadStartingWithStreamHandle(IdentifiedType.URL, openUri, streamHandle, mediaType, openUri, genericAttributes, System.currentTimeMillis() - jObject.getLong("ts"));
                                checkRet(ret);
                            }
                        }
                        startCnt++;
                    } else if (t.equals("playing")) {
                        // Updated on every "playing", so the resume and start reports use the
                        // latest category.
                        streamType = streamTypeMap.get(jObject.getString("cat"));

                        /* Resuming after a pause, seek or suspend */
                        if (isPaused) {
                            isPaused = false;
                            /* Live: close the old session and report a new one under a fresh stream handle */
                            if (isLiveStreaming) {
                                ret = MonitorAgent.getInstance().playbackStoppedWithStreamHandle(streamHandle, commonPlayer.getUTCPosition(), EndCause.TERMINATED_BY_APP, System.currentTimeMillis() - jObject.getLong("ts"));
                                checkRet(ret);
                                streamHandle = MonitorAgent.getInstance().getStreamHandle(StreamFunction.DOWNLOAD_AND_PLAYBACK);
                                // Read once so the video and audio start reports carry the same
                                // position.
                                long tmpPosition = commonPlayer.getUTCPosition();
                                // A gap within 5000 of the offset taken at start counts as the
                                // live edge: with an offset of 10000, a gap of 14000 reports
                                // LINEAR_CHANNEL and a gap of 20000 reports NETWORK_PVR.
                                ret = MonitorAgent.getInstance().playbackRequestWithStreamHandle(IdentifiedType.URL, openUri, streamHandle, DeliveryType.STREAM, commonPlayer.getMaxPosition() - commonPlayer.getPosition() <= offset + 5000 ? MediaType.LINEAR_CHANNEL : MediaType.NETWORK_PVR, streamType, StartCause.APP_USER_INPUT, openUri, "", genericAttributes, new HashMap<>(), System.currentTimeMillis() - jObject.getLong("ts"));
                                checkRet(ret);
                                if (streamType == StreamType.AUDIO_VIDEO || streamType == StreamType.VIDEO) {
                                    ret = MonitorAgent.getInstance().playbackStartedVideoWithStreamHandle(streamHandle, tmpPosition, width, height, System.currentTimeMillis() - jObject.getLong("ts"));
                                    checkRet(ret);
                                }
                                if (streamType == StreamType.AUDIO_VIDEO || streamType == StreamType.AUDIO) {
                                    ret = MonitorAgent.getInstance().playbackStartedAudioWithStreamHandle(streamHandle, tmpPosition, audioLang, System.currentTimeMillis() - jObject.getLong("ts"));
                                    checkRet(ret);
                                }
                            } else {
                                // A non-live resume reports the event's "ps" position, while the
                                // per-track resumes below use the player's current position.
                                ret = MonitorAgent.getInstance().playbackResumedWithStreamHandle(streamHandle, jObject.getLong("ps"), System.currentTimeMillis() - jObject.getLong("ts"));
                                checkRet(ret);
                                long tmpPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();
                                if (streamType == StreamType.AUDIO_VIDEO || streamType == StreamType.VIDEO) {
                                    ret = MonitorAgent.getInstance().playbackResumedVideoWithStreamHandle(streamHandle, tmpPosition, System.currentTimeMillis() - jObject.getLong("ts"));
                                    checkRet(ret);
                                }
                                if (streamType == StreamType.AUDIO_VIDEO || streamType == StreamType.AUDIO) {
                                    ret = MonitorAgent.getInstance().playbackResumedAudioWithStreamHandle(streamHandle, tmpPosition, System.currentTimeMillis() - jObject.getLong("ts"));
                                    checkRet(ret);
                                }
                            }
                        }

                        // On the first "playing" of a session, reports readiness and start with
                        // the width, height and language gathered so far; later "playing" events
                        // skip this block.
                        if (playingCnt == 0) {
                            ret = MonitorAgent.getInstance().contentReadyToPlayWithStreamHandle(streamHandle, 0, System.currentTimeMillis() - jObject.getLong("ts"));
                            checkRet(ret);
                            long tmpPosition = isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition();
                            if (streamType == StreamType.AUDIO_VIDEO || streamType == StreamType.VIDEO) {
                                ret = MonitorAgent.getInstance().playbackStartedVideoWithStreamHandle(streamHandle, tmpPosition, width, height, System.currentTimeMillis() - jObject.getLong("ts"));
                                checkRet(ret);
                            }
                            if (streamType == StreamType.AUDIO_VIDEO || streamType == StreamType.AUDIO) {
                                ret = MonitorAgent.getInstance().playbackStartedAudioWithStreamHandle(streamHandle, tmpPosition, audioLang, System.currentTimeMillis() - jObject.getLong("ts"));
                                checkRet(ret);
                            }
                        }

                        playingCnt++;
                    } else if (t.equals("seek")) {
                        /* Send pause event first, if it is already paused, send seek event */
                        if (!isPaused) {
                            isPaused = true;
                            // For live streams both positions come from the player's UTC clock;
                            // otherwise they come from the event's "ps" and its target "tps".
                            ret = MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : jObject.getLong("ps"), System.currentTimeMillis() - jObject.getLong("ts"));
                            checkRet(ret);
                            ret = MonitorAgent.getInstance().playbackSeekWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : jObject.getLong("tps"), System.currentTimeMillis() - jObject.getLong("ts"));
                            checkRet(ret);
                        } else {
                            ret = MonitorAgent.getInstance().playbackSeekWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : jObject.getLong("tps"), System.currentTimeMillis() - jObject.getLong("ts"));
                            checkRet(ret);
                        }
                    } else if (t.equals("pause")) {
                        isPaused = true;
                        ret = MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : jObject.getLong("ps"), System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                    } else if (t.equals("stop")) {
                        // A "cat" of "end" forces END_OF_ASSET. Otherwise mEndCause applies, which
                        // an earlier "end" event or stop(cause) may have set.
                        ret = MonitorAgent.getInstance().playbackStoppedWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : jObject.getLong("ps"), jObject.getString("cat").equals("end") ? EndCause.END_OF_ASSET : mEndCause, System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                        // Resets per-session state so the next "open" starts counting from zero;
                        // the handle marker also stops the heartbeat and keeps destroy from
                        // freeing the handle.
                        startCnt = 0;
                        playingCnt = 0;
                        isPaused = false;
                        offset = 0;
                        mEndCause = EndCause.TERMINATED_BY_USER;
                        streamHandle = Integer.MIN_VALUE;
                        // Matches the ACTIVE status sent at "open".
                        ret = MonitorAgent.getInstance().applicationStatus(AreaType.EPG, AppStatus.INACTIVE, 200, System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                    } else if (t.equals("end")) {
                        // Only records the cause; the report goes out with the following "stop".
                        mEndCause = EndCause.END_OF_ASSET;
                    } else if (t.equals("buffer")) {
                        // Rebuffering is reported as a data underrun at position 0.
                        ret = MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, LoadErrorType.DATA_UNDERRUN, 0, System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                    } else if (t.equals("fail")) {
                    } else if (t.equals("suspend")) {
                        isPaused = true;
                        ret = MonitorAgent.getInstance().playbackPausedWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : jObject.getLong("ps"), System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                    } else if (t.equals("wakeup")) {
                    } else if (t.equals("coderr")) {
                        ret = MonitorAgent.getInstance().playbackErrorReportWithStreamHandle(streamHandle, 0, streamType, PlaybackErrorType.FRAME_ERROR, 1);
                        checkRet(ret);
                    } else if (t.equals("sfr")) {
                        fr = jObject.getInt("fps");
                    } else if (t.equals("frdrp")) {
                        // Counted toward the heartbeat's frame rate and also reported right away
                        // as one frame loss.
                        frDrp.incrementAndGet();
                        ret = MonitorAgent.getInstance().playbackErrorReportWithStreamHandle(streamHandle, 0, streamType, PlaybackErrorType.FRAME_LOSS, 1);
                        checkRet(ret);
                    } else if (t.equals("pbr")) {
                        ibr = jObject.getInt("br");
                    } else if (t.equals("vidres")) {
                        int w = jObject.getInt("w");
                        int h = jObject.getInt("h");
                        // Only real changes are stored and reported, and the reports wait until
                        // playback has started; before that, the values feed the start reports.
                        if (w != width || h != height) {
                            width = w;
                            height = h;
                            if (playingCnt != 0) {
                                ret = MonitorAgent.getInstance().playbackResolutionChangeWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition(), width, height, System.currentTimeMillis() - jObject.getLong("ts"));
                                checkRet(ret);
                            }
                        }
                    } else if (t.equals("audlang")) {
                        // Keeps the first two characters, e.g. "eng" becomes "en".
                        audioLang = jObject.getString("lang").substring(0, 2);
                        if (playingCnt != 0) {
                            ret = MonitorAgent.getInstance().playbackLanguageChangeWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition(), audioLang, System.currentTimeMillis() - jObject.getLong("ts"));
                            checkRet(ret);
                        }
                    } else if (t.equals("sublang")) {
                    } else if (t.equals("sbr")) {
                        vbr = jObject.getInt("vbr");
                        abr = jObject.getInt("abr");
                    } else if (t.equals("hlsmaster")) {
                    } else if (t.equals("segdle")) {
                        // A finished segment download is reported as load complete, while "segdla"
                        // below is reported as a load error at the current position.
                        ret = MonitorAgent.getInstance().dataLoadCompleteWithStreamHandle(streamHandle, System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                    } else if (t.equals("segdla")) {
                        ret = MonitorAgent.getInstance().dataLoadErrorWithStreamHandle(streamHandle, LoadErrorType.OTHER, isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition(), System.currentTimeMillis() - jObject.getLong("ts"));
                        checkRet(ret);
                    } else if (t.equals("hlsdcn")) {

                    } else if (t.equals("hlsmedia")) {
                        ibr = jObject.getInt("br");
                    } else if (t.equals("hlskey")) {

                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Uses whichever handle is current when the background lookup finishes; the same address
         * string is passed as both server and node.
         */
        private void sendDataLoadServerResult(String nodeIp, Long ts) {
            Status ret = MonitorAgent.getInstance().dataLoadServerWithStreamHandle(streamHandle, nodeIp, nodeIp, System.currentTimeMillis() - ts);
            checkRet(ret);
        }

        /**
         * A failure is only logged, and processing goes on with the next call.
         */
        private void checkRet(Status ret) {
            if (ret != Status.OK) {
                voLog.e(TAG, "Monitor.Status is wrong " + ret.toString());
            }
        }

        /**
         * Does nothing if no player was set. The timer is stopped before the last packet is
         * parsed, and parsing comes before the handle is freed, so a final "stop" can still report
         * under its handle. In that case the handle is already the marker and is not freed again.
         */
        void destroy() {
            if (null == commonPlayer) {
                return;
            }
            m_heartbeatTimer.cancel();
            m_heartbeatTimer.purge();

            String lastAnalyticsExportPacket = commonPlayer.getAnalyticsExportPacket();
            if (lastAnalyticsExportPacket != null && lastAnalyticsExportPacket.length() > 0) {
                voLog.i(TAG, "[APP]Analytics Export Packet: " + lastAnalyticsExportPacket);
                try {
                    JSONArray jArray = new JSONArray(lastAnalyticsExportPacket);
                    parseAnalyticsExport(jArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (streamHandle != Integer.MIN_VALUE) {
                MonitorAgent.getInstance().freeStreamHandle(streamHandle);
                streamHandle = Integer.MIN_VALUE;
            }
            commonPlayer = null;
        }

        private class heartbeatTask extends TimerTask {
            @Override
            public void run() {
                // Sends no progress until a session exists and has reached its first "playing".
                if (null == commonPlayer || streamHandle == Integer.MIN_VALUE || playingCnt == 0) {
                    return;
                }

                // Bitrates are sent in thousands, and the audio and video rates drop to 0 while
                // paused. The frame-drop counter is read and zeroed on each tick, so each report
                // covers one interval.
                MonitorAgent.getInstance().playbackProgressWithStreamHandle(streamHandle, isLiveStreaming ? commonPlayer.getUTCPosition() : commonPlayer.getPosition(), commonPlayer.getDuration() / 1000, !isPaused, 0, !isPaused ? abr / 1000 : 0, ibr / 1000, !isPaused ? vbr / 1000 : 0, streamType, fr, fr - frDrp.getAndSet(0) / (VOVMXConfiguration.REPORT_INTERVAL / 1000));
            }
        }

        /**
         * Resolves the URI's host to an address and port for the data-load server report.
         */
        class GetIpAddressTask extends AsyncTask<Object, Void, String> {

            Long ts = 0L;

            @Override
            protected String doInBackground(Object... params) {
                // Returned unchanged if parsing the URL or resolving its host throws.
                String host_and_port = "0.0.0.0:8080";
                ts = (Long) params[1];
                try {
                    URL url = new URL((String) params[0]);
                    InetAddress IpAddress = InetAddress.getByName(url.getHost());
                    // When the URL has no explicit port, getPort returns -1, so ":8080" is
                    // appended to the resolved address.
                    host_and_port = IpAddress.getHostAddress() + ":" + (url.getPort() > 0 ? url.getPort() : "8080");
                } catch (Exception e) {
                    voLog.e("@@@GetIpAddressTask", "IP Address detection error", e);
                }

                return host_and_port;
            }

            /**
             * AsyncTask runs this on the main thread once the lookup finishes.
             */
            protected void onPostExecute(String host_and_port) {
                sendDataLoadServerResult(host_and_port, ts);
            }
        }
    }

}
