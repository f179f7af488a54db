package br.com.obroro.nomad.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a cursor: each row is bound with the cursor moved to its position.
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;

    public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH holder, int position) {
        onBindViewHolder(holder, (Cursor) getItem(position), position);
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    public Object getItem(int position) {
        mCursor.moveToPosition(position);
        return mCursor;
    }

    /**
     * Shows the new cursor and returns the old one, which is left open.
     */
    public Cursor swapCursor(Cursor cursor) {
        Cursor old = mCursor;
        mCursor = cursor;
        notifyDataSetChanged();
        return old;
    }
}
