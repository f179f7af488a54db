/*
 * Shows the call history from the local recents table in a list and lets the user act on an entry.
 * refreshAdapter re-reads every recent from DatabaseHandler into the adapter. It runs when the
 * view is created, after a delete confirmed from the context menu, and when an observed
 * notification asks for it; dataSetChanged only redraws the current content. Tapping an entry
 * opens a SelectorDialog whose callbacks hand the number to the dialer page or switch pages in
 * HomeActivity. Data-changed notifications are observed from view creation until onDestroy, call
 * notifications only between onResume and onPause.
 */
package br.com.obroro.nomad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.adapters.HistoryListAdapter;
import br.com.obroro.nomad.control.ITabControl;
import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.mip.response.MipCallResponseData;
import br.com.obroro.nomad.utils.SelectorDialog;
import br.com.obroro.nomad.utils.SelectorListener;
import br.com.obroro.nomad.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FragmentRecents extends FragmentBase implements SelectorListener, AdapterView.OnItemClickListener, Observer {

    /**
     * Static, so refreshAdapter writes to whichever list the latest onCreateView found;
     * refreshAdapter must not run before onCreateView sets it.
     */
    private static ListView sRecentsList;

    private static SelectorDialog sSelectorDialog;

    /**
     * Shared icon slots filled from this fragment's resources in onCreateView: slot 0 gets the
     * incoming-call drawable and slot 1 the outgoing-call one.
     */
    public static final Drawable[] ICON = new Drawable[3];

    private FloatingActionButton ibEraseHistory;


    HistoryListAdapter mHistoryAdapter;

    private ITabControl tabControlListener;

    /**
     * Item ids for the context menu; onContextItemSelected switches on them, and showAlert reuses
     * the first two as its alert type.
     */
    private final int CM_DELETE_RECENT = 0;
    private final int CM_DELETE_LIST = 1;
    private final int CM_INSERT_OR_EDIT = 2;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_recents, container, false);

        sRecentsList = (ListView) view.findViewById(R.id.list_recents);
        sRecentsList.setOnItemClickListener(this);
        // Long presses on the list now reach onCreateContextMenu, and the chosen item reaches
        // onContextItemSelected.
        registerForContextMenu(sRecentsList);

        FragmentRecents.ICON[0] = this.getResources().getDrawable(R.drawable.ic_incoming_call);
        FragmentRecents.ICON[1] = this.getResources().getDrawable(R.drawable.ic_outgoing_call);

        // The adapter starts empty and refreshAdapter fills it from the database at once, so the
        // list has content before the view is returned.
        mHistoryAdapter = new HistoryListAdapter(getActivity(), new ArrayList<ContactInfo>());
        refreshAdapter();

        // Kept until onDestroy, so data-change notifications still arrive while the fragment is
        // paused.
        MipNotificationManager.getInstance().addObserver("DATA_CHANGED_NOTIFICATION", this);

        ibEraseHistory = (FloatingActionButton) view.findViewById(R.id.ibFragmentRecents);
        // The floating button asks for confirmation before erasing the whole recents table.
        ibEraseHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final DatabaseHandler db = new DatabaseHandler(getActivity());

                AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());
                alerta.setTitle(R.string.fragment_actions_erase_history_title);


                alerta.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The recents table is the one that refreshAdapter reads through
                        // getAllRecents; the list is not reloaded here and waits for a
                        // data-changed notification.
                        if(db.eraseTable(DatabaseHandler.INDEX_RECENTS_TABLE)){
                            ToastUtil.show(getActivity(), getString(R.string.fragment_actions_erase));
                        }
                        db.close();
                    }
                });

                alerta.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alerta.show();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();


        // Call notifications are observed only while resumed; onPause removes this same key, so
        // each resume adds the registration and each pause takes it away.
        MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_CALL_NOTIFICATION, this);
    }

    @Override
    public void onAttach(Activity activity) {
        // The hosting activity must implement ITabControl, otherwise this cast throws
        // ClassCastException.
        tabControlListener = (ITabControl) activity;
        super.onAttach(activity);
    }

    @Override
    public void onPause() {
        super.onPause();


        MipNotificationManager.getInstance().removeObserver(MipNotificationManager.MIP_CALL_NOTIFICATION, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MipNotificationManager.getInstance().removeObserver("DATA_CHANGED_NOTIFICATION", this);
    }

    /**
     * Reads every recent through a new DatabaseHandler, swaps the list into the adapter and sets
     * the adapter on the list view again. Needs mHistoryAdapter and sRecentsList, both of which
     * onCreateView sets.
     */
    private void refreshAdapter() {


        final DatabaseHandler db = new DatabaseHandler(getActivity());

        ArrayList<ContactInfo> contacts = db.getAllRecents();

        mHistoryAdapter.setContent(contacts);
        sRecentsList.setAdapter(mHistoryAdapter);
    }

    /**
     * Redraws the rows from what the adapter already holds without reading the database; the null
     * check covers a call made before onCreateView has built the adapter.
     */
    private void dataSetChanged() {
        if (mHistoryAdapter != null)
            mHistoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // The options dialog opens only while the adapter reports at least one contact.
        if (mHistoryAdapter.getContactsCount() > 0) {
            showCallOptions((ContactInfo) mHistoryAdapter.getItem(position));
        }
    }

    private void showCallOptions(final ContactInfo recent) {

        // Números não positivos não abrem o diálogo; números não numéricos seguem normalmente
        try {
            // For example " 0 " trims to 0.0 and "-3" is negative, so both return. "1234" opens
            // the dialog, and text such as "abc" makes Double.valueOf throw, which the empty catch
            // ignores.
            if (recent.getPhoneNumber() != null && Double.valueOf(recent.getPhoneNumber().trim()) <= 0)
                return;
        } catch (final Exception ex) {
        }
        // Kept in a static field with this fragment as listener, so the user's choice comes back
        // through onCallClicked, onTransferClicked or onAddFavoriteClicked.
        sSelectorDialog = new SelectorDialog(getActivity(), recent, 3);
        sSelectorDialog.setSelectorListener(this);
        sSelectorDialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // With no contacts nothing is added, so the menu offers no items.
        if (mHistoryAdapter.getContactsCount() > 0) {
            menu.add(0, CM_DELETE_RECENT, 0, R.string.context_menu_erase);
            menu.add(0, CM_DELETE_LIST, 0, R.string.context_menu_erase_list);

            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

            int position = acmi.position;

            ContactInfo contact = (ContactInfo) mHistoryAdapter.getItem(position);

            // A name that differs from the number appears after it, e.g. "<5551234> Name", and the
            // private-number label appears alone. With no name, or a name equal to the number, the
            // header is just "<5551234>" and an add-to-contacts item is offered.
            if(contact.getName() != null && !contact.getName().equals(contact.getPhoneNumber())) {
                if(contact.getName().equals(getString(R.string.tab_contact_private_number))){
                    menu.setHeaderTitle(contact.getName());
                }else{
                    menu.setHeaderTitle("<" + contact.getPhoneNumber() + "> " + contact.getName());
                }
            } else {
                menu.setHeaderTitle("<" + contact.getPhoneNumber() + ">");
                menu.add(0, CM_INSERT_OR_EDIT, 0, R.string.tab_contact_context_menu_add_to_contacts);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consume = false;

        // Context item selections are offered to the activity's fragments in turn; a page the user
        // can't see returns false, so the visible page handles the item.
        if (getUserVisibleHint()) // Verificando se está visivel para saber se qual o fragment está no topo
            consume = true;
        else
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case CM_DELETE_RECENT:
            case CM_DELETE_LIST:
                // Passes the position; the dialog keeps the contact found there for its OK.
                showAlert(item.getItemId(), info.position);
                break;
            // Opens the system insert-or-edit contact screen with this entry's number filled in as
            // the phone.
            case CM_INSERT_OR_EDIT:
                ContactInfo contactEdit = (ContactInfo) mHistoryAdapter.getItem(info.position);

                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, contactEdit.getPhoneNumber());
                startActivity(intent);

                break;
        }

        return consume;
    }

    /**
     * Shows a confirmation for one of the two delete ids and, on OK, deletes and then reloads the
     * list. Any other alertType gets no title or message, and its OK deletes nothing but still
     * reloads.
     */
    private void showAlert(int alertType, final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        final ContactInfo contact = (ContactInfo) mHistoryAdapter.getItem(position);

        String alertMessage = "";
        switch (alertType) {
            case CM_DELETE_RECENT:
                alertMessage = getString(R.string.tab_recents_confirm_delete_single_history);
                alertDialog.setTitle(R.string.tab_recents_delete_history_single);

                // The message ends with the contact's name, or with its number when the name is
                // null.
                String confirmContact = contact.getName();

                if(contact.getName() == null)
                    confirmContact = contact.getPhoneNumber();

                alertDialog.setMessage(alertMessage + " " + confirmContact);
                break;
            case CM_DELETE_LIST:
                alertMessage = getString(R.string.other_list_confirm_delete);
                alertDialog.setTitle(R.string.other_list_delete);
                alertDialog.setMessage(alertMessage);
                break;
            default:
                break;
        }
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The contact shown when the dialog opened: a reload meanwhile may have moved it.
                final DatabaseHandler db = new DatabaseHandler(getActivity());

                switch (alertType) {
                    case CM_DELETE_RECENT:
                        // Removes only this entry's row from the recents table.
                        db.deleteRow(contact, DatabaseHandler.INDEX_RECENTS_TABLE);
                        break;
                    case CM_DELETE_LIST:
                        // Clears the whole recents table; the toast appears only when eraseTable
                        // reports success, but the reload below runs either way.
                        if(db.eraseTable(DatabaseHandler.INDEX_RECENTS_TABLE)){
                            ToastUtil.show(getActivity(), getString(R.string.other_list_deleted));
                        }
                        break;
                }

                // Reload after either delete path, so the list matches the recents table.
                refreshAdapter();
            }
        });
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface arg0) {

            }
        });
        alertDialog.create();
        alertDialog.show();

    }

    /**
     * Reloads the list from the database when a call notification carries state 0 or 2; any other
     * state is ignored.
     */
    private void mipCallNotification(final MipCallResponseData responseData) {
        switch (responseData.getState()) {
            case 0:
            case 2:
                refreshAdapter();
                break;
        }
    }

    //---------------------------------------------------------------------------------------
    //-------------- Métodos da Interface SelectorListener ---------------------------------
    //---------------------------------------------------------------------------------------
    @Override
    public void onCallClicked(String number) {

        // Hands the number to the dialer, then moves to page 0, where HomeActivity places the
        // dialer.
        passNumberToDialer(number);
        ((HomeActivity) getActivity()).setCurrentPage(0);
    }

    @Override
    public void onTransferClicked(String number) {
        // A transfer takes the same path as a call.
        onCallClicked(number);
    }

    /**
     * Only switches to page 1, the favorites page in HomeActivity's order; the number is not
     * passed on.
     */
    @Override
    public void onAddFavoriteClicked(final String number) {
        ((HomeActivity) getActivity()).setCurrentPage(1);

    }

    //---------------------------------------------------------------------------------------
    //-------------- Métodos auxiliares da tela ---------------------------------------------
    //---------------------------------------------------------------------------------------
    private void passNumberToDialer(final String number) {

        // Passa texto para o Dialer
        ((HomeActivity) getActivity()).getTabFragmentDialer();
        // Busca instancia do Dialer
        FragmentDialer jFragmentDialer = FragmentDialer.getInstance();

        ((HomeActivity) getActivity()).putSaveToDialer(number);

        // The number is stored in HomeActivity first, so it stays available through
        // getSaveToDialer even when no dialer instance exists; a live dialer is also updated at
        // once.
        if (jFragmentDialer != null) {
            jFragmentDialer.updateDialer(number);
        }
    }

    /**
     * State 100 only redraws the current rows and state 101 re-reads the recents table; other
     * states are ignored.
     */
    private void dataChangedNotification(NomadResponseData responseData) {

        switch (responseData.getState()) {
            case 100:
                dataSetChanged();
                break;
            case 101:
                refreshAdapter();
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Both observed keys deliver here; the payload type picks the handler, and any other
        // payload is dropped.
        if (data instanceof MipCallResponseData) {
            mipCallNotification((MipCallResponseData) data);
        } else if (data instanceof NomadResponseData) {
            dataChangedNotification((NomadResponseData) data);
        }
    }

    @Override
    public String getFragmentName(Context context) {
        // The name comes from the passed context, not from this fragment's own resources.
        return context.getResources().getString(R.string.activity_main_recents);
    }
}
