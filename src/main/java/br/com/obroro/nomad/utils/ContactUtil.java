/*
 * Resolves phone numbers to contact details and loads contact photos from the Android contacts
 * provider. getContactDataFromNumber returns name, photo id, type and label as strings, in the
 * order given by the INDEX_ constants. Its photo id, parsed to a long, can be passed to
 * loadContactPhoto. That method decodes the photo blob and keeps the bitmap in a static map keyed
 * by the id, so repeated requests skip the provider query.
 */
package br.com.obroro.nomad.utils;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.util.HashMap;

public class ContactUtil
{
    /**
     * These are positions within the array returned by getContactDataFromNumber.
     */
    public static final int INDEX_NAME = 0;
    public static final int INDEX_PHOTO_ID = 1;
    public static final int INDEX_LABEL_TYPE = 2;
    public static final int INDEX_CUSTOM_LABEL = 3;

    /**
     * This is a shared cache of decoded photos keyed by data row id. It gains one entry per
     * distinct id that decodes successfully. It is public, so any caller can read or change it.
     */
    public static HashMap<Long, Bitmap> storedPhoto = new HashMap<Long, Bitmap>();

    public static Bitmap loadContactPhoto(Context ctx, long photoId, BitmapFactory.Options options)
    {
        Bitmap photoBm = null;

        // Ids of zero or below, such as the "-1" default from getContactDataFromNumber, return
        // null without any query.
        if (photoId > 0)
        {
            if (storedPhoto.containsKey(photoId))
            {
                photoBm = storedPhoto.get(photoId);
            }
            else
            {
                Cursor photoCursor = null;

                try
                {
                    // The photo id is a row in ContactsContract.Data, so the URI addresses that
                    // row directly and only its PHOTO blob column is requested.
                    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                    photoCursor = ctx.getContentResolver().query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);

                    if (photoCursor.moveToFirst())
                    {
                        if (!photoCursor.isNull(0))
                        {
                            byte[] photoData = photoCursor.getBlob(0);
                            photoBm = BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);

                            // A failed decode is not cached, so a later call with the same id
                            // queries the provider again.
                            if (photoBm != null)
                            {
                                storedPhoto.put(photoId, photoBm);
                            }
                        }
                    }
                }
                finally
                {
                    // The finally block closes the cursor even when the query result handling or
                    // decoding throws.
                    if (photoCursor != null)
                    {
                        photoCursor.close();
                    }
                }
            }
        }

        return photoBm;
    }

    public static String[] getContactDataFromNumber(Context ctx, String phoneNumber)
    {
        String[] dataArray = null;

        // Before Android M, permissions are granted at install. From M on, the runtime check must
        // pass, or null is returned without touching the provider.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
        {
            if (phoneNumber.length() > 0)
            {
                // PhoneLookup matches the URI-encoded number against stored contact numbers, and
                // only the first matching row is read.
                Cursor cursor = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.LABEL }, null, null, null);

                if (cursor.moveToFirst())
                {
                    // These defaults stand in for null columns: empty name and label, and "-1" for
                    // photo id and type. A contact without a photo therefore yields "-1", which
                    // loadContactPhoto rejects.
                    String name = "";
                    String photoId = "-1";
                    String type = "-1";
                    String label = "";

                    if (cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)) != null)
                    {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    }

                    if (cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID)) != null)
                    {
                        photoId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_ID));
                    }

                    if (cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE)) != null)
                    {
                        type = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.TYPE));
                    }

                    if (cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL)) != null)
                    {
                        label = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LABEL));
                    }

                    // The array stays null when no contact matches, the permission is missing or
                    // the number is empty.
                    dataArray = new String[] { name, photoId, type, label };
                }

                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        return dataArray;
    }
}
