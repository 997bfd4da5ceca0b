package com.quavalin.babyphone;

/**
 * Strings passed to DataReceiver and sent as text packets. Constants ending in "=" are prefixes
 * with a value appended after them.
 */
public class DeviceMessage {

    public static final String MSG_WEBCAM_ADDRESS = "webcam_address=";

    /** passed to the receiver when this device got connected */
    public static final String MSG_CONNECTION_ESTABLISHED_IN_THIS_DEVICE = "connected";
    /** passed to the receiver when the connection is stopped */
    public static final String MSG_CONNECTION_STOPPED = "connection_stopped";

    /**
     * connection needs to be restarted - when faced problems in this device
     */
    public static final String MSG_CONNECTION_LOST_IN_THIS_DEVICE = "connection_lost_on_this_device";

    /** asks connected device to attempt a restart of the connection */
    public static final String MSG_PLEASE_RESTART = "restart_connection";

    //
    // INITIALIZATION COMMANDS
    //

    public static final String MSG_PACKAGE_SIZE = "package_size=";

    //
    // STATUS COMMANDS
    //

    public static final String MSG_TEMPERATURE = "temperature=";
    /**
     * The value follows the "=" in the same message string.
     */
    public static final String MSG_BATTERY_LEVEL = "battery_level=";

    //
    // DELAY COMMANDS
    //
    public static final String MSG_ASK_DELAY = "ask_delay=";
    /**
     * The answer to MSG_ASK_DELAY; the value follows the "=".
     */
    public static final String MSG_TELL_DELAY = "tell_delay=";

    //
    // STREAM COMMANDS
    //

    /** will request device to stop receiving audio */
    public static final String  MSG_RECEIVE_STREAM_STOP = "receive_stop";
    /** will request device to start receiving audio */
    public static final String   MSG_RECEIVE_STREAM_START = "receive_start";

    /** will request device to stop sending audio */
    public static final String   MSG_SEND_STREAM_STOP = "send_stop";

    /** will request device to start sending audio */
    public static final String MSG_SEND_STREAM_START = "send_start";

    /**
     * The filter setting follows the "=".
     */
    public static final String	 MSG_SET_NOISE_FILTER="set_noise_filter=";

    /**
     * Sent as a plain string with no value, like the stream start and stop commands.
     */
    public static final String MSG_START_FAST_FORWARD_CHILD = "start_fast_forward_child";
    public static final String MSG_STOP_FAST_FORWARD_CHILD = "stop_fast_forward_child";

}
