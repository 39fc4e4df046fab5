package com.jaltaro.usbjoygold;

/**
 * Per-device report state slot of a JoystickConnection; it holds nothing yet.
 */
class ReportState {
}
