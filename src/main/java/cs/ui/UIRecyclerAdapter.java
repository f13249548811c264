/*
 * Backs a RecyclerView with an ordinary list of objects and exposes that list through the List
 * interface. Each List call that changes the items is passed to the backing list and then triggers
 * notifyDataSetChanged, so every row is rebound. Rows are simple_list_item_1 TextViews that show
 * toString, with alternating backgrounds and an optional single selection. The selected item is
 * shared by binding, the row click handler and refresh. Selecting or activating a row is reported
 * to the click listener with a null parent and the row position passed as both position and id.
 */
package cs.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import cs.uilibrary.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

public class UIRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements List<Object> {
    private List<Object> _items = new ArrayList<>();

    private AdapterView.OnItemClickListener _l;
    private Object _selected;

    private LayoutInflater _inflater;
    private int _oddColor, _selectedColor;
    private boolean _selectable;

    /**
     * Copies the array elements in order, so a null array gives an empty adapter. The two colors
     * are read from resources once, here.
     */
    public UIRecyclerAdapter(Context context, Object[] col) {
        if (col != null) {
            for (int i = 0; i < col.length; i++) {
                _items.add(col[i]);
            }
        }

        _inflater = LayoutInflater.from(context);
        _oddColor = context.getResources().getColor(R.color.odd_color);
        _selectedColor = context.getResources().getColor(R.color.selected_color);
    }

    public UIRecyclerAdapter(Context context, Collection<?> col) {
        // col must not be null. Its elements are copied, so later changes to col do not reach the
        // adapter.
        this(context, col.toArray());
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        Object o = _items.get(position);

        ((UIRecyclerHolder) vh).update(position, o);
        // Even positions get odd_color and odd positions get 0. Setting 0 also clears a color left
        // on a recycled view; for example, position 3 gives 3 % 2 = 1 and so 0.
        vh.itemView.setBackgroundColor(position % 2 == 0 ? _oddColor : 0);

        if (_selectable) {
            // While selection is on and nothing is selected, the first row bound takes the
            // selection and is reported to the listener.
            if (_selected == null) {
                _selected = o;
                if (_l != null) {
                    _l.onItemClick(null, vh.itemView, position, position);
                }
            }
            // The check uses identity, so an equal but distinct object is not highlighted.
            if (_selected == o) {
                vh.itemView.setBackgroundColor(_selectedColor);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new UIRecyclerHolder(_inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        _l = l;
    }

    public void setSelectable(boolean selectable) {
        _selectable = selectable;
        // A rebind is needed so highlights appear or disappear at once.
        notifyDataSetChanged();
    }

    public Object getSelectedItem() {
        return _selected;
    }

    public void refresh() {
        // contains uses equals, so the selection survives as long as an equal item is still in the
        // list.
        if (_selectable && !_items.contains(_selected)) {
            _selected = null;
        }
        notifyDataSetChanged();

        // A null view and -1 report that nothing is selected. Binding runs in a later layout pass,
        // so onBindViewHolder may then auto-select a row and call the listener again with a real
        // position.
        if (_selectable && _selected == null && _l != null) {
            _l.onItemClick(null, null, -1, -1);
        }
    }

    @Override
    public Stream<Object> parallelStream() {
        return null;
    }

    @Override
    public boolean removeIf(Predicate<? super Object> filter) {
        return false;
    }

    @Override
    public Stream<Object> stream() {
        return null;
    }

    @Override
    public void forEach(Consumer<? super Object> action) {

    }

    @Override
    public boolean add(Object object) {
        // The adapter notifies only when the backing list reports a change.
        if (_items.add(object)) {
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void add(int index, Object object) {
        _items.add(index, object);
        notifyDataSetChanged();
    }

    @Override
    public boolean addAll(Collection<? extends Object> collection) {
        if (_items.addAll(collection)) {
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean addAll(int index, Collection<? extends Object> collection) {
        if (_items.addAll(index, collection)) {
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clear() {
        _items.clear();
        notifyDataSetChanged();
    }

    @Override
    public boolean contains(Object object) {
        return _items.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return _items.containsAll(collection);
    }

    @Override
    public Object get(int index) {
        return _items.get(index);
    }

    @Override
    public int indexOf(Object object) {
        return _items.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return _items.isEmpty();
    }

    @Override
    public Iterator<Object> iterator() {
        return _items.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return _items.lastIndexOf(object);
    }

    @Override
    public ListIterator<Object> listIterator() {
        return _items.listIterator();
    }

    @Override
    public ListIterator<Object> listIterator(int index) {
        return _items.listIterator(index);
    }

    @Override
    public boolean remove(Object object) {
        if (_items.remove(object)) {
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object remove(int index) {
        // An out-of-range index throws from the list before any notification.
        Object o = _items.remove(index);
        notifyDataSetChanged();
        return o;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        if (_items.removeAll(collection)) {
            notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void replaceAll(UnaryOperator<Object> operator) {

    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return false;
    }

    @Override
    public Object set(int index, Object object) {
        Object o = _items.set(index, object);
        notifyDataSetChanged();
        return o;
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public void sort(Comparator<? super Object> comparator) {
        // Reorders the backing list in place with the given comparator.
        Collections.sort(_items, comparator);
    }

    @Override
    public Spliterator<Object> spliterator() {
        return null;
    }

    @Override
    public List<Object> subList(int start, int end) {
        return null;
    }

    @Override
    public Object[] toArray() {
        return _items.toArray();
    }

    @Override
    public <T1> T1[] toArray(T1[] array) {
        return _items.toArray(array);
    }

    /**
     * Returns a new list that holds the same item references.
     */
    public <T> List<T> asList(Class<T> tClass) {
        ArrayList<T> arr = new ArrayList<>();
        for (Object o : _items) {
            arr.add((T) o);
        }
        return arr;
    }

    /**
     * The position is read before removal. remove drops the first equal item, which sits at pos,
     * so inserting at pos keeps its place. For example, [a, b, c] with replace(b, x) gives pos 1,
     * then [a, c], then [a, x, c]. If the item is absent, the value is appended.
     */
    public void replace(Object oldV, Object value) {
        int pos = _items.indexOf(oldV);
        _items.remove(oldV);
        if (pos != -1) {
            _items.add(pos, value);
        } else {
            _items.add(value);
        }
        notifyDataSetChanged();
    }

    /**
     * Holds the item and position from the last bind, so a click can act on the row as it is now
     * shown.
     */
    private class UIRecyclerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Object _item;
        int _position;

        public UIRecyclerHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicking an unselected row only moves the highlight. Clicking the row that is
            // already selected, or any row when selection is off, calls the listener.
            if (_selectable && _selected != _item) {
                _selected = _item;
                notifyDataSetChanged();
            } else if (_l != null) {
                _l.onItemClick(null, itemView, _position, _position);
            }
        }

        public void update(int position, Object item) {
            _position = position;
            _item = item;

            // The cast relies on the root of simple_list_item_1 being a TextView.
            if (_item != null) {
                ((TextView) itemView).setText(_item.toString());
            } else {
                ((TextView) itemView).setText(null);
            }
        }
    }
}
