package my.android.bsscompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start with Robolectric as its host: switches the Bluetooth adapter on, starts the
 * launcher activity that the manifest names and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the manifest's launcher activity with the adapter on or off and idles the main looper. */
    public static ActivityController<? extends Activity> launch(boolean bluetoothOn) throws ClassNotFoundException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(true).get();
        System.out.println("Bluetooth: " + activity.getResources().getResourceEntryName(Peer.icon(activity)));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int row = 0; row < list.getChildCount(); row++) {
            System.out.println(((Switch) list.getChildAt(row).findViewById(R.id.sensor_switch)).getText()
                    + "  " + ((TextView) list.getChildAt(row).findViewById(R.id.value_text)).getText());
        }
    }
}
