/*
 * Checks that JSONUIBuilder turns a JSON array of field specs into views in a LinearLayout, fills
 * them from a JSON object, and reads them back through obtain with validation. A spec with a title
 * adds a label before its editor, so the five specs give seven children: a label and an editor
 * each for login and password, bare editors for age and rate, and only a label for the unknown
 * type. obtain stops at the first refused field, shows a toast and moves focus to that field. On
 * success the object holds each bound value with its type.
 */
package cs.ui.json;

import static org.junit.Assert.*;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JSONUIBuilderTest {
    /**
     * Keys are unquoted and strings are single-quoted, which the org.json parser accepts.
     */
    private static final String UI = "[{title:'Логин', bindTo:'login', required:true, minLength:3, maxLength:5},"
            + "{title:'Пароль', type:'password', bindTo:'pass'},"
            + "{bindTo:'age', type:'number', default:'18'},"
            + "{bindTo:'rate', type:'decimal'},"
            + "{title:'Только заголовок', type:'unknown'}]";

    /**
     * EditText extends TextView, so this reads labels and editors alike.
     */
    private static String text(LinearLayout ll, int i) {
        return ((TextView) ll.getChildAt(i)).getText().toString();
    }

    @Test
    public void buildSetValuesAndObtainWithChecks() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout ll = new LinearLayout(a);
        a.setContentView(ll);
        JSONUIBuilder.build(new JSONArray(UI), new JSONObject("{login:'ivan'}"), ll);
        assertEquals(7, ll.getChildCount());
        assertEquals("Логин", text(ll, 0));
        assertEquals("ivan", text(ll, 1));
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, ((EditText) ll.getChildAt(3)).getInputType());
        assertEquals("18", text(ll, 4));
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, ((EditText) ll.getChildAt(5)).getInputType());
        assertEquals("Только заголовок", text(ll, 6));

        // setUIValues changes only the fields named in the object, and the decimal field keeps the
        // text "3,5" exactly as given.
        JSONUIBuilder.setUIValues(ll, new JSONObject("{pass:'secret', rate:'3,5'}"));
        assertEquals("secret", text(ll, 3));
        assertEquals("3,5", text(ll, 5));

        EditText login = (EditText) ll.getChildAt(1);
        JSONObject value = new JSONObject();
        String[][] refused = {{"", "Значение не указано!"}, {"iv", "Значение короче 3 символов"},
                {"ivanov", "Значение длиннее 5 символов"}};
        for (String[] r : refused) {
            // Focus is moved away first, so the focus check proves that obtain moved it back to
            // the refused login field.
            ll.getChildAt(3).requestFocus();
            login.setText(r[0]);
            assertFalse(JSONUIBuilder.obtain(ll, value));
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertTrue(login.isFocused());
        }
        login.setText("ivan");
        ((EditText) ll.getChildAt(4)).setText("4.2");
        // Age is a number field, so "4.2" is refused and age takes the focus.
        assertFalse(JSONUIBuilder.obtain(ll, value));
        assertTrue(ll.getChildAt(4).isFocused());
        ((EditText) ll.getChildAt(4)).setText("20");
        ((EditText) ll.getChildAt(5)).setText("x");
        assertFalse(JSONUIBuilder.obtain(ll, value));
        assertTrue(ll.getChildAt(5).isFocused());

        ((EditText) ll.getChildAt(5)).setText("3,5");
        // The decimal field accepts a comma, so "3,5" is stored as the double 3.5, while age comes
        // back as the Long 20.
        assertTrue(JSONUIBuilder.obtain(ll, value));
        assertEquals("ivan", value.getString("login"));
        assertEquals("secret", value.getString("pass"));
        assertEquals(20L, value.get("age"));
        assertEquals(3.5, value.getDouble("rate"), 0);
    }
}
