/*
 * Lists the device's phone contacts through a CursorLoader and switches to a separate search list
 * once the number field holds at least two characters. Each edit calls recalculate, which swaps
 * the visible list and posts a delayed UpdateTimerTask on mHandler; that task queries the contacts
 * filter URI and refills the shared search adapter. Taps on either list open a SelectorDialog
 * whose callbacks hand the number to the dialer or switch HomeActivity pages, and a long press
 * opens a dialog that saves a favorite. The adapters, search list and dialog sit in static fields,
 * replaced on each onCreateView.
 */
package br.com.obroro.nomad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.adapters.ContactAdapter;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.adapters.FoundContactsListAdapter;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.CallUtil;
import br.com.obroro.nomad.utils.SelectorDialog;
import br.com.obroro.nomad.utils.SelectorListener;
import br.com.obroro.nomad.utils.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TimerTask;

import static android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;
import static android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
import static android.provider.ContactsContract.CommonDataKinds.Phone.LABEL;
import static android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER;
import static android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID;
import static android.provider.ContactsContract.CommonDataKinds.Phone.TYPE;

public class FragmentContacts extends FragmentBase implements Serializable, LoaderManager.LoaderCallbacks<Cursor>, SelectorListener {

    /**
     * Minimum text length that switches to search mode: "12" searches, "1" keeps the full contact
     * list.
     */
    private static final int START_SEARCH_LENGTH = 2;
    private RecyclerView lvContacts;
    private ViewPager mViewPager;
    /**
     * Tag of the list currently shown, either "lvContacts" or "SearchView", kept in step with the
     * visibility changes in recalculate.
     */
    private String listViewThatIsVisible;
    /**
     * Carries the long-pressed contact's name from onItemLongClick into the dialog's OK handler,
     * which runs later.
     */
    private String favoriteNameChanged = "";

    /**
     * Static, so the adapter built by the latest onCreateView is the one UpdateTimerTask fills.
     */
    private static FoundContactsListAdapter foundContactsAdapter;
    private static SelectorDialog sSelectorDialog;

    private static ListView searchListView;
    private EditText numberEditText;

    private static ContactAdapter mContactAdapter;
    /**
     * The search task is posted here rather than scheduled on a Timer, so its run() executes on
     * this handler's looper thread.
     */
    private Handler mHandler = new Handler();
    private ImageButton eraseButton;

    /**
     * One reused instance, so removeCallbacks can cancel a search that is still pending.
     */
    private UpdateTimerTask mUpdateTimeTask = new UpdateTimerTask();

    /**
     * Used only as a Runnable posted to mHandler; it reads the field's text when it runs, not when
     * it was posted.
     */
    class UpdateTimerTask extends TimerTask {
        public void run() {
            String numberSearch = numberEditText.getText().toString();
            ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

            // Below the threshold the query is skipped, but the empty list is still set below,
            // clearing earlier results.
            if (numberSearch.length() >= START_SEARCH_LENGTH) {
                Uri lookUpUri = CONTENT_FILTER_URI;
                // Uri.encode escapes the typed text so characters such as '/' or '#' stay inside
                // the filter path segment.
                lookUpUri = Uri.withAppendedPath(lookUpUri, Uri.encode(numberSearch));
                String[] projection = {DISPLAY_NAME, PHOTO_ID, NUMBER, TYPE, LABEL};
                Cursor c = getActivity().getContentResolver().query(lookUpUri, projection, null, null, NUMBER + " COLLATE LOCALIZED ASC");

                // moveToFirst is false for an empty cursor, so the loop is skipped but the cursor
                // is still closed below.
                if (c != null && c.moveToFirst()) {
                    do {
                        String number = c.getString(c.getColumnIndex(NUMBER));
                        String name = c.getString(c.getColumnIndex(DISPLAY_NAME));
                        int labelType = c.getInt(c.getColumnIndex(TYPE));
                        String photoId = c.getString(c.getColumnIndex(PHOTO_ID));
                        String customLabel = c.getString(c.getColumnIndex(LABEL));
                        ContactInfo newContact = new ContactInfo();
                        newContact.setPhoneNumber(number);
                        newContact.setName(name);
                        newContact.setLabelType(labelType);
                        newContact.setCustomLabel(customLabel);
                        // Contacts without a photo have a null PHOTO_ID; only a present value is
                        // parsed into an int.
                        if (photoId != null) {
                            newContact.setPhotoID(Integer.parseInt(photoId));
                        }
                        contactList.add(newContact);
                    } while (c.moveToNext());

                }
                if (c != null) {
                    c.close();
                }
            }
            // The adapter is re-attached after each run so the list shows the new content.
            foundContactsAdapter.setContent(contactList);
            searchListView.setAdapter(foundContactsAdapter);

        }
    }

    @Override
    public String getFragmentName(Context context) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        lvContacts = (RecyclerView) view.findViewById(R.id.lvMainContactList);
        searchListView = (ListView) view.findViewById(R.id.lv_search_list);
        // A fresh, empty search adapter is created for every new view hierarchy.
        foundContactsAdapter = new FoundContactsListAdapter(getActivity(), new ArrayList<ContactInfo>());
        mContactAdapter = new ContactAdapter(getActivity());
        lvContacts.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        lvContacts.setLayoutManager(linearLayoutManager);
        lvContacts.setAdapter(mContactAdapter);

        // Set Click Listener
        mContactAdapter.setOnItemClickListener(new ContactAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // A tap on the row's call button dials straight away; a tap anywhere else in the
                // row opens the action selector.
                if (v.getId() == R.id.call_button){
                    imageClicked(v);
                }else{
                    ContactInfo contactInfo = mContactAdapter.getContactItem(position);
                    showSelector(contactInfo);
                }
            }

            @Override
            public void onItemLongClick(int position, View v) {
                ContactInfo contactInfo = mContactAdapter.getContactItem(position);

                // Captured as finals because the dialog's anonymous listener reads them after this
                // method returns.
                final String name = contactInfo.getName();
                final String number = contactInfo.getPhoneNumber();
                final DatabaseHandler db = new DatabaseHandler(getActivity());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                final View dialogLayout = layoutInflater.inflate(R.layout.dialog_edit, null);
                builder.setView(dialogLayout);

                builder.setTitle(name);
                // Stored in a field for the OK handler; a later long press overwrites it before an
                // older dialog is confirmed.
                favoriteNameChanged = name;
                final EditText input = (EditText) dialogLayout.findViewById(R.id.etFavoriteNumber);
                input.setText(number);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The number is re-read at OK time, so edits made in the dialog are what
                        // gets saved.
                        String number = input.getText().toString();
                        // The favorite is added only when db.getFavorite returns true for this
                        // name and edited number.
                        boolean result = db.getFavorite(new ContactInfo(favoriteNameChanged, number));
                        if (result) {
                            db.addFavorite(new ContactInfo(favoriteNameChanged, input.getText().toString()));
                            ToastUtil.show(getActivity(), String.format(getString(R.string.favorites_pick_contact_success), input.getText().toString()));
                            Activity activity = getActivity();
                            if (activity instanceof HomeActivity) {
                                // The fragment at page 1 is cast to FragmentFavorite and refreshed
                                // so it shows the new entry at once.
                                FragmentFavorite fragment = (FragmentFavorite) ((HomeActivity) activity).getFragment(1);
                                if (fragment != null)
                                    fragment.refresh();
                            }
                        }
                    }
                });
                builder.show();
            }
        });

        numberEditText = (EditText) view.findViewById(R.id.edit_text_number);
        numberEditText.setFocusableInTouchMode(true);
        numberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The erase button is shown only while the field holds text.
                if (numberEditText.getText().length() > 0) {
                    eraseButton.setVisibility(View.VISIBLE);
                } else {
                    eraseButton.setVisibility(View.GONE);
                }
                // Runs on every edit, including the clear done by the erase button.
                recalculate();
            }
        });

        eraseButton = (ImageButton) view.findViewById(R.id.button_erase_number);
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this button and brings the
                // main list back.
                numberEditText.setText("");
            }
        });

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The "not found" row of an empty search has no contact behind it.
                if (foundContactsAdapter.getContactsCount() > 0) {
                    //Load dialog info selector
                    ContactInfo contactChoiced = (ContactInfo) searchListView.getItemAtPosition(position);
                    showSelector(contactChoiced);
                }

            }
        });

        // The view starts in full-list mode, matching the visibility that recalculate sets for
        // short text.
        listViewThatIsVisible = "lvContacts";

        // Loader id 1 with this fragment as callbacks; the loader manager calls onCreateLoader
        // when no loader with that id exists yet.
        getLoaderManager().initLoader(1, null, this);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A search still waiting out the typing delay would run without an activity.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    public void showSelector(ContactInfo contactChoiced) {
        // Kept in a static field; each call replaces the previous dialog with a new one listening
        // to this fragment.
        sSelectorDialog = new SelectorDialog(getActivity(), contactChoiced, 2);
        sSelectorDialog.setSelectorListener(this);
        sSelectorDialog.show();
    }

    public void imageClicked(View v) {
        // Proceeds only when the preferences check returns true.
        if (NomadPreferences.isValidOrShowVerifyAlertDialog(getActivity(), true)) {
            // Assumes the call button sits two levels below the row's RelativeLayout; another
            // layout shape makes this cast fail.
            RelativeLayout currentLayout = (RelativeLayout) v.getParent().getParent();
            TextView callNumberTextView = (TextView) currentLayout.findViewById(R.id.hidden_number);
            String callNumber = callNumberTextView.getText().toString();
            TextView callNameTextView = (TextView) currentLayout.findViewById(R.id.text_name);
            String callName = callNameTextView.getText().toString();
            callNumber = callNumber.trim();
            // Keeps only digits, '*', '+' and '#': "(11) 9876-5432" becomes "1198765432".
            callNumber = callNumber.replaceAll("[^\\d*+#]", "");
            // The cleaned number is put into the dialer before the call starts.
            passNumberToDialer(callNumber);
            CallUtil.call(getActivity().getApplicationContext(), callNumber, callName);
        }
    }

    public void showHelpDialog() {
        AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.setTitle("Contatos");
        alert.setMessage("Mantenha precionado para adicionar aos favoritos");
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        // Reads the field as it stands when the loader is created, which is during onCreateView
        // via initLoader.
        final String numberSearch = numberEditText.getText().toString();
        ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
        String[] projection = {DISPLAY_NAME, PHOTO_ID, NUMBER, TYPE, LABEL};
        String SORT_ORDER = DISPLAY_NAME + " COLLATE NOCASE ASC";
        // Number matching ignores parentheses, spaces and dashes
        String SELECTION = "REPLACE(REPLACE(REPLACE(REPLACE(" + NUMBER + ", ')', '')," +
                " '(', '')," +
                " ' ', '')," +
                " '-', '')" +
                " LIKE ?" +
                " OR " + DISPLAY_NAME + " LIKE ?";
        // The first pattern is lowercased and matched against the stripped number, the second is
        // matched against the name; typing "9876" finds a stored "(11) 9876-5432" because its
        // stripped form "1198765432" contains it.
        String[] selectionArgs = {"%" + numberSearch.toLowerCase() + "%", "%" + numberSearch + "%"};
        // Phone.CONTENT_URI returns one row per phone number, so a contact with two numbers
        // appears twice.
        return new CursorLoader(getActivity(), Phone.CONTENT_URI, projection, SELECTION, selectionArgs, SORT_ORDER);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // The adapter takes the new cursor each time the loader delivers results.
        mContactAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    private void recalculate() {
        if (numberEditText.getText().toString().length() >= START_SEARCH_LENGTH) {
            // Cancelling before posting means fast typing runs the search only once, 100 ms after
            // the last edit; typing "12" then "123" within that window queries only for "123".
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.postDelayed(mUpdateTimeTask, 100);
            lvContacts.setVisibility(View.GONE);
            searchListView.setVisibility(View.VISIBLE);
            listViewThatIsVisible = "SearchView";
        } else {
            // Short text restores the full list; a search posted earlier may still run and fill
            // the hidden search list.
            lvContacts.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.GONE);
            listViewThatIsVisible = "lvContacts";
        }
    }

    @Override
    public void onCallClicked(String number) {
        // After the number is handed to the dialer, HomeActivity is switched to page 0.
        passNumberToDialer(number);
        ((HomeActivity) getActivity()).setCurrentPage(0);
    }

    @Override
    public void onTransferClicked(String number) {
        // A transfer takes exactly the same path as a call.
        onCallClicked(number);
    }

    @Override
    public void onAddFavoriteClicked(String number) {
        // Refreshes the page-1 fragment when the host is a HomeActivity, then moves the pager to
        // page 1.
        Activity activity = getActivity();
        if (activity instanceof HomeActivity) {
            FragmentFavorite fragment = (FragmentFavorite) ((HomeActivity) activity).getFragment(1);
            if (fragment != null)
                fragment.refresh();
        }
        ((HomeActivity) getActivity()).setCurrentPage(1);
    }

    /**
     * The result of getTabFragmentDialer is discarded; the number is saved in the activity in any
     * case, and the live dialer is updated only when FragmentDialer.getInstance returns one.
     */
    private void passNumberToDialer(String callNumber) {
        ((HomeActivity) getActivity()).getTabFragmentDialer();
        FragmentDialer dialer = FragmentDialer.getInstance();
        ((HomeActivity) getActivity()).putSaveToDialer(callNumber);
        if (dialer != null)
            dialer.updateDialer(callNumber);
    }
}
