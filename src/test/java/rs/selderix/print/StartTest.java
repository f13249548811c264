/*
 * Robolectric tests for the settings screen and for the printers Core records at start. The
 * settings tests store a printer or withhold the storage permission, build SettingsActivity, and
 * check its header, list rows and when it finishes. The Core tests either give the default
 * Bluetooth adapter a set of bonded devices or make Bluetooth unsupported, run Core.onCreate
 * again, and read the stored Printer rows back through ORMHelper.
 */
package rs.selderix.print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cs.U;
import cs.orm.ORMHelper;
import cs.orm.OrmReset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.rentetix.R;
import rs.selderix.print.data.Paper;
import rs.selderix.print.data.Printer;
import rs.selderix.print.ui.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        // Runs before each test, so rows a test stores never reach the next one.
        OrmReset.reset();
    }

    @Test
    public void settingsShowPrinterList() throws Exception {
        // Stored before the activity is built, so the list has exactly this one row to show.
        PrintServiceTest.printer("Склад", "127.0.0.1:9100", 203);
        // Without this grant the activity asks for the permission and shows no content, as
        // settingsFinishWhenStorageRefused checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs work posted to the main thread during setup, so the list is filled before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertEquals("Принтеры этикеток", ((TextView) a.findViewById(R.id.lbl_caption)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_add).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.iv_save).getVisibility());
        // The printer list is the first child of the content container.
        ListView list = (ListView) ((ViewGroup) a.findViewById(R.id.v_content)).getChildAt(0);
        assertEquals(1, list.getCount());
        assertEquals("Склад", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("127.0.0.1:9100", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void settingsFinishWhenStorageRefused() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Setup without the grant leaves a pending request for exactly the storage permission.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.v_content)).getChildCount());
        // Answers that request with a denial under request code 1000, which must finish the
        // activity.
        a.onRequestPermissionsResult(1000, asked, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    /**
     * Builds a bonded device with a given address and display name for the Core tests.
     */
    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        return d;
    }

    @Test
    public void coreStoresBondedPrintersOnFreshDatabase() throws Exception {
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(device("K319-1", "00:00:00:00:00:01"));
        bonded.add(device("K419-2", "00:00:00:00:00:02"));
        bonded.add(device("DT-280-3", "00:00:00:00:00:03"));
        bonded.add(device("Телефон", "00:00:00:00:00:04"));
        // A fifth device with an address but no name; since only three printers are stored, it is
        // skipped.
        bonded.add(ShadowBluetoothDevice.newInstance("00:00:00:00:00:05"));
        // The Application was already created before the test, so onCreate is called again to make
        // Core read these bonded devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        ((Core) RuntimeEnvironment.getApplication()).onCreate();

        assertEquals(3, ORMHelper.loadAll(Printer.class).size());
        Printer k319 = ORMHelper.load(Printer.class, U.pair("NAME", "K319-1"));
        // K319 and K419 get 203 dpi and the DT-280 device 300 dpi, with 3 papers for K319 and 6
        // for K419.
        assertEquals(203, k319.dpi());
        assertEquals(3, k319.getAllowedPapers().size());
        assertEquals(300, ORMHelper.load(Printer.class, U.pair("NAME", "DT-280-3")).dpi());
        List<Paper> k419 = ORMHelper.load(Printer.class, U.pair("NAME", "K419-2")).getAllowedPapers();
        assertEquals(6, k419.size());
        for (Paper p : k419) {
            // Exactly one K419 paper, "Этикетка 80x40 мм", is the default; every other one must
            // not be.
            assertEquals(p.name().equals("Этикетка 80x40 мм"), p.isDefault());
        }
        // A bonded device whose name matches no printer model is not stored.
        assertNull(ORMHelper.load(Printer.class, U.pair("NAME", "Телефон")));
    }

    @Test
    public void coreStartsWithoutBluetooth() {
        // With no adapter, onCreate must still finish and store no printers.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ((Core) RuntimeEnvironment.getApplication()).onCreate();
        assertTrue(ORMHelper.loadAll(Printer.class).isEmpty());
    }
}
