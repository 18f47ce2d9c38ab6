// Stand-in for the player SDK's VOCommonPlayer (which can't be had here): no playback. Its caller
// sets the playback state and exports the analytics packets (JSON array texts of events) that a
// player would build.
package com.telvinex.OSMPPlayer;

public class VOCommonPlayer {

    private boolean exportEnabled;
    private VOOSMPAnalyticsExportListener listener;
    private String pendingPacket = "";
    private boolean live;
    private long position;
    private long maxPosition;
    private long utcPosition;
    private long duration;

    /** Sets what the getters below answer; positions and duration in ms. */
    public synchronized void setPlaybackState(boolean live, long position, long maxPosition, long utcPosition, long duration) {
        this.live = live;
        this.position = position;
        this.maxPosition = maxPosition;
        this.utcPosition = utcPosition;
        this.duration = duration;
    }

    /** Holds the packet and, while export is enabled and a listener is set, tells the listener. */
    public void export(String packet) {
        VOOSMPAnalyticsExportListener toNotify;
        synchronized (this) {
            pendingPacket = packet;
            toNotify = exportEnabled ? listener : null;
        }
        if (toNotify != null) {
            toNotify.onVOAnalyticsEvent();
        }
    }

    public synchronized void enableAnalyticsExport(boolean enable) {
        exportEnabled = enable;
    }

    public synchronized void setAnalyticsExportListener(VOOSMPAnalyticsExportListener listener) {
        this.listener = listener;
    }

    /** Hands the pending packet over once; "" when none is pending. */
    public synchronized String getAnalyticsExportPacket() {
        String packet = pendingPacket;
        pendingPacket = "";
        return packet;
    }

    public synchronized boolean isLiveStreaming() {
        return live;
    }

    public synchronized long getPosition() {
        return position;
    }

    public synchronized long getMaxPosition() {
        return maxPosition;
    }

    public synchronized long getUTCPosition() {
        return utcPosition;
    }

    public synchronized long getDuration() {
        return duration;
    }
}
