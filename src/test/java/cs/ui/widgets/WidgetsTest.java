/*
 * Exercises three widgets under Robolectric: UIRecyclerAdapter's striped rows and selection,
 * DialogSpinner's choice through an AlertDialog with its disabled look and right-hand "more" icon,
 * and PinPad's digit, clear and reset keys. Each listener appends to _heard or to a local list, so
 * the assertions compare the exact order of callbacks. Robolectric's shadows give the resource id
 * a drawable came from, so backgrounds and icons are checked by resource rather than by pixels.
 */
package cs.ui.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cs.ui.UIRecyclerAdapter;
import cs.uilibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity _a;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Integer> _heard = new ArrayList<>();

    @Before
    public void setUp() {
        _a = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * The cast holds for every row: row 1 also has a ColorDrawable, with color 0.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void recyclerAdapterRowsAndSelection() {
        RecyclerView rv = new RecyclerView(_a);
        rv.setLayoutManager(new LinearLayoutManager(_a));
        UIRecyclerAdapter adapter = new UIRecyclerAdapter(_a, Arrays.asList("a", "b", "c"));
        rv.setAdapter(adapter);
        _a.setContentView(rv);
        // Idling the main looper lets the RecyclerView lay out and create its child rows before
        // they are read.
        ShadowLooper.idleMainLooper();
        int odd = _a.getResources().getColor(R.color.odd_color);
        int selected = _a.getResources().getColor(R.color.selected_color);
        assertEquals("a", ((TextView) rv.getChildAt(0)).getText().toString());
        // Positions 0 and 2 take odd_color and position 1 a zero color, so striping goes by even
        // index.
        assertEquals(odd, color(rv.getChildAt(0)));
        assertEquals(0, color(rv.getChildAt(1)));
        assertEquals(odd, color(rv.getChildAt(2)));

        adapter.setOnItemClickListener((parent, view, position, id) -> _heard.add(position));
        // Turning selection on selects position 0 at once and reports it to the click listener,
        // hence [0] in _heard.
        adapter.setSelectable(true);
        ShadowLooper.idleMainLooper();
        assertEquals("a", adapter.getSelectedItem());
        assertEquals(List.of(0), _heard);
        assertEquals(selected, color(rv.getChildAt(0)));

        // A click on an unselected row only selects it; the listener hears a row only when the
        // already selected row is clicked again, which gives [0, 1].
        rv.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("b", adapter.getSelectedItem());
        assertEquals(selected, color(rv.getChildAt(1)));
        assertEquals(List.of(0), _heard);
        rv.getChildAt(1).performClick();
        assertEquals(List.of(0, 1), _heard);

        // Removing the selected "b" and refreshing reports -1 at once, before the looper runs;
        // afterwards the selection is back on "a" and two rows remain.
        adapter.remove("b");
        adapter.refresh();
        assertEquals(List.of(0, 1, -1), _heard);
        ShadowLooper.idleMainLooper();
        assertEquals("a", adapter.getSelectedItem());
        assertEquals(2, rv.getChildCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dialogSpinnerSelectsFromItsDialog() {
        DialogSpinner ds = new DialogSpinner(_a);
        ds.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> p, View v, int position, long id) {
                _heard.add(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> p) {
            }
        });
        ds.setAdapter(new ArrayAdapter<>(_a, android.R.layout.simple_list_item_1, new String[] {"один", "два", "три"}));
        // Setting an adapter shows and selects its first item, which is why _heard later starts
        // with 0.
        assertEquals("один", ds.getText().toString());
        // The xhdpi qualifier gives density 2, so the spinner's 12 sp text is 24 px.
        assertEquals("12 sp at density 2", 24, ds.getTextSize(), 0.01);
        assertEquals(0, ds.getSelectedItemPosition());
        assertEquals(R.drawable.select, resId(ds.getBackground()));

        assertTrue(ds.performClick());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Clicking item 2 in the dialog closes it and selects "три"; the listener hears 2 after
        // the 0 from setAdapter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("три", ds.getSelectedItem());
        assertEquals(List.of(0, 2), _heard);

        ds.setSelectedItem("два");
        assertEquals(1, ds.getSelectedItemPosition());
        // A value not in the adapter gives position -1, yet the spinner still shows and returns
        // that value.
        ds.setSelectedItem("нет");
        assertEquals(-1, ds.getSelectedItemPosition());
        assertEquals("нет", ds.getSelectedItem());
        assertEquals("нет", ds.getText().toString());

        ds.setEnabled(false);
        assertEquals(R.drawable.select_disabled, resId(ds.getBackground()));

        List<DialogSpinner> more = new ArrayList<>();
        ds.setHasMore(true);
        ds.setOnMoreClickListener(more::add);
        assertEquals(R.drawable.custom_more, resId(ds.getCompoundDrawables()[2]));
        // An exact 300 by 60 px measure puts the touch at x 290 near the right edge, where the
        // "more" drawable sits; a DOWN and an UP there call the listener with the spinner itself.
        ds.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        ds.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 290, 10, 0));
        ds.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 290, 10, 0));
        assertEquals(List.of(ds), more);
    }

    @Test
    public void pinPadKeysClearAndOk() {
        // The pad is put together by hand instead of inflated, so onFinishInflate is called
        // directly once its lbl_pin label and a row of four keys have been added.
        PinPad pad = new PinPad(_a);
        TextView pin = new TextView(_a);
        pin.setId(R.id.lbl_pin);
        pad.addView(pin);
        TableRow row = new TableRow(_a);
        for (String key : new String[] {"1", "2", "C", "X"}) {
            TextView k = new TextView(_a);
            k.setText(key);
            row.addView(k);
        }
        pad.addView(row);
        pad.onFinishInflate();
        List<String> pins = new ArrayList<>();
        pad.setOnPinChangedListener(pins::add);

        // Seven presses alternate 1 and 2; the pin stops at six digits, yet the seventh press
        // still notifies, so pins.get(6) is "121212" and the label shows six stars.
        for (int i = 0; i < 7; i++) {
            row.getChildAt(i % 2).performClick();
        }
        assertEquals("******", pin.getText().toString());
        assertEquals("121212", pins.get(6));
        // C drops the last digit, giving "12121" and five stars.
        row.getChildAt(2).performClick();
        assertEquals("12121", pins.get(7));
        assertEquals("*****", pin.getText().toString());
        // Tapping the label itself changes nothing and sends no notification, so the count stays
        // at 8.
        pin.performClick();
        assertEquals(8, pins.size());
        assertEquals("*****", pin.getText().toString());
        // X clears the whole pin and reports an empty string.
        row.getChildAt(3).performClick();
        assertEquals("", pins.get(8));
        assertEquals("", pin.getText().toString());

        pad.setPinOK();
        assertEquals(R.drawable.ic_ok, resId(pin.getCompoundDrawables()[2]));
    }
}
