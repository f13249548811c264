/*
 * Edits one printer. Its fields are bound to the form, its paper sizes are listed through
 * SizesAdapter, and a Bluetooth device picker can fill the address. The add-paper button first
 * reads a positive maximum width, then opens PaperEditor with that limit and the adapter as its
 * save listener. The custom action button starts ConChecker, a thread that opens and closes a
 * Bluetooth or network connection and sends the result through a Handler to a modal dialog. doSave
 * copies the form into the printer and stores it.
 */
package rs.selderix.print.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cs.ui.BluetoothDeviceList;
import cs.ui.UIBinder;
import cs.ui.fragments.BaseEditor;

import rs.selderix.print.BluetoothIO;
import rs.selderix.print.IO;
import rs.selderix.print.NetworkIO;
import rs.selderix.print.SizesAdapter;
import rs.selderix.print.data.Paper;
import rs.selderix.print.data.Printer;
import rs.rentetix.R;

public class PrinterEditor extends BaseEditor<Printer> implements View.OnClickListener, View.OnTouchListener
{
	/**
	 * The adapter for the paper list, also passed to PaperEditor as its save listener.
	 */
	private SizesAdapter	_sAdapter;
	private View			_content;
	private TextView		_width;
	private ListView		_papers;
	private TextView		_address;

	public static PrinterEditor newInstance(Printer printer, OnSaveListener<Printer> listener)
	{
		PrinterEditor result = new PrinterEditor();
		result.setValue(printer);
		result.setListener(listener);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if(_content == null)
		{
			_content = inflater.inflate(R.layout.printer, container, false);
			_width = _content.findViewById(R.id.ed_max_witdh);
			_papers = _content.findViewById(R.id.lv_papres);
			_sAdapter = new SizesAdapter(getValue(), getContext());
			_papers.setAdapter(_sAdapter);

			_content.findViewById(R.id.iv_p_add).setOnClickListener(this);

			UIBinder.bind(getValue(), _content);
			_address = _content.findViewById(R.id.ed_address);
			// Only taps on the picker icon are handled here. Other touches return false and edit
			// the field as usual.
			_address.setOnTouchListener(this);
		}
		return _content;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		getActivity().setTitle("Принтер");
		setCustomButton(R.drawable.ic_menu_con_check, this);
	}

	@Override
	protected boolean doSave(Printer value)
	{
		if(UIBinder.obtain(_content, value))
		{
			if(value.store())
				return true;
			// A false result from store() is reported as another printer already having this
			// address.
			Toast.makeText(getContext(), "Принтер с таким адресом уже существует", Toast.LENGTH_LONG).show();
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		// w stays 0 for the connection check, which does not use the width.
		int w = 0;
		// Any click other than the connection check needs a positive whole width. Zero, a negative
		// number or non-numeric text shows one message and stops.
		if(v.getId() != R.id.iv_custom)
			try
			{
				w = Integer.parseInt(_width.getText().toString());
				if(w <= 0)
					throw new NumberFormatException();
			}
			catch(NumberFormatException e)
			{
				Toast.makeText(getContext(), "Неверно указана максимальная ширина бумаги", Toast.LENGTH_LONG).show();
				return;
			}
		switch(v.getId())
		{
		case R.id.iv_p_add:
			// A new paper starts as a label with the printer's full width, and that width is also
			// its upper limit.
			showFragment(PaperEditor.newInstance(new Paper(getValue(), Paper.TYPE_LABEL, w, 40), w, _sAdapter));
			break;

		case R.id.iv_custom:
			// An empty address is refused before any thread or dialog is created.
			if(!_address.getText().toString().isEmpty())
				new ConChecker(_address.getText().toString()).start();
			else
				Toast.makeText(getContext(), "Адрес не задан", Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}
	}

	// A tap on the right-hand drawable of the address field opens a Bluetooth device picker
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent e)
	{
		// The tap must end (ACTION_UP) inside the right padding area that holds the compound
		// drawable. For example, a width of 600 with a total right padding of 80 accepts x from
		// 520 on.
		if(e.getAction() == MotionEvent.ACTION_UP && e.getX() >= ((TextView)v).getWidth()
			- ((TextView)v).getTotalPaddingRight())
		{
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			final BluetoothDeviceList devices = new BluetoothDeviceList(getContext());
			b.setAdapter(devices, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// which is the position tapped in the dialog. Only the device's
								// address is copied into the field.
								_address.setText(devices.getItem(which).getAddress());
							}
						});
			b.show();
			// Returning true consumes the event, so the field's own touch handling does not
			// receive this tap.
			return true;
		}
		return false;
	}

	/**
	 * Built on the main thread, so its Handler uses that thread's looper and handleMessage runs
	 * there, while run() does the blocking open on the worker thread.
	 */
	private class ConChecker extends Thread implements Handler.Callback,
					DialogInterface.OnShowListener
	{
		private String			_address;
		private Handler			_h;
		private AlertDialog		_dialog;
		private View			_ok;

		/**
		 * The dialog is shown at once and cannot be cancelled. OK stays disabled from onShow until
		 * handleMessage enables it, so the user waits for the check.
		 */
		ConChecker(String address)
		{
			_address = address;
			_h = new Handler(this);
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setMessage("Проверка соединения");
			b.setPositiveButton(android.R.string.ok, null);
			_dialog = b.create();
			_dialog.setOnShowListener(this);
			_dialog.setCancelable(false);
			_dialog.setCanceledOnTouchOutside(false);
			_dialog.show();
		}

		@Override
		public void run()
		{
			Message msg = _h.obtainMessage();
			boolean isOk = false;
			try
			{
				IO io;
				// Six colon-separated parts mean a Bluetooth MAC address
				if(_address.split(":").length == 6)
					io = new BluetoothIO(getContext(), _address);
				else
					io = new NetworkIO(_address);
				// The connection is only a probe, so it is closed straight after open() reports
				// success or failure. An exception skips close(), leaves isOk false and is kept in
				// msg.obj.
				isOk = io.open();
				io.close();
			}
			catch(Exception e)
			{
				msg.obj = e;
			}
			// arg1 is 1 on success and 0 on failure or exception. handleMessage reads only arg1.
			msg.arg1 = isOk ? 1 : 0;
			_h.sendMessage(msg);
		}

		@Override
		public boolean handleMessage(Message msg)
		{
			if(msg.arg1 == 1)
				_dialog.setMessage("Устройство доступно");
			else
				_dialog.setMessage("Нет доступа к устройству");
			// Enabling OK is the only way to close the dialog, since it cannot be cancelled.
			_ok.setEnabled(true);
			return true;
		}

		@Override
		public void onShow(DialogInterface dialog)
		{
			// getButton can return the button only once the dialog is shown, which is why it is
			// fetched here and not in the constructor.
			_ok = _dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			_ok.setEnabled(false);
		}
	}
}
