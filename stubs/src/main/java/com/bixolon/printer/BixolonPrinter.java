/*
 * Stand-in for the Bixolon printer SDK (com.bixolon.printer.BixolonPrinter), which can't be had.
 * A plain device stand-in: it "connects" by reporting the state changes to the caller's handler as
 * the app expects them (message 1 = state change with arg1 1 connecting, 2 connected, 0
 * disconnected; message 2 = read with arg1 18 and the stored NV image key codes) and keeps what it
 * is asked to print as text.
 */
package com.bixolon.printer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class BixolonPrinter {

	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_READ = 2;
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int READ_NV_IMAGE_KEY_CODES = 18;

	private static final StringBuilder sPrinted = new StringBuilder();

	private final Handler mHandler;
	private boolean mConnected;

	public BixolonPrinter(Context context, Handler handler, Looper looper) {
		mHandler = handler;
	}

	/**
	 * @return everything printed by any stand-in printer so far, as text
	 */
	public static String getPrinted() {
		synchronized (sPrinted) {
			return sPrinted.toString();
		}
	}

	private void send(int what, int arg1, Bundle data) {
		Message message = mHandler.obtainMessage(what, arg1, -1);
		if (data != null) {
			message.setData(data);
		}
		message.sendToTarget();
	}

	private void print(String text) {
		if (mConnected) {
			synchronized (sPrinted) {
				sPrinted.append(text);
			}
		}
	}

	public void connect(String address) {
		send(MESSAGE_STATE_CHANGE, STATE_CONNECTING, null);
		mConnected = true;
		send(MESSAGE_STATE_CHANGE, STATE_CONNECTED, null);
	}

	public void disconnect() {
		if (mConnected) {
			mConnected = false;
			send(MESSAGE_STATE_CHANGE, STATE_NONE, null);
		}
	}

	public void shutDown() {
		mConnected = false;
	}

	/**
	 * No images are stored in this printer.
	 */
	public void getDefinedNvImageKeyCodes() {
		Bundle data = new Bundle();
		data.putIntArray("nv_image_key_codes", new int[0]);
		send(MESSAGE_READ, READ_NV_IMAGE_KEY_CODES, data);
	}

	public void setSingleByteFont(int font) {
	}

	public void automateStatusBack(boolean enabled) {
	}

	public void printNvImage(int keyCode, boolean getResponse) {
		print("[image " + keyCode + "]\n");
	}

	public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
		print(text);
	}

	public void printQrCode(String data, int alignment, int model, int moduleSize, int errorCorrectionLevel, boolean getResponse) {
		print("[QR " + data + "]\n");
	}

	public void lineFeed(int lines, boolean getResponse) {
		for (int i = 0; i < lines; i++) {
			print("\n");
		}
	}
}
