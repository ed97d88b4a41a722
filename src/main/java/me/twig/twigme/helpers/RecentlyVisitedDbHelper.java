package me.twig.twigme.helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

/**
 * The tags the user visited, sent to the server as the recent tags. Each tag id is kept once, with
 * the time of its last visit. Callers call open() before and close() after use.
 */
public class RecentlyVisitedDbHelper extends RecentEntriesDbHelper
{
    public RecentlyVisitedDbHelper(Context context)
    {
        super(context, "twigme_recently_visited.db", "table_recently_visited", "tag_id", "visited_at");
    }

    /**
     * Records a visit of tagId at date; an earlier visit of the same tag is replaced. A null or
     * empty id is not stored.
     */
    public void insertTag(String tagId, Date date)
    {
        save(tagId, date);
    }

    /**
     * All visited tag ids, most recently visited first.
     */
    public ArrayList<String> getAllTags()
    {
        return getAll();
    }
}
