package com.telvinex.VOVMXLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvinex.OSMPPlayer.VOCommonPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, as an app on a device does it, with Robolectric as the Android host: configure,
 * hand the player to the adapter, play an on-demand session, and print what the agent sent.
 * Run it with `mvn -B -ntp test -Dtest=VOVMXExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class VOVMXExample {

    @Test
    public void onDemandSession() throws Exception {
        ShadowLog.stream = System.out;

        VOVMXAdapter.configuration.withAppID("ExampleApp").withGDOperatorCode("12345")
                .withMirimonUrl("http://monitor.example").withSubscriberID("subscriber-1")
                .withUserID("user-1").withUserType("premium");
        VOVMXAdapter.configuration.setReportInterval(1000);

        VOCommonPlayer player = new VOCommonPlayer();
        player.setPlaybackState(false, 0, 600000, 0, 600000);
        VOVMXAdapter adapter = new VOVMXAdapter(RuntimeEnvironment.getApplication());
        adapter.enableVOVMXAdapter(player);

        // What the player exports as it opens and starts the stream.
        long ts = System.currentTimeMillis();
        player.export("[{\"t\":\"open\",\"ts\":" + ts + ",\"uri\":\"http://127.0.0.1:8554/movie.m3u8\"},"
                + "{\"t\":\"start\",\"ts\":" + ts + "},"
                + "{\"t\":\"vidres\",\"ts\":" + ts + ",\"w\":1280,\"h\":720},"
                + "{\"t\":\"playing\",\"ts\":" + ts + ",\"cat\":\"av\",\"ps\":0},"
                + "{\"t\":\"sbr\",\"ts\":" + ts + ",\"vbr\":2500000,\"abr\":128000}]");

        // Long enough for one heartbeat; then the address lookup's report lands on the main thread.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        player.setPlaybackState(false, 1500, 600000, 0, 600000);
        ts = System.currentTimeMillis();
        player.export("[{\"t\":\"pause\",\"ts\":" + ts + ",\"ps\":1500},"
                + "{\"t\":\"playing\",\"ts\":" + ts + ",\"cat\":\"av\",\"ps\":1500},"
                + "{\"t\":\"stop\",\"ts\":" + ts + ",\"cat\":\"user\",\"ps\":1500}]");

        adapter.disableVOVMXAdapter();
    }
}
