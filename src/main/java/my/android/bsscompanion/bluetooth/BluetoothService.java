package my.android.bsscompanion.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The RFCOMM server side of one sensor: it listens on the sensor's UUID, accepts one peer and
 * hands every received byte to the handler. States: 0 none, 1 connecting (listening),
 * 2 connected, 3 lost, 4 disconnected; each change goes to the handler as what=1 with the state
 * in arg1, every byte as what=2 with the Byte in obj, and a failure as what=5 with its text in
 * the data's "toast" string.
 */
public class BluetoothService {

	private static final String NAME = "BSSCompanion";

	private String TAG = getClass().getSimpleName();

	private Handler mHandler;
	private UUID mUUID;
	private int mState = 0;
	private BluetoothDevice mDevice = null;

	private AcceptThread mAcceptThread = null;
	private ConnectedThread mConnectedThread = null;

	public BluetoothService(Context context, Handler handler, UUID uuid) {
		mHandler = handler;
		mUUID = uuid;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized BluetoothDevice getConnectedDevice() {
		return mDevice;
	}

	/**
	 * Listens for a peer. A connection still open is closed first; a listener already open is
	 * kept.
	 */
	public synchronized void start() {
		if (mAcceptThread != null) {
			return;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		try {
			mAcceptThread = new AcceptThread(BluetoothAdapter.getDefaultAdapter()
					.listenUsingRfcommWithServiceRecord(NAME, mUUID));
		} catch (IOException e) {
			Log.e(TAG, "listen failed", e);
			toast("Bluetooth-Verbindung kann nicht geöffnet werden");
			return;
		}
		mAcceptThread.start();
		setState(1);
	}

	public synchronized void stop() {
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
		setState(4);
	}

	/**
	 * Sends a frame to the peer; nothing when not connected.
	 */
	public void write(byte[] out) {
		ConnectedThread connection;
		synchronized (this) {
			if (mState != 2) {
				return;
			}
			connection = mConnectedThread;
		}
		connection.write(out);
	}

	private synchronized void connected(AcceptThread acceptor, BluetoothSocket socket) {
		if (acceptor != mAcceptThread) {
			// stop() closed the listener meanwhile
			close(socket);
			return;
		}
		acceptor.cancel();
		mAcceptThread = null;
		mDevice = socket.getRemoteDevice();
		mConnectedThread = new ConnectedThread(socket);
		// The state goes to the handler before the first byte can.
		setState(2);
		mConnectedThread.start();
	}

	private synchronized void connectionLost(ConnectedThread connection) {
		if (connection == mConnectedThread) {
			mConnectedThread = null;
			connection.cancel();
			setState(3);
		}
	}

	private synchronized void acceptFailed(AcceptThread acceptor) {
		if (acceptor == mAcceptThread) {
			mAcceptThread = null;
			acceptor.cancel();
			toast("Bluetooth-Verbindung konnte nicht angenommen werden");
			setState(4);
		}
	}

	private void toast(String text) {
		android.os.Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	private class AcceptThread extends Thread {

		private final BluetoothServerSocket mServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket) {
			mServerSocket = serverSocket;
		}

		@Override
		public void run() {
			try {
				connected(this, mServerSocket.accept());
			} catch (IOException e) {
				acceptFailed(this);
			}
		}

		void cancel() {
			close(mServerSocket);
			interrupt();
		}
	}

	private class ConnectedThread extends Thread {

		private final BluetoothSocket mSocket;

		ConnectedThread(BluetoothSocket socket) {
			mSocket = socket;
		}

		@Override
		public void run() {
			try {
				InputStream in = mSocket.getInputStream();
				int data;
				while ((data = in.read()) >= 0) {
					mHandler.obtainMessage(2, Byte.valueOf((byte) data)).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(TAG, "read failed", e);
			}
			connectionLost(this);
		}

		void write(byte[] out) {
			try {
				OutputStream stream = mSocket.getOutputStream();
				stream.write(out);
				stream.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
			}
		}

		void cancel() {
			close(mSocket);
			interrupt();
		}
	}
}
