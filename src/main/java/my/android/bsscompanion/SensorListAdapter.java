package my.android.bsscompanion;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * The sensor list's adapter: one row per sensor, in the list's order, each built by the sensor
 * itself.
 */
public class SensorListAdapter extends BaseAdapter {

    private ArrayList<BaseSensor> mSensorList;

    public SensorListAdapter(ArrayList<BaseSensor> sensorList) {
        mSensorList = sensorList;
    }

    @Override
    public int getCount() {
        return mSensorList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSensorList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mSensorList.get(position).getListView();
    }
}
