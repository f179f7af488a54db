/*
 * Fills DatabaseHandler with top calls, favorites and recents, opens HomeActivity on the favorites
 * or history tab, and checks the rows shown and what long-press menus, the tab erase buttons and
 * row clicks do to them. Rows are read through the adapter, so off-screen ones count too, and menu
 * items are matched by their resolved title. Confirmations are answered with the positive button
 * of the latest dialog. The literal expected texts match the app's strings in Portuguese.
 */
package br.com.obroro.nomad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.obroro.database.DatabaseHandler;
import br.com.obroro.nomad.adapters.ContactInfo;
import br.com.obroro.nomad.mip.MipCallManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ContactsProviderStub;

/**
 * Each test writes its data through db before open() builds the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The add row's text, matched literally.
     */
    private static final String ADD = "Adicionar contato aos favoritos";

    private MipHost host;
    private DatabaseHandler db;
    private HomeActivity home;

    @Before
    public void setUp() {
        host = new MipHost().configure(false);
        // One contact, so 5550001 shows as "Ana Souza" in every list.
        ContactsProviderStub.install().addContact("Ana Souza", "5550001", Phone.TYPE_MOBILE, null, null);
        db = new DatabaseHandler(host.app);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private ListView open(int tab, int listId) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // setFragment selects the tab directly instead of through the TabLayout.
        home.setFragment(tab);
        host.pump();
        return (ListView) home.getFragment(tab).getView().findViewById(listId);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView(i, null, list) makes a fresh row for each position, so rows outside the
            // visible window are read as well.
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.text_name)).getText().toString());
        }
        return rows;
    }

    private View row(ListView list, int position) {
        host.pump();
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one, after a pump so the list reflects the latest change.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void pick(ListView list, int position, int title) {
        row(list, position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by toString against the resolved title, and a matching item is
            // clicked without a view.
            if (items.getAdapter().getItem(i).toString().equals(home.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
    }

    private void contextMenu(ListView list, int position, int title) {
        pick(list, position, title);
        confirm();
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    @Test
    public void favoritesListTopCallsFavoritesAndAddRowAndDeleteThem() {
        db.addTopCall(new ContactInfo("5550001", 3));
        db.addTopCall(new ContactInfo("5550002", 1));
        db.addFavorite(new ContactInfo("Ana Souza", "5550001"));
        ListView list = open(1, R.id.lv_main_list);
        // Top calls come first, with 3 calls before 1, then favorites, then the add row; 5550001
        // shows the contact's name.
        assertTrue(host.await(() -> rows(list).equals(Arrays.asList("Ana Souza", "5550002", "Ana Souza", ADD))));

        // Erasing row 1 removes only the 5550002 top call.
        contextMenu(list, 1, R.string.context_menu_erase);
        assertEquals(Arrays.asList("Ana Souza", "Ana Souza", ADD), rows(list));
        // Row 1 is now the favorite, so erasing its list clears the favorites and leaves the top
        // call.
        contextMenu(list, 1, R.string.context_menu_erase_list);
        assertEquals(Arrays.asList("Ana Souza", ADD), rows(list));
        assertEquals("Lista apagada.", ShadowToast.getTextOfLatestToast());
        // The tab's erase button asks for confirmation, then clears the top calls and leaves the
        // no-call row.
        home.findViewById(R.id.ibFragmentContacts).performClick();
        confirm();
        assertEquals(Arrays.asList("Nenhuma chamada feita.", ADD), rows(list));
        assertEquals("Registros apagados.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListsNewestFirstAndDeletesAndErases() {
        db.addRecent(new ContactInfo("5550003", null, 1_000_000, CallLog.Calls.INCOMING_TYPE));
        db.addRecent(new ContactInfo("5550002", null, 3_000_000, CallLog.Calls.OUTGOING_TYPE));
        db.addRecent(new ContactInfo("5550001", null, 2_000_000, CallLog.Calls.INCOMING_TYPE));
        ListView list = open(3, R.id.list_recents);
        // Recents sort newest first by time: 3,000,000, then 2,000,000 (5550001, named Ana), then
        // 1,000,000.
        assertTrue(host.await(() -> rows(list).equals(Arrays.asList("5550002", "Ana Souza", "5550003"))));

        // A call comes in while the deletion waits for its OK: the entry picked is the one deleted.
        pick(list, 1, R.string.context_menu_erase);
        // The incoming call lands at the top while the confirmation is open, yet Ana's row, the
        // one picked before, is the one removed.
        MipCallManager.getInstance().onMipRngOk("5550009", "5550009", null);
        confirm();
        assertEquals(Arrays.asList("5550009", "5550002", "5550003"), rows(list));
        // Two erases at row 0 remove 5550009 and then 5550002.
        contextMenu(list, 0, R.string.context_menu_erase);
        contextMenu(list, 0, R.string.context_menu_erase);
        assertEquals(Arrays.asList("5550003"), rows(list));
        // Erasing the list empties the history, which then shows its empty row.
        contextMenu(list, 0, R.string.context_menu_erase_list);
        assertEquals(Arrays.asList("Nenhuma chamada no histórico."), rows(list));
        assertEquals("Lista apagada.", ShadowToast.getTextOfLatestToast());

        // An entry written straight to the database is also cleared by the tab's erase button.
        db.addRecent(new ContactInfo("5550004", null, 4_000_000, CallLog.Calls.OUTGOING_TYPE));
        home.findViewById(R.id.ibFragmentRecents).performClick();
        confirm();
        assertEquals("Registros apagados.", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllRecents().isEmpty());
    }

    @Test
    public void onlyEntriesHaveMenusUnknownNumbersGoToContactsAndTheAddRowToTheContactsTab() {
        // A favorite with no name shows its number.
        db.addFavorite(new ContactInfo(null, "5559999"));
        ListView list = open(1, R.id.lv_main_list);
        assertTrue(host.await(() -> rows(list).equals(Arrays.asList("Nenhuma chamada feita.", "5559999", ADD))));
        // The no-call row and the add row open no menu, so no dialog is ever shown.
        row(list, 0).performLongClick();
        row(list, 2).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());

        // For a number not in the contacts, the menu offers adding it; the intent is
        // ACTION_INSERT_OR_EDIT with the number in the phone extra.
        pick(list, 1, R.string.tab_contact_context_menu_add_to_contacts);
        Intent add = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("5559999", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Clicking the add row moves the pager to the contacts tab, index 2.
        list.performItemClick(row(list, 2), 2, 2);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
