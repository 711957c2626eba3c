/*
 * Exercises deep links and the navigation screen end to end as registered user Alice, id 5550001.
 * A link of the form host/id/name opens MainActivity, which saves the contact and calls it. A link
 * to the user's own id, or one missing a part or with a part that can't be decoded, falls back to
 * navigation. The other tests work the contacts, history and settings tabs through rows,
 * long-click menus and dialogs. They check stored contacts and calls, preferences, shared text and
 * the screen's result. The helpers build rows, click them, pick dialog items, type into the latest
 * dialog and read the text shared through a chooser.
 */
package com.fenbevan.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Deep links, the navigation screen, its three tabs and the share link. */
public class NavigationTest extends AppHarness {

    private MainActivity main;

    @Before
    public void registeredUser() {
        registeredAs("5550001", "Alice");
    }

    /**
     * A registered user's launch goes straight to navigation.
     */
    private MainActivityNavigation openNavigation() {
        main = launch();
        return next(MainActivityNavigation.class);
    }

    private static ListView list(MainActivityNavigation nav) {
        // Idles first, so the tab's fragment transaction and list loading finish before the list
        // is read.
        idle();
        return (ListView) nav.findViewById(android.R.id.list);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading an on-screen child, so it
        // works without layout.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        idle();
    }

    private static void longClick(ListView list, int position) {
        // Calls the listener directly. In the tests below, its menu item 0 renames and item 1
        // deletes.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pickItem(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    private static void answer(String text) {
        // The dialog's custom view is expected to be a plain EditText.
        AlertDialog dialog = dialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private String sharedText() {
        // Shares go out as a chooser wrapping the send intent, and the text is read from that
        // inner intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private CallHistoryStore store() {
        return new CallHistoryStore(app);
    }

    @Test
    public void deepLinkSavesTheContactAndCallsIt() {
        // The path holds the callee id, then the URL-encoded name. "Bob%20Smith" arrives as "Bob
        // Smith" and is saved as the contact.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://first-host.example/5550002/Bob%20Smith")));
        next(OutgoingCallActivity.class);
        assertEquals("Bob Smith", store().getFriendName("5550002"));
        assertEquals("5550002", UserSession.remoteId);

        // A link with the user's own id is refused with the toast whatever the host, and
        // navigation opens instead.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://second-host.example/5550001/Alice")));
        assertEquals("Looks like calling youself!", ShadowToast.getTextOfLatestToast());
        next(MainActivityNavigation.class);
    }

    @Test
    public void deepLinkWithAPartMissingOrUndecodableGoesToNavigation() {
        // With the name part missing, or a name urlCodec can't decode, the app opens navigation
        // instead of a call.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://first-host.example/5550002")));
        next(MainActivityNavigation.class);
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://first-host.example/5550002/100%25")));
        next(MainActivityNavigation.class);
        assertEquals("5550002", store().getFriendName("5550002"));
    }

    @Test
    public void navigationShowsThreeTabsReturnsTheCalleeAndBackClosesTheApp() {
        // Bob is the only contact, so the first row of each tab shows that tab's content: the
        // contact, the empty-history text and the first setting.
        store().addContact("Bob", "5550011", "1", "");
        MainActivityNavigation nav = openNavigation();
        assertEquals("Bob", text(row(list(nav), 0), R.id.label));
        nav.findViewById(R.id.tabHistory).performClick();
        assertEquals("No call history found", text(row(list(nav), 0), R.id.historyLabel));
        nav.findViewById(R.id.tabSettings).performClick();
        assertEquals("My Profile", text(row(list(nav), 0), R.id.labelSetting));
        nav.findViewById(R.id.tabContacts).performClick();

        // Picking a contact finishes navigation with a result. MainActivity then calls Bob.
        click(list(nav), 0);
        assertTrue(nav.isFinishing());
        returnResult(nav, main);
        next(OutgoingCallActivity.class);
        assertEquals("Bob", UserSession.remoteName);

        nav = openNavigation();
        // Back finishes navigation with no result, and MainActivity finishes too, which closes the
        // app.
        nav.onBackPressed();
        returnResult(nav, main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void contactsSearchRenameDeleteCallAndAddFriends() {
        store().addContact("Anna", "5550010", "1", "");
        store().addContact("Bob", "5550011", "1", "");
        store().addContact("Carl", "5550012", "0", "");
        store().addContact("Me", "5550001", "1", "");
        MainActivityNavigation nav = openNavigation();
        ListView list = list(nav);
        // Carl, stored with flag "0", is left out, which leaves Anna, Bob and Me. Once Bob is
        // deleted, Me becomes row 1.
        assertEquals(3, list.getAdapter().getCount());

        EditText search = (EditText) nav.findViewById(R.id.search_edt);
        // "nn" keeps only Anna, with the highlight span covering the match at characters 1 to 3.
        search.setText("nn");
        assertEquals(1, list.getAdapter().getCount());
        Spanned label = (Spanned) ((TextView) row(list, 0).findViewById(R.id.label)).getText();
        TextAppearanceSpan highlight = label.getSpans(0, label.length(), TextAppearanceSpan.class)[0];
        assertEquals(1, label.getSpanStart(highlight));
        assertEquals(3, label.getSpanEnd(highlight));
        search.setText("e");
        assertEquals("Me", text(row(list, 0), R.id.label));
        assertEquals(1, list.getAdapter().getCount());

        // The keyboard button switches search to keypad digits. "262" spells "Bob" (B on 2, O on
        // 6). The second press switches back.
        nav.findViewById(R.id.keyboardButton).performClick();
        search.setText("262");
        assertEquals("Bob", text(row(list, 0), R.id.label));
        assertEquals(1, list.getAdapter().getCount());
        nav.findViewById(R.id.keyboardButton).performClick();
        search.setText("");

        // Long-clicking Anna and picking item 0 renames her both in the store and in the list.
        longClick(list, 0);
        pickItem(0);
        answer("Anne");
        assertEquals("Anne", store().getFriendName("5550010"));
        assertEquals("Anne", text(row(list, 0), R.id.label));

        // Item 1 deletes Bob, so a later search for "bo" finds nothing.
        longClick(list, 1);
        pickItem(1);
        assertFalse(store().hasContact("5550011"));
        assertEquals(2, list.getAdapter().getCount());
        search.setText("bo");
        assertEquals(0, list.getAdapter().getCount());
        search.setText("");

        // Row 1 is now the user's own entry, so the click only toasts and navigation stays open.
        click(list, 1);
        assertEquals("Looks like calling youself!", ShadowToast.getTextOfLatestToast());
        assertFalse(nav.isFinishing());

        // The add button's dialog shares the link through its neutral button.
        nav.findViewById(R.id.fab).performClick();
        assertEquals("Add Friends", shadowOf(dialog()).getTitle());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(sharedText().endsWith(MainActivityNavigation.getShareUrl()));

        // Picking Anna puts her id in navigation's result as calleeId.
        click(list, 0);
        assertEquals("5550010", shadowOf(nav).getResultIntent().getStringExtra("calleeId"));
    }

    @Test
    public void historyListsNewestFirstCallsSharesRenamesAndDeletes() {
        // Anna's call is stored first, so Bob's newer call is listed on top.
        store().insertCall("Anna", "5550010", "0", 60, "missed");
        store().insertCall("Bob", "5550011", "0", 0, "dial");
        MainActivityNavigation nav = openNavigation();
        nav.findViewById(R.id.tabHistory).performClick();
        ListView list = list(nav);
        assertEquals("Bob", text(row(list, 0), R.id.historyLabel));
        assertEquals("Anna", text(row(list, 1), R.id.historyLabel));

        // A plain click opens a menu where item 1 shares the link and item 0 calls.
        click(list, 0);
        pickItem(1);
        assertTrue(sharedText().endsWith(MainActivityNavigation.getShareUrl()));

        // Renaming a history entry updates its row.
        longClick(list, 1);
        pickItem(0);
        answer("Annie");
        assertEquals("Annie", text(row(list, 1), R.id.historyLabel));

        // Deleting one entry leaves one stored call.
        longClick(list, 1);
        pickItem(1);
        assertEquals(1, store().countCalls());

        // Calling from history sets the remote id and opens the outgoing screen.
        click(list, 0);
        pickItem(0);
        returnResult(nav, main);
        next(OutgoingCallActivity.class);
        assertEquals("5550011", UserSession.remoteId);
    }

    @Test
    public void settingsProfileNotificationClearShareAndRate() {
        store().insertCall("Bob", "5550011", "0", 0, "dial");
        MainActivityNavigation nav = openNavigation();
        nav.findViewById(R.id.tabSettings).performClick();
        ListView list = list(nav);

        // An empty name is refused and the stored name is kept. A non-empty one replaces
        // "userName".
        click(list, 0);
        answer("");
        assertEquals("Alice", prefs().getString("userName", null));
        click(list, 0);
        answer("Alice B");
        assertEquals("Alice B", prefs().getString("userName", null));

        // Item 1 of the notification setting turns it OFF, and the row shows the new value.
        click(list, 1);
        pickItem(1);
        assertEquals("OFF", prefs().getString("notificationStatus", null));
        assertEquals("OFF", text(row(list, 1), R.id.settedSettings));

        // Clearing history asks for confirmation first, then removes every call.
        click(list, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store().countCalls());

        click(list, 3);
        assertTrue(sharedText().endsWith(MainActivityNavigation.getShareUrl()));

        // Rating opens the market page for the app's package.
        click(list, 4);
        assertEquals(Uri.parse("market://details?id=com.fenbevan.videochat"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void shareLinkCallsItsSenderWhenOpened() {
        // The id has a plus sign and the name a space, so both must survive encoding by
        // getShareUrl and decoding when the link is opened.
        registeredAs("+15550001", "Alice Smith");
        openNavigation();
        String link = MainActivityNavigation.getShareUrl();

        // Switching to another user makes the link call its sender instead of hitting the own-id
        // check.
        registeredAs("5550002", "Bob");
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // MainActivity must be the activity that resolves the link for it to be handled at all.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        launch(open);
        next(OutgoingCallActivity.class);
        assertEquals("+15550001", UserSession.remoteId);
        assertEquals("Alice Smith", UserSession.remoteName);
    }
}
