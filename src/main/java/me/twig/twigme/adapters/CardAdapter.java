/*
 * Binds a list of CardModel objects to a RecyclerView. Each card's type name maps to a view type
 * through CARD_TYPES. Header, footer and next cards inflate a short row layout and everything else
 * the full card layout; binding fills or hides each part by what the card holds. The next card
 * drives paging: binding it asks MainActivity for the following page, and removeNextCard clears
 * it, with the closing dummy card, before the new cards come in through add. The list given to the
 * constructor is stored as the adapter's own list, so any outside change to it needs a notify
 * call.
 */
package me.twig.twigme.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.twig.form.models.ElementModel;
import me.twig.twigme.R;
import me.twig.twigme.activities.ImageDetailActivity;
import me.twig.twigme.activities.LTTrackLocationActivity;
import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.activities.ScanBluetoothIdentityActivity;
import me.twig.twigme.activities.ScanQRIdentityActivity;
import me.twig.twigme.activities.ScanWifiIdentityActivity;
import me.twig.twigme.api.Constants;
import me.twig.twigme.helpers.DynamicTableLayoutOnFormCard;
import me.twig.twigme.listeners.ActionsListener;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.models.LabelsModel;
import me.twig.twigme.providers.InputWidgetDataSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cards of a page. Header, footer and next-page cards are plain rows; every other type is one
 * card view whose parts (image, title, subtitle, text, labels, form elements, action buttons) show
 * only when the card has them. Buttons and card taps run through ActionsListener.
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    /**
     * Maps a card type name to its view type number; getCardType gives 0 for names missing here.
     */
    private static final HashMap<String, Integer> CARD_TYPES = new HashMap<>();

    static {
        CARD_TYPES.put(Constants.HEADER_CARD, Constants.HEADER_CARD_TYPE);
        CARD_TYPES.put(Constants.FOOTER_CARD, Constants.FOOTER_CARD_TYPE);
        CARD_TYPES.put(Constants.BASE_CARD, Constants.BASE_CARD_TYPE);
        CARD_TYPES.put(Constants.LOCATION_CARD, Constants.LOCATION_CARD_TYPE);
        CARD_TYPES.put(Constants.LINK_CARD, Constants.LINK_CARD_TYPE);
        CARD_TYPES.put(Constants.MASTER_CARD, Constants.MASTER_CARD_TYPE);
        CARD_TYPES.put(Constants.IMAGE_CARD, Constants.IMAGE_CARD_TYPE);
        CARD_TYPES.put(Constants.SLID_SHOW_CARD, Constants.SLIDE_SHOW_CARD_TYPE);
        CARD_TYPES.put(Constants.VIDEO_CARD, Constants.VIDEO_CARD_TYPE);
        CARD_TYPES.put(Constants.YOU_TUBE_CARD, Constants.YOUTUBE_CARD_TYPE);
        CARD_TYPES.put(Constants.NEXT_CARD, Constants.NEXT_CARD_TYPE);
        CARD_TYPES.put(Constants.BUTTON_CARD, Constants.BUTTON_CARD_TYPE);
        CARD_TYPES.put(Constants.FORM_CARD, Constants.FORM_CARD_TYPE);
        CARD_TYPES.put(Constants.WEB_VEIW_CARD, Constants.WEB_VIEW_CARD_TYPE);
        CARD_TYPES.put(Constants.EVENT_CARD, Constants.EVENT_CARD_TYPE);
        CARD_TYPES.put(Constants.LOCATION_TRACK_CARD, Constants.LOCATION_TRACK_CARD_TYPE);
        CARD_TYPES.put(Constants.TEXT_CARD, Constants.TEXT_CARD_TYPE);
        CARD_TYPES.put(Constants.CAROUSEL_CARD, Constants.CAROUSEL_CARD_TYPE);
        CARD_TYPES.put(Constants.BANNER_CARD, Constants.BANNER_CARD_TYPE);
        CARD_TYPES.put(Constants.CHAT_CARD, Constants.CHAT_CARD_TYPE);
        CARD_TYPES.put(Constants.QR_CARD, Constants.QR_CARD_TYPE);
        CARD_TYPES.put(Constants.PRODUCT_CARD, Constants.PRODUCT_CARD_TYPE);
        CARD_TYPES.put(Constants.CHART_CARD, Constants.CHART_CARD_TYPE);
        CARD_TYPES.put(Constants.INTERACTION_CARD, Constants.INTERACTION_CARD_TYPE);
    }

    private final Context context;
    private final Activity parentActivity;
    private final ArrayList<CardModel> cards;
    private final boolean animateActions;
    /**
     * Set once the blank card that closes a page has been added as the last card.
     */
    private boolean lastCardIsDummyCard = false;
    /**
     * The next card whose page has been asked for, so that binding it again does not ask twice.
     */
    private CardModel requestedNextCard;

    public CardAdapter(Context context, Activity parentActivity, ArrayList<CardModel> cards, boolean animateActions) {
        this.context = context;
        this.parentActivity = parentActivity;
        this.cards = cards;
        this.animateActions = animateActions;
    }

    /**
     * A position of -1 (or any position outside the list) appends the card; while the last card is
     * the dummy card, it stays last.
     */
    public void add(CardModel card, int position) {
        // Example: with 5 cards and the dummy last, add(card, -1) inserts at 4, just before the
        // dummy; without the dummy it inserts at 5.
        if (position < 0 || position > cards.size()) {
            position = lastCardIsDummyCard && !cards.isEmpty() ? cards.size() - 1 : cards.size();
        }
        cards.add(position, card);
        notifyItemInserted(position);
    }

    public CardModel getItem(int position) {
        // Out-of-range positions, such as -1 from RecyclerView.NO_POSITION, give null instead of
        // an exception.
        return position >= 0 && position < cards.size() ? cards.get(position) : null;
    }

    public void removeAll() {
        cards.clear();
        // Resetting both flags lets a fresh page append at the end and ask for its own next page.
        lastCardIsDummyCard = false;
        requestedNextCard = null;
        notifyDataSetChanged();
    }

    /**
     * Removes what closes the page before the next page's cards are added: the next card, and the
     * dummy card when it is last.
     */
    public void removeNextCard() {
        // The dummy is removed by position first, so notifyItemRemoved gets its old index, which
        // now equals the list size.
        if (lastCardIsDummyCard && !cards.isEmpty()) {
            cards.remove(cards.size() - 1);
            notifyItemRemoved(cards.size());
        }
        lastCardIsDummyCard = false;
        // Walking backwards keeps the lower indexes valid while removing, and each removal is
        // announced at the index it had.
        for (int i = cards.size() - 1; i >= 0; i--) {
            if (getCardType(cards.get(i)) == Constants.NEXT_CARD_TYPE) {
                cards.remove(i);
                notifyItemRemoved(i);
            }
        }
        // Cleared so that a next card bound later asks for its page again.
        requestedNextCard = null;
    }

    public void setLastCardIsDummyCard(boolean lastCardIsDummyCard) {
        this.lastCardIsDummyCard = lastCardIsDummyCard;
    }

    /**
     * The number of a card type name (Constants' card types); 0 for a missing or unknown type.
     */
    public int getCardType(CardModel card) {
        Integer type = card == null ? null : CARD_TYPES.get(card.getCardType());
        return type == null ? 0 : type;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type number doubles as the view type, so holders are recycled only between cards of
        // the same type.
        return getCardType(cards.get(position));
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = isPlainRow(viewType) ? R.layout.card_header_row : R.layout.card_row;
        return new CardViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {
        // Title and subtitle are set for every type, plain rows included, before the type decides
        // the rest.
        final CardModel card = cards.get(position);
        int type = getCardType(card);
        setText(holder.title, card.getTitle());
        setText(holder.subTitle, card.getSubTitle());
        // The next card gets only its paging behaviour and no card-tap rules.
        if (type == Constants.NEXT_CARD_TYPE) {
            bindNextCard(holder, card, position);
            return;
        }
        // The plain row layout is shared by header, footer and next cards, so a reused holder may
        // still show a next card's spinner.
        if (holder.progress != null) {
            holder.progress.setVisibility(View.GONE);
        }
        // Taps are bound before the plain-row return, so headers and footers can also run actions.
        bindCardClick(holder.itemView, card);
        if (isPlainRow(type)) {
            return;
        }
        // A calendar card's content is event JSON, so the text shows only when the card asks.
        setText(holder.content, "true".equalsIgnoreCase(card.getShowContent()) ? card.getContent() : null);
        // Each step below resets its own part, because a holder is reused for many cards of the
        // same type.
        bindImage(holder, card);
        bindLabels(holder.labels, card.getLabels());
        bindActions(holder.actions, card);
        bindFormElements(holder, card, type == Constants.FORM_CARD_TYPE);
        bindMargin(holder, card.getMargin());
    }

    private static boolean isPlainRow(int type) {
        return type == Constants.HEADER_CARD_TYPE || type == Constants.FOOTER_CARD_TYPE || type == Constants.NEXT_CARD_TYPE;
    }

    /**
     * Empty or missing text hides the view; a blank text (the dummy card's " ") keeps its height.
     */
    private static void setText(TextView view, String text) {
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Reaching the next card asks MainActivity for the next page once; tapping it asks again.
     */
    private void bindNextCard(final CardViewHolder holder, final CardModel card, int position) {
        // The spinner shows until the next page's cards replace this row through removeNextCard.
        holder.progress.setVisibility(View.VISIBLE);
        // A next card without a title shows the progress label instead.
        if (card.getTitle() == null || card.getTitle().isEmpty()) {
            setText(holder.title, context.getString(R.string.label_progress));
        }
        // Comparison is by reference: rebinding the same card object after a scroll does not ask
        // again, while a different next card does.
        if (requestedNextCard != card) {
            requestedNextCard = card;
            loadNextPage(card, position);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position is used, which differs from the bound one if cards
                // were inserted above since.
                loadNextPage(card, holder.getAdapterPosition());
            }
        });
    }

    private void loadNextPage(CardModel card, int position) {
        // Only MainActivity loads pages; in any other activity, or without a url, nothing is
        // requested.
        if (!(parentActivity instanceof MainActivity) || card.getUrl() == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("NEXT_PAGE_JSON_URL", card.getUrl());
        // callLoader reads the method under "POST"; none means GET.
        bundle.putString("POST", card.getMethod());
        bundle.putString("NEXT_PAGE_JSON", card.getJsonData());
        // The next card's adapter position goes with the request.
        bundle.putInt("position", position);
        // -1 means the card has no tab page number, and the key is then left out of the bundle.
        if (card.getTabPageNumber() != -1) {
            bundle.putInt("tabPageNumber", card.getTabPageNumber());
        }
        ((MainActivity) parentActivity).callLoader(bundle);
    }

    /**
     * A tap on a location-track card opens its live map; on any other card it runs its first
     * action with callOnCardClick "1", else fetches its click-through URL; with neither the card
     * is not clickable. In an identity scan a tap picks the card's tag.
     */
    private void bindCardClick(View itemView, final CardModel card) {
        // Identity-scan screens override every other tap rule: the tap hands the card's tag id
        // back, and the rest of this method is skipped.
        if (parentActivity instanceof ScanQRIdentityActivity || parentActivity instanceof ScanWifiIdentityActivity
                || parentActivity instanceof ScanBluetoothIdentityActivity) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parentActivity instanceof ScanQRIdentityActivity) {
                        ((ScanQRIdentityActivity) parentActivity).finishActivity(card.getTagId());
                    } else if (parentActivity instanceof ScanWifiIdentityActivity) {
                        ((ScanWifiIdentityActivity) parentActivity).finishActivity(card.getTagId());
                    } else {
                        ((ScanBluetoothIdentityActivity) parentActivity).finishActivity(card.getTagId());
                    }
                }
            });
            return;
        }
        // A location-track card without data falls through to the action rules below.
        if (getCardType(card) == Constants.LOCATION_TRACK_CARD_TYPE && card.getData() != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLocationTrack(card);
                }
            });
            return;
        }
        InputWidgetDataSource cardAction = null;
        if (card.getInputWidgetDataSources() != null) {
            for (InputWidgetDataSource action : card.getInputWidgetDataSources()) {
                // The first non-null action marked with callOnCardClick "1" wins; later ones are
                // ignored.
                if (action != null && "1".equals(action.getCallOnCardClick())) {
                    cardAction = action;
                    break;
                }
            }
        }
        // The click-through URL is used only when no action claims the tap; it becomes a FETCH
        // action, with GET when no method is given.
        if (cardAction == null && card.getCtUrl() != null) {
            cardAction = new InputWidgetDataSource();
            cardAction.setActionType("FETCH");
            cardAction.setActionUrl(card.getCtUrl());
            cardAction.setMethod(card.getCtMethod() != null ? card.getCtMethod() : "GET");
            cardAction.setData(card.getCtJsonData());
        }
        if (cardAction != null) {
            // Card taps pass false where action buttons pass animateActions.
            itemView.setOnClickListener(new ActionsListener(context, parentActivity, cardAction, false, card.getCardId(), card.isSaveCardOffline()));
        } else {
            // A recycled view may hold the previous card's listener, and setOnClickListener makes
            // a view clickable even when given null, hence the setClickable(false) after it.
            itemView.setOnClickListener(null);
            itemView.setClickable(false);
        }
    }

    /**
     * The card's data holds the track's track_url, track_url_method and track_url_jsondata (which
     * carries the stop as "geoFences" when the track has one).
     */
    private void openLocationTrack(CardModel card) {
        try {
            // track_url is required: getString throws when it is missing, and the tap then only
            // logs. Method and body fall back to GET and "{}".
            JSONObject data = new JSONObject(card.getData());
            Intent intent = new Intent(parentActivity, LTTrackLocationActivity.class);
            intent.putExtra("track_url", data.getString("track_url"));
            intent.putExtra("track_url_method", data.optString("track_url_method", "GET"));
            intent.putExtra("track_url_jsondata", data.optString("track_url_jsondata", "{}"));
            intent.putExtra("checkLastNPoints", card.getLocTracCheckLastNPoints());
            parentActivity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A tap on the image opens it full size, under the card's title.
     */
    private void bindImage(CardViewHolder holder, final CardModel card) {
        // Shown image preference: first thumbnail, then first full image, then the YouTube
        // thumbnail; an empty first entry counts as none.
        String url = firstOf(card.getImageThumbsUrls());
        if (url == null) {
            url = firstOf(card.getImageUrls());
        }
        if (url == null && card.getYouTubeThumbnailUrl() != null && !card.getYouTubeThumbnailUrl().isEmpty()) {
            url = card.getYouTubeThumbnailUrl();
        }
        if (url == null) {
            // A url recorded on this holder means a load may still be running, so it is cancelled
            // before the image is cleared, keeping the earlier card's image out of this view.
            if (holder.imageUrl != null) {
                Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
            }
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(url).into(holder.image);
        }
        // Records what this holder showed, for the next bind to read.
        holder.imageUrl = url;
        // Full size prefers the opposite order, full image before thumbnail; a card with only a
        // YouTube thumbnail gets no image tap.
        final String fullSize = firstOf(card.getImageUrls()) != null ? firstOf(card.getImageUrls()) : firstOf(card.getImageThumbsUrls());
        if (fullSize == null) {
            holder.image.setOnClickListener(null);
            holder.image.setClickable(false);
            return;
        }
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(parentActivity, ImageDetailActivity.class);
                intent.putExtra("url", fullSize);
                intent.putExtra("caption", card.getTitle());
                parentActivity.startActivity(intent);
            }
        });
    }

    private static String firstOf(String[] urls) {
        // Only the first entry is looked at; for example {"", "b.png"} gives null.
        return urls != null && urls.length > 0 && urls[0] != null && !urls[0].isEmpty() ? urls[0] : null;
    }

    /**
     * Each label is a chip in its colour; a missing or unreadable colour gives a grey chip.
     */
    private void bindLabels(LinearLayout labelsLayout, List<LabelsModel> labels) {
        labelsLayout.removeAllViews();
        if (labels != null) {
            // Sizes are dp scaled by density: at density 2 the corner is 8px and the padding 12px
            // across by 4px down.
            float density = labelsLayout.getResources().getDisplayMetrics().density;
            for (LabelsModel label : labels) {
                // A label without a title adds no chip at all.
                if (label == null || label.getTitle() == null) {
                    continue;
                }
                // Grey is set before parsing so that an unparsable colour leaves it in place.
                int color = ContextCompat.getColor(labelsLayout.getContext(), R.color.md_grey_500);
                try {
                    if (label.getLabelColor() != null) {
                        color = Color.parseColor(label.getLabelColor());
                    }
                } catch (IllegalArgumentException e) {
                    // keeps the grey chip
                }
                GradientDrawable chip = new GradientDrawable();
                chip.setColor(color);
                chip.setCornerRadius(4 * density);
                TextView text = new TextView(labelsLayout.getContext());
                text.setText(label.getTitle());
                text.setTextColor(Color.WHITE);
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                text.setBackground(chip);
                text.setPadding((int) (6 * density), (int) (2 * density), (int) (6 * density), (int) (2 * density));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, (int) (4 * density), 0);
                labelsLayout.addView(text, params);
            }
        }
        // Hidden when no chip was added, including when every label lacked a title.
        labelsLayout.setVisibility(labelsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One button per visible action when the list shows actions. An action with a known mipmap
     * icon is an icon button (a toggle flips that background); any other shows its title.
     */
    private void bindActions(LinearLayout actionsLayout, CardModel card) {
        actionsLayout.removeAllViews();
        // When the card hides actions or has none, nothing is added and the layout hides below.
        if (card.getIsShowActions() && card.getInputWidgetDataSources() != null) {
            Context viewContext = actionsLayout.getContext();
            float density = viewContext.getResources().getDisplayMetrics().density;
            for (InputWidgetDataSource action : card.getInputWidgetDataSources()) {
                if (action == null || !action.isVisibility()) {
                    continue;
                }
                Button button;
                // getIdentifier returns 0 for a name with no mipmap, so such an action, like one
                // with no icon, becomes a text button.
                int icon = action.icon == null ? 0
                        : viewContext.getResources().getIdentifier(shownIcon(action), "mipmap", viewContext.getPackageName());
                LinearLayout.LayoutParams params;
                if (icon != 0) {
                    button = new Button(viewContext);
                    button.setBackgroundResource(icon);
                    button.setContentDescription(action.title);
                    // Icon buttons are 32dp squares with 8dp margins, for example 64px with 16px
                    // on each side at density 2.
                    params = new LinearLayout.LayoutParams((int) (32 * density), (int) (32 * density));
                    params.setMargins((int) (8 * density), (int) (8 * density), (int) (8 * density), (int) (8 * density));
                } else {
                    button = new Button(viewContext, null, android.R.attr.borderlessButtonStyle);
                    button.setText(action.title);
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // Each button gets its own listener for its action, animated as the adapter was
                // told.
                button.setOnClickListener(new ActionsListener(context, parentActivity, action, animateActions, card.getCardId(), card.isSaveCardOffline()));
                actionsLayout.addView(button, params);
            }
        }
        actionsLayout.setVisibility(actionsLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A toggle shows the icon that its next press does not set: nextIcon equal to icon means the
     * toggled icon is on now.
     */
    private static String shownIcon(InputWidgetDataSource action) {
        // Called only when icon is set. Example: icon "like", toggleIcon "liked" and nextIcon
        // "like" give "liked"; with nextIcon "liked" they give "like".
        if (action.toggleIcon != null && action.icon.equals(action.nextIcon)) {
            return action.toggleIcon;
        }
        return action.icon;
    }

    /**
     * A form card lists its sections' elements; a table element loads its rows into a
     * DynamicTableLayoutOnFormCard. An expand-collapse card opens and closes them with a tap on
     * its title.
     */
    private void bindFormElements(final CardViewHolder holder, final CardModel card, boolean isFormCard) {
        // The title tap is cleared for every card, since only expand-collapse form cards set one
        // and holders are reused.
        holder.elements.removeAllViews();
        holder.title.setOnClickListener(null);
        holder.title.setClickable(false);
        if (!isFormCard) {
            holder.elements.setVisibility(View.GONE);
            return;
        }
        // index counts rows across all sections and their nested elements, starting at 0, and sets
        // the table shading.
        int index = 0;
        for (ElementModel element : parseElements(card.getSections())) {
            index = addFormElement(holder.elements, element, index);
        }
        // Cards that don't collapse are always open; collapsible ones start as the model says.
        boolean expanded = !card.isExpandCollapseType() || card.isCardExpand();
        if (card.isExpandCollapseType()) {
            holder.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state lives on the model, so a card rebound after scrolling keeps it.
                    card.setCardExpand(!card.isCardExpand());
                    showElements(holder, card.isCardExpand());
                }
            });
        }
        showElements(holder, expanded);
    }

    private static void showElements(CardViewHolder holder, boolean expanded) {
        // An expanded card with no rows still hides the container.
        holder.elements.setVisibility(expanded && holder.elements.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private static List<ElementModel> parseElements(JsonElement sections) {
        // Sections may be one object or an array; anything else, or JSON that Gson can't map,
        // gives an empty list.
        try {
            if (sections != null && sections.isJsonArray()) {
                return Arrays.asList(new Gson().fromJson(sections, ElementModel[].class));
            } else if (sections != null && sections.isJsonObject()) {
                return Collections.singletonList(new Gson().fromJson(sections, ElementModel.class));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Adds an element and the elements it holds; returns the next row index.
     */
    private int addFormElement(LinearLayout container, ElementModel element, int index) {
        // A hidden element is skipped together with its nested elements unless the constant allows
        // hidden ones, and the index does not move.
        if (element == null || (element.getMetaData() != null && element.getMetaData().isHideElement()
                && !Constants.FORM_ELEMENT_SHOW_HIDDEN_ELEMENT_ON_FORM_CARD)) {
            return index;
        }
        // A table element adds one view and counts as one row; its nested elements are not walked
        // here.
        if (element.getMetaData() != null && element.getMetaData().getTableFetchDetails() != null) {
            DynamicTableLayoutOnFormCard table = new DynamicTableLayoutOnFormCard(container.getContext());
            table.setParentActivity(parentActivity);
            table.setTableTitle(element.getFieldLabel());
            table.setDynamicTableApiModel(element.getMetaData().getTableFetchDetails());
            container.addView(table);
            table.startCreatingDynamicTable();
            return index + 1;
        }
        TableRow row = new TableRow(container.getContext());
        // asTableCell is false here, so the label fills the row's width.
        addElementView(parentActivity, element, null, false, row, false, index);
        container.addView(row);
        index++;
        // Depth-first: an element's own row comes before its nested rows. For example, a section
        // holding two fields gives rows 0, 1 and 2 and returns 3.
        for (ElementModel inner : element.getElements()) {
            index = addFormElement(container, inner, index);
        }
        return index;
    }

    /**
     * Adds an element's label to a row: as a table cell (header cells bold on the header row's
     * colour, data rows shaded alternately by rowIndex), or as a full-width line of a form card.
     * A section's title is bold.
     */
    public static void addElementView(Activity activity, ElementModel elementModel, DynamicTableLayoutOnFormCard tableLayout,
                                      boolean asTableCell, TableRow tableRow, boolean isHeader, int rowIndex) {
        // Without an activity, the row's own context supplies resources.
        Context viewContext = activity != null ? activity : tableRow.getContext();
        float density = viewContext.getResources().getDisplayMetrics().density;
        TextView text = new TextView(viewContext);
        text.setText(elementModel.getFieldLabel());
        text.setTextColor(ContextCompat.getColor(viewContext, R.color.dark_grey_text));
        if (isHeader || "SECTION".equalsIgnoreCase(elementModel.getElementType())) {
            text.setTypeface(Typeface.DEFAULT_BOLD);
        }
        int padding = (int) (6 * density);
        if (asTableCell) {
            text.setPadding(padding, padding, padding, padding);
            text.setGravity(Gravity.CENTER_VERTICAL);
            if (isHeader) {
                text.setTextColor(Color.WHITE);
            } else if (rowIndex % 2 == 0) {
                text.setBackgroundColor(ContextCompat.getColor(viewContext, R.color.tableRowAlternate));
            }
            // Weight 1 splits the row evenly among its cells, each with a 1dp margin on every
            // side.
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT, 1f);
            int margin = (int) density;
            params.setMargins(margin, margin, margin, margin);
            tableRow.addView(text, params);
        } else {
            text.setPadding(0, padding / 2, 0, padding / 2);
            // Width 0 with weight 1 lets a single label take the whole row.
            tableRow.addView(text, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /**
     * The card's margin in dp ("0" on flat layouts); without one the layout's margin stays.
     */
    private static void bindMargin(CardViewHolder holder, String margin) {
        if (!(holder.itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
        // defaultMargin is the layout's left margin, read when the holder was made, so a card
        // without a margin gets it back on a reused view.
        int px = holder.defaultMargin;
        try {
            if (margin != null) {
                // For example "8" at density 2.5 gives 20px on all four sides.
                px = (int) (Float.parseFloat(margin) * holder.itemView.getResources().getDisplayMetrics().density);
            }
        } catch (NumberFormatException e) {
            // keeps the layout's margin
        }
        params.setMargins(px, px, px, px);
        // Setting the params again makes the view lay out with the new margins.
        holder.itemView.setLayoutParams(params);
    }

    /**
     * One holder class serves both layouts; a view the inflated layout lacks comes back null from
     * findViewById, which setText and the progress check allow for.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subTitle;
        final TextView content;
        final ImageView image;
        final LinearLayout labels;
        final LinearLayout elements;
        final LinearLayout actions;
        final View progress;
        final int defaultMargin;
        /**
         * URL this holder last loaded, or null; it changes with each bind.
         */
        String imageUrl;

        CardViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.card_title);
            subTitle = (TextView) itemView.findViewById(R.id.card_subtitle);
            content = (TextView) itemView.findViewById(R.id.card_content);
            image = (ImageView) itemView.findViewById(R.id.card_image);
            labels = (LinearLayout) itemView.findViewById(R.id.card_labels);
            elements = (LinearLayout) itemView.findViewById(R.id.card_elements);
            actions = (LinearLayout) itemView.findViewById(R.id.card_actions);
            progress = itemView.findViewById(R.id.card_progress);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            // Taken from the left margin only and applied later to all four sides.
            defaultMargin = params instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) params).leftMargin : 0;
        }
    }
}
