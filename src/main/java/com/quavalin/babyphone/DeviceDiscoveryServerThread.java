package com.quavalin.babyphone;

import android.os.Handler;

/**
 * to extend this with setup Wifi/Bluetooth
 */
public abstract class DeviceDiscoveryServerThread extends Thread {
    /**
     * Stays null until setUIHandler is called; subclasses must allow for that.
     */
    protected Handler mHandlerUiCallback = null;

    public abstract void cancel();

    //
    // MAIN SHARED PROPERTY
    //

    public void setUIHandler(Handler handler) {
        mHandlerUiCallback = handler;
    }
}
