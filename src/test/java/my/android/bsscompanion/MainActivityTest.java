/*
 * Robolectric tests of the main screen, each starting the launcher activity through
 * AppStart.launch and reading it back through Peer. They check the seven sensor rows and their
 * listeners at start, a start with Bluetooth off, a switch that registers a sensor with the shadow
 * SensorManager and shows its values, a tap on the state icon that restarts connected sensors, and
 * shutdown on destroy. States are BluetoothService's: 0 none, 1 listening, 2 connected, 3 lost, 4
 * disconnected.
 */
package my.android.bsscompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Switch labels in list order; rows 0 to 3 show three values and rows 4 to 6 show one, as the
     * start test expects.
     */
    private static final String[] NAMES = {"Beschleunigung", "Winkel", "Winkelgeschwindigkeit",
            "Magnetfeld", "Abstand", "Druck", "Lichtstärke"};

    /**
     * getChildAt counts laid-out row views, so row matches the adapter position only while the
     * list sits at its top, as it does right after launch.
     */
    private static String text(Activity activity, int row, int id) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheSevenSensorsAndEachListens() throws Exception {
        Activity activity = AppStart.launch(true).get();

        assertNotNull(((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar());
        assertEquals(R.drawable.ic_bluetooth_searching, Peer.icon(activity));
        for (int row = 0; row < NAMES.length; row++) {
            assertEquals(NAMES[row], text(activity, row, R.id.sensor_switch));
            assertEquals(row < 4 ? "0,00:0,00:0,00" : "0,00", text(activity, row, R.id.value_text));
            // Every row is expected to listen on its own service at once: state 1 and an open
            // server socket.
            assertEquals(1, Peer.sensor(activity, row).getState());
            assertNotNull(Peer.listener(Peer.sensor(activity, row)));
        }
    }

    @Test
    public void bluetoothOffStartsNoListener() throws Exception {
        // With the adapter off, the icon shows disabled, a toast asks to enable Bluetooth, and
        // each sensor stays in state 0 without a listener.
        Activity activity = AppStart.launch(false).get();

        assertEquals(R.drawable.ic_bluetooth_disabled, Peer.icon(activity));
        assertEquals("Aktivieren Sie Ihr Bluetooth", ShadowToast.getTextOfLatestToast());
        for (int row = 0; row < NAMES.length; row++) {
            assertEquals(0, Peer.sensor(activity, row).getState());
            assertNull(Peer.listener(Peer.sensor(activity, row)));
        }
    }

    @Test
    public void switchRegistersTheSensorAndShowsItsValues() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowManager = shadowOf(manager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowManager.addSensor(accelerometer);
        Activity activity = AppStart.launch(true).get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        Switch enabler = (Switch) list.getChildAt(0).findViewById(R.id.sensor_switch);

        // Checking the switch is expected to register the sensor object itself as the manager's
        // listener for the accelerometer.
        enabler.setChecked(true);
        assertTrue(shadowManager.hasListener(Peer.sensor(activity, 0), accelerometer));
        shadowManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1.5f, -2f, 9.81f}).build());
        // A condition that holds at once makes idleUntil run the main looper twice, so the row's
        // update runs before the text is read.
        Peer.idleUntil(() -> true);
        // Two decimals each, joined by colons, in the default locale, for example 1.5f becomes
        // 1,50 or 1.50.
        assertEquals(String.format("%.02f:%.02f:%.02f", 1.5f, -2f, 9.81f), text(activity, 0, R.id.value_text));
        assertArrayEquals(new float[]{1.5f, -2f, 9.81f}, Peer.sensor(activity, 0).getData(), 0f);

        // Unchecking is expected both to unregister the sensor and to reset its data to three
        // zeros.
        enabler.setChecked(false);
        assertFalse(shadowManager.hasListener(Peer.sensor(activity, 0)));
        assertArrayEquals(new float[3], Peer.sensor(activity, 0).getData(), 0f);
    }

    @Test
    public void tapRestartsConnectedAndIdleSensors() throws Exception {
        Activity activity = AppStart.launch(true).get();
        BluetoothSocket peer = Peer.connect(activity, 0);
        BluetoothServerSocket idleListener = Peer.listener(Peer.sensor(activity, 1));

        // The tap closes the connected sensor 0's peer and makes it listen on a new server socket,
        // while the idle sensor 1 keeps the very same listener, checked with assertSame.
        activity.findViewById(R.id.main_activity_bluetooth_state).performClick();
        Peer.idleUntil(() -> true);

        assertFalse(peer.isConnected());
        assertEquals(1, Peer.sensor(activity, 0).getState());
        assertNotNull(Peer.listener(Peer.sensor(activity, 0)));
        assertSame(idleListener, Peer.listener(Peer.sensor(activity, 1)));
        assertEquals(R.drawable.ic_bluetooth_searching, Peer.icon(activity));
        // A second peer on row 0 must connect and get a different socket.
        BluetoothSocket again = Peer.connect(activity, 0);
        assertNotSame(peer, again);
    }

    @Test
    public void closingTheActivityClosesEverySensor() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<? extends Activity> controller = AppStart.launch(true);
        Activity activity = controller.get();
        ((Switch) ((ListView) activity.findViewById(android.R.id.list)).getChildAt(0)
                .findViewById(R.id.sensor_switch)).setChecked(true);
        // Row 0 is switched on, row 2 is connected and row 3 only listens, so one destroy covers
        // each kind of sensor.
        BluetoothSocket peer = Peer.connect(activity, 2);
        // Row 3's send thread is taken by reflection before destroy; join then waits up to 1000 ms
        // for it to end.
        Thread sender = ReflectionHelpers.getField(
                ReflectionHelpers.getField(Peer.sensor(activity, 3), "mBluetoothConnection"), "mSendThread");

        controller.destroy();

        assertFalse(peer.isConnected());
        // Connected and listening sensors alike are expected to end in state 4.
        assertEquals(4, Peer.sensor(activity, 2).getState());
        assertEquals(4, Peer.sensor(activity, 3).getState());
        assertNull(Peer.listener(Peer.sensor(activity, 3)));
        assertFalse(shadowOf(manager).hasListener(Peer.sensor(activity, 0)));
        sender.join(1000);
        assertFalse(sender.isAlive());
    }
}
