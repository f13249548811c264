/*
 * Sets up the app's database for the ORM at startup and, when no printers are stored, imports
 * bonded Bluetooth devices whose names start with one of three prefixes as Printer records.
 */
package rs.selderix.print;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import cs.orm.ORMHelper;

import rs.selderix.print.data.Printer;

public class Core extends Application {
    private static Core _instance = null;
    private DB _db = null;

    /**
     * Null until onCreate has finished, since _instance is assigned last.
     */
    public static Core getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _db = new DB(this);
        // Must precede the loadAll below, which reads through this helper.
        ORMHelper.setSQLiteHelper(_db);
        // A device without Bluetooth has no adapter, and a device whose name is not known yet
        // is skipped.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (ORMHelper.loadAll(Printer.class).isEmpty() && adapter != null) {
            for (BluetoothDevice d :
                    adapter.getBondedDevices()) {
                if (d.getName() != null && (d.getName().startsWith("K319") ||
                        d.getName().startsWith("K419") ||
                        d.getName().startsWith("DT-280"))) {
                    new Printer(d).store();
                }
            }
        }
        _instance = this;
    }
}
