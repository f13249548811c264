/*
 * List adapter that shows a printer's allowed papers, with the default paper in bold, and gives
 * each row a menu to edit it, delete it or make it the default. It holds the same list object that
 * Printer.getAllowedPapers returns, so adding or removing here changes the printer's own
 * collection. Editing opens a PaperEditor through the hosting MainActivity, which reports the
 * result back through onSaved.
 */
package rs.selderix.print;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cs.ui.MainActivity;
import cs.ui.fragments.BaseEditor;

import java.util.List;

import rs.selderix.print.data.Paper;
import rs.selderix.print.data.Printer;
import rs.selderix.print.ui.PaperEditor;

public class SizesAdapter extends BaseAdapter implements BaseEditor.OnSaveListener<Paper>, View.OnClickListener {

    private List<Paper> SIZES;

    private Context _ctx;
    private LayoutInflater _inflater;

    public SizesAdapter(Printer printer, Context ctx) {
        _ctx = ctx;
        _inflater = LayoutInflater.from(ctx);
        // No copy is made, so SIZES is the printer's own list.
        SIZES = printer.getAllowedPapers();
    }

    @Override
    public int getCount() {
        return SIZES.size();
    }

    @Override
    public Paper getItem(int position) {
        return SIZES.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell papers apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = _inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            // The listener is attached once per inflated view. The tag is refreshed on every bind,
            // so a click on a recycled row opens the paper that row now shows.
            convertView.setOnClickListener(this);
        }
        Paper sz = getItem(position);
        convertView.setTag(sz);
        ((TextView)convertView).setText(sz.name());
        ((TextView)convertView).setTypeface(sz.isDefault() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return convertView;
    }

    public void refresh() {
        notifyDataSetInvalidated();
    }

    @Override
    public void onSaved(Paper value) {
        // A new paper is appended, while an edited paper already in the list is only redrawn.
        if (!SIZES.contains(value))
            SIZES.add(value);
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_ctx);
        final Paper paper = (Paper) view.getTag();

        builder.setTitle(paper.name());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(_ctx, android.R.layout.simple_list_item_1);
        // Menu positions match the switch below: 0 edits, 1 deletes, 2 makes default. The third
        // entry exists only for papers that are not default, so case 2 is reached only for them.
        adapter.add("Изменить");
        adapter.add("Удалить");
        if (!paper.isDefault())
            adapter.add("Сделать основным");

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                switch (i) {

                    case 0:
                        ((MainActivity)_ctx).showFragment(PaperEditor.newInstance(paper, 100, SizesAdapter.this));
                        break;
                    case 1:
                        // The row is removed only when the database delete reports success.
                        if (paper.delete()) {
                            SIZES.remove(paper);
                            notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        // Every current default is cleared and stored first, so afterwards this
                        // paper is the only one in the list stored as default.
                        for (Paper pp : SIZES) {
                            if (pp.isDefault())
                                pp.setDefault(false).store();
                        }
                        paper.setDefault(true).store();
                        notifyDataSetInvalidated();
                }
            }
        });

        builder.show();
    }
}
