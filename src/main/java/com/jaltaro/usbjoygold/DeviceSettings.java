package com.jaltaro.usbjoygold;

/**
 * Per-device settings slot of a JoystickConnection; it holds nothing yet.
 */
class DeviceSettings {
}
