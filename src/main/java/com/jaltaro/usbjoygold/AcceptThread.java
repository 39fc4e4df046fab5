/*
 * Accepts incoming Bluetooth RFCOMM connections for BluetoothService. The constructor opens a
 * secure or insecure listening socket on the service's adapter. run blocks in accept and, for each
 * accepted socket, checks the service state under the service lock: it either hands the socket to
 * the service's connected method or closes it. cancel closes the listening socket from another
 * thread, which makes a blocked accept throw and ends run.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Listens for incoming RFCOMM connections until the service state becomes STATE_CONNECTED or
 * accept fails.
 */
class AcceptThread extends Thread
{
	/**
	 * Supplies the adapter, the state and the connected method; the object is also the lock held
	 * while state is checked.
	 */
	final BluetoothService bluetoothService;
	private String mSocketType;
	private final BluetoothServerSocket mmServerSocket;
	
	/**
	 * If opening the listener throws, mmServerSocket stays null, so run returns at once and cancel
	 * does nothing. The failure is logged only when debug is set.
	 */
	public AcceptThread(BluetoothService service, boolean Secure)
	{
    	super();
    	this.bluetoothService = service;
		BluetoothServerSocket tmp = null;
		mSocketType = Secure ? "Secure" : "Insecure";
		try
		{
			if(Secure)
			{
				// Each mode uses its own record name and UUID, and these match the socket
				// ConnectThread creates for the same mode.
				tmp = service.adapter.listenUsingRfcommWithServiceRecord("BluetoothSecure", BluetoothService.secureUuid);
			}
			else
			{
				tmp = service.adapter.listenUsingInsecureRfcommWithServiceRecord("BluetoothInsecure", BluetoothService.insecureUuid);
			}
		}
		catch(IOException e)
		{
			if(service.debug)
				Log.e("BTService", "Exception:", e);
		}
		mmServerSocket = tmp;
    }
	
	@Override
	public void run()
	{
		setName("ConnectingThread" + mSocketType);
		BluetoothSocket socket = null;
		
		// With a null server socket there is nothing to accept, so run ends at once.
		while(mmServerSocket != null && bluetoothService.state != BluetoothService.STATE_CONNECTED)
		{
			try
			{
				if(mmServerSocket != null)
					socket = mmServerSocket.accept();
			} 
			catch(IOException e) { break; }
			
			if(socket != null)
			{
				synchronized(bluetoothService)
				{
					// State is read under the service lock so it cannot change before connected
					// runs.
					switch(bluetoothService.state)
					{
						case BluetoothService.STATE_LISTEN:
						case BluetoothService.STATE_CONNECTING:
							// In the listen or connecting state the socket is passed on with its
							// remote device and this thread's Secure or Insecure label.
							bluetoothService.connected(socket, socket.getRemoteDevice(), mSocketType);
							break;
							
						case BluetoothService.STATE_NONE:
						case BluetoothService.STATE_CONNECTED:
							try
							{
								// In any other state no new link is wanted, so the extra socket is
								// closed rather than left open.
								socket.close();
							} catch(IOException e)
							{
								if(bluetoothService.debug)
									Log.e("BTService", "Could not close unwanted socket", e);
							}
							break;
					}
				}
			}
		}
    }
	
	/**
	 * Closing the server socket makes a blocked accept throw IOException, and the break in run
	 * then ends the thread.
	 */
	public void cancel()
	{
	    try
	    {
	    	if(mmServerSocket != null)
	    		mmServerSocket.close();
	    }
	    catch(IOException e)
	    {
	    	if(bluetoothService.debug)
	    		Log.e("BTService", "Socket Type" + mSocketType + "close() of server failed", e);
	    }
	}
}
