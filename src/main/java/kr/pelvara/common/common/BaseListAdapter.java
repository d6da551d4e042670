/*
 * Base ListView adapter that holds a list of items and reuses row views through view holders.
 * Subclasses supply the row layout, create one holder per inflated row and bind an item to it.
 * Each mutator changes items first and then calls notifyDataSetChanged so the list redraws.
 */
package kr.pelvara.common.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import kr.pelvara.common.util.ListUtils;

public abstract class BaseListAdapter<D, H> extends BaseAdapter {
    protected Context context;
    protected List<H> viewHolders = ListUtils.newList();
    protected List<D> items = ListUtils.newList();

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    public void addItem(D item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addItems(int index, List<D> items) {
        this.items.addAll(index, items);
        notifyDataSetChanged();
    }

    public abstract H createViewHolder(View view, int position);

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public List<D> getItems() {
        return items;
    }

    public D getLastItem() {
        if (getCount() == 0) {
            return null;
        }

        return items.get(items.size() - 1);
    }

    public abstract int getItemLayoutId();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public D getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        H h;
        if (convertView == null) {
            // Inflating with a null parent ignores the root layout params of the row layout; the
            // holder goes into the view's tag so that a recycled row can get it back.
            convertView = LayoutInflater.from(context).inflate(getItemLayoutId(), null);
            h = createViewHolder(convertView, position);
            convertView.setTag(h);
            // This class only adds to viewHolders, one entry for each freshly inflated row.
            viewHolders.add(h);
        } else {
            // The unchecked cast holds because every recycled view came from the inflate branch,
            // which sets the tag.
            h = (H) convertView.getTag();
        }

        bindViewHolder(h, getItem(position), position);

        return convertView;
    }

    public abstract void bindViewHolder(H viewHolder, D item, int position);

    public void setItems(List<D> items) {
        this.items = ListUtils.copyOf(items);
        notifyDataSetChanged();
    }
}
