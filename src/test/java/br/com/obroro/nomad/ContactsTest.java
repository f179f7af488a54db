/*
 * Drives HomeActivity under Robolectric with contacts added through ContactsProviderStub, and
 * checks what the contacts tab, the dialer's T9 match and the history and favorites rows show for
 * them. Contacts are added in setUp, or at the start of a test, before start() builds the
 * activity, and host is closed after each test. List checks go through rowsWith, which lets the
 * 100 ms typing delay pass and then waits on host.await for an expected row. rows renders each
 * laid-out row as a "name | info | photo" string, so a whole list compares with one assertEquals.
 */
package br.com.obroro.nomad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obroro.nomad.utils.Selector;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ContactsProviderStub;

/**
 * The contacts tab, the dialer's T9 search and the name lookups of history and favorites, run on
 * HomeActivity against the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Key views indexed by digit, so KEYS[c - '0'] in dial() maps '0' to '9' to their dial pad
     * buttons; unlike the twelve-key table in FragmentDialerTest, there is no star or pound.
     */
    private static final int[] KEYS = {R.id.llDialPadZero, R.id.llDialPadOne, R.id.llDialPadTwo,
            R.id.llDialPadThree, R.id.llDialPadFour, R.id.llDialPadFive, R.id.llDialPadSix,
            R.id.llDialPadSeven, R.id.llDialPadEight, R.id.llDialPadNine};

    private MipHost host;
    /**
     * Kept so a test can add contacts, as the T9 test adds Bruna, before start() builds the
     * activity.
     */
    private ContactsProviderStub contacts;
    /**
     * Set by start() and null until a test calls it, so every test calls start() before touching
     * the activity.
     */
    private HomeActivity activity;

    @Before
    public void setUp() {
        // false is the same argument FragmentDialerTest.open passes when it does not wait for
        // registration.
        host = new MipHost().configure(false);
        // install() returns the provider object that the addContact calls below fill.
        contacts = ContactsProviderStub.install();
        // Ana: no photo, Bruno: a 7x5 photo and a custom label.
        contacts.addContact("Ana Souza", "(11) 3456-7890", Phone.TYPE_MOBILE, null, null);
        // Bruno's photo is a real 7x5 PNG, so photo() later reports "7x5" for his rows, while
        // Ana's null photo shows as the placeholder.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        contacts.addContact("Bruno Lima", "2001", Phone.TYPE_CUSTOM, "Ramal", png.toByteArray());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, and get() keeps the
        // instance for the getFragment lookups.
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.pump();
    }

    /** Taps the tab and returns its page. */
    private View tab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        // The fragment's view is read only after the pump that follows the tab change.
        host.pump();
        return activity.getFragment(index).getView();
    }

    /** Lets the 100 ms typing delay pass, then runs the host until the list shows that row. */
    private List<String> rowsWith(ViewGroup list, String row) {
        // idleFor advances the paused main looper's clock by 100 ms, so posts delayed up to then
        // run; without it, a search typed just before would still be pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // await's result is ignored here: if the row never appears, the caller's assertEquals
        // fails and shows the rows actually present.
        host.await(() -> rows(list).contains(row));
        return rows(list);
    }

    /** Lays the list out and reads each row as "name | info | photo". */
    private static List<String> rows(ViewGroup list) {
        // The list is measured and laid out at 480x1600 so that its children exist; getChildCount
        // only counts rows that fit, which is enough for the few rows these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows without R.id.info, such as the no-call and add rows of favorites, read as the
            // name alone; Ana's contact row becomes "Ana Souza | (11) 3456-7890 (Mobile) |
            // placeholder".
            TextView info = row.findViewById(R.id.info);
            rows.add(text(row, R.id.text_name) + (info == null ? "" : " | " + info.getText() + " | "
                    + photo(row.findViewById(R.id.photo_recent))));
        }
        return rows;
    }

    /** "none" when hidden, "placeholder" for ic_contact_photo, else the bitmap's size. */
    private static String photo(ImageView view) {
        // A hidden view, or one with no drawable, counts as "none", as when pictures are turned
        // off in the last test.
        if (view.getVisibility() != View.VISIBLE || view.getDrawable() == null) {
            return "none";
        }
        // The Robolectric drawable shadow's getCreatedFromResId tells the placeholder resource
        // apart from a decoded photo.
        if (shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.ic_contact_photo) {
            return "placeholder";
        }
        // Any other drawable is taken to be a BitmapDrawable, and its size is reported; Bruno's
        // photo gives "7x5".
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void dial(View dialer, String digits) {
        for (char c : digits.toCharArray()) {
            // c - '0' indexes KEYS, so only '0' to '9' work; '*' gives -6, which throws
            // ArrayIndexOutOfBoundsException.
            dialer.findViewById(KEYS[c - '0']).performClick();
        }
    }

    /**
     * Expected rows in the format rows() builds: the name, the number with its type label in
     * parentheses, and photo()'s result. Ana's mobile type shows as "Mobile", and Bruno's custom
     * type shows as its own label "Ramal".
     */
    private static final String ANA = "Ana Souza | (11) 3456-7890 (Mobile) | placeholder";
    private static final String BRUNO = "Bruno Lima | 2001 (Ramal) | 7x5";

    @Test
    public void contactsTabListsSearchesAndAddsAFavoriteFromTheSelector() {
        start();
        View page = tab(2);
        RecyclerView list = page.findViewById(R.id.lvMainContactList);
        // Both contacts are listed, Ana before Bruno.
        assertEquals(List.of(ANA, BRUNO), rowsWith(list, BRUNO));

        ((EditText) page.findViewById(R.id.edit_text_number)).setText("so");
        ListView found = page.findViewById(R.id.lv_search_list);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(List.of(ANA), rowsWith(found, ANA));

        shadowOf(found).performItemClick(0);
        AlertDialog selector = ShadowAlertDialog.getLatestAlertDialog();
        // The title puts the number, with its digits only, in angle brackets before the name:
        // "(11) 3456-7890" becomes 1134567890.
        assertEquals("<1134567890> Ana Souza", shadowOf(selector).getTitle().toString());
        List<String> options = new ArrayList<>();
        // The adapter items are Selector objects, and their label field gives the three choices in
        // order: call, transfer and add favorite.
        for (int i = 0; i < selector.getListView().getAdapter().getCount(); i++) {
            options.add(((Selector) selector.getListView().getAdapter().getItem(i)).label);
        }
        assertEquals(List.of(activity.getString(R.string.fragment_nomad_call_content_description),
                activity.getString(R.string.fragment_nomad_transfer),
                activity.getString(R.string.fragment_add_favorite_description)), options);

        // Item 2, add favorite, opens the edit dialog prefilled with the number as stored,
        // formatting kept.
        shadowOf(selector).clickOnItem(2);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("(11) 3456-7890", ((EditText) edit.findViewById(R.id.etFavoriteNumber)).getText().toString());
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();

        // Confirming switches the pager to the favorites tab, index 1.
        assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        ListView favorites = activity.getFragment(1).getView().findViewById(R.id.lv_main_list);
        // Row 0 belongs to the top calls, which is the no-call text in the next test, so the new
        // favorite is row 1.
        assertEquals(ANA, rowsWith(favorites, ANA).get(1));
    }

    @Test
    public void longPressAddsTheEditedNumberAsAFavoriteOnce() {
        start();
        View page = tab(2);
        RecyclerView list = page.findViewById(R.id.lvMainContactList);
        rowsWith(list, BRUNO);
        ListView favorites = activity.getFragment(1).getView().findViewById(R.id.lv_main_list);

        // The same long press and OK run twice with the same edited number.
        for (int attempt = 0; attempt < 2; attempt++) {
            ShadowToast.reset();
            // Child 0 is Ana, since the list is in the order checked in the first test.
            list.getChildAt(0).performLongClick();
            AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Ana Souza", shadowOf(edit).getTitle().toString());
            EditText number = edit.findViewById(R.id.etFavoriteNumber);
            assertEquals("(11) 3456-7890", number.getText().toString());
            // The number is replaced by its digits only, and the favorite row later shows it as
            // typed.
            number.setText("1134567890");
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.pump();
            // The first OK adds it and says so; the second finds the number a favorite already.
            assertEquals(attempt == 0 ? activity.getString(R.string.favorites_pick_contact_success, "1134567890")
                    : null, ShadowToast.getTextOfLatestToast());
        }
        String ana = "Ana Souza | 1134567890 (Mobile) | placeholder";
        // The list holds a single Ana row, so the second OK added nothing.
        assertEquals(List.of(activity.getString(R.string.top_calls_no_call_made), ana,
                activity.getString(R.string.favorites_add_contact)), rowsWith(favorites, ana));
    }

    @Test
    public void dialerT9ShowsTheFirstMatchListsAllAndClearsUnderThreeDigits() {
        // Bruna is added before start() so the activity sees her; her name also begins with "Bru".
        contacts.addContact("Bruna Dias", "3333", Phone.TYPE_WORK, null, null);
        start();
        View dialer = activity.getFragment(0).getView();
        View more = dialer.findViewById(R.id.btDialPadT9MoreContacts);

        // "278" spells "Bru": Bruna and Bruno, by name; the first is shown with its label.
        dial(dialer, "278");
        // Lets the delay pass, then waits for the more-contacts button, which the first match
        // makes visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(host.await(() -> more.getVisibility() == View.VISIBLE));
        assertEquals("Bruna Dias", text(dialer, R.id.label_phone));
        assertEquals("3333 (Work)", text(dialer, R.id.data_phone));
        // The button's text is the match count in parentheses.
        assertEquals("(2)", text(dialer, R.id.btDialPadT9MoreContacts));

        more.performClick();
        AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
        // Both matches are listed in name order, so item 1 is Bruno and picking it puts his number
        // in the display.
        assertEquals(2, all.getListView().getAdapter().getCount());
        shadowOf(all).clickOnItem(1);
        assertEquals("2001", text(dialer, R.id.etDialPadDisplayNumber));
        // The new display text starts another search, so the delay is passed again before Bruno
        // shows with his photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(host.await(() -> text(dialer, R.id.label_phone).equals("Bruno Lima")));
        assertEquals("2001 (Ramal)", text(dialer, R.id.data_phone));
        assertEquals("7x5", photo(dialer.findViewById(R.id.iv_t9_photo)));

        // Two erases leave "20"; under three digits, the name, the number line and the more button
        // are cleared.
        dialer.findViewById(R.id.ibDialPadDisplayErase).performClick();
        dialer.findViewById(R.id.ibDialPadDisplayErase).performClick();
        assertEquals("20", text(dialer, R.id.etDialPadDisplayNumber));
        assertEquals("", text(dialer, R.id.label_phone));
        assertEquals("", text(dialer, R.id.data_phone));
        assertEquals(View.INVISIBLE, more.getVisibility());
    }

    @Test
    public void historyAndFavoritesNameAndPictureANumberFromTheContacts() {
        start();
        View dialer = activity.getFragment(0).getView();
        // 2001 is typed and called; the lists below then find the call under Bruno's name.
        dial(dialer, "2001");
        dialer.findViewById(R.id.ib_call).performClick();
        host.pump();

        ListView history = tab(3).findViewById(R.id.list_recents);
        // History names the number from the contacts and uses Bruno's photo.
        assertEquals(List.of(BRUNO), rowsWith(history, BRUNO));
        ListView favorites = tab(1).findViewById(R.id.lv_main_list);
        // In favorites, the top call row comes first.
        assertEquals(BRUNO, rowsWith(favorites, BRUNO).get(0));
    }

    @Test
    public void picturesOffShowNoPhotosAndNumbersNotInTheContactsStayUnknown() {
        // The preference is committed before start(), so the activity is built with pictures off.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean("pref_general_show_contact_pictures", false).commit();
        start();
        View dialer = activity.getFragment(0).getView();
        dial(dialer, "5559999");
        dialer.findViewById(R.id.ib_call).performClick();
        host.pump();
        // An unknown number shows the number as its name and the unknown text as its info, with no
        // photo.
        String unknown = "5559999 | " + activity.getString(R.string.other_contact_unknown) + " | none";
        assertEquals(List.of(unknown), rowsWith(tab(3).findViewById(R.id.list_recents), unknown));

        View page = tab(2);
        RecyclerView list = page.findViewById(R.id.lvMainContactList);
        assertEquals(List.of("Ana Souza | (11) 3456-7890 (Mobile) | none", "Bruno Lima | 2001 (Ramal) | none"),
                rowsWith(list, "Bruno Lima | 2001 (Ramal) | none"));

        EditText search = page.findViewById(R.id.edit_text_number);
        // No contact contains "xyz", so the search list holds only the not-found row.
        search.setText("xyz");
        ListView found = page.findViewById(R.id.lv_search_list);
        String none = activity.getString(R.string.other_contact_not_found);
        assertEquals(List.of(none), rowsWith(found, none));
        // The latest dialog before the click, possibly null, is kept to show that clicking the
        // not-found row opens none.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(found).performItemClick(0);
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());

        // One character shows the whole list again.
        search.setText("x");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, found.getVisibility());
    }
}
