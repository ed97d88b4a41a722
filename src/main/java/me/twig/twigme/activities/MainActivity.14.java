package me.twig.twigme.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;
import com.google.gson.Gson;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import me.twig.collapsibleToolbar.HeaderView;
import me.twig.fam.FloatingActionsMenu;
import me.twig.twigme.R;
import me.twig.twigme.adapters.ContextSpinnerAdapter;
import me.twig.twigme.adapters.CustomThemePagerAdapter;
import me.twig.twigme.api.Constants;
import me.twig.twigme.fragments.CalendarFragment;
import me.twig.twigme.fragments.CardFragment;
import me.twig.twigme.fragments.CardsChatFragment;
import me.twig.twigme.fragments.CardsGridFragment;
import me.twig.twigme.fragments.CardsListFragment;
import me.twig.twigme.fragments.CardsPagerFragment;
import me.twig.twigme.fragments.CustomizeCardsListFragment;
import me.twig.twigme.fragments.NoResultsFoundFragment;
import me.twig.twigme.fragments.TableReportPagerFragment;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.ContextModel;
import me.twig.twigme.models.NativeActionDataModel;
import me.twig.twigme.providers.ToolBarThemeDataSource;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the app's page fragments under a collapsing toolbar and applies server-supplied theming to
 * it: colours, background images, a rotating theme pager, a context spinner, floating-menu and
 * bottom-bar data, and home-screen shortcuts.
 */
public class MainActivity extends BaseActivity implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

    /**
     * Static, so every MainActivity instance shares one level counter. The per-level maps below
     * are keyed by this level number.
     */
    private static int currentLevel;
    private ToolBarThemeDataSource[] toolBarTheme;
    private AutoScrollViewPager pager_theme;
    private InkPageIndicator inkPageIndicator;
    private Spinner spinner_context;
    HeaderView toolbarHeaderView;
    HeaderView floatHeaderView;
    Activity thisActivity;
    private CollapsingToolbarLayout collapsing_toolbar_layout;
    private ImageView img_toolbar_logo;
    AppBarLayout appBarLayout;
    private Target toolbarBackgroundImageTarget;
    private Target backgroundImageTarget;
    Toolbar toolbar;
    private LinearLayout lay_context;
    EditText searchEt;
    List<ContextModel> contextUserList = new ArrayList<>();
    public HashMap<String, String> current_context_data = new HashMap<>();
    private ContextSpinnerAdapter adapterSpinner;
    private boolean contextIsLoaded = false;
    public HashMap<String, String> current_floating_button_data = new HashMap<>();
    public HashMap<String, String> current_bottom_bar_data = new HashMap<>();

    private HashMap<Integer, String> url = new HashMap<>();
    private HashMap<Integer, String> method = new HashMap<>();
    private HashMap<Integer, String> jsonData = new HashMap<>();
    private HashMap<Integer, String> levelTitle = new HashMap<>();
    private HashMap<Integer, Boolean> refreshLevel = new HashMap<>();
    private boolean isHideToolbarView = true;
    private boolean toolBarExpandLock = Constants.TOOL_BAR_EXPAND_LOCK;

    public void setRefreshPreviousLevels(boolean refresh) {
        // Marks levels currentLevel down to 1. Level 0 is never touched, and nothing is marked
        // when currentLevel is 0 or less.
        for (int i = currentLevel; i > 0; i--) {
            refreshLevel.put(i, refresh);
        }
    }

    public void cancelCustomizeCardsAction(View view) {
        onBackPressed();
    }

    public void customizeCardsAction(View view) {
        CustomizeCardsListFragment fragment = (CustomizeCardsListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment);
        fragment.customizeCardsOrder();
    }

    public void printPageInfo() {
        // Stops at level 2, so level 1 is never logged.
        for (int i = currentLevel; i > 1; i--) {
            Log.e("TwigMe", "Current level:" + i);
            Log.e("TwigMe", "Current Url:" + url.get(i) + ", method:" + method.get(i) + ", jsonData:" + jsonData.get(i));
            Log.e("TwigMe", "Title:" + levelTitle.get(i));
            Log.e("TwigMe", "Refresh:" + refreshLevel.get(i));
        }
    }

    /**
     * The toolbar image is shown only when the expand lock is off. The cache key is just the last
     * path segment of the URL, so two URLs ending in the same file name share one cached file.
     */
    private void checkAndShowToolbarBackgroundImage(String backgroundImg) {
        if(!toolBarExpandLock) {
            String filename = FilenameUtils.getName(backgroundImg);
            final File sdCardRoot = Environment.getExternalStorageDirectory();
            String packageName = getPackageName();
            final String dir = sdCardRoot.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + "files" + File.separator + "images" + File.separator + "BusinessToolbarBackgroundImageTemp";

            File drawableFile = new File(dir, filename);
            if (drawableFile.exists()) {
                Uri imageUri = Uri.fromFile(new File(drawableFile.getAbsolutePath()));
                Picasso.with(thisActivity).load(imageUri).into(toolbarBackgroundImageTarget);
            } else {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    new DownloadImageForCache(thisActivity).execute(backgroundImg, dir, "ToolbarBackground");
                } else {
                    Picasso.with(thisActivity).load(backgroundImg).into(toolbarBackgroundImageTarget);
                }
            }
        }
    }

    /**
     * This follows the same cache-then-download-then-direct-load order as the toolbar image, but
     * with its own directory and type tag, and with no expand-lock check.
     */
    private void checkAndShowBackgroundImage(String backgroundImg) {
        String filename = FilenameUtils.getName(backgroundImg);

        final File sdCardRoot = Environment.getExternalStorageDirectory();
        String packageName = getPackageName();
        final String dir = sdCardRoot.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator + "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp";

        final File drawableFile = new File(dir, filename);
        if (drawableFile.exists()) {
            Uri imageUri = Uri.fromFile(new File(drawableFile.getAbsolutePath()));
            Picasso.with(thisActivity).load(imageUri).into(backgroundImageTarget);
        } else {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                new DownloadImageForCache(thisActivity).execute(backgroundImg, dir, "BusinessBackground");
            } else {
                Picasso.with(thisActivity).load(backgroundImg).into(backgroundImageTarget);
            }
        }
    }

    /**
     * The three arguments are forwarded in the same order the cache checks use: source, target
     * directory, then type tag.
     */
    public void callDownLoadForCache(String fileName, String dir, String type) {
        new DownloadImageForCache(thisActivity).execute(fileName, dir, type);
    }

    /**
     * Only the collapsed title uses textColor. The expanded title and the header title and
     * subtitle are always white. The header views are looked up again on every call.
     */
    public void showActionBarColor(int primaryDarkColor, int scrimColor, int textColor) {
        collapsing_toolbar_layout.setContentScrimColor(scrimColor);
        collapsing_toolbar_layout.setCollapsedTitleTextColor(textColor);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarHeaderView = (HeaderView) toolbar.findViewById(R.id.toolbar_header_view);
        floatHeaderView = (HeaderView) findViewById(R.id.float_header_view);
        toolbarHeaderView.setTitleSubtitleColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= 21) {
            setStatusBarColor(primaryDarkColor);
        }
    }

    /**
     * Only list and grid fragments have a search/filter/sort bar here. Any other fragment ignores
     * the colour.
     */
    public void showSearchFilterSortBackgroundColor(int color) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof CardsListFragment) {
            ((CardsListFragment) f).setSearchFilterSortBackgroundColor(color);
        } else if (f instanceof CardsGridFragment) {
            ((CardsGridFragment) f).setSearchFilterSortBackgroundColor(color);
        }
    }

    public void showTabPagerBackgroundColor(int color) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof CardsPagerFragment) {
            ((CardsPagerFragment) f).setTabPagerBackgroundColor(color);
        }
        if (f instanceof TableReportPagerFragment) {
            ((TableReportPagerFragment) f).setTabPagerBackgroundColor(color);
        }
    }

    /**
     * On API 21+, setStatusBarColor only takes effect when the window draws system bar backgrounds
     * and the translucent-status flag is cleared, so both flags are set first.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = thisActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * The bitmap replaces the theme pager as the toolbar background. Auto-scroll is stopped so the
     * hidden pager no longer keeps paging.
     */
    public void setToolBarBackGroundColor(Bitmap color) {
        searchEt.setVisibility(View.GONE);
        img_toolbar_logo.setVisibility(View.GONE);
        pager_theme.stopAutoScroll();
        inkPageIndicator.setVisibility(View.GONE);
        pager_theme.setVisibility(View.GONE);
        Resources res = getResources();
        collapsing_toolbar_layout.setBackground(new BitmapDrawable(res, color));
    }

    private void showToolbarTheme() {
        searchEt.setVisibility(View.GONE);
        img_toolbar_logo.setVisibility(View.GONE);
        pager_theme.setVisibility(View.VISIBLE);
        inkPageIndicator.setVisibility(View.VISIBLE);

        CustomThemePagerAdapter adapterTheme = new CustomThemePagerAdapter(getApplicationContext(), toolBarTheme,
                this);

        pager_theme.setAdapter(adapterTheme);
        // Pages advance every 3000 ms. A duration factor of 5 makes each page slide five times
        // slower than the default, and touching the pager stops auto-scroll.
        pager_theme.setInterval(3000);
        pager_theme.startAutoScroll();
        pager_theme.setCurrentItem(0);
        pager_theme.setStopScrollWhenTouch(true);
        pager_theme.setScrollDurationFactor(5);
        pager_theme.setBorderAnimation(false);
        inkPageIndicator.setViewPager(pager_theme);
        // Showing the theme pager always expands the app bar.
        expandToolBar(true);
    }

    /**
     * When themes exist, both branches show the theme pager, so the argument only matters without
     * themes: false hides search and logo, and true shows them. In every case the background is
     * reset to appColorPrimary with white titles.
     */
    public void setDefaultToolBarBackGroundColor(boolean expandToolbar) {
        if (!expandToolbar) {
            if(toolBarTheme!=null && toolBarTheme.length>0) {
                showToolbarTheme();
            } else {
                searchEt.setVisibility(View.GONE);
                img_toolbar_logo.setVisibility(View.GONE);
                pager_theme.stopAutoScroll();
                inkPageIndicator.setVisibility(View.GONE);
                pager_theme.setVisibility(View.GONE);
            }
        } else {
            if(toolBarTheme!=null && toolBarTheme.length>0) {
                showToolbarTheme();
            } else {
                pager_theme.stopAutoScroll();
                inkPageIndicator.setVisibility(View.GONE);
                pager_theme.setVisibility(View.GONE);
                searchEt.setVisibility(View.VISIBLE);
                img_toolbar_logo.setVisibility(View.VISIBLE);
            }
        }

        collapsing_toolbar_layout.setBackgroundColor(Utils.getAttributeColor(this, R.attr.appColorPrimary));
        collapsing_toolbar_layout.setCollapsedTitleTextColor(Color.WHITE);
        collapsing_toolbar_layout.setExpandedTitleColor(Color.WHITE);
    }

    public void expandToolBar(boolean expand) {
        appBarLayout.setExpanded(expand);
    }

    private void setContextBar(String users) {
        try {
            JSONObject jsonObj = new JSONObject(users);
            if (jsonObj.has("users")) {
                JSONArray contextUserDataArray = jsonObj.getJSONArray("users");

                if (contextUserDataArray.length() != 0) {
                    int selectedItemPosition = 0;
                    // A fresh map replaces the old one, and it holds the raw users array as a JSON
                    // string.
                    current_context_data = new HashMap<>();
                    current_context_data.put("users", contextUserDataArray.toString());

                    if (isHideToolbarView)
                        setContextBarVisibility(true);
                    else
                        setContextBarVisibility(false);

                    contextUserList = new ArrayList<>();
                    String selected;
                    for (int i = 0; i < contextUserDataArray.length(); i++) {
                        selected = "false";
                        // Only the presence of the "selected" key moves the position, whatever its
                        // value is. When several entries carry the key, the last one wins. With
                        // none, the first entry stays selected.
                        if (contextUserDataArray.getJSONObject(i).has("selected")) {
                            selected = contextUserDataArray.getJSONObject(i).getString("selected");
                            selectedItemPosition = i;
                        }

                        // A missing "usertagid" or "usertagtitle" throws here and lands in the
                        // catch below, which hides the context bar.
                        contextUserList.add(new ContextModel(contextUserDataArray.getJSONObject(i).getString("usertagid"), contextUserDataArray.getJSONObject(i).getString("usertagtitle"), selected));
                    }

                    if (contextUserList.size() != 0) {
                        // Both the closed spinner and its dropdown rows use the same getView
                        // layout. Only the text colour differs: white for the shown selection and
                        // black in the dropdown list.
                        adapterSpinner = new ContextSpinnerAdapter(this, R.layout.spinner_context_rows, contextUserList) {
                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                TextView txtContext = (TextView) v.findViewById(R.id.usertagtitle);
                                txtContext.setTextColor(Color.BLACK);
                                return v;
                            }

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                TextView txtContext = (TextView) v.findViewById(R.id.usertagtitle);
                                txtContext.setTextColor(Color.WHITE);
                                return v;
                            }
                        };
                    } else {
                        adapterSpinner = null;
                    }

                    // The flag is cleared before the new adapter and selection are applied, so it
                    // reads false while the new list is installed.
                    contextIsLoaded = false;
                    spinner_context.setAdapter(adapterSpinner);
                    spinner_context.setSelection(selectedItemPosition);
                } else {
                    setContextBarVisibility(false);
                }
            } else {
                setContextBarVisibility(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            setContextBarVisibility(false);
        }
    }

    public void setContextBarVisibility(boolean visibility) {
        lay_context = (LinearLayout) floatHeaderView.findViewById(R.id.lay_context);
        lay_context.setVisibility(View.GONE);
    }

    /**
     * Returns null when no context users have been loaded.
     */
    public String getCurrentSelectedContextData() {
        String usertagid = null;
        if (contextUserList.size() > 0) {
            usertagid = ((ContextModel) spinner_context.getSelectedItem()).getUsertagid();
        }

        return usertagid;
    }

    /**
     * The map is replaced before parsing, so earlier floating-menu data is dropped even when this
     * data fails to parse. Two shapes are read: nested under data.floating_menu, or the same keys
     * at the top level. Values are stored as JSON strings, and an empty floating_buttons array is
     * not stored.
     */
    public void checkDataHasFAM(String data) {
        current_floating_button_data = new HashMap<>();

        try {
            JSONObject jsonObj = new JSONObject(data);
            JSONObject dataObj;
            // If "data" is present but is not an object, getJSONObject throws and the map stays
            // empty.
            if (jsonObj.has("data") && jsonObj.getJSONObject("data").has("floating_menu")) {
                JSONObject floatingMenuObj = jsonObj.getJSONObject("data").getJSONObject("floating_menu");
                if (floatingMenuObj.has("menu_button")) {
                    dataObj = floatingMenuObj.getJSONObject("menu_button");
                    current_floating_button_data.put("menu_button", dataObj.toString());
                }
                if (floatingMenuObj.has("floating_buttons")) {
                    JSONArray dataObjArray = floatingMenuObj.getJSONArray("floating_buttons");
                    if (dataObjArray.length() > 0) {
                        current_floating_button_data.put("floating_buttons", dataObjArray.toString());
                    }
                }
            } else {
                if (jsonObj.has("menu_button")) {
                    dataObj = jsonObj.getJSONObject("menu_button");
                    current_floating_button_data.put("menu_button", dataObj.toString());
                }
                if (jsonObj.has("floating_buttons")) {
                    JSONArray dataObjArray = jsonObj.getJSONArray("floating_buttons");
                    if (dataObjArray.length() > 0) {
                        current_floating_button_data.put("floating_buttons", dataObjArray.toString());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * As with the floating menu, earlier bottom-bar data is cleared first, and an empty or
     * unparsable bottom_bar leaves the map empty.
     */
    public void checkDataHasBottomBar(String data) {
        current_bottom_bar_data = new HashMap<>();

        try {
            JSONObject jsonObj = new JSONObject(data);
            JSONArray dataObjArray;
            if (jsonObj.has("bottom_bar")) {
                dataObjArray = jsonObj.getJSONArray("bottom_bar");
                if (dataObjArray.length() > 0) {
                    current_bottom_bar_data.put("bottom_bar", dataObjArray.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createShortcut(String iconPath, String name) {
        int iconWidth = 72;
        int iconHeight = 72;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int density = metrics.densityDpi;

        // Icon edge in pixels is 48 scaled by the density bucket: ldpi 0.75 gives 36, mdpi 48,
        // hdpi 72, xhdpi 96, xxhdpi 144, xxxhdpi 192. Any other bucket, such as tvdpi or 420 dpi,
        // falls back to 72.
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                iconWidth = 36;
                iconHeight = 36;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                iconWidth = 48;
                iconHeight = 48;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                iconWidth = 72;
                iconHeight = 72;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                iconWidth = 96;
                iconHeight = 96;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                iconWidth = 144;
                iconHeight = 144;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                iconWidth = 192;
                iconHeight = 192;
                break;
            default:
                iconWidth = 72;
                iconHeight = 72;
        }

        // name is a JSON object parsed into NativeActionDataModel, not the label itself. The
        // shortcut label comes from its name field, and the url, method and jsondata fields go
        // into the launch intent.
        NativeActionDataModel selectedPageInfo = null;
        if (name != null) {
            Gson gson = new Gson();
            selectedPageInfo = gson.fromJson(name, NativeActionDataModel.class);
        }

        // Remove an existing shortcut with the same name before installing the new one
        try {

            Intent shortcutIntent = new Intent(this, MainActivity.class);
            shortcutIntent.setAction(Intent.ACTION_MAIN);
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedPageInfo.name);
            intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            sendBroadcast(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The launch intent carries the chosen page's url, method and jsondata as extras on an
        // ACTION_MAIN intent for this activity.
        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcutIntent.putExtra("url", selectedPageInfo.url);
        shortcutIntent.putExtra("method", selectedPageInfo.method);
        shortcutIntent.putExtra("jsondata", selectedPageInfo.jsondata);

        final File file_ = new File(iconPath);
        String path = file_.getAbsolutePath();

        Bitmap bp_ = BitmapFactory.decodeFile(path);
        Bitmap resizedBitmap = Utils.getResizedBitmap(bp_, iconWidth, iconHeight);
        // The cast applies to density before the multiply, so fractional densities are truncated.
        // For example, density 1.5 gives 1 * 5 = 5 px and density 2.625 gives 2 * 5 = 10 px, while
        // 3.0 gives 15 px.
        int r_ = (int) getResources().getDisplayMetrics().density * 5;
        Bitmap roundedBitmap = Utils.getRoundedCornerBitmap(resizedBitmap, r_);
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, selectedPageInfo.name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, roundedBitmap);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);

        Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.shortcutCreated));
    }

    /**
     * Returns null when the shown fragment is none of these types.
     */
    public String getCurrentFragmentBackgroundUrl() {
        String bgImgUrl = null;
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (f instanceof CardsListFragment) {
            bgImgUrl = ((CardsListFragment) f).bgImgUrl;
        } else if (f instanceof CardsGridFragment) {
            bgImgUrl = ((CardsGridFragment) f).bgImgUrl;
        } else if (f instanceof CardsChatFragment) {
            bgImgUrl = ((CardsChatFragment) f).bgImgUrl;
        } else if (f instanceof CalendarFragment) {
            bgImgUrl = ((CalendarFragment) f).bgImgUrl;
        } else if (f instanceof CardFragment) {
            bgImgUrl = ((CardFragment) f).bgImgUrl;
        } else if (f instanceof CustomizeCardsListFragment) {
            bgImgUrl = ((CustomizeCardsListFragment) f).bgImgUrl;
        } else if (f instanceof NoResultsFoundFragment) {
            bgImgUrl = ((NoResultsFoundFragment) f).bgImgUrl;
        }
        // The table pager is checked outside the else-if chain, independently of the types above.
        if (f instanceof TableReportPagerFragment) {
            bgImgUrl = ((TableReportPagerFragment) f).bgImgUrl;
        }

        return bgImgUrl;
    }

}
