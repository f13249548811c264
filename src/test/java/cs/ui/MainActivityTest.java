/*
 * Tests MainActivity through Host, which requires the CAMERA permission and records in started
 * whether onNewInstance ran. The tests cover the permission flow, the caption, the side menu, the
 * blinking message icon, fragment switching with back handled by BackHandler, and MenuFragment
 * buttons. host() grants the permission first, so most tests start from a running activity.
 */
package cs.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cs.ui.fragments.MenuFragment;
import cs.uilibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The required permissions are set before super.onCreate, so the check made while the activity
     * is created already sees them.
     */
    public static class Host extends MainActivity {
        boolean started;

        @Override
        protected void onCreate(Bundle saved) {
            setRequiredPermissions(new String[] {Manifest.permission.CAMERA});
            super.onCreate(saved);
        }

        @Override
        protected void onNewInstance() {
            started = true;
        }

        /**
         * Finishing here lets tests detect an exit through isFinishing.
         */
        @Override
        protected void doExit() {
            finish();
        }
    }

    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            return new TextView(getContext());
        }
    }

    /**
     * BackHandler treats false as handled, so back is swallowed until allow is set.
     */
    public static class Keeper extends Page implements BackHandler {
        boolean allow;

        @Override
        public boolean onBackPressed() {
            return allow;
        }
    }

    /**
     * Two strings should give two buttons whose ids are the string resource ids; onClick records
     * the id of the button clicked.
     */
    public static class Menu extends MenuFragment {
        int clicked;

        @Override
        public void onCreate(Bundle saved) {
            super.onCreate(saved);
            setMenuItems(R.string.yes, R.string.no);
        }

        @Override
        public void onClick(View v) {
            clicked = v.getId();
        }
    }

    /**
     * Idling the looper runs work posted during startup before the test inspects the activity.
     */
    private static Host host() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host h = Robolectric.buildActivity(Host.class).setup().get();
        ShadowLooper.idleMainLooper();
        return h;
    }

    @Test
    public void permissionFlow() {
        assertTrue(host().started);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With CAMERA denied, startup stops before onNewInstance.
        Host h = Robolectric.buildActivity(Host.class).setup().get();
        assertFalse(h.started);
        // A granted result for request code 1000 completes the start that was held back.
        h.onRequestPermissionsResult(1000, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(h.started);
        h = Robolectric.buildActivity(Host.class).setup().get();
        h.onRequestPermissionsResult(1000, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(h.started);
        // A denied result neither starts the activity nor leaves it running; it ends in doExit.
        assertTrue(h.isFinishing());
    }

    @Test
    public void captionSideMenuAndBlinkingMessages() {
        Host h = host();
        h.setTitle("Заголовок");
        assertEquals("Заголовок", ((TextView) h.findViewById(R.id.lbl_caption)).getText().toString());

        List<Integer> clicked = new ArrayList<>();
        h.addSideMenuItems(0, v -> clicked.add(v.getId()), R.string.yes, R.string.no);
        LinearLayout menu = h.findViewById(R.id.v_side_menu);
        // After the two items are added the menu holds 4 children, and "Нет" is at index 2.
        assertEquals(4, menu.getChildCount());
        assertEquals("Нет", ((TextView) menu.getChildAt(2)).getText().toString());
        h.findViewById(R.id.iv_back).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The opened menu takes three quarters of the screen width, for example 360 pixels on a
        // 480-pixel screen.
        assertEquals((int) (h.getResources().getDisplayMetrics().widthPixels * 0.75f), menu.getLayoutParams().width);
        menu.getChildAt(2).performClick();
        assertEquals(List.of(R.string.no), clicked);
        // A touch-up event at (300, 300) closes the open menu.
        h.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 300, 0));
        assertEquals(View.GONE, menu.getVisibility());

        View msg = h.findViewById(R.id.iv_msg);
        assertEquals(View.GONE, msg.getVisibility());
        h.startMsgNotification();
        assertEquals(View.VISIBLE, msg.getVisibility());
        // The icon alternates every 300 ms, so it becomes invisible after the first step and
        // visible again after the second.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, msg.getVisibility());
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertTrue(msg.performClick());
        assertEquals(View.GONE, msg.getVisibility());
        shadowOf(h.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the click hides the icon, a further second passes with no toggling, which shows
        // the blinking stopped.
        assertEquals(View.GONE, msg.getVisibility());
    }

    @Test
    public void fragmentsAndBackThroughBackHandler() {
        Host h = host();
        h.setFragment(new Page());
        Keeper keeper = new Keeper();
        h.showFragment(keeper);
        ShadowLooper.idleMainLooper();
        // showFragment pushes a back stack entry, while setFragment does not.
        assertEquals(1, h.getSupportFragmentManager().getBackStackEntryCount());
        h.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Keeper returned false, so the first back press leaves it shown.
        assertTrue(keeper.isVisible());
        keeper.allow = true;
        h.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, h.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(keeper.isAdded());

        h.showFragment(new Page());
        h.showFragment(new Page());
        ShadowLooper.idleMainLooper();
        h.setFragment(new Page());
        ShadowLooper.idleMainLooper();
        // setFragment clears the two entries pushed by showFragment.
        assertEquals(0, h.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(h.isFinishing());
        h.onBackPressed();
        // Back with an empty stack finishes the activity.
        assertTrue(h.isFinishing());
    }

    @Test
    public void menuFragmentMakesOneButtonPerString() {
        Host h = host();
        Menu menu = new Menu();
        h.setFragment(menu);
        ShadowLooper.idleMainLooper();
        // The buttons sit in the first child of the fragment's root view.
        ViewGroup holder = (ViewGroup) ((ViewGroup) menu.getView()).getChildAt(0);
        assertEquals(2, holder.getChildCount());
        TextView no = (TextView) holder.getChildAt(1);
        assertEquals(R.string.no, no.getId());
        assertEquals("Нет", no.getText().toString());
        assertEquals("Да", ((TextView) holder.getChildAt(0)).getText().toString());
        assertEquals(R.drawable.blue_button, shadowOf(no.getBackground()).getCreatedFromResId());
        no.performClick();
        assertEquals(R.string.no, menu.clicked);
    }
}
