/*
 * Holds one contact or call-log entry for the list adapters: name, number, phone label type and
 * custom label, call type, a date value, an ID, a count and an optional photo. Each constructor
 * fills only the fields its caller needs, and the rest keep Java defaults. The photo is either set
 * directly or loaded from the contacts provider by photo row ID.
 */
package br.com.obroro.nomad.adapters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import br.com.obroro.nomad.R;

public class ContactInfo {

    private String mName, mNumber, mCustomLabel;
    /**
     * Stored as a double; the call list formats it with SimpleDateFormat for the time and for the
     * grouping headers.
     */
    private double mDate;
    private int mCallType, mId, mCount, mLabelType;

    private Bitmap mPhoto;
    /**
     * Stays 0 when never set; the adapters treat any value other than -1 as a photo to load.
     */
    private long mPhotoID;

    public ContactInfo() {

    }

    public ContactInfo(int id, String number, int count, String name) {
        mId = id;
        mNumber = number;
        mCount = count;
        mName = name;
    }

    public ContactInfo(String number, int count) {
        mNumber = number;
        mCount = count;
    }

    public ContactInfo(int id, int count) {
        mId = id;
        mCount = count;
    }

    public ContactInfo(String number) {
        mNumber = number;
    }

    public ContactInfo(String name, String number) {
        mName = name;
        mNumber = number;
    }

    public ContactInfo(String number, String name, double date, int type) {
        mNumber = number;
        mDate = date;
        mCallType = type;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPhoneNumber() {
        return mNumber;
    }

    public void setPhoneNumber(String number) {
        mNumber = number;
    }

    public String getCustomLabel() {
        return mCustomLabel;
    }

    public void setCustomLabel(String customLabel) {
        mCustomLabel = customLabel;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap photo) {
        mPhoto = photo;
    }

    /**
     * Reads the PHOTO blob of the Data row with this ID and decodes it, falling back to the
     * default contact icon when decoding yields null. With no row or a null blob, mPhoto keeps its
     * previous value.
     */
    public void setPhoto(long photoId, Context context) {
        // For ID 0 the default icon is set first, but the query still runs and may replace it.
        if (photoId == 0) {
            mPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_photo);
        }
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null
            );
            if (c.moveToFirst() && !c.isNull(0)) {
                byte[] photoData = c.getBlob(0);
                mPhoto = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                if (mPhoto == null) {
                    mPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_photo);
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when decoding throws.
            if (c != null) {
                c.close();
            }
        }
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int callType) {
        mCallType = callType;
    }

    public int getLabelType() {
        return mLabelType;
    }

    public void setLabelType(int labelType) {
        mLabelType = labelType;
    }

    public long getPhotoID() {
        return mPhotoID;
    }

    public void setPhotoID(long photoID) {
        mPhotoID = photoID;
    }

    public int getID() {
        return mId;
    }

    public void setID(int id) {
        mId = id;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public double getDate() {
        return mDate;
    }

    public void setDate(double date) {
        mDate = date;
    }
}
