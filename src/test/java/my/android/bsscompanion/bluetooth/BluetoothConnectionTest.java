/*
 * Robolectric tests of a sensor's Bluetooth link, with Peer acting as the remote side over the
 * shadow socket and Message building the frames. They check that a connected sensor answers type
 * and data requests, repeats its last frame on a bad checksum and stays silent on an unknown
 * command. They also check that a peer hanging up leaves the sensor lost with its senders
 * refusing, and that a new connection drops half a frame left by the previous peer.
 */
package my.android.bsscompanion.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import my.android.bsscompanion.AppStart;
import my.android.bsscompanion.BaseSensor;
import my.android.bsscompanion.Peer;
import my.android.bsscompanion.R;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {

    private static final int PROXIMITY_ROW = 4;

    @Test
    public void connectedSensorAnswersThePeer() throws Exception {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        ShadowSensorManager shadowManager = shadowOf(manager);
        shadowManager.addSensor(proximity);
        Activity activity = AppStart.launch(true).get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ((Switch) list.getChildAt(PROXIMITY_ROW).findViewById(R.id.sensor_switch)).setChecked(true);
        // Both values arrive before the peer connects; the data answer carries only the first.
        shadowManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(proximity).setValues(new float[]{3f, 7f}).build());

        BluetoothSocket peer = Peer.connect(activity, PROXIMITY_ROW);
        assertEquals(R.drawable.ic_bluetooth_connected, Peer.icon(activity));
        assertEquals("Status: Verbunden", ShadowToast.getTextOfLatestToast());

        // The correct last byte would be 0xF0 + 1 + 0 = 0xF1; this frame gets no reply, since the
        // next 12 bytes must be the type answer.
        Peer.send(peer, (byte) 0x01, (byte) 0, (byte) 0x55); // a bad checksum before any answer
        Peer.send(peer, new Message((byte) 0x01).mOutPackage);
        byte[] type = Peer.receive(peer, 12);
        // 12 bytes: command 0x11, length 9, the nine letters of COMPANION and the checksum.
        assertArrayEquals(new Message((byte) 0x11, "COMPANION".getBytes()).mOutPackage, type);

        Peer.send(peer, new Message((byte) 0x02).mOutPackage);
        byte[] data = Peer.receive(peer, 7);
        // Length 4, then 0x40400000, the big-endian float 3.0; the checksum is 0xF0 plus each
        // earlier byte, and the zero bytes add nothing.
        assertArrayEquals(new byte[]{0x12, 4, 0x40, 0x40, 0, 0, (byte) (0xF0 + 0x12 + 4 + 0x40 + 0x40)}, data);

        Peer.settle(20); // the send thread keeps the frame as its last one
        // After an answer, a bad checksum gets that answer repeated unchanged.
        Peer.send(peer, (byte) 0x02, (byte) 0, (byte) 0x55);
        assertArrayEquals(data, Peer.receive(peer, 7));

        Peer.send(peer, new Message((byte) 0x07).mOutPackage);
        Peer.assertSilent(peer, 200);
    }

    @Test
    public void hungUpPeerIsLostAndSendersRefuse() throws Exception {
        Activity activity = AppStart.launch(true).get();
        BaseSensor sensor = Peer.sensor(activity, 1);
        BluetoothConnection connection = ReflectionHelpers.getField(sensor, "mBluetoothConnection");
        connection.getType(); // queued while nobody is connected
        Peer.settle(30);
        BluetoothSocket peer = Peer.connect(activity, 1);
        Peer.send(peer, new Message((byte) 0x02).mOutPackage);
        // Row 1 has three values, so its data answer is 3 + 12 = 15 bytes, and it must come first.
        assertEquals(0x12, Peer.receive(peer, 15)[0]);

        // Closing the feeder ends the socket's input stream, so the service's read loop ends and
        // reports the connection lost, state 3.
        shadowOf(peer).getInputStreamFeeder().close();
        Peer.idleUntil(() -> sensor.getState() == 3);

        assertEquals(R.drawable.ic_bluetooth, Peer.icon(activity));
        assertEquals("Status: Verloren", ShadowToast.getTextOfLatestToast());
        // Once lost, sending and asking for data both return false, and nothing more reaches the
        // peer.
        assertFalse(connection.sendBTData(new byte[]{1, 2, 3, 4}));
        assertFalse(connection.getBTData());
        Peer.assertSilent(peer, 100);
    }

    @Test
    public void newConnectionDropsAHalfReceivedFrame() throws Exception {
        Activity activity = AppStart.launch(true).get();
        BluetoothSocket first = Peer.connect(activity, 5);
        Peer.send(first, (byte) 0x01, (byte) 0);
        Peer.settle(50);

        // The second peer's full frame must get the 0x11 answer; if the two old bytes were kept,
        // its 0x01 would land where the checksum 0xF1 belongs.
        activity.findViewById(R.id.main_activity_bluetooth_state).performClick();
        BluetoothSocket second = Peer.connect(activity, 5);
        Peer.send(second, new Message((byte) 0x01).mOutPackage);

        assertEquals(0x11, Peer.receive(second, 12)[0]);
    }
}
