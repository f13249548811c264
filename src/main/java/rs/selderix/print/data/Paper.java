/*
 * Stores one paper size of a printer, unique by printer, width, height and type. Dimensions are in
 * millimetres, and a top-left shift is kept as a single text column. Receipt papers always use a
 * height of 2000 mm, which the constructor, getMediaSize and height() each enforce. A receipt
 * height loaded from the database or bound from the UI is therefore overwritten when it is used.
 */
package rs.selderix.print.data;

import android.print.PrintAttributes;

import cs.orm.ClassORMHelper;
import cs.orm.DBField;
import cs.orm.DBObject;
import cs.orm.DBTable;
import cs.ui.annotations.BindTo;

import rs.rentetix.R;

@DBTable(name = "PAPER", unique = {"P_ID", "WIDTH", "HEIGHT", "TYPE"})
public class Paper extends DBObject {

    public static final int TYPE_LABEL = 0;
    public static final int TYPE_RECEIPT = 1;

    // Shift of the print origin, bound to the shift editor fields and written whole into the
    // MARGINGS column.
    public class Margin {

        @BindTo(ui = R.id.ed_shift_x)
        public int left;
        @BindTo(ui = R.id.ed_shift_y)
        public int top;
    }

    @DBField(name = "P_ID")
    long _printerId;

    @DBField(name = "WIDTH")
    @BindTo(required = true, ui = R.id.ed_p_width)
    private int _width;

    @DBField(name = "HEIGHT")
    @BindTo(required = true, ui = R.id.ed_p_height)
    private int _height;

    @DBField(name = "ISDEFAULT")
    private boolean _default;

    @DBField(name = "TYPE")
    private int _type;

    @DBField(name = "MARGINGS", getter = ClassORMHelper.class, setter = ClassORMHelper.class, type = "TEXT")
    private Margin _margin = new Margin();


    public Paper() {

    }
    public Paper(DBObject src) {
        super(src);
    }

    public Paper(Printer printer, int type, int width, int height) {
        _printerId = printer.id();
        _type = type;
        _width = width;
        _height = _type == TYPE_RECEIPT ? 2000 : height;
    }

    public PrintAttributes.MediaSize getMediaSize() {
        if (_type == TYPE_RECEIPT)
            _height = 2000;
        // width and height are in millimetres, 39.37 converts them to mils
        return new PrintAttributes.MediaSize(String.valueOf(id()), name(),
                (int)(_width * 39.37), (int)(_height * 39.37));
    }

    public int width() {
        return _width;
    }

    public String name() {
        // Label names show width and height, while other types show only the width.
        return _type == TYPE_LABEL ? "Этикетка " + _width + "x" + _height + " мм" : "Лента " + _width + " мм";
    }

    public boolean isDefault() {
        return _default;
    }

    public int type() {
        return _type;
    }

    public Margin margins() {
        return _margin;
    }

    public void setType(int type) {
        _type = type;
    }

    public Paper setDefault(boolean _default) {
        this._default = _default;
        return this;
    }

    public int height() {
        if (_type == TYPE_RECEIPT)
            _height = 2000;
        return _height;
    }
}
