/*
 * Writes queued packets to one shared output stream: handleSlot sends the given byte range and
 * flushes at once, so each packet leaves any stream buffer before the next slot is handled.
 */
package com.jaltaro.usbjoygold;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packets waiting to be written to a stream, one slot each: slot i is written from packets[i],
 * starting at offsets[i], for lengths[i] bytes, when its IndexedRunnable runs.
 */
class PacketQueue
{
    OutputStream output;
    byte[][] packets;
    int[] offsets;
    int[] lengths;

    void handleSlot(int index, byte[] data, int offset, int length)
    {
        // A failed write is only printed; the slot is not retried.
        try
        {
            output.write(data, offset, length);
            output.flush();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }
}
