package br.com.obroro.nomad.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.obroro.nomad.R;

import java.util.ArrayList;

/**
 * Single-row adapter that shows an "add contact" entry; its header shows the favorites title only
 * when the favorites list is empty.
 */
public class AddFavoritesListAdapter extends MainAdapter {

    private boolean mIsEmpty = false;
    private Activity mRootActivity;
    private LayoutInflater mLayoutInflater;

    public AddFavoritesListAdapter(Activity rootActivity, ArrayList<ContactInfo> contacts) {
        super(rootActivity, contacts);

        mRootActivity = rootActivity;
        mLayoutInflater = LayoutInflater.from(mRootActivity.getApplicationContext());
    }

    @Override
    public int getCount() {
        // Always one row, whatever the size of the list, so getView must not index into contacts.
        return 1;
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent) {
        HolderView holder = null;

        // Verifica se a View eh nula
        if (convertView == null) {
            // Inflamos a view a partir do layout XML
            convertView = mLayoutInflater.inflate(R.layout.group_empty_item, null, true);

            // Pega a HolderView
            holder = new HolderView(convertView);

            // Atribui a Tag para o holder
            convertView.setTag(holder);

        } else {
            // Pega o holder da view
            holder = (HolderView) convertView.getTag();
        }

        // Atribuimos os valores na holder view
        holder.hvText.setText(mRootActivity.getApplicationContext().getString(R.string.favorites_add_contact));

        // A non-empty list has its own header row above, so this one is hidden; a recycled view
        // stays GONE afterwards, since nothing here sets it VISIBLE again.
        if (contacts.size() == 0) {
            holder.hvHeader.setText(R.string.favorites_title);
        } else {
            holder.hvHeader.setVisibility(View.GONE);
        }


        // Retornamos a view
        return convertView;
    }

}
