/*
 * Adapts a list of Selector options to rows of R.layout.call_selector. Each row shows the option's
 * label and icon. Disabled options are drawn in grey and reported through isEnabled, so the list
 * does not treat them as clickable. The list is held by reference, so later changes to it appear
 * after notifyDataSetChanged.
 */
package br.com.obroro.nomad.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.obroro.nomad.R;

import java.util.List;

public class SelectorAdapter extends BaseAdapter
{
    private List<Selector> mList;
    private Context mContext;

    @Override
    public Object getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public int getCount()
    {
        return mList.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the item id.
        return position;
    }

    public SelectorAdapter(Context c, List<Selector> lista)
    {
        mList = lista;
        mContext = c;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Selector select = mList.get(position);

        LayoutInflater inflaterDialog = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored. Because no recycled row
        // carries over, enabled rows never need their text color reset.
        View rowSelectDialog = inflaterDialog.inflate(R.layout.call_selector, null);

        TextView callOption = (TextView) rowSelectDialog.findViewById(R.id.call_option_select);
        ImageView icon = (ImageView) rowSelectDialog.findViewById(R.id.icon_select);

        callOption.setText(select.label);

        if(!select.isEnabled())
        {
            // Only disabled rows get a color, and enabled rows keep the layout's default.
            callOption.setTextColor(Color.GRAY);
        }

        icon.setImageResource(select.iconId);

        return rowSelectDialog;
    }

    /**
     * Runs the same query as ContactUtil.loadContactPhoto, but with no id check, decode options or
     * cache, so every call queries the provider. A missing row or a null blob returns null.
     */
    public Bitmap loadImage(Context ctx, long photoId)
    {
        Bitmap photoBm = null;

        Cursor photoCursor = null;

        try
        {
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
            photoCursor = ctx.getContentResolver().query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);

            if (photoCursor.moveToFirst())
            {
                if (!photoCursor.isNull(0))
                {
                    byte[] photoData = photoCursor.getBlob(0);
                    photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                }
            }
        }
        finally
        {
            // The cursor is closed in finally even when decoding throws.
            if (photoCursor != null)
            {
                photoCursor.close();
            }
        }

        return photoBm;
    }

    @Override
    public boolean isEnabled(int position)
    {
        // Rows whose Selector is disabled are neither selectable nor clickable in the list.
        return mList.get(position).isEnabled();
    }
}
