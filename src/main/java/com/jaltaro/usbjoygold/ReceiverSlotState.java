/*
 * Plain holder of a receiver slot's flags and battery level.
 */
package com.jaltaro.usbjoygold;

/**
 * Status of a wireless controller slot behind a USB receiver, kept by its JoystickConnection.
 */
class ReceiverSlotState {
    boolean unplugged;
    boolean connected;
    int batteryLevel;
}
