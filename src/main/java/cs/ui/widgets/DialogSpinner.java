/*
 * Makes a TextView behave as a spinner: a tap opens an AlertDialog list built from a ListAdapter,
 * and choosing a non-null item closes the dialog and shows that item's text. The selection is held
 * as an adapter index plus an object, so a value that is not in the adapter can still be shown
 * while the index is -1. setSelection calls the item selected listener on every call. Touches are
 * handled directly: a tap in the rightmost 32 px goes to the more listener, and other taps become
 * a click or long click by how long the press lasted.
 */
package cs.ui.widgets;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import cs.uilibrary.R;

public class DialogSpinner extends TextView implements AdapterView.OnItemClickListener, DialogInterface.OnShowListener
{
	private ListAdapter						_adapter;	// The adapter
	private AlertDialog						_dialog;	// The selection dialog
	private OnMoreClickListener				_ml;		// The more clicked listener
	private AdapterView.OnItemSelectedListener	_l;			// The item selected listener
	/**
	 * -1 means no adapter item is selected.
	 */
	private int								_selectedIndex	= -1;	// The selected index
	private Object							_selectedObject;			// The selected object
	/**
	 * Position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
	 */
	private PointF							_click			= new PointF();
	private boolean							_hasMore;							// Flag to indicate that the spinner has more clicked listener
	/**
	 * Time of the last ACTION_DOWN, used to tell a short press from a long one.
	 */
	private long							_downTime;

	public DialogSpinner(Context context)
	{
		super(context);
		setupUI();
	}

	public DialogSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupUI();
	}

	public DialogSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupUI();
	}

	private void setupUI()
	{
		// A horizontally centred gravity is kept. Otherwise the text is aligned to the end.
		if ((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL)
			setGravity(Gravity.END);
		
		// 12sp is turned into pixels so the text follows the user's font scale.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getContext().getResources().getDisplayMetrics()));
		setBackgroundResource(R.drawable.select);
		
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// There is no dialog until setAdapter is given a non-null adapter.
				if (_dialog != null)
					_dialog.show();
			}
		});
	}

	/**
	 * Replaces the background set in setupUI so the disabled state can be seen.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		
		if (enabled)
			setBackgroundResource(R.drawable.select);
		else
			setBackgroundResource(R.drawable.select_disabled);
	}
	/**
	 * 
	 * @param index
	 *            <b>index</b> of the selected item
	 */
	public void setSelection(int index)
	{
		// The finally block also runs after the early return, so the listener gets the requested
		// index even when it is -1 or out of range, with a null parent and the id equal to the
		// position.
		try
		{
			if (_adapter == null || index < 0 || index >= _adapter.getCount())
			{
				_selectedIndex = -1;
				_selectedObject = null;
				setText(null);
				return;
			}
			
			_selectedIndex = index;
			_selectedObject = _adapter.getItem(_selectedIndex);
			if (_selectedObject != null)
				setText(_selectedObject.toString());
			else
				setText(null);
		}
		finally
		{
			if (getOnItemSelectedListener() != null)
				getOnItemSelectedListener().onItemSelected(null, this, index, index);
			postInvalidate();
		}
	}

	public void setAdapter(ListAdapter adapter)
	{
		_adapter = adapter;
		// A new dialog is made for each adapter; a null adapter leaves none, so taps do nothing.
		_dialog = null;
		
		if (_adapter == null)
			return;
		
		// An existing selection is kept; on a fresh spinner, a three-item adapter selects index 0
		// and notifies the listener.
		if (_selectedIndex == -1 && _adapter.getCount() > 0)
			setSelection(0);

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// No click listener is passed here; onShow attaches this spinner to the dialog's list view
		// when it appears.
		builder.setAdapter(_adapter, null);
		_dialog = builder.create();
		_dialog.setOnShowListener(this);
	}

	public ListAdapter getAdapter()
	{
		return _adapter;
	}

	public Object getSelectedItem()
	{
		// The live adapter item comes first; _selectedObject covers values set through
		// setSelectedItem that the adapter does not hold.
		if (_adapter != null && _selectedIndex >= 0 && _selectedIndex < _adapter.getCount())
			return _adapter.getItem(_selectedIndex);

		return _selectedObject;
	}

	public int getSelectedItemPosition()
	{
		return _selectedIndex;
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l)
	{
		_l = l;
	}

	public AdapterView.OnItemSelectedListener getOnItemSelectedListener()
	{
		return _l;
	}

	/**
	 * Selects the first adapter item that equals selectedItem. Without a match, the index is
	 * cleared, which notifies the listener with -1, and selectedItem is still shown as the current
	 * value.
	 */
	public void setSelectedItem(Object selectedItem)
	{
		if (_adapter != null && selectedItem != null)
		{
			for (int i = 0; i < _adapter.getCount(); i++)
			{
				if (_adapter.getItem(i) == null)
					continue;
				else if (_adapter.getItem(i).equals(selectedItem))
				{
					setSelection(i);
					return;
				}
				else if (selectedItem == null)
				{
					setSelection(i);
					return;
				}
			}
		}

		setSelection(-1);
		_selectedObject = selectedItem;
		if (selectedItem == null)
			setText(null);
		else
			setText(selectedItem.toString());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		long time;

		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				_downTime = System.currentTimeMillis();
				_click.x = ev.getX();
				_click.y = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Movement of 3 px or more is a drag and triggers nothing.
				if (Math.abs(_click.x - ev.getX()) < 3 && Math.abs(_click.y - ev.getY()) < 3)
				{
					// The rightmost 32 px is consumed here even when the spinner is disabled or
					// has no more listener.
					if (ev.getX() > (getMeasuredWidth() - 32))
					{
						// More button is clicked
						if (_hasMore && _ml != null)
							_ml.onMoreClicked(this);
						return true;
					}

					if (!isEnabled())
					{
						break;
					}
					
					time = System.currentTimeMillis() - _downTime;
					
					// Under 500 ms is a click, which opens the dialog through the listener set in
					// setupUI.
					if (time < 500)
						performClick();
					else
						performLongClick();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
		}
		
		// Every event is consumed, so TextView's own touch handling never runs.
		return true;
	}

	public void setHasMore(boolean hasMore)
	{
		_hasMore = hasMore;
		
		if (hasMore)
		{
			setCompoundDrawablePadding(8);
			setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.custom_more, 0);
		}
		else
			setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	public void setOnMoreClickListener(OnMoreClickListener l)
	{
		_ml = l;
	}
	@Override
	public void onShow(DialogInterface dialog)
	{
		_dialog.getListView().setOnItemClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Null items cannot be chosen; the dialog stays open.
		if (_adapter.getItem(position) != null)
		{
			_dialog.dismiss();
			setSelection(position);
		}
	}
	// ==============================================================================================
	// Interfaces
	// ==============================================================================================
	public interface OnMoreClickListener
	{
		public abstract void onMoreClicked(DialogSpinner ds);
	}
}
