package br.com.obroro.nomad.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.obroro.nomad.HomeActivity;
import br.com.obroro.nomad.R;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.CallUtil;
import br.com.obroro.nomad.utils.RoundedImageView;

import java.util.ArrayList;

/**
 * Base list adapter over a shared ContactInfo list; subclasses supply the item views, and the
 * call-button click handler lives here so every subclass gets it.
 */
public class MainAdapter extends BaseAdapter implements View.OnClickListener
{
    private Activity mRootActivity;
    public ArrayList<ContactInfo> contacts;
    
    public MainAdapter(Activity act, ArrayList<ContactInfo> contacts) {
        mRootActivity = act;
        this.contacts = contacts;
    }
    
    public int getContactsCount() {
        return contacts.size();
    }
    
    public void setContent(ArrayList<ContactInfo> contacts) {
        this.contacts = contacts;
    }

    /**
     * Removes a given {@link ContactInfo} from the list at the given position.
     * @param contactPos
     *            - the item's position in the list.
     */
    public void removeItem(int contactPos) {
        // List.get throws for an index outside 0..size-1 rather than returning null, so this check
        // only skips slots that hold a null entry.
        if (contacts.get(contactPos) != null) {
            contacts.remove(contactPos);
        }
    }

    @Override
    public int getCount()
    {
        return contacts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(final int itemPosition, View convertView, ViewGroup parent)
    {
        // Subclasses build the item views; the base adapter returns the recycled view as is.
        return convertView;
    }
    
    /**
     * Replaces the part of a string that starts with beginstr and ends with endstr by dststr.
     * An empty beginstr means the start of the string, an empty endstr its end.
     * When both markers are equal, every occurrence is replaced.
     */
    public static String replaceString(String source, String beginstr, String endstr, String dststr)
    {
       boolean replaceAll;
       int start = 0;

       if (isEmpty(source) || (isEmpty(beginstr) && isEmpty(endstr)))
          return source;

       // Equal markers switch the loop into replace-every-occurrence mode; otherwise only the
       // first match is replaced.
       replaceAll = beginstr.equals(endstr);

       do
       {
          int index;
          int end;

          // With no begin marker the match always starts at index 0.
          if (isEmpty(beginstr))
             index = 0;
          else
             index = source.indexOf(beginstr,start);

          if (index < 0)
             return source;

          if (isEmpty(endstr))
             end = source.length();
          else
          {
             // The end marker is searched from the begin index, so with equal markers the same
             // occurrence serves as both begin and end.
             end = source.indexOf(endstr,index);
             if (end < 0)
                return source;
             // The end marker itself is part of the replaced span, e.g. "a[x]b" with "[" and "]"
             // replaced by "-" gives "a-b".
             end += endstr.length();
          }
          source = source.substring(0,index) + dststr + source.substring(end,source.length());

          // Searching resumes after the inserted text, so a dststr that contains beginstr is not
          // matched again and the loop can finish.
          start = index + dststr.length();
       } while(replaceAll);

       return source;
    }

    private static boolean isEmpty(String str)
    {
       return str == null || str.isEmpty();
    }
    
    /**
     * Called when there is a click in a list view item button.
     * @param view
     *          The touched resource.
     */
    @Override
    public void onClick(View view)
    {
        
        // The call goes ahead only when the preferences check passes; a failed check shows its own
        // alert dialog.
        if (NomadPreferences.isValidOrShowVerifyAlertDialog(mRootActivity, true))
        {
            // Assumes the clicked button sits two levels below the item's RelativeLayout root; a
            // change to the item layout nesting breaks this cast.
            RelativeLayout baseView = (RelativeLayout)view.getParent().getParent();
            
            //Get number
            String number = ((TextView) baseView.findViewById(R.id.hidden_number)).getText().toString();
            
            //Get name
            String name = ((TextView) baseView.findViewById(R.id.text_name)).getText().toString();
            
            //Trim invalid chars from number
            number = number.trim().replaceAll("[^\\d*+#]", "");
            
            // Its return value is ignored, and the number is handed on only through CallUtil.call.
            passNumberToDialer(number);
            CallUtil.call(mRootActivity.getApplicationContext(), number, name);
        }
    }
    
    /**
     * Looks up the dialer tab of the home activity. The number itself is not used.
     * @param number    The number to be dialed. 
     */
    private void passNumberToDialer(String number)
    {
        ((HomeActivity) mRootActivity).getTabFragmentDialer();
    }
    
    
    /**
     * Holds the view of one item of the contact list.
     */
    public class HolderView
    {
        /**
         * Text shown on the first row of the view
         */
        public TextView hvText;
        
        /**
         * Text shown on the second row of the view
         */
        public TextView hvInfo;
        
        /**
         * Text that keeps the number so it can be pushed up to the dialer.
         */
        public TextView hvNumber;
        /**
         * These fields are filled from one shared id set, so a view found missing in a given item
         * layout stays null.
         */
        public ImageView hvButton;
        public RoundedImageView hvPhotoView;
        public TextView hvHeader;
        public TextView hvT9Label;
        public TextView hvT9Info;
        public ImageView hvT9PhotoView;
        public TextView hvDate;
        public ImageView hvIcon;
        
        public HolderView(View view)
        {
            hvText = (TextView) view.findViewById(R.id.text_name);
            hvInfo = (TextView) view.findViewById(R.id.info);
            hvNumber = (TextView) view.findViewById(R.id.hidden_number);
            hvButton = (ImageView) view.findViewById(R.id.call_button);
            hvPhotoView = (RoundedImageView) view.findViewById(R.id.photo_recent);
            hvHeader = (TextView) view.findViewById(R.id.list_header_title_recent);
            hvT9Label = (TextView) view.findViewById(R.id.label_phone);
            hvT9Info = (TextView) view.findViewById(R.id.data_phone);
            hvT9PhotoView = (ImageView) view.findViewById(R.id.iv_t9_photo);
            hvDate = (TextView) view.findViewById(R.id.history_call_date);
            hvIcon= (ImageView) view.findViewById(R.id.history_type_icon);
        }
    }
}
