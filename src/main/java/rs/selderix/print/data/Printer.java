/*
 * Stores a printer's name, address, resolution and maximum width, unique by address, together with
 * its allowed papers linked through P_ID. New printers get three default papers, and a printer
 * built from a Bluetooth device also takes its DPI and width from the device name. The papers are
 * created before the printer has an id, and onStored then writes the printer's id into each of
 * them.
 */
package rs.selderix.print.data;

import android.bluetooth.BluetoothDevice;

import cs.orm.DBCollection;
import cs.orm.DBField;
import cs.orm.DBObject;
import cs.orm.DBTable;
import cs.ui.annotations.BindTo;

import java.util.ArrayList;
import java.util.List;

import rs.rentetix.R;

@DBTable(name = "PRINTERS", unique = "ADDRESS")
public class Printer extends DBObject {

    @DBField(name = "NAME")
    @BindTo(required = true, ui = R.id.ed_name)
    private String _name;

    @DBField(name = "ADDRESS")
    @BindTo(required = true, ui = R.id.ed_address)
    private String _address;

    @DBField(name = "DPI")
    @BindTo(ui = R.id.ed_dpi)
    private int _DPI = 203;

    @DBField(name = "WIDTH")
    @BindTo(ui = R.id.ed_max_witdh)
    private int _width = 58;


    @DBCollection(linkField = "P_ID", itemClass = Paper.class)
    private List<Paper> _papers = new ArrayList<>();


    public Printer() {
        // Seeds three 58 mm papers: the 58x40 label as default, a 58x25 label and a 58 mm receipt.
        _papers.add(new Paper(this, Paper.TYPE_LABEL, 58,40).setDefault(true));
        _papers.add(new Paper(this, Paper.TYPE_LABEL, 58,25));
        _papers.add(new Paper(this, Paper.TYPE_RECEIPT, 58,40));
    }

    public Printer(BluetoothDevice device) {

        _name = device.getName();
        _address = device.getAddress();
        // Names starting with DT-280 get 300 DPI instead of 203.
        if (_name.startsWith("DT-280"))
            _DPI = 300;
        _papers.add(new Paper(this, Paper.TYPE_LABEL, 58, 40).setDefault(true));
        _papers.add(new Paper(this, Paper.TYPE_LABEL, 58, 25));
        _papers.add(new Paper(this, Paper.TYPE_RECEIPT, 58, 40));

        // For names containing 419, the width becomes 80 mm and the 80x40 label replaces 58x40 as
        // the default, which leaves six papers.
        if (_name.contains("419")) {
            _width = 80;
            for (Paper p : _papers)
                p.setDefault(false);
            _papers.add(new Paper(this, Paper.TYPE_LABEL, 80, 40).setDefault(true));
            _papers.add(new Paper(this, Paper.TYPE_LABEL, 80, 25));
            _papers.add(new Paper(this, Paper.TYPE_RECEIPT, 80, 40));
        }
    }


    public Printer(DBObject src) {
        super(src);
    }

    public List<Paper> getAllowedPapers() {
        return _papers;
    }

    public String address() {
        return _address;
    }

    public String name() {
        return _name;
    }

    public int dpi() {
        return _DPI;
    }

    @Override
    public boolean store() {
        return super.store();
    }

    @Override
    public void onStored() {
        // Runs after storing, so each paper points at the id just assigned.
        for (Paper p : _papers)
            p._printerId = id();
    }
}
