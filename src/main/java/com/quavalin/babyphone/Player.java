/*
 * Declares a single callback that receives voice data as a byte array.
 */
package com.quavalin.babyphone;

public interface Player {
    void play2(byte[] voiceData);
}
