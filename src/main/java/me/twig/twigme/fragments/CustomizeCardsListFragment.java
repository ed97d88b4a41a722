package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import me.twig.dragLinearLayout.DragLinearLayout;
import me.twig.twigme.R;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.adapters.CardAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;
import me.twig.twigme.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customize page (pagetype 4): the page's cards one under the other, each drawn by CardAdapter
 * without its action buttons. A long press picks a card up and dragging moves it. Save
 * (MainActivity.customizeCardsAction) sends the new order to the page's URL, Cancel
 * (cancelCustomizeCardsAction) leaves the page unchanged.
 */
public class CustomizeCardsListFragment extends Fragment {

    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String orgZviceID = null;

    /**
     * The URL the page came from, which takes the new order.
     */
    String pageUrl;
    DragLinearLayout cardsContainer;
    /**
     * The card drawn in each row of cardsContainer.
     */
    final HashMap<View, CardModel> rowCards = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageUrl = savedInstanceState != null ? savedInstanceState.getString("pageUrl") : MainActivity.getCurrentUrl();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pageUrl", pageUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customize_cards, container, false);
        cardsContainer = (DragLinearLayout) view.findViewById(R.id.customize_cards_container);
        cardsContainer.setContainerScrollView((ScrollView) view.findViewById(R.id.customize_cards_scroll));

        Bundle bundle = getArguments();
        String cardsJson = null;
        if (bundle != null) {
            bgImgUrl = bundle.getString("bgimgurl");
            toolbarbgimgurl = bundle.getString("toolbarbgimgurl");
            toolBarThemeData = bundle.getString("toolBarThemeData");
            orgZviceID = bundle.getString("orgZviceID");
            cardsJson = bundle.getString("cardsJson");
        }
        showCards(cardsJson);
        return view;
    }

    /**
     * One draggable row per card, in the page's order.
     */
    private void showCards(String cardsJson) {
        cardsContainer.removeAllViews();
        rowCards.clear();
        ArrayList<CardModel> cards = new ArrayList<>();
        try {
            ApiResponseCardListSource source = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
            if (source != null && source.data != null && source.data.elements != null) {
                cards.addAll(source.data.elements);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CardAdapter cardAdapter = new CardAdapter(getContext(), getActivity(), new ArrayList<CardModel>(), true);
        for (CardModel card : cards) {
            card.setIsShowActions(false);
            card.setFullWidthCard(true);
            cardAdapter.add(card, -1);
        }
        for (int i = 0; i < cards.size(); i++) {
            CardAdapter.CardViewHolder holder = cardAdapter.createViewHolder(cardsContainer, cardAdapter.getItemViewType(i));
            cardAdapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            // Here a tap only starts a drag; it does not open the card.
            row.setOnClickListener(null);
            row.setClickable(false);
            cardsContainer.addView(row);
            cardsContainer.setViewDraggable(row, row);
            rowCards.put(row, cards.get(i));
        }
    }

    /**
     * The cards in the order now on screen.
     */
    ArrayList<CardModel> getCardsInOrder() {
        ArrayList<CardModel> cards = new ArrayList<>();
        for (int i = 0; i < cardsContainer.getChildCount(); i++) {
            CardModel card = rowCards.get(cardsContainer.getChildAt(i));
            if (card != null) {
                cards.add(card);
            }
        }
        return cards;
    }

    /**
     * Sends {"cardIds":[…]} in the order on screen to the page's URL with PUT. Once the server
     * takes it, the previous page is shown again and reloaded; a refusal is shown and the page
     * stays.
     */
    public void customizeCardsOrder() {
        JSONObject body = new JSONObject();
        try {
            JSONArray cardIds = new JSONArray();
            for (CardModel card : getCardsInOrder()) {
                cardIds.put(card.getCardId());
            }
            body.put("cardIds", cardIds);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        TwigmeAPI.fetch(getActivity(), pageUrl, "PUT", body.toString(), false, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {
                String refusal = null;
                try {
                    JSONObject reply = new JSONObject(result.getResponseText());
                    if (reply.optBoolean("error", false)) {
                        refusal = reply.optString("message", getString(R.string.errorInLoading));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!isAdded()) {
                    return;
                }
                if (refusal != null) {
                    Utils.showToast(getContext(), refusal);
                } else if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).backAndRefresh();
                }
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                if (isAdded()) {
                    Utils.showToast(getContext(), "" + result.getFailureMessage());
                }
            }
        });
    }
}
