/*
 * Drives the request queue in OfflineStoreProjectTaskFormDbHelper. Requests are queued as
 * unfetched and read back in insertion order. Each is then marked fetched by its row id, with a
 * response reference and a task count. The queue can then be summarised per project id. The final
 * step re-queues a fetched request to show that it is reset rather than duplicated.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import me.twig.twigme.models.ProjectProgressFetchedModel;
import me.twig.twigme.models.SyncDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineStoreProjectTaskFormDbHelperTest {

    @Test
    public void queueTracksFetchedRowsAndProjectProgress() {
        OfflineStoreProjectTaskFormDbHelper db = new OfflineStoreProjectTaskFormDbHelper(RuntimeEnvironment.getApplication());
        db.open();
        db.createProjectTaskFormEntry("http://s/p/7", "GET", "", "project", "7");
        db.createProjectTaskFormEntry("http://s/p/7?page=a", "GET", "", "tasksActive", "7");
        db.createProjectTaskFormEntry("http://s/p/8", "POST", "{}", "project", "8");
        db.createProjectTaskFormEntry("http://s/p/9", "GET", "", "project", "9");
        // All four queued rows start unfetched.
        assertEquals(4, db.getNumberOfUnFetchEntries());

        ArrayList<SyncDataModel> unfetched = db.getUnFetchedUrls();
        // getUnFetchedUrls keeps insertion order, so index 1 is the second request queued.
        assertEquals("http://s/p/7?page=a", unfetched.get(1).getUrl());
        assertEquals("tasksActive", unfetched.get(1).getPageContext());
        assertEquals("7", unfetched.get(1).getProjectId());
        // The update returns the number of rows changed. "42" is the stored response reference and
        // 5 is the task count.
        assertEquals(1, db.updateProjectTaskFormEntry(String.valueOf(unfetched.get(1).getId()), "42", 5));
        assertEquals(1, db.updateProjectTaskFormEntry(String.valueOf(unfetched.get(2).getId()), "43", 0));
        // No row has id 0, so nothing changes.
        assertEquals(0, db.updateProjectTaskFormEntry("0", "44", 1));
        assertEquals(2, db.getNumberOfUnFetchEntries());
        // p/7 and p/9 remain unfetched, and p/9 now sits at index 1.
        assertEquals("http://s/p/9", db.getUnFetchedUrls().get(1).getUrl());

        // Project ids are given as one comma-separated string, spaces included. Projects 7 and 8
        // match three rows.
        ArrayList<ProjectProgressFetchedModel> progress = db.getProjectFetchProgress("7, 8");
        assertEquals(3, progress.size());
        // Row 0 is the p/7 request that was never marked fetched.
        assertEquals(0, progress.get(0).getIsResponseFetched());
        assertEquals(1, progress.get(1).getIsResponseFetched());
        assertEquals(5, progress.get(1).getTasksCount());
        assertEquals("8", progress.get(2).getProjectId());
        // An empty id list matches no rows.
        assertEquals(0, db.getProjectFetchProgress("").size());

        // Queuing a fetched request again keeps one row and marks it to be fetched again.
        db.createProjectTaskFormEntry("http://s/p/8", "POST", "{}", "project", "8");
        assertEquals(3, db.getNumberOfUnFetchEntries());
        assertEquals(1, db.getProjectFetchProgress("8").size());
        db.close();
    }
}
