package my.android.bsscompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** The Bluetooth peer of the tests, and the looks into the app that they share. */
public final class Peer {

    public static BaseSensor sensor(Activity activity, int row) {
        return (BaseSensor) ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getItem(row);
    }

    /** The open listener of the sensor's BluetoothService, or null. */
    public static BluetoothServerSocket listener(BaseSensor sensor) {
        Object service = ReflectionHelpers.getField(
                ReflectionHelpers.getField(sensor, "mBluetoothConnection"), "mBTService");
        Object acceptor = ReflectionHelpers.getField(service, "mAcceptThread");
        return acceptor == null ? null : ReflectionHelpers.<BluetoothServerSocket>getField(acceptor, "mServerSocket");
    }

    public static int icon(Activity activity) {
        ImageView state = (ImageView) activity.findViewById(R.id.main_activity_bluetooth_state);
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /** A peer connects to the sensor in the given row; returns its socket once the app shows it. */
    public static BluetoothSocket connect(Activity activity, int row) {
        BaseSensor sensor = sensor(activity, row);
        BluetoothSocket socket = shadowOf(listener(sensor)).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        idleUntil(() -> sensor.getState() == 2);
        return socket;
    }

    public static void send(BluetoothSocket peer, byte... frame) throws IOException {
        shadowOf(peer).getInputStreamFeeder().write(frame);
        shadowOf(peer).getInputStreamFeeder().flush();
    }

    /** Reads the next count bytes that the app sends to the peer. */
    public static byte[] receive(BluetoothSocket peer, int count) throws IOException {
        InputStream sink = shadowOf(peer).getOutputStreamSink();
        idleUntil(() -> available(sink) >= count);
        byte[] data = new byte[count];
        assertTrue(sink.read(data) == count);
        return data;
    }

    private static int available(InputStream sink) {
        try {
            return sink.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, and once more, for at most five seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    /** Asserts that the app sends the peer nothing within the given time. */
    public static void assertSilent(BluetoothSocket peer, long millis) {
        settle(millis);
        assertEquals(0, available(shadowOf(peer).getOutputStreamSink()));
    }

    /** Lets the app's threads run for the given time, with the main looper running. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
