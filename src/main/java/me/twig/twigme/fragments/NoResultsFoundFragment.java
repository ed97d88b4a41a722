/*
 * Inflates the empty-result layout and fills it from the fragment's arguments. The two texts
 * replace the layout's defaults only when they are non-blank. A non-blank image URL makes the
 * image visible and loads it with Picasso. The background, toolbar, theme and org values are
 * copied into public fields. Without arguments, the layout shows exactly as inflated.
 */
package me.twig.twigme.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.twig.twigme.R;

/**
 * The page shown when a page has no cards: the page's own "no_results_img",
 * "no_results_pri_text" and "no_results_sec_text" when it sends them, else the app's texts.
 */
public class NoResultsFoundFragment extends Fragment {

    /**
     * These stay null until onCreateView reads the arguments, and a missing key leaves its field
     * null.
     */
    public String bgImgUrl = null;
    public String toolbarbgimgurl = null;
    public String toolBarThemeData = null;
    public String orgZviceID = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_no_results_found, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.no_results_img);
        TextView primaryText = (TextView) view.findViewById(R.id.no_results_pri_text);
        TextView secondaryText = (TextView) view.findViewById(R.id.no_results_sec_text);

        Bundle bundle = getArguments();
        if (bundle != null) {
            bgImgUrl = bundle.getString("bgimgurl");
            toolbarbgimgurl = bundle.getString("toolbarbgimgurl");
            toolBarThemeData = bundle.getString("toolBarThemeData");
            orgZviceID = bundle.getString("orgZviceID");
            setTextIfGiven(primaryText, bundle.getString("no_results_pri_text"));
            setTextIfGiven(secondaryText, bundle.getString("no_results_sec_text"));
            String imageUrl = bundle.getString("no_results_img");
            // A whitespace-only URL counts as none, so the image view is left as the layout has
            // it. Picasso loads the image asynchronously and sets it on the view once the download
            // completes.
            if (imageUrl != null && imageUrl.trim().length() > 0) {
                image.setVisibility(View.VISIBLE);
                Picasso.with(getActivity()).load(imageUrl).into(image);
            }
        }
        return view;
    }

    /**
     * A blank text keeps the default the layout shows.
     */
    private static void setTextIfGiven(TextView textView, String text) {
        if (text != null && text.trim().length() > 0) {
            textView.setText(text);
        }
    }
}
