/*
 * Lists every stored printer by name and address and lets a tap on a row edit or delete it. The
 * adapter loads the printers once when the view is built and afterwards only changes that list in
 * memory: a deletion removes the entry after the database delete succeeds, and onSaved adds a
 * printer the editor saved if it is not already listed. Each change redraws the rows through
 * notifyDataSetInvalidated.
 */
package rs.selderix.print;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cs.orm.ORMHelper;
import cs.ui.MainActivity;
import cs.ui.fragments.BaseEditor;

import java.util.List;

import rs.selderix.print.data.Printer;
import rs.selderix.print.ui.PrinterEditor;

public class PrintersView extends ListView implements View.OnClickListener, BaseEditor.OnSaveListener<Printer> {

    private PrinterAdapter _adapter = new PrinterAdapter();

    public PrintersView(Context context) {
        super(context);
        setAdapter(_adapter);
    }

    @Override
    public void onClick(View view) {
        // The row's tag is set in getView to the printer it currently shows, so recycled rows
        // still report the right printer.
        final Printer printer = (Printer) view.getTag();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(printer.name());
        ArrayAdapter<String> a = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        a.add("Изменить");
        a.add("Удалить");
        builder.setAdapter(a, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Position 0 in the dialog opens the editor with this view as its save listener;
                // position 1 deletes.
                if (i == 0) {
                    ((MainActivity) getContext()).showFragment(
                            PrinterEditor.newInstance(printer, PrintersView.this)
                    );
                } else {
                    // The in-memory list is changed only when the database delete reports success.
                    if (printer.delete()) {
                        _adapter.PRINTERS.remove(printer);
                        _adapter.refresh();
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void onSaved(Printer value) {
        // A printer found by contains() is only redrawn; any other is appended.
        if (!_adapter.PRINTERS.contains(value)) {
            _adapter.PRINTERS.add(value);
        }
        _adapter.refresh();
    }

    private class PrinterAdapter extends BaseAdapter {

        List<Printer> PRINTERS = ORMHelper.loadAll(Printer.class);
        LayoutInflater _inflater = LayoutInflater.from(getContext());

        PrinterAdapter() {
        }

        @Override
        public int getCount() {
            return PRINTERS.size();
        }

        @Override
        public Printer getItem(int i) {
            return PRINTERS.get(i);
        }

        @Override
        public long getItemId(int i) {
            return PRINTERS.get(i).id();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = _inflater.inflate(android.R.layout.two_line_list_item, viewGroup, false);
                // The click listener is attached only when a row view is first inflated; reused
                // views keep it.
                view.setOnClickListener(PrintersView.this);
            }
            Printer p = getItem(i);
            ((TextView) view.findViewById(android.R.id.text1)).setText(p.name());
            ((TextView) view.findViewById(android.R.id.text2)).setText(p.address());
            view.setTag(p);
            return view;
        }

        public void refresh() {
            notifyDataSetInvalidated();
        }
    }
}
