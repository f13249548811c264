/*
 * Checks the U dialog helpers under Robolectric. Confirm should run the yes action or the no
 * action according to the button pressed, and notify should run its action on the positive button.
 * The test records the actions in one list, so the order and absence of calls are both checked.
 */
package cs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UTest {
    /**
     * Clicks a button on the most recently shown dialog, then drains the main looper so click
     * handlers posted by the dialog run before the caller asserts.
     */
    private static AlertDialog press(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return d;
    }

    @Test
    public void confirmRunsYesOrNoAndNotifyRunsOk() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> ran = new ArrayList<>();
        U.confirm(a, "Удалить?", () -> ran.add("yes"), () -> ran.add("no"));
        AlertDialog d = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Удалить?", shadowOf(d).getMessage().toString());
        assertEquals("Да", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Нет", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        U.confirm(a, "Удалить?", () -> ran.add("yes"), () -> ran.add("no"));
        press(AlertDialog.BUTTON_NEGATIVE);
        // This confirm has no "no" action, so pressing the negative button must add nothing to the
        // list.
        U.confirm(a, "Без ответа", () -> ran.add("yes"));
        press(AlertDialog.BUTTON_NEGATIVE);
        // The first dialog's positive button gave "yes", the second's negative button gave "no",
        // and the third added nothing.
        assertEquals(List.of("yes", "no"), ran);

        U.notify(a, "Готово", () -> ran.add("ok"));
        d = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Готово", shadowOf(d).getMessage().toString());
        assertEquals(List.of("yes", "no", "ok"), ran);
    }
}
