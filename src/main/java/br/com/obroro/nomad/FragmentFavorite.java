/*
 * Shows one list that merges top-called numbers, favorites and a final add-favorite row, plus a
 * second list of device contacts filtered by typed text. onCreateView wires both lists, the search
 * box with its erase button and an erase-top-calls button, then calls refreshAdapter, which
 * reloads top calls and favorites from DatabaseHandler and rebuilds the merged adapter; deletions,
 * contact picks and notifications call it again. Typing at least two characters swaps to the
 * search list and posts UpdateTimerTask on mHandler 100 ms later, which queries the contacts
 * provider. Tapping an entry opens a SelectorDialog whose callbacks send the number to the dialer
 * or switch HomeActivity pages. Adapters and list views live in static fields, replaced by each
 * onCreateView.
 */
package br.com.obroro.nomad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.adapters.AddFavoritesListAdapter;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.adapters.FavoritesListAdapter;
import br.com.obroro.nomad.adapters.FoundContactsListAdapter;
import br.com.obroro.nomad.adapters.MainAdapter;
import br.com.obroro.nomad.adapters.MergeAdapter;
import br.com.obroro.nomad.adapters.TopCallsListAdapter;
import br.com.obroro.nomad.control.ITabControl;
import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.mip.response.MipCallResponseData;
import br.com.obroro.nomad.utils.SelectorDialog;
import br.com.obroro.nomad.utils.SelectorListener;
import br.com.obroro.nomad.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;

/**
 * Lint is silenced because onActivityResult inflates the edit dialog layout with a null parent.
 */
@SuppressLint("InflateParams")
public class FragmentFavorite extends FragmentBase implements OnItemClickListener, OnScrollListener, Observer, SelectorListener {

	/**
	 * Request code that onActivityResult treats as the result of a contact pick.
	 */
	private static final int PICK_CONTACT_REQUEST = 0;
	/**
	 * Shared by recalculate, which decides whether to schedule a search, and UpdateTimerTask,
	 * which decides whether to query.
	 */
	private static final int START_SEARCH_LENGTH = 2;
	/**
	 * Set at the end of onCreateView, so getInstance returns null until a view has been created.
	 */
	private static FragmentFavorite instance;
	private EditText mNumberEditText;
	private ImageButton mEraseButton;
	/**
	 * Posted tasks run on the looper of the thread that built this Handler; UpdateTimerTask
	 * touches views, so that must be the UI thread.
	 */
	private Handler mHandler = new Handler();
	private FloatingActionButton ibEraseTopCalls;
	/**
	 * Used only as a Runnable for mHandler, never scheduled on a Timer; keeping one instance lets
	 * removeCallbacks cancel a search that is still pending.
	 */
	private UpdateTimerTask mUpdateTimeTask = new UpdateTimerTask();
	/**
	 * Rebuilt by every refreshAdapter call; context-menu positions and showAlert read items from
	 * it by merged position.
	 */
	private MergeAdapter mMergeAdapter;
	private final int CM_DELETE_ENTRY = 0;
	private final int CM_DELETE_LIST = 1;
	/**
	 * Offered in the context menu only when the row has no name or the name equals the number.
	 */
	private final int CM_INSERT_OR_EDIT = 2;
	/**
	 * Cast in onAttach, so attaching to an activity that does not implement ITabControl throws
	 * ClassCastException.
	 */
	private ITabControl tabControlListener;
	/**
	 * Static, so every instance shares these adapters and lists; each onCreateView replaces them.
	 */
	private static AddFavoritesListAdapter sAddFavoritesAdapter;
	private static FavoritesListAdapter sFavoritesAdapter;
	private static TopCallsListAdapter sTopCallsAdapter;
	private static FoundContactsListAdapter sFoundContactsAdapter;
	private static SelectorDialog sSelectorDialog;
	private static ListView sMainListView;
	private static ListView sSearchListView;
	/**
	 * Carries the picked contact's name from onActivityResult to the edit dialog's OK listener.
	 */
	private String favoriteNameChanged = "";

	public FragmentFavorite() {
	}
	

	public static FragmentFavorite getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_favorite, container, false);

		sMainListView = (ListView) view.findViewById(R.id.lv_main_list);
		sMainListView.setOnItemClickListener(this);
		sMainListView.setOnScrollListener(this);
		// Only the main list gets a context menu; long presses on the search list show nothing.
		registerForContextMenu(sMainListView);

		sSearchListView = (ListView) view.findViewById(R.id.lv_search_list);
		sSearchListView.setOnItemClickListener(this);
		sSearchListView.setOnScrollListener(this);
		
		// Start empty; refreshAdapter and UpdateTimerTask fill them through setContent.
		sTopCallsAdapter = new TopCallsListAdapter(getActivity(), new ArrayList<ContactInfo>());
		sFavoritesAdapter = new FavoritesListAdapter(getActivity(), new ArrayList<ContactInfo>());
		sFoundContactsAdapter = new FoundContactsListAdapter(getActivity(), new ArrayList<ContactInfo>());
		
		mNumberEditText = (EditText) view.findViewById(R.id.edit_text_number);
		mNumberEditText.setFocusableInTouchMode(true);
		// Every edit toggles the erase button and calls recalculate, which picks the visible list
		// and schedules the search.
		mNumberEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				if (mNumberEditText.getText().length() > 0) {
					mEraseButton.setColorFilter(getResources().getColor(R.color.gray_dark));
					mEraseButton.setVisibility(View.VISIBLE);
				} else {
					mEraseButton.setVisibility(View.GONE);
				}

				recalculate();	
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// The watcher reads this field only when the text changes, so it has to be set before any
		// text is put into the box.
		mEraseButton = (ImageButton) view.findViewById(R.id.button_erase_number);
		mEraseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Clearing the text runs the watcher, which hides this button and, through
				// recalculate, brings back the main list.
				mNumberEditText.setText("");
			}
		});
		
		// Needs both list views and the three adapters created above; running it earlier would
		// dereference null fields.
		refreshAdapter();

		// Add observer
		MipNotificationManager.getInstance().addObserver("DATA_CHANGED_NOTIFICATION", this);
		instance = this;
		
		// Asks for confirmation before the top-calls table is erased.
		ibEraseTopCalls = (FloatingActionButton) view.findViewById(R.id.ibFragmentContacts);
		ibEraseTopCalls.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // DELETE TOP CALLS
            	final DatabaseHandler db = new DatabaseHandler(getActivity());

            	AlertDialog.Builder alerta = new AlertDialog.Builder(getActivity());

            	alerta.setTitle(R.string.fragment_actions_erase_top_calls_title);

            	alerta.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            	public void onClick(DialogInterface dialog, int which) {
            		// The top calls are erased only after OK is confirmed.
            		if (db.eraseTable(DatabaseHandler.INDEX_TOPCALLS_TABLE)) {
            			ToastUtil.show(getActivity(), getString(R.string.fragment_actions_erase));
            		}
            		db.close();
            	}});

            	alerta.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) { } });

            	alerta.show();
            }
		});
		
		// Both start hidden; onBackPressed and the watcher still work on them through setText.
		mNumberEditText.setVisibility(View.GONE);
		mEraseButton.setVisibility(View.GONE);
		

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// The cast runs before super.onAttach, so a wrong activity type fails before the fragment
		// finishes attaching.
		tabControlListener = (ITabControl)activity;
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears any earlier block on touch input so the window takes touches again when this
		// fragment resumes.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		
		// Add observer
        MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_CALL_NOTIFICATION, this);
        // Call and register notifications are observed only while resumed; onPause removes both
        // again.
        MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, this);
	}
	
	/**
	 * Public entry point that reloads the lists from the database.
	 */
	public void refresh() {
		refreshAdapter();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Remove observer
		MipNotificationManager.getInstance().removeObserver(MipNotificationManager.MIP_CALL_NOTIFICATION, this);
		MipNotificationManager.getInstance().removeObserver(MipNotificationManager.MIP_REGISTER_NOTIFICATION, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Remove observer
		MipNotificationManager.getInstance().removeObserver("DATA_CHANGED_NOTIFICATION", this);

		// A search still waiting out the typing delay would run without an activity.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * Returns true only when the search list was showing and back was handled here: clearing the
	 * text runs the watcher, and refreshAdapter reloads and shows the main list.
	 */
	public boolean onBackPressed() {
		boolean value = false;

		if (sSearchListView.isShown() == true) {
			value = true;
			mNumberEditText.setText("");
			mNumberEditText.clearFocus();
			refreshAdapter();
		}

		return value;
	}
	
	/**
	 * Merged order is top calls, then favorites, then the add-favorites adapter; onItemClick
	 * treats the last merged row as the add-favorite entry.
	 */
	private void refreshAdapter() {
		sMainListView.setVisibility(View.VISIBLE);
		sSearchListView.setVisibility(View.GONE);
		ArrayList<ContactInfo> contacts, favorites;
		DatabaseHandler db = new DatabaseHandler(getActivity());
		contacts = db.getAllTopCalls();
		
		sTopCallsAdapter.setContent(contacts);

		favorites = db.getAllFavorites();
		sFavoritesAdapter.setContent(favorites);
		// A new MergeAdapter on each call keeps merged positions in step with the counts just
		// loaded.
		mMergeAdapter = new MergeAdapter();
		mMergeAdapter.addAdapter(sTopCallsAdapter);
		mMergeAdapter.addAdapter(sFavoritesAdapter);

		// Built from the same favorites list that the favorites adapter shows.
		sAddFavoritesAdapter = new AddFavoritesListAdapter(getActivity(), favorites);
		mMergeAdapter.addAdapter(sAddFavoritesAdapter);
		
		sMainListView.setAdapter(mMergeAdapter);
	}
	
	/**
	 * Redraws the existing adapters without reading the database again; used for data-changed
	 * state 100.
	 */
	public void dataSetChanged() {
		if (sTopCallsAdapter != null)
			sTopCallsAdapter.notifyDataSetChanged();
		if (sFavoritesAdapter != null)
			sFavoritesAdapter.notifyDataSetChanged();
		if(sFavoritesAdapter != null)
			sFoundContactsAdapter.notifyDataSetChanged();
	}

	/**
	 * The keyboard is hidden only when the search box has focus, but focus is cleared in every
	 * case.
	 */
	public void closeVirtualKeyboard() {
		if (mNumberEditText.isFocused()) {
			final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mNumberEditText.getWindowToken(), 0);
		}
		mNumberEditText.clearFocus();
	}

	/**
	 * Maps a merged position to its adapter. With 3 top calls, position 1 goes to top calls;
	 * position 4, if not the last row, goes to favorites as 4 - 3 = 1. With no top calls, position
	 * 0 selects nothing and later positions are shifted by the top-calls adapter's getCount().
	 */
	public void onItemClick(AdapterView<?> adapterView, View arg1, int position,
			long id) {
		
		MainAdapter currentAdapter = null;
		closeVirtualKeyboard();
		if (adapterView == sMainListView) {
			if (sTopCallsAdapter.getContactsCount() > 0
					&& position < sTopCallsAdapter.getContactsCount()) {
				currentAdapter = sTopCallsAdapter;
			} else if ((sTopCallsAdapter.getContactsCount() == 0 && position > 0)
					|| (sTopCallsAdapter.getContactsCount() > 0 && position >= sTopCallsAdapter.getContactsCount())) {
				currentAdapter = sFavoritesAdapter;
				// The last merged row opens fragment 2 of HomeActivity instead of a selector
				// dialog.
				if (position >= adapterView.getCount() - 1) {
					Activity activity = getActivity();
					if (activity instanceof HomeActivity) {
						((HomeActivity) activity).setFragment(2);
					}
					return;
				} else {
					position -= sTopCallsAdapter.getCount();
				}
			}

			if(currentAdapter != null) {
				// Runs only when a branch above chose an adapter; otherwise the click does
				// nothing.
				ContactInfo objectClicked = (ContactInfo) currentAdapter.getItem(position);
				sSelectorDialog = new SelectorDialog(getActivity(), objectClicked, 1);			
				sSelectorDialog.setSelectorListener(this);
				sSelectorDialog.show();
			}
		} else if (adapterView == sSearchListView) {
			// Search clicks open the selector only when the last search found at least one
			// contact.
			if (sFoundContactsAdapter.getContactsCount() > 0) {
				ContactInfo objectClicked = (ContactInfo) sFoundContactsAdapter.getItem(position);
				sSelectorDialog = new SelectorDialog(getActivity(), objectClicked, 1);
				sSelectorDialog.setSelectorListener(this);
				sSelectorDialog.show();
			}
		}
	}

	/**
	 * Menu items appear for every row except the last one, and except position 0 when there are no
	 * top calls.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		int position = info.position;

		if ((sTopCallsAdapter.getContactsCount() == 0 && position > 0)
				|| sTopCallsAdapter.getContactsCount() > 0) {
			if (position < mMergeAdapter.getCount() - 1) {
				menu.add(0, CM_DELETE_ENTRY, 0,
						R.string.context_menu_erase);
				menu.add(0, CM_DELETE_LIST, 0,
						R.string.context_menu_erase_list);

				ContactInfo cInfo = (ContactInfo) mMergeAdapter.getItem(position);
				// A missing name, or a name equal to the number, shows only the number and offers
				// adding it to the contacts.
				if ((cInfo.getName() == null)
						|| (cInfo.getName().equals(cInfo.getPhoneNumber()))) {
					menu.setHeaderTitle("<" + cInfo.getPhoneNumber() + ">");
					menu.add(0, CM_INSERT_OR_EDIT, 0,
							R.string.tab_contact_context_menu_add_to_contacts);
				} else {
					// The private-number label is shown alone, without a number in brackets.
					if(cInfo.getName().equals(getString(R.string.tab_contact_private_number))) {
						menu.setHeaderTitle(cInfo.getName());
					} else {
					menu.setHeaderTitle("<" + cInfo.getPhoneNumber() + "> "
							+ cInfo.getName());
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean value = false;

		// Context item selections can reach every fragment, so only the visible one acts;
		// returning false lets the others handle the item.
		if(getUserVisibleHint() == true) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();

			switch (item.getItemId()) {
			case CM_DELETE_ENTRY:
			case CM_DELETE_LIST:
				// Both delete items go through the confirmation dialog with the pressed row's
				// merged position.
				showAlert(item.getItemId(), info.position);			
				break;
			case CM_INSERT_OR_EDIT:
				ContactInfo cInfoEdit = (ContactInfo) mMergeAdapter.getItem(info.position);		

				// Lets the user pick an existing contact or create one, with the row's number
				// filled in.
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType(Contacts.CONTENT_ITEM_TYPE);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, cInfoEdit.getPhoneNumber());

				startActivity(intent);
				break;
			}
			value = true;
		}

		return value;
	}

	/**
	 * Builds the confirmation text from the row at position; the OK listener reads that row again
	 * and deletes only after confirmation.
	 */
	private void showAlert(final int alertType, final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		String t;
		ContactInfo cInfo = (ContactInfo) mMergeAdapter.getItem(position);

		switch (alertType) {
		case CM_DELETE_ENTRY:
			t = getString(R.string.other_contact_confirm_delete);
			alertDialog.setTitle(R.string.other_contact_delete);

			String name = cInfo.getName();

			// Without a name, the message falls back to the phone number.
			if (cInfo.getName() == null) {
				name = cInfo.getPhoneNumber();
			}

			alertDialog.setMessage(t + " " + name);
			break;

		case CM_DELETE_LIST:
			t = getString(R.string.other_list_confirm_delete);
			alertDialog.setTitle(R.string.other_list_delete);

			alertDialog.setMessage(t);
			break;
		}

		alertDialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ContactInfo cInfo = (ContactInfo) mMergeAdapter.getItem(position);

						DatabaseHandler db = new DatabaseHandler(getActivity());

						switch (alertType) {
						case CM_DELETE_ENTRY:
							// The table is chosen by comparing the position with the top-calls
							// adapter's count. Positions at or past it are favorites, and earlier
							// ones are top calls.
							if (position >= sTopCallsAdapter.getCount()) { // Favorites
								db.deleteRow(cInfo, DatabaseHandler.INDEX_FAVORITES_TABLE);
							} else {
								db.deleteRow(cInfo, DatabaseHandler.INDEX_TOPCALLS_TABLE);
							}
							break;
						case CM_DELETE_LIST:
							// Deleting a list uses the same position test: with 3 top calls,
							// position 3 erases favorites and position 2 erases top calls.
							if (position >= sTopCallsAdapter.getCount()) {
								if (db.eraseTable(DatabaseHandler.INDEX_FAVORITES_TABLE)) {
									ToastUtil.show(getActivity(), getString(R.string.other_list_deleted));
								}
							} else {
								if (db.eraseTable(DatabaseHandler.INDEX_TOPCALLS_TABLE)) {
									ToastUtil.show(getActivity(), getString(R.string.other_list_deleted));
								}
							}
							break;
						}

						// Runs after either delete, whatever the database call returned, so the
						// merged positions match the new data.
						refreshAdapter();
					}
				});

		alertDialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		// Cancelling, for example with back, only closes the dialog.
		alertDialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		alertDialog.create();
		alertDialog.show();
	}


	/**
	 * resultCode is not checked; a null data intent or a null cursor throws inside the try, and
	 * the catch only prints the error.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PICK_CONTACT_REQUEST:
			Cursor cursor = null;
			try {
				Uri result = data.getData();
				String id = result.getLastPathSegment();
				// The last path segment of the picked URI is matched against Data._ID in the phone
				// table.
				cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI, null, Data._ID + "=?",	new String[] {id}, null);
				final int nameIdx = cursor.getColumnIndex(Phone.DISPLAY_NAME);
				final int numberIdx = cursor.getColumnIndex(Phone.NUMBER);
				if (cursor.moveToFirst()) {
					String nameChanged = cursor.getString(nameIdx);
					String numberChanged = cursor.getString(numberIdx);

					final DatabaseHandler db = new DatabaseHandler(getActivity());

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					LayoutInflater inflater = getActivity().getLayoutInflater();
					final View view = inflater.inflate(R.layout.dialog_edit, null);
					builder.setView(view);
					builder.setTitle(nameChanged);

					// The OK listener reads the name from this field rather than from the local
					// variable.
					favoriteNameChanged = nameChanged;
					final EditText input = (EditText) view.findViewById(R.id.etFavoriteNumber);
					input.setText(numberChanged);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {
							String key = input.getText().toString();
							// The contact is added and confirmed only when getFavorite returns
							// true for this name and the edited number; the lists are reloaded
							// either way.
							if (db.getFavorite(new ContactInfo(favoriteNameChanged, key)) == true) {
								db.addFavorite(new ContactInfo(favoriteNameChanged, input.getText().toString()));
								ToastUtil.show(getActivity(), String.format(getString(R.string.favorites_pick_contact_success), input.getText().toString()));
							}
							refreshAdapter();
						}   
					});
					builder.show();	

				} else {
					ToastUtil.show(getActivity(), getString(R.string.favorites_pick_contact_not_found));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the cursor on every path, including after an exception.
				if (cursor != null) {
					cursor.close();
				}
			}

			break;
		}
	}

	/**
	 * Call states 0 and 2 reload the lists; any other state is ignored.
	 */
	private void mipCallNotification(MipCallResponseData responseData) {
		switch(responseData.getState()) {
		case 0:			
		case 2:
			refreshAdapter();
			break;
		}
	}

	/**
	 * State 100 redraws the adapters, 101 reloads them from the database, and any other state is
	 * ignored.
	 */
	private void dataChangedNotification(NomadResponseData responseData) {
		switch(responseData.getState()) {
		case 100:
			dataSetChanged();
			break;
		case 101:
			refreshAdapter();
			break;
		}
	}
	
	/**
	 * Reads the search text when it runs, not when it was posted, so only the latest text is
	 * searched. Text shorter than START_SEARCH_LENGTH gives an empty result list.
	 */
	class UpdateTimerTask extends TimerTask {
		public void run() {
			String numberSearch = mNumberEditText.getText().toString();
			ArrayList<ContactInfo> contactsFound = new ArrayList<ContactInfo>();
			Cursor cursorSearch;

			if(numberSearch.length() >= START_SEARCH_LENGTH)
			{
				// The filter URI matches the encoded text in the provider, and the results are
				// sorted by phone number.
				Uri uri = Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(numberSearch));
				String[] projection = new String[] {
						Phone.DISPLAY_NAME, 
						Phone.PHOTO_ID,
						Phone.NUMBER,
						Phone.TYPE,
						Phone.LABEL
				};

				cursorSearch = getActivity().getContentResolver().query(uri, projection, null, null, Phone.NUMBER + " COLLATE LOCALIZED ASC");

				if(cursorSearch != null && cursorSearch.moveToFirst()) {
					do {
						String phoneNumber = cursorSearch.getString(cursorSearch.getColumnIndex(Phone.NUMBER));
						String contactName = cursorSearch.getString(cursorSearch.getColumnIndex(Phone.DISPLAY_NAME));
						int labelType = cursorSearch.getInt(cursorSearch.getColumnIndex(Phone.TYPE));
						String photoID = cursorSearch.getString(cursorSearch.getColumnIndex(Phone.PHOTO_ID));
						String customLabel = cursorSearch.getString(cursorSearch.getColumnIndex(Phone.LABEL));

						ContactInfo contactFound = new ContactInfo();
						contactFound.setPhoneNumber(phoneNumber);
						contactFound.setName(contactName);
						contactFound.setLabelType(labelType);
						contactFound.setCustomLabel(customLabel);
						
						// The photo ID is parsed only when the column is not null.
						if (photoID != null)
							contactFound.setPhotoID(Integer.parseInt(photoID));

						contactsFound.add(contactFound);
					} while (cursorSearch.moveToNext());
				}

				if(cursorSearch != null) {
					cursorSearch.close();
				}
			}
			
			// The adapter is set again on every run so the search list shows the new content.
			sFoundContactsAdapter.setContent(contactsFound);
			sSearchListView.setAdapter(sFoundContactsAdapter);
		}
	}
	
	/**
	 * Dispatches on the payload type; payloads of other types are ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof MipCallResponseData) {
			mipCallNotification((MipCallResponseData) data);
		} else if(data instanceof NomadResponseData) {
			dataChangedNotification((NomadResponseData) data);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Do nothing
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		// A touch-started scroll on either list hides the keyboard.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			closeVirtualKeyboard();
	}

	private void recalculate () {	
		// Below START_SEARCH_LENGTH (2) characters, the main list is shown and no search is
		// scheduled.
		if(mNumberEditText.getText().toString().length() >= START_SEARCH_LENGTH) {
			// Removing before posting debounces typing: if "12" then "123" arrive within 100 ms,
			// only one query runs, for "123".
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 100);
			sMainListView.setVisibility(View.GONE);
			sSearchListView.setVisibility(View.VISIBLE);
		} else {
			sMainListView.setVisibility(View.VISIBLE);
			sSearchListView.setVisibility(View.GONE);
		}
	}

	/**
	 * The tab title comes from a string resource of the given context.
	 */
	@Override
	public String getFragmentName(Context context) {
		return context.getResources().getString(R.string.activity_main_contacts);
	}

	/*
	 * (non-Javadoc)
	 * @see br.com.obroro.nomad.utils.SelectorListener#onCallClicked(java.lang.String)
	 */
	public void onCallClicked(String phoneNumber) {
		// Sends the number to the dialer, then shows HomeActivity page 0.
		passNumberToDialer(phoneNumber);
		((HomeActivity)getActivity()).setCurrentPage(0);
	}
	/*
	 * (non-Javadoc)
	 * @see br.com.obroro.nomad.utils.SelectorListener#onTransferClicked(java.lang.String)
	 */
	public void onTransferClicked(String phoneNumber) {
		// A transfer follows the same path as a call.
		onCallClicked(phoneNumber);
	}
	
	/*
	 * (non-Javadoc)
	 * @see br.com.obroro.nomad.utils.SelectorListener#onAddFavoriteClicked(java.lang.String)
	 */
	public void onAddFavoriteClicked(String phoneNumber) {
		((HomeActivity)getActivity()).setCurrentPage(1);
	}
	
	/**
	 * Pass the phone number to the dialer
	 * @param phoneNumber Is a string with the phone number selected in the list view
	 */
	private void passNumberToDialer(String phoneNumber) {
		((HomeActivity)getActivity()).getTabFragmentDialer();
		// Gets the dialer through its static instance, which may be null; HomeActivity gets the
		// number either way, and the dialer is updated directly only when it exists.
		FragmentDialer fragmentDialer = FragmentDialer.getInstance();
		
		((HomeActivity)getActivity()).putSaveToDialer(phoneNumber);
		if (fragmentDialer != null) {
			fragmentDialer.updateDialer(phoneNumber);
		}
	}
}
