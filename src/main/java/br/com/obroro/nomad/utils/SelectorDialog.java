/*
 * Presents a per-contact action menu as an AlertDialog titled with the number and name: call,
 * transfer, and add favorite when requested. The constructor cleans the number, settles the name
 * and builds the Selector list. show attaches a SelectorAdapter, and both row clicks and the CALL
 * key (through onKey) dispatch on the option id to makeCBCall, makeTransferCall or addFavorite.
 * Those methods report back through the optional SelectorListener. All UI work goes through the
 * Activity passed to the constructor.
 */
package br.com.obroro.nomad.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.R;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.mip.MipActionManager;
import br.com.obroro.nomad.preferences.NomadPreferences;

import java.util.ArrayList;
import java.util.List;

public class SelectorDialog extends Activity implements DialogInterface.OnKeyListener
{
    private AlertDialog mDialog;
    private SelectorAdapter mSelect;
    private Activity mActivity;
    private List<Selector> mList;
    private String mNumber;
    private String mName;
    private SelectorListener mSelectorListener;
    private ContactInfo mContactInfo;

    /**
     * These option ids are matched in the click and key handlers; they are not list positions.
     */
    private final int CB = 1;
    private final int TRANSFER = 2;
    private final int ADD = 3;

    public SelectorDialog(Activity act, ContactInfo contactInfo, int fragment)
    {
        mContactInfo = contactInfo;

        // Only digits, *, + and # are kept, e.g. "(11) 3333-4444" becomes "1133334444".
        String number = mContactInfo.getPhoneNumber().trim().replaceAll("[^\\d*+#]", "");
        String name = mContactInfo.getName();

        mActivity = act;
        mNumber = number;
        mName = name;

        if (mName == null)
        {
            mName = "";
        }

        // When the name is all digits the two values are swapped: mName takes the cleaned number
        // and mNumber takes the digit name. Example: name "2001" with number "(11) 3333-4444"
        // dials 2001 and shows 1133334444 as the name.
        if (mName.matches("\\d+"))
        {
            mName = number;
            mNumber = name;
        }

        Selector callBack = new Selector(act.getString(R.string.fragment_nomad_call_content_description), R.drawable.ic_call_green, CB);
        Selector actTransfer = new Selector(act.getString(R.string.fragment_nomad_transfer), R.drawable.ic_transfer_call, TRANSFER);
        Selector addFavorite = new Selector(act.getString(R.string.fragment_add_favorite_description), R.drawable.ic_add_favorite, ADD);

        mList = new ArrayList<Selector>();
        mList.add(callBack);
        mList.add(actTransfer);

        // The add-favorite option is offered only when the caller passes fragment 2.
        if(fragment == 2)
        {
            mList.add(addFavorite);
        }
    }

    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mActivity , android.R.style.Theme_DeviceDefault_Light_Dialog));

        // When name and number match, the title is just "<number>". An empty name gives "<number>
        // " with a trailing space.
        if (mName.equals(mNumber))
        {
            builder.setTitle("<" + mNumber + ">");
        }
        else
        {
            builder.setTitle("<" + mNumber + "> " + mName);
        }

        mSelect = new SelectorAdapter(mActivity, mList);

        builder.setAdapter(mSelect, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                // item is the clicked position, and the option's id is read from the list, so the
                // order in mList does not change which action runs.
                switch (mList.get(item).id)
                {
                    case CB:
                        makeCBCall();
                        break;
                    case TRANSFER:
                        makeTransferCall();
                        break;
                    // After addFavorite this case continues into default, which only breaks.
                    case ADD:
                        addFavorite();
                    default:
                        break;
                }
            }
        });

        builder.setCancelable(true);

        mDialog = builder.create();

        mDialog.setOnKeyListener(this);

        mDialog.show();
    }

    private void makeTransferCall()
    {
        // When isValidOrShowVerifyAlertDialog returns false, nothing is sent and the listener is
        // not told.
        if(NomadPreferences.isValidOrShowVerifyAlertDialog(mActivity, true))
        {
            MipActionManager.getInstance().transferCall(mNumber);

            if (mSelectorListener != null)
            {
                mSelectorListener.onTransferClicked(mNumber);
            }
        }
    }

    public void makeCBCall()
    {
        if(NomadPreferences.isValidOrShowVerifyAlertDialog(mActivity, true))
        {
            // The application context is passed, so CallUtil's database and preference work does
            // not hold the Activity.
            CallUtil.call(mActivity.getApplicationContext(), mNumber, mName);

            if (mSelectorListener != null)
            {
                mSelectorListener.onCallClicked(mNumber);
            }
        }
    }

    /**
     * Holds the favorite's name for the OK handler. It is reset to the contact's name each time
     * addFavorite opens.
     */
    private String favoriteNameChanged = "";

    public void addFavorite()
    {
        // Uses the contact's raw values rather than the cleaned or swapped mNumber and mName, so
        // the edit field starts with the number exactly as stored.
        final String name = mContactInfo.getName();
        final String number = mContactInfo.getPhoneNumber();

        final DatabaseHandler db = new DatabaseHandler(mActivity);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        LayoutInflater inflater = mActivity.getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_edit, null);

        builder.setView(view);

        builder.setTitle(name);

        favoriteNameChanged = name;

        final EditText input = (EditText) view.findViewById(R.id.etFavoriteNumber);

        input.setText(number);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String newNumber = input.getText().toString();

                // The favorite is added only when getFavorite returns true for the name and the
                // edited number. Otherwise OK simply closes the dialog. The listener receives
                // mNumber, not the edited number.
                if(db.getFavorite(new ContactInfo(favoriteNameChanged, newNumber)))
                {
                    db.addFavorite(new ContactInfo(favoriteNameChanged, input.getText().toString()));

                    if (mSelectorListener != null)
                    {
                        mSelectorListener.onAddFavoriteClicked(mNumber);
                    }
                }
            }
        });

        builder.show();
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event)
    {
        boolean clicked = false;

        // The CALL key acts on the highlighted row, or on the first row when none is highlighted,
        // as in touch mode. It then dismisses the menu. Other keys return false, so the dialog
        // handles them normally.
        if (keyCode == KeyEvent.KEYCODE_CALL)
        {
            ListView lv = mDialog.getListView();

            int pos = -1;

            if (lv != null)
                pos = lv.getSelectedItemPosition();
            if(pos == -1)
                pos = 0;

            switch (mList.get(pos).id)
            {
                case CB:
                    makeCBCall();
                    break;
                case TRANSFER:
                    makeTransferCall();
                    break;
                case ADD:
                    addFavorite();
                default:
                    break;
            }

            // Only the menu is dismissed, so the separate dialog opened by addFavorite stays
            // visible.
            mDialog.dismiss();

            clicked = true;
        }

        return clicked;
    }

    public void setSelectorListener(SelectorListener selectorListener)
    {
        mSelectorListener = selectorListener;
    }

    /**
     * Does nothing until show has created the dialog.
     */
    public void onDismiss()
    {
        if(mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Returns false until show has built the dialog.
     */
    public boolean isShowing()
    {
        boolean showing = false;

        if(mDialog != null)
            showing = mDialog.isShowing();

        return showing;
    }
}
