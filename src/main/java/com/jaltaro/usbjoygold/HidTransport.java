/*
 * A plain holder of two package-private ints with no behaviour; both start at 0.
 */
package com.jaltaro.usbjoygold;

/**
 * A Bluetooth HID device reached through a USB dongle: the HCI connection handle and the L2CAP
 * channel that JoystickConnection.sendBulk addresses.
 */
class HidTransport {
    int aclHandle;
    int channelId;
}
