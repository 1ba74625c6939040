/*
 * Hosts the sensor list and the Bluetooth status icon. onCreate builds seven BaseSensor objects,
 * each with its own UUID but all sharing one BluetoothController. It hands them to the list
 * fragment, registers as the controller's observer and then starts every connection. Connection
 * states arrive in update as integer codes and switch the icon, mostly with a toast.
 * restartConnection runs at start and on every tap of the icon; it restarts the connections and
 * itself posts the waiting or error code through the same observer path. floatArray2ByteArray
 * serializes readings for the sensors' data answers.
 */
package my.android.bsscompanion;

import android.bluetooth.BluetoothAdapter;
import android.hardware.Sensor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import my.android.bsscompanion.bluetooth.BluetoothController;

public class MainActivity extends AppCompatActivity implements Observer, IConstants, View.OnClickListener {

    //UI-Elemente
    private SensorListFragment mSensorListFragment = null;
    /**
     * Tapping this icon restarts all connections; update changes its drawable per state.
     */
    private ImageView mBluetoothStateView;

    //Basis Daten
    private ArrayList<BaseSensor> mSensorList = new ArrayList<>();  //zum Übertragen
    private HashMap<Integer, BaseSensor> mSensorMap = new HashMap<>();  //zur Verwendung im Programm

    //Bluetooth
    private BluetoothController mBluetoothController = new BluetoothController(this);
    private String mType = "COMPANION";

    private int mSelectedSensor = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mBluetoothStateView = findViewById(R.id.main_activity_bluetooth_state);
        mBluetoothStateView.setOnClickListener(this);

        //Sensoren hinzufügen
        mSensorList.add(new BaseSensor(this, "Beschleunigung", Sensor.TYPE_ACCELEROMETER, 3, mBluetoothController, UUID_ACCELERATION));
        // The length argument fixes how many floats each sensor reports: 3 for the vector sensors,
        // 1 for proximity, pressure and light, so a data answer is 12 or 4 bytes.
        mSensorList.add(new BaseSensor(this, "Winkel", Sensor.TYPE_ORIENTATION, 3, mBluetoothController, UUID_ORIENTATION));
        mSensorList.add(new BaseSensor(this, "Winkelgeschwindigkeit", Sensor.TYPE_GYROSCOPE, 3, mBluetoothController, UUID_GYROSCOPE));
        mSensorList.add(new BaseSensor(this, "Magnetfeld", Sensor.TYPE_MAGNETIC_FIELD, 3, mBluetoothController, UUID_MAGNETIC_FIELD));
        mSensorList.add(new BaseSensor(this, "Abstand", Sensor.TYPE_PROXIMITY, 1, mBluetoothController, UUID_PROXIMITY));
        mSensorList.add(new BaseSensor(this, "Druck", Sensor.TYPE_PRESSURE, 1, mBluetoothController, UUID_PRESSURE));
        mSensorList.add(new BaseSensor(this, "Lichtstärke", Sensor.TYPE_LIGHT, 1, mBluetoothController, UUID_LIGHT));

        // Registered before restartConnection, so the waiting or error notice it posts right away
        // already reaches update.
        mBluetoothController.addObserver(this);

        //Sensor UI einrichten
        mSensorListFragment = (SensorListFragment) getFragmentManager().findFragmentById(R.id.sensor_list_fragment);
        // The adapter works on the same sensor instances, so row switches enable the very objects
        // that answer Bluetooth requests.
        mSensorListFragment.setListAdapter(new SensorListAdapter(mSensorList));

        restartConnection();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Unboxes the Integer state; data that is null or not an Integer would throw here.
        int state = (int)data;
        switch(state) {
            case 2: //verbunden
                Toast.makeText(this, "Status: Verbunden", Toast.LENGTH_SHORT).show();
                mBluetoothStateView.setImageResource(R.drawable.ic_bluetooth_connected);
                break;
            case 1: //verbinde
                Toast.makeText(this, "Status: Verbinde", Toast.LENGTH_SHORT).show();
                mBluetoothStateView.setImageResource(R.drawable.ic_bluetooth_searching);
                break;
            case 4: //nicht verbunden
                Toast.makeText(this, "Status: nicht Verbunden", Toast.LENGTH_SHORT).show();
                mBluetoothStateView.setImageResource(R.drawable.ic_bluetooth);
                break;
            // Lost and not connected share the plain icon and differ only in the toast.
            case 3: //verloren
                Toast.makeText(this, "Status: Verloren", Toast.LENGTH_SHORT).show();
                mBluetoothStateView.setImageResource(R.drawable.ic_bluetooth);
                break;
            // Waiting changes only the icon, so the 0 posted by each restart shows no toast.
            case 0: //wartet
                mBluetoothStateView.setImageResource(R.drawable.ic_bluetooth);
                break;
            case 5: //Fehler
                Toast.makeText(this, "Status: Fehler", Toast.LENGTH_SHORT).show();
                mBluetoothStateView.setImageResource(R.drawable.ic_bluetooth_disabled);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The closing connections' states no longer reach this activity.
        mBluetoothController.deleteObserver(this);
        for (BaseSensor sensor : mSensorList) {
            // Every sensor's listener and connection are closed, before super.onDestroy().
            sensor.setEnabled(false);
            sensor.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Any click on the status icon, the only view registered here, retries all connections.
        restartConnection();
    }

    public void restartConnection() {
        // getDefaultAdapter returns null on a device without Bluetooth, which takes the error
        // branch like a switched-off adapter.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null && btAdapter.isEnabled()) {
            //Bluetooth eingeschaltet
            for (BaseSensor sensor : mSensorList) {
                // State 2 is the connected code, as in update; a live connection is closed first
                // so that start opens it fresh, while other states go straight to start.
                if (sensor.getState() == 2) { //verbunden
                    sensor.disconnect();
                    sensor.start();
                } else {
                    sensor.start();
                }
            }

            // java.util.Observable only delivers notifyObservers when its changed flag is set, so
            // the flag is raised first.
            mBluetoothController.setOutsideChanged();
            mBluetoothController.notifyObservers(Integer.valueOf(0)); //wartet
        } else {
            //Bluetooth nicht eingeschaltet
            mBluetoothController.setOutsideChanged();
            // Code 5 makes update show the disabled icon and the error toast, followed here by a
            // longer hint.
            mBluetoothController.notifyObservers(Integer.valueOf(5)); //Fehler
            Toast.makeText(this, "Aktivieren Sie Ihr Bluetooth", Toast.LENGTH_LONG).show();
        }
    }

    public byte[] floatArray2ByteArray(float[] values) {
        // Four bytes per float in ByteBuffer's default big-endian order: {1.0f} becomes 3F 80 00
        // 00, and three values give 12 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (float value : values) {
            buffer.putFloat(value);
        }
        // The buffer was sized exactly, so its backing array holds only the written floats.
        return buffer.array();
    }
}
