/*
 * Reads url and caption from the intent once in onCreate; the image load, the tap handler and the
 * caption's visibility are all set up there, and no state is kept afterwards.
 */
package me.twig.twigme.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import me.twig.twigme.R;
import me.twig.twigme.util.Utils;

/**
 * A card's image at full size: url is the image, caption (optional) the text under it. A tap
 * closes the screen.
 */
public class ImageDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        String url = getIntent().getStringExtra("url");
        // Whitespace only counts as missing, and the toast explains why the screen closes at once.
        if (url == null || url.trim().length() == 0) {
            Utils.showToast(this, getString(R.string.invalid_url));
            finish();
            return;
        }
        ImageView imageView = (ImageView) findViewById(R.id.img_image_detail);
        // Picasso loads asynchronously, so the screen shows before the image arrives.
        Picasso.with(this).load(url.trim()).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView captionView = (TextView) findViewById(R.id.txt_image_detail_caption);
        String caption = getIntent().getStringExtra("caption");
        captionView.setText(caption);
        // A missing or empty caption hides the view, so no empty line is left under the image.
        captionView.setVisibility(caption == null || caption.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
