/*
 * Binds each contact phone entry to a row inflated from the list_phone layout, with the contact's
 * name on one line and the number with its phone-type label on the other. Rows are recycled: a new
 * view gets a HolderView stored as its tag, and later binds reuse that holder. Photos are loaded
 * lazily into the ContactInfo itself, so a loaded bitmap is reused on later binds instead of being
 * fetched again.
 */
package br.com.obroro.nomad.adapters;

import android.app.Activity;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.obroro.nomad.R;

import java.util.ArrayList;

public class T9Adapter extends MainAdapter
{
    private AppCompatActivity mRootActivity;
    private LayoutInflater mLayoutInflater = null;
    
    public T9Adapter(Activity act, ArrayList<ContactInfo> contacts) {
        super(act, contacts);
        // The activity passed in must be an AppCompatActivity, or this cast fails.
        mRootActivity = (AppCompatActivity) act;
        mLayoutInflater = LayoutInflater.from(mRootActivity.getApplicationContext());
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent)
    {
        ContactInfo phone = (ContactInfo) getItem(itemPosition);
        
        HolderView holder = null;
        
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.list_phone, null);
            holder = new HolderView(convertView);
            convertView.setTag(holder);
        } else {
            holder = (HolderView) convertView.getTag();
        }


        // Stays empty unless the type is TYPE_CUSTOM with a non-null custom label, so getTypeLabel
        // receives the user's own label only for custom types.
        String customType="";
        
        if(phone.getLabelType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM){
            if(phone.getCustomLabel()!=null){
                customType=phone.getCustomLabel();
            }
        }
        
        // The custom label text is used only for TYPE_CUSTOM; for other types the system label for that
        // type is shown.
        String phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mRootActivity.getApplicationContext().getResources(), phone.getLabelType(), customType);
        
        holder.hvT9Label.setText(phone.getName());
        // For a mobile number this gives text such as "555-1234 (Mobile)".
        holder.hvT9Info.setText(phone.getPhoneNumber() + " (" + phoneLabel + ")");

        if (phone.getPhotoID() > 0) {
            if (phone.getPhoto() == null) {
                phone.setPhoto(phone.getPhotoID(), mRootActivity.getApplicationContext());
            }
            // Checked again because the load above may still leave no photo, and the default
            // contact image is shown in that case.
            if (phone.getPhoto() == null) {
                holder.hvT9PhotoView.setImageResource(R.drawable.ic_contact_photo);
            } else {
                holder.hvT9PhotoView.setImageBitmap(phone.getPhoto());
            }
        } else {
            holder.hvT9PhotoView.setImageResource(R.drawable.ic_contact_photo);
        }


        return convertView;
    }
}
