/*
 * Callback for finished incoming frames, plus setters for a device and a UUID.
 */
package my.android.bsscompanion.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface IConnectionListener {

	public void receiveMessage(Message data);
	public void setBTDevice(BluetoothDevice device);
	public void setUUID(UUID uuid);
}
