/*
 * Observable holder for the current device, which BluetoothConnection sets on each connection
 * state change. setOutsideChanged exposes the protected setChanged so that the next
 * notifyObservers reaches observers.
 */
package my.android.bsscompanion.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Observable;

import my.android.bsscompanion.IConstants;

public class BluetoothController extends Observable implements IConstants {

	private Context mContext = null;

	private BluetoothDevice mBTDevice;

	private ArrayList<BluetoothDevice> mConnectedDevices;

	public BluetoothController(Context context) {
		mContext = context;
	}

	public ArrayList<BluetoothDevice> getConnectedDevices() {
		return mConnectedDevices;
	}

	public void setOutsideChanged() {
		setChanged();
	}

	public void SetCurrentDevice(BluetoothDevice device) {
		mBTDevice = device;
	}

	public BluetoothDevice GetCurrentDevice() {
		return mBTDevice;
	}

}
