/*
 * Wraps a BluetoothService behind a framed request/answer API. Callers build a Message and queue
 * it on SendThread, which sends the oldest queued frame every 10 ms to the service and keeps the
 * last frame written in mLastCommand. mHandler is given to the service at construction and handles
 * three kinds of message. State changes update mDevice and notify the BluetoothController
 * observers. Received bytes are fed into mInData until a frame either completes and goes to the
 * IConnectionListener, or fails its checksum and makes the last command go out again.
 */
package my.android.bsscompanion.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.UUID;

import my.android.bsscompanion.IConstants;

public class BluetoothConnection implements IConstants {

	private String TAG = getClass().getSimpleName();

	private Context mContext = null;
	private UUID mUUID;
	private BluetoothDevice mDevice = null;
	private BluetoothService mBTService;
	private BluetoothController mObserver;

	private IConnectionListener mListener = null;

	/**
	 * Frame being assembled from incoming bytes; replaced by a fresh Message on connect, after
	 * each complete frame and after a checksum error.
	 */
	private Message mInData = null;
	/**
	 * Stays null until SendThread writes its first frame.
	 */
	private Message mLastCommand = null;

	private SendThread mSendThread = null;

	public BluetoothConnection(Context context, UUID uuid,
			IConnectionListener communicator, BluetoothController observer) {
		mContext = context;
		mUUID = uuid;
		mListener = communicator;
		mObserver = observer;
		mInData = new Message();
		mBTService = new BluetoothService(context, mHandler, mUUID);
		// The sender thread runs from construction until destroy(), polling its queue whatever the
		// connection state.
		mSendThread = new SendThread();
		mSendThread.start();

	}

	public void start() {
		// Does nothing while the default adapter is off.
		if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			mBTService.start();
		}
	}

	public void destroy() {
		// Ends the sender loop for good; unlike disconnect(), the thread does not survive this
		// call.
		mSendThread.cancel();
		mBTService.stop();
	}

	private class SendThread extends Thread {

		private String TAG = getClass().getSimpleName();
		private volatile boolean mRun = false;
		private LinkedList<Message> mQueue = new LinkedList<Message>();

		public SendThread() {
			mRun = true;
		}

		/**
		 * push adds at the head while run() takes from the tail, so frames go out in the order
		 * they were queued.
		 */
		public synchronized void write(Message msg) {
			mQueue.push(msg);
		}

		public synchronized void clear() {
			mQueue.clear();
		}

		@Override
		public void run() {
			while (mRun) {
				synchronized (this) {
					// At most one frame per pass; the 10 ms sleep happens outside the lock so
					// write() and clear() can get in.
					if (mQueue.size() > 0) {
						mBTService.write(mQueue.peekLast().mOutPackage);
						mLastCommand = mQueue.pollLast();
						Log.e(TAG, "Write to " + (mDevice != null ? mDevice.getName() : null)
								+ ": " + mLastCommand.mString);
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public synchronized void cancel() {
			mQueue.clear();
			// mRun is volatile, so the loop sees the change on its next check and exits after at
			// most one more sleep.
			mRun = false;
		}
	}

	/**
	 * A no-argument Handler runs on the looper of the thread that constructs this object.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// connection state changed, new state in arg1
			case 1:
				switch (msg.arg1) {
				case 2:
					Log.e(TAG, "Connected");
					mInData = new Message();
					// mDevice is only set here, so other states report the last connected device,
					// or null before any connection.
					mDevice = mBTService.getConnectedDevice();
					break;
				case 1:
					Log.e(TAG, "Connecting");
					break;
				case 0:
					Log.e(TAG, "None");
					break;
				case 3:
					Log.e(TAG, "Lost");
					break;
				case 4:
					Log.e(TAG, "Disconnected");
					break;
				}
				// Any state value is passed on, listed or not; setChanged must come before
				// notifyObservers or observers are not called.
				mObserver.SetCurrentDevice(mDevice);
				mObserver.setOutsideChanged();
				mObserver.notifyObservers(msg.arg1);
				break;
			// a single received byte in obj
			case 2:
				switch (mInData.AssembleMessage((Byte) msg.obj)) {
				case Message.ASSEMBLE_ERROR:
					// A bad checksum discards the frame and queues the last sent command again,
					// if one was sent. WAITING and EXCEPTION results leave mInData unchanged.
					mInData = new Message();
					if (mLastCommand != null) {
						mSendThread.write(mLastCommand);
					}
					break;
				case Message.ASSEMBLE_FINISH:
					// The listener keeps this object; a new one is made afterwards so later bytes
					// cannot change it.
					mListener.receiveMessage(mInData);
					Log.e(TAG, "Read from " + mDevice.getName() + ": "
							+ mInData.mString);
					mInData = new Message();
					break;
				}
				break;
			// toast text in the "toast" extra
			case 5:

				Toast.makeText(mContext,
						msg.getData().getString("toast"), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	/**
	 * Queued without a connection check and returns nothing, unlike the checked methods below.
	 */
	public void sendType(byte[] data) {

		mSendThread.write(new Message(BLUETOOTH_TYPE_REQUEST_ANSWER, data));
	}

	public boolean sendBTData(byte[] data) {

		// False means nothing was queued because the state is not 2; true only means the frame was
		// queued, not sent.
		boolean ret = true;
		// state 2 = connected
		if (mBTService.getState() == 2) {
			mSendThread.write(new Message(BLUETOOTH_DATA_REQUEST_ANSWER, data));
			ret = true;
		} else {
			ret = false;
		}
		return ret;

	}

	public boolean sendBTConfig(byte[] data) {

		boolean ret = true;
		if (mBTService.getState() == 2) {
			mSendThread.write(new Message(BLUETOOTH_CONFIG_REQUEST_ANSWER, data));
			ret = true;
		} else {
			ret = false;
		}
		return ret;

	}

	public boolean sendBTConfigAnswer(byte[] data) {

		boolean ret = true;
		if (mBTService.getState() == 2) {
			mSendThread.write(new Message(BLUETOOTH_CONFIG_TRANSMIT_ANSWER, data));
			ret = true;
		} else {
			ret = false;
		}
		return ret;

	}

	/**
	 * Queued whatever the connection state; the frame holds only command, zero length and
	 * checksum.
	 */
	public void getType() {
		mSendThread.write(new Message(BLUETOOTH_TYPE_REQUEST));
	}

	public boolean getBTData() {

		boolean ret = true;
		if (mBTService.getState() == 2) {
			mSendThread.write(new Message(BLUETOOTH_DATA_REQUEST));
			ret = true;
		} else {
			ret = false;
		}
		return ret;

	}

	public boolean setBTData(byte[] data) {

		boolean ret = true;
		if (mBTService.getState() == 2) {
			mSendThread.write(new Message(BLUETOOTH_DATA_TRANSMIT, data));
			ret = true;
		} else {
			ret = false;
		}
		return ret;

	}

	public boolean getBTConfig() {

		boolean ret = true;
		if (mBTService.getState() == 2) {
			mSendThread.write(new Message(BLUETOOTH_CONFIG_REQUEST));
			ret = true;
		} else {
			ret = false;
		}
		return ret;

	}

	public boolean setBTConfig(byte[] data) {

		boolean ret = true;
		if (mBTService.getState() == 2) {
			mSendThread.write(new Message(BLUETOOTH_CONFIG_TRANSMIT, data));
			ret = true;
		} else {
			ret = false;
		}
		return ret;

	}

	/**
	 * Drops frames still queued but keeps the sender thread alive, then stops the service.
	 */
	public void disconnect() {
		mSendThread.clear();
		mBTService.stop();
	}

	/**
	 * Still returns the last connected device after a disconnect.
	 */
	public BluetoothDevice getConnectedDevice() {
		return mDevice;
	}

	public int getState() {
		return mBTService.getState();
	}

}
