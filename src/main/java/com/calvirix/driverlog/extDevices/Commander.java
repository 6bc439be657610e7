/*
 * Serialises AT command traffic over a USB UART accessory. Callers queue a command with an
 * optional callback, and one background Sender thread sends the commands in order. After each send
 * it reads the reply by polling the UART until no more data comes, then passes the reply to the
 * callback with the echoed command and CRs removed. When the queue is empty, the sender clears the
 * connector's pause flag and waits until next() notifies it. onResume resumes the accessory and
 * sets the port configuration.
 */
package com.calvirix.driverlog.extDevices;

import com.calvirix.driverlog.utils.Logger;
import com.calvirix.driverlog.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

public class Commander {

	private static Object monitor = new Object();

	Sender sender;
	public FT311UARTInterface uartInterface;
	UnitConnectorBase context;

	public Commander(UnitConnectorBase context) {
		this.context = context;
		uartInterface = new FT311UARTInterface(context, null);
		sender = new Sender();
		sender.start();
	}

	public void onResume() {
		FT311UARTInterface.toastLog("Commander-On Resume");
		uartInterface.ResumeAccessory();
		setDefaultConfig();
		// Reading once here drains bytes left over from before, so they are not mixed into the
		// first reply.
		reader();
	}

	public void onDestroy() {
		uartInterface.DestroyAccessory(true);
	}

	public void setDefaultConfig() {
		uartInterface.SetConfig(115200, (byte) 8, (byte) 1, (byte) 0, (byte) 0);
	}

    public void sendCommand(final String command, final OnReceiveData response) {
        sender.next(command, response);
    }

	public boolean isConnected()
	{
		return uartInterface != null && uartInterface.isConnected();
	}

	class Sender extends Thread {

		class SenderItem {
			public String command;
			public OnReceiveData response;

			public SenderItem(String command, OnReceiveData response) {
				this.response = response;
				this.command = command;
			}
		}

		private Queue<SenderItem> queue = new LinkedList<SenderItem>();

		public Sender() {
		}

		@Override
		public void run() {
			// The loop has no exit, so the thread sends and waits for as long as the process runs.
			while (true) {
				SenderItem item = poll();
				if (item == null) {
					// The queue is checked while holding this, and next() notifies while holding
					// this too, so a push cannot slip between the check and wait().
					synchronized (this) {
						try {
							// A command pushed since the poll above has notified already, so it is
							// not waited for.
							synchronized (queue) {
								if (!queue.isEmpty())
									continue;
							}
							// The connector is told that the queue has drained before the thread
							// sleeps.
							context.setPause(false);
							wait();
						} catch (InterruptedException ex) {
							Logger.e("USB Commander", "A -" + ex.getMessage(), ex);
						}
					}
				} else {
					try {
						// Each command is CR-terminated and its reply is read before the next item
						// is polled, so replies pair with commands by order.
						byte[] buffer = (item.command + "\r")
								.getBytes("ASCII");
						uartInterface.SendData(buffer.length, buffer);
						String ret = reader();
						if (item.response != null)
							callback(item.response, item.command, ret);
					} catch (UnsupportedEncodingException ex) {
						Logger.e("USB Commander", "C -" + ex.getMessage(), ex);
						ex.printStackTrace();
					}
				}
			}
		}

		public void next(final String command, final OnReceiveData response) {
			push(new SenderItem(command, response));
			synchronized (this) {
				notify();
			}
		}

		private void push(SenderItem item) {
			synchronized (queue) {
				queue.add(item);
			}
		}

		private SenderItem poll() {
			synchronized (queue) {
				SenderItem item = null;
				if (!queue.isEmpty())
					item = queue.poll();
				return item;
			}
		}

	}

	// Reads until the UART has no more data to deliver
	synchronized String reader() {
		// Each pass sleeps 100 ms, then reads; a non-zero status or an empty read ends the reply,
		// so a reply arriving in three chunks takes about four passes.
		String ret = "";
		byte[] readBuffer = new byte[4096];
		int[] actualNumBytes = new int[1];
		int status;

		while (true)
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex){}
			status = uartInterface.ReadData(4096, readBuffer,
					actualNumBytes);
			if (status != 0 || actualNumBytes[0] <=0)
				break;
			try {
				ret += new String(readBuffer,0, actualNumBytes[0], "ASCII");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return ret;

	}

	void printUsbData(final byte[] data)
	{
		Logger.debug(context,"COMMANDER","Count:" + data.length+","+ Utils.toHexString(data));
	}

	/**
	 * replace removes every occurrence of the echoed command, not only the leading one.
	 */
	void callback(final OnReceiveData response, final String command, final String data) {
		if (data.startsWith(command))
			response.dataReceived(command, data.replace(command, "").replace("\r", ""));
		else
			response.dataReceived(command, data.replace("\r", ""));
	}

	/**
	 * Callbacks run on the Sender thread.
	 */
	public interface OnReceiveData {
		void dataReceived(String command, String data);
	}

}
