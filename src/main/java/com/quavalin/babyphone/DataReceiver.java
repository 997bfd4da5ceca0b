package com.quavalin.babyphone;

/**
 * abstraction for child-thread in main thread (e.g. connection or streamer)
 */
public interface DataReceiver {
    /**
     * bytesInData is the packet's compressed payload size, not data.length.
     */
    public void onReceiveStreamData(short[] data, int bytesInData);
    public void onReceiveMessage(String message);
}
