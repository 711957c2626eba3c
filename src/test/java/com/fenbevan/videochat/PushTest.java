/*
 * Checks, under Robolectric shadows, what the app does with pushes for a registered user. A custom
 * message must post a notification whose tap intent opens the pushed link, or opens MainActivity
 * when no link is sent; its ad extras must be saved to preferences. An install push naming a saved
 * contact must leave that contact in the navigation list.
 */
package com.fenbevan.videochat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** Custom messages and "have installed this app." pushes. */
public class PushTest extends AppHarness {

    /**
     * The shadow keeps the Intent the PendingIntent was built from, so the test can see where a
     * tap would go without firing it.
     */
    private Intent opened(Notification notice) {
        return shadowOf(notice.contentIntent).getSavedIntent();
    }

    private Notification customNotice() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both custom messages are read under this one id, so after the second push this returns
        // that push's notification, not the first.
        return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ADS_ID);
    }

    @Test
    public void customMessageNotifiesAndOpensItsLinkOrTheApp() {
        registeredAs("5550001", "Alice");
        push(extras("custommsg", "news", "title", "New version", "subtitle", "Update now",
                "datalink", "https://first-host.example/news"));
        assertEquals("New version", shadowOf(customNotice()).getContentTitle());
        assertEquals(Uri.parse("https://first-host.example/news"), opened(customNotice()).getData());

        // With no "datalink" extra the tap must open MainActivity, and "admobbanner" and "lbaudio"
        // must be stored under the same preference keys.
        push(extras("custommsg", "adsupdate", "title", "Ads", "subtitle", "", "admobbanner", "banner-1",
                "lbaudio", "audio-1"));
        assertEquals(MainActivity.class.getName(), opened(customNotice()).getComponent().getClassName());
        assertEquals("banner-1", prefs().getString("admobbanner", null));
        assertEquals("audio-1", prefs().getString("lbaudio", null));
    }

    @Test
    public void installedPushMakesTheContactAFriend() {
        registeredAs("5550001", "Alice");
        CallHistoryStore store = new CallHistoryStore(app);
        // Dave's number matches the callerId in the push below.
        store.addContact("Dave", "5550030", "0", "");
        store.close();
        push(extras("msg", "have installed this app.", "callerId", "5550030"));

        launch();
        MainActivityNavigation nav = next(MainActivityNavigation.class);
        // The list is read only after queued work has run, so the adapter is filled.
        idle();
        ListView list = (ListView) nav.findViewById(android.R.id.list);
        // Row 0 must be Dave, the only stored contact; getView builds it without a recycled view.
        TextView label = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.label);
        assertEquals("Dave", label.getText().toString());
    }
}
