package rs.selderix.print;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rs.selderix.print.ui.SettingsActivity;
import rs.rentetix.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void listShown() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        shadowOf(a.getMainLooper()).idle();
        assertEquals("Принтеры этикеток", ((TextView) a.findViewById(R.id.lbl_caption)).getText().toString());
        assertTrue(a.findViewById(R.id.v_content) != null);
        ListView lv = (ListView) ((android.view.ViewGroup) a.findViewById(R.id.v_content)).getChildAt(0);
        assertNotNull(lv);
    }
}
