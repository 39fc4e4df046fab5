/*
 * Wraps an open Bluetooth socket for the service. The constructor stores the socket and its input
 * and output streams in the service's own fields. write sends length-prefixed frames on that
 * output stream, and cancel closes the stored socket. run has an empty body, so starting this
 * thread reads nothing.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ConnectedThread extends Thread
{
	final BluetoothService bluetoothService;
	public ConnectedThread(BluetoothService service, BluetoothSocket socket, String socketType)
	{
		super();
		this.bluetoothService = service;
		service.socket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		try
		{
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		}
		catch(IOException e)
		{
			if(service.debug)
				Log.e("BTService", "temp sockets not created", e);
		}
		// If getInputStream throws, both fields become null. If only getOutputStream throws, the
		// input stream is stored and the output field is null.
		service.inputStream = tmpIn;
		service.outputStream = tmpOut;
	}

	@Override
	public void run()
	{
	}
	
	public void cancel()
	{
		try
		{
			bluetoothService.socket.close();
		}
		catch(IOException e)
		{
			if(bluetoothService.debug)
				Log.e("BTService", "close() of connect socket failed", e);
		}
	}
	
	public void write(byte[] buffer)
	{
		try
		{
			// Each frame is a length header made by ByteUtils.intToBytes, followed by the payload.
			// Flushing sends both together.
			bluetoothService.outputStream.write(ByteUtils.intToBytes(buffer.length));
			bluetoothService.outputStream.write(buffer);
			bluetoothService.outputStream.flush();
		}
		catch(IOException e)
		{
			if(bluetoothService.debug)Log.e("BTService", "Exception during write", e);
		}
	}
}
