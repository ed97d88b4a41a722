/*
 * Builds one full-size ImageView per ToolBarThemeDataSource when the pager asks for that page, and
 * removes it when the page is discarded. instantiateItem returns the view itself as the page key,
 * so isViewFromObject only needs to compare identity. The image comes from Picasso, and a tap is
 * sent to MainActivity.refresh.
 */
package me.twig.twigme.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import me.twig.twigme.activities.MainActivity;
import me.twig.twigme.providers.ToolBarThemeDataSource;

/**
 * The toolbar's theme images, one page each. Tapping a page that names a URL opens that page in
 * MainActivity.
 */
public class CustomThemePagerAdapter extends PagerAdapter {

    private final Context context;
    private final ToolBarThemeDataSource[] themes;
    private final MainActivity mainActivity;

    public CustomThemePagerAdapter(Context context, ToolBarThemeDataSource[] themes, MainActivity mainActivity) {
        this.context = context;
        this.themes = themes;
        this.mainActivity = mainActivity;
    }

    @Override
    public int getCount() {
        // A null array gives zero pages, so instantiateItem is never asked to index it.
        return themes == null ? 0 : themes.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ToolBarThemeDataSource theme = themes[position];
        // The view is built with the container's context; Picasso is given the adapter's context.
        ImageView image = new ImageView(container.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A null or empty imgUrl leaves the page blank and starts no Picasso request.
        if (theme.getImgUrl() != null && !theme.getImgUrl().isEmpty()) {
            Picasso.with(context).load(theme.getImgUrl()).into(image);
        }
        // A theme without a URL gets no click listener, so its page does nothing when tapped.
        if (theme.getUrl() != null) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A missing method falls back to GET. The JSON body is passed through the
                    // five-argument refresh only when present; otherwise the overload without a
                    // body is used.
                    String method = theme.getMethod() != null ? theme.getMethod() : "GET";
                    if (theme.getJsonData() != null) {
                        mainActivity.refresh(theme.getUrl(), method, theme.getJsonData(), false, false);
                    } else {
                        mainActivity.refresh(theme.getUrl(), method, false, false);
                    }
                }
            });
        }
        // MATCH_PARENT on both axes makes the image fill the pager page.
        container.addView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the ImageView returned by instantiateItem, so the cast holds.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
