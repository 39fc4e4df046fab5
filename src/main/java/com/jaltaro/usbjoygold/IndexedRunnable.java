/*
 * Defers work on one PacketQueue slot: when run, it reads that index's packet, offset and length
 * and passes them to handleSlot.
 */
package com.jaltaro.usbjoygold;

class IndexedRunnable implements Runnable
{
    final PacketQueue owner;
    private final int index;

    IndexedRunnable(PacketQueue owner, int index)
    {
        this.owner = owner;
        this.index = index;
    }

    public void run()
    {
        owner.handleSlot(index, owner.packets[index], owner.offsets[index], owner.lengths[index]);
    }
}
