/*
 * Covers two tables in OfflineDbHelper. The first holds cached responses keyed by url, method and
 * request body. The second holds per-card interaction rows keyed by a tab and a card id, each of
 * which can carry one pending request to sync. The first test checks counts, lookups and deletion
 * by request. The second checks that refreshing a card's content keeps a request that has not yet
 * been synced.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import me.twig.twigme.models.SyncDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineDbHelperTest {

    @Test
    public void offlineCopyIsReplacedPerRequestAndDeleted() {
        OfflineDbHelper db = new OfflineDbHelper(RuntimeEnvironment.getApplication());
        db.open();
        db.createEntry("u", "POST", null, "login-1");
        db.createEntry("u", "POST", "{\"b\":1}", "b1");
        db.createEntry("u", "post", null, "login-2");
        // Only one row was stored with this exact body.
        assertEquals(1, db.checkEntryAlreadyExists(OfflineDbHelper.TABLE_OFFLINE, "u", "POST", "{\"b\":1}", null));
        assertEquals(2, db.checkEntryAlreadyExists(OfflineDbHelper.TABLE_OFFLINE, "u", "POST", null, null));
        // The entry saved with method "post" answers a lookup for "POST", so the method comparison
        // ignores case here.
        assertEquals("login-2", db.getOfflineEntry("u", "POST", null, true));
        assertEquals("b1", db.getOfflineEntry("u", "POST", "{\"b\":1}", true));
        // No GET entry was ever stored for this url.
        assertNull(db.getOfflineEntry("u", "GET", null, false));
        // Deleting with a null body also removes the entry saved with a body, as the next line
        // shows.
        db.deleteEntry("u", "POST", null, false);
        assertNull(db.getOfflineEntry("u", "POST", "{\"b\":1}", true));
        db.close();
    }

    @Test
    public void refreshingACardKeepsItsUnsyncedInteraction() {
        OfflineDbHelper db = new OfflineDbHelper(RuntimeEnvironment.getApplication());
        db.open();
        String table = "table_card_interaction_offline_table";
        // For the card table the method and body are null, and the last argument is the card id.
        assertEquals(0, db.checkEntryAlreadyExists(table, "tab", null, null, "5"));
        db.createOfflineCardInteractionEntry("tab", "5", "card-v1", "", "", "");
        assertEquals(1, db.checkEntryAlreadyExists(table, "tab", null, null, "5"));
        // A newly created card row carries no pending request, so no SyncDataModel comes back.
        assertNull(db.getCardUnSyncDataInteractionEntry("tab", "5"));

        db.updateOfflineCardInteractionEntry("tab", "5", "card-v2", "http://s/submit", "POST", "{\"v\":1}");
        // A refresh with an empty url, method and body must leave the pending request from the
        // previous update in place.
        db.updateOfflineCardInteractionEntry("tab", "5", "card-v3", "", "", "");
        SyncDataModel pending = db.getCardUnSyncDataInteractionEntry("tab", "5");
        assertEquals("http://s/submit", pending.getUrl());
        assertEquals("POST", pending.getMethod());
        assertEquals("{\"v\":1}", pending.getJsonData());
        // A request that has never been retried starts with a retry count of 0.
        assertEquals(0, pending.getSyncRetryCount());
        // Card 6 was never stored for this tab.
        assertNull(db.getCardUnSyncDataInteractionEntry("tab", "6"));
        db.close();
    }
}
