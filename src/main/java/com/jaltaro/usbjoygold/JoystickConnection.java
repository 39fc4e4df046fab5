/*
 * Turns input from one game controller into fixed-layout byte reports and posts them to
 * USBJoyService, each wrapped in a Bundle inside a Message. run() executes on its own thread.
 * Stream-connected devices go either to a dedicated pollType loop, chosen by vendor and product
 * id, or to a generic stream loop. When no device-kind flag is set, a UsbRequest loop reads
 * readEndpoint and rewrites bytes per device before posting. The public process methods take
 * reports read elsewhere; most post only when a report differs from the last one. The entries list
 * of ButtonMapping objects turns reports into key presses through findEntry, dispatchReport and
 * collectTriggeredEntries, while callers pick a mode with a startMode method that stores state
 * before starting the thread.
 */
package com.jaltaro.usbjoygold;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

public class JoystickConnection implements Runnable {
   /**
    * USB handles. Only the bulk, dualReadWrite, bulkRead and default constructor branches store
    * them, so they stay null for eight-byte, thirty-two-byte, stream and fixed devices.
    */
   UsbDeviceConnection usbConnection;
   UsbEndpoint readEndpoint;
   UsbEndpoint writeEndpoint;
   UsbInterface usbInterface;
   /**
    * Resized by rebuildBuffers, which carries its old bytes into both the new inputBuffer and the
    * new lastReport.
    */
   ByteBuffer inputBuffer;
   /**
    * The report most recently posted. Each read path compares the next report with it and posts
    * only on a difference. rebuildBuffers allocates it, and pollType6Loop and the generic stream
    * loop replace it with a new buffer on each change. A few device rewrites in run() also read
    * bytes back from it or use it as temporary space.
    */
   ByteBuffer lastReport;
   /**
    * Work space for the USB loop's device rewrites. For some devices it holds a direction value in
    * byte 0. For one device it holds the whole first part of a two-part report until the second
    * part arrives. rebuildBuffers allocates it zeroed.
    */
   ByteBuffer scratchBuffer;
   ByteBuffer spareBuffer;
   /**
    * Receives the battery level and the unplugged and connected flags from reports of two product
    * ids handled in run().
    */
   ReceiverSlotState receiverState;
   DeviceSettings settings;
   ReportState reportState;
   private static final boolean DEBUG = false;
   public UsbDevice device;
   /**
    * Device-kind flags, set once in the constructor. isStreamDevice and isBulkDevice decide
    * whether commands go through streams.output or sendBulk. run() reads from the device only when
    * none of the other kinds is set.
    */
   boolean isEightByte = false;
   boolean isThirtyTwoByte = false;
   boolean isStreamDevice = false;
   boolean isCustomBuffer = false;
   boolean isBulkDevice = false;
   boolean isBulkRead = false;
   boolean isInterruptDevice = false;
   boolean isLegacyDevice = false;
   boolean isFixedDevice = false;
   /**
    * Shown in the unplugged message. The constructor's name argument replaces the default.
    */
   String deviceName;
   int deviceType;
   /**
    * Final values come from the endpoints' max packet sizes, or 64 without an endpoint, and are
    * forced to 64 for unlimitedBuffer devices.
    */
   int writePacketSize;
   int readPacketSize;
   public int modeIndex;
   private static final String TAG = "Joy";
   /**
    * Stream pair used by stream devices: input, output, socket, failed and rawBatteryLevel. The
    * loops set streams.failed when a read or write throws, and the generic loop clears socket at
    * end of stream.
    */
   StreamPair streams;
   /**
    * Set by the pollType loops when a read or write throws. The generic stream loop marks only
    * streams.failed.
    */
   public boolean failed;
   USBJoyService service;
   /**
    * Construction time. In state 6, changed reports are held back until more than 1000 ms have
    * passed since it; from then on ready stays true.
    */
   long startTime;
   boolean ready;
   /**
    * Set from replies whose first byte is 161. A second byte of 33 sets gotStatus and, from a
    * fixed pattern in bytes 9 to 12, hasAccel or hasAltAccel. A second byte of 32 with low bits 0
    * or 1 in byte 4 clears all three. The two accel flags then choose how bytes 2 to 7 of the
    * 8-byte report are built.
    */
   boolean gotStatus;
   boolean hasAccel;
   boolean hasAltAccel;
   /**
    * Alternates between 0 and 1 on replies with second byte 34 and byte 4 equal to 22, picking
    * which of two commands goes out next. A status reply that clears the accel flags also resets
    * it to 0.
    */
   int toggleStep;
   /**
    * Supplies aclHandle and channelId to every sendBulk call, so it has to be set before any bulk
    * command is sent.
    */
   HidTransport transport;
   public byte[] buttonBytes;
   public String label;
   public byte[] stateBytes;
   public byte[] keyBuffer;
   public int nativeIndex;
   /**
    * -1 until updateBattery first stores a reading.
    */
   int batteryLevel;
   /**
    * Limits processReportSimple to one battery reading per 60 s. It starts 60 s in the past, so
    * the first report is read.
    */
   private long lastBatteryTime;
   /**
    * Applied whenever its rules list is non-empty, by every read path here except
    * processReportSimple, before any device-specific parsing.
    */
   PacketFilter transform;
   /**
    * Requested report length. setBufferSize stores it and sets bufferDirty, and rebuildBuffers
    * applies it at thread start or at the top of the next pass of a generic loop.
    */
   int pendingBufferSize;
   boolean bufferDirty;
   /**
    * Length of each report read and of the buffers compared before posting. It is 0 until
    * rebuildBuffers sets it from pendingBufferSize. pollType6Loop forces it to 12, and the generic
    * stream loop sets 8 when it starts.
    */
   int communicationBuffLen;
   /**
    * Loop condition for every read loop. startThread sets it, stopThread clears it, and the loops
    * clear it themselves when a read fails or the loop ends.
    */
   private boolean running;
   /**
    * Mode set by the startMode methods, -1 before. In the shared posting blocks, 2 posts without a
    * length key, 4 and 5 add the length, 6 waits for ready, and other values post nothing. When
    * the generic loops end in state 2, a bundle with state 3 is posted.
    */
   public int state;
   int[] axisValues;
   int spareCounter;
   /**
    * lastKeyBits, lastPressTime and pressInterval are indexed by a one-bit mask (1, 2, 4 … 128)
    * for byte 4 and by 255 minus it for byte 5, not by bit number, which is why they have 256 slots.
    */
   int[] lastKeyBits;
   long[] lastPressTime;
   long[] pressInterval;
   /**
    * Holds stream bytes for pollType3Loop between reads. rxCount bytes are pending from index 0,
    * and rxTail equals rxCount after every update, so new data is appended at the end and whole
    * frames are taken from the front.
    */
   byte[] rxBuffer;
   int rxTail;
   int rxCount;
   /**
    * Same layout for pollType4Loop, whose frames are two or three bytes long.
    */
   byte[] altRxBuffer;
   int altRxTail;
   int altRxCount;
   /**
    * True until pollType4Loop sees its first three-byte axis frame. Until then each frame resets
    * the four axis bytes to -128 before use.
    */
   boolean firstFrame;
   /**
    * processPacket's working copy of an incoming packet and the copy last posted, 64 bytes each.
    * The transform may replace pendingBytes with the array it returns.
    */
   byte[] pendingBytes;
   byte[] lastSentBytes;
   /**
    * Starts at -1. removeEntry pulls it back to the last valid position, or -1 for an empty list.
    */
   int currentIndex;
   View selectedEntryView;
   int selectedKeyIndex;
   View selectedKeyView;
   /**
    * Button mappings in match order. findEntry returns the first match, so list order decides
    * between overlapping masks.
    */
   ArrayList<ButtonMapping> entries;
   /** The report handled before the current one on the main thread; null before the first. */
   byte[] previousReport;
   /**
    * Set by sendInitSequence before it sends anything, so that sequence runs at most once per
    * connection. sendShortInit reads it but never sets it.
    */
   boolean initSent;
   public int vendorId;
   public int productId;
   /**
    * Thread running run(). It is kept so startThread can see whether the previous thread is still
    * alive.
    */
   Thread thread;
   /**
    * Posts to the service a Message whose obj is this connection, so the receiver can tell which
    * controller the bundle came from.
    */
   private void sendBundle(Bundle bundle) {
      Message msg = new Message();
      msg.obj = this;
      msg.setData(bundle);
      this.service.sendMessage(msg);
   }

   /**
    * Reads two axis values for the entry through BitMaskCodec, stores them in entry.axisValues and
    * sets the four direction flags from the dead-zone bounds. Returns true when any direction is
    * active. findEntry uses the result to choose a stick mapping, and collectTriggeredEntries uses
    * the flags it leaves on the entry.
    */
   private boolean checkAxisRange(ButtonMapping entry, byte[] data) {
      boolean triggered = false;
      int[] axes = BitMaskCodec.toAxisValues(entry, data);
      // With scaleAxes on, each value is stretched so the calibrated extreme maps to 128: with
      // stickXMax = 100, a raw 50 becomes 128 / 100 * 50 = 64. Negative values use the Min bound
      // and are then negated, so the result's sign follows the sign stored in the bound. With
      // stickXMin = -100, a raw -50 gives 64 * -1 = -64.
      if(this.service != null && this.service.scaleAxes) {
         if(axes[0] < 0) {
            axes[0] = (int)(128.0F / (float)entry.stickXMin * (float)axes[0]) * -1;
         } else {
            axes[0] = (int)(128.0F / (float)entry.stickXMax * (float)axes[0]);
         }

         if(axes[1] < 0) {
            axes[1] = (int)(128.0F / (float)entry.stickYMin * (float)axes[1]) * -1;
         } else {
            axes[1] = (int)(128.0F / (float)entry.stickYMax * (float)axes[1]);
         }

         entry.axisValues = axes;
      } else {
         entry.axisValues = axes;
      }

      // The four comparisons are strict and independent, and every flag is rewritten on each call.
      // A value equal to a dead-zone bound is not active. A min bound above its max bound can set
      // both opposite flags at once.
      if(axes[0] < entry.stickDeadZoneXmin) {
         entry.leftActive = true;
         triggered = true;
      } else {
         entry.leftActive = false;
      }

      if(axes[0] > entry.stickDeadZoneXmax) {
         entry.rightActive = true;
         triggered = true;
      } else {
         entry.rightActive = false;
      }

      if(axes[1] < entry.stickDeadZoneYmin) {
         entry.upActive = true;
         triggered = true;
      } else {
         entry.upActive = false;
      }

      if(axes[1] > entry.stickDeadZoneYmax) {
         entry.downActive = true;
         triggered = true;
      } else {
         entry.downActive = false;
      }

      return triggered;
   }

   // Keeps a button bit set when it toggles again within 10 ms.
   private byte[] debounceButtons(byte[] data, byte[] lastData) {
      int mask;
      int i;
      if(data[4] != lastData[4]) {
         mask = 0;

         // mask runs through 1, 2, 4 … 128: the first shift leaves 0, which is replaced with 1,
         // and each later shift doubles it.
         for(i = 0; i < 8; ++i) {
            mask <<= 1;
            if(mask == 0) {
               mask = 1;
            }

            // trans keeps the bit in its place, so mask 4 gives 4 or 0. For mask 128 the byte cast
            // gives -128, and lastKeyBits stores the same form.
            byte trans = (byte)((data[4] & 255) & mask);
            if(trans != this.lastKeyBits[mask]) {
               // A change within 10 ms of the previous one ORs the previously accepted bit back
               // in. A quick release therefore stays pressed, while a quick press passes through.
               // lastKeyBits is not updated in that branch, so the next change is still compared
               // with the older accepted state. pressInterval records the gap in both branches.
               if(System.currentTimeMillis() - this.lastPressTime[mask] <= 10L) {
                  data[4] = (byte)(data[4] | this.lastKeyBits[mask]);
                  this.pressInterval[mask] = System.currentTimeMillis() - this.lastPressTime[mask];
                  this.lastPressTime[mask] = System.currentTimeMillis();
               } else {
                  this.pressInterval[mask] = System.currentTimeMillis() - this.lastPressTime[mask];
                  this.lastPressTime[mask] = System.currentTimeMillis();
                  this.lastKeyBits[mask] = trans;
               }
            }
         }
      }

      if(data[5] != lastData[5]) {
         mask = 0;

         // Byte 5 keeps its per-bit state in slot 255 - mask, which byte 4's masks never use.
         for(i = 0; i < 8; ++i) {
            mask <<= 1;
            if(mask == 0) {
               mask = 1;
            }

            byte trans = (byte)((data[5] & 255) & mask);
            if(trans != this.lastKeyBits[255 - mask]) {
               if(System.currentTimeMillis() - this.lastPressTime[255 - mask] <= 10L) {
                  data[5] = (byte)(data[5] | this.lastKeyBits[255 - mask]);
                  this.pressInterval[255 - mask] = System.currentTimeMillis() - this.lastPressTime[255 - mask];
                  this.lastPressTime[255 - mask] = System.currentTimeMillis();
               } else {
                  this.pressInterval[255 - mask] = System.currentTimeMillis() - this.lastPressTime[255 - mask];
                  this.lastPressTime[255 - mask] = System.currentTimeMillis();
                  this.lastKeyBits[255 - mask] = trans;
               }
            }
         }
      }

      return data;
   }

   /**
    * Stores the level and posts it under battery_level, except in state 6, where only the field
    * changes.
    */
   private void updateBattery(int value) {
      this.batteryLevel = value;
      if(this.state != 6) {
         Bundle msgBundle = new Bundle();
         msgBundle.putInt("battery_level", value);
         this.sendBundle(msgBundle);
      }

   }

   /**
    * Reads one analog value for the entry and writes it, truncated to int, into axisValues[1]. The
    * entry is active only when the value is strictly above sliderDeadZone. Assumes the entry's
    * axisValues array already exists with at least two slots.
    */
   private boolean checkSliderThreshold(ButtonMapping entry, byte[] data) {
      boolean result = false;
      long sliderValue = BitMaskCodec.readAnalogValue(entry, data);
      entry.axisValues[1] = (int)sliderValue;
      if(sliderValue > entry.sliderDeadZone) {
         entry.axisValues[1] = (int)sliderValue;
         entry.analogActive = true;
         result = true;
      } else {
         entry.analogActive = false;
      }

      return result;
   }

   /**
    * Polling loop for one stream device. Each pass writes a five-byte request, reads up to 60
    * bytes and parses them as 12-byte records, posting an 8-byte report whenever a record differs
    * from the last one posted. It runs until running is cleared or a read or write throws.
    */
   private void pollType1Loop() {
      byte[] lastState = new byte[8];
      byte[] reportBuffer = new byte[8];
      byte[] readBuffer = new byte[60];
      byte[] pollCmd = new byte[]{(byte)90, (byte)5, (byte)68, (byte)1, (byte)26};

      while(this.running) {
         try {
            this.streams.output.write(pollCmd);
            int bytesRead = this.streams.input.read(readBuffer, 0, readBuffer.length);
            if(this.transform.rules.size() > 0) {
               readBuffer = this.transform.apply(readBuffer);
            }

            // Records start every 12 bytes up to bytesRead. With a 60-byte buffer the last
            // possible record starts at 48 and reads up to index 57, inside the buffer. A read of
            // -1 skips the loop.
            for(int offset = 0; offset < bytesRead; offset += 12) {
               // Bytes 6 and 8 are shifted by 128, so a raw 128 becomes 0 and a raw 0 becomes
               // -128. Bytes 7 and 9 are inverted as 127 minus the unsigned value, so a raw 0
               // becomes 127 and a raw 255 becomes -128. Bytes 4 and 5 are copied as button bytes.
               lastState[0] = (byte)((readBuffer[offset + 6] & 255) + 128);
               lastState[1] = (byte)(127 - (readBuffer[offset + 7] & 255));
               lastState[2] = (byte)((readBuffer[offset + 8] & 255) + 128);
               lastState[3] = (byte)(127 - (readBuffer[offset + 9] & 255));
               lastState[4] = (byte)(readBuffer[offset + 4] & 255);
               lastState[5] = (byte)(readBuffer[offset + 5] & 255);
               // Only changed records are posted. Bytes 6 and 7 of lastState stay 0, so only the
               // six parsed bytes can differ.
               if(!Arrays.equals(lastState, reportBuffer)) {
                  System.arraycopy(lastState, 0, reportBuffer, 0, 8);
                  Bundle bundle = new Bundle();
                  bundle.putInt("state", this.state);
                  bundle.putInt("vendorID", this.vendorId);
                  bundle.putInt("productID", this.productId);
                  bundle.putInt("communicationBuffLen", this.communicationBuffLen);
                  bundle.putInt("keyState", 0);
                  bundle.putInt("bluetoothKeyboard", 0);
                  bundle.putByteArray("usbBytes", reportBuffer);
                  this.sendBundle(bundle);
               }
            }
         } catch (Exception ex) {
            // Any failure ends the loop: running is cleared, and both the connection and the
            // stream pair are marked failed.
            ex.printStackTrace();
            this.running = false;
            this.failed = true;
            this.streams.failed = true;
         }
      }

   }

   /**
    * Like pollType1Loop but for another device: two five-byte requests per pass, a read of up to
    * 280 bytes and 14-byte records, with debounceButtons applied to the button bytes before a
    * changed record is posted.
    */
   private void pollType2Loop() {
      byte[] lastState = new byte[8];
      byte[] reportBuffer = new byte[8];
      byte[] readBuffer = new byte[280];
      byte[] pollCmd1 = new byte[]{(byte)90, (byte)5, (byte)67, (byte)1, (byte)29};
      byte[] pollCmd2 = new byte[]{(byte)90, (byte)5, (byte)69, (byte)1, (byte)27};

      while(this.running) {
         try {
            this.streams.output.write(pollCmd1);
            this.streams.output.write(pollCmd2);
            int bytesRead = this.streams.input.read(readBuffer, 0, readBuffer.length);
            if(this.transform.rules.size() > 0) {
               readBuffer = this.transform.apply(readBuffer);
            }

            // The last record that fits starts at 266 and reads up to index 275.
            for(int offset = 0; offset < bytesRead; offset += 14) {
               lastState[0] = (byte)((readBuffer[offset + 6] & 255) + 128);
               lastState[1] = (byte)(127 - (readBuffer[offset + 7] & 255));
               lastState[2] = (byte)((readBuffer[offset + 8] & 255) + 128);
               lastState[3] = (byte)(127 - (readBuffer[offset + 9] & 255));
               lastState[4] = (byte)(readBuffer[offset + 4] & 255);
               lastState[5] = (byte)(readBuffer[offset + 5] & 255);
               if(!Arrays.equals(lastState, reportBuffer)) {
                  // Debouncing compares against reportBuffer, which still holds the previous
                  // posted record, so it has to run before the copy below overwrites it.
                  lastState = this.debounceButtons(lastState, reportBuffer);
                  System.arraycopy(lastState, 0, reportBuffer, 0, 8);
                  Bundle bundle = new Bundle();
                  bundle.putInt("state", this.state);
                  bundle.putInt("vendorID", this.vendorId);
                  bundle.putInt("productID", this.productId);
                  bundle.putInt("communicationBuffLen", this.communicationBuffLen);
                  bundle.putInt("keyState", 0);
                  bundle.putInt("bluetoothKeyboard", 0);
                  bundle.putByteArray("usbBytes", reportBuffer);
                  this.sendBundle(bundle);
               }
            }
         } catch (Exception ex) {
            ex.printStackTrace();
            this.running = false;
            this.failed = true;
            this.streams.failed = true;
         }
      }

   }

   /**
    * Framed reader for a device that streams six-byte records unprompted: four axis bytes and two
    * button bytes each. Pending input is drained once at the start so old bytes are not parsed,
    * and the battery level is posted from streams.rawBatteryLevel. After that each frame is posted
    * as soon as it is complete, without comparing it to the previous one.
    */
   private void pollType3Loop() {
      byte[] lastState = new byte[8];
      byte[] readBuffer = new byte[128];
      byte[] reportBuffer = new byte[128];
      try {
         while(this.streams.input.available() > 0) {
            this.streams.input.read(readBuffer, 0, readBuffer.length);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      // rawBatteryLevel is scaled by 0.4 and then by 0.5, a factor of 0.2 overall, so a raw 250
      // gives 50.
      this.updateBattery((int)(0.5F * (0.4F * (float)this.streams.rawBatteryLevel)));
      while(this.running) {
         while(true) {
            try {
               // With nothing available the thread sleeps 30 ms and breaks out to the outer loop,
               // which checks running again. Reads happen only while bytes are waiting, so the
               // read below returns without waiting.
               if(this.streams.input.available() <= 0) {
                  Thread.sleep(30L);
                  break;
               }

               // Reads no more than rxBuffer has room for after the partial frame; the rest waits.
               int bytesRead = this.streams.input.read(readBuffer, 0, this.rxBuffer.length - this.rxTail);
               if(this.transform.rules.size() > 0) {
                  readBuffer = this.transform.apply(readBuffer);
               }

               // A read of -1 at end of stream reaches arraycopy with a negative length, which
               // throws, and the catch below marks the connection failed.
               System.arraycopy(readBuffer, 0, this.rxBuffer, this.rxTail, bytesRead);
               this.rxCount += bytesRead;
               this.rxTail = this.rxCount;

               // Each complete six-byte frame is converted, with all four axis bytes shifted by
               // 128, and then removed by moving the rest down. With rxCount 8 after a read, one
               // frame is posted and the remaining 2 bytes move to index 0 to wait for more.
               while(bytesRead != -1 && this.rxCount >= 6) {
                  lastState[0] = (byte)((this.rxBuffer[0] & 255) + 128);
                  lastState[1] = (byte)((this.rxBuffer[1] & 255) + 128);
                  lastState[2] = (byte)((this.rxBuffer[2] & 255) + 128);
                  lastState[3] = (byte)((this.rxBuffer[3] & 255) + 128);
                  lastState[4] = (byte)(this.rxBuffer[4] & 255);
                  lastState[5] = (byte)(this.rxBuffer[5] & 255);
                  this.rxCount -= 6;
                  this.rxTail = this.rxCount;
                  System.arraycopy(this.rxBuffer, 6, this.rxBuffer, 0, this.rxCount);
                  System.arraycopy(lastState, 0, reportBuffer, 0, 8);
                  Bundle bundle = new Bundle();
                  bundle.putInt("state", this.state);
                  bundle.putInt("vendorID", this.vendorId);
                  bundle.putInt("productID", this.productId);
                  bundle.putInt("communicationBuffLen", this.communicationBuffLen);
                  bundle.putInt("keyState", 0);
                  bundle.putInt("bluetoothKeyboard", 0);
                  bundle.putByteArray("usbBytes", reportBuffer);
                  this.sendBundle(bundle);
               }
            } catch (Exception ex) {
               ex.printStackTrace();
               this.running = false;
               this.failed = true;
               this.streams.failed = true;
               break;
            }
         }
      }
   }

   /**
    * Framed reader for a device that mixes three-byte axis frames, marked by a first byte of 255,
    * with two-byte button frames. reportBuffer keeps the full current state between frames. Each
    * frame changes one axis or one button bit, and the whole state is posted after every frame.
    */
   private void pollType4Loop() {
      byte[] lastState = new byte[8];
      byte[] readBuffer = new byte[128];
      byte[] reportBuffer = new byte[128];
      // Axes start at -128 before any frame arrives.
      reportBuffer[0] = -128;
      reportBuffer[1] = -128;
      reportBuffer[2] = -128;
      reportBuffer[3] = -128;
      try {
         // Discards anything already buffered before parsing starts.
         while(this.streams.input.available() > 0) {
            this.streams.input.read(readBuffer, 0, readBuffer.length);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      while(this.running) {
         while(true) {
            try {
               if(this.streams.input.available() <= 0) {
                  Thread.sleep(30L);
                  break;
               }

               // Bounded by the free space left in altRxBuffer, as in pollType3Loop.
               int bytesRead = this.streams.input.read(readBuffer, 0, this.altRxBuffer.length - this.altRxTail);
               if(this.transform.rules.size() > 0) {
                  readBuffer = this.transform.apply(readBuffer);
               }

               System.arraycopy(readBuffer, 0, this.altRxBuffer, this.altRxTail, bytesRead);
               this.altRxCount += bytesRead;
               this.altRxTail = this.altRxCount;

               while(bytesRead != -1 && this.altRxCount >= 2) {
                  if(this.firstFrame) {
                     reportBuffer[0] = -128;
                     reportBuffer[1] = -128;
                     reportBuffer[2] = -128;
                     reportBuffer[3] = -128;
                  }

                  // An axis frame needs three bytes. With only two buffered, the loop breaks and
                  // waits for the next read.
                  if((this.altRxBuffer[0] & 255) == 255) {
                     if(this.altRxCount < 3) {
                        break;
                     }

                     this.firstFrame = false;
                     // The second byte minus 17 picks the axis, so 17 to 20 set axes 0 to 3 from
                     // the third byte, copied raw. Any other value leaves lastState as the
                     // previous frame built it.
                     int axisIndex = (this.altRxBuffer[1] & 255) - 17;
                     switch(axisIndex) {
                     case 0:
                        lastState[0] = (byte)(this.altRxBuffer[2] & 255);
                        lastState[1] = (byte)(reportBuffer[1] & 255);
                        lastState[2] = (byte)(reportBuffer[2] & 255);
                        lastState[3] = (byte)(reportBuffer[3] & 255);
                        lastState[4] = (byte)(reportBuffer[4] & 255);
                        lastState[5] = (byte)(reportBuffer[5] & 255);
                        break;
                     case 1:
                        lastState[0] = (byte)(reportBuffer[0] & 255);
                        lastState[1] = (byte)(this.altRxBuffer[2] & 255);
                        lastState[2] = (byte)(reportBuffer[2] & 255);
                        lastState[3] = (byte)(reportBuffer[3] & 255);
                        lastState[4] = (byte)(reportBuffer[4] & 255);
                        lastState[5] = (byte)(reportBuffer[5] & 255);
                        break;
                     case 2:
                        lastState[0] = (byte)(reportBuffer[0] & 255);
                        lastState[1] = (byte)(reportBuffer[1] & 255);
                        lastState[2] = (byte)(this.altRxBuffer[2] & 255);
                        lastState[3] = (byte)(reportBuffer[3] & 255);
                        lastState[4] = (byte)(reportBuffer[4] & 255);
                        lastState[5] = (byte)(reportBuffer[5] & 255);
                        break;
                     case 3:
                        lastState[0] = (byte)(reportBuffer[0] & 255);
                        lastState[1] = (byte)(reportBuffer[1] & 255);
                        lastState[2] = (byte)(reportBuffer[2] & 255);
                        lastState[3] = (byte)(this.altRxBuffer[2] & 255);
                        lastState[4] = (byte)(reportBuffer[4] & 255);
                        lastState[5] = (byte)(reportBuffer[5] & 255);
                     }

                     this.altRxCount -= 3;
                     this.altRxTail = this.altRxCount;
                     System.arraycopy(this.altRxBuffer, 3, this.altRxBuffer, 0, this.altRxCount);
                  } else {
                     lastState[0] = (byte)(reportBuffer[0] & 255);
                     lastState[1] = (byte)(reportBuffer[1] & 255);
                     lastState[2] = (byte)(reportBuffer[2] & 255);
                     lastState[3] = (byte)(reportBuffer[3] & 255);
                     lastState[4] = (byte)(reportBuffer[4] & 255);
                     lastState[5] = (byte)(reportBuffer[5] & 255);
                     lastState = BitMaskCodec.setButtonBit(lastState, 32 + ((this.altRxBuffer[1] & 255) & 15), ((this.altRxBuffer[1] & 255) & 64) >> 6);
                     this.altRxCount -= 2;
                     this.altRxTail = this.altRxCount;
                     System.arraycopy(this.altRxBuffer, 2, this.altRxBuffer, 0, this.altRxCount);
                  }

                  // reportBuffer keeps the state for the next frame and is also the array posted.
                  System.arraycopy(lastState, 0, reportBuffer, 0, 8);
                  Bundle bundle = new Bundle();
                  bundle.putInt("state", this.state);
                  bundle.putInt("vendorID", this.vendorId);
                  bundle.putInt("productID", this.productId);
                  bundle.putInt("communicationBuffLen", this.communicationBuffLen);
                  bundle.putInt("keyState", 0);
                  bundle.putInt("bluetoothKeyboard", 0);
                  bundle.putByteArray("usbBytes", reportBuffer);
                  this.sendBundle(bundle);
               }
            } catch (Exception ex) {
               ex.printStackTrace();
               this.running = false;
               this.failed = true;
               this.streams.failed = true;
               break;
            }
         }
      }
   }

   /**
    * Reader for a device that pushes reports of up to 32 bytes. Each chunk read is converted and
    * posted at once, with no comparison to the previous report. The loop sleeps 30 ms whenever no
    * input is waiting.
    */
   private void pollType5Loop() {
      byte[] lastState = new byte[8];
      byte[] readBuffer = new byte[32];

      while(this.running) {
         try {
            byte[] buttonState = new byte[8];

            while(this.streams.input.available() > 0) {
               this.streams.input.read(readBuffer, 0, readBuffer.length);
               if(this.transform.rules.size() > 0) {
                  readBuffer = this.transform.apply(readBuffer);
               }

               // Bytes 2 to 5 become the four axis bytes unchanged.
               buttonState[0] = (byte)(readBuffer[2] & 255);
               buttonState[1] = (byte)(readBuffer[3] & 255);
               buttonState[2] = (byte)(readBuffer[4] & 255);
               buttonState[3] = (byte)(readBuffer[5] & 255);
               // Byte 6 is a direction value from 0 to 7, turned into a four-bit mask. Odd values
               // combine the two neighbouring bits, so 1 gives 1 | 2 = 3 and 7 gives 8 | 1 = 9.
               // Any other value gives 0.
               if((byte)(readBuffer[6] & 255) == 0) {
                  buttonState[4] = 1;
               } else if((byte)(readBuffer[6] & 255) == 1) {
                  buttonState[4] = 3;
               } else if((byte)(readBuffer[6] & 255) == 2) {
                  buttonState[4] = 2;
               } else if((byte)(readBuffer[6] & 255) == 3) {
                  buttonState[4] = 6;
               } else if((byte)(readBuffer[6] & 255) == 4) {
                  buttonState[4] = 4;
               } else if((byte)(readBuffer[6] & 255) == 5) {
                  buttonState[4] = 12;
               } else if((byte)(readBuffer[6] & 255) == 6) {
                  buttonState[4] = 8;
               } else if((byte)(readBuffer[6] & 255) == 7) {
                  buttonState[4] = 9;
               } else {
                  buttonState[4] = 0;
               }

               // Bytes 7 and 8 become button bytes 5 and 6. Byte 7 of the posted report is never
               // set and stays 0.
               buttonState[5] = (byte)(readBuffer[7] & 255);
               buttonState[6] = (byte)(readBuffer[8] & 255);
               System.arraycopy(buttonState, 0, lastState, 0, 8);
               Bundle bundle = new Bundle();
               bundle.putInt("state", this.state);
               bundle.putInt("vendorID", this.vendorId);
               bundle.putInt("productID", this.productId);
               bundle.putInt("communicationBuffLen", this.communicationBuffLen);
               bundle.putInt("keyState", 0);
               bundle.putInt("bluetoothKeyboard", 0);
               bundle.putByteArray("usbBytes", lastState);
               this.sendBundle(bundle);
            }

            Thread.sleep(30L);
         } catch (Exception ex) {
            ex.printStackTrace();
            this.running = false;
            this.failed = true;
            this.streams.failed = true;
         }
      }

   }

   /**
    * Reader for a device that sends 12-byte reports. Each report's direction nibble is turned into
    * a bit mask in place, and the report is posted only when it differs from lastReport.
    */
   private void pollType6Loop() {
      this.communicationBuffLen = 12;
      byte[] reportBuffer = new byte[12];
      byte[] readBuffer = new byte[12];

      while(this.running) {
         try {
            byte[] converted = new byte[12];

            while(this.streams.input.available() > 0) {
               this.streams.input.read(readBuffer, 0, readBuffer.length);
               if(this.transform.rules.size() > 0) {
                  readBuffer = this.transform.apply(readBuffer);
               }

               System.arraycopy(readBuffer, 0, converted, 0, 12);
               // The high nibble of byte 6 is kept, and the low nibble becomes a mask in which
               // each value sets up to two bits. 0 gives 2, 1 gives 2 | 4 = 6, and 8 or more gives
               // no bits.
               converted[6] = (byte)(converted[6] & 240);
               readBuffer[6] = (byte)(readBuffer[6] & 15);
               if(readBuffer[6] == 5 || readBuffer[6] == 6 || readBuffer[6] == 7) {
                  converted[6] = (byte)(converted[6] | 1);
               }

               if(readBuffer[6] == 0 || readBuffer[6] == 7 || readBuffer[6] == 1) {
                  converted[6] = (byte)(converted[6] | 2);
               }

               if(readBuffer[6] == 1 || readBuffer[6] == 2 || readBuffer[6] == 3) {
                  converted[6] = (byte)(converted[6] | 4);
               }

               if(readBuffer[6] == 3 || readBuffer[6] == 4 || readBuffer[6] == 5) {
                  converted[6] = (byte)(converted[6] | 8);
               }

               // lastReport is replaced with a clone, so later writes into converted or
               // reportBuffer do not change the copy used for comparison.
               if(!Arrays.equals(converted, this.lastReport.array())) {
                  this.lastReport = ByteBuffer.wrap(converted.clone());
                  System.arraycopy(converted, 0, reportBuffer, 0, 12);
                  Bundle bundle = new Bundle();
                  bundle.putInt("state", this.state);
                  bundle.putInt("vendorID", this.vendorId);
                  bundle.putInt("productID", this.productId);
                  bundle.putInt("communicationBuffLen", this.communicationBuffLen);
                  bundle.putInt("keyState", 0);
                  bundle.putInt("bluetoothKeyboard", 0);
                  bundle.putByteArray("usbBytes", reportBuffer);
                  this.sendBundle(bundle);
               }
            }

            Thread.sleep(30L);
         } catch (Exception ex) {
            ex.printStackTrace();
            this.running = false;
            this.failed = true;
            this.streams.failed = true;
         }
      }

   }

   public int getBatteryLevel() {
      return this.batteryLevel;
   }

   /**
    * Appends the mapping and stores its list position in entry.index; the return value is that
    * same position. removeEntry does not renumber, so index can go stale after a removal.
    */
   public int addEntry(ButtonMapping entry) {
      entry.index = this.entries.size();
      this.entries.add(entry);
      return this.entries.size() - 1;
   }

   /**
    * Only records the size. Nothing is resized until rebuildBuffers runs on the read thread, at
    * its start or at the top of a generic loop pass.
    */
   public void setBufferSize(int size) {
      this.pendingBufferSize = size;
      this.bufferDirty = true;
   }

   /**
    * Handles one 64-byte report that arrives with an 8-byte prefix. Status and reply reports are
    * answered with commands through sendBulk and return without being posted. Input reports are
    * rebuilt into an 8-byte button and axis layout before the usual compare-and-post step. run()
    * repeats the same parsing for one stream device, writing the commands to streams.output
    * instead.
    */
   public void processWiiReport(ByteBuffer report) {
      Bundle msgBundle = null;
      byte[] altReport = null;
      // Drops the prefix by moving bytes 8 to 63 down to 0 to 55; the last 8 bytes keep their old
      // values. The report array must hold at least 64 bytes.
      System.arraycopy(report.array(), 8, report.array(), 0, 56);
      if(this.transform.rules.size() > 0) {
         byte[] command = this.transform.apply(report.array());
         System.arraycopy(command, 0, report.array(), 0, report.array().length);
      }

      // Only reports whose first byte is 161 are parsed. Any other report goes straight to the
      // comparison with its shifted bytes.
      if((report.array()[0] & 255) == 161) {
         if((report.array()[1] & 255) == 32) {
            // The battery level is byte 7 halved, so 200 gives 100.
            this.updateBattery((int)((float)(report.array()[7] & 255) * 0.5F));
            // Low bits 2 or 3 in byte 4 send a 23-byte command and show a hint. Low bits 0 or 1
            // send a four-byte command and reset toggleStep and the accel flags, so they are
            // learned again from the next reply.
            if((report.array()[4] & 3) == 2 || (report.array()[4] & 3) == 3) {
               altReport = new byte[23];
               altReport[0] = 82;
               altReport[1] = 22;
               altReport[2] = 4;
               altReport[3] = -92;
               altReport[5] = -16;
               altReport[6] = 1;
               altReport[7] = 85;
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, altReport, altReport.length);
               this.service.showMessage("HINT for Fake Wii Remotes:\nThey can not handle Extensions!", 0, 3);
               return;
            }

            if((report.array()[4] & 3) == 0 || (report.array()[4] & 3) == 1) {
               altReport = new byte[]{(byte)82, (byte)18, (byte)4, (byte)54};
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, altReport, altReport.length);
               this.toggleStep = 0;
               this.gotStatus = false;
               this.hasAccel = false;
               this.hasAltAccel = false;
               return;
            }

            if((report.array()[4] & 15) == 8) {
               return;
            }

            return;
         } else {
            // A second byte of 34 with byte 4 equal to 22 sends one of two commands, alternating
            // through toggleStep. Other replies with 34 are dropped.
            if((report.array()[1] & 255) == 34) {
               if((report.array()[4] & 255) == 22) {
                  if(this.toggleStep == 0) {
                     this.toggleStep = 1;
                     altReport = new byte[23];
                     altReport[0] = 82;
                     altReport[1] = 22;
                     altReport[2] = 4;
                     altReport[3] = -92;
                     altReport[5] = -5;
                     altReport[6] = 1;
                     this.sendBulk(this.transport.aclHandle, this.transport.channelId, altReport, altReport.length);
                     return;
                  }

                  if(this.toggleStep == 1) {
                     this.toggleStep = 0;
                     altReport = new byte[8];
                     altReport[0] = 82;
                     altReport[1] = 23;
                     altReport[2] = 4;
                     altReport[3] = -92;
                     altReport[5] = -6;
                     altReport[7] = 6;
                     this.sendBulk(this.transport.aclHandle, this.transport.channelId, altReport, altReport.length);
                     return;
                  }
               }

               return;
            }

            // A second byte of 33 sends the four-byte command again and marks gotStatus. It checks
            // bytes 9 to 12 against two fixed patterns and sets, but never clears, hasAccel or
            // hasAltAccel.
            if((report.array()[1] & 255) == 33) {
               altReport = new byte[]{(byte)82, (byte)18, (byte)4, (byte)54};
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, altReport, altReport.length);
               this.gotStatus = true;
               if((report.array()[9] & 255) == 164 && (report.array()[10] & 255) == 32 && (report.array()[11] & 255) == 1 && (report.array()[12] & 255) == 1) {
                  this.hasAccel = true;
               }

               if((report.array()[9] & 255) == 164 && (report.array()[10] & 255) == 32 && (report.array()[11] & 255) == 0 && (report.array()[12] & 255) == 0) {
                  this.hasAltAccel = true;
               }

               return;
            }

            // Input reports: bytes 4 to 13 go to the service's touch pointer when one exists,
            // bytes 2 and 3 become button bytes 0 and 1, and axes 2 to 5 start at -128.
            byte[] reportBuffer = new byte[8];
            byte[] tempBuffer = new byte[10];
            System.arraycopy(report.array(), 4, tempBuffer, 0, 10);
            if(this.service != null && this.service.touchControl != null) {
               this.service.touchControl.pointer.update(tempBuffer);
            }

            reportBuffer[0] = report.array()[2];
            reportBuffer[1] = report.array()[3];
            reportBuffer[2] = -128;
            reportBuffer[3] = -128;
            reportBuffer[4] = -128;
            reportBuffer[5] = -128;
            if(this.hasAccel) {
               // x takes the low six bits of byte 14, and y the inverted low six bits of byte 15,
               // each as (value + 10) * 3. A six-bit value of 32 gives 126. Bytes 18 and 19 are
               // inverted into bytes 6 and 7.
               float x = ((float)(report.array()[14] & 63) + 10.0F) * 3.0F;
               float y = ((float)(~report.array()[15] & 63) + 10.0F) * 3.0F;
               reportBuffer[2] = (byte)((int)x);
               reportBuffer[3] = (byte)((int)y);
               // The shifts work on sign-extended ints. >>> 7 & 1 picks bit 7 of byte 16. >>> 5 &
               // 6 moves bits 6 and 7 of byte 15 into bits 1 and 2, and >>> 3 & 24 moves bits 6
               // and 7 of byte 14 into bits 3 and 4. u and v, five bits each, map through (value +
               // 48) * 2 into 96 to 158.
               float u = (float)((report.array()[16] >>> 7 & 1 | report.array()[15] >>> 5 & 6 | report.array()[14] >>> 3 & 24) & 31);
               float v = (float)(~report.array()[16] & 31);
               reportBuffer[4] = (byte)((int)((u + 48.0F) * 2.0F));
               reportBuffer[5] = (byte)((int)((v + 48.0F) * 2.0F));
               reportBuffer[6] = (byte)(~report.array()[18]);
               reportBuffer[7] = (byte)(~report.array()[19]);
            }

            // Runs after the hasAccel block and overwrites bytes 2, 3 and 6, so its values win
            // when both flags are set.
            if(this.hasAltAccel) {
               reportBuffer[2] = report.array()[14];
               reportBuffer[3] = (byte)(~report.array()[15]);
               reportBuffer[6] = (byte)((byte)(~report.array()[19]) & 3);
            }

            ((Buffer)report).clear();
            // The clear() on the line above only resets position and limit. The new 8 bytes go
            // over the front of the array, and bytes 8 onward keep the shifted input.
            System.arraycopy(reportBuffer, 0, report.array(), 0, 8);
         }
      }

      // Posts only when the report differs from lastReport, which must also hold 64 bytes. device
      // has to be set, which happens only for connections built with USB handles. State 2 posts
      // without a length, states 4 and 5 with a length of 64, and state 6 only once ready. Any
      // other state just updates lastReport.
      if(this.device != null && !Arrays.equals(report.array(), this.lastReport.array())) {
         ((Buffer)this.lastReport).clear();
         System.arraycopy(report.array(), 0, this.lastReport.array(), 0, 64);
         if(this.state == 2) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 4) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putInt("communicationBuffLen", 64);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 5) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putInt("communicationBuffLen", 64);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 6) {
            // ready flips once, when more than 1000 ms have passed since construction, and stays
            // set. Reports that change before then update lastReport but are not posted.
            if(!this.ready && System.currentTimeMillis() - this.startTime > 1000L) {
               this.ready = true;
            }

            if(this.ready) {
               msgBundle = new Bundle();
               msgBundle.putInt("state", this.state);
               msgBundle.putInt("vendorID", this.vendorId);
               msgBundle.putInt("productID", this.productId);
               msgBundle.putByteArray("usbBytes", this.lastReport.array());
               this.sendBundle(msgBundle);
            }
         }
      }

   }

   /**
    * Posts the first communicationBuffLen bytes of a caller-supplied report, after the transform,
    * on every call while running. There is no comparison with earlier reports. data must hold at
    * least communicationBuffLen bytes.
    */
   public void processRawBytes(byte[] data) {
      if(this.running) {
         Bundle msgBundle = null;
         if(this.transform.rules.size() > 0) {
            data = this.transform.apply(data);
         }

         ByteBuffer reportBuffer = ByteBuffer.allocate(this.communicationBuffLen);

         for(int i = 0; i < this.communicationBuffLen; ++i) {
            reportBuffer.array()[i] = data[i];
         }

         msgBundle = new Bundle();
         msgBundle.putInt("state", this.state);
         msgBundle.putInt("vendorID", this.vendorId);
         msgBundle.putInt("productID", this.productId);
         // The bundle's length key is always 32, whatever communicationBuffLen is.
         msgBundle.putInt("communicationBuffLen", 32);
         msgBundle.putByteArray("usbBytes", reportBuffer.array());
         this.sendBundle(msgBundle);
      }

   }

   /**
    * Wraps a command in an 8-byte header and writes it to writeEndpoint as one bulk transfer.
    */
   boolean sendBulk(int aclHandle, int channelId, byte[] packetBytes, int packetLen) {
      byte packetSize = 64;
      // The 64-byte buffer leaves room for 56 payload bytes; a longer packetLen throws
      // ArrayIndexOutOfBoundsException during the copy. The commands sent from this class are at
      // most 23 bytes.
      byte[] bulkBuffer = new byte[packetSize];
      int i = 0;
      // Bytes 0–1 carry aclHandle, with 32 ORed into byte 1. Bytes 2–3 carry the payload length
      // plus 4, bytes 4–5 the payload length, and bytes 6–7 channelId. For example, a 3-byte
      // payload gives lengths 7 and 3 and a transfer of 11 bytes.
      bulkBuffer[0] = (byte)(aclHandle & 255);
      // Only 12 bits of aclHandle are sent: the low 8 in byte 0 and the next 4 in the low nibble
      // of byte 1.
      bulkBuffer[1] = (byte)((aclHandle >> 8 & 15) | 32);
      bulkBuffer[2] = (byte)((packetLen + 4) & 255);
      bulkBuffer[3] = (byte)((packetLen + 4) >> 8);
      bulkBuffer[4] = (byte)(packetLen & 255);
      bulkBuffer[5] = (byte)(packetLen >> 8);
      bulkBuffer[6] = (byte)(channelId & 255);
      bulkBuffer[7] = (byte)(channelId >> 8);

      for(i = 0; i < packetLen; ++i) {
         bulkBuffer[i + 8] = packetBytes[i];
      }

      // Sent with a 100 ms timeout. The method returns true whatever the transfer returns.
      this.usbConnection.bulkTransfer(this.writeEndpoint, bulkBuffer, packetLen + 8, 100);
      return true;
   }

   /**
    * Assigns keyCode to the entry that matches the report. Returns false when no entry matches or
    * the entry's type is not 1, 2 or 3.
    */
   public boolean dispatchReport(int keyCode, int intensity, byte[] report) {
      // bits is built from communicationBuffLen bytes, while findEntry builds its own set from the
      // whole report array.
      BitSet bits = BitMaskCodec.toBitSet(this.communicationBuffLen, report);
      ButtonMapping config = this.findEntry(report);
      boolean returnVal = true;
      if(config != null) {
         // Type 1 stores, as its switch bits, the report's bits under the entry's mask. That is
         // the exact pattern findEntry will later require. The key code and intensity are stored
         // with it.
         if(config.buttonType == 1) {
            bits.and(config.getBitMask());
            config.keyCode = keyCode;
            config.intensity = intensity;
            config.setSwitchBits(bits);
         } else if(config.buttonType == 2) {
            bits.and(config.getBitMask());
            config.keyCode = -1;
            config.setSwitchBits(new BitSet(256*2));
            if(config.leftActive) {
               config.selectedDeadZoneXMinKeyCode = keyCode;
            } else if(config.rightActive) {
               config.selectedDeadZoneXMaxKeyCode = keyCode;
            } else if(config.upActive) {
               config.selectedDeadZoneYMinKeyCode = keyCode;
            } else if(config.downActive) {
               config.selectedDeadZoneYMaxKeyCode = keyCode;
            }

            if(config.allDirections) {
               config.selectedDeadZoneXMinKeyCode = keyCode;
               config.selectedDeadZoneXMaxKeyCode = keyCode;
               config.selectedDeadZoneYMinKeyCode = keyCode;
               config.selectedDeadZoneYMaxKeyCode = keyCode;
            }

            if(config.allDirectionsSecondary) {
               config.selectedDeadZoneXMinKeyCode = keyCode;
               config.selectedDeadZoneXMaxKeyCode = keyCode;
               config.selectedDeadZoneYMinKeyCode = keyCode;
               config.selectedDeadZoneYMaxKeyCode = keyCode;
            }
         } else if(config.buttonType == 3) {
            // Type 3 keeps only the key code and empty switch bits; intensity is not stored.
            bits.and(config.getBitMask());
            config.keyCode = keyCode;
            config.setSwitchBits(new BitSet(256*2));
         } else {
            returnVal = false;
         }
      } else {
         returnVal = false;
      }

      return returnVal;
   }

   /**
    * Removes the entry by equality and clamps currentIndex to the new last position, then returns
    * it; an emptied list gives -1. Remaining entries keep their old index fields.
    */
   public int removeEntry(ButtonMapping entry) {
      this.entries.remove(entry);
      if(this.currentIndex >= this.entries.size()) {
         this.currentIndex = this.entries.size() - 1;
      }

      return this.currentIndex;
   }

   /**
    * Applies pendingBufferSize. inputBuffer, lastReport and scratchBuffer are reallocated at the
    * new size. The first min(old, new) bytes of the old inputBuffer are copied into both
    * inputBuffer and lastReport, so growing from 8 to 64 keeps 8 bytes and zero-fills the rest.
    * scratchBuffer always starts zeroed.
    */
   public void rebuildBuffers() {
      try {
         // Cleared first, so a failed rebuild is not retried on every pass. A negative size throws
         // inside the try and leaves the old buffers and length in place.
         this.bufferDirty = false;
         int sz = this.pendingBufferSize;
         // On the first call there is no old buffer, so one of the new size is made to copy from,
         // and it is all zeros.
         if(this.inputBuffer == null) {
            this.inputBuffer = ByteBuffer.allocate(sz);
         }

         ByteBuffer temp = ByteBuffer.allocate(this.inputBuffer.capacity());

         for(int i = 0; i < this.inputBuffer.capacity(); ++i) {
            temp.put(i, this.inputBuffer.get(i));
         }

         this.inputBuffer = ByteBuffer.allocate(sz);
         this.lastReport = ByteBuffer.allocate(sz);
         this.scratchBuffer = ByteBuffer.allocate(sz);
         // lastReport is refilled from inputBuffer's old bytes, not from its own.
         int copyLen = temp.capacity() < sz?temp.capacity():sz;

         for(int i = 0; i < copyLen; ++i) {
            this.inputBuffer.put(i, temp.get(i));
            this.lastReport.put(i, temp.get(i));
         }

         this.communicationBuffLen = sz;
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Compare-and-post path for a 64-byte report with an 8-byte prefix and no device parsing. The
    * prefix is dropped and the transform applied. If the report differs from lastReport, it is
    * posted according to state as in processWiiReport.
    */
   public void processReportBuffer(ByteBuffer report) {
      Bundle msgBundle = null;
      System.arraycopy(report.array(), 8, report.array(), 0, 56);
      if(this.transform.rules.size() > 0) {
         byte[] command = this.transform.apply(report.array());
         System.arraycopy(command, 0, report.array(), 0, report.array().length);
      }

      if(this.device != null && !Arrays.equals(report.array(), this.lastReport.array())) {
         System.arraycopy(report.array(), 0, this.lastReport.array(), 0, 64);
         if(this.state == 2) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 4) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putInt("communicationBuffLen", 64);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 5) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putInt("communicationBuffLen", 64);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 6) {
            if(!this.ready && System.currentTimeMillis() - this.startTime > 1000L) {
               this.ready = true;
            }

            if(this.ready) {
               msgBundle = new Bundle();
               msgBundle.putInt("state", this.state);
               msgBundle.putInt("vendorID", this.vendorId);
               msgBundle.putInt("productID", this.productId);
               msgBundle.putByteArray("usbBytes", this.lastReport.array());
               this.sendBundle(msgBundle);
            }
         }
      }

   }

   /**
    * Posts a caller-supplied packet when its first 64 bytes, after the transform, differ from the
    * last packet posted. It uses its own pendingBytes and lastSentBytes rather than lastReport.
    * Nothing is posted while the thread is not running.
    */
   public void processPacket(byte[] packetData) {
      if(this.running) {
         Bundle msgBundle = null;
         // packetData must hold at least 64 bytes.
         System.arraycopy(packetData, 0, this.pendingBytes, 0, 64);
         if(this.transform.rules.size() > 0) {
            this.pendingBytes = this.transform.apply(this.pendingBytes);
         }

         if(!Arrays.equals(this.pendingBytes, this.lastSentBytes)) {
            System.arraycopy(this.pendingBytes, 0, this.lastSentBytes, 0, 64);
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putInt("communicationBuffLen", 64);
            msgBundle.putInt("keyState", 0);
            msgBundle.putInt("bluetoothKeyboard", 0);
            msgBundle.putByteArray("usbBytes", this.lastSentBytes);
            this.sendBundle(msgBundle);
         }
      }

   }

   public int getReportLength() {
      return this.communicationBuffLen;
   }

   /**
    * Returns the first entry, in list order, that has a non-empty mask and matches the report;
    * returns null when none does. Type 1 needs the masked report bits to equal its switch bits
    * exactly, type 2 needs any stick direction past its dead zone, and type 3 needs a slider value
    * above its threshold. Checking types 2 and 3 rewrites the entry's axis values and flags, so
    * each entry examined before the match is left with fresh state.
    */
   public ButtonMapping findEntry(byte[] report) {
      BitSet reportBits = BitMaskCodec.toBitSet(report.length, report);
      ButtonMapping match = null;

      for(int i = 0; i < this.entries.size(); ++i) {
         if(!((ButtonMapping)this.entries.get(i)).getBitMask().isEmpty()) {
            // Cloned for each entry because and() changes the set in place.
            BitSet testBits = (BitSet)reportBits.clone();
            testBits.and(((ButtonMapping)this.entries.get(i)).getBitMask());
            if(((ButtonMapping)this.entries.get(i)).buttonType == 1) {
               if(testBits.equals(((ButtonMapping)this.entries.get(i)).getSwitchBits())) {
                  match = (ButtonMapping)this.entries.get(i);
                  break;
               }
            } else if(((ButtonMapping)this.entries.get(i)).buttonType == 2) {
               if(this.checkAxisRange((ButtonMapping)this.entries.get(i), report)) {
                  match = (ButtonMapping)this.entries.get(i);
                  break;
               }
            } else if(((ButtonMapping)this.entries.get(i)).buttonType == 3 && this.checkSliderThreshold((ButtonMapping)this.entries.get(i), report)) {
               match = (ButtonMapping)this.entries.get(i);
               break;
            }
         }
      }

      return match;
   }

   /**
    * Repacks selected bytes of a raw report into the first 9, reads the battery at most once a
    * minute, zeroes the rest, and posts according to state if the result differs from lastReport.
    * No transform is applied on this path.
    */
   public void processReportSimple(ByteBuffer report) {
      Bundle msgBundle = null;
      // All source bytes lie at index 11 or above and all targets at 0 to 8, so no source is
      // overwritten before it is read.
      report.array()[0] = report.array()[11];
      report.array()[1] = report.array()[12];
      report.array()[2] = report.array()[15];
      report.array()[3] = report.array()[16];
      report.array()[4] = report.array()[17];
      report.array()[5] = report.array()[18];
      report.array()[6] = report.array()[27];
      report.array()[7] = report.array()[28];
      report.array()[8] = report.array()[13];
      if(this.lastBatteryTime + 60000L < System.currentTimeMillis()) {
         // Byte 42 is scaled by about 100/255, so 128 gives 50. It has to be read before the loop
         // below zeroes bytes 9 onward.
         int level = (int)((float)(report.array()[42] & 255) * 0.39215687F);
         // A zero reading sets the timer 50 s back, so the next reading comes after 10 s instead
         // of 60.
         if(level == 0) {
            this.lastBatteryTime = System.currentTimeMillis() - 50000L;
         } else {
            this.lastBatteryTime = System.currentTimeMillis();
         }

         this.updateBattery(level);
      }

      // Zeroing the unmapped bytes keeps changes outside the nine mapped bytes from triggering a
      // post.
      for(int i = 9; i < report.capacity(); ++i) {
         report.array()[i] = 0;
      }

      // The copy needs at least 64 bytes in both report and lastReport.
      if(this.device != null && !Arrays.equals(report.array(), this.lastReport.array())) {
         System.arraycopy(report.array(), 0, this.lastReport.array(), 0, 64);
         if(this.state == 2) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 4) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putInt("communicationBuffLen", 64);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 5) {
            msgBundle = new Bundle();
            msgBundle.putInt("state", this.state);
            msgBundle.putInt("vendorID", this.vendorId);
            msgBundle.putInt("productID", this.productId);
            msgBundle.putInt("communicationBuffLen", 64);
            msgBundle.putByteArray("usbBytes", this.lastReport.array());
            this.sendBundle(msgBundle);
         } else if(this.state == 6) {
            if(!this.ready && System.currentTimeMillis() - this.startTime > 1000L) {
               this.ready = true;
            }

            if(this.ready) {
               msgBundle = new Bundle();
               msgBundle.putInt("state", this.state);
               msgBundle.putInt("vendorID", this.vendorId);
               msgBundle.putInt("productID", this.productId);
               msgBundle.putByteArray("usbBytes", this.lastReport.array());
               this.sendBundle(msgBundle);
            }
         }
      }

   }

   /**
    * Checks each entry with a non-empty mask against one report, updates its pressed state in
    * place and returns the entries to act on. changed is true only on the call where pressed
    * flips, so callers can send each press and release once. Type 1 and type 3 entries are always
    * returned; type 2 entries only when at least one direction has a key.
    */
   public Vector collectTriggeredEntries(byte[] report) {
      Vector matches = new Vector();
      int i = 0;

      while(i < this.entries.size()) {
         if(!((ButtonMapping)this.entries.get(i)).getBitMask().isEmpty()) {
            int hasDirectionKey;
            if(((ButtonMapping)this.entries.get(i)).buttonType == 1) {
               // Type 1 is tested here by buttonByte and buttonMask, not by the switch bits that
               // findEntry uses.
               if(BitMaskCodec.isButtonPressed(report, ((ButtonMapping)this.entries.get(i)).buttonByte, ((ButtonMapping)this.entries.get(i)).buttonMask)) {
                  if(!((ButtonMapping)this.entries.get(i)).pressed) {
                     ((ButtonMapping)this.entries.get(i)).changed = true;
                  } else {
                     ((ButtonMapping)this.entries.get(i)).changed = false;
                  }

                  ((ButtonMapping)this.entries.get(i)).pressedKeyCode = ((ButtonMapping)this.entries.get(i)).keyCode;
                  ((ButtonMapping)this.entries.get(i)).pressed = true;
               } else {
                  if(((ButtonMapping)this.entries.get(i)).pressed) {
                     ((ButtonMapping)this.entries.get(i)).changed = true;
                  } else {
                     ((ButtonMapping)this.entries.get(i)).changed = false;
                  }

                  ((ButtonMapping)this.entries.get(i)).pressedKeyCode = ((ButtonMapping)this.entries.get(i)).keyCode;
                  ((ButtonMapping)this.entries.get(i)).pressed = false;
               }

               matches.add((ButtonMapping)this.entries.get(i));
            } else if(((ButtonMapping)this.entries.get(i)).buttonType == 2) {
               // A key code of -1 means none. Type-2 entries without any key are not returned, and
               // their axisValues are zeroed.
               hasDirectionKey = 0;
               this.checkAxisRange((ButtonMapping)this.entries.get(i), report);
               // Each direction with a key copies it to its output key and mirrors its active flag
               // into the matching pressed flag. Directions without a key keep their old pressed
               // flag.
               if(((ButtonMapping)this.entries.get(i)).selectedDeadZoneXMinKeyCode != -1) {
                  ((ButtonMapping)this.entries.get(i)).leftOutputKey = ((ButtonMapping)this.entries.get(i)).selectedDeadZoneXMinKeyCode;
                  hasDirectionKey = 1;
                  if(((ButtonMapping)this.entries.get(i)).leftActive) {
                     ((ButtonMapping)this.entries.get(i)).leftPressed = true;
                  } else {
                     ((ButtonMapping)this.entries.get(i)).leftPressed = false;
                  }
               }

               if(((ButtonMapping)this.entries.get(i)).selectedDeadZoneXMaxKeyCode != -1) {
                  ((ButtonMapping)this.entries.get(i)).rightOutputKey = ((ButtonMapping)this.entries.get(i)).selectedDeadZoneXMaxKeyCode;
                  hasDirectionKey = 1;
                  if(((ButtonMapping)this.entries.get(i)).rightActive) {
                     ((ButtonMapping)this.entries.get(i)).rightPressed = true;
                  } else {
                     ((ButtonMapping)this.entries.get(i)).rightPressed = false;
                  }
               }

               if(((ButtonMapping)this.entries.get(i)).selectedDeadZoneYMinKeyCode != -1) {
                  ((ButtonMapping)this.entries.get(i)).upOutputKey = ((ButtonMapping)this.entries.get(i)).selectedDeadZoneYMinKeyCode;
                  hasDirectionKey = 1;
                  if(((ButtonMapping)this.entries.get(i)).upActive) {
                     ((ButtonMapping)this.entries.get(i)).upPressed = true;
                  } else {
                     ((ButtonMapping)this.entries.get(i)).upPressed = false;
                  }
               }

               if(((ButtonMapping)this.entries.get(i)).selectedDeadZoneYMaxKeyCode != -1) {
                  ((ButtonMapping)this.entries.get(i)).downOutputKey = ((ButtonMapping)this.entries.get(i)).selectedDeadZoneYMaxKeyCode;
                  hasDirectionKey = 1;
                  if(((ButtonMapping)this.entries.get(i)).downActive) {
                     ((ButtonMapping)this.entries.get(i)).downPressed = true;
                  } else {
                     ((ButtonMapping)this.entries.get(i)).downPressed = false;
                  }
               }

               if(hasDirectionKey != 0) {
                  // The entry as a whole counts as pressed when any direction is past its dead
                  // zone, even a direction without a key. pressedKeyCode is always the X-min key,
                  // which can be -1.
                  if(!((ButtonMapping)this.entries.get(i)).leftActive && !((ButtonMapping)this.entries.get(i)).rightActive && !((ButtonMapping)this.entries.get(i)).upActive && !((ButtonMapping)this.entries.get(i)).downActive) {
                     if(((ButtonMapping)this.entries.get(i)).pressed) {
                        ((ButtonMapping)this.entries.get(i)).changed = true;
                     } else {
                        ((ButtonMapping)this.entries.get(i)).changed = false;
                     }

                     ((ButtonMapping)this.entries.get(i)).pressedKeyCode = ((ButtonMapping)this.entries.get(i)).selectedDeadZoneXMinKeyCode;
                     ((ButtonMapping)this.entries.get(i)).pressed = false;
                  } else {
                     if(!((ButtonMapping)this.entries.get(i)).pressed) {
                        ((ButtonMapping)this.entries.get(i)).changed = true;
                     } else {
                        ((ButtonMapping)this.entries.get(i)).changed = false;
                     }

                     ((ButtonMapping)this.entries.get(i)).pressedKeyCode = ((ButtonMapping)this.entries.get(i)).selectedDeadZoneXMinKeyCode;
                     ((ButtonMapping)this.entries.get(i)).pressed = true;
                  }

                  matches.add((ButtonMapping)this.entries.get(i));
               } else {
                  ((ButtonMapping)this.entries.get(i)).axisValues[0] = 0;
                  ((ButtonMapping)this.entries.get(i)).axisValues[1] = 0;
               }
            } else if(((ButtonMapping)this.entries.get(i)).buttonType == 3) {
               // Type 3 counts as pressed while checkSliderThreshold finds the value above the
               // dead zone.
               if(this.checkSliderThreshold((ButtonMapping)this.entries.get(i), report)) {
                  if(!((ButtonMapping)this.entries.get(i)).pressed) {
                     ((ButtonMapping)this.entries.get(i)).changed = true;
                  } else {
                     ((ButtonMapping)this.entries.get(i)).changed = false;
                  }

                  ((ButtonMapping)this.entries.get(i)).pressedKeyCode = ((ButtonMapping)this.entries.get(i)).keyCode;
                  ((ButtonMapping)this.entries.get(i)).pressed = true;
               } else {
                  if(((ButtonMapping)this.entries.get(i)).pressed) {
                     ((ButtonMapping)this.entries.get(i)).changed = true;
                  } else {
                     ((ButtonMapping)this.entries.get(i)).changed = false;
                  }

                  ((ButtonMapping)this.entries.get(i)).pressedKeyCode = ((ButtonMapping)this.entries.get(i)).keyCode;
                  ((ButtonMapping)this.entries.get(i)).pressed = false;
               }

               matches.add((ButtonMapping)this.entries.get(i));
            }
         }

         ++i;
      }

      return matches;
   }

   /**
    * Each startMode method stores the mode before starting the thread, so run() sees it from its
    * first check. Calling one while the thread runs only changes the mode of the live loop.
    */
   public void startMode2() {
      this.state = 2;
      this.startThread();
   }

   public void startMode4() {
      this.state = 4;
      this.startThread();
   }

   public void startMode5() {
      this.state = 5;
      this.startThread();
   }

   /**
    * State 6 also makes run() end at once when no entries exist.
    */
   public void startMode6() {
      this.state = 6;
      this.startThread();
   }

   /**
    * Sets running before any thread starts. If the previous thread is still alive, no new thread
    * is made, and only an old thread still inside its loop carries on.
    */
   public void startThread() {
      if(!this.running) {
         this.running = true;
         if(this.thread == null || !this.thread.isAlive()) {
            this.thread = new Thread(this);
            this.thread.start();
         }
      }

   }

   /**
    * Only clears the flag. Each loop sees it at its next check, so a thread blocked in a read or
    * in requestWait stays there until that call returns.
    */
   public void stopThread() {
      this.running = false;
   }

   public boolean isRunning() {
      return this.running;
   }

   /**
    * Sends one three-byte command, through sendBulk for bulk devices and over streams.output for
    * all others. Failures, including a missing stream pair, are caught and printed.
    */
   public void sendInitCommand() {
      byte[] altReport;
      if(!this.isBulkDevice) {
         try {
            altReport = new byte[3];
            altReport[0] = 82;
            altReport[1] = 21;
            this.streams.output.write(altReport, 0, 3);
            this.streams.output.flush();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      } else {
         try {
            altReport = new byte[3];
            altReport[0] = 82;
            altReport[1] = 21;
            this.sendBulk(this.transport.aclHandle, this.transport.channelId, altReport, altReport.length);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   public int getEntryCount() {
      return this.entries.size();
   }

   public ArrayList getEntries() {
      return this.entries;
   }

   public int getEntryIndex(ButtonMapping entry) {
      return this.entries.indexOf(entry);
   }

   /**
    * Sends seven commands once per connection, each followed by a 50 ms pause, so the caller
    * blocks for about 350 ms. Stream devices write to streams.output and bulk devices use
    * sendBulk. For other devices nothing is sent, but the pauses still run and initSent is still
    * set.
    */
   public void sendInitSequence() {
      if(!this.initSent) {
         // Set before sending, so a sequence that fails partway is not tried again.
         this.initSent = true;

         try {
            byte[] first = new byte[]{(byte)82, (byte)19, (byte)4};
            if(this.isStreamDevice) {
               this.streams.output.write(first);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, first, first.length);
            }

            Thread.sleep(50L);
            byte[] report = new byte[]{(byte)82, (byte)26, (byte)4};
            if(this.isStreamDevice) {
               this.streams.output.write(report);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, report, report.length);
            }

            Thread.sleep(50L);
            byte[] enableCmd = new byte[23];
            enableCmd[0] = 82;
            enableCmd[1] = 22;
            enableCmd[2] = 4;
            enableCmd[3] = -80;
            enableCmd[5] = 48;
            enableCmd[6] = 1;
            enableCmd[7] = 1;
            if(this.isStreamDevice) {
               this.streams.output.write(enableCmd);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, enableCmd, enableCmd.length);
            }

            Thread.sleep(50L);
            byte[] sensitivityBlock1 = new byte[23];
            sensitivityBlock1[0] = 82;
            sensitivityBlock1[1] = 22;
            sensitivityBlock1[2] = 4;
            sensitivityBlock1[3] = -80;
            sensitivityBlock1[6] = 9;
            sensitivityBlock1[7] = 2;
            sensitivityBlock1[10] = 113;
            sensitivityBlock1[11] = 1;
            sensitivityBlock1[13] = -86;
            sensitivityBlock1[15] = 100;
            if(this.isStreamDevice) {
               this.streams.output.write(sensitivityBlock1);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, sensitivityBlock1, sensitivityBlock1.length);
            }

            Thread.sleep(50L);
            byte[] sensitivityBlock2 = new byte[23];
            sensitivityBlock2[0] = 82;
            sensitivityBlock2[1] = 22;
            sensitivityBlock2[2] = 4;
            sensitivityBlock2[3] = -80;
            sensitivityBlock2[5] = 26;
            sensitivityBlock2[6] = 2;
            sensitivityBlock2[7] = 99;
            sensitivityBlock2[8] = 3;
            if(this.isStreamDevice) {
               this.streams.output.write(sensitivityBlock2);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, sensitivityBlock2, sensitivityBlock2.length);
            }

            Thread.sleep(50L);
            byte[] modeCmd = new byte[23];
            modeCmd[0] = 82;
            modeCmd[1] = 22;
            modeCmd[2] = 4;
            modeCmd[3] = -80;
            modeCmd[5] = 51;
            modeCmd[6] = 1;
            modeCmd[7] = 1;
            if(this.isStreamDevice) {
               this.streams.output.write(modeCmd);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, modeCmd, modeCmd.length);
            }

            Thread.sleep(50L);
            byte[] finishCmd = new byte[23];
            finishCmd[0] = 82;
            finishCmd[1] = 22;
            finishCmd[2] = 4;
            finishCmd[3] = -80;
            finishCmd[5] = 48;
            finishCmd[6] = 1;
            finishCmd[7] = 8;
            if(this.isStreamDevice) {
               this.streams.output.write(finishCmd);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, finishCmd, finishCmd.length);
            }

            Thread.sleep(50L);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Sends the first two commands of the full sequence, but with a third byte of 0 instead of 4,
    * then pauses 100 ms in total. It checks initSent but never sets it, so it can run repeatedly
    * until sendInitSequence has run, and never after.
    */
   public void sendShortInit() {
      if(!this.initSent) {
         try {
            byte[] first = new byte[3];
            first[0] = 82;
            first[1] = 19;
            if(this.isStreamDevice) {
               this.streams.output.write(first);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, first, first.length);
            }

            Thread.sleep(50L);
            byte[] second = new byte[3];
            second[0] = 82;
            second[1] = 26;
            if(this.isStreamDevice) {
               this.streams.output.write(second);
            } else if(this.isBulkDevice) {
               this.sendBulk(this.transport.aclHandle, this.transport.channelId, second, second.length);
            }

            Thread.sleep(50L);
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Thread body. After the empty-mapping check and any pending rebuild, it chooses a read path.
    * Stream devices get a dedicated pollType loop by vendor and product id, or the generic stream
    * loop; otherwise a UsbRequest loop reads readEndpoint. Both generic loops apply the transform
    * and the per-device rewrites and post changed reports by state.
    */
   @Override
   public void run() {
      try {
         // State 6 with no mappings ends the thread at once and clears running.
         if(this.state == 6 && this.entries.size() == 0) {
            this.running = false;
            return;
         }

         // Applies a size set before start, so communicationBuffLen and lastReport are ready for
         // the first read.
         if(this.bufferDirty) {
            this.rebuildBuffers();
         }

         // With any of these flags set, run() reads nothing and returns, leaving running true.
         // startThread will then not start another thread until stopThread is called.
         if(!this.isFixedDevice && !this.isEightByte && !this.isThirtyTwoByte && !this.isBulkDevice && !this.isLegacyDevice && !this.isBulkRead && !this.isCustomBuffer) {
            if(this.isStreamDevice && this.streams != null) {
               // Vendor and product pairs with a dedicated loop. Those loops return straight from
               // run(), so no state-3 bundle is posted when they end.
               if(this.vendorId == 40958 && this.productId == 258) {
                  this.pollType3Loop();
                  return;
               }

               if(this.vendorId == 40956 && this.productId == 257) {
                  this.pollType1Loop();
                  return;
               }

               if(this.vendorId == 40956 && this.productId == 258) {
                  this.pollType2Loop();
                  return;
               }

               if(this.vendorId == 40957 && this.productId == 259) {
                  this.pollType4Loop();
                  return;
               }

               if(this.vendorId == 62723 && this.productId == 259) {
                  this.pollType5Loop();
                  return;
               }

               if(this.vendorId == 1356 && this.productId == 2500) {
                  this.pollType6Loop();
                  return;
               }

               // Generic stream loop: reads up to 128 bytes at a time and builds 8-byte reports.
               // lastButtons, lastAxisX and lastAxisY hold one device's values between reads,
               // since its buttons and axes arrive in separate messages.
               this.communicationBuffLen = 8;
               byte[] readBuffer = new byte[128];
               byte lastButtons = -2;
               byte lastAxisX = -128;
               byte lastAxisY = -128;

               while(this.running) {
                  // Stops once the stream pair, its socket or its input is gone, for example after
                  // the end-of-stream check below has cleared socket.
                  if(this.streams == null || this.streams.socket == null || this.streams.input == null) {
                     break;
                  }

                  if(this.bufferDirty) {
                     this.rebuildBuffers();
                  }

                  try {
                     int bytesRead = this.streams.input.read(readBuffer, 0, readBuffer.length);
                     if(this.transform.rules.size() > 0) {
                        readBuffer = this.transform.apply(readBuffer);
                     }

                     // For one device, replies whose first byte is 161 are handled as in
                     // processWiiReport, with commands written to streams.output. The continue
                     // statements skip posting for status and reply messages.
                     if(this.vendorId == 1406 && this.productId == 774 && (readBuffer[0] & 255) == 161) {
                        if((readBuffer[1] & 255) == 32) {
                           this.updateBattery((int)((float)(readBuffer[7] & 255) * 0.5F));
                           if((readBuffer[4] & 3) == 2 || (readBuffer[4] & 3) == 3) {
                              byte[] command = new byte[23];
                              command[0] = 82;
                              command[1] = 22;
                              command[2] = 4;
                              command[3] = -92;
                              command[5] = -16;
                              command[6] = 1;
                              command[7] = 85;
                              this.streams.output.write(command);
                              this.service.showMessage("HINT for Fake Wii Remotes:\nThey can not handle Extensions!", 0, 3);
                              continue;
                           }

                           if((readBuffer[4] & 3) == 0 || (readBuffer[4] & 3) == 1) {
                              byte[] command = new byte[]{(byte)82, (byte)18, (byte)4, (byte)54};
                              this.streams.output.write(command);
                              this.toggleStep = 0;
                              this.gotStatus = false;
                              this.hasAccel = false;
                              this.hasAltAccel = false;
                              continue;
                           }

                           if((readBuffer[4] & 15) == 8) {
                              ;
                           }
                           continue;
                        }

                        if((readBuffer[1] & 255) == 34) {
                           if((readBuffer[4] & 255) == 22) {
                              byte[] command;
                              if(this.toggleStep == 0) {
                                 this.toggleStep = 1;
                                 command = new byte[23];
                                 command[0] = 82;
                                 command[1] = 22;
                                 command[2] = 4;
                                 command[3] = -92;
                                 command[5] = -5;
                                 command[6] = 1;
                                 this.streams.output.write(command);
                                 continue;
                              }

                              if(this.toggleStep == 1) {
                                 this.toggleStep = 0;
                                 command = new byte[8];
                                 command[0] = 82;
                                 command[1] = 23;
                                 command[2] = 4;
                                 command[3] = -92;
                                 command[5] = -6;
                                 command[7] = 6;
                                 this.streams.output.write(command);
                              }
                           }
                           continue;
                        }

                        if((readBuffer[1] & 255) == 33) {
                           byte[] command = new byte[]{(byte)82, (byte)18, (byte)4, (byte)54};
                           this.streams.output.write(command);
                           this.gotStatus = true;
                           if((readBuffer[9] & 255) == 164 && (readBuffer[10] & 255) == 32 && (readBuffer[11] & 255) == 1 && (readBuffer[12] & 255) == 1) {
                              this.hasAccel = true;
                           }

                           if((readBuffer[9] & 255) == 164 && (readBuffer[10] & 255) == 32 && (readBuffer[11] & 255) == 0 && (readBuffer[12] & 255) == 0) {
                              this.hasAltAccel = true;
                           }
                           continue;
                        }
                     }

                     // End of stream is checked only after the reply handling above. A read of 0
                     // or -1 clears streams.socket and ends the loop.
                     if(bytesRead < 1) {
                        this.streams.socket = null;
                        break;
                     }

                     // Starts all zero. For a device matched by none of the branches below, an
                     // all-zero report is posted only if it differs from lastReport.
                     byte[] reportBuffer = new byte[8];
                     // Same conversion as in processWiiReport, except that the touch pointer is
                     // also checked for null.
                     if(this.vendorId == 1406 && this.productId == 774) {
                        byte[] tempBuffer = new byte[10];
                        System.arraycopy(readBuffer, 4, tempBuffer, 0, 10);
                        if(this.service != null && this.service.touchControl != null && this.service.touchControl.pointer != null) {
                           this.service.touchControl.pointer.update(tempBuffer);
                        }

                        reportBuffer[0] = readBuffer[2];
                        reportBuffer[1] = readBuffer[3];
                        reportBuffer[2] = -128;
                        reportBuffer[3] = -128;
                        reportBuffer[4] = -128;
                        reportBuffer[5] = -128;
                        if(this.hasAccel) {
                           float x = ((float)(readBuffer[14] & 63) + 10.0F) * 3.0F;
                           float y = ((float)(~readBuffer[15] & 63) + 10.0F) * 3.0F;
                           reportBuffer[2] = (byte)((int)x);
                           reportBuffer[3] = (byte)((int)y);
                           float u = (float)((readBuffer[16] >>> 7 & 1 | readBuffer[15] >>> 5 & 6 | readBuffer[14] >>> 3 & 24) & 31);
                           float v = (float)(~readBuffer[16] & 31);
                           reportBuffer[4] = (byte)((int)((u + 48.0F) * 2.0F));
                           reportBuffer[5] = (byte)((int)((v + 48.0F) * 2.0F));
                           reportBuffer[6] = (byte)(~readBuffer[18]);
                           reportBuffer[7] = (byte)(~readBuffer[19]);
                        }

                        if(this.hasAltAccel) {
                           reportBuffer[2] = readBuffer[14];
                           reportBuffer[3] = (byte)(~readBuffer[15]);
                           reportBuffer[6] = (byte)((byte)(~readBuffer[19]) & 3);
                        }
                     } else if(this.vendorId == 1057 && this.productId == 2128) {
                        // Message type 7 in byte 2 updates the held button byte, and type 8 the
                        // held axes, shifted by 128 so a raw 0 becomes -128. Each report carries
                        // the latest of both, in bytes 1, 4 and 5.
                        if(readBuffer[2] == 7) {
                           lastButtons = readBuffer[3];
                        }

                        reportBuffer[1] = lastButtons;
                        if(readBuffer[2] == 8) {
                           lastAxisX = (byte)(readBuffer[4] + 128);
                           lastAxisY = (byte)(readBuffer[5] + 128);
                        }

                        reportBuffer[4] = lastAxisX;
                        reportBuffer[5] = lastAxisY;
                     } else if(this.vendorId == 40959 && this.productId == 257) {
                        // A key code of 0 carries no event and is skipped without posting.
                        if(readBuffer[4] == 0) {
                           continue;
                        }

                        // Key codes come in press/release pairs; each pair drives one button bit.
                        int[] keyMap = new int[]{26, 8, 27, 29, 4, 20, 7, 6, 28, 23, 11, 21, 24, 9, 13, 17, 12, 16, 14, 19, 18, 10, 15, 25};
                        // Buttons start from the last posted report, so a key stays down until its
                        // release code arrives.
                        reportBuffer[0] = this.lastReport.array()[0];
                        reportBuffer[1] = this.lastReport.array()[1];
                        int keybits = 0;

                        byte current;
                        // keybits counts pairs, so pair n drives bit n: pairs 0 to 7 use byte 0,
                        // and pairs 8 to 11 use bits 0 to 3 of byte 1. A press ORs the bit in. A
                        // release ANDs with 255 minus the bit, since minus binds tighter than &.
                        // Code 27, first of pair 1, sets 2 in byte 0; code 16, second of pair 8,
                        // clears 1 in byte 1.
                        for(int keyIndex = 0; keyIndex < keyMap.length; keyIndex += 2) {
                           if(readBuffer[4] == keyMap[keyIndex]) {
                              if(keybits < 8) {
                                 current = reportBuffer[0];
                                 reportBuffer[0] = (byte)((int)Math.pow(2.0D, (double)keybits) | current);
                                 break;
                              }

                              current = reportBuffer[1];
                              keybits -= 8;
                              reportBuffer[1] = (byte)((int)Math.pow(2.0D, (double)keybits) | current);
                              break;
                           }

                           if(readBuffer[4] == keyMap[keyIndex + 1]) {
                              if(keybits < 8) {
                                 current = reportBuffer[0];
                                 reportBuffer[0] = (byte)(current & 255 - (int)Math.pow(2.0D, (double)keybits));
                                 break;
                              }

                              current = reportBuffer[1];
                              keybits -= 8;
                              reportBuffer[1] = (byte)(current & 255 - (int)Math.pow(2.0D, (double)keybits));
                              break;
                           }

                           ++keybits;
                        }
                     }

                     // A changed report gets a new lastReport buffer, and that buffer is the array
                     // posted, so a later change never writes into an array already sent.
                     if(!Arrays.equals(reportBuffer, this.lastReport.array())) {
                        this.lastReport = ByteBuffer.allocate(reportBuffer.length);

                        for(int i = 0; i < reportBuffer.length; ++i) {
                           this.lastReport.put(i, reportBuffer[i]);
                        }

                        Bundle bundle = new Bundle();
                        bundle.putInt("state", this.state);
                        bundle.putInt("vendorID", this.vendorId);
                        bundle.putInt("productID", this.productId);
                        bundle.putInt("communicationBuffLen", this.communicationBuffLen);
                        bundle.putInt("keyState", 0);
                        bundle.putInt("bluetoothKeyboard", 0);
                        bundle.putByteArray("usbBytes", this.lastReport.array());
                        this.sendBundle(bundle);
                     }
                  } catch (Exception ex) {
                     // A read or write failure marks only the stream pair as failed and ends the
                     // loop. The code after the loop then clears running.
                     this.streams.failed = true;
                     ex.printStackTrace();
                     break;
                  }
               }
            } else {
               // USB loop: one UsbRequest is reused for every read.
               UsbRequest request = new UsbRequest();
               // All reads come from readEndpoint.
               if(!request.initialize(this.usbConnection, this.readEndpoint)) {
                  Log.i("USB CONNECTION FAILED", "Request initialization failed for reading");
                  this.running = false;
                  return;
               }

               long lastZeroReportTime = System.currentTimeMillis();
               int zeroReportCount = 0;

               while(this.running) {
                  if(this.bufferDirty) {
                     this.rebuildBuffers();
                  }

                  // A new buffer for each read, so a posted array is never refilled by the next
                  // read.
                  ByteBuffer report = ByteBuffer.allocate(this.communicationBuffLen);
                  // If queuing fails, or requestWait returns some other request, the pass is
                  // skipped without notice and the loop tries again.
                  if(request.queue(report, this.communicationBuffLen) && this.usbConnection.requestWait() == request) {
                     boolean allZero = true;

                     for(int index = 0; index < this.communicationBuffLen; ++index) {
                        if(report.array()[index] != 0) {
                           allZero = false;
                           break;
                        }
                     }

                     // A gap of more than 100 ms since the previous all-zero report restarts the
                     // count, and a non-zero report resets it.
                     if(allZero) {
                        ++zeroReportCount;
                        if(System.currentTimeMillis() - lastZeroReportTime > 100L) {
                           zeroReportCount = 0;
                        }

                        lastZeroReportTime = System.currentTimeMillis();
                     } else {
                        zeroReportCount = 0;
                     }

                     if(this.transform.rules.size() > 0) {
                        byte[] filtered = this.transform.apply(report.array());
                        System.arraycopy(filtered, 0, report.array(), 0, report.array().length);
                     }

                     // Packs two 12-bit values, from bytes 6 to 7 and 9 to 10, into single bytes
                     // by dividing by 16, and inverts bytes 8 and 11 into bytes 7 and 9. A 12-bit
                     // value of 2048 becomes 128, stored as -128. Order matters: bytes 7, 9 and 10
                     // are read before they are overwritten or cleared.
                     if(this.vendorId == 1406 && this.productId == 8201) {
                        report.array()[1] = 0;
                        report.array()[6] = (byte)(((report.array()[7] & 15) << 8 | report.array()[6] & 255) / 16);
                        report.array()[7] = (byte)(255 - (report.array()[8] & 255));
                        report.array()[8] = (byte)(((report.array()[10] & 15) << 8 | report.array()[9] & 255) / 16);
                        report.array()[9] = (byte)(255 - (report.array()[11] & 255));
                        report.array()[10] = 0;
                        report.array()[11] = 0;
                     }

                     // A first byte of 8 shows the unplugged message, marks receiverState as unplugged
                     // and ends the loop.
                     if(this.vendorId == 1118 && (this.productId == 1817 || this.productId == 657) && (report.array()[0] == 8 || report.array()[1] == 0 && report.array()[3] == 0)) {
                        boolean unplugged = false;
                        if(report.array()[0] == 8) {
                           this.service.showMessage("Unplugged: " + this.deviceName, 0, 3);
                           unplugged = true;
                        }

                        if(unplugged) {
                           this.receiverState.unplugged = true;
                           this.receiverState.connected = false;
                           break;
                        }
                     }

                     // For this device's 8-byte reports, byte 2 is always cleared before the
                     // comparison, so it cannot trigger a post.
                     if(this.device != null && this.vendorId == 121 && this.productId == 6 && this.communicationBuffLen == 8) {
                        report.array()[2] = 0;
                     }

                     // These 29-byte reports carry the battery level in one of two layouts, chosen
                     // by byte 1 and scaled by about 100/255, so 128 gives 50. Only reports whose
                     // byte 1 is 1 go on to be posted.
                     if(this.vendorId == 1118 && (this.productId == 1817 || this.productId == 657) && this.communicationBuffLen == 29) {
                        if(report.array()[1] == 15) {
                           if(report.array()[16] == 16 || report.array()[16] == 19) {
                              int level = (int)(0.39215687F * (float)(report.array()[17] & 255));
                              this.receiverState.batteryLevel = level;
                              this.updateBattery(level);
                           }
                        } else if(report.array()[1] == 0 && (report.array()[3] == 16 || report.array()[3] == 19)) {
                           int level = (int)(0.39215687F * (float)(report.array()[4] & 255));
                           this.receiverState.batteryLevel = level;
                           this.updateBattery(level);
                        }

                        if(report.array()[1] != 1) {
                           continue;
                        }
                     }

                     // Only reports whose byte 0 is 32 or 0 are kept. Bytes 6 to 7 and 8 to 9 are
                     // each combined as low + high * 255, divided by 4 and cut to one byte: low 0
                     // and high 2 give 510 / 4 = 127.
                     if(this.vendorId == 1118 && (this.productId == 721 || this.productId == 733)) {
                        if(report.array()[0] != 32 && report.array()[0] != 0) {
                           continue;
                        }

                        report.array()[6] = (byte)(((report.array()[6] & 255) + (report.array()[7] & 255) * 255) / 4);
                        report.array()[8] = (byte)(((report.array()[8] & 255) + (report.array()[9] & 255) * 255) / 4);
                     }

                     // Same direction-nibble mask as pollType6Loop, applied to byte 5, with the
                     // raw nibble saved in scratchBuffer; byte 7 keeps its two low bits. The loop
                     // writes up to index 63, so a report shorter than 64 bytes throws, and the
                     // outer catch ends the thread.
                     if(this.device != null && this.vendorId == 1356 && this.productId == 1476) {
                        this.scratchBuffer.array()[0] = (byte)(report.array()[5] & 15);
                        report.array()[5] &= 240;
                        if(this.scratchBuffer.array()[0] == 5 || this.scratchBuffer.array()[0] == 6 || this.scratchBuffer.array()[0] == 7) {
                            report.array()[5] |= 1;
                        }

                        if(this.scratchBuffer.array()[0] == 0 || this.scratchBuffer.array()[0] == 7 || this.scratchBuffer.array()[0] == 1) {
                            report.array()[5] |= 2;
                        }

                        if(this.scratchBuffer.array()[0] == 1 || this.scratchBuffer.array()[0] == 2 || this.scratchBuffer.array()[0] == 3) {
                            report.array()[5] |= 4;
                        }

                        if(this.scratchBuffer.array()[0] == 3 || this.scratchBuffer.array()[0] == 4 || this.scratchBuffer.array()[0] == 5) {
                            report.array()[5] |= 8;
                        }

                        report.array()[7] = (byte)(report.array()[7] & 3);

                        for(int index = 10; index < 64; ++index) {
                            report.array()[index] = 0;
                        }
                     }

                     // Recentres and inverts the axes. Subtracting 128 flips the top bit, so 0
                     // becomes -128. (value - 127) * -1 turns 0 into 127 and 127 into 0. Byte 14
                     // takes the high nibble of byte 12 before byte 12 is cut to its low nibble,
                     // which then becomes a direction mask through the same table as
                     // pollType5Loop.
                     if(this.device != null && this.vendorId == 2389 && this.productId == 29187) {
                        report.array()[0] = (byte)(report.array()[0] - 128);
                        report.array()[1] = (byte)(report.array()[1] - 128);
                        report.array()[2] = (byte)((byte)(report.array()[2] - 127) * -1);
                        report.array()[3] = (byte)((byte)(report.array()[3] - 127) * -1);
                        report.array()[6] = (byte)(report.array()[6] - 128);
                        report.array()[7] = (byte)(report.array()[7] - 128);
                        report.array()[8] = (byte)((byte)(report.array()[8] - 127) * -1);
                        report.array()[9] = (byte)((byte)(report.array()[9] - 127) * -1);
                        report.array()[4] = (byte)(report.array()[4] - 128);
                        report.array()[5] = (byte)(report.array()[5] - 128);
                        report.array()[10] = (byte)(report.array()[10] - 128);
                        report.array()[11] = (byte)(report.array()[11] - 128);
                        report.array()[14] = (byte)(report.array()[12] & 240);
                        report.array()[12] &= 15;
                        if(report.array()[12] == 0) {
                            this.scratchBuffer.array()[0] = 1;
                        } else if(report.array()[12] == 1) {
                            this.scratchBuffer.array()[0] = 3;
                        } else if(report.array()[12] == 2) {
                            this.scratchBuffer.array()[0] = 2;
                        } else if(report.array()[12] == 3) {
                            this.scratchBuffer.array()[0] = 6;
                        } else if(report.array()[12] == 4) {
                            this.scratchBuffer.array()[0] = 4;
                        } else if(report.array()[12] == 5) {
                            this.scratchBuffer.array()[0] = 12;
                        } else if(report.array()[12] == 6) {
                            this.scratchBuffer.array()[0] = 8;
                        } else if(report.array()[12] == 7) {
                            this.scratchBuffer.array()[0] = 9;
                        } else if(report.array()[12] == 15) {
                            // Only the low nibble is left to compare. A value of 8–14 reuses
                            // whatever scratchBuffer[0] held from the previous report.
                            this.scratchBuffer.array()[0] = 0;
                        }

                        // The mask is kept in scratchBuffer, so it also serves as the fallback for
                        // the unmapped values.
                        report.array()[12] = this.scratchBuffer.array()[0];
                     }

                     // This device sends each state in two reports. Report 1 is stored whole in
                     // scratchBuffer and not posted. Report 2 is merged with it into one 8-byte
                     // report through BitMaskCodec bit moves: its own bits go in bytes 0 to 3 and
                     // the stored report's in bytes 4 to 7. Bytes 1, 2, 5, 6 and 7 are read before
                     // the lines that overwrite them.
                     if(this.device != null && this.vendorId == 3727 && this.productId == 12307 && this.communicationBuffLen == 8) {
                        if(report.array()[0] == 1) {
                           this.scratchBuffer.array()[0] = report.array()[0];
                           this.scratchBuffer.array()[1] = report.array()[1];
                           this.scratchBuffer.array()[2] = report.array()[2];
                           this.scratchBuffer.array()[3] = report.array()[3];
                           this.scratchBuffer.array()[4] = report.array()[4];
                           this.scratchBuffer.array()[5] = report.array()[5];
                           this.scratchBuffer.array()[6] = report.array()[6];
                           this.scratchBuffer.array()[7] = report.array()[7];
                           continue;
                        }

                        if(report.array()[0] == 2) {
                           report.array()[0] = (byte)(BitMaskCodec.shiftRight(report.array()[1] & 224, 5) | report.array()[2] & 224 | BitMaskCodec.shiftRight(report.array()[5] & 96, 2));
                           report.array()[1] = (byte)(BitMaskCodec.shiftRight(report.array()[6] & 60, 2) | BitMaskCodec.shiftLeft(report.array()[7] & 15, 4) | BitMaskCodec.shiftRight(report.array()[5] & 128, 5) | BitMaskCodec.shiftRight(report.array()[5] & 16, 1));
                           report.array()[2] = report.array()[3];
                           report.array()[3] = report.array()[4];
                           report.array()[4] = (byte)(BitMaskCodec.shiftRight(this.scratchBuffer.array()[1] & 224, 5) | this.scratchBuffer.array()[2] & 224 | BitMaskCodec.shiftRight(this.scratchBuffer.array()[5] & 96, 2));
                           report.array()[5] = (byte)(BitMaskCodec.shiftRight(this.scratchBuffer.array()[6] & 60, 2) | BitMaskCodec.shiftLeft(this.scratchBuffer.array()[7] & 15, 4) | BitMaskCodec.shiftRight(this.scratchBuffer.array()[5] & 128, 5) | BitMaskCodec.shiftRight(this.scratchBuffer.array()[5] & 16, 1));
                           report.array()[6] = this.scratchBuffer.array()[3];
                           report.array()[7] = this.scratchBuffer.array()[4];
                        }
                     }

                     // Report 2 is rewritten as report 1: its bytes 1 to 3 move to 5 to 7, byte 4
                     // becomes 2, and bytes 1 to 3 are refilled from lastReport, so the values
                     // from the previous report 1 stay in place.
                     if(this.device != null && this.vendorId == 16962 && this.productId == 308 && this.communicationBuffLen == 8) {
                        if(report.array()[0] == 2) {
                           report.array()[0] = 1;
                           report.array()[4] = 2;
                           report.array()[5] = report.array()[1];
                           report.array()[6] = report.array()[2];
                           report.array()[7] = report.array()[3];
                           report.array()[1] = this.lastReport.array()[1];
                           report.array()[2] = this.lastReport.array()[2];
                           report.array()[3] = this.lastReport.array()[3];
                        }
                     }

                     // Each 16-byte report holds two 8-byte halves. The half whose first byte is 1
                     // is moved to the front, using lastReport bytes 8 to 15 as temporary space.
                     // Bytes 1 and 2 and bytes 9 and 10 are then swapped, with lastReport bytes 1
                     // and 9 as temporaries, and the low nibbles of bytes 5 and 13 are cleared.
                     if(this.device != null && this.vendorId == 2064 && this.productId == 1 && this.communicationBuffLen == 16) {
                        if(report.array()[0] == 1) {
                           this.lastReport.array()[1] = report.array()[1];
                           report.array()[1] = report.array()[2];
                           report.array()[2] = this.lastReport.array()[1];
                           this.lastReport.array()[9] = report.array()[9];
                           report.array()[9] = report.array()[10];
                           report.array()[10] = this.lastReport.array()[9];
                           report.array()[5] = (byte)(report.array()[5] & 240);
                           report.array()[13] = (byte)(report.array()[13] & 240);
                        } else if(report.array()[8] == 1) {
                           this.lastReport.array()[8] = report.array()[0];
                           this.lastReport.array()[9] = report.array()[1];
                           this.lastReport.array()[10] = report.array()[2];
                           this.lastReport.array()[11] = report.array()[3];
                           this.lastReport.array()[12] = report.array()[4];
                           this.lastReport.array()[13] = report.array()[5];
                           this.lastReport.array()[14] = report.array()[6];
                           this.lastReport.array()[15] = report.array()[7];
                           report.array()[0] = report.array()[8];
                           report.array()[1] = report.array()[9];
                           report.array()[2] = report.array()[10];
                           report.array()[3] = report.array()[11];
                           report.array()[4] = report.array()[12];
                           report.array()[5] = report.array()[13];
                           report.array()[6] = report.array()[14];
                           report.array()[7] = report.array()[15];
                           report.array()[8] = this.lastReport.array()[8];
                           report.array()[9] = this.lastReport.array()[9];
                           report.array()[10] = this.lastReport.array()[10];
                           report.array()[11] = this.lastReport.array()[11];
                           report.array()[12] = this.lastReport.array()[12];
                           report.array()[13] = this.lastReport.array()[13];
                           report.array()[14] = this.lastReport.array()[14];
                           report.array()[15] = this.lastReport.array()[15];
                           this.lastReport.array()[1] = report.array()[1];
                           report.array()[1] = report.array()[2];
                           report.array()[2] = this.lastReport.array()[1];
                           this.lastReport.array()[9] = report.array()[9];
                           report.array()[9] = report.array()[10];
                           report.array()[10] = this.lastReport.array()[9];
                           report.array()[5] = (byte)(report.array()[5] & 240);
                           report.array()[13] = (byte)(report.array()[13] & 240);
                        }
                     }

                     // Bytes 32 to 48 of these 49-byte reports are zeroed, so changes there never
                     // trigger a post.
                     if(this.device != null && this.vendorId == 1356 && (this.productId == 2 || this.productId == 616) && this.communicationBuffLen == 49) {
                        for(int index = 32; index < 49; ++index) {
                           report.array()[index] = 0;
                        }
                     }

                     // Posting as in processWiiReport, except that states 4 and 5 send
                     // communicationBuffLen as the length and the new report's own array is posted
                     // instead of lastReport's.
                     if(this.device != null && !Arrays.equals(report.array(), this.lastReport.array())) {
                        ((Buffer)this.lastReport).clear();
                        System.arraycopy(report.array(), 0, this.lastReport.array(), 0, this.communicationBuffLen);
                        if(this.state == 2) {
                           Bundle msgBundle = new Bundle();
                           msgBundle.putInt("state", this.state);
                           msgBundle.putInt("vendorID", this.vendorId);
                           msgBundle.putInt("productID", this.productId);
                           msgBundle.putByteArray("usbBytes", report.array());
                           this.sendBundle(msgBundle);
                        } else if(this.state == 4) {
                           Bundle msgBundle = new Bundle();
                           msgBundle.putInt("state", this.state);
                           msgBundle.putInt("vendorID", this.vendorId);
                           msgBundle.putInt("productID", this.productId);
                           msgBundle.putInt("communicationBuffLen", this.communicationBuffLen);
                           msgBundle.putByteArray("usbBytes", report.array());
                           this.sendBundle(msgBundle);
                        } else if(this.state == 5) {
                           Bundle msgBundle = new Bundle();
                           msgBundle.putInt("state", this.state);
                           msgBundle.putInt("vendorID", this.vendorId);
                           msgBundle.putInt("productID", this.productId);
                           msgBundle.putInt("communicationBuffLen", this.communicationBuffLen);
                           msgBundle.putByteArray("usbBytes", report.array());
                           this.sendBundle(msgBundle);
                        } else if(this.state == 6) {
                           if(!this.ready && System.currentTimeMillis() - this.startTime > 1000L) {
                              this.ready = true;
                           }

                           if(this.ready) {
                              Bundle msgBundle = new Bundle();
                              msgBundle.putInt("state", this.state);
                              msgBundle.putInt("vendorID", this.vendorId);
                              msgBundle.putInt("productID", this.productId);
                              msgBundle.putByteArray("usbBytes", report.array());
                              this.sendBundle(msgBundle);
                           }
                        }
                     }
                  }
               }
               // Frees the request once the loop has ended.
               request.close();
            }

            // Reached when either generic loop ends. In state 2 the service is told with a bundle
            // whose state is 3.
            this.running = false;
            Bundle stoppedBundle;
            if(this.state == 2) {
               stoppedBundle = new Bundle();
               stoppedBundle.putInt("state", 3);
               this.sendBundle(stoppedBundle);
            }

         }
      } catch (Exception ex) {
         // An exception escaping the loops ends the thread here without clearing running.
         ex.printStackTrace();
      }

   }

   /**
    * Sets defaults, then copies the device-kind flags and picks the first matching kind, in the
    * order eightByte, thirtyTwoByte, streamDevice, bulkDevice, dualReadWrite, bulkReadDevice,
    * fixedDevice, then the default. Only the bulk, dualReadWrite, bulkRead and default kinds keep
    * the USB handles, and fixedDevice uses fixed ids instead of the arguments. Endpoint packet
    * sizes and the stored profile are applied last.
    */
   public JoystickConnection(USBJoyService service, UsbDevice device, UsbInterface iface, UsbDeviceConnection connection, UsbEndpoint readEp, UsbEndpoint writeEp, String name, int vendorId, int productId, int deviceType, boolean eightByte, boolean thirtyTwoByte, boolean streamDevice, boolean bulkDevice, boolean bulkReadDevice, boolean customBuffer, boolean fixedDevice, boolean dualReadWrite, boolean unlimitedBuffer, int nativeIndex) {
      this.vendorId = -1;
      this.productId = -1;
      this.deviceName = "Unknown Joystick";
      this.deviceType = 0;
      this.spareCounter = 0;
      this.lastKeyBits = new int[256];
      this.lastPressTime = new long[256];
      this.pressInterval = new long[256];
      this.firstFrame = true;
      this.modeIndex = 0;
      this.batteryLevel = -1;
      this.failed = false;
      this.startTime = System.currentTimeMillis();
      this.ready = false;
      this.gotStatus = false;
      this.hasAccel = false;
      this.hasAltAccel = false;
      this.toggleStep = 0;
      this.buttonBytes = new byte[6];
      this.label = "";
      this.stateBytes = new byte[6];
      this.keyBuffer = new byte[6];
      this.nativeIndex = -1;
      this.inputBuffer = null;
      this.lastReport = null;
      this.scratchBuffer = null;
      this.lastBatteryTime = System.currentTimeMillis() - 60000L;
      this.transform = new PacketFilter();
      this.receiverState = new ReceiverSlotState();
      this.pendingBufferSize = 8;
      // bufferDirty starts false, so inputBuffer, lastReport and scratchBuffer stay null and
      // communicationBuffLen stays 0 until setBufferSize is called.
      this.bufferDirty = false;
      this.communicationBuffLen = 0;
      this.running = false;
      this.state = -1;
      this.axisValues = new int[4];
      this.rxBuffer = new byte[128];
      this.rxTail = 0;
      this.rxCount = 0;
      this.altRxBuffer = new byte[128];
      this.altRxTail = 0;
      this.altRxCount = 0;
      this.pendingBytes = new byte[64];
      this.lastSentBytes = new byte[64];
      this.currentIndex = -1;
      this.selectedEntryView = null;
      this.selectedKeyIndex = -1;
      this.selectedKeyView = null;
      this.entries = new ArrayList();
      this.initSent = false;
      this.service = service;
      this.isEightByte = eightByte;
      this.isThirtyTwoByte = thirtyTwoByte;
      this.isStreamDevice = streamDevice;
      // Arguments and fields pair up by position, not by name: isCustomBuffer comes from
      // unlimitedBuffer, isInterruptDevice from customBuffer and isLegacyDevice from
      // dualReadWrite.
      this.isCustomBuffer = unlimitedBuffer;
      this.isBulkDevice = bulkDevice;
      this.isBulkRead = bulkReadDevice;
      this.isInterruptDevice = customBuffer;
      this.isLegacyDevice = dualReadWrite;
      this.isFixedDevice = fixedDevice;
      // Only the first true flag in this chain is used, so a device passed with several flags gets
      // the first kind's setup.
      if(eightByte) {
         this.vendorId = vendorId;
         this.productId = productId;
         this.writePacketSize = 8;
         this.readPacketSize = 8;
      } else if(thirtyTwoByte) {
         this.vendorId = vendorId;
         this.productId = productId;
         this.writePacketSize = 32;
         this.readPacketSize = 32;
      } else if(streamDevice) {
         this.vendorId = vendorId;
         this.productId = productId;
      } else if(bulkDevice) {
         this.device = device;
         this.usbInterface = iface;
         this.usbConnection = connection;
         this.readEndpoint = readEp;
         this.writeEndpoint = writeEp;
         this.vendorId = vendorId;
         this.productId = productId;
      } else if(dualReadWrite) {
         this.device = device;
         this.usbInterface = iface;
         this.usbConnection = connection;
         this.readEndpoint = readEp;
         this.writeEndpoint = writeEp;
         this.vendorId = vendorId;
         this.productId = productId;
      } else if(bulkReadDevice) {
         this.device = device;
         this.usbInterface = iface;
         this.usbConnection = connection;
         this.readEndpoint = readEp;
         this.writeEndpoint = writeEp;
         this.vendorId = vendorId;
         this.productId = productId;
      } else if(fixedDevice) {
         // fixedDevice ignores the vendorId and productId arguments.
         this.vendorId = 1118;
         this.productId = 686;
         this.writePacketSize = 32;
         this.readPacketSize = 32;
      } else {
         this.device = device;
         this.usbInterface = iface;
         this.usbConnection = connection;
         this.readEndpoint = readEp;
         this.writeEndpoint = writeEp;
         this.vendorId = vendorId;
         this.productId = productId;
      }

      // These two checks set the final packet sizes, replacing any set above: the endpoint's max
      // packet size, or 64 without an endpoint. unlimitedBuffer then forces 64 again.
      if(writeEp != null) {
         this.writePacketSize = writeEp.getMaxPacketSize();
      } else {
         this.writePacketSize = 64;
      }

      if(readEp != null) {
         this.readPacketSize = readEp.getMaxPacketSize();
         // With no stored profile whole packets are read.
         this.pendingBufferSize = this.readPacketSize;
      } else {
         this.readPacketSize = 64;
      }

      // unlimitedBuffer takes the argument ids even for fixedDevice and keeps nativeIndex; without
      // it, nativeIndex stays -1.
      if(unlimitedBuffer) {
         this.nativeIndex = nativeIndex;
         this.vendorId = vendorId;
         this.productId = productId;
         this.readPacketSize = 64;
         this.writePacketSize = 64;
      }

      this.deviceName = name;
      this.deviceType = deviceType;
      // Loaded before the connection starts, so its first read has the stored length.
      PrefsManager.loadProfilePrefs(service, this);
   }
}
