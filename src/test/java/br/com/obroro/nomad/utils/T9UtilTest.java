/*
 * Checks the dialer's T9 contact search against ContactsProviderStub rows. The t9 helper builds
 * the glob from the digits and passes it, with the digits and the resolver, to recalculateT9. The
 * test then reads the returned cursor by column position. It covers a match at the start of a
 * later name word, digits inside a formatted number, a mid-word match that is not found, and the
 * result limit.
 */
package br.com.obroro.nomad.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import br.com.obroro.nomad.FragmentDialer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContactsProviderStub;

@RunWith(RobolectricTestRunner.class)
public class T9UtilTest {

    private static Cursor t9(ContentResolver resolver, String digits) {
        // Both the glob and the raw digits go in, so name and number matches are searched in one
        // call.
        return T9Util.recalculateT9(T9Util.createGlob(digits).toString(), digits, resolver);
    }

    @Test
    public void digitsFindNamesAndNumbersInColumnOrderUpToTheLimit() {
        ContactsProviderStub contacts = ContactsProviderStub.install();
        // A non-null photo makes the provider set photo_id to the row's own id, which is why the
        // returned id is compared with column 2.
        long bruno = contacts.addContact("bruno Lima", "2001", Phone.TYPE_CUSTOM, "Ramal", new byte[] {1});
        contacts.addContact("Ana Souza", "(11) 3456-7890", Phone.TYPE_MOBILE, null, null);
        contacts.addContact("Carla", "+55 21 9999-0000", Phone.TYPE_HOME, null, null);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // "546" spells "Lim", the start of bruno's second word: name, number, photo id, type, label.
        Cursor c = t9(resolver, "546");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("bruno Lima", c.getString(0));
        assertEquals("2001", c.getString(1));
        assertEquals(bruno, c.getLong(2));
        assertEquals(Phone.TYPE_CUSTOM, c.getInt(3));
        assertEquals("Ramal", c.getString(4));
        c.close();

        // Digits inside a formatted number match it; "rla" inside "Carla" does not.
        c = t9(resolver, "3456");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Ana Souza", c.getString(0));
        c.close();
        c = t9(resolver, "752");
        // 752 appears in no stored number either, so an empty cursor shows the mid-word letters
        // were not matched.
        assertFalse(c.moveToFirst());
        c.close();

        // "227" spells "Car" and "Bar": more matches than the limit give exactly the limit.
        for (int i = 0; i < FragmentDialer.T9_SEARCH_RETURN_LIMIT + 5; i++) {
            contacts.addContact("Barbosa " + i, "40" + i, Phone.TYPE_WORK, null, null);
        }
        c = t9(resolver, "227");
        assertEquals(FragmentDialer.T9_SEARCH_RETURN_LIMIT, c.getCount());
        c.close();
    }
}
