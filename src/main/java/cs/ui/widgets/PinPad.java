package cs.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import cs.uilibrary.R;

/**
 * Keypad whose leaf views are the keys. lbl_pin shows one asterisk per entered character.
 */
public class PinPad extends TableLayout
{
	private static final String EMPTY_STRING = "";
	private OnPinChangedListener _listener;
	
	private TextView _pin;					// The pin TextView
	private String _sPin = EMPTY_STRING;	// The pin string
	
	public PinPad(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PinPad(Context context)
	{
		super(context);
	}
	
	public void setOnPinChangedListener(OnPinChangedListener listener)
	{
		_listener = listener;
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		_pin = findViewById(R.id.lbl_pin);
		// Every leaf view but lbl_pin is treated as a key and must be a TextView, since the
		// listener casts it.
		setupPinPad(this);
	}
	
	/**
	 * Recursively sets all the TextView (digits) in the keypad to be clicked!
	 *@param view the view in the tree
	 */
	private void setupPinPad(View view)
	{
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setupPinPad(group.getChildAt(i));
		}
		else if (view != _pin)
			view.setOnClickListener(PINPAD_KEY);
	}
	/**
	 * Clears the PIN box.
	 */
	public void clear()
	{
		_sPin = EMPTY_STRING;
		_pin.setText(null);
		_pin.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
	/**
	 * Sets the PINOK icon.
	 */
	public void setPinOK()
	{
		_pin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_ok, 0);
	}		
	/**
	 * Sets a value to the PIN box.
	 * @param pin the pin string to set
	 */
	public void setPin(String pin)
	{
		// Unlike key presses, this applies no length cap.
		String str = EMPTY_STRING;
		
		if (pin == null)
			pin = EMPTY_STRING;
		
		for (int i = 0; i < pin.length(); i++)
			str += "*";
		
		_pin.setText(str);
		_sPin = pin;
		
		if (_listener != null)
			_listener.onPinChanged(_sPin);
	}
	
	private View.OnClickListener PINPAD_KEY = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Get the button text
			String key = ((TextView) view).getText().toString();
			
			// "X" clears everything, "C" removes the last character, and any other key text is
			// appended.
			if ("X".equals(key))
				_sPin = EMPTY_STRING;
			else if ("C".equals(key))
			{
				if (!_sPin.isEmpty())
					_sPin = _sPin.substring(0, (_sPin.length() - 1));
			}
			else if (_sPin.length() < 6)	// At most 6 digits
				_sPin += key;
			
			String str = EMPTY_STRING;
			for (int i = 0; i < _sPin.length(); i++)
				str += "*";
			_pin.setText(str);
			
			// Fires on every key press, even when the PIN did not change.
			if (_listener != null)
				_listener.onPinChanged(_sPin);
		}
	};
	
	// ==============================================================================================
	// Interfaces
	// ==============================================================================================
	public interface OnPinChangedListener
	{
		public abstract void onPinChanged(String pin);
	}
}
