/*
 * Holds the views of one RecyclerView row, which are looked up once when the holder is created.
 * Taps on the row or on its call button, and long presses on the row, become calls on a
 * ContactAdapter.ClickListener that pass the row's adapter position. The listener tells the two
 * tap sources apart by the view it receives.
 */
package br.com.obroro.nomad.adapters.holder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.obroro.nomad.HomeActivity;
import br.com.obroro.nomad.R;
import br.com.obroro.nomad.adapters.ContactAdapter;

/**
 * Creates a contact view holder.
 */
public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener  {
    private Activity mActivity;
    public TextView headerTitle;
    public TextView text;
    public TextView info;
    public TextView hiddenNumber;
    public TextView historyCallDate;
    public ImageView callButton;
    public ImageView contactPhoto;
    public ImageView historyCallType;
    public ContactAdapter.ClickListener clickListener;

    public ContactViewHolder(View itemView, ContactAdapter.ClickListener clickListener, Activity act) {
        super(itemView);
        mActivity = act;
        headerTitle = (TextView) itemView.findViewById(R.id.list_header_title_recent);
        text = (TextView) itemView.findViewById(R.id.text_name);
        info = (TextView) itemView.findViewById(R.id.info);
        hiddenNumber = (TextView) itemView.findViewById(R.id.hidden_number);
        historyCallDate = (TextView) itemView.findViewById(R.id.history_call_date);
        callButton = (ImageView) itemView.findViewById(R.id.call_button);
        contactPhoto = (ImageView) itemView.findViewById(R.id.photo_recent);
        historyCallType = (ImageView) itemView.findViewById(R.id.history_type_icon);
        // Must be non-null, because both click handlers call it without checking.
        this.clickListener = clickListener;
        callButton.setOnClickListener(this);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while adapter changes are
        // pending, so the listener has to handle -1.
        clickListener.onItemClick(getAdapterPosition(), v);
    }

    @Override
    public boolean onLongClick(View v) {
        clickListener.onItemLongClick(getAdapterPosition(), v);
        // Returning true marks the long press as handled, so no ordinary click follows it.
        return true;
    }

    /**
     * Looks up the dialer tab of the home activity. The number itself is not used.
     *
     * @param number The number to be dialed.
     */
    private void passNumberToDialer(String number) {

        // The cast is made only when the activity is a HomeActivity; with any other activity
        // nothing happens.
        if(mActivity instanceof HomeActivity)
        {
            ((HomeActivity) mActivity).getTabFragmentDialer();
        }
    }
}
