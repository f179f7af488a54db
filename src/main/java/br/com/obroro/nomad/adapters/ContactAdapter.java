/*
 * Binds rows of a contacts-provider phone cursor to ContactViewHolder items in a RecyclerView. For
 * each bound row, onBindViewHolder reads number, name, type, label and photo ID into a fresh
 * ContactInfo, builds a title and an info line from it, and shows or hides the photo by the
 * current preference. getContactItem rebuilds the same ContactInfo for a given position. One
 * static ClickListener is shared by every instance and handed to each view holder when it is
 * created.
 */
package br.com.obroro.nomad.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.obroro.nomad.R;
import br.com.obroro.nomad.adapters.holder.ContactViewHolder;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.ContactUtil;

public class ContactAdapter extends RecyclerViewCursorAdapter<ContactViewHolder> {

    private Activity mActivity;
    private boolean showPhotos;
    /**
     * Static, so all ContactAdapter instances share one listener; its value is copied into each
     * holder in onCreateViewHolder, so holders created before setOnItemClickListener keep the
     * earlier listener.
     */
    private static ClickListener clickListener = null;

    public ContactAdapter(Activity context)
    {
        super();
        mActivity = context;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder viewHolder, Cursor cursor, int position)
    {
        // A new object on each bind, so getPhoto() is still null below and the photo is loaded
        // again every time the row is bound.
        ContactInfo newContact = new ContactInfo();

        String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        int labelType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
        String customLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

        newContact.setPhoneNumber(phone);
        newContact.setName(name);
        newContact.setLabelType(labelType);
        newContact.setCustomLabel(customLabel);

        // PHOTO_ID is null when the contact has no photo; the photo ID then keeps ContactInfo's
        // default of 0.
        if (photoId != null) {
            newContact.setPhotoID(Integer.parseInt(photoId));
        }

        // Read on every bind, so a change to the photo preference shows on the next bind.
        showPhotos = NomadPreferences.getInstance().getGenShowContactsPhotosEnabled();

        // The custom label text is passed only for TYPE_CUSTOM; for the other types getTypeLabel
        // returns the localized type name instead.
        String customLabelAux = "";
        if (newContact.getLabelType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
            if (newContact.getCustomLabel() != null) {
                customLabelAux = newContact.getCustomLabel();
            }
        }
        final String label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mActivity.getResources(), newContact.getLabelType(), customLabelAux);

        String contactTextLabel;
        String contactInfoLabel;
        // Example: name "X", number "5551234", custom label "Gym" gives title "X" and info
        // "5551234 (Gym)"; a null or empty name puts the number in the title and the
        // unknown-contact string in the info line.
        if (newContact.getName() != null && newContact.getName().length() > 0) {
            contactTextLabel = newContact.getName();
            contactInfoLabel = newContact.getPhoneNumber() + " (" + label + ")";
        } else {
            contactTextLabel = newContact.getPhoneNumber();
            contactInfoLabel = mActivity.getString(R.string.other_contact_unknown);
        }

        viewHolder.text.setText(contactTextLabel);
        viewHolder.info.setText(contactInfoLabel);

        viewHolder.hiddenNumber.setText(newContact.getPhoneNumber());

        if (showPhotos) {
            viewHolder.contactPhoto.setVisibility(View.VISIBLE);
            if (newContact.getPhotoID() != -1 && newContact.getPhoto() == null) {
                Bitmap bmp = ContactUtil.loadContactPhoto(mActivity, newContact.getPhotoID(), null);
                newContact.setPhoto(bmp);
            }
            if (newContact.getPhoto() != null)
                viewHolder.contactPhoto.setImageBitmap(newContact.getPhoto());
            else
                viewHolder.contactPhoto.setImageResource(R.drawable.ic_contact_photo);
        } else {
            // The bitmap is cleared as well as hidden, so a recycled holder drops the previous
            // contact's photo.
            viewHolder.contactPhoto.setImageBitmap(null);
            viewHolder.contactPhoto.setVisibility(View.GONE);
        }

        // Acertando o header
        if (position != 0) {
            // Only position 0 shows the header, so the list gets one section title; recycled
            // holders must be reset to GONE here.
            viewHolder.headerTitle.setVisibility(View.GONE);
        } else {
            viewHolder.headerTitle.setVisibility(View.VISIBLE);
            viewHolder.headerTitle.setText(mActivity.getString(R.string.other_contact_found));
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflamos a view a partir do layout XML
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_item, parent, false);

        // Filling the view
        return new ContactViewHolder(view, clickListener, mActivity);
    }

    /**
     * Returns null for a position outside 0 to getItemCount()-1, or when getItem gives no cursor;
     * otherwise a ContactInfo with number, name, label type, custom label and photo ID, but no
     * bitmap. It also refreshes showPhotos.
     */
    public ContactInfo getContactItem(int position) {
        ContactInfo newContact = null;
        if (position < getItemCount() && position >= 0) {
            Cursor cursor = (Cursor) getItem(position);
            if (cursor != null) {
                newContact = new ContactInfo();

                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                int labelType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                String photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                String customLabel = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

                newContact.setPhoneNumber(phone);
                newContact.setName(name);
                newContact.setLabelType(labelType);
                newContact.setCustomLabel(customLabel);

                if (photoId != null) {
                    newContact.setPhotoID(Integer.parseInt(photoId));
                }

                showPhotos = NomadPreferences.getInstance().getGenShowContactsPhotosEnabled();

                String customLabelAux = "";
                if (newContact.getLabelType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    if (newContact.getCustomLabel() != null) {
                        customLabelAux = newContact.getCustomLabel();
                    }
                }
                final String label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mActivity.getResources(), newContact.getLabelType(), customLabelAux);

                String contactTextLabel;
                String contactInfoLabel;
                if (newContact.getName() != null && newContact.getName().length() > 0) {
                    contactTextLabel = newContact.getName();
                    contactInfoLabel = newContact.getPhoneNumber() + " (" + label + ")";
                } else {
                    contactTextLabel = newContact.getPhoneNumber();
                    contactInfoLabel = mActivity.getString(R.string.other_contact_unknown);
                }
            }
        }
        return newContact;
    }

    public interface ClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    /**
     * Replaces the listener for all instances, but only holders created afterwards receive it.
     */
    public void setOnItemClickListener(ClickListener clickListenerPassed) {
        ContactAdapter.clickListener = clickListenerPassed;
    }
}
