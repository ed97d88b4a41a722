package me.twig.twigme.activities;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.util.HashMap;
import me.twig.collapsibleToolbar.HeaderView;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.util.Utils;

public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    Toolbar toolbar;
    HeaderView toolbarHeaderView;
    private AHBottomNavigation bottomBar;
    private CoordinatorLayout coordinatorLayout;
    AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsing_toolbar_layout;
    /**
     * -1 is the int value of opaque white (0xFFFFFFFF), so these start out equal to Color.WHITE,
     * which the palette callback also uses to mean no swatch was found.
     */
    public int toolbarBackGroundColor = -1;
    private int toolbarTextColor = -1, statusBarColor = -1;

    private InkPageIndicator inkPageIndicator;
    private AutoScrollViewPager pager_theme;
    private ImageView img_toolbar_logo;
    private ToolBarThemeDataSource[] toolBarTheme;

    HeaderView floatHeaderView;
    LinearLayout layNoInternetConnection;

    /**
     * These fields are static, so they outlive a recreated activity and are shared by every
     * instance. Per-level values are kept in the maps below, keyed by level.
     */
    private static int currentLevel;
    private static String currentUrl = Constants.DASHBOARD_URL;
    private static String currentMethod = "GET";
    private static String currentJsonData = null;
    public HashMap<String, String> current_context_data = new HashMap<>();
    /**
     * Keyed by level number. Looking up a level that was never stored gives null.
     */
    private HashMap<Integer, String> url = new HashMap<>();
    private HashMap<Integer, String> method = new HashMap<>();
    private HashMap<Integer, String> jsonData = new HashMap<>();
    private HashMap<Integer, String> levelTitle = new HashMap<>();
    private HashMap<Integer, String> levelSubitle = new HashMap<>();

    String title;
    private Handler mHandlerToHideFloatHeaderView;
    private Runnable mRunnableToHideFloatHeaderView;
    boolean hasAutoHidden = false;
    private boolean isHideToolbarView = true;
    private boolean isDashBoard = false;
    /**
     * Read once from Constants when the activity is constructed.
     */
    private boolean toolBarExpandLock = Constants.TOOL_BAR_EXPAND_LOCK;
    /**
     * Picasso holds targets weakly. Keeping them in fields stops them being collected before the
     * bitmap arrives.
     */
    private Target backgroundImageTarget;
    private Target toolbarBackgroundImageTarget;

    private void initToolbar() {
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        toolbarHeaderView = (HeaderView) findViewById(R.id.toolbar_header_view);
        toolbarHeaderView.setBackgroundColor(Color.TRANSPARENT);
        toolbarHeaderView.setPadding(0, 0, 0, 0);
        toolbarHeaderView.setOnClickProgressBarHint();
        Toolbar.LayoutParams headerViewParams = (Toolbar.LayoutParams) toolbarHeaderView.getLayoutParams();
        headerViewParams.width = Toolbar.LayoutParams.MATCH_PARENT;
        headerViewParams.height = Toolbar.LayoutParams.WRAP_CONTENT;
        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        floatHeaderView.setBackgroundColor(Color.TRANSPARENT);
        floatHeaderView.setPadding(16, 0, 0, 0);
        collapsing_toolbar_layout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        //This is for theme pager
        pager_theme = (AutoScrollViewPager) findViewById(R.id.pager_theme);
        inkPageIndicator = (InkPageIndicator) findViewById(R.id.indicator);
        img_toolbar_logo = (ImageView) findViewById(R.id.img_toolbar_logo);
        //This is the main toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        bottomBar = (AHBottomNavigation) findViewById(R.id.bottomBar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Falls back to the app name when the intent carries no "title" extra.
            title = getIntent().getStringExtra("title");
            if (title == null) {
                title = getString(R.string.app_name);
            }
            // The collapsing layout's own title is kept blank, and the visible text comes from the
            // header views.
            collapsing_toolbar_layout.setTitle(" ");

            /* Initialize color of toolbar based on Bg Image */
            this.backgroundImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        // With the expand lock on, the bitmap is ignored and the theme colours are
                        // used.
                        if (toolBarExpandLock) {
                            showActionBarColor(Utils.getAttributeColor(MainActivity.this, R.attr.appColorPrimaryDark),
                                    Utils.getAttributeColor(MainActivity.this, R.attr.appColorPrimary), Color.WHITE);
                        } else {
                            // Swatch preference is dark vibrant, vibrant, light vibrant, muted,
                            // dark muted, then light muted. If none exists, the colour stays white
                            // and the theme colours are used.
                            Palette.from(bitmap).maximumColorCount(24).generate(new Palette.PaletteAsyncListener() {
                                @Override
                                public void onGenerated(Palette palette) {
                                    statusBarColor = Color.WHITE;
                                    toolbarBackGroundColor = Color.WHITE;
                                    toolbarTextColor = Color.WHITE;
                                    if (palette.getDarkVibrantSwatch() != null) {
                                        toolbarBackGroundColor = palette.getDarkVibrantSwatch().getRgb();
                                        toolbarTextColor = palette.getDarkVibrantSwatch().getTitleTextColor();
                                    } else if (palette.getVibrantSwatch() != null) {
                                        toolbarBackGroundColor = palette.getVibrantSwatch().getRgb();
                                        toolbarTextColor = palette.getVibrantSwatch().getTitleTextColor();
                                    } else if (palette.getLightVibrantSwatch() != null) {
                                        toolbarBackGroundColor = palette.getLightVibrantSwatch().getRgb();
                                        toolbarTextColor = palette.getLightVibrantSwatch().getTitleTextColor();
                                    } else if (palette.getMutedSwatch() != null) {
                                        toolbarBackGroundColor = palette.getMutedSwatch().getRgb();
                                        toolbarTextColor = palette.getMutedSwatch().getTitleTextColor();
                                    } else if (palette.getDarkMutedSwatch() != null) {
                                        toolbarBackGroundColor = palette.getDarkMutedSwatch().getRgb();
                                        toolbarTextColor = palette.getDarkMutedSwatch().getTitleTextColor();
                                    } else if (palette.getLightMutedSwatch() != null) {
                                        toolbarBackGroundColor = palette.getLightMutedSwatch().getRgb();
                                        toolbarTextColor = palette.getLightMutedSwatch().getTitleTextColor();
                                    }
                                    // A swatch whose RGB is exactly white is handled the same as
                                    // finding no swatch.
                                    if (toolbarBackGroundColor != Color.WHITE) {
                                        // The status bar gets the 0.6 factor and the toolbar the
                                        // 0.8 factor of the same swatch colour.
                                        statusBarColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.6f);
                                        toolbarBackGroundColor = Utils.makeColorDarkLight(toolbarBackGroundColor, 0.8f);
                                        showActionBarColor(statusBarColor, toolbarBackGroundColor, toolbarTextColor);
                                        showSearchFilterSortBackgroundColor(toolbarBackGroundColor);
                                        showTabPagerBackgroundColor(toolbarBackGroundColor);
                                    } else {
                                        showActionBarColor(Utils.getAttributeColor(MainActivity.this, R.attr.appColorPrimaryDark),
                                                Utils.getAttributeColor(MainActivity.this, R.attr.appColorPrimary), Color.WHITE);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            /* Initialize color of toolbar based on Bg Image */
            this.toolbarBackgroundImageTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    if (bitmap != null) {
                        setToolBarBackGroundColor(bitmap);
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.e("TwigMe", "Toolbar bitmap not loaded");
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

        }
        if (toolBarExpandLock) {
            lockAppBarClosed();
        } else {
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Both branches clear the float header background. At full expansion the
                    // header stays visible only if it was auto-hidden. Otherwise it is hidden.
                    if (verticalOffset == 0) {
                        HeaderViewBackGroundColor(floatHeaderView, false);
                        if (!hasAutoHidden) {
                            floatHeaderView.setVisibility(View.GONE);
                        }
                    } else {
                        HeaderViewBackGroundColor(floatHeaderView, false);
                        floatHeaderView.setVisibility(View.GONE);
                    }
                    int scrollRange = appBarLayout.getTotalScrollRange();
                    // Fraction of the app bar that has collapsed. For example, offset -150 with a
                    // range of 300 gives 0.5. With a zero range the quotient is NaN or infinite,
                    // so neither branch below runs.
                    float progressValue = (float) Math.abs(verticalOffset) / (float) scrollRange;
                    if (progressValue == 1) {
                        if (isHideToolbarView) {
                            toolbarHeaderView.setVisibility(View.VISIBLE);
                            HeaderViewBackGroundColor(toolbarHeaderView, false);
                            HeaderViewBackGroundColor(floatHeaderView, false);
                            // Flipping the flag makes each branch run once per transition instead
                            // of on every offset callback. It starts true, so the first full
                            // collapse shows the toolbar header.
                            isHideToolbarView = !isHideToolbarView;
                            setContextBarVisibility(false);
                            toolbar.setBackground(ContextCompat.getDrawable(getApplicationContext(),R.color.transparent));
                            toolbarHeaderView.setSelected(true);
                        }
                    } else if (progressValue < 1) {
                        if (!isHideToolbarView) {
                            toolbarHeaderView.setVisibility(View.GONE);
                            floatHeaderView.setVisibility(View.GONE);
                            HeaderViewBackGroundColor(toolbarHeaderView, false);
                            HeaderViewBackGroundColor(floatHeaderView, false);
                            isHideToolbarView = !isHideToolbarView;
                            // The context bar comes back only when there is context data to show.
                            if (current_context_data.size() > 0) {
                                setContextBarVisibility(true);
                            }
                            floatHeaderView.setSelected(true);
                        }
                    }
                }
            });
        }
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showFloatHeaderView();
                // Returning false leaves the touch unconsumed, so scrolling and child views still
                // receive it.
                return false;
            }
        });
        expandToolBar(true);
    }

    /* This will give actionbar height */
    public int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        if (Build.VERSION.SDK_INT >= 11) {
            // Returns 0 when the theme does not resolve actionBarSize. In that case
            // lockAppBarClosed sets a zero height.
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
            }
        } else {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    //Once app bar is close  and should not expand during scolling
    public void lockAppBarClosed() {
        // Collapses without animation, then sizes the bar to the action bar height.
        appBarLayout.setExpanded(false, false);
        appBarLayout.setActivated(false);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.height = getActionBarHeight();
        toolbarHeaderView.setVisibility(View.VISIBLE);
    }

    /* This is for toolbar context bar (showContextBar) */
    public void showFloatHeaderView() {
        // Does nothing once the app bar is fully collapsed, because the toolbar header is shown
        // instead.
        if (isHideToolbarView) {
            hasAutoHidden = false;
            floatHeaderView.setVisibility(View.GONE);
            // Removing the pending callback before posting again means only the latest touch
            // counts, and hiding happens 3000 ms after it. The handler and runnable must be set
            // before the first touch.
            mHandlerToHideFloatHeaderView.removeCallbacks(mRunnableToHideFloatHeaderView);
            mHandlerToHideFloatHeaderView.postDelayed(mRunnableToHideFloatHeaderView, 3000);
        }
    }

    /**
     * Unlike showFloatHeaderView, this shows the float header in any collapse state and restarts
     * the same 3000 ms hide timer.
     */
    public void showFloatHeaderViewForcefully() {
        hasAutoHidden = false;
        floatHeaderView.setVisibility(View.VISIBLE);
        mHandlerToHideFloatHeaderView.removeCallbacks(mRunnableToHideFloatHeaderView);
        mHandlerToHideFloatHeaderView.postDelayed(mRunnableToHideFloatHeaderView, 3000);
    }

    private void HeaderViewBackGroundColor(final HeaderView headerView, boolean isVisiable) {
        // While the no-connection layout is showing, the header is always transparent, whatever
        // the flag says.
        if (layNoInternetConnection.getVisibility() == View.VISIBLE) {
            headerView.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        if (isVisiable) {
            headerView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray_transparent));
        } else {
            headerView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Hides the percentage text. If the current fragment is a card list showing the percentage, it
     * also stops its cache-percentage polling.
     */
    private void resetToolBarProgressPercentage() {
        HeaderView headerView = getToolbarHeaderView();
        headerView.setVisibilityOfTxtToolBarProgressPercentage(false);
        Fragment _fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (_fragment instanceof CardsListFragment) {
            CardsListFragment cardsListFragment = (CardsListFragment) _fragment;
            if (cardsListFragment.isShowProgressPercentage()) {
                cardsListFragment.stopCheckingProjectCachedPercentage();
            }
        }
    }

    /* This is to initialize the title of toolbar */
    private void setPageTitle(String title) {
        // In business workflow mode with this flag, the passed title is replaced by the user's
        // display name. A null name falls back to the app name.
        if(Constants.IS_WORKFLOW_TYPE_BUSINESS && Constants.SHOW_LOGGED_IN_USERNAME_AS_TITLE_IN_APP) {
            title = Utils.getDisplayName(this);
        }
        if (title == null) {
            title = getString(R.string.app_name);
        }
        collapsing_toolbar_layout.setTitle(" ");
        // Only the app-name title gets the gray header background.
        if (title.equals(getString(R.string.app_name))) {
            HeaderViewBackGroundColor(toolbarHeaderView, true);
        }
        toolbarHeaderView.setTitle(title);
        // On the dashboard the float header shows no title.
        if (isDashBoard) {
            floatHeaderView.setTitle(null);
        } else {
            floatHeaderView.setTitle(title);
        }
    }

    /* This is to initialize the subtitle of toolbar */
    private void setPageSubtitle(String subTitle) {
        if(Constants.IS_WORKFLOW_TYPE_BUSINESS) {
            // In business mode these four labels, matched ignoring case, are dropped and treated
            // as no subtitle.
            if (subTitle != null && (subTitle.equalsIgnoreCase("My Workflows") || subTitle.equalsIgnoreCase("WorkFlow Search") || subTitle.equalsIgnoreCase("Cards") || subTitle.equalsIgnoreCase("My Tasks"))) {
                subTitle = null;
            }
        }
        if (subTitle != null && subTitle.length() > 0) {
            // Requires the toolbar header title to be set first, as setPageTitle does. Under the
            // app-name title the subtitle appears only on the toolbar header.
            if (toolbarHeaderView.getTitle().equals(getString(R.string.app_name))) {
                toolbarHeaderView.setSubTitle(subTitle);
                floatHeaderView.setSubTitle(null);
            } else {
                toolbarHeaderView.setSubTitle(subTitle);
                floatHeaderView.setSubTitle(subTitle);
            }
        } else {
            toolbarHeaderView.setSubTitle(null);
            floatHeaderView.setSubTitle(null);
        }
    }

    //If bg_image_url is not null, get bg Image color
    private void setToolbarBackGroundFromBgImage(String bg_image_url) {
        if (bg_image_url != null) {
            // A configured theme array takes priority over the background image URL.
            if (toolBarTheme != null && toolBarTheme.length > 0) {
                showToolbarTheme();
            } else {
                checkAndShowToolbarBackgroundImage(bg_image_url);
            }
        } else {
            setDefaultToolBarBackGroundColor(false);
        }
    }

    //If bg_image_url is not null, get bg Image color
    private void extractColorFromBgImage(String bg_image_url) {
        if (bg_image_url != null) {
            checkAndShowBackgroundImage(bg_image_url);
        } else {
            showActionBarColor(Utils.getAttributeColor(this, R.attr.appColorPrimaryDark),
                    Utils.getAttributeColor(this, R.attr.appColorPrimary), Color.WHITE);
        }
    }

    /* This is to set the action for toolbar click */
    private void setPageTitleAction(final String homeUrl, final String homeMethod, final String homeJsondata) {
        if (Constants.TITLE_BAR_TO_HOME_NAVIGATION && toolbar != null && homeUrl != null) {
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the toolbar does nothing when the current URL is already the home
                    // URL.
                    if (!currentUrl.equals(homeUrl)) {
                        goToBusinessHome(homeUrl, homeMethod, homeJsondata);
                    }
                }
            });
        }
    }

    private void goToBusinessHome(String homeUrl, String homeMethod, String homeJsondata) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            checkAndRemoveNotificationGroupFragment();
            checkAndRemoveNoResultFoundFragment();
            // Walks back while more than one entry remains, and stops at the dashboard or the home
            // URL. For example, at level 3 on URL X, popping restores level 2's URL Y, and the
            // loop ends if Y is the home URL.
            while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                if (currentUrl != null && !currentUrl.equals(Constants.DASHBOARD_URL) && !currentUrl.equals(homeUrl)) {
                    checkAndRemoveNotificationGroupFragment();
                    checkAndRemoveNoResultFoundFragment();
                    currentLevel--;
                    currentUrl = url.get(currentLevel);
                    currentMethod = method.get(currentLevel);
                    currentJsonData = jsonData.get(currentLevel);
                    // The immediate pop is needed so the back stack count checked by the loop
                    // reflects this pop. Each pop steps currentLevel down one and restores that
                    // level's url, method and body.
                    getSupportFragmentManager().popBackStackImmediate();
                } else {
                    break;
                }
            }
            checkAndRemoveNotificationGroupFragment();
            checkAndRemoveNoResultFoundFragment();
            // An empty stack means nothing is left to show, so the home data is fetched again.
            // Otherwise the fragment is only redisplayed when the walk stopped on the home URL.
            if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                showCurrentFragmentData();
                refresh(homeUrl, homeMethod, homeJsondata, false, false);
            } else {
                if (currentUrl.equals(homeUrl)) {
                    showCurrentFragmentData();
                }
            }
            checkAndShowProgressBarOnTopBar();
            setPageTitle(levelTitle.get(currentLevel));
            setPageSubtitle(levelSubitle.get(currentLevel));
        } else {
            // At most one fragment is in the back stack
            getSupportFragmentManager().popBackStack();
            refresh(homeUrl, homeMethod, homeJsondata, false, false);
        }
    }

}
