package br.com.obroro.nomad.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.obroro.nomad.R;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.ContactUtil;

import java.util.ArrayList;

/**
 * Search results adapter; an empty list is shown as one "not found" row instead of no rows.
 */
public class FoundContactsListAdapter extends MainAdapter implements View.OnClickListener {

    private boolean mIsEmpty = false;
    private boolean mShowPhotos;

    private Activity mRootActivity;
    private LayoutInflater mLayoutInflater;

    public FoundContactsListAdapter(Activity rootActivity, ArrayList<ContactInfo> contacts) {
        super(rootActivity, contacts);

        mRootActivity = rootActivity;
        mLayoutInflater = LayoutInflater.from(mRootActivity.getApplicationContext());
    }

    @Override
    public int getCount() {
        // mIsEmpty is set here as a side effect and read in getView, so getView depends on
        // getCount having been called after the list last changed.
        int size = contacts.size();
        if (size > 0) {
            mIsEmpty = false;
        } else {
            // One row for the empty state; getView then must not call getItem(0) on the empty
            // list.
            size = 1;
            mIsEmpty = true;
        }
        return size;
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent) {
        if (!mIsEmpty) {
            // Valid only while mIsEmpty is false, since position 0 does not exist in an empty
            // list.
            ContactInfo contact = (ContactInfo) getItem(itemPosition);

            mShowPhotos = NomadPreferences.getInstance().getGenShowContactsPhotosEnabled();

            HolderView holder = null;

            // Verifica se a View eh nula
            if (convertView == null) {
                // Inflamos a view a partir do layout XML
                convertView = mLayoutInflater.inflate(R.layout.group_item, null, true);

                // Pega a HolderView
                holder = new HolderView(convertView);

                // Atribui a Tag para o holder
                convertView.setTag(holder);

                // Associando o evendOnClick para o botao do contato
                holder.hvButton.setOnClickListener(this);

                holder.hvDate.setVisibility(View.GONE);
                holder.hvIcon.setVisibility(View.GONE);
            } else {
                // Pega o holder da convertView
                holder = (HolderView) convertView.getTag();
            }

            // A Label e a info de cada item dependem do fato if do contato tem um nome ou nao.
            // Inicialmente assume-se que o contato nao tem um nome
            String contactTextLabel;
            String contactInfoLabel;

            // Resolvendo o problema do label
            String customLabel = "";
            // The custom label text is used only for TYPE_CUSTOM; other types map to their
            // built-in label.
            if (contact.getLabelType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                if (contact.getCustomLabel() != null) {
                    customLabel = contact.getCustomLabel();
                }
            }
            final String label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mRootActivity.getApplicationContext().getResources(), contact.getLabelType(), customLabel);

            // Se ele possuir um nome
            if (contact.getName() != null && contact.getName().length() > 0) {
                contactTextLabel = contact.getName();
                contactInfoLabel = contact.getPhoneNumber() + " (" + label + ")";
            } else {
                contactTextLabel = contact.getPhoneNumber();
                contactInfoLabel = mRootActivity.getApplicationContext().getString(R.string.other_contact_unknown);
            }

            // Atribuimos os valores na holder view
            holder.hvText.setText(contactTextLabel);
            holder.hvInfo.setText(contactInfoLabel);
            holder.hvNumber.setText(contact.getPhoneNumber());

            if (mShowPhotos) {
                holder.hvPhotoView.setVisibility(View.VISIBLE);
                // The loaded photo is cached in the ContactInfo, so it is fetched at most once
                // while the contact stays in the list.
                if (contact.getPhotoID() != -1 && contact.getPhoto() == null) {
                    Bitmap bmp = ContactUtil.loadContactPhoto(mRootActivity.getApplicationContext(), contact.getPhotoID(), null);
                    contact.setPhoto(bmp);
                }
                if (contact.getPhoto() != null)
                    holder.hvPhotoView.setImageBitmap(contact.getPhoto());
                else {
                    holder.hvPhotoView.setImageResource(R.drawable.ic_contact_photo);
                }
            } else {
                // Clearing the image keeps a recycled view from showing an earlier contact's
                // photo.
                holder.hvPhotoView.setImageBitmap(null);
                holder.hvPhotoView.setVisibility(View.GONE);
            }

            // Acertando o header
            if (itemPosition != 0) {
                holder.hvHeader.setVisibility(View.GONE);
            } else {
                holder.hvHeader.setVisibility(View.VISIBLE);
                holder.hvHeader.setText(mRootActivity.getApplicationContext().getString(R.string.other_contact_found));
            }
        } else {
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

            // The empty row keeps the same header text as the filled list, so the section title
            // does not change.
            holder.hvText.setText(mRootActivity.getApplicationContext().getString(R.string.other_contact_not_found));
            holder.hvHeader.setText(mRootActivity.getApplicationContext().getString(R.string.other_contact_found));
        }

        // Retornamos a view
        return convertView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
