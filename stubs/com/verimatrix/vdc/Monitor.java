// Stand-in for the monitoring SDK's Monitor (which can't be had here): only the enums and constants
// that VOVMXAdapter names.
package com.verimatrix.vdc;

public final class Monitor {

    private Monitor() {
    }

    public enum AppStatus { ACTIVE, INACTIVE }

    public enum AreaType { EPG }

    public enum DeliveryType { STREAM }

    public enum EndCause { TERMINATED_BY_USER, TERMINATED_BY_APP, END_OF_ASSET }

    public enum GenericAttributeKey { KEY_0 }

    public enum IdentifiedType { URL }

    public enum LoadErrorType { DATA_UNDERRUN, OTHER }

    public enum LoginAttribute { APP_ID, GD_OPERATOR_CODE, MIRIMON_URL, SUBSCRIBER_ID, USER_ID, USER_TYPE }

    public enum MediaType { UNKNOWN, ON_DEMAND, LINEAR_CHANNEL, NETWORK_PVR }

    public enum PlaybackErrorType { FRAME_ERROR, FRAME_LOSS }

    public enum StartCause { APP_USER_INPUT }

    /** OK: sent; NO_COMMS: not logged in; INVALID_STREAM_HANDLE: the handle is not open. */
    public enum Status { OK, NO_COMMS, INVALID_STREAM_HANDLE }

    public enum StreamFunction { DOWNLOAD_AND_PLAYBACK }

    public enum StreamType { AUDIO, VIDEO, AUDIO_VIDEO }
}
