package me.twig.twigme.helpers;

import android.content.Context;

import java.util.Date;
import java.util.List;

/**
 * The search queries the user sent, which the search box offers as suggestions. Each query is
 * kept once, with the time it was last searched. Callers call open() before and close() after use.
 */
public class RecentlySearchedDbHelper extends RecentEntriesDbHelper
{
    public RecentlySearchedDbHelper(Context context)
    {
        super(context, "twigme_recently_searched.db", "table_recently_searched", "query", "searched_at");
    }

    /**
     * Records query as searched at date; an earlier copy of the same query is replaced. A null or
     * empty query is not stored.
     */
    public void saveSearchQuery(String query, Date date)
    {
        save(query, date);
    }

    /**
     * All stored queries, most recently searched first.
     */
    public List<String> getAllSearchedQueries()
    {
        return getAll();
    }
}
