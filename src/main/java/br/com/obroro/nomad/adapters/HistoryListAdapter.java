package br.com.obroro.nomad.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.obroro.nomad.FragmentRecents;
import br.com.obroro.nomad.R;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.ContactUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Call history adapter: each row shows the call time and a call-type icon, and rows are grouped
 * under date headers.
 */
public class HistoryListAdapter extends MainAdapter implements View.OnClickListener {

    private boolean mIsEmpty = false;
    private boolean mShowPhotos;

    private Activity mRootActivity;
    private LayoutInflater mLayoutInflater;

    public HistoryListAdapter(Activity rootActivity, ArrayList<ContactInfo> contacts) {
        super(rootActivity, contacts);

        mRootActivity = rootActivity;
        mLayoutInflater = LayoutInflater.from(mRootActivity.getApplicationContext());
    }

    @Override
    public int getCount() {
        // Sets mIsEmpty, which getView reads; one placeholder row stands in for an empty history.
        int size = contacts.size();
        if (size > 0) {
            mIsEmpty = false;
        } else {
            size = 1;
            mIsEmpty = true;
        }
        return size;
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent) {
        if (!mIsEmpty) {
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
                contactInfoLabel = mRootActivity.getApplicationContext().getResources().getString(R.string.other_contact_unknown);
            }

            // Atribuimos os valores na holder view
            holder.hvText.setText(contactTextLabel);
            holder.hvInfo.setText(contactInfoLabel);
            holder.hvNumber.setText(contact.getPhoneNumber());

            // Pegando a hora da chamada
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            holder.hvDate.setText(dateFormat.format(contact.getDate()));

            // Icone do tipo da chamada
            Drawable currentIcon = null;
            // Call types other than incoming, outgoing and missed get a null icon, which also
            // clears the icon on a recycled view.
            switch (contact.getCallType()) {
                case CallLog.Calls.INCOMING_TYPE:
                    currentIcon = FragmentRecents.ICON[0];
                    break;
                case CallLog.Calls.OUTGOING_TYPE:
                    currentIcon = FragmentRecents.ICON[1];
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    currentIcon = FragmentRecents.ICON[2];
                    break;
            }
            holder.hvIcon.setImageDrawable(currentIcon);

            if (mShowPhotos) {
                holder.hvPhotoView.setVisibility(View.VISIBLE);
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
                // Resource id -1 is not a valid resource, so the image is cleared and the view is
                // then hidden.
                holder.hvPhotoView.setImageResource(-1);
                holder.hvPhotoView.setVisibility(View.GONE);
            }

            // Resolvendo o agrupamento por data
            boolean putHeader = true;
            // The header key includes hh:mm in 12-hour form, so calls share a header only when
            // they fall in the same minute; for example 05/03/2024 02:10 in the morning and the
            // afternoon give the same key.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm", Locale.getDefault());
            String dateA = sdf.format(contact.getDate());

            // Removes the spaces, so the header text reads like 05/03/202402:10.
            dateA = replaceString(dateA, " ", "", "");
            if (itemPosition != 0) {
                // Checando a data atual com a data da chamada anterior
                ContactInfo contactBefore = (ContactInfo) getItem(itemPosition - 1);
                String dateB = sdf.format(contactBefore.getDate());
                dateB = replaceString(dateB, " ", "", "");
                if (dateA.equals(dateB) == false) {
                    putHeader = true;
                } else {
                    putHeader = false;
                }
            }

            // The first row always gets a header; after that a header is shown only when the key
            // changes from the row before.
            if (putHeader) {
                holder.hvHeader.setVisibility(View.VISIBLE);
                holder.hvHeader.setText(dateA);
            } else {
                holder.hvHeader.setVisibility(View.GONE);
            }
        }
        else
        {
            HolderView holder = null;

            // Verifica se a View eh nula
            if (convertView == null)
            {
                // Inflamos a view a partir do layout XML
                convertView = mLayoutInflater.inflate(R.layout.group_empty_item, null, true);

                // Pega a HolderView
                holder = new HolderView(convertView);

                // Atribui a Tag para o holder
                convertView.setTag( holder );
            }
            else
            {
                // Pega o holder da view
                holder = (HolderView) convertView.getTag();
            }

            holder.hvText.setText(mRootActivity.getApplicationContext().getResources().getString(R.string.tab_recents_no_call));
            // The empty-state row has no date header.
            holder.hvHeader.setVisibility(View.GONE);
        }

        // Retornamos a view
        return convertView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
