// Stand-in for the monitoring SDK's MonitorAgent (which can't be had here): a small working agent,
// one per process. Sending a report is one android.util.Log line under the tag "MonitorAgent" with
// the call's name and its arguments; no server is contacted.
package com.verimatrix.vdc;

import android.app.Application;
import android.util.Log;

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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class MonitorAgent {

    private static final String TAG = "MonitorAgent";
    private static final MonitorAgent INSTANCE = new MonitorAgent();

    private boolean loggedIn;
    private int lastStreamHandle;
    private final Set<Integer> openStreamHandles = new HashSet<Integer>();

    private MonitorAgent() {
    }

    public static MonitorAgent getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Application application) {
        // Nothing to set up: this agent keeps nothing on the device.
    }

    public synchronized void login(Map<LoginAttribute, Object> attributes) {
        loggedIn = true;
        log("login", attributes);
    }

    public synchronized void logout() {
        loggedIn = false;
        log("logout");
    }

    public synchronized int getStreamHandle(StreamFunction function) {
        int streamHandle = ++lastStreamHandle;
        openStreamHandles.add(streamHandle);
        log("getStreamHandle", function, streamHandle);
        return streamHandle;
    }

    public synchronized void freeStreamHandle(int streamHandle) {
        openStreamHandles.remove(streamHandle);
        log("freeStreamHandle", streamHandle);
    }

    public String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public Status applicationStatus(AreaType areaType, AppStatus status, int reportCode) {
        return report("applicationStatus", null, areaType, status, reportCode);
    }

    public Status applicationStatus(AreaType areaType, AppStatus status, int reportCode, long age) {
        return report("applicationStatus", null, areaType, status, reportCode, age);
    }

    public Status playbackRequestWithStreamHandle(IdentifiedType identifiedType, String identifier, int streamHandle, DeliveryType deliveryType, MediaType mediaType, StreamType streamType, StartCause startCause, String uri, String title, Map<GenericAttributeKey, String> genericAttributes, Map<String, String> customAttributes, long age) {
        return report("playbackRequestWithStreamHandle", streamHandle, identifiedType, identifier, streamHandle, deliveryType, mediaType, streamType, startCause, uri, title, genericAttributes, customAttributes, age);
    }

    public Status dataLoadStartingWithStreamHandle(IdentifiedType identifiedType, String identifier, int streamHandle, MediaType mediaType, String uri, Map<GenericAttributeKey, String> genericAttributes, long age) {
        return report("dataLoadStartingWithStreamHandle", streamHandle, identifiedType, identifier, streamHandle, mediaType, uri, genericAttributes, age);
    }

    public Status dataLoadServerWithStreamHandle(int streamHandle, String server, String node, long age) {
        return report("dataLoadServerWithStreamHandle", streamHandle, streamHandle, server, node, age);
    }

    public Status dataLoadCompleteWithStreamHandle(int streamHandle, long age) {
        return report("dataLoadCompleteWithStreamHandle", streamHandle, streamHandle, age);
    }

    public Status dataLoadErrorWithStreamHandle(int streamHandle, LoadErrorType errorType, long position, long age) {
        return report("dataLoadErrorWithStreamHandle", streamHandle, streamHandle, errorType, position, age);
    }

    public Status contentReadyToPlayWithStreamHandle(int streamHandle, long position, long age) {
        return report("contentReadyToPlayWithStreamHandle", streamHandle, streamHandle, position, age);
    }

    public Status playbackStartedVideoWithStreamHandle(int streamHandle, long position, int width, int height, long age) {
        return report("playbackStartedVideoWithStreamHandle", streamHandle, streamHandle, position, width, height, age);
    }

    public Status playbackStartedAudioWithStreamHandle(int streamHandle, long position, String language, long age) {
        return report("playbackStartedAudioWithStreamHandle", streamHandle, streamHandle, position, language, age);
    }

    public Status playbackPausedWithStreamHandle(int streamHandle, long position, long age) {
        return report("playbackPausedWithStreamHandle", streamHandle, streamHandle, position, age);
    }

    public Status playbackSeekWithStreamHandle(int streamHandle, long position, long age) {
        return report("playbackSeekWithStreamHandle", streamHandle, streamHandle, position, age);
    }

    public Status playbackResumedWithStreamHandle(int streamHandle, long position, long age) {
        return report("playbackResumedWithStreamHandle", streamHandle, streamHandle, position, age);
    }

    public Status playbackResumedVideoWithStreamHandle(int streamHandle, long position, long age) {
        return report("playbackResumedVideoWithStreamHandle", streamHandle, streamHandle, position, age);
    }

    public Status playbackResumedAudioWithStreamHandle(int streamHandle, long position, long age) {
        return report("playbackResumedAudioWithStreamHandle", streamHandle, streamHandle, position, age);
    }

    public Status playbackStoppedWithStreamHandle(int streamHandle, long position, EndCause endCause, long age) {
        return report("playbackStoppedWithStreamHandle", streamHandle, streamHandle, position, endCause, age);
    }

    public Status playbackErrorReportWithStreamHandle(int streamHandle, int errorCode, StreamType streamType, PlaybackErrorType errorType, int count) {
        return report("playbackErrorReportWithStreamHandle", streamHandle, streamHandle, errorCode, streamType, errorType, count);
    }

    public Status playbackResolutionChangeWithStreamHandle(int streamHandle, long position, int width, int height, long age) {
        return report("playbackResolutionChangeWithStreamHandle", streamHandle, streamHandle, position, width, height, age);
    }

    public Status playbackLanguageChangeWithStreamHandle(int streamHandle, long position, String language, long age) {
        return report("playbackLanguageChangeWithStreamHandle", streamHandle, streamHandle, position, language, age);
    }

    public Status playbackProgressWithStreamHandle(int streamHandle, long position, long duration, boolean playing, int bufferedTime, int audioBitrate, int indicatedBitrate, int videoBitrate, StreamType streamType, int frameRate, long renderedFrameRate) {
        return report("playbackProgressWithStreamHandle", streamHandle, streamHandle, position, duration, playing, bufferedTime, audioBitrate, indicatedBitrate, videoBitrate, streamType, frameRate, renderedFrameRate);
    }

    public Status genericAttributesChangeWithStreamHandle(int streamHandle, Map<GenericAttributeKey, String> genericAttributes) {
        return report("genericAttributesChangeWithStreamHandle", streamHandle, streamHandle, genericAttributes);
    }

    public Status playbackConsumptionMethodChangeWithStreamHandle(int streamHandle, long timestamp, String method) {
        return report("playbackConsumptionMethodChangeWithStreamHandle", streamHandle, streamHandle, timestamp, method);
    }

    public Status playbackMetadataChange(int streamHandle, long timestamp, Map<String, String> metadata) {
        return report("playbackMetadataChange", streamHandle, streamHandle, timestamp, metadata);
    }

    public Status playbackStopRequestedWithStreamHandle(int streamHandle) {
        return report("playbackStopRequestedWithStreamHandle", streamHandle, streamHandle);
    }

    /** Sends one report; streamHandle is null for the calls that take none. */
    private synchronized Status report(String call, Integer streamHandle, Object... args) {
        if (!loggedIn) {
            return Status.NO_COMMS;
        }
        if (streamHandle != null && !openStreamHandles.contains(streamHandle)) {
            return Status.INVALID_STREAM_HANDLE;
        }
        log(call, args);
        return Status.OK;
    }

    /** One line: the call's name and its arguments, maps in key order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void log(String call, Object... args) {
        StringBuilder line = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            line.append(i == 0 ? "" : ", ").append(arg instanceof Map ? new TreeMap((Map) arg) : arg);
        }
        Log.i(TAG, line.append(')').toString());
    }
}
