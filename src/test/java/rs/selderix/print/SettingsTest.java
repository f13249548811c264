/*
 * Drives SettingsActivity under Robolectric the way a user would: the printer list, the printer
 * editor with its papers, the connection check and the Bluetooth device picker. Each step checks
 * what the screen shows, the latest toast or dialog message, and what ORMHelper has stored. Taps
 * go through performClick and then idle the main looper, so posted work and dialogs appear before
 * the next assertion. Row menus are dialogs whose items are picked by index: for a printer, 0
 * edits and 1 deletes; for a paper, 0 edits, 1 deletes and 2 makes it the default.
 */
package rs.selderix.print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rs.rentetix.R;
import rs.selderix.print.data.Paper;
import rs.selderix.print.data.Printer;
import rs.selderix.print.ui.SettingsActivity;
import standin.TcpPrinter;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsActivity _a;

    @Before
    public void setUp() throws Exception {
        OrmReset.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void start() {
        _a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Anything the activity posts while starting runs here, before a test reads the screen.
        ShadowLooper.idleMainLooper();
    }

    private void tap(int id) {
        tap(_a.findViewById(id));
    }

    private static void tap(View v) {
        // performClick also works on hidden views, so the visibility check stops a test from
        // tapping a control the screen does not show.
        assertEquals(View.VISIBLE, v.getVisibility());
        assertTrue(v.performClick());
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((TextView) _a.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) _a.findViewById(id)).getText().toString();
    }

    /** A row of a list as shown, or of the printer list when id is 0. */
    private View row(int id, int i) {
        // The printer list has no id and is read as the first child of v_content. A ListView holds
        // only its visible rows, so after scrolling to i the row is found by its offset from the
        // first visible position.
        ListView lv = (ListView) (id == 0 ? ((ViewGroup) _a.findViewById(R.id.v_content)).getChildAt(0) : _a.findViewById(id));
        lv.setSelection(i);
        ShadowLooper.idleMainLooper();
        return lv.getChildAt(i - lv.getFirstVisiblePosition());
    }

    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        // The message comes from the latest AlertDialog, which may already be dismissed.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Stores a printer, starts the app and opens the printer's editor from its row. */
    private Printer editStored() throws Exception {
        Printer p = PrintServiceTest.printer("Склад", "127.0.0.1:9100", 203);
        start();
        // Row 0 is the stored printer, and menu item 0 opens its editor.
        tap(row(0, 0));
        choose(0);
        return p;
    }

    private static Printer stored(String address) throws Exception {
        // Printers are looked up by the ADDRESS column, which the app keeps unique.
        return ORMHelper.load(Printer.class, U.pair("ADDRESS", address));
    }

    @Test
    public void addPrinter() throws Exception {
        start();
        tap(R.id.iv_add);
        // A new printer's editor already lists three papers, and saving the printer stores all
        // three under its id as P_ID.
        assertEquals(3, ((ListView) _a.findViewById(R.id.lv_papres)).getCount());
        type(R.id.ed_address, "127.0.0.1:9100");
        tap(R.id.iv_save);
        // Without a name the save is refused in a dialog, not a toast, and nothing is stored.
        assertEquals("Значение не указано!", message());
        assertTrue(ORMHelper.loadAll(Printer.class).isEmpty());

        type(R.id.ed_name, "Склад");
        type(R.id.ed_dpi, "300");
        type(R.id.ed_max_witdh, "80");
        tap(R.id.iv_save);
        assertEquals("Склад", ((TextView) row(0, 0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("127.0.0.1:9100", ((TextView) row(0, 0).findViewById(android.R.id.text2)).getText().toString());
        Printer p = stored("127.0.0.1:9100");
        assertEquals("Склад", p.name());
        assertEquals(300, p.dpi());
        assertEquals(3, p.getAllowedPapers().size());
        assertEquals(3, ORMHelper.loadAll(Paper.class, U.pair("P_ID", p.id())).size());

        tap(R.id.iv_add);
        type(R.id.ed_name, "Второй");
        type(R.id.ed_address, "127.0.0.1:9100");
        tap(R.id.iv_save);
        // A second printer at the same address is refused with a toast, and the stored count stays
        // at one.
        assertEquals("Принтер с таким адресом уже существует", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ORMHelper.loadAll(Printer.class).size());
    }

    @Test
    public void editAndDeletePrinter() throws Exception {
        editStored();
        assertEquals("Склад", text(R.id.ed_name));
        assertEquals("203", text(R.id.ed_dpi));
        type(R.id.ed_name, "Магазин");
        tap(R.id.iv_save);
        // Saving an edited printer updates its row rather than adding a new one.
        assertEquals(1, ((ListView) row(0, 0).getParent()).getCount());
        assertEquals("Магазин", ((TextView) row(0, 0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Магазин", stored("127.0.0.1:9100").name());
        assertEquals(1, ORMHelper.loadAll(Printer.class).size());

        tap(row(0, 0));
        // Deleting a printer removes its papers as well.
        choose(1);
        assertEquals(0, ((ListView) ((ViewGroup) _a.findViewById(R.id.v_content)).getChildAt(0)).getCount());
        assertTrue(ORMHelper.loadAll(Printer.class).isEmpty());
        assertTrue(ORMHelper.loadAll(Paper.class).isEmpty());
    }

    private String check(String address) throws Exception {
        type(R.id.ed_address, address);
        tap(R.id.iv_custom);
        // While the check runs, the dialog shows the checking message. This loop polls up to 250
        // times at 20 ms, 5 s in all, idling the looper so the result posted back can replace that
        // message.
        for (int i = 0; i < 250 && message().equals("Проверка соединения"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is enabled once the check has finished, and the message read after
        // dismissing comes from the same dialog.
        assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        d.dismiss();
        return message();
    }

    @Test
    public void checkConnection() throws Exception {
        start();
        tap(R.id.iv_add);
        try (TcpPrinter printer = new TcpPrinter(0)) {
            // A listening TcpPrinter is reachable and port 1 on loopback is not; a MAC address
            // goes through Bluetooth, which the test environment reports as reachable.
            assertEquals("Устройство доступно", check(printer.address()));
        }
        assertEquals("Нет доступа к устройству", check("127.0.0.1:1"));
        assertEquals("Устройство доступно", check("00:11:22:33:44:55"));

        // Resetting the dialogs lets the null check prove that an empty address only gives a toast
        // and opens no dialog.
        ShadowAlertDialog.reset();
        type(R.id.ed_address, "");
        tap(R.id.iv_custom);
        assertEquals("Адрес не задан", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pickBluetoothDevice() throws Exception {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(d).setName("K319 касса");
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(d);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        start();
        tap(R.id.iv_add);
        TextView address = _a.findViewById(R.id.ed_address);
        float x = address.getRight() - 1;
        // A touch released one pixel inside the right edge of the address field opens a dialog of
        // bonded devices.
        assertTrue(address.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0)));
        ShadowLooper.idleMainLooper();
        ListView devices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The row is built straight from the adapter, so the dialog's list does not need to be
        // laid out.
        View item = devices.getAdapter().getView(0, null, devices);
        assertEquals("K319 касса", ((TextView) item.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) item.findViewById(android.R.id.text2)).getText().toString());
        choose(0);
        assertEquals("00:11:22:33:44:55", address.getText().toString());
        type(R.id.ed_name, "Касса");
        tap(R.id.iv_save);
        assertEquals("Касса", stored("00:11:22:33:44:55").name());
    }

    private void openPaper(int i, int item) {
        tap(row(R.id.lv_papres, i));
        choose(item);
    }

    @Test
    public void papersOfPrinter() throws Exception {
        Printer p = editStored();
        type(R.id.ed_max_witdh, "");
        tap(R.id.iv_p_add);
        assertEquals("Неверно указана максимальная ширина бумаги", ShadowToast.getTextOfLatestToast());
        type(R.id.ed_max_witdh, "0");
        // Toasts are reset so that the second assertion sees a new toast rather than the first
        // one.
        ShadowToast.reset();
        tap(R.id.iv_p_add);
        assertEquals("Неверно указана максимальная ширина бумаги", ShadowToast.getTextOfLatestToast());

        type(R.id.ed_max_witdh, "80");
        // A new paper starts with the printer's maximum width, 80.
        tap(R.id.iv_p_add);
        assertEquals("80", text(R.id.ed_p_width));
        type(R.id.ed_p_height, "30");
        tap(R.id.iv_save);
        assertEquals(4, ((ListView) _a.findViewById(R.id.lv_papres)).getCount());
        // The name is built from the type, width and height: a label 80 wide and 30 high.
        assertEquals("Этикетка 80x30 мм", ((TextView) row(R.id.lv_papres, 3)).getText().toString());

        openPaper(3, 0);
        assertEquals("30", text(R.id.ed_p_height));
        type(R.id.ed_p_height, "35");
        tap(R.id.iv_save);
        assertEquals("Этикетка 80x35 мм", ((TextView) row(R.id.lv_papres, 3)).getText().toString());

        // Item 1 deletes the second paper, so the count drops to three and the 80x35 label moves
        // from index 3 to 2, which is why index 2 is made the default next.
        openPaper(1, 1);
        assertEquals(3, ((ListView) _a.findViewById(R.id.lv_papres)).getCount());

        openPaper(2, 2);
        // The default paper's row is bold, and exactly one stored paper is the default: the one
        // that was picked.
        assertEquals(Typeface.BOLD, ((TextView) row(R.id.lv_papres, 2)).getTypeface().getStyle());
        assertNotEquals(Typeface.BOLD, ((TextView) row(R.id.lv_papres, 0)).getTypeface().getStyle());
        List<Paper> papers = ORMHelper.loadAll(Paper.class, U.pair("P_ID", p.id()));
        assertEquals(3, papers.size());
        int defaults = 0;
        for (Paper paper : papers) {
            if (paper.isDefault()) {
                defaults++;
                assertEquals("Этикетка 80x35 мм", paper.name());
            }
        }
        assertEquals(1, defaults);
    }

    @Test
    public void paperEditorRules() throws Exception {
        editStored();
        tap(R.id.iv_p_add);
        // Choosing receipt hides the height group, since only labels have a height.
        _a.findViewById(R.id.rb_recipie).performClick();
        assertEquals(View.GONE, _a.findViewById(R.id.v_height).getVisibility());
        _a.findViewById(R.id.rb_label).performClick();
        assertEquals(View.VISIBLE, _a.findViewById(R.id.v_height).getVisibility());

        // The printer is 58 mm wide, so a width of 0 and a width of 59 both get the width message.
        type(R.id.ed_p_width, "0");
        tap(R.id.iv_save);
        assertEquals("Ширина бумаги не может быть больше ширины принтера", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(R.id.ed_p_width, "59");
        tap(R.id.iv_save);
        assertEquals("Ширина бумаги не может быть больше ширины принтера", ShadowToast.getTextOfLatestToast());
        type(R.id.ed_p_width, "58");
        type(R.id.ed_p_height, "0");
        tap(R.id.iv_save);
        assertEquals("Высота этикетки должна быть больше 0", ShadowToast.getTextOfLatestToast());
        type(R.id.ed_p_height, "40");
        tap(R.id.iv_save);
        // A 58x40 paper already exists among the default papers, so the same size is refused.
        assertEquals("Бумага с такими размерами уже существует", ShadowToast.getTextOfLatestToast());

        type(R.id.ed_p_height, "30");
        type(R.id.ed_shift_x, "12");
        // The shifts are stored as the left and top margins, and a negative value is accepted.
        type(R.id.ed_shift_y, "-4");
        tap(R.id.iv_save);
        assertEquals(4, ((ListView) _a.findViewById(R.id.lv_papres)).getCount());
        OrmReset.reset();
        Paper saved = null;
        for (Paper paper : stored("127.0.0.1:9100").getAllowedPapers()) {
            if (paper.name().equals("Этикетка 58x30 мм")) {
                saved = paper;
            }
        }
        assertEquals(12, saved.margins().left);
        assertEquals(-4, saved.margins().top);
    }
}
