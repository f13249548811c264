/*
 * Backs a list view with the Bluetooth devices that are bonded when the adapter is constructed.
 * The list is filled once in the constructor and never changes afterwards. Each row reuses the
 * platform two-line item, showing the device name on top and its address below.
 */
package cs.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Список сопряжённых Bluetooth-устройств: имя и адрес в каждой строке
 */
public class BluetoothDeviceList extends BaseAdapter {
    private final List<BluetoothDevice> _devices = new ArrayList<>();
    private final LayoutInflater _inflater;

    public BluetoothDeviceList(Context ctx) {
        _inflater = LayoutInflater.from(ctx);
        // getDefaultAdapter returns null on hardware without Bluetooth, and then the list stays
        // empty with getCount 0.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            _devices.addAll(adapter.getBondedDevices());
        }
    }

    @Override
    public int getCount() {
        return _devices.size();
    }

    @Override
    public BluetoothDevice getItem(int position) {
        return _devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; this is stable because the list is never modified after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is, and only its two texts are replaced.
        if (view == null) {
            view = _inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        BluetoothDevice d = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(d.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(d.getAddress());
        return view;
    }
}
