package br.com.obroro.nomad.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import br.com.obroro.nomad.FragmentDialer;

/**
 * T9 search of the dialer. A phone row matches when its name, or a word of it, starts with
 * letters of the typed keys, or when its number, without spaces, dashes and parentheses, contains
 * the typed text.
 */
public class T9Util {

    private static final String[] KEYS = {"", "", "abcABC", "defDEF", "ghiGHI", "jklJKL", "mnoMNO",
            "pqrsPQRS", "tuvTUV", "wxyzWXYZ"};

    /**
     * One GLOB class per typed character, holding the character and its letters: "25" gives
     * "[2abcABC][5jklJKL]". '*', '#' and '+' only match themselves.
     */
    public static StringBuilder createGlob(String digits) {
        StringBuilder glob = new StringBuilder();
        for (char c : digits.toCharArray()) {
            glob.append('[').append(c);
            if (c >= '0' && c <= '9') {
                glob.append(KEYS[c - '0']);
            }
            glob.append(']');
        }
        return glob;
    }

    /**
     * Columns: name, number, photo id, label type, custom label; sorted by name, at most
     * FragmentDialer.T9_SEARCH_RETURN_LIMIT rows.
     */
    public static Cursor recalculateT9(String glob, String display, ContentResolver resolver) {
        Uri uri = Phone.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY,
                String.valueOf(FragmentDialer.T9_SEARCH_RETURN_LIMIT)).build();
        String number = "REPLACE(REPLACE(REPLACE(REPLACE(" + Phone.NUMBER + ", ' ', ''), '-', ''), '(', ''), ')', '')";
        return resolver.query(uri,
                new String[] {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID, Phone.TYPE, Phone.LABEL},
                Phone.DISPLAY_NAME + " GLOB ? OR " + Phone.DISPLAY_NAME + " GLOB ? OR " + number + " LIKE ?",
                new String[] {glob + "*", "* " + glob + "*", "%" + display + "%"},
                Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
    }
}
