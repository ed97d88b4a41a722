package me.twig.twigme.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import me.twig.collapsibleToolbar.HeaderView;
import me.twig.twigme.R;

import org.json.JSONObject;

/**
 * A list page (pagetype 5) under a header of its own that collapses as the cards scroll: the
 * page's background image with its title over it. The list is CardsListFragment's.
 */
public class CardsListWithCollapsingToolbarFragment extends CardsListFragment {

    private HeaderView headerView;
    private ImageView headerImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cards_collapsing_toolbar, container, false);
        FrameLayout listContainer = (FrameLayout) view.findViewById(R.id.collapsing_cards_container);
        headerView = (HeaderView) view.findViewById(R.id.collapsing_header_view);
        headerImage = (ImageView) view.findViewById(R.id.collapsing_header_image);

        // The background image heads the page here instead of lying behind the cards, so the list
        // is built without it.
        Bundle bundle = getArguments();
        String headerImageUrl = bundle != null ? bundle.getString("bgimgurl") : null;
        if (bundle != null) {
            bundle.remove("bgimgurl");
        }
        View listView = super.onCreateView(inflater, listContainer, savedInstanceState);
        listContainer.addView(listView);
        if (bundle != null) {
            bundle.putString("bgimgurl", headerImageUrl);
        }
        bgImgUrl = headerImageUrl;

        if (headerImageUrl != null && headerImageUrl.trim().length() > 0) {
            Picasso.with(getActivity()).load(headerImageUrl).into(headerImage);
        }
        headerView.bindTo(bundle != null ? bundle.getString("title") : null);
        return view;
    }

    /**
     * Shows a same-page reply and the title it carries.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean retainAdapter) {
        initializeCards(cardsJson, samePage, retainAdapter, false);
        try {
            JSONObject page = new JSONObject(cardsJson);
            if (page.has("title") && headerView != null) {
                headerView.bindTo(page.getString("title"), page.optString("subtitle", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
