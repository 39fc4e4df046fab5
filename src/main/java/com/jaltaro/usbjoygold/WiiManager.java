/*
 * Filters each new connection by its USB vendor and product ID. The matches are kept in a Vector,
 * a synchronized list, which the IME reads to count the connected remotes.
 */
package com.jaltaro.usbjoygold;

import java.util.Vector;

/**
 * The connected Wii remotes (057E:0306 and 057E:0399, the IDs the main screen gives an extension
 * button). The IME allows the IR pointer hotkeys only while there is at most one.
 */
public class WiiManager {
    public final Vector<JoystickConnection> remotes = new Vector<JoystickConnection>();

    /** Called by the service for each new connection; keeps it if it is a Wii remote. */
    void add(JoystickConnection c) {
        if (c.vendorId == 0x57e && (c.productId == 0x306 || c.productId == 0x399)) {
            remotes.add(c);
        }
    }
}
