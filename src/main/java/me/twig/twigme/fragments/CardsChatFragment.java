package me.twig.twigme.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.NotificationDatabaseHelper;

/**
 * The comments of a card as a chat (pagetype 11): the page's cards in one column, newest at the
 * bottom. While it is on screen the chat is marked active in CARDSCHATSTATE, so the push listener
 * tells it about new comments on its card instead of only notifying; the page is then fetched
 * again.
 */
public class CardsChatFragment extends CardsListFragment {

    /**
     * The card whose comments this page shows.
     */
    String pageParentCardId;

    private final BroadcastReceiver chatCardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cardId = intent.getStringExtra("card_id");
            if (cardId == null || pageParentCardId == null || !cardId.equalsIgnoreCase(pageParentCardId)) {
                return;
            }
            // The comment is read here, so its notification is not left unread.
            markNotificationRead(intent.getLongExtra("inserted_row_id", -1));
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).refreshCards(false);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Messages fill the width, one under the other.
            bundle.putInt("numColumns", 1);
            pageParentCardId = bundle.getString("pageParentCardId");
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        scrollToNewest();
        return view;
    }

    /**
     * Shows a reply for this page and scrolls to its newest message. insertedRowId is the stored
     * notification of a comment that the reply shows, marked read; -1 for none.
     */
    public void initializeCards(String cardsJson, boolean samePage, boolean retainAdapter, int currentTab, long insertedRowId) {
        initializeCards(cardsJson, samePage, retainAdapter, false);
        markNotificationRead(insertedRowId);
        scrollToNewest();
    }

    private void scrollToNewest() {
        if (cardsRecyclerView != null && cardAdapter != null && cardAdapter.getItemCount() > 0) {
            cardsRecyclerView.scrollToPosition(cardAdapter.getItemCount() - 1);
        }
    }

    void markNotificationRead(long insertedRowId) {
        if (insertedRowId == -1 || getContext() == null) {
            return;
        }
        NotificationDatabaseHelper notificationDatabaseHelper = new NotificationDatabaseHelper(getContext());
        notificationDatabaseHelper.open();
        notificationDatabaseHelper.updateEntryNotificationMarkAsRead(String.valueOf(insertedRowId));
        notificationDatabaseHelper.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        setChatState(true);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(chatCardReceiver, new IntentFilter(Constants.PUSH_NOTIFICATION_CHAT_CARD));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(chatCardReceiver);
        setChatState(false);
        super.onPause();
    }

    /**
     * org_id is the business id that pushes carry (businesstagid), parent_card_id the card.
     */
    private void setChatState(boolean active) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences("CARDSCHATSTATE", Context.MODE_PRIVATE).edit();
        editor.putString("chat_state", active ? "active" : "nonactive");
        editor.putString("org_id", active && businesstagid != null ? businesstagid : "");
        editor.putString("parent_card_id", active && pageParentCardId != null ? pageParentCardId : "");
        editor.apply();
    }
}
