// Stand-in for the player SDK's VOOSMPType (which can't be had here): the return codes VOVMXAdapter
// answers with.
package com.telvinex.OSMPPlayer;

public final class VOOSMPType {

    private VOOSMPType() {
    }

    public enum VO_OSMP_RETURN_CODE { VO_OSMP_ERR_NONE, VO_OSMP_ERR_STATUS, VO_OSMP_ERR_UNKNOWN }
}
