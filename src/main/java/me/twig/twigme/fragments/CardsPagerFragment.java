package me.twig.twigme.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.helpers.ViewPagerIndicator;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pager page (pagetype 2): "data.elements" holds the pages, each with its own "elements" (cards)
 * and "title" (the tab's label). Every page is a CardsListFragment that renders its element of the
 * same JSON by index, so the cards and their actions are those of a list page.
 */
public class CardsPagerFragment extends Fragment {

    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String businesstagid = null;
    public String orgZviceID = null;

    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerIndicator pagerIndicator;
    CardsPagesAdapter pagesAdapter;

    /**
     * The pager JSON the pages are built from. Next-page replies are added to their page only.
     */
    String cardsJson;
    int numColumns = 2;
    /**
     * The page shown first once the pages are built.
     */
    int initialTab = 0;
    /**
     * Set by setTabPagerBackgroundColor, so that tabs made later get the same colours.
     */
    Integer tabPagerBackgroundColor = null;

    public static CardsPagerFragment createInstance(String cardsJson, int numcolumns, String bgImgUrl, String toolbarBgImgUrl, String businesstagid, String title, MainActivity mainActivity) {
        CardsPagerFragment cardsPagerFragment = new CardsPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cardsJson", cardsJson);
        bundle.putInt("numColumns", numcolumns);
        bundle.putString("bgimgurl", bgImgUrl);
        bundle.putString("toolbarbgimgurl", toolbarBgImgUrl);
        bundle.putString("businesstagid", businesstagid);
        bundle.putString("orgZviceID", businesstagid);
        bundle.putString("title", title);
        cardsPagerFragment.setArguments(bundle);
        return cardsPagerFragment;
    }

    /**
     * The layout holds a ViewPager with id viewpager, and a TabLayout (tabs) or a
     * ViewPagerIndicator (pager_indicator) for the pages.
     */
    int getLayoutResId() {
        return R.layout.fragment_cards_pager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        pagerIndicator = (ViewPagerIndicator) view.findViewById(R.id.pager_indicator);

        Bundle bundle = getArguments();
        if (bundle != null) {
            bgImgUrl = bundle.getString("bgimgurl");
            toolbarbgimgurl = bundle.getString("toolbarbgimgurl");
            toolBarThemeData = bundle.getString("toolBarThemeData");
            businesstagid = bundle.getString("businesstagid");
            orgZviceID = bundle.getString("orgZviceID");
            // 0 and a missing value both mean the default of 2 columns, as on a list page.
            numColumns = bundle.getInt("numColumns", 2) == 0 ? 2 : bundle.getInt("numColumns", 2);
        }
        if (savedInstanceState != null) {
            initialTab = savedInstanceState.getInt("activeTab", initialTab);
            // The last reply shown, saved gzipped as CardsListFragment does.
            if (savedInstanceState.getByteArray("cardsJson") != null) {
                try {
                    cardsJson = Utils.ungzip(savedInstanceState.getByteArray("cardsJson"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (cardsJson == null) {
            cardsJson = getPagesJson();
        }

        showPages(initialTab);
        if (tabLayout != null) {
            // The tabs follow every adapter the pager gets later.
            tabLayout.setupWithViewPager(viewPager);
        }
        if (pagerIndicator != null) {
            pagerIndicator.setViewPager(viewPager);
        }
        return view;
    }

    /**
     * The pager JSON of a new page: the "cardsJson" argument.
     */
    String getPagesJson() {
        return getArguments() != null ? getArguments().getString("cardsJson") : null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("activeTab", getActiveTab());
        try {
            if (cardsJson != null) {
                outState.putByteArray("cardsJson", Utils.gzip(cardsJson));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getActiveTab() {
        return viewPager != null ? viewPager.getCurrentItem() : initialTab;
    }

    /**
     * A same-page reply that keeps the adapter (a next page) is added to the page activeTab only.
     * Any other reply rebuilds every page from cardsJson and shows activeTab again.
     */
    public void setupPagerAndTabs(boolean samePage, boolean retainAdapter, String cardsJson, String bgImgUrl, String toolbarBgImgUrl, String businesstagid, int numcolumns, boolean fromRefresh, int activeTab) {
        this.bgImgUrl = bgImgUrl;
        this.toolbarbgimgurl = toolbarBgImgUrl;
        this.businesstagid = businesstagid;
        this.numColumns = numcolumns == 0 ? 2 : numcolumns;
        if (samePage && retainAdapter && pagesAdapter != null) {
            CardsListFragment page = pagesAdapter.getPage(activeTab);
            if (page != null && page.getView() != null) {
                page.initializeCards(cardsJson, true, true, activeTab, fromRefresh);
            }
            return;
        }
        this.cardsJson = cardsJson;
        if (viewPager == null) {
            initialTab = activeTab;
            return;
        }
        showPages(activeTab);
    }

    /**
     * Builds the pages from cardsJson and shows the page at activeTab, or the last one when there
     * are fewer pages. A new adapter drops the old pages and their saved states, so no page shows
     * the cards of an earlier reply.
     */
    void showPages(int activeTab) {
        pagesAdapter = new CardsPagesAdapter(getChildFragmentManager(), cardsJson, numColumns, bgImgUrl, toolbarbgimgurl, orgZviceID);
        viewPager.setAdapter(pagesAdapter);
        int count = pagesAdapter.getCount();
        if (count > 0) {
            viewPager.setCurrentItem(Math.max(0, Math.min(activeTab, count - 1)), false);
        }
        if (tabLayout != null) {
            // A single page needs no tabs.
            tabLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            if (tabPagerBackgroundColor != null) {
                setTabPagerBackgroundColor(tabPagerBackgroundColor);
            }
        }
        if (pagerIndicator != null) {
            pagerIndicator.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            pagerIndicator.notifyDataSetChanged();
        }
    }

    /**
     * The tab texts are white on a dark colour and dark grey on a light one.
     */
    public void setTabPagerBackgroundColor(int color) {
        tabPagerBackgroundColor = color;
        if (tabLayout == null) {
            return;
        }
        tabLayout.setBackgroundColor(color);
        if (Utils.isColorDark(color)) {
            tabLayout.setTabTextColors(Color.LTGRAY, Color.WHITE);
            tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        } else {
            tabLayout.setTabTextColors(Color.GRAY, Color.DKGRAY);
            tabLayout.setSelectedTabIndicatorColor(Color.DKGRAY);
        }
    }

    /**
     * The labels of the pages of a pager JSON, in order: each page's "title", or "" when it has
     * none. A JSON without pages gives none.
     */
    static ArrayList<String> getPageTitles(String cardsJson) {
        ArrayList<String> titles = new ArrayList<>();
        try {
            JSONObject data = new JSONObject(cardsJson).optJSONObject("data");
            JSONArray pages = data != null ? data.optJSONArray("elements") : null;
            if (pages != null) {
                for (int i = 0; i < pages.length(); i++) {
                    JSONObject page = pages.optJSONObject(i);
                    titles.add(page != null ? page.optString("title", "") : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return titles;
    }

    /**
     * One CardsListFragment per page of the pager JSON, made when the pager first shows it.
     */
    static class CardsPagesAdapter extends FragmentStatePagerAdapter {

        private final String cardsJson;
        private final int numColumns;
        private final String bgImgUrl, toolbarBgImgUrl, orgZviceID;
        private final ArrayList<String> titles;
        private final SparseArray<CardsListFragment> pages = new SparseArray<>();

        CardsPagesAdapter(FragmentManager fm, String cardsJson, int numColumns, String bgImgUrl, String toolbarBgImgUrl, String orgZviceID) {
            super(fm);
            this.cardsJson = cardsJson;
            this.numColumns = numColumns;
            this.bgImgUrl = bgImgUrl;
            this.toolbarBgImgUrl = toolbarBgImgUrl;
            this.orgZviceID = orgZviceID;
            this.titles = getPageTitles(cardsJson);
        }

        CardsListFragment getPage(int position) {
            return pages.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return CardsListFragment.createInstance(cardsJson, false, false, numColumns, bgImgUrl, toolbarBgImgUrl, orgZviceID, position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            CardsListFragment page = (CardsListFragment) super.instantiateItem(container, position);
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pages.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Utils.getValueFromHtml(titles.get(position)).toString();
        }
    }
}
