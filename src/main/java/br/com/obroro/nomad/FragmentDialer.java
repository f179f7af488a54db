/*
 * Turns taps on a twelve-key pad into a number held in an EditText and, once that number has at
 * least three characters, runs a short-delayed background contact search that shows the first
 * match and a count button opening a chooser of all matches. The call, end-call and transfer
 * buttons pass the number to CallUtil or the Mip managers. Call and action notifications arrive
 * through update() and drive progress dialogs, toasts and a settings prompt. onCreateView
 * registers for notifications and onDestroy removes them; onResume registers the proximity
 * listener and onPause removes it. mCursor holds the latest search result and is closed whenever
 * it is replaced or dropped.
 */
package br.com.obroro.nomad;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.adapters.T9Adapter;
import br.com.obroro.nomad.mip.MipActionManager;
import br.com.obroro.nomad.mip.MipCallManager;
import br.com.obroro.nomad.mip.MipNotificationManager;
import br.com.obroro.nomad.mip.response.MipActionResponseData;
import br.com.obroro.nomad.mip.response.MipCallResponseData;
import br.com.obroro.nomad.preferences.NomadPreferences;
import br.com.obroro.nomad.utils.CallUtil;
import br.com.obroro.nomad.utils.MipUtil;
import br.com.obroro.nomad.utils.T9Util;
import br.com.obroro.nomad.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TimerTask;

/**
 * One object serves as the click, long-click, proximity-sensor and notification listener, and each
 * callback branches on the view id or the data type.
 */
public class FragmentDialer extends FragmentBase implements View.OnClickListener, View.OnLongClickListener, SensorEventListener, Observer {
	
	public static final int T9_SEARCH_RETURN_LIMIT = 30;
	/**
	 * Display length at which a search is scheduled: "12" clears any shown results, while "123"
	 * posts a search.
	 */
	private static final int T9_SEARCH_MIN_LENGTH = 3;
	
	/**
	 * Returned by getInstance(), so callers get null before any view is created and after
	 * onDestroy has cleared it.
	 */
	private static FragmentDialer instance;
	/**
	 * True while the result views show a match; removeT9Results() clears those views only when it
	 * is set, so it must change together with them.
	 */
	private static boolean sT9FoundContact = false;
	/**
	 * Glob built by updateFilter() and read by UpdateTimerTask when it runs, so a delayed search
	 * uses the filter current at run time rather than when it was posted.
	 */
	private static StringBuilder sCurFilter;
	
	/**
	 * These three hold a contact picked in the chooser, so the next search result shows that
	 * contact instead of the cursor's first row; onPostExecute resets them to null after use.
	 */
	private String mT9ListName;
	private String mT9ListInfo;
	private Bitmap mT9ListPhoto;
	
	/**
	 * Created lazily and reused across calls; for the calling message secondProgressDialog is
	 * shown in its place.
	 */
	private ProgressDialog mProgressDialog;
	private ProgressDialog secondProgressDialog;
	private TextView mTvT9Name;
	private TextView mTvT9Number;
	private ImageView mIvT9Photo;
	
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;
	
	/**
	 * Cursor from the latest search, owned by this fragment; every path that replaces or drops it
	 * closes it first.
	 */
	private Cursor mCursor;
	/**
	 * Kept so that a second chooser is not opened while one is showing; set to null on pick or
	 * cancel.
	 */
	private AlertDialog mAlertDialog;
	private boolean mIsPaused;
	private Button mBtMoreContacts;
	
	private ImageButton ibErase;
	private boolean mState = false;
	/**
	 * Short taps on the erase key use ERASE_ONE and long presses use ERASE_ALL, chosen in onClick
	 * and onLongClick.
	 */
	private final int ERASE_ALL = 0;
	private final int ERASE_ONE = 1;
	
	/**
	 * Reusing one task instance lets removeCallbacks() cancel a pending search, so a burst of taps
	 * yields one search 100 ms after the last tap.
	 */
	private Handler mHandler = new Handler();
	private UpdateTimerTask mUpdateTimeTask = new UpdateTimerTask();
	
	private EditText mTvDisplay;
	
	public FragmentDialer() {
		
	}
	
	public static FragmentDialer getInstance() {
		return instance;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dialer, null);
        
        // Both subscriptions stay active until onDestroy, so notifications also arrive while the
        // fragment is paused.
        MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_CALL_NOTIFICATION, this);
        MipNotificationManager.getInstance().addObserver(MipNotificationManager.MIP_ACTION_NOTIFICATION, this);
        
		String myTag = getTag();

		((HomeActivity)getActivity()).setTabFragmentDialer(myTag);
        
        mTvDisplay = (EditText) v.findViewById(R.id.etDialPadDisplayNumber);
        // Digits do not come from typing; the pad handlers below edit the text directly at the
        // cursor or at the end.
        mTvDisplay.setInputType(InputType.TYPE_NULL);
        
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	mTvDisplay.setRawInputType(InputType.TYPE_CLASS_TEXT);
	    }

        mTvDisplay.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});

		
        // Each key only forwards to onClick, which maps the view id to its character; zero also
        // takes a long press for "+".
        LinearLayout btOne = (LinearLayout) v.findViewById(R.id.llDialPadOne);
        btOne.setOnClickListener(this);
        
        LinearLayout btTwo = (LinearLayout) v.findViewById(R.id.llDialPadTwo);
        btTwo.setOnClickListener(this);
        
        LinearLayout btThree = (LinearLayout) v.findViewById(R.id.llDialPadThree);
        btThree.setOnClickListener(this);
        
        LinearLayout btFour = (LinearLayout) v.findViewById(R.id.llDialPadFour);
        btFour.setOnClickListener(this);
        
        LinearLayout btFive = (LinearLayout) v.findViewById(R.id.llDialPadFive);
        btFive.setOnClickListener(this);
        
        LinearLayout btSix = (LinearLayout) v.findViewById(R.id.llDialPadSix);
        btSix.setOnClickListener(this);
        
        LinearLayout btSeven = (LinearLayout) v.findViewById(R.id.llDialPadSeven);
        btSeven.setOnClickListener(this);
        
        LinearLayout btEight = (LinearLayout) v.findViewById(R.id.llDialPadEight);
        btEight.setOnClickListener(this);
        
        LinearLayout btNine = (LinearLayout) v.findViewById(R.id.llDialPadNine);
        btNine.setOnClickListener(this);
        
        LinearLayout btZero = (LinearLayout) v.findViewById(R.id.llDialPadZero);
        btZero.setOnClickListener(this);
        btZero.setOnLongClickListener(this);
        
        LinearLayout btPound = (LinearLayout) v.findViewById(R.id.llDialPadPound);
        btPound.setOnClickListener(this);
        
        LinearLayout btStar = (LinearLayout) v.findViewById(R.id.llDialPadStar);
        btStar.setOnClickListener(this);
        
        ibErase = (ImageButton) v.findViewById(R.id.ibDialPadDisplayErase);
        ibErase.setOnClickListener(this);
        ibErase.setOnLongClickListener(this);
        
        FloatingActionButton ibCall = (FloatingActionButton) v.findViewById(R.id.ib_call);
        ibCall.setOnClickListener(this);

		FloatingActionButton ibEndCall = (FloatingActionButton) v.findViewById(R.id.ib_end_call);
		ibEndCall.setOnClickListener(this);

		FloatingActionButton ibTransfer = (FloatingActionButton) v.findViewById(R.id.ib_transfer);
		ibTransfer.setOnClickListener(this);

		// Tapping the name, number or photo of the shown match copies its number line into the
		// display, and updateDisplay() strips the label, so "555-1234 (Mobile)" becomes "5551234".
		View.OnClickListener activityLauncher = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mTvT9Number.getText().length() > 0)
				{
					updateDisplay(mTvT9Number.getText().toString());
				}
			}
		};

		mTvT9Name = (TextView) v.findViewById(R.id.label_phone);
		mTvT9Name.setOnClickListener(activityLauncher);

		mTvT9Number = (TextView) v.findViewById(R.id.data_phone);
		mTvT9Number.setOnClickListener(activityLauncher);
		
		mIvT9Photo = (ImageView) v.findViewById(R.id.iv_t9_photo);
		mIvT9Photo.setOnClickListener(activityLauncher);
		
		mBtMoreContacts = (Button) v.findViewById(R.id.btDialPadT9MoreContacts);
		mBtMoreContacts.setOnClickListener(this);

		// Stays hidden until a search returns at least one matching row.
		mBtMoreContacts.setVisibility(View.INVISIBLE);

		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Registered in onResume and unregistered in onPause, so touch blocking only happens while
		// the fragment is visible.
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
        // The static instance points to the most recently created view of this fragment, until
        // that fragment is destroyed.
        instance = this; 
        return v;
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// cancelProgressDialog() also ends the call operation, but here it runs only when a dialog
		// still exists.
		if(mProgressDialog != null) {
			cancelProgressDialog();
		}

		// A search delivered after onPause closed the cursor is closed here.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		// Clears the static reference only if no newer fragment view has replaced it.
		if (instance == this) {
			instance = null;
		}
		
		MipNotificationManager.getInstance().removeObserver(MipNotificationManager.MIP_CALL_NOTIFICATION, this);
        MipNotificationManager.getInstance().removeObserver(MipNotificationManager.MIP_ACTION_NOTIFICATION, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mIsPaused = false;
		
        mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		// A dialog left from before the pause is closed unless the call manager still reports it
		// is waiting for a call.
		if ( mProgressDialog != null && !MipCallManager.getInstance().isWaitingCall()) {
			cancelProgressDialog();
		}

        // A number handed over by the activity replaces the display; onPause resets it to null, so
        // it applies only to the next resume. Otherwise existing text is searched again because
        // onPause closed the cursor.
        String dialedNumber = ((HomeActivity) getActivity()).getSaveToDialer();
        if (dialedNumber != null) {
        	updateDialer(dialedNumber);
        }
        else {
        	if(mTvDisplay.getText().length() > 0)
        		updateFilter();
        }      
	}

	@Override
	public void onPause() {
		super.onPause();
		
		mIsPaused = true;
		
	    // Clears the touch block in case the phone was near the face when the sensor listener is
	    // removed.
	    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        mSensorManager.unregisterListener(this, mProximitySensor);
        ((HomeActivity) getActivity()).putSaveToDialer(null);

        // A search still waiting out the typing delay is dropped; onResume() refilters.
        mHandler.removeCallbacks(mUpdateTimeTask);
        
        if ( mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
	}
	
	/**
	 * Sets the text without a search and clears any shown match; during a transfer it reopens the
	 * transfer progress dialog.
	 */
	public void updateDialer(String dialedNumber) {
		mTvDisplay.setText(dialedNumber);
		
		removeT9Results();
		
		if(MipActionManager.getInstance().isTransferingCall())
			showProgressDialog(getString(R.string.fragment_nomad_transfering));
	}

    @Override
    public String getFragmentName(Context context) {
        return context.getResources().getString(R.string.activity_main_dialer);
    }
    
	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.ibDialPadDisplayErase:
			handleErase(ERASE_ONE);
			break;
			
		case R.id.btDialPadT9MoreContacts:
			System.out.println("entrou no case more contacts");

			// The chooser opens only when the last search left a cursor with rows.
			if (mCursor != null && mCursor.getCount() > 0) {				
				// loadContactsList() rewinds the cursor and copies every row, so entries matches
				// the adapter's row order.
				final ArrayList<ContactInfo> entries = loadContactsList(mCursor);

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				final T9Adapter phoneChoiceAdapter = new T9Adapter(getActivity(), entries);

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mAlertDialog = null;
					}
				});

				builder.setAdapter(phoneChoiceAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichPhone) {

						ContactInfo selectedContact = entries.get(whichPhone);
						
						String phoneLabel = "";
						
						String type = "";
						// Only for the custom type is the custom label text
						// passed to getTypeLabel(); otherwise the standard label for the type is
						// used.
						if (selectedContact.getLabelType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM && selectedContact.getCustomLabel() != null) {
							type = selectedContact.getCustomLabel();
						}
						
						// Returns the standard label for the type, or the custom text for
						// TYPE_CUSTOM.
						phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getActivity().getResources(),
								selectedContact.getLabelType(), type);

						// Stored before updateDisplay() so that the search it triggers shows the
						// picked contact rather than the first row.
						mT9ListName = selectedContact.getName();
						mT9ListInfo = selectedContact.getPhoneNumber() + " (" + phoneLabel + ")";
						mT9ListPhoto = selectedContact.getPhoto();
						
						updateDisplay(selectedContact.getPhoneNumber());
						
						mAlertDialog = null;

					}
				});

				builder.setTitle(getString(R.string.other_contact_found));
				
				// Builds and shows a new chooser only when none is on screen.
				if(mAlertDialog == null || (mAlertDialog != null && !mAlertDialog.isShowing())) {
					mAlertDialog = builder.create();
					mAlertDialog.show();
				}
			}
			break;
			
			
		case R.id.llDialPadOne:
			handleBtnClick("1");
			break;
			
		case R.id.llDialPadTwo:
			handleBtnClick("2");
			break;
			
		case R.id.llDialPadThree:
			handleBtnClick("3");
			break;
			
		case R.id.llDialPadFour:
			handleBtnClick("4");
			break;
			
		case R.id.llDialPadFive:
			handleBtnClick("5");
			break;
			
		case R.id.llDialPadSix:
			handleBtnClick("6");
			break;
			
		case R.id.llDialPadSeven:
			handleBtnClick("7");
			break;
			
		case R.id.llDialPadEight:
			handleBtnClick("8");
			break;
			
		case R.id.llDialPadNine:
			handleBtnClick("9");
			break;
			
		case R.id.llDialPadStar:
			handleBtnClick("*");
			break;
			
		case R.id.llDialPadZero:
			handleBtnClick("0");
			break;
			
		case R.id.llDialPadPound:
			handleBtnClick("#");
			break;
			
		case R.id.ib_call:
			final String number = mTvDisplay.getText().toString();
			
			String name = "";
			
			mTvDisplay.clearFocus();
			
			// With an empty display the call key does not dial; it fills in the most recent number
			// from the database, and a second tap places the call.
			if (number.length() == 0) {

				DatabaseHandler db = new DatabaseHandler(getActivity());

				ContactInfo firstRecent = db.getFirstRecent();

				if (firstRecent.getPhoneNumber() != null) {
					updateDisplay(firstRecent.getPhoneNumber());
				}

			}
			else {
				
				// Only digits, "*", "+" and "#" are accepted after trimming: "+5511*2#" passes,
				// while "55 11" fails because of the inner space.
				if(number.trim().matches("[\\d*+#]+")) {
					// The call is placed only when the preference check returns true.
					if(NomadPreferences.isValidOrShowVerifyAlertDialog(getActivity(), true)) {
						removeT9Results();
						CallUtil.call(getActivity(), number, name);
					}
				}
				else {
					String message = getString(R.string.fragment_nomad_calling_number_validation_error);
					ToastUtil.show(getActivity(), message);
				}
			
			}
			
			break;
			
		// Ends the call in both managers, then empties the display and the results.
		case R.id.ib_end_call:
			MipCallManager.getInstance().endCallOperation();
			MipActionManager.getInstance().endCall();
			mTvDisplay.setText("");
			
			removeT9Results();
			
			break;
			
		case R.id.ib_transfer:

			final String transferNumber = mTvDisplay.getText().toString();
			
			// Same character rule as for calls; an empty display fails because the pattern needs
			// at least one character.
			if(transferNumber.trim().matches("[\\d*+#]+")) {
				MipActionManager.getInstance().transferCall(transferNumber);
				showProgressDialog(getString(R.string.fragment_nomad_transfering));
			}
			else {
				ToastUtil.show(getActivity(), getString(R.string.fragment_nomad_transfer_empty_validation_error));
			}
			break;  
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returns true only for the erase and zero keys, marking the long press as consumed; other
		// views report it unhandled.
		boolean result = false;

		switch (v.getId()) {

		case R.id.ibDialPadDisplayErase:
			handleErase(ERASE_ALL);
			result = true;
			break;

		case R.id.llDialPadZero:
			handleBtnClick("+");
			result = true;
			break;
		}

		return result;
	}
	
	/**
	 * Returns true only when the press was used to take focus off the display.
	 */
	public boolean onBackPressed() {
		boolean consumeBackBtn = false;
		
		if (mTvDisplay.isFocused()) {
			consumeBackBtn = true;
			mTvDisplay.clearFocus();
		}
		
		return consumeBackBtn;
	}
	
	/**
	 * With focus, the digit replaces any selection at the cursor: "1234" with "23" selected and 9
	 * pressed gives "194" with the cursor at 2. Without focus the digit is appended.
	 */
	private void handleBtnClick(String number) {			
		int selectionStart = mTvDisplay.getSelectionStart();
		int selectionEnd = mTvDisplay.getSelectionEnd();
		
		if (mTvDisplay.isFocused()) {
			StringBuilder num = new StringBuilder();
			num.append(mTvDisplay.getText());
			
			/** Deletes any selected text */
			if(selectionStart > selectionEnd) {
				/** When text was selected from end to start */
				selectionStart = mTvDisplay.getSelectionEnd();
				selectionEnd = mTvDisplay.getSelectionStart();
			}
			
			num.delete(selectionStart, selectionEnd);
			
			num.insert(selectionStart , number);
			mTvDisplay.setText(num);
			
			/** Sets the selection in the item number character */
			mTvDisplay.setSelection(selectionStart + 1);
			
			updateFilter();
	    }
		else {
			mTvDisplay.setText( mTvDisplay.getText() + number);
			updateFilter();
		}
	}
	
	private void handleErase(int eraseMode) {
		/** Removes only one digit */
		if(eraseMode == ERASE_ONE) {
			int selectionStart = mTvDisplay.getSelectionStart();
			int selectionEnd = mTvDisplay.getSelectionEnd();
			
		    if (mTvDisplay.isFocused() ) {
		    	/** Nothing to erase when the cursor is at the beginning of the display */
		        if(selectionStart <= 0 && selectionEnd <= 0) {
		            return;
		        }
		        
		        StringBuilder num = new StringBuilder();
		        num.append(mTvDisplay.getText());
		        
		        /** Deletes any selected text */
		        if(selectionStart > selectionEnd) {
					/** When text was selected from end to start */
					selectionStart = mTvDisplay.getSelectionEnd();
					selectionEnd = mTvDisplay.getSelectionStart();
				}
		        
		        // With no selection the offset of 1 deletes the character before the cursor:
		        // "1234" with the cursor at 3 becomes "124", cursor 2. With a selection only the
		        // selected text is removed.
		        int indexOffset = (selectionStart == selectionEnd) ? 1 : 0;
		        
		        num.delete(selectionStart - indexOffset, selectionEnd);
		        mTvDisplay.setText(num);
		        
		        /** Sets the selection in the item number character */
		        mTvDisplay.setSelection(selectionStart - indexOffset);
		        
		        updateFilter();
		    }
		    else {
		    	// Without focus, one character or none clears everything; otherwise the last
		    	// character is dropped and the search rerun, so "123" becomes "12", which clears
		    	// results because it is below three characters.
		    	if (mTvDisplay.length() <= 1) {
					/** Clears the display */
					mTvDisplay.setText("");
					mTvDisplay.clearFocus();
					
					removeT9Results();
				}
				else {
					String display = mTvDisplay.getText().toString();
					
					mTvDisplay.setText(display.substring(0, display.length() - 1));
					updateFilter();
				}
		    }
		}
		/** Removes all digits */
		else if(eraseMode == ERASE_ALL) {
			if (mTvDisplay.isFocused() ) {
				// "12345" with the cursor at 2 becomes "345" with the cursor at 0.
				int selectionStart = mTvDisplay.getSelectionStart();
				
		        /** Nothing to erase when the cursor is at the beginning of the display */
		        if(selectionStart <= 0) {
		            return;
		        }
		        
		        StringBuilder num = new StringBuilder();
		        num.append(mTvDisplay.getText());
		        
		        /** Deletes everything before the cursor */
				num.delete(0 , selectionStart);
				
				mTvDisplay.setText(num);
		        
		        /** Sets the selection in the item number character */
		        mTvDisplay.setSelection(0);
		        
		        updateFilter();
			}
			else {
				/** Clears the display */
				mTvDisplay.setText("");
				mTvDisplay.clearFocus();
				
				removeT9Results();
			}
		}
	}
	
	/**
	 * The dialog is reused if it exists; autoCallString appends a line about waiting for auto
	 * answering. Its negative button closes both dialogs and ends the call through
	 * MipActionManager.
	 */
	private void showProgressDialog(String message, boolean autoCallString) {

		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
		}

		if (!autoCallString) {
			mProgressDialog.setMessage(message);
		}
		else {
			mProgressDialog.setMessage(message + "\n \n" + getString(R.string.fragment_nomad_waiting_auto_call_answering));
		}

		mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
				getString(R.string.fragment_nomad_end_call_content_description),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == ProgressDialog.BUTTON_NEGATIVE) {
							cancelProgressDialog();
							MipActionManager.getInstance().endCall();

							if (secondProgressDialog != null) {
								secondProgressDialog.dismiss();
							}

						}
					}
				});
		
		// show() must come before getButton(), since the dialog's buttons are created when it is
		// shown.
		mProgressDialog.show();

		if (!message.equals(getString(R.string.fragment_nomad_calling))) {
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
		}
		else {
			// For the calling message the main dialog is hidden and a separate dialog with a close
			// button is shown; mProgressDialog stays non-null, so cancelProgressDialog() later
			// dismisses both.
			mProgressDialog.dismiss();
			secondProgressDialog = new ProgressDialog(getActivity());
			secondProgressDialog.setMessage(message);
			secondProgressDialog.setCancelable(true);
			secondProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
					getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			secondProgressDialog.show();
		}
	}
	
	private void showProgressDialog(String message) {
		showProgressDialog(message, false);
	}
	
	/**
	 * Calls endCallOperation() even when no dialog exists, so each state 3, state 4 or action
	 * notification ends the call operation.
	 */
	private void cancelProgressDialog() {
		if (mProgressDialog != null) {

			if (secondProgressDialog != null) {
				secondProgressDialog.dismiss();
			}

			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		MipCallManager.getInstance().endCallOperation();
	}
	
	/**
	 * Branches on the numeric call state: 0 shows the calling dialog, 1 shows dialing with the
	 * auto-answer line when the call manager is waiting for it, 3 closes dialogs and toasts the
	 * connected display, 4 closes dialogs and reports the error code.
	 */
	private void mipCallNotification(MipCallResponseData data) {
		switch (data.getState()) {
		case 0: {
			showProgressDialog(getString(R.string.fragment_nomad_calling));
			break;
		}
		case 1: {
			showProgressDialog(getString(R.string.mip_call_state_dialing),
					MipCallManager.getInstance().isWaitingAutoCallAnswering());
			break;
		}
		case 2: {
			String number = (data.getNumber() == null) ? "" : data.getNumber();
			String display = (data.getDisplay() == null) ? "" : data.getDisplay();
			String caller = null;

			if (display.length() > 0) {
				if (number.length() > 0) {
				}

			}
			else {
				if (number.length() > 0) {
					caller = String.format(getString(R.string.mip_call_state_incoming_number), number);
				}
				else {
					caller = getString(R.string.mip_call_state_incoming);
				}
			}

			if (mIsPaused) {
			}

			break;
		}
		case 3: {
			cancelProgressDialog();

			ToastUtil.show(getActivity(), String.format(getString(R.string.mip_call_state_connected), data.getDisplay()));
			
			break;
		}
		case 4: {
			cancelProgressDialog();
			
			int errorCode = data.getErrorCode();
			
			/** These errors may be caused by wrong settings, so the user is offered to open them */
			if (errorCode == 8 ||
			    errorCode == 3) {
				
				// Captured as final so the positive button can open SettingsActivity from this
				// context.
				final Context context = getActivity();
				
				String message = String.format("%s\n\n%s\n\n%s", getString(R.string.mip_error_call_default),
								MipUtil.getCallErrorMessage(context, errorCode),
								getString(R.string.verify_settings));
				
				AlertDialog.Builder alert = new AlertDialog.Builder(context)
												.setCancelable(true)
												.setMessage(message)
												.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														dialog.cancel();
													}
												})
												.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														context.startActivity(new Intent(context, SettingsActivity.class));
														
													}
												});
												
				alert.show();
			} else {
				// Other error codes are only toasted.
				ToastUtil.show(getActivity(), MipUtil.getCallErrorMessage(getActivity(), data.getErrorCode()));
			}
			
			break;
		}
		default: {
			break;
		}
		}
	}
	
	/**
	 * Every action notification closes the progress dialogs and toasts the message built from its
	 * code and error code.
	 */
	private void mipActionNotification(MipActionResponseData data) {
		cancelProgressDialog();
		
		ToastUtil.show(getActivity(), MipUtil.getActionErrorMessage(getActivity(), data.getCode(), data.getErrorCode()));
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof MipCallResponseData) {
			mipCallNotification((MipCallResponseData) data);
		}
		if (data instanceof MipActionResponseData) {
			mipActionNotification((MipActionResponseData) data);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * The touch block is added only for a reading of exactly 0 and cleared for any other reading.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		Sensor sensor = event.sensor;

		if (sensor.getType() == Sensor.TYPE_PROXIMITY) {

			/** Blocks touches while the phone is near the face */
			if (event.values[0] == 0) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
			else {
				getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		}
	}
	
	/**
	 * Strips everything except digits, "*", "+" and "#", moves the cursor to the end and reruns
	 * the search; "(11) 5555-1234" becomes "1155551234".
	 */
	private void updateDisplay(String dialedNumber) {
		mTvDisplay.setText(dialedNumber.replaceAll("[^\\d*+#]",""));

		mTvDisplay.setSelection(mTvDisplay.length());
		updateFilter();
	}
	
	/**
	 * The glob is rebuilt on every change, but below three characters the results are cleared at
	 * once instead of searching.
	 */
	private void updateFilter() {
		sCurFilter = T9Util.createGlob(mTvDisplay.getText().toString());

		if (mTvDisplay.getText().length() >= T9_SEARCH_MIN_LENGTH) {
			recalculateT9();
		}
		else {
			removeT9Results();
		}
	}

	private void recalculateT9() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		// Each call moves the pending search 100 ms later, so keys tapped 50 ms apart search once,
		// 100 ms after the last.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * The task is posted to the fragment's Handler rather than a Timer, so run() executes on the
	 * UI thread. That is why it can read mTvDisplay and call AsyncTask.execute().
	 */
	class UpdateTimerTask extends TimerTask {
		@Override
		public void run() {
			// Filter and display are read when the task runs, not when it was posted.
			String s = sCurFilter.toString();
			String display = mTvDisplay.getText().toString();
			new SearchContactsTask().execute(s, display);
		}
	}
	
	/**
	 * Queries contacts off the UI thread and applies the cursor on the UI thread in onPostExecute.
	 */
	class SearchContactsTask extends AsyncTask<String, Integer, Cursor> {

		@Override
		protected Cursor doInBackground(String... filter) {
			Cursor cur = null;

			// A filter emptied by removeT9Results() after posting yields a null cursor, which
			// onPostExecute treats as no match.
			if (filter[0].length() > 0) {
				cur = T9Util.recalculateT9(filter[0], filter[1], getActivity().getContentResolver());
			}

			return cur;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Cursor result) {

			// The old cursor is closed before the new one is kept, and the new one is kept even
			// when empty.
			if ( mCursor != null ) {
				mCursor.close();
				mCursor = null;
			}

			mCursor = result;

			// A non-empty display is also required, so a search that finishes after the display
			// was cleared shows nothing.
			if (result != null && result.getCount() != 0 && result.moveToFirst()
					 && mTvDisplay.getText().toString().length() != 0) {

				sT9FoundContact = true;

				// Every row is copied but only the first is shown; the row count goes on the
				// more-contacts button, for example "(4)".
				ArrayList<ContactInfo> singleEntry = loadContactsList(result);
				
				ContactInfo phone = singleEntry.get(0);

				if (mT9ListName == null) {
					mTvT9Name.setText(phone.getName());
				}
				else {
					mTvT9Name.setText(mT9ListName);
				}

				if (mT9ListInfo == null) {
					String phoneLabel = "";

					String type = "";
					if (phone.getLabelType() == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM && phone.getCustomLabel() != null) {
						type = phone.getCustomLabel();
					}
					
					phoneLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
							getActivity().getResources(), phone.getLabelType(), type);

					mTvT9Number.setText(phone.getPhoneNumber() + " (" +  phoneLabel + ")");
				}
				else {
					mTvT9Number.setText(mT9ListInfo);
				}

				mBtMoreContacts.setText("(" +result.getCount() +")");
				mBtMoreContacts.setVisibility(View.VISIBLE);

				// The photo is loaded from its id only when the id is positive and no chooser
				// photo is waiting; otherwise the chooser photo or the placeholder is used.
				if (phone.getPhotoID() > 0 && mT9ListPhoto == null ) {
					if (phone.getPhoto() == null && getActivity() != null) {
						phone.setPhoto(phone.getPhotoID(), getActivity().getApplicationContext());
					}
					
					if (phone.getPhoto() == null) {
						mIvT9Photo.setImageResource(R.drawable.ic_contact_photo);
					}
					else {
						mIvT9Photo.setImageBitmap(phone.getPhoto());
					}
				}
				else {
					if (mT9ListPhoto == null) {
						mIvT9Photo.setImageResource(R.drawable.ic_contact_photo);
					}
					else {
						mIvT9Photo.setImageBitmap(mT9ListPhoto);
					}
				}

				mT9ListName = null;
				mT9ListInfo = null;
				mT9ListPhoto = null;

			}
			else {
				removeT9Results();
				sT9FoundContact = false;
			}

		}

	}

	/**
	 * Reads columns by position, so the cursor must supply name, number, photo id, label type and
	 * custom label in that order; an empty cursor gives an empty list.
	 */
	private ArrayList<ContactInfo> loadContactsList(Cursor cur) {
		ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();

		if (cur.moveToFirst()) {
			do {
				ContactInfo phone = new ContactInfo();
				phone.setName(cur.getString(0));
				phone.setPhoneNumber(cur.getString(1));
				phone.setPhotoID(cur.getLong(2));
				phone.setLabelType(cur.getInt(3));
				phone.setCustomLabel(cur.getString(4));

				list.add(phone);
			} while (cur.moveToNext());
		}
		return list;
	}

	/**
	 * Closes the cursor and empties the glob on every call, but clears the result views only when
	 * a match was being shown.
	 */
	private void removeT9Results() 
	{
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		
		if (sCurFilter != null)
			sCurFilter.setLength(0);

		if (sT9FoundContact) {
			sT9FoundContact = false;

			mTvT9Name.setText("");
			mTvT9Number.setText("");
			mBtMoreContacts.setText("");
			mBtMoreContacts.setVisibility(View.INVISIBLE);
			mIvT9Photo.setImageDrawable(null);

		}
	}
}
