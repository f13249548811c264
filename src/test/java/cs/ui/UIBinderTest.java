/*
 * Tests UIBinder on annotated plain classes. buildUI should create a label and an editor for each
 * bound field in UIOrder order, bind should show field values in views that already exist, and
 * obtain should validate every view before writing any value back. Root records the UIView
 * callbacks, and Counter counts UIFieldHelper calls to show when each one runs.
 */
package cs.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cs.ui.annotations.BindTo;
import cs.ui.annotations.UIFieldHelper;
import cs.ui.annotations.UIValueGetter;
import cs.ui.annotations.Validator;
import cs.ui.widgets.DialogSpinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class UIBinderTest {
    /**
     * Non-zero view ids, because ui = 0 binds to the root view itself.
     */
    static final int NAME = 1001, COUNT = 1002, LEVEL = 1003, ACTIVE = 1004, PRICE = 1005;
    static final int WHEN = 1006, HIDDEN = 1007, UP = 1008, CODE = 1009;

    /**
     * price has no UIOrder, so it keeps the default 0 and is placed first.
     */
    public static class Form {
        @BindTo(ui = NAME, required = true, title = "Имя", UIOrder = 1)
        String name = "Иван";
        @BindTo(ui = COUNT, UIOrder = 2, format = "%05d")
        int count = 42;
        @BindTo(ui = LEVEL, UIOrder = 3, choice = "низкий;средний;высокий")
        int level = 2;
        @BindTo(ui = ACTIVE, UIOrder = 4, title = "Активен")
        boolean active = true;
        @BindTo(ui = PRICE, format = "DECIMAL:#0.00")
        double price = 3.14159;
    }

    /**
     * Wrapper types and a long choice field check that obtain converts values to each field's
     * declared type.
     */
    public static class Boxed {
        @BindTo(ui = COUNT)
        Integer count = 1;
        @BindTo(ui = ACTIVE)
        Boolean active = false;
        @BindTo(ui = LEVEL, choice = "низкий;средний;высокий")
        long level;
    }

    public static class Titled {
        @BindTo(ui = 0)
        String title = "до";
    }

    public static class Upper implements UIValueGetter {
        @Override
        public Object getValueOf(Object data, Object value) {
            return value.toString().toUpperCase();
        }
    }

    public static class Shown {
        @BindTo(ui = WHEN, format = "DF:yyyy-MM-dd")
        long when = new GregorianCalendar(2026, 11, 17).getTimeInMillis();
        /**
         * hidden holds the ignore value "0", so its view is expected to show an empty string.
         */
        @BindTo(ui = HIDDEN, ignore = "0")
        int hidden;
        @BindTo(ui = UP, getValue = Upper.class)
        String up = "abc";
    }

    public static class NotX implements Validator {
        @Override
        public boolean isCorrect(String value, Field field, Context context, Object owner) {
            return !"x".equals(value);
        }
    }

    /**
     * A static counter, reset before use, shows whether onSet ran.
     */
    public static class Counter implements UIFieldHelper {
        static int calls;

        @Override
        public void onSet(Object data, Field field) {
            calls++;
        }
    }

    public static class Custom {
        @BindTo(ui = CODE, validate = NotX.class, onSet = Counter.class)
        String code = "a";
    }

    /**
     * Records the object passed to onBound and onObtain, so the test can check when each callback
     * is made.
     */
    static class Root extends LinearLayout implements UIView {
        Object bound, obtained;

        Root(Context c) {
            super(c);
        }

        @Override
        public void onBound(Object data) {
            bound = data;
        }

        @Override
        public void onObtain(Object data) {
            obtained = data;
        }
    }

    private Activity _a;

    @Before
    public void setUp() {
        _a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Setting the layout as the content view first puts the built views in the activity's window,
     * where the focus check can see them.
     */
    private LinearLayout form(Object data) {
        LinearLayout ll = new LinearLayout(_a);
        ll.setOrientation(LinearLayout.VERTICAL);
        _a.setContentView(ll);
        UIBinder.buildUI(data, ll);
        return ll;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void buildUIMakesEditorsInOrder() {
        LinearLayout ll = form(new Form());
        // Four fields each add a label and an editor, giving 8 views, while the Switch shows its
        // title itself, giving 9 views in all.
        assertEquals(9, ll.getChildCount());
        // A field without a title is labelled by its field name.
        assertEquals("price", ((TextView) ll.getChildAt(0)).getText().toString());
        assertEquals(PRICE, ll.getChildAt(1).getId());
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, ((EditText) ll.getChildAt(1)).getInputType());
        assertEquals("Имя", ((TextView) ll.getChildAt(2)).getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) ll.getChildAt(3)).getInputType());
        assertEquals(COUNT, ll.getChildAt(5).getId());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) ll.getChildAt(5)).getInputType());
        assertTrue(ll.getChildAt(7) instanceof DialogSpinner);
        assertEquals(3, ((DialogSpinner) ll.getChildAt(7)).getAdapter().getCount());
        assertTrue(ll.getChildAt(8) instanceof Switch);
        assertEquals("Активен", ((Switch) ll.getChildAt(8)).getText().toString());

        // "DECIMAL:#0.00" rounds 3.14159 to "3.14", "%05d" pads 42 to "00042", and level 2 selects
        // the third choice.
        assertEquals("3.14", text(ll, PRICE));
        assertEquals("Иван", text(ll, NAME));
        assertEquals("00042", text(ll, COUNT));
        assertEquals("высокий", text(ll, LEVEL));
        assertTrue(((Switch) ll.findViewById(ACTIVE)).isChecked());
    }

    @Test
    public void bindFormatsDatesIgnoresAndAsksGetter() {
        LinearLayout ll = new LinearLayout(_a);
        for (int id : new int[] {WHEN, HIDDEN, UP}) {
            TextView tv = new TextView(_a);
            tv.setId(id);
            tv.setText("old");
            ll.addView(tv);
        }
        UIBinder.bind(new Shown(), ll);
        assertEquals("2026-12-17", text(ll, WHEN));
        assertEquals("", text(ll, HIDDEN));
        assertEquals("ABC", text(ll, UP));
    }

    @Test
    public void obtainChecksThenWritesBack() {
        Form f = new Form();
        LinearLayout ll = form(f);
        ((TextView) ll.findViewById(NAME)).setText(" ");
        ((TextView) ll.findViewById(COUNT)).setText("7");
        assertFalse(UIBinder.obtain(ll, f));
        ShadowLooper.idleMainLooper();
        assertEquals("Значение не указано!", shadowMessage());
        // The required name is blank, so obtain fails, shows the message and focuses that view,
        // and count stays 42 even though "7" was typed.
        assertEquals(42, f.count);
        assertTrue(ll.findViewById(NAME).isFocused());

        ((TextView) ll.findViewById(NAME)).setText("Пётр");
        ((DialogSpinner) ll.findViewById(LEVEL)).setSelection(0);
        ((Switch) ll.findViewById(ACTIVE)).setChecked(false);
        ((TextView) ll.findViewById(PRICE)).setText("2,5");
        assertTrue(UIBinder.obtain(ll, f));
        assertEquals("Пётр", f.name);
        assertEquals(7, f.count);
        // The selected position is written to the int field, so selection 0 gives level 0.
        assertEquals(0, f.level);
        assertFalse(f.active);
        // The decimal field accepts a comma, reading "2,5" as 2.5.
        assertEquals(2.5, f.price, 0);
    }

    @Test
    public void obtainReadsBoxedChoiceAndRootFields() {
        Boxed b = new Boxed();
        LinearLayout ll = form(b);
        ((TextView) ll.findViewById(COUNT)).setText("5");
        ((Switch) ll.findViewById(ACTIVE)).setChecked(true);
        ((DialogSpinner) ll.findViewById(LEVEL)).setSelection(2);
        assertTrue(UIBinder.obtain(ll, b));
        assertEquals(Integer.valueOf(5), b.count);
        assertTrue(b.active);
        // The selected position is converted to the long field, so selection 2 gives level 2.
        assertEquals(2, b.level);

        Titled t = new Titled();
        EditText root = new EditText(_a);
        // With ui = 0 the root EditText itself shows and supplies the value.
        UIBinder.bind(t, root);
        assertEquals("до", root.getText().toString());
        root.setText("после");
        assertTrue(UIBinder.obtain(root, t));
        assertEquals("после", t.title);
    }

    private static String shadowMessage() {
        return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void customValidatorHelperAndUIView() {
        Custom c = new Custom();
        Root root = new Root(_a);
        EditText code = new EditText(_a);
        code.setId(CODE);
        root.addView(code);
        UIBinder.bind(c, root);
        assertSame(c, root.bound);
        assertEquals("a", code.getText().toString());

        Counter.calls = 0;
        code.setText("x");
        assertFalse(UIBinder.obtain(root, c));
        assertEquals("a", c.code);
        // NotX rejects "x", so obtain fails with the field unchanged and neither onSet nor
        // onObtain runs.
        assertEquals(0, Counter.calls);
        assertNull(root.obtained);
        code.setText("y");
        assertTrue(UIBinder.obtain(root, c));
        assertEquals("y", c.code);
        assertEquals(1, Counter.calls);
        // An accepted value is written, after which onSet runs once and onObtain receives the data
        // object.
        assertSame(c, root.obtained);
    }
}
