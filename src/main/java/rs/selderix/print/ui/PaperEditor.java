/*
 * Edits one paper size of a printer. onCreateView builds the form once, fills it from the paper
 * and its margins through UIBinder, and checks the type radio button, which sets the height
 * field's visibility. doSave checks the width against the printer's maximum and the label height,
 * then copies margins and paper back from the form and stores the paper. The maximum width is set
 * only by newInstance. A plain constructor leaves it at 0, so every width is rejected.
 */
package rs.selderix.print.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cs.ui.UIBinder;
import cs.ui.fragments.BaseEditor;

import rs.selderix.print.data.Paper;
import rs.rentetix.R;

public class PaperEditor extends BaseEditor<Paper> implements RadioGroup.OnCheckedChangeListener
{
	private RadioGroup	_type;
	private View		_height;
	private View		_content;
	/**
	 * The upper limit for the paper width, supplied by the printer editor from its maximum-width
	 * field.
	 */
	private int			_maxWidth;
	private TextView	_pheight;

	public static PaperEditor newInstance(Paper paper, int maxWidth, OnSaveListener<Paper> listener)
	{
		PaperEditor result = new PaperEditor();
		result._maxWidth = maxWidth;
		result.setValue(paper);
		result.setListener(listener);
		return result;
	}

	public void onStart()
	{
		super.onStart();
		getActivity().setTitle("Бумага");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(_content == null)
		{
			_content = inflater.inflate(R.layout.sz_editor, container, false);
			UIBinder.bind(getValue(), _content);
			UIBinder.bind(getValue().margins(), _content);
			_height = _content.findViewById(R.id.v_height);
			_pheight = _content.findViewById(R.id.ed_p_height);

			_type = _content.findViewById(R.id.rg_type);
			_type.setOnCheckedChangeListener(this);
			// The listener is set before check() so the initial selection also sets the height
			// field's visibility. A label checks rb_label and any other type rb_recipie.
			_type.check(getValue().type() == Paper.TYPE_LABEL ? R.id.rb_label : R.id.rb_recipie);
		}
		return _content;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int id)
	{
		// Receipt paper has no fixed height, so the height field is hidden
		_height.setVisibility(id == R.id.rb_recipie ? View.GONE : View.VISIBLE);
		// Choosing receipt writes a fixed 500 into the now hidden height field, replacing whatever
		// was typed there. Switching back to label leaves that 500 showing.
		if(id == R.id.rb_recipie)
			_pheight.setText("500");
	}

	@Override
	protected boolean doSave(Paper value)
	{
		try
		{
			int w = Integer.parseInt(((TextView)_content.findViewById(R.id.ed_p_width)).getText().toString());
			// Width must be in 1.._maxWidth. With a maximum of 58, both 0 and 60 are rejected.
			// Non-numeric text throws and is reported below.
			if(w > _maxWidth || w <= 0)
			{
				Toast.makeText(getContext(), "Ширина бумаги не может быть больше ширины принтера", Toast.LENGTH_LONG)
						.show();
				return false;
			}
			// The type is set before the height check because the check reads it back through
			// type().
			getValue().setType(_type.getCheckedRadioButtonId() == R.id.rb_label ? Paper.TYPE_LABEL : Paper.TYPE_RECEIPT);
			TextView view = _content.findViewById(R.id.ed_p_height);
			// Only labels need a positive height, and only for a label is the height text parsed
			// here. Non-numeric label height text throws into the catch below.
			if(getValue().type() == Paper.TYPE_LABEL && Integer.parseInt(view.getText().toString()) <= 0)
			{
				Toast.makeText(getContext(), "Высота этикетки должна быть больше 0", Toast.LENGTH_LONG).show();
				return false;
			}
			// Margins are read before the paper itself. If either obtain returns false, the method
			// returns false without a message of its own.
			if(UIBinder.obtain(_content, getValue().margins()))
			{
				if(UIBinder.obtain(_content, getValue()))
				{
					// A false result from store() is reported to the user as a paper of the same
					// size already existing.
					if(getValue().store())
						return true;
					Toast.makeText(getContext(), "Бумага с такими размерами уже существует", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch(NumberFormatException e)
		{
			Toast.makeText(getContext(), "Неверно указан размер бумаги", Toast.LENGTH_LONG).show();
		}
		return false;
	}
}
