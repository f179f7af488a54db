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
 * Adapter for the favorites list; every row uses group_item without the date and call-type icon.
 */
public class FavoritesListAdapter extends MainAdapter implements View.OnClickListener {

    private boolean mShowPhotos;

    private Activity mRootActivity;
    private LayoutInflater mLayoutInflater;

    public FavoritesListAdapter(Activity rootActivity, ArrayList<ContactInfo> contacts) {
        super(rootActivity, contacts);

        mRootActivity = rootActivity;
        mLayoutInflater = LayoutInflater.from(mRootActivity.getApplicationContext());
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent) {
        ContactInfo contact = (ContactInfo) getItem(itemPosition);

        // The preference is read again for each row, so a change takes effect on the next redraw.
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
        // getTypeLabel receives the custom text only for TYPE_CUSTOM; other types use their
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
            // For example a named mobile contact shows "5551234 (Mobile)" under its name.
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
            // The loaded bitmap is stored in the list's ContactInfo, so each contact's photo is
            // loaded once and reused on later redraws.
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
            // The image is cleared so a recycled view does not keep an earlier contact's photo.
            holder.hvPhotoView.setImageBitmap(null);
            holder.hvPhotoView.setVisibility(View.GONE);
        }

        // Acertando o header
        if (itemPosition != 0) {
            holder.hvHeader.setVisibility(View.GONE);
        } else {
            holder.hvHeader.setVisibility(View.VISIBLE);
            holder.hvHeader.setText(mRootActivity.getApplicationContext().getString(R.string.favorites_title));
        }

        // Retornamos a view
        return convertView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
