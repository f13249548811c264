/*
 * Base for editor fragments that hold a value of type T. The title bar's save button calls save,
 * which runs doSave. Only if doSave returns true does save notify the listener and pop the back
 * stack to leave the editor.
 */
package cs.ui.fragments;

import android.view.View;

import cs.uilibrary.R;

public class BaseEditor<T> extends BaseFragment {
    private T _value;
    private OnSaveListener<T> _listener;

    protected T getValue() {
        return _value;
    }

    protected void setListener(OnSaveListener<T> listener) {
        _listener = listener;
    }

    protected OnSaveListener<T> getListener() {
        return _listener;
    }

    protected void setValue(T value) {
        _value = value;
    }

    protected void save() {
        if (doSave(_value)) {
            if (_listener != null) {
                _listener.onSaved(_value);
            }
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Subclasses override this to store the value. Returning false keeps the editor open and skips
     * the listener.
     */
    protected boolean doSave(T value) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        setupButtons(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        }, R.id.iv_save);
    }

    public interface OnSaveListener<T> {
        void onSaved(T value);
    }
}
