/*
 * Fills the top-calls list from a list of ContactInfo, with a titled header above the first row
 * and a call button on each row. getCount and getView share the mIsEmpty flag. An empty list
 * reports one row, and getView then draws a placeholder from the group_empty_item layout instead
 * of a contact. A tap on the call button goes to the inherited onClick, which reads the number
 * that this adapter writes into the row's hidden field and places the call. Whether photos are
 * shown is read from NomadPreferences on each bind.
 */
package br.com.obroro.nomad.adapters;

import android.app.Activity;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.obroro.nomad.R;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.ContactUtil;

import java.util.ArrayList;

public class TopCallsListAdapter extends MainAdapter implements View.OnClickListener {

    private LayoutInflater mLayoutInflater = null;
    private Activity mRootActivity;
    /**
     * Set by getCount and read by getView, so getCount must run before getView for the flag to
     * match the current list.
     */
    private boolean mIsEmpty = false;
    private boolean mShowPhotos = false;

    public TopCallsListAdapter(Activity act, ArrayList<ContactInfo> contacts) {
        super(act, contacts);
        mRootActivity = act;
        mLayoutInflater = LayoutInflater.from(mRootActivity.getApplicationContext());
    }

    @Override
    public int getCount() {
        // Example: with 0 contacts this returns 1 and sets mIsEmpty, so a single placeholder row
        // is drawn; with 3 contacts it returns 3.
        int contCount = contacts.size();
        if (contCount > 0) {
            mIsEmpty = false;
        } else {
            contCount = 1;
            mIsEmpty = true;
        }
        return contCount;
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent) {

        if (!mIsEmpty) {
            ContactInfo contact = (ContactInfo) getItem(itemPosition);
            HolderView holder;

            mShowPhotos = NomadPreferences.getInstance().getGenShowContactsPhotosEnabled();

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.group_item, null, true);
                holder = new HolderView(convertView);
                convertView.setTag(holder);
                // The click listener and the hidden date and icon views are set only when the row
                // is first inflated, and recycled rows keep them.
                holder.hvButton.setOnClickListener(this);

                holder.hvDate.setVisibility(View.GONE);
                holder.hvIcon.setVisibility(View.GONE);
            } else {
                holder = (HolderView) convertView.getTag();
            }

            String customType = "";

            if (contact.getLabelType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                if (contact.getCustomLabel() != null) {
                    customType = contact.getCustomLabel();
                }
            }

            String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mRootActivity.getApplicationContext().getResources(), contact.getLabelType(), customType);

            String contactTextLabel;
            String contactInfoLabel;

            // A contact with no name shows its number as the title and the unknown-contact string
            // as the second line.
            if (contact.getName() != null && contact.getName().length() > 0) {
                contactTextLabel = contact.getName();
                contactInfoLabel = contact.getPhoneNumber() + " (" + phoneLabel + ")";
            } else {
                contactTextLabel = contact.getPhoneNumber();
                contactInfoLabel = mRootActivity.getApplicationContext().getString(R.string.other_contact_unknown);
            }

            holder.hvText.setText(contactTextLabel);
            holder.hvInfo.setText(contactInfoLabel);
            // The inherited onClick reads this hidden text to get the number to dial.
            holder.hvNumber.setText(contact.getPhoneNumber());

            if (mShowPhotos) {

                holder.hvPhotoView.setVisibility(View.VISIBLE);
                // Any photo id other than -1 triggers a load, and the result is cached on the
                // contact for later binds.
                if (contact.getPhotoID() != -1 && contact.getPhoto() == null) {
                    contact.setPhoto(ContactUtil.loadContactPhoto(mRootActivity.getApplicationContext(), contact.getPhotoID(), null));
                }

                if (contact.getPhoto() != null) {
                    holder.hvPhotoView.setImageBitmap(contact.getPhoto());
                } else {
                    holder.hvPhotoView.setImageResource(R.drawable.ic_contact_photo);
                }
            } else {
                // Drops any bitmap left from an earlier bind of this recycled row before hiding
                // the view.
                holder.hvPhotoView.setImageBitmap(null);
                holder.hvPhotoView.setVisibility(View.GONE);
            }


            // Only the first row shows the section header, so the title appears once, at the top
            // of the list.
            if (itemPosition == 0) {
                holder.hvHeader.setVisibility(View.VISIBLE);
                holder.hvHeader.setText(mRootActivity.getApplicationContext().getString(R.string.top_calls_title));
            } else {
                holder.hvHeader.setVisibility(View.GONE);
            }
        } else {
            HolderView holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.group_empty_item, null, true);
                holder = new HolderView(convertView);
                convertView.setTag(holder);
                holder.hvText = (TextView) convertView.findViewById(R.id.text_name);
                holder.hvHeader = (TextView) convertView.findViewById(R.id.list_header_title_recent);
            } else {
                holder = (HolderView) convertView.getTag();
            }
            // The placeholder texts are set on every bind, whether the view was just inflated or
            // recycled.
            holder.hvText.setText(mRootActivity.getApplicationContext().getString(R.string.top_calls_no_call_made));
            holder.hvHeader.setText(mRootActivity.getApplicationContext().getString(R.string.top_calls_title));
        }


        return convertView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
