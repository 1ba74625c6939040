/*
 * Wraps one Android sensor together with its own Bluetooth connection, so the phone can answer
 * remote data requests with the latest readings. Enabling it, through setEnabled or the list row's
 * switch, registers the object as a SensorEventListener. Each event keeps the first mDataLength
 * values in mData and, once a row exists, posts them as formatted text to that row. The
 * BluetoothConnection built in the constructor gets this object as its IConnectionListener.
 * Through receiveMessage it answers a type request with mHostType and a data request with getData,
 * serialized by MainActivity.floatArray2ByteArray.
 */
package my.android.bsscompanion;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.UUID;

import my.android.bsscompanion.bluetooth.BluetoothConnection;
import my.android.bsscompanion.bluetooth.BluetoothController;
import my.android.bsscompanion.bluetooth.IConnectionListener;
import my.android.bsscompanion.bluetooth.Message;

public class BaseSensor implements IConnectionListener, IConstants, SensorEventListener, CompoundButton.OnCheckedChangeListener {

    private MainActivity mContext;
    private String mID;
    private int mType;
    private SensorManager mSensorManager;
    /**
     * Starts false, so a new sensor neither listens nor reports live values until its switch or
     * setEnabled turns it on.
     */
    private boolean mEnabled = false;
    private int mDataLength = 0;
    /**
     * Latest reading, trimmed or zero-padded to mDataLength by onSensorChanged; null until the
     * first event arrives.
     */
    protected float[] mData;
    /**
     * Sent as bytes in answer to a type request.
     */
    private String mHostType = "COMPANION";

    //Bluetooth
    private BluetoothController mBluetoothController;
    private BluetoothConnection mBluetoothConnection;
    private UUID mUUID;

    /**
     * Text view of the most recently built list row; it stays null until getListView runs, and
     * onSensorChanged skips the display update while it is null.
     */
    private TextView mValueText;

    public BaseSensor(MainActivity context, String id, int type, int length, BluetoothController btController, UUID uuid) {
        mContext = context;
        mID = id;
        mType = type;
        mDataLength = length;
        mUUID = uuid;

        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

        mBluetoothController = btController;
        // Each sensor owns a separate connection keyed by its own UUID, while all sensors share
        // the one controller passed in by the activity.
        mBluetoothConnection = new BluetoothConnection(mContext, mUUID, this, mBluetoothController);
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;

        if(mEnabled) {
            // Uses the platform default sensor of mType at the fastest rate; unregistering with
            // only the listener removes it from every sensor it was registered for.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(mType), SensorManager.SENSOR_DELAY_FASTEST);
        }
        else {
            mSensorManager.unregisterListener(this);
        }
    }

    public float[] getData() {
        // While disabled, or before the first event, callers get a fresh zero array of
        // mDataLength, so a data request still answers with the expected number of values; when
        // live, the stored array itself is returned.
        if(mEnabled && mData != null) {
            return mData;
        }
        else {
            float[] nuller = new float[mDataLength];
            for(int counter = 0; counter < mDataLength; counter++) {
                nuller[counter] = 0.0f;
            }
            return nuller;
        }
    }

    public int getDataLength() {
        return mDataLength;
    }

    public String getID() {
        return mID;
    }

    protected void setID(String id) {
        mID = id;
    }

    //Erzeugt eine Darstellung des Sensors in der Liste
    public View getListView() {
        View listElement = mContext.getLayoutInflater().inflate(R.layout.listview_element, null);
        Switch enabler = listElement.findViewById(R.id.sensor_switch);
        enabler.setText(mID);
        enabler.setChecked(mEnabled);
        enabler.setOnCheckedChangeListener(this);

        // Only the last inflated row is kept, so live values go to that row alone.
        mValueText = listElement.findViewById(R.id.value_text);
        String text = "";
        // Placeholder built from mDataLength: length 3 gives "0,00:0,00:0,00", length 1 gives
        // "0,00".
        for(int counter = 0; counter < mDataLength; counter++) {
            text = text + "0,00";
            if(counter < mDataLength - 1) {
                text = text + ":";
            }
        }
        mValueText.setText(text);

        return listElement;
    }

    //Callback der Enabler-Switches in der Liste
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling the row switch is the UI path to registering or unregistering the sensor
        // listener.
        setEnabled(isChecked);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Arrays.copyOf keeps the first mDataLength values and pads with zeros if the event has
        // fewer; for proximity with length 1 only values[0] is kept.
        mData = Arrays.copyOf(event.values, mDataLength);

        if(mValueText != null && mEnabled) {
            // The text update is posted to run on the view's UI thread; the runnable reads mData
            // when it runs, so it shows the newest reading at that moment, not necessarily this
            // event's.
            mValueText.post(new Runnable() {
                @Override
                public void run() {
                    String text = "";
                    for(int counter = 0; counter < mData.length; counter++) {
                        // Formatting uses the default locale, so on a German device 9.81 shows as
                        // "9,81", matching the placeholder's comma.
                        text = text + String.format("%.02f", mData[counter]);
                        if(counter < mData.length - 1) {
                            text = text + ":";
                        }
                    }
                    mValueText.setText(text);
                }
            });
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    //**********BLUETOOTH***********

    public int getState() {
        // Delegates to the connection; MainActivity treats state 2 as connected when restarting.
        return mBluetoothConnection.getState();
    }

    public void disconnect() {
        mBluetoothConnection.disconnect();
    }

    public void start() {
        mBluetoothConnection.start();
    }

    public void destroy() {
        mBluetoothConnection.destroy();
    }

    //Nicht benötigt
    @Override
    public void setBTDevice(BluetoothDevice device) {

    }
    @Override
    public void setUUID(UUID uuid) {

    }

    @Override
    public void receiveMessage(Message input) {
        switch(input.mCommand) {
            case IConstants.BLUETOOTH_TYPE_REQUEST:
                // Answers a type request with the bytes of mHostType in the platform default
                // charset.
                mBluetoothConnection.sendType(mHostType.getBytes());
                break;
            case IConstants.BLUETOOTH_DATA_REQUEST:
                // Copies getData into a new buffer, which yields zeros while disabled; three
                // floats become 12 big-endian bytes.
                float[] puffer = new float[getDataLength()];
                for(int valueCount = 0; valueCount < getDataLength(); valueCount++) {
                    puffer[valueCount] = getData()[valueCount];
                }
                mBluetoothConnection.sendBTData(mContext.floatArray2ByteArray(puffer));
                break;
            // Any other command, including the answer codes, is ignored.
            default:
                break;
        }
    }
}
