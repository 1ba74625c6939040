/*
 * Plain ListFragment that MainActivity looks up by id and fills with a SensorListAdapter.
 */
package my.android.bsscompanion;

import android.app.ListFragment;

public class SensorListFragment extends ListFragment {

}
