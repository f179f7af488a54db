/*
 * Concatenates child list adapters into one list. Each position-based method walks the children in
 * the order they were added, subtracting each child's row count until the position falls inside
 * one child, then asks that child with the local position. View types are renumbered so each child
 * gets its own block after the blocks of the children before it, and the ListView never reuses a
 * row view across children.
 */
package br.com.obroro.nomad.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several list adapters one after the other in one ListView; a change in any of them
 * redraws the list.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> mAdapters = new ArrayList<ListAdapter>();

    public void addAdapter(ListAdapter adapter) {
        mAdapters.add(adapter);
        // Each call registers a separate observer, so adding the same adapter twice counts its
        // rows twice and redraws twice per change.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter adapter : mAdapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (ListAdapter adapter : mAdapters) {
            if (position < adapter.getCount()) {
                return adapter.getItem(position);
            }
            // With children of 2 and 3 rows, position 3 skips the first child (3 - 2 = 1) and
            // returns row 1 of the second child.
            position -= adapter.getCount();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the merged position, not the child's own item id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter adapter : mAdapters) {
            count += adapter.getViewTypeCount();
        }
        // At least 1, since ListView requires a positive view type count even when no child has
        // been added.
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int offset = 0;
        for (ListAdapter adapter : mAdapters) {
            if (position < adapter.getCount()) {
                int type = adapter.getItemViewType(position);
                // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted; with
                // children of 2 and 1 view types, the second child's type 0 becomes 2.
                return type < 0 ? type : offset + type;
            }
            position -= adapter.getCount();
            offset += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (ListAdapter adapter : mAdapters) {
            if (position < adapter.getCount()) {
                return adapter.getView(position, convertView, parent);
            }
            position -= adapter.getCount();
        }
        return null;
    }
}
