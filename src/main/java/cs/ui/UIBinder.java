/*
 * Copies values between the fields of a data object and Android views using reflection on fields
 * that carry BindTo. buildUI walks the object's class and its superclasses, creates a caption and
 * an editor for each supported field in UIOrder order, and then calls bind. bind pushes each
 * field's value into the views found by its ui ids. obtain reads those views back, validating
 * every field before any field is written. Validators, onSet helpers and value getters are looked
 * up by the class named in BindTo and cached in static maps that all calls share.
 */
package cs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import cs.ui.annotations.BindTo;
import cs.ui.annotations.UIFieldHelper;
import cs.ui.annotations.UIValueGetter;
import cs.ui.annotations.Validator;
import cs.ui.widgets.DialogSpinner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public class UIBinder {
    private UIBinder() {
    }

    /**
     * Validator cache keyed by BindTo.validate; the static block maps the base Validator class to
     * Validator.DEFAULT, and checkObjectField adds other classes the first time they are used.
     */
    private static Map<Class<? extends Validator>, Validator> VALIDATORS = new HashMap<>();
    /**
     * Cache of onSet helpers, filled by requestObjectField the first time each helper class is
     * seen.
     */
    private static Map<Class<? extends UIFieldHelper>, UIFieldHelper> HELPERS = new HashMap<>();
    /**
     * Cache of value getters, filled by bindObjectField; unlike the other two caches, these are
     * always created with newInstance and never read from an INSTANCE field.
     */
    private static Map<Class<? extends UIValueGetter>, UIValueGetter> GETTERS = new HashMap<>();

    static {
        VALIDATORS.put(Validator.class,Validator.DEFAULT);
    }

    /**
     * True for every primitive numeric type except char, and for any Number subclass, so boxed and
     * big numbers also count.
     */
    private static boolean isNumber(Class<?> t) {
        return t == int.class
                || t == byte.class
                || t == long.class
                || t == float.class
                || t == double.class
                || t == short.class
                || Number.class.isAssignableFrom(t);
    }

    /**
     * Decides whether a numeric editor also accepts a decimal separator; only float and double,
     * boxed or primitive, qualify.
     */
    private static boolean isDecimal(Class<?> t) {
        return t == float.class
                || t == double.class
                || Float.class.isAssignableFrom(t)
                || Double.class.isAssignableFrom(t);
    }

    /**
     * Appends generated views to v and never removes existing ones, so calling it twice on the
     * same container adds a second set of caption and editor views.
     */
    public static void buildUI(Object data, ViewGroup v) {
        // A null object or a null container does nothing.
        if (data == null || v == null) return;
        // Keeps the collected fields sorted by UIOrder; the change callbacks are empty because no
        // adapter observes this list.
        SortedList<Field> fields = new SortedList<>(Field.class, new SortedList.Callback<Field>() {


            @Override
            public void onInserted(int position, int count) {

            }

            @Override
            public void onRemoved(int position, int count) {

            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {

            }

            @Override
            public void onChanged(int position, int count) {

            }

            @Override
            public boolean areContentsTheSame(Field oldItem, Field newItem) {
                return oldItem.getAnnotation(BindTo.class).UIOrder() == newItem.getAnnotation(BindTo.class).UIOrder();
            }

            @Override
            public boolean areItemsTheSame(Field item1, Field item2) {
                // Uses identity, so two different fields that share a UIOrder are not treated as
                // the same item.
                return item1 == item2;
            }

            @Override
            public int compare(Field o1, Field o2) {
                // Ascending order, so a field with UIOrder 1 is placed above one with UIOrder 5.
                return o1.getAnnotation(BindTo.class).UIOrder() - o2.getAnnotation(BindTo.class).UIOrder();
            }
        });
        Class<?> c = data.getClass();
        Context context = v.getContext();
        // Walks from the runtime class up to Object, so inherited annotated fields also get
        // editors, sorted together with the subclass fields.
        while (c != Object.class) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(BindTo.class)) {
                    fields.add(f);
                }
            }
            c = c.getSuperclass();
        }
        for (int i = 0; i < fields.size(); i++) {
            try {
                Field f = fields.get(i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Needed so private fields can be read later by bind.
                f.setAccessible(true);
                BindTo bindInfo = f.getAnnotation(BindTo.class);
                Class<?> fType = f.getType();
                TextView caption = new TextView(context);
                // An empty title falls back to the field name, so a field named price with no
                // title gets the caption "price".
                caption.setText(bindInfo.title().isEmpty() ? f.getName() : bindInfo.title());
                View editor = null;
                // Any CharSequence field, such as a String, gets a plain text editor.
                if (CharSequence.class.isAssignableFrom(fType)) {
                    editor = new EditText(context);
                    ((EditText) editor).setInputType(InputType.TYPE_CLASS_TEXT);
                } else if (isNumber(fType)) {
                    // choice is a semicolon-separated list: "Low;Mid;High" shows three items, and
                    // the field stores the selected position (0 to 2) rather than the text.
                    if (!bindInfo.choice().isEmpty()) {
                        editor = new DialogSpinner(context);
                        ((DialogSpinner) editor).setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, bindInfo.choice().split(";")));
                    } else {
                        editor = new EditText(context);
                        ((EditText) editor).setGravity(Gravity.END);
                        ((EditText) editor).setInputType(InputType.TYPE_CLASS_NUMBER);
                        ((EditText) editor).setSelectAllOnFocus(true);
                        // Only float and double fields accept a decimal separator; integer types
                        // keep the plain number keyboard.
                        if (isDecimal(fType)) {
                            ((EditText) editor).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }
                    }
                } else if (fType == boolean.class || fType == Boolean.class) {
                    // The Switch shows the title itself, so the separate caption is dropped and is
                    // not added to the container.
                    editor = new Switch(context);
                    caption = null;
                    ((Switch) editor).setText(bindInfo.title().isEmpty() ? f.getName() : bindInfo.title());
                }
                // Fields of other types get no generated view. bind still visits them but only
                // fills them if the container already holds a view with their id.
                if (editor != null) {
                    if (caption != null) {
                        v.addView(caption, lp);
                    }
                    // Only the first ui id is assigned, and that is the id obtain reads back. An
                    // empty ui array throws here, and the catch below skips that field.
                    editor.setId(bindInfo.ui()[0]);
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The margin is in raw pixels, not density-independent units.
                    lp.bottomMargin = 4;
                    v.addView(editor, lp);
                }
            } catch (Exception ex) {
                //ignore
            }
        }
        // Fills the newly created editors with the object's current values.
        bind(data, v);
    }

    /**
     * Every id in ui() receives the value, so one field can drive several views. Id 0 targets v
     * itself, ids not found under v are skipped, and a failing field is logged without stopping
     * the others.
     */
    public static void bind(Object data, View v) {
        if (data == null || v == null) return;
        Class<?> c = data.getClass();
        while (c != Object.class) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(BindTo.class)) {
                    BindTo bindInfo = f.getAnnotation(BindTo.class);
                    for (int uiId : bindInfo.ui()) {
                        View v1;
                        if (uiId == 0) {
                            v1 = v;
                        } else {
                            v1 = v.findViewById(uiId);
                        }
                        if (v1 != null) {
                            try {
                                bindObjectField(data, f, v1);
                            } catch (Exception ex) {
                                Log.e("UI", "Bind error", ex);
                            }
                        }
                    }
                }

            }
            c = c.getSuperclass();
        }
        // The UIView hook runs only after all fields have been pushed.
        if (v instanceof UIView) {
            ((UIView) v).onBound(data);
        }
    }


    /**
     * Same as obtain with validation turned on.
     */
    public static boolean obtain(View v, Object data) {
        return obtain(v, data, true);
    }

    /**
     * Unlike bind, only the first ui id of each field is read. The result is false when a
     * validator rejects a value, when either argument is null, or when onObtain throws.
     */
    public static boolean obtain(View v, Object data, boolean check) {
        if (data == null || v == null) return false;
        Class<?> c = data.getClass();
        List<Pair<Field, View>> fields = new ArrayList<>();
        while (c != Object.class) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(BindTo.class)) {
                    BindTo bindInfo = f.getAnnotation(BindTo.class);
                    // Like bind, id 0 stands for the root view itself.
                    View v1 = bindInfo.ui()[0] == 0 ? v : v.findViewById(bindInfo.ui()[0]);
                    if (v1 != null) {
                        fields.add(new Pair<>(f, v1));
                    }
                }

            }
            c = c.getSuperclass();
        }
        // Every field is validated before any is written, so a rejected form leaves the data
        // object unchanged.
        if (check) {
            for (Pair<Field, View> p : fields) {
                try {
                    if (!checkObjectField(data, p.first, p.second)) {
                        // Focus moves to the first failing view, in the order the class walk found
                        // the fields, and the remaining fields are not checked.
                        p.second.requestFocus();
                        return false;
                    }
                } catch (Exception ex) {
                    // A validator that throws is logged and treated as a pass.
                    Log.e("UI", "Check error for " + p.first.getName() + " in " + data.getClass().getName(), ex);
                }
            }
        }
        for (Pair<Field, View> p : fields) {
            try {
                // A write that fails, for example an unparsable number, is logged. The other
                // fields are still written, and obtain can still return true.
                requestObjectField(data, p.first, p.second);
            } catch (Exception ex) {
                Log.e("UI", "Set error for " + p.first.getName() + " in " + data.getClass().getName(), ex);
            }
        }
        if (v instanceof UIView) {
            try {
                ((UIView) v).onObtain(data);
            } catch (Exception ex) {
                // By this point the fields are already written; false only reports that the hook
                // failed.
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the view's current content, converts it to the field's type, and writes it. The onSet
     * helper then runs whether or not the write succeeded.
     */
    private static void requestObjectField(Object data, Field f, View v) throws Exception {
        f.setAccessible(true);
        BindTo bindInfo = f.getAnnotation(BindTo.class);
        Object value = null;
        // collections are filled in place and the field itself is left as is
        boolean collection = false;
        try {
            // For a number field the spinner's position is stored. A CharSequence field gets the
            // item text, and any other type gets the selected item object itself.
            if (v instanceof DialogSpinner) {
                value = ((DialogSpinner) v).getSelectedItem();
                if (value != null) {
                    if (isNumber(f.getType())) {
                        // Selecting the third item stores 2, which matches how buildUI and
                        // bindObjectField treat number fields as positions.
                        value = ((DialogSpinner) v).getSelectedItemPosition();
                    } else if (CharSequence.class.isAssignableFrom(f.getType())) {
                        value = value.toString();
                    }
                }
            } else {
                if (v instanceof CompoundButton) {
                    // The checked state is turned into "true" or "false" and parsed again below.
                    // CompoundButton is tested before TextView because it is a TextView subclass.
                    value = String.valueOf(((CompoundButton) v).isChecked());
                } else if (v instanceof TextView) {
                    value = ((TextView) v).getText().toString();
                } else if (v instanceof RecyclerView) {
                    collection = true;
                    // The field must already hold a Collection. It is cleared and refilled from
                    // the adapter's items, and a null field is left alone.
                    Collection<Object> list = (Collection<Object>) f.get(data);
                    if (list != null) {
                        RecyclerView rv = (RecyclerView) v;
                        list.clear();
                        if (rv.getAdapter() != null) {
                            // addAll treats the adapter as the collection of items, which requires
                            // the UIRecyclerAdapter that bindObjectField installs.
                            list.addAll(((UIRecyclerAdapter)rv.getAdapter()));
                        }
                    }
                } else if (v instanceof ImageView) {
                    ImageView iv = (ImageView) v;
                    Drawable d = iv.getDrawable();
                    if (d instanceof BitmapDrawable) {
                        // The bitmap is stored as PNG bytes, which bindObjectField decodes back
                        // with BitmapFactory; a non-bitmap drawable leaves value null.
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ((BitmapDrawable) d).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bos);
                        value = bos.toByteArray();
                    }
                }
            }
            if (collection) {
                // nothing to set
            } else if (value == null) {
                // A missing value resets the field: primitives get 0 or false, and all other types
                // get null, so an ImageView with no bitmap clears a byte[] field.
                if (f.getType() == boolean.class) {
                    f.set(data, false);
                } else if (f.getType() == byte.class) {
                    f.set(data, (byte) 0);
                } else if (f.getType() == short.class) {
                    f.set(data, (short) 0);
                } else if (f.getType() == int.class) {
                    f.set(data, 0);
                } else if (f.getType() == long.class) {
                    f.set(data, (long) 0);
                } else if (f.getType() == float.class) {
                    f.set(data, (float) 0);
                } else if (f.getType() == double.class) {
                    f.set(data, (double) 0);
                } else {
                    f.set(data, null);
                }
            } else {
                // A parse failure, such as empty text into an int field, skips the write but still
                // runs the onSet helper before rethrowing. Commas become dots, so "3,5" is stored
                // as 3.5. Boxed fields are parsed like their primitives.
                if (f.getType() == boolean.class || f.getType() == Boolean.class) {
                    f.set(data, Boolean.parseBoolean(value.toString()));
                } else if (f.getType() == byte.class || f.getType() == Byte.class) {
                    f.set(data, Byte.parseByte(value.toString()));
                } else if (f.getType() == short.class || f.getType() == Short.class) {
                    f.set(data, Short.parseShort(value.toString()));
                } else if (f.getType() == int.class || f.getType() == Integer.class) {
                    f.set(data, Integer.parseInt(value.toString()));
                } else if (f.getType() == long.class || f.getType() == Long.class) {
                    f.set(data, Long.parseLong(value.toString()));
                } else if (f.getType() == float.class || f.getType() == Float.class) {
                    f.set(data, Float.parseFloat(value.toString().replace(",", ".")));
                } else if (f.getType() == double.class || f.getType() == Double.class) {
                    f.set(data, Double.parseDouble(value.toString().replace(",", ".")));
                } else if (CharSequence.class.isAssignableFrom(f.getType())) {
                    f.set(data, value);
                } else if (f.getType().isEnum()) {
                    // f.set accepts this only when value is already a constant of the field's
                    // enum, which in practice only a spinner's selected item provides.
                    f.set(data, value);
                } else {
                    f.set(data, value);
                }
            }
        }catch (Throwable e){
            // The helper is notified even when conversion failed, so it can react to a partial or
            // rejected value.
            if (bindInfo.onSet() != UIFieldHelper.class) {
                UIFieldHelper h = HELPERS.get(bindInfo.onSet());
                if (h == null) {
                    try {
                        // A public static INSTANCE field is preferred; if it is missing, the
                        // helper is built with its no-argument constructor.
                        h = (UIFieldHelper) bindInfo.onSet().getDeclaredField("INSTANCE").get(null);
                    } catch (Exception e1) {
                        h = bindInfo.onSet().newInstance();
                    }
                    HELPERS.put(bindInfo.onSet(), h);
                }
                if (h!=null) {
                    h.onSet(data, f);
                }
            }
            // Rethrown so that obtain logs the failure for this field.
            throw e;
        }
        if (bindInfo.onSet() != UIFieldHelper.class) {
            UIFieldHelper h = HELPERS.get(bindInfo.onSet());
            if (h == null) {
                try {
                    h = (UIFieldHelper) bindInfo.onSet().getDeclaredField("INSTANCE").get(null);
                } catch (Exception e) {
                    h = bindInfo.onSet().newInstance();
                }
                HELPERS.put(bindInfo.onSet(), h);
            }
            if (h != null) {
                h.onSet(data, f);
            }
        }
    }

    /**
     * Builds a string form of the view's content and asks the field's validator whether it is
     * acceptable. The validator is found through the same cache and INSTANCE lookup as the
     * helpers.
     */
    private static boolean checkObjectField(Object data, Field f, View v) throws Exception {
        f.setAccessible(true);
        BindTo bindInfo = f.getAnnotation(BindTo.class);
        Validator validator = VALIDATORS.get(bindInfo.validate());
        if(validator==null){
            try {
                validator = (Validator) bindInfo.validate().getDeclaredField("INSTANCE").get(null);
            } catch (Exception e) {
                validator = bindInfo.validate().newInstance();
            }
            VALIDATORS.put(bindInfo.validate(),validator);
        }
        String value = null;
        if (v instanceof CompoundButton) {
            value = String.valueOf(((CompoundButton) v).isChecked());
        } else if (v instanceof TextView) {
            value = ((TextView) v).getText().toString();
        } else if(v instanceof RecyclerView){
            RecyclerView rv = (RecyclerView) v;
            // A RecyclerView bypasses the validator and fails only when the field is required and
            // the list has no adapter or no items.
            return !(bindInfo.required() && (rv.getAdapter()==null || rv.getAdapter().getItemCount()<=0));
        }else if(v instanceof DialogSpinner){
            DialogSpinner ds = (DialogSpinner) v;
            if(ds.getSelectedItem()!=null){
                value = ds.getSelectedItem().toString();
            }
        }
        // ImageViews and other unrecognized views pass a null value to the validator.
        return validator.isCorrect(value,f,v.getContext(),data);
    }

    /**
     * Reads the field, optionally transforms the value with a getter, and displays it according to
     * the view's type. Value types a view does not handle leave that view unchanged.
     */
    private static void bindObjectField(Object data, Field f, View v) throws Exception {
        f.setAccessible(true);
        BindTo bindInfo = f.getAnnotation(BindTo.class);
        Object value = f.get(data);
        if(bindInfo.getValue()!= UIValueGetter.class){
            UIValueGetter getter = GETTERS.get(bindInfo.getValue());
            if(getter==null) {
                // Getters are created only with newInstance, so each getter class needs a
                // no-argument constructor.
                getter = bindInfo.getValue().newInstance();
                GETTERS.put(bindInfo.getValue(),getter);
            }
            // The getter receives the whole object and the raw field value, and its result is what
            // gets displayed.
            value = getter.getValueOf(data,value);
        }
        if(v instanceof RecyclerView){
            if(Collection.class.isAssignableFrom(f.getType())){
                RecyclerView rv = (RecyclerView) v;
                // Each bind installs a fresh adapter over the collection. A field that is not a
                // Collection leaves the RecyclerView untouched.
                rv.setAdapter(new UIRecyclerAdapter(v.getContext(),(Collection)value));
            }
        }else if (v instanceof DialogSpinner) {
            DialogSpinner sp = (DialogSpinner) v;
            if (value == null) {
                // A null value passes -1 to setSelection.
                sp.setSelection(-1);
            } else if (value instanceof Number) {
                // Numbers are taken as item positions, and enums use their ordinal, so an enum
                // spinner's items must follow declaration order.
                sp.setSelection(((Number) value).intValue());
            } else if (f.getType().isEnum()) {
                sp.setSelection(((Enum) value).ordinal());
            } else {
                sp.setSelectedItem(value);
            }

        } else if (v instanceof CompoundButton) {
            CompoundButton cb = (CompoundButton) v;
            if (value == null) {
                cb.setChecked(false);
            } else if (value instanceof Boolean) {
                cb.setChecked((Boolean) value);
            } else if (value instanceof Number) {
                // Any positive number checks the button: 1 is checked, while 0 and -1 are not.
                cb.setChecked(((Number) value).intValue() > 0);
            } else if (value instanceof CharSequence) {
                // Text checks the button only if it equals "true" ignoring case, so "TRUE" is
                // checked and "yes" is not.
                cb.setChecked("true".equalsIgnoreCase(value.toString()));
            }
        } else if (v instanceof TextView) {
            // An empty format shows toString(). After formatting, text equal to the ignore string
            // is shown as empty, so ignore "0" hides zero values.
            String sValue = null;
            if (value != null) {
                sValue = value.toString();
                if (!bindInfo.format().isEmpty()) {
                    String ff = bindInfo.format();
                    if (ff.startsWith("DECIMAL:")) {
                        ff = ff.replace("DECIMAL:", "");
                        // Uses a DecimalFormat pattern: "DECIMAL:0.00" applied to 3.14159 shows
                        // "3.14".
                        sValue = new DecimalFormat(ff).format(value);
                    } else if (ff.startsWith("DF:")) {
                        ff = ff.replace("DF:", "");
                        SimpleDateFormat df = new SimpleDateFormat(ff, Locale.getDefault());
                        if (value instanceof Number) {
                            // Numbers are taken as epoch milliseconds. Values that are not Number,
                            // Date or Calendar keep their toString() text.
                            sValue = df.format(((Number) value).longValue());
                        } else if (value instanceof Date) {
                            sValue = df.format((Date) value);
                        } else if (value instanceof Calendar) {
                            sValue = df.format(((Calendar) value).getTime());
                        }
                    } else {
                        // Any other format is a String.format pattern: "%d pcs" with 5 shows "5
                        // pcs".
                        sValue = String.format(ff, value);
                    }
                }

            }
            ((TextView) v).setText(sValue == null || sValue.equals(bindInfo.ignore()) ? null : sValue);

        } else if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            if (value == null) {
                // A null value clears the image.
                iv.setImageBitmap(null);
            } else if (value instanceof byte[]) {
                byte[] ba = (byte[]) value;
                // BitmapFactory returns null for bytes it cannot decode, which also clears the
                // image.
                iv.setImageBitmap(BitmapFactory.decodeByteArray(ba, 0, ba.length));
            }
        }
    }
}
