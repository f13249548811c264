/*
 * Base for fragments that share the activity's title bar and its v_content container. setupButtons
 * shows only the listed title-bar image buttons and wires them to one listener. showFragment and
 * setFragment swap fragments in v_content. onStop hides the keyboard and all those buttons, so the
 * next fragment starts with a bare title bar.
 */
package cs.ui.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cs.ui.MainActivity;
import cs.uilibrary.R;

public class BaseFragment extends Fragment {
    /**
     * Метод для задания кнопок штатнаого заголовка
     *
     * @param listener Слушатель
     * @param buttons  Идентификаторы кнопок, которые будут показаны
     */
    protected void setupButtons(View.OnClickListener listener, int... buttons) {
        ViewGroup vg = getActivity().findViewById(R.id.v_titlebar);
        if (vg != null) {
            // Index 0 is skipped, so the first title-bar child keeps its state whatever ids are
            // passed. Children that are not ImageViews are also left alone.
            for (int i = 1; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                if (v instanceof ImageView) {
                    boolean shown = false;
                    for (int j = 0; j < buttons.length; j++) {
                        if (v.getId() == buttons[j]) {
                            shown = true;
                            break;
                        }
                    }

                    if (shown) {
                        v.setVisibility(View.VISIBLE);
                        v.setOnClickListener(listener);
                    } else {
                        v.setVisibility(View.GONE);
                        v.setOnClickListener(null);
                    }
                }
            }
        }
    }

    /**
     * Метод для блокирования/разблокирования всех дочерних объектов представления
     *
     * @param v       Корневой объект
     * @param enabled Параметр доступности
     */
    protected void enableViews(View v, boolean enabled) {
        // Only leaf views change state; ViewGroup containers keep their own enabled flag.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                enableViews(vg.getChildAt(i), enabled);
            }
        } else {
            v.setEnabled(enabled);
        }
    }

    protected void showFragment(Fragment f) {
        // The entry is named after the fragment class, and Back returns to the previous fragment.
        getFragmentManager().
                beginTransaction().
                replace(R.id.v_content, f).
                addToBackStack(f.getClass().getName()).
                commit();
    }

    protected void setFragment(Fragment f) {
        FragmentManager fm = getFragmentManager();
        // popBackStackImmediate pops at once, so each pass sees the count drop. The new fragment
        // then sits at the root with no back stack entry.
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }

        fm.beginTransaction().
                replace(R.id.v_content, f).
                commit();
    }

    @Override
    public void onStop() {
        MainActivity.hideKeyboard();
        // With no ids, every button handled by setupButtons is hidden and loses its listener.
        setupButtons(null);
        super.onStop();
    }

    /**
     * Задать и показать нестандартную кнопку в заголовке
     *
     * @param icon - Идентификатор иконки
     * @param l    - Слушатель нажатия
     */
    protected void setCustomButton(int icon, View.OnClickListener l) {
        // getActivity must be non-null here. If iv_custom is not found, the code throws
        // NullPointerException.
        ImageView iv = getActivity().findViewById(R.id.iv_custom);
        iv.setImageResource(icon);
        iv.setVisibility(View.VISIBLE);
        iv.setOnClickListener(l);
    }
}
