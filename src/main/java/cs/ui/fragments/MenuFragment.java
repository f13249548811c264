/*
 * Abstract fragment that builds a vertically scrolling column of button-styled TextViews, one for
 * each id in _ids. Each id serves as both the string resource for the label and the view id. Every
 * click goes to onClick, which subclasses override to branch on v.getId(). setMenuItems replaces
 * the ids and rebuilds at once when the view exists. clearMenu and addMenuItem change only the
 * ids, so their effect shows at the next setupUI call.
 */
package cs.ui.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cs.uilibrary.R;

import gnu.trove.TIntCollection;
import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

public abstract class MenuFragment extends BaseFragment implements View.OnClickListener {
    private TIntList _ids = new TIntArrayList();

    protected LinearLayout _holder;

    protected void setMenuItems(int... items) {
        _ids.clear();
        _ids.addAll(items);
        setupUI();
    }

    protected void clearMenu() {
        _ids.clear();
    }

    protected void addMenuItem(int item) {
        _ids.add(item);
    }

    protected void setMenuItems(TIntCollection items) {
        _ids.clear();
        _ids.addAll(items);
        setupUI();
    }

    /**
     * Does nothing before onCreateView; onViewCreated calls this again once the holder exists.
     */
    private void setupUI() {
        if (_holder != null) {
            // Converts 12dp to pixels for padding and the gap between buttons. At density 2.0 this
            // gives 24 px.
            final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, getContext().getResources().getDisplayMetrics());

            // Clearing first stops a rebuild from adding duplicate buttons.
            _holder.removeAllViews();
            _ids.forEach(new TIntProcedure() {
                @Override
                public boolean execute(int value) {
                    TextView tv = new TextView(getContext());
                    tv.setGravity(Gravity.CENTER_HORIZONTAL);
                    tv.setBackgroundResource(R.drawable.blue_button);
                    // setText(int) treats the value as a string resource id, so an id that is not
                    // a string resource throws Resources.NotFoundException.
                    tv.setText(value);
                    tv.setId(value);
                    tv.setOnClickListener(MenuFragment.this);
                    tv.setTextSize(16f);
                    tv.setPadding(padding, padding, padding, padding);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = padding;
                    _holder.addView(tv, lp);
                    // Returning true keeps the iteration going over every id.
                    return true;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The holder and its ScrollView are created once per fragment instance and then reused.
        if (_holder == null) {
            ScrollView sv = new ScrollView(getContext());
            _holder = new LinearLayout(getContext());
            _holder.setOrientation(LinearLayout.VERTICAL);
            sv.addView(_holder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        return (View) _holder.getParent();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupUI();
    }
}
