package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import me.twig.twigme.R;
import me.twig.twigme.models.CardModel;
import me.twig.twigme.providers.ApiResponseCardListSource;

/**
 * A map page (pagetype 3): one marker for each card of the page that has a location ("lat,lng"),
 * around the user's location. A tap on a marker's info window shows that card under the map,
 * drawn by a CardsListFragment so its actions work as on a list page; a tap on the map hides it.
 */
public class CardsMapFragment extends Fragment implements OnMapReadyCallback {

    private static final float SINGLE_POINT_ZOOM = 14f;
    private static final int BOUNDS_PADDING_DP = 48;

    GoogleMap googleMap;
    String cardsJson;
    double myLocationLat, myLocationLong;
    /**
     * The card of each marker on the map.
     */
    final HashMap<Marker, CardModel> markerCards = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cards_map, container, false);
        Bundle bundle = getArguments();
        if (bundle != null && cardsJson == null) {
            cardsJson = bundle.getString("cardsJson");
            myLocationLat = bundle.getDouble("myLocationLat");
            myLocationLong = bundle.getDouble("myLocationLong");
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commitNow();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                showCard(markerCards.get(marker));
            }
        });
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                showCard(null);
            }
        });
        showMarkers();
    }

    /**
     * Shows a same-page reply around the given location.
     */
    public void initMap(String cardsJson, double lat, double lng) {
        this.cardsJson = cardsJson;
        this.myLocationLat = lat;
        this.myLocationLong = lng;
        if (getArguments() != null) {
            getArguments().putString("cardsJson", cardsJson);
            getArguments().putDouble("myLocationLat", lat);
            getArguments().putDouble("myLocationLong", lng);
        }
        showCard(null);
        showMarkers();
    }

    /**
     * Puts a marker on each located card and moves the camera to take in all of them and the
     * user; with no located card it centres on the user.
     */
    void showMarkers() {
        if (googleMap == null) {
            return;
        }
        googleMap.clear();
        markerCards.clear();
        LatLng myLocation = new LatLng(myLocationLat, myLocationLong);
        LatLngBounds.Builder bounds = new LatLngBounds.Builder().include(myLocation);
        try {
            // Shows the user's own position, when location access is granted.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        int located = 0;
        for (CardModel card : getCards(cardsJson)) {
            LatLng position = parseLatLong(card.getLatLong());
            if (position == null) {
                continue;
            }
            String snippet = card.getAddress() != null ? card.getAddress() : card.getSubTitle();
            Marker marker = googleMap.addMarker(new MarkerOptions().position(position).title(card.getTitle()).snippet(snippet));
            markerCards.put(marker, card);
            bounds.include(position);
            located++;
        }
        if (located == 0) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, SINGLE_POINT_ZOOM));
        } else {
            final int padding = (int) (BOUNDS_PADDING_DP * getResources().getDisplayMetrics().density);
            final LatLngBounds built = bounds.build();
            try {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(built, padding));
            } catch (IllegalStateException e) {
                // The map has no size yet; moves once it has been laid out and loaded.
                final GoogleMap map = googleMap;
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(built, padding));
                    }
                });
            }
        }
    }

    /**
     * The cards of a page reply; none when it has no elements or does not parse.
     */
    static ArrayList<CardModel> getCards(String cardsJson) {
        try {
            ApiResponseCardListSource source = new Gson().fromJson(cardsJson, ApiResponseCardListSource.class);
            if (source != null && source.data != null && source.data.elements != null) {
                return source.data.elements;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * "lat,lng" in degrees, e.g. "12.97,77.59"; null when absent, malformed or out of range.
     */
    static LatLng parseLatLong(String latLong) {
        if (latLong == null) {
            return null;
        }
        String[] parts = latLong.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new LatLng(lat, lng);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Shows the card under the map, or takes the shown card away when card is null.
     */
    void showCard(CardModel card) {
        if (!isAdded() || getView() == null) {
            return;
        }
        Fragment shown = getChildFragmentManager().findFragmentById(R.id.map_card_container);
        if (card == null) {
            if (shown != null) {
                getChildFragmentManager().beginTransaction().remove(shown).commitNowAllowingStateLoss();
            }
            getView().findViewById(R.id.map_card_container).setVisibility(View.GONE);
            return;
        }
        ApiResponseCardListSource source = new ApiResponseCardListSource();
        source.data = new ApiResponseCardListSource.Data();
        source.data.elements = new ArrayList<>();
        source.data.elements.add(card);
        // Sized to the card, and the page's menu stays as it is.
        CardsListFragment cardsListFragment = CardsListFragment.createInstance(source, true, true);
        getChildFragmentManager().beginTransaction().replace(R.id.map_card_container, cardsListFragment).commitNowAllowingStateLoss();
        getView().findViewById(R.id.map_card_container).setVisibility(View.VISIBLE);
    }
}
