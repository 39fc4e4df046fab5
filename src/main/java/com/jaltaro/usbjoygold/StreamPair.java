/*
 * Plain holder with no methods: the socket, its two streams and the status fields that the connect
 * and reading code fill in.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * One Bluetooth socket link to a controller. failed is set by the reading loop on any read error;
 * rawBatteryLevel is the level reported at connect, in fifths of a percent.
 */
class StreamPair {
    BluetoothSocket socket;
    InputStream input;
    OutputStream output;
    boolean failed;
    int rawBatteryLevel;
}
