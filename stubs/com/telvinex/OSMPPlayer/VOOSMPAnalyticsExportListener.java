// Stand-in for the player SDK's analytics export listener (which can't be had here).
package com.telvinex.OSMPPlayer;

public interface VOOSMPAnalyticsExportListener {

    /** The player has an export packet ready; getAnalyticsExportPacket() hands it over. */
    void onVOAnalyticsEvent();
}
