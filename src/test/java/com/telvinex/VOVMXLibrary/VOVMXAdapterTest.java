/*
 * Drives VOVMXAdapter end to end under Robolectric and checks which monitoring reports it sends
 * for each player event. Each test sets the shared configuration, ties the stub player to a new
 * adapter, and feeds JSON event packets through player.export. It then reads the stub agent's
 * calls back as "MonitorAgent" log lines and matches them in order against regular expressions.
 * The positions that setPlaybackState gives the player are what the adapter reports, so expected
 * numbers such as 3000 come from there rather than from the events. Reports that arrive later,
 * from the heartbeat timer or the main looper, are polled for with awaitReport instead.
 */
package com.telvinex.VOVMXLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.verimatrix.vdc.Monitor.AppStatus;
import com.verimatrix.vdc.Monitor.AreaType;
import com.verimatrix.vdc.Monitor.EndCause;
import com.verimatrix.vdc.Monitor.GenericAttributeKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Drives the adapter as an app does and reads what the agent sent ("MonitorAgent" log lines). */
@RunWith(RobolectricTestRunner.class)
public class VOVMXAdapterTest {

    private VOCommonPlayer player;
    private VOVMXAdapter adapter;
    /**
     * True between enable() and disable(), so tearDown disables only an adapter that a test left
     * enabled and the agent is logged out before the next test.
     */
    private boolean enabled;

    @Before
    public void setUp() {
        // The configuration is static and shared by every adapter, so each test sets it again; the
        // stub agent logs maps in key order, which for these enum keys is their declaration order,
        // as the login line in the first test expects.
        VOVMXAdapter.configuration.withAppID("App1").withGDOperatorCode("777")
                .withMirimonUrl("http://monitor.test").withSubscriberID("sub1")
                .withUserID("user1").withUserType("premium");
        // The heartbeat test waits up to 2500 ms per progress report, which leaves room for two
        // intervals of this length.
        VOVMXAdapter.configuration.setReportInterval(1000);
        player = new VOCommonPlayer();
        // On demand, at position 3000 ms, with duration 600000 ms: the 3000 is the position that
        // start, resume and change reports carry, and the heartbeat reports the duration as 600.
        player.setPlaybackState(false, 3000, 600000, 0, 600000);
        adapter = new VOVMXAdapter(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (enabled) {
            disable();
        }
    }

    private void enable() {
        // The stub player tells its listener of a packet only while export is enabled and a
        // listener is set; a packet exported earlier stays pending.
        adapter.enableVOVMXAdapter(player);
        enabled = true;
    }

    private void disable() {
        adapter.disableVOVMXAdapter();
        enabled = false;
    }

    /** An event of type t, stamped now, with name/value pairs. */
    private static JSONObject event(String t, Object... fields) throws Exception {
        // The reports' age fields are matched only as digits (AGE), so the exact stamp never
        // matters.
        JSONObject event = new JSONObject().put("t", t).put("ts", System.currentTimeMillis());
        // The fields come as name/value pairs; for example event("seek", "ps", 1000, "tps", 5000)
        // gives {"t":"seek","ts":...,"ps":1000,"tps":5000}, and an odd count throws at fields[i +
        // 1].
        for (int i = 0; i < fields.length; i += 2) {
            event.put((String) fields[i], fields[i + 1]);
        }
        return event;
    }

    private void export(JSONObject... events) {
        // Tests assert right after this returns, so they expect the adapter to handle each packet
        // within the listener call.
        player.export(new JSONArray(Arrays.asList(events)).toString());
    }

    private static List<String> sent() {
        List<String> lines = new ArrayList<String>();
        // ShadowLog keeps every android.util.Log line until ShadowLog.clear(), so a test clears it
        // to match only what follows.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MonitorAgent")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The reports sent, heartbeats left out, match these regular expressions one by one. */
    private static void assertReports(String... regexes) {
        List<String> lines = new ArrayList<String>();
        for (String line : sent()) {
            // Heartbeats come on a timer, so counting them would make every assertion depend on
            // timing.
            if (!line.startsWith("playbackProgressWithStreamHandle(")) {
                lines.add(line);
            }
        }
        // The whole list is the failure message, so a missing or extra report shows every line
        // sent.
        assertEquals(lines.toString(), regexes.length, lines.size());
        for (int i = 0; i < regexes.length; i++) {
            // String.matches needs the whole line to match, which is why the patterns end in ".*"
            // where later arguments don't matter.
            assertTrue(i + ": " + lines.get(i), lines.get(i).matches(regexes[i]));
        }
    }

    /** Waits up to ms, idling the main looper, for a report that matches the regular expression. */
    private static void awaitReport(String regex, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even ms = 0 sleeps once, idles once and checks once before failing.
        do {
            Thread.sleep(20);
            // Robolectric's main looper runs posted work only when idled, so reports posted to the
            // main thread, such as the server address report, appear only after this.
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : sent()) {
                if (line.matches(regex)) {
                    return;
                }
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no report matches " + regex + " in " + sent());
    }

    /** The handle that the agent handed out last. */
    private static int handle() {
        // Stays Integer.MIN_VALUE when no handle was handed out, a value the stub agent's counter,
        // which starts at 1, does not reach.
        int handle = Integer.MIN_VALUE;
        for (String line : sent()) {
            if (line.startsWith("getStreamHandle(")) {
                // Keeps the last number before the closing parenthesis, e.g.
                // "getStreamHandle(DOWNLOAD_AND_PLAYBACK, 3)" gives 3; the loop keeps going, so
                // the last handle wins.
                handle = Integer.parseInt(line.replaceAll(".*, (\\d+)\\)", "$1"));
            }
        }
        return handle;
    }

    private static final String URI = "http://127.0.0.1:1/v.m3u8";
    /**
     * Ages follow the clock, so any run of digits is accepted.
     */
    private static final String AGE = "\\d+";

    @Test
    public void enableLogsInWithTheConfigurationAndListensToThePlayer() throws Exception {
        enable();
        export(event("open", "uri", URI));
        assertReports("login\\(\\{APP_ID=App1, GD_OPERATOR_CODE=777, MIRIMON_URL=http://monitor.test,"
                        + " SUBSCRIBER_ID=sub1, USER_ID=user1, USER_TYPE=premium\\}\\)",
                "getStreamHandle\\(DOWNLOAD_AND_PLAYBACK, \\d+\\)", "applicationStatus.*", "playbackRequestWithStreamHandle.*");
    }

    @Test
    public void onDemandSessionReportsItsEventsAndStopResetsIt() throws Exception {
        enable();
        // Expected: the pause reports its ps (1000); a seek from a pause reports its target tps
        // (5000); a seek while playing reports a pause at ps 6000 before the seek to 2000;
        // "suspend" reports as a pause. Each "playing" after a pause resumes at its ps, with video
        // and audio resuming at the player's 3000. "end" makes the later user stop report
        // END_OF_ASSET at 9000.
        export(event("open", "uri", URI), event("start"), event("playing", "cat", "av", "ps", 0),
                event("pause", "ps", 1000), event("seek", "ps", 1000, "tps", 5000),
                event("playing", "cat", "av", "ps", 5000), event("seek", "ps", 6000, "tps", 2000),
                event("suspend", "ps", 2000), event("playing", "cat", "av", "ps", 2000),
                event("end"), event("stop", "cat", "user", "ps", 9000));
        // Read after the export, so it is this session's handle.
        String h = "\\(" + handle() + ", ";
        assertReports("login.*", "getStreamHandle.*",
                "applicationStatus\\(EPG, ACTIVE, 200, " + AGE + "\\)",
                "playbackRequestWithStreamHandle\\(URL, " + URI + ", " + handle() + ", STREAM, UNKNOWN, AUDIO_VIDEO,"
                        + " APP_USER_INPUT, " + URI + ", , \\{KEY_0=GENERIC_ATTRIBUTE_1\\}, \\{\\}, " + AGE + "\\)",
                "dataLoadStartingWithStreamHandle\\(URL, " + URI + ", " + handle() + ", ON_DEMAND, " + URI
                        + ", \\{KEY_0=GENERIC_ATTRIBUTE_1\\}, " + AGE + "\\)",
                "contentReadyToPlayWithStreamHandle" + h + "0, " + AGE + "\\)",
                "playbackStartedVideoWithStreamHandle" + h + "3000, 0, 0, " + AGE + "\\)",
                "playbackStartedAudioWithStreamHandle" + h + "3000, en, " + AGE + "\\)",
                "playbackPausedWithStreamHandle" + h + "1000, " + AGE + "\\)",
                "playbackSeekWithStreamHandle" + h + "5000, " + AGE + "\\)",
                "playbackResumedWithStreamHandle" + h + "5000, " + AGE + "\\)",
                "playbackResumedVideoWithStreamHandle" + h + "3000, " + AGE + "\\)",
                "playbackResumedAudioWithStreamHandle" + h + "3000, " + AGE + "\\)",
                "playbackPausedWithStreamHandle" + h + "6000, " + AGE + "\\)",
                "playbackSeekWithStreamHandle" + h + "2000, " + AGE + "\\)",
                "playbackPausedWithStreamHandle" + h + "2000, " + AGE + "\\)",
                "playbackResumedWithStreamHandle" + h + "2000, " + AGE + "\\)",
                "playbackResumedVideoWithStreamHandle.*", "playbackResumedAudioWithStreamHandle.*",
                "playbackStoppedWithStreamHandle" + h + "9000, END_OF_ASSET, " + AGE + "\\)",
                "applicationStatus\\(EPG, INACTIVE, 200, " + AGE + "\\)");

        // The next session repeats the first-time reports, and its end cause is the user's again.
        ShadowLog.clear();
        // Still logged in, so no login line; the user's stop is now TERMINATED_BY_USER, so the
        // earlier END_OF_ASSET did not carry over.
        export(event("open", "uri", URI), event("start"), event("playing", "cat", "av", "ps", 0),
                event("stop", "cat", "user", "ps", 100));
        assertReports("getStreamHandle.*", "applicationStatus.*", "playbackRequestWithStreamHandle.*",
                "dataLoadStartingWithStreamHandle.*", "contentReadyToPlayWithStreamHandle.*",
                "playbackStartedVideoWithStreamHandle.*", "playbackStartedAudioWithStreamHandle.*",
                "playbackStoppedWithStreamHandle\\(" + handle() + ", 100, TERMINATED_BY_USER, " + AGE + "\\)",
                "applicationStatus.*");
    }

    @Test
    public void liveResumeClosesTheReportAndRequestsChannelOrPvrByTheDistanceFromTheEdge() throws Exception {
        long utc = 1700000000000L;
        // Live, 10000 ms from the edge (100000 - 90000), with a UTC position that the reports
        // carry in place of the position.
        player.setPlaybackState(true, 90000, 100000, utc, 0);
        enable();
        export(event("open", "uri", URI), event("start"), event("playing", "cat", "av", "ps", 0),
                event("pause", "ps", 42));
        // The first session's handle, closed when the live stream resumes.
        int first = handle();

        // 15000 ms from the edge, the start offset (10000) plus 5000, is still the channel.
        player.setPlaybackState(true, 85000, 100000, utc + 1, 0);
        export(event("playing", "cat", "av", "ps", 0));
        // The resumed session gets a new handle, with no data load or content ready reports of its
        // own.
        int second = handle();
        // One ms further is network PVR.
        player.setPlaybackState(true, 84999, 100000, utc + 2, 0);
        export(event("seek", "ps", 0, "tps", 0), event("playing", "cat", "av", "ps", 0));
        int third = handle();

        assertReports("login.*", "getStreamHandle.*", "applicationStatus.*", "playbackRequestWithStreamHandle.*",
                "dataLoadStartingWithStreamHandle\\(URL, " + URI + ", " + first + ", LINEAR_CHANNEL, .*",
                "contentReadyToPlayWithStreamHandle.*",
                "playbackStartedVideoWithStreamHandle\\(" + first + ", " + utc + ", .*",
                "playbackStartedAudioWithStreamHandle\\(" + first + ", " + utc + ", .*",
                "playbackPausedWithStreamHandle\\(" + first + ", " + utc + ", " + AGE + "\\)",
                "playbackStoppedWithStreamHandle\\(" + first + ", " + (utc + 1) + ", TERMINATED_BY_APP, " + AGE + "\\)",
                "getStreamHandle\\(DOWNLOAD_AND_PLAYBACK, " + second + "\\)",
                "playbackRequestWithStreamHandle\\(URL, " + URI + ", " + second + ", STREAM, LINEAR_CHANNEL, AUDIO_VIDEO, .*",
                "playbackStartedVideoWithStreamHandle\\(" + second + ", " + (utc + 1) + ", 0, 0, " + AGE + "\\)",
                "playbackStartedAudioWithStreamHandle\\(" + second + ", " + (utc + 1) + ", en, " + AGE + "\\)",
                "playbackPausedWithStreamHandle\\(" + second + ", " + (utc + 2) + ", " + AGE + "\\)",
                "playbackSeekWithStreamHandle\\(" + second + ", " + (utc + 2) + ", " + AGE + "\\)",
                "playbackStoppedWithStreamHandle\\(" + second + ", .*",
                "getStreamHandle.*",
                "playbackRequestWithStreamHandle\\(URL, " + URI + ", " + third + ", STREAM, NETWORK_PVR, AUDIO_VIDEO, .*",
                "playbackStartedVideoWithStreamHandle.*", "playbackStartedAudioWithStreamHandle.*");
    }

    @Test
    public void inPlayEventsSendTheirReports() throws Exception {
        enable();
        export(event("open", "uri", URI), event("start"), event("vidres", "w", 640, "h", 360),
                event("audlang", "lang", "fra"), event("playing", "cat", "av", "ps", 0));
        String h = "\\(" + handle() + ", ";
        assertReports("login.*", "getStreamHandle.*", "applicationStatus.*", "playbackRequestWithStreamHandle.*",
                "dataLoadStartingWithStreamHandle.*", "contentReadyToPlayWithStreamHandle.*",
                "playbackStartedVideoWithStreamHandle" + h + "3000, 640, 360, " + AGE + "\\)",
                "playbackStartedAudioWithStreamHandle" + h + "3000, fr, " + AGE + "\\)");

        ShadowLog.clear();
        // Position 4000 now shows in the resolution and language change reports.
        player.setPlaybackState(false, 4000, 600000, 0, 600000);
        // The repeated 1280x720 is expected to report once; "deu" reports as "de". "buffer"
        // reports DATA_UNDERRUN at 0 and "segdla" OTHER at 4000. sfr, pbr, sbr and hlsmedia send
        // no report of their own.
        export(event("vidres", "w", 1280, "h", 720), event("vidres", "w", 1280, "h", 720),
                event("audlang", "lang", "deu"), event("coderr"), event("frdrp"), event("buffer"),
                event("segdla"), event("segdle"), event("sfr", "fps", 25), event("pbr", "br", 1),
                event("sbr", "vbr", 1, "abr", 1), event("hlsmedia", "br", 1));
        assertReports("playbackResolutionChangeWithStreamHandle" + h + "4000, 1280, 720, " + AGE + "\\)",
                "playbackLanguageChangeWithStreamHandle" + h + "4000, de, " + AGE + "\\)",
                "playbackErrorReportWithStreamHandle" + h + "0, AUDIO_VIDEO, FRAME_ERROR, 1\\)",
                "playbackErrorReportWithStreamHandle" + h + "0, AUDIO_VIDEO, FRAME_LOSS, 1\\)",
                "dataLoadErrorWithStreamHandle" + h + "DATA_UNDERRUN, 0, " + AGE + "\\)",
                "dataLoadErrorWithStreamHandle" + h + "OTHER, 4000, " + AGE + "\\)",
                "dataLoadCompleteWithStreamHandle" + h + AGE + "\\)");
    }

    @Test
    public void heartbeatReportsProgressWithBitratesInKbpsAndNoneWhilePaused() throws Exception {
        enable();
        // Two frames dropped before playing: the first heartbeat reports them, the next no more.
        export(event("open", "uri", URI), event("start"), event("sbr", "vbr", 2500000, "abr", 128000),
                event("hlsmedia", "br", 3000000), event("sfr", "fps", 25), event("frdrp"), event("frdrp"));
        export(event("playing", "cat", "av", "ps", 0));
        String h = "\\(" + handle() + ", ";
        // Arguments: position 3000, duration 600, playing, buffered 0, audio 128, indicated 3000,
        // video 2500, AUDIO_VIDEO, 25 fps, 23 rendered.
        awaitReport("playbackProgressWithStreamHandle" + h + "3000, 600, true, 0, 128, 3000, 2500, AUDIO_VIDEO, 25, 23\\)", 2500);

        export(event("pause", "ps", 3000));
        // While paused, audio and video bitrates are 0 while indicated stays 3000, and rendered is
        // back to 25 because no frame was dropped since.
        awaitReport("playbackProgressWithStreamHandle" + h + "3000, 600, false, 0, 0, 3000, 0, AUDIO_VIDEO, 25, 25\\)", 2500);
    }

    @Test
    public void onDemandServerAddressIsReportedWithItsPortOr8080() throws Exception {
        enable();
        String[][] cases = {{"http://127.0.0.1:8554/v.m3u8", "127.0.0.1:8554"},
                {"http://127.0.0.1/v.m3u8", "127.0.0.1:8080"}, {"no url", "0.0.0.0:8080"}};
        for (String[] uriAndAddress : cases) {
            export(event("open", "uri", uriAndAddress[0]), event("start"));
            awaitReport("dataLoadServerWithStreamHandle\\(" + handle() + ", " + uriAndAddress[1] + ", "
                    + uriAndAddress[1] + ", " + AGE + "\\)", 2000);
            // Stopping ends each session so that the next open gets a new handle.
            export(event("stop", "cat", "user", "ps", 0));
        }
    }

    @Test
    public void disableReportsThePendingPacketFreesAnOpenHandleAndLogsOut() throws Exception {
        // Exported before enable: the stub player holds it as pending and tells no one.
        player.export(new JSONArray().put(event("open", "uri", URI)).toString());
        enable();
        disable();
        // After disable, this export is expected to send nothing.
        export(event("open", "uri", URI));
        assertReports("login.*", "getStreamHandle.*", "applicationStatus.*", "playbackRequestWithStreamHandle.*",
                "freeStreamHandle\\(" + handle() + "\\)", "logout\\(\\)");

        // A stopped session leaves no handle to free.
        ShadowLog.clear();
        enable();
        // The stop closes the session, so disable has no freeStreamHandle to send.
        export(event("open", "uri", URI), event("stop", "cat", "user", "ps", 0));
        disable();
        assertReports("login.*", "getStreamHandle.*", "applicationStatus.*", "playbackRequestWithStreamHandle.*",
                "playbackStoppedWithStreamHandle.*", "applicationStatus.*", "logout\\(\\)");
    }

    @Test
    public void appSideReportsAnswerWithTheTranslatedStatus() throws Exception {
        Map<GenericAttributeKey, String> attributes = Collections.singletonMap(GenericAttributeKey.KEY_0, "x");
        // Before enable the answer is VO_OSMP_ERR_STATUS, after enable with no stream open
        // VO_OSMP_ERR_UNKNOWN, and with an open handle VO_OSMP_ERR_NONE.
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS, adapter.genericAttributesChange(attributes));
        enable();
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_UNKNOWN, adapter.genericAttributesChange(attributes));

        export(event("open", "uri", URI));
        int handle = handle();
        String h = "\\(" + handle + ", ";
        // Cleared so that only the app-side reports below are matched.
        ShadowLog.clear();
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE, adapter.genericAttributesChange(attributes));
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE, adapter.playbackConsumptionMethodChange(5, "dash"));
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE,
                adapter.playbackMetadataChange(6, Collections.singletonMap("title", "T")));
        // The overload without an age, so its line has three arguments.
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE, adapter.applicationStatus(AreaType.EPG, AppStatus.INACTIVE, 201));
        // Only playbackStopRequested is sent now; the stopped report waits for the player's own
        // stop event.
        assertEquals(VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE, adapter.stop(EndCause.TERMINATED_BY_APP));
        // The space becomes %20 rather than "+", the slash %2F, and é its two UTF-8 bytes %C3%A9.
        assertEquals("a%20b%2F%C3%A9", adapter.encode("a b/\u00e9"));
        assertReports("genericAttributesChangeWithStreamHandle" + h + "\\{KEY_0=x\\}\\)",
                "playbackConsumptionMethodChangeWithStreamHandle" + h + "5, dash\\)",
                "playbackMetadataChange" + h + "6, \\{title=T\\}\\)",
                "applicationStatus\\(EPG, INACTIVE, 201\\)",
                "playbackStopRequestedWithStreamHandle\\(" + handle + "\\)");

        // The player's "stop" that follows reports the cause that the app gave.
        export(event("stop", "cat", "user", "ps", 0));
        awaitReport("playbackStoppedWithStreamHandle" + h + "0, TERMINATED_BY_APP, " + AGE + "\\)", 0);
    }

    // Error paths
    @Test
    public void badPacketsAreDroppedFromTheFailingEventOn() throws Exception {
        enable();
        // A bare object, not an array: the expected reports hold nothing from it.
        player.export("{\"t\":\"open\",\"ts\":0,\"uri\":\"" + URI + "\"}");
        // The pause lacks its "ps": the playing after it is abandoned, the events before it stay.
        export(event("open", "uri", URI), event("start"), event("pause"), event("playing", "cat", "av", "ps", 0));
        assertReports("login.*", "getStreamHandle.*", "applicationStatus.*", "playbackRequestWithStreamHandle.*",
                "dataLoadStartingWithStreamHandle.*");
    }

    @Test
    public void unknownCatSendsNoTrackReports() throws Exception {
        enable();
        // With "sub" in place of "av", content ready, pause and resume are still expected, but no
        // video or audio start or resume.
        export(event("open", "uri", URI), event("start"), event("playing", "cat", "sub", "ps", 0),
                event("pause", "ps", 0), event("playing", "cat", "sub", "ps", 0));
        assertReports("login.*", "getStreamHandle.*", "applicationStatus.*", "playbackRequestWithStreamHandle.*",
                "dataLoadStartingWithStreamHandle.*", "contentReadyToPlayWithStreamHandle.*",
                "playbackPausedWithStreamHandle.*", "playbackResumedWithStreamHandle.*");
    }

    @Test
    public void reportsOnNoOpenHandleAreRefusedAndOnlyLogged() throws Exception {
        enable();
        // The pause comes with no stream open, so no report is logged for it; the open after it in
        // the packet is still handled.
        export(event("pause", "ps", 0), event("open", "uri", URI));
        assertReports("login.*", "getStreamHandle.*", "applicationStatus.*", "playbackRequestWithStreamHandle.*");
        // The refused status is logged under the adapter's own tag, and the test reads the second
        // line there.
        assertEquals("Monitor.Status is wrong INVALID_STREAM_HANDLE",
                ShadowLog.getLogsForTag("@@@APPAnalyticsExport").get(1).msg);
    }
}
