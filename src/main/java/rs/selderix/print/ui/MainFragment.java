/*
 * Makes the printer list the main screen. Tapping the add button opens a printer editor for a new
 * empty Printer, with the list view passed in as that editor's save listener.
 */
package rs.selderix.print.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cs.ui.fragments.BaseFragment;
import cs.uilibrary.R;

import rs.selderix.print.PrintersView;
import rs.selderix.print.data.Printer;

public class MainFragment extends BaseFragment implements View.OnClickListener
{
	private PrintersView			_content;

	public MainFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The list view is built only once and then returned on every later call, so rebuilding
		// the fragment's view does not replace it.
		if(_content == null)
			_content = new PrintersView(getContext());
		return _content;
	}

	@Override
	public void onClick(View v)
	{
		showFragment(PrinterEditor.newInstance(new Printer(), _content));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		getActivity().setTitle(R.string.app_name);

		setupButtons(this, R.id.iv_add);
	}
}
