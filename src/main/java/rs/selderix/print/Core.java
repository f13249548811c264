package rs.selderix.print;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import cs.orm.ORMHelper;

import rs.selderix.print.data.Printer;

/**
 * Registers the database with ORMHelper before anything loads. If no printers are stored, it seeds
 * them from bonded Bluetooth devices whose names match the listed prefixes.
 */
public class Core extends Application {
    private static Core _instance = null;
    private DB _db = null;

    public static Core getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _db = new DB(this);
        ORMHelper.setSQLiteHelper(_db);
        if (ORMHelper.loadAll(Printer.class).isEmpty()) {
            for (BluetoothDevice d :
                    BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (d.getName().startsWith("K319") ||
                        d.getName().startsWith("K419") ||
                        d.getName().startsWith("DT-280")) {
                    new Printer(d).store();
                }
            }
        }
        // getInstance() returns null until onCreate has finished.
        _instance = this;
    }
}
