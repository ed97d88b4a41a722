/*
 * Reads a form's JSON from the launching intent, asks for the form title and its flags, then shows
 * every form element as a draggable card row and posts the finished JSON to the intent's URL. Each
 * element gets a number from elementIndex, and that number serves three purposes at once: it is
 * the row view's tag, the key under which the elements map keeps its ElementID, and the slot in
 * the sparse jsonArrayElements array. Because of this, the view, the id and the JSON stay linked
 * without any list ever shifting. New elements start in a bottom grid dialog whose items open
 * dialog fragments. Each fragment's listener calls the matching add...InputWidget method, which
 * writes the JSON slot and draws the row; an edit button calls the same method again to rebuild
 * that row in place. On save, the order of the rows on screen decides each element's SequenceNo,
 * slots emptied by deletes drop out, and the list is nested under one section object in the
 * request body.
 */
package me.twig.twigme.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.GridHolder;
import com.orhanobut.dialogplus.Holder;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.twig.dragLinearLayout.DragLinearLayout;
import me.twig.fam.FloatingActionsMenu;
import me.twig.form.dialogfragments.AutoSearchDialogFragment;
import me.twig.form.dialogfragments.CheckBoxDialogFragment;
import me.twig.form.dialogfragments.DatePickerDialogFragment;
import me.twig.form.dialogfragments.EditTextDialogFragment;
import me.twig.form.dialogfragments.LabelDialogFragment;
import me.twig.form.dialogfragments.LocationCaptureFragment;
import me.twig.form.dialogfragments.ProgressBarDialogFragment;
import me.twig.form.dialogfragments.RadioGroupDialogFragment;
import me.twig.form.dialogfragments.RatingBarDialogFragment;
import me.twig.form.dialogfragments.SpinnerAdminsDialogFragment;
import me.twig.form.dialogfragments.SpinnerDialogFragment;
import me.twig.form.dialogfragments.TimePickerDialogFragment;
import me.twig.form.dialogfragments.UploadDialogFragment;
import me.twig.twigme.R;
import me.twig.twigme.adapters.CustomDialogAdapter;
import me.twig.twigme.adapters.FormDataSourceFieldsSpinnerAdapter;
import me.twig.twigme.adapters.FormDataSourceSpinnerAdapter;
import me.twig.twigme.api.TwigmeAPI;
import me.twig.twigme.helpers.CustomProgressSlider;
import me.twig.twigme.logger.Log;
import me.twig.twigme.models.CustomDialogModel;
import me.twig.twigme.models.FormDataSourceFieldModel;
import me.twig.twigme.models.FormDataSourceModel;
import me.twig.twigme.util.Utils;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFormActivity extends BaseActivity {

    private final static String TAG = "TwigMe";

    /**
     * Next free element number. It is only ever incremented. Rows, the section header and dialog
     * openings all take numbers from it, so numbers are never reused and gaps are normal. For a
     * new form: the section row takes tag 0, the section JSON takes SequenceNo 1, and the first
     * added element gets 2.
     */
    int elementIndex = 0;
    /**
     * URL and HTTP method for the save request, and the form JSON text taken from the intent.
     * saveForm sends jsonObject, so actionData is only used to seed jsonObject in initParams and
     * to be kept across state saves.
     */
    String actionUrl, actionMethod, actionData;
    /**
     * True when the intent opens an existing form. In that case editSectionTitle prefills its
     * dialog and initElements rebuilds the rows from the JSON. This is separate from the isEdit
     * parameter of the add methods, which means "rebuild a row that already exists".
     */
    boolean isEdit;
    /**
     * The whole form document. It is the body of the save request; saveForm replaces its Elements
     * and editSectionTitle writes FormTitle, FormDescription and MetaData into it.
     */
    JSONObject jsonObject;
    /**
     * The single section that wraps all elements on save: ElementType SECTION, its SequenceNo, the
     * form title as FieldLabel, and, once saveForm runs, the ordered Elements list.
     */
    JSONObject sectionJsonObject = null;
    /**
     * Save action and progress indicator in the toolbar menu. saveForm hides the first and shows
     * the second while a request is in flight; a failure swaps them back.
     */
    MenuItem miActionProgressItem;
    MenuItem miActionSaveItem;
    /**
     * Sparse array of element JSON, where slot n holds the element whose row is tagged n.
     * JSONArray.put(n, x) pads any gap with nulls, and a delete stores null. Every reader must
     * therefore check isNull before use.
     */
    JSONArray jsonArrayElements;
    /**
     * Holds the single section in slot 0; saveForm overwrites that slot so repeated saves never
     * add a second section.
     */
    JSONArray jsonArraySections;
    /**
     * MetaData of the first section of the incoming form. New elements get it as their default
     * metadata, and getMataData falls back to it when an element has none of its own.
     */
    JSONObject rootMetadata;
    /**
     * Maps each live element number to its ElementID. Adding a new element refuses any id already
     * present among the values.
     */
    HashMap<Integer, String> elements = new HashMap<>();
    Activity thisActivity;
    ScrollView scrollVieFormElements;
    /**
     * Container of the section row and all element rows, in display order. saveForm reads that
     * order back through each child's Integer tag.
     */
    DragLinearLayout formElementsLayout;
    /**
     * Kept in a field because Picasso holds Target objects only weakly. A target stored nowhere
     * else could be collected before the bitmap arrives.
     */
    Target backgroundImageTarget;
    /**
     * The thirteen entries of the add-element grid, built once by generateCustomDialog and shown
     * each time the floating menu is used.
     */
    ArrayList<CustomDialogModel> defaultCustomDialogModels;
    /**
     * Form-level MetaData holding the acknowledgement, click-through and disableBack flags.
     * editSectionTitle reads and writes it and puts it back into jsonObject.
     */
    JSONObject formRootMetaData;
    /**
     * When present, saveForm appends it to the URL as a users query parameter wrapped in
     * {"selected": ...}.
     */
    String curr_context_Usertagid;
    /**
     * The DataSource entry, as JSON text, that is passed to the auto search widget. initElements
     * and handleOnItemClick reset it and refill it from jsonObject's DataSource array.
     */
    String autoCompleteDataSource;
    /**
     * Set by every successful add or edit and by the title dialog's OK button; onBackPressed reads
     * it to decide whether to ask about unsaved changes.
     */
    private boolean didSomeChangesInForm = false;
    private HashMap<Integer, JSONObject> autoCompleteTextViewMapping = new HashMap<>();
    private boolean isTyping = false;
    private JSONObject jsonObjectAutoSearch = null;
    /**
     * Background image URL from the intent. When it is null, no image is loaded and the bars keep
     * the theme colors.
     */
    String backGroundImage;
    /**
     * The add-element grid dialog currently on screen, or null. showCompleteDialog dismisses any
     * showing one before creating the next, so at most one is shown.
     */
    private DialogPlus customDialog;
    /**
     * Position of the row last taken out by removeElementFromLayoutAt, or -1 when there was none.
     */
    private int removedRowPosition = -1;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only these values go into the bundle, with JSON as text since a Bundle holds no JSON
        // type. The row views, the elements map and formRootMetaData are not saved; the manifest
        // lets a rotation keep this screen, so they survive it.
        outState.putInt("elementIndex", elementIndex);
        outState.putString("actionUrl", actionUrl);
        outState.putString("actionMethod", actionMethod);
        outState.putString("actionData", actionData);
        outState.putBoolean("isEdit", isEdit);
        outState.putString("jsonObject", jsonObject.toString());
        outState.putString("sectionJsonObject", sectionJsonObject.toString());
        outState.putString("jsonArrayElements", jsonArrayElements.toString());
        outState.putString("jsonArraySections", jsonArraySections.toString());

        super.onSaveInstanceState(outState);
    }

    /**
     * Android calls this after onCreate, so the values restored here overwrite the ones initParams
     * set from the intent. A key missing from the bundle gives 0, false or null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        elementIndex = savedInstanceState.getInt("elementIndex");
        actionUrl = savedInstanceState.getString("actionUrl");
        actionMethod = savedInstanceState.getString("actionMethod");
        actionData = savedInstanceState.getString("actionData");
        isEdit = savedInstanceState.getBoolean("isEdit");

        // Each JSON text is parsed only when present. A JSONException in one parse skips all the
        // parses after it, which keep the values from initParams.
        try {
            String jsonObjectString = savedInstanceState.getString("jsonObject");
            if (jsonObjectString != null)
                jsonObject = new JSONObject(jsonObjectString);

            String sectionJsonObjectString = savedInstanceState.getString("sectionJsonObject");
            if (sectionJsonObjectString != null)
                sectionJsonObject = new JSONObject(sectionJsonObjectString);

            String jsonArrayElementsString = savedInstanceState.getString("jsonArrayElements");
            if (jsonArrayElementsString != null)
                jsonArrayElements = new JSONArray(jsonArrayElementsString);

            String jsonArraySectionsString = savedInstanceState.getString("jsonArraySections");
            if (jsonArraySectionsString != null)
                jsonArraySections = new JSONArray(jsonArraySectionsString);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order of calls matters: initParams fills the JSON fields that the toolbar setup, the
     * title dialog and the grid models rely on. Rows appear only after the title dialog's OK
     * button calls initElements.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_from);

        // Kept so that anonymous listeners and dialogs can use the activity as their context.
        thisActivity = this;

        // The floating actions menu is made visible here; its listeners are attached near the end
        // of onCreate.
        FloatingActionsMenu leftLabels = (FloatingActionsMenu) findViewById(R.id.fam);
        if (leftLabels != null) {
            leftLabels.setVisibility(View.VISIBLE);
        }

        scrollVieFormElements = (ScrollView) findViewById(R.id.scrollVieFormElements);
        formElementsLayout = (DragLinearLayout) findViewById(R.id.form_elements_container);

        // Must run first: editSectionTitle reads jsonObject, formRootMetaData and isEdit, which
        // are set here.
        initParams();
        initToolbar();

        // Opens the non-cancelable title dialog at once; nothing else is drawn into the rows
        // container until its OK button succeeds.
        editSectionTitle();

        // Builds the grid models before any menu listener can call showCustomDialog with them.
        generateCustomDialog();

        formElementsLayout.setContainerScrollView(scrollVieFormElements);

        // listener for swapped views while dragging
        formElementsLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
            // No bookkeeping happens on a swap. saveForm reads the final order from the children's
            // tags, so the JSON slots never have to move.
            @Override
            public void onSwap(View firstView, int firstPosition,
                               View secondView, int secondPosition) {

            }
            public JSONArray RemoveJSONArrayElement(JSONArray jarray, int pos) {
                JSONArray Njarray = new JSONArray();
                try {
                    for (int i = 0; i < jarray.length(); i++) {
                        if (!jarray.isNull(i)) {
                            if (i != pos) {
                                Njarray.put(jarray.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return Njarray;
            }
        });

        // background image target
        backgroundImageTarget = new Target() {
            // Receives the background bitmap and derives the bar colors from it. The palette is
            // generated off the main thread and reported to the listener below.
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // At most 24 colors are gathered from the bitmap. The swatch checks below take the
                // first present one in this order: dark vibrant, vibrant, light vibrant, muted,
                // dark muted, light muted.
                Palette.from(bitmap).maximumColorCount(24).generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {

                        // -1 marks "no swatch found". As an int, -1 is also opaque white
                        // (0xFFFFFFFF), so a swatch whose color is exactly white takes the theme
                        // branch below.
                        int primaryColor = -1, titleTextColor = -1;

                        // try dark vibrant Color
                        if (palette.getDarkVibrantSwatch() != null) {
                            primaryColor = palette.getDarkVibrantSwatch().getRgb();
                            titleTextColor = palette.getDarkVibrantSwatch().getTitleTextColor();

                            // try vibrant Color
                        } else if (palette.getVibrantSwatch() != null) {
                            primaryColor = palette.getVibrantSwatch().getRgb();
                            titleTextColor = palette.getVibrantSwatch().getTitleTextColor();

                            // try light vibrant Color
                        } else if (palette.getLightVibrantSwatch() != null) {
                            primaryColor = palette.getLightVibrantSwatch().getRgb();
                            titleTextColor = palette.getLightVibrantSwatch().getTitleTextColor();

                            // try muted Color
                        } else if (palette.getMutedSwatch() != null) {
                            primaryColor = palette.getMutedSwatch().getRgb();
                            titleTextColor = palette.getMutedSwatch().getTitleTextColor();

                            // try mutted dark Color
                        } else if (palette.getDarkMutedSwatch() != null) {
                            primaryColor = palette.getDarkMutedSwatch().getRgb();
                            titleTextColor = palette.getDarkMutedSwatch().getTitleTextColor();

                            // try mutted light Color
                        } else if (palette.getLightMutedSwatch() != null) {
                            primaryColor = palette.getLightMutedSwatch().getRgb();
                            titleTextColor = palette.getLightMutedSwatch().getTitleTextColor();

                            // by default
                        } else {
                            primaryColor = -1;
                            titleTextColor = -1;
                        }

                        // A swatch was found: the bars use shades of it and its title text color.
                        // Otherwise the theme's primary colors are used with title color -1, which
                        // is white.
                        if (primaryColor != -1) {

                            // The 0.6 variant becomes the status bar color and the 0.8 variant the
                            // toolbar color, as passed to showActionBarColor.
                            int primaryDarkColor = Utils.makeColorDarkLight(primaryColor, 0.6f);
                            int primaryLightColor = Utils.makeColorDarkLight(primaryColor, 0.8f);

                            showActionBarColor(primaryDarkColor, primaryLightColor, titleTextColor);
                        } else {
                            // The theme branch: status bar from appColorPrimaryDark, toolbar from
                            // appColorPrimary, title in white.
                            showActionBarColor(
                                    Utils.getAttributeColor(CreateFormActivity.this, R.attr.appColorPrimaryDark),
                                    Utils.getAttributeColor(CreateFormActivity.this, R.attr.appColorPrimary),
                                    -1
                            );
                        }
                    }
                });
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // A failed load is only logged; the bars keep the colors initToolbar gave them.
                Log.e(TAG, "In create form background image not loaded");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        // Runs only when the intent carried background_url. The target above must already be
        // assigned, since both loads deliver into it.
        if (backGroundImage != null) {
            checkAndShowBackgroundImage(backGroundImage);
            Picasso.with(getApplicationContext()).load(backGroundImage).into(backgroundImageTarget);
        }

        // Opening and closing the floating menu both bring up the add-element grid, so each tap on
        // the menu shows it.
        FloatingActionsMenu multipleActions = (FloatingActionsMenu) findViewById(R.id.fam);
        multipleActions.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                showCustomDialog(defaultCustomDialogModels);
            }

            @Override
            public void onMenuCollapsed() {
                showCustomDialog(defaultCustomDialogModels);
            }
        });

        // Taps on the view with id fam inside the menu also show the grid.
        multipleActions.findViewById(R.id.fam).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCustomDialog(defaultCustomDialogModels);
            }
        });
    }

    /**
     * Copies the intent extras into fields and parses the form JSON. If the jsondata bytes cannot
     * be turned into text, a toast is shown and the method returns, leaving isEdit, the JSON
     * fields and the background URL unset.
     */
    private void initParams() {
        Intent intent = getIntent();

        actionUrl = intent.getStringExtra("url");
        actionMethod = intent.getStringExtra("method");

        try {
            // The jsondata extra is a byte array, turned into the JSON text by Utils.ungzip. A
            // missing extra or any failure of that call lands in the catch.
            actionData = Utils.ungzip(getIntent().getExtras().getByteArray("jsondata"));
        } catch (Exception e) {
            e.printStackTrace();
            Utils.showToast(thisActivity,null);
            return;
        }

        // edit defaults to false when absent, so a launch without it opens the create flow.
        isEdit = intent.getBooleanExtra("edit", false);
        curr_context_Usertagid = intent.getStringExtra("CONTEXT_DATA_Usertagid");
        backGroundImage = getIntent().getStringExtra("background_url");

        try {

            // Fresh, empty section, element and section holders are created for both new and
            // edited forms; edited rows are refilled later by initElements.
            jsonObject = new JSONObject(actionData);
            sectionJsonObject = new JSONObject();

            jsonArrayElements = new JSONArray();
            jsonArraySections = new JSONArray();

            // A MetaData value stored as JSON null reads back through getString as the text
            // "null". That case, like a missing key, gives an empty formRootMetaData. A MetaData
            // that is some other non-object value makes getJSONObject throw, and the catch leaves
            // formRootMetaData unset.
            if (jsonObject.has("MetaData") && jsonObject.getString("MetaData") != null && !jsonObject.getString("MetaData").equalsIgnoreCase("NULL")) {
                formRootMetaData = jsonObject.getJSONObject("MetaData");
            } else {
                formRootMetaData = new JSONObject();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the generic "create new form" title in white. The title dialog later replaces the text
     * with the form title, and the palette may change the colors.
     */
    private void initToolbar() {

        // set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.createNewForm));
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // set title color
        if (toolbar != null)
            toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));

    }

    /**
     * Prefers a local copy of the background image over the network. The copy is looked up by the
     * URL's file name in a fixed folder under the app's directory on external storage.
     */
    private void checkAndShowBackgroundImage(String backgroundImage) {

        // getName keeps only the text after the last path separator. For example, a URL ending in
        // /bg/hero.jpg gives hero.jpg.
        String imageFileName = FilenameUtils.getName(backgroundImage);
        File externalFilesDir = Environment.getExternalStorageDirectory();

        String packageName = getPackageName();

        // Resolves to <external
        // storage>/Android/data/<package>/files/images/BusinessBackgroundImageTemp.
        String folderPath = externalFilesDir.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName + File.separator +
                "files" + File.separator + "images" + File.separator + "BusinessBackgroundImageTemp";

        File imageFile = new File(folderPath, imageFileName);

        // If the file exists, Picasso reads it through a file Uri; otherwise it loads the URL
        // itself. Either way the bitmap reaches backgroundImageTarget.
        if (imageFile.exists()) {
            Uri imageUri = Uri.fromFile(new File(imageFile.getAbsolutePath()));
            Picasso.with(thisActivity).load(imageUri).into(backgroundImageTarget);
        } else {
            Picasso.with(thisActivity).load(backgroundImage).into(backgroundImageTarget);
        }
    }

    /**
     * Colors the toolbar background, title and subtitle. The status bar is colored only on
     * Lollipop and later, where the window API for it exists.
     */
    public void showActionBarColor(int statusBarColor, int actionBarColor, int titleTextColor) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(actionBarColor);
        toolbar.setTitleTextColor(titleTextColor);
        toolbar.setSubtitleTextColor(titleTextColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Android only paints a custom status bar color when the window draws the system bar
     * backgrounds and is not in translucent-status mode, which the two flag calls ensure.
     */
    public void setStatusBarColor(int statusBarColor) {
        Window window = thisActivity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(statusBarColor);
        }
    }

    /**
     * Shows the form details dialog: title, description and three metadata flags. Cancel finishes
     * the screen. OK validates the title, adds the section header, loads existing elements and
     * stores the answers in jsonObject and formRootMetaData.
     */
    protected void editSectionTitle() {
        View dialogView = View.inflate(this, R.layout.form_title_attributes_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
        builder.setView(dialogView);

        final EditText title = (EditText) dialogView.findViewById(R.id.title_edit_text);
        // Both text fields accept several lines, but IME_FLAG_NO_ENTER_ACTION keeps the enter key
        // from acting as a submit action.
        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        title.setSingleLine(false);
        title.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        final TextView titleError = (TextView) dialogView.findViewById(R.id.title_error);

        final EditText subtitle = (EditText) dialogView.findViewById(R.id.subtitle_edit_text);
        subtitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        subtitle.setSingleLine(false);
        subtitle.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

        // Shows the error as soon as the title is empty and hides it otherwise. The check uses the
        // untrimmed length, so a title of only spaces hides the error here while OK still rejects
        // it.
        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (title.getText().toString().length() <= 0) {
                    titleError.setVisibility(View.VISIBLE);
                } else {
                    titleError.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // These checkboxes map to the ClickThroughForSubmission, IsFormAcknowledgementAllowed and
        // disableBack keys of formRootMetaData.
        final CheckBox chkFormCardClickToOpenInteraction = (CheckBox) dialogView.findViewById(R.id.chkFormCardClickToOpenInteraction);
        final CheckBox chkIsAcknowledge = (CheckBox) dialogView.findViewById(R.id.chkIsAcknowledge);
        final CheckBox chkFormSubmissionBackDisable = (CheckBox) dialogView.findViewById(R.id.chkFormSubmissionBackDisable);

        final LinearLayout layAckMessage = (LinearLayout) dialogView.findViewById(R.id.layAckMessage);

        final EditText form_ack_edit_text = (EditText) dialogView.findViewById(R.id.form_ack_edit_text);
        form_ack_edit_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);


        // Shows the acknowledgement message field only while acknowledgement is checked, and moves
        // focus to it so typing can start at once.
        chkIsAcknowledge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox)v).isChecked()) {
                    layAckMessage.setVisibility(View.VISIBLE);

                    form_ack_edit_text.requestFocus();
                } else{
                    layAckMessage.setVisibility(View.GONE);
                }

            }
        });

        // Prefills from the existing form. getString throws when FormTitle is missing, and then
        // the catch skips every prefill after it, including the checkboxes.
        if (isEdit) {
            try {
                String sectionTitle = jsonObject.getString("FormTitle");
                if (sectionTitle != null) {
                    title.setText(sectionTitle);
                } else {
                    title.setText(null);
                }

                // A missing or JSON-null description leaves the subtitle field empty.
                if (jsonObject.has("FormDescription") && !jsonObject.isNull("FormDescription")) {
                    String sectionSubtitle = jsonObject.getString("FormDescription");
                    if (sectionSubtitle != null) {
                        subtitle.setText(sectionSubtitle);
                    } else {
                        subtitle.setText(null);
                    }
                }

                //--------------------------------------------------------------


                if (formRootMetaData.has("IsFormAcknowledgementAllowed") && !formRootMetaData.isNull("IsFormAcknowledgementAllowed") && formRootMetaData.getBoolean("IsFormAcknowledgementAllowed")) {
                    // Acknowledgement is on only when the flag is present, not null and true. The
                    // message field is shown only when there is also a real message; the text
                    // "NULL" in any case counts as none.
                    chkIsAcknowledge.setChecked(true);

                    if (formRootMetaData.has("FormAcknowledgementMessage") && !formRootMetaData.isNull("FormAcknowledgementMessage") && !formRootMetaData.getString("FormAcknowledgementMessage").equalsIgnoreCase("NULL")) {

                        form_ack_edit_text.setText(formRootMetaData.getString("FormAcknowledgementMessage"));
                        layAckMessage.setVisibility(View.VISIBLE);
                    } else{
                        form_ack_edit_text.setText("");
                    }
                } else{
                    chkIsAcknowledge.setChecked(false);
                    form_ack_edit_text.setText("");
                }
                //--------------------------------------------------------------

                if (formRootMetaData.has("ClickThroughForSubmission") && !formRootMetaData.isNull("ClickThroughForSubmission") && formRootMetaData.getBoolean("ClickThroughForSubmission")) {

                    // Click-through is checked only when the key holds true; a missing or null key
                    // unchecks it.
                    chkFormCardClickToOpenInteraction.setChecked(true);
                } else{
                    chkFormCardClickToOpenInteraction.setChecked(false);
                }
                //--------------------------------------------------------------
                if (formRootMetaData.has("disableBack") && !formRootMetaData.isNull("disableBack") && formRootMetaData.getBoolean("disableBack")) {

                    // disableBack follows the same rule: present, not null and true, or else
                    // unchecked.
                    chkFormSubmissionBackDisable.setChecked(true);
                } else{
                    chkFormSubmissionBackDisable.setChecked(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The buttons get null listeners here and real ones in onShow. Listeners attached to the
        // buttons themselves do not close the dialog on their own, so OK can keep it open when the
        // title is invalid.
        builder.setCancelable(false)
                .setTitle(thisActivity.getResources().getString(R.string.enterFormDetails))
                .setNegativeButton(thisActivity.getResources().getString(R.string.cancel), null)
                .setPositiveButton(thisActivity.getResources().getString(R.string.ok), null);
        // Cancelable is false, so back and outside taps do nothing; only the two buttons can close
        // the dialog.
        final AlertDialog alertD = builder.create();
        // The buttons exist only once the dialog is shown, which is why the listeners are attached
        // here.
        alertD.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                //Cancel Button
                Button btnCancel = alertD.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnCancel.setOnClickListener(new View.OnClickListener() { // click listener for negative button = cancel button
                    @Override
                    public void onClick(View v) {
                        // Cancelling the form details closes the whole screen with refresh false.
                        alertD.dismiss();
                        Utils.hideKeyboard(thisActivity);
                        finishActivity(false);
                    }
                });

                //OK Button
                Button btnOK = alertD.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOK.setOnClickListener(new View.OnClickListener() { // click listener for positive button = ok button
                    @Override
                    public void onClick(View v) {

                        // The changes flag is set on every OK tap, even one that fails validation
                        // below.
                        setChangesInFormStatus(true);

                        String sectionTitle = title.getText().toString();

                        // Titles made only of whitespace are refused; the error is shown and the
                        // dialog stays open.
                        if (sectionTitle.trim().length() <= 0) {
                            titleError.setVisibility(View.VISIBLE);
                        } else {
                            Utils.hideKeyboard(thisActivity);

                            if (sectionTitle.length() > 0) {

                                // The section row is added before initElements so that it becomes
                                // child 0 and every element row comes after it.
                                addSectionInputWidget(sectionTitle);

                                // use the form title as toolbar title
                                if (getSupportActionBar() != null) {
                                    getSupportActionBar().setTitle(sectionTitle);
                                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                                }

                                try {

                                    // Replaces any earlier section object. saveForm later adds the
                                    // ordered Elements list to it.
                                    sectionJsonObject = new JSONObject();

                                    sectionJsonObject.put("ElementType", "SECTION");
                                    // The section row above took the current elementIndex as its
                                    // tag. This SequenceNo takes the next value, so for a new form
                                    // the tag is 0 and the SequenceNo is 1.
                                    sectionJsonObject.put("SequenceNo", elementIndex++);
                                    sectionJsonObject.put("FieldLabel", sectionTitle);

                                    // The title entered here replaces any FormTitle in jsonObject
                                    // before the rows are rebuilt.
                                    jsonObject.put("FormTitle", sectionTitle);
                                    // Loads the existing elements in edit mode, or only
                                    // rootMetadata for a new form. It runs inside the try, so a
                                    // JSONException from the puts above skips it.
                                    initElements();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The description is written only when non-empty. An empty field
                            // leaves any FormDescription already in jsonObject unchanged.
                            if (subtitle.getText().toString().length() > 0) {
                                try {
                                    jsonObject.put("FormDescription", subtitle.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }


                            // All three flags are rewritten on every OK, and the object is put
                            // back into jsonObject so the request carries the current answers.
                            try {
                                if (chkIsAcknowledge.isChecked()) {

                                    // The message is stored as typed. It may be an empty string
                                    // when the box is checked but left blank.
                                    formRootMetaData.put("IsFormAcknowledgementAllowed", true);
                                    formRootMetaData.put("FormAcknowledgementMessage", form_ack_edit_text.getText().toString());

                                } else {

                                    formRootMetaData.put("IsFormAcknowledgementAllowed", false);
                                    // JSONObject.NULL keeps the key in the output with a JSON null
                                    // value, unlike putting a Java null, which removes the key.
                                    formRootMetaData.put("FormAcknowledgementMessage", JSONObject.NULL);
                                }

                                formRootMetaData.put("ClickThroughForSubmission", chkFormCardClickToOpenInteraction.isChecked());

                                if (chkFormSubmissionBackDisable.isChecked()) {
                                    formRootMetaData.put("disableBack", true);
                                } else {
                                    formRootMetaData.put("disableBack", false);
                                }

                                // formRootMetaData may be the very object read from jsonObject in
                                // initParams; putting it again also covers the case where
                                // initParams created a new one.
                                jsonObject.put("MetaData", formRootMetaData);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Reached only after a valid title, so an invalid title keeps the
                            // dialog open.
                            alertD.dismiss();
                        }
                    }
                });
            }
        });
        // Asks for the keyboard to open together with the dialog, so the title can be typed at
        // once.
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertD.show();
    }

    /**
     * Initialize elements
     */
    private void initElements() {
        // The two option lists are reused for every element and cleared at the top of each pass;
        // the radio and spinner widgets copy them before keeping them.
        ArrayList<String> datas = new ArrayList<String>();
        ArrayList<String> listDataValues = new ArrayList<String>();

        // Cleared first, so a DataSource match left over from an earlier call cannot leak into
        // this load.
        autoCompleteDataSource = null;
        // In edit mode the layout is Elements[0].Elements, one section wrapping the element list,
        // which is the same shape saveForm produces.
        if (isEdit) {

            try {

                JSONArray sectionJson = jsonObject.getJSONArray("Elements");

                // The section's MetaData becomes rootMetadata, the fallback that getMataData
                // returns for elements with no metadata of their own.
                if ((sectionJson.getJSONObject(0)).has("MetaData")) {
                    rootMetadata = (sectionJson.getJSONObject(0)).getJSONObject("MetaData");
                }

                JSONArray secElements = sectionJson.getJSONObject(0).getJSONArray("Elements");

                // only overwritten by elements that define their own key
                String dataSourceKey = null;

                // Rows are added in array order, each taking the next elementIndex. Stored
                // SequenceNo values are ignored, so the on-screen order follows the array.
                for (int i = 0; i < secElements.length(); i++) {

                    datas.clear();
                    listDataValues.clear();

                    JSONObject temp = secElements.getJSONObject(i);

                    // ElementID, FieldLabel, Required, ElementType and LinkedTo are read with
                    // throwing getters. An element missing any of them ends the whole loop through
                    // the outer catch, and the later elements are not shown.
                    String elementId = temp.getString("ElementID");
                    String elementLabel = temp.getString("FieldLabel");
                    // Required is compared as an int, so 1 means required and any other number
                    // does not.
                    boolean required = temp.getInt("Required") == 1;
                    // UseForLeadershipBoard is optional and counts as 0 when absent.
                    boolean useForLeadershipBoard = (temp.has("UseForLeadershipBoard")? temp.getInt("UseForLeadershipBoard") : 0) == 1;
                    String elementCategory = temp.getString("ElementType");
                    String linkedTo = temp.getString("LinkedTo");
                    String attributes = null;

                    // Attributes and DefaultValue stay null when absent or when they read back as
                    // the text "null", which is what a JSON null gives through getString.
                    if (temp.has("Attributes") && temp.getString("Attributes") != null && !temp.getString("Attributes").equals("null")) {
                        attributes = temp.getString("Attributes");
                    }

                    String defaultValue = null;
                    if (temp.has("DefaultValue") && temp.getString("DefaultValue") != null && !temp.getString("DefaultValue").equals("null")) {
                        defaultValue = temp.getString("DefaultValue");
                    }

                    String metadata = null;
                    String column = null;
                    boolean useThisToSendNotification = false;
                    boolean showAsProgress = false;

                    // The metadata text is kept whole for the widget. The named flags are also
                    // picked out of it; getJSONObject throws if MetaData is not an object.
                    if (temp.has("MetaData")) {
                        metadata = temp.getString("MetaData");
                        if (metadata != null && !metadata.equals("null")) {
                            // Column and UseThisToSendNotification are used only by auto search
                            // rows; ShowAsProgress decides how EDIT_TEXT rows are drawn.
                            column = temp.getJSONObject("MetaData").has("Column") ? temp.getJSONObject("MetaData").getString("Column") : null;
                            useThisToSendNotification = temp.getJSONObject("MetaData").has("UseThisToSendNotification") ? temp.getJSONObject("MetaData").getBoolean("UseThisToSendNotification") : false;
                            if (temp.getJSONObject("MetaData").has("DataSourceKey")) {
                                dataSourceKey = temp.getJSONObject("MetaData").getString("DataSourceKey");
                            }
                            showAsProgress = temp.getJSONObject("MetaData").has("ShowAsProgress") ? temp.getJSONObject("MetaData").getBoolean("ShowAsProgress") : false;
                        }
                    }

                    // Text of TempAdminDataSource.ElementDataSource, passed on to admin list rows.
                    // It is looked up again for every element, and any failure is logged and
                    // leaves it null.
                    String jsonData = null ;
                    try {
                        if (this.jsonObject.has("TempAdminDataSource")) {
                            JSONObject tempAdminDataSource = this.jsonObject.getJSONObject("TempAdminDataSource");

                            if (tempAdminDataSource.has("ElementDataSource")) {
                                jsonData = tempAdminDataSource.getJSONObject("ElementDataSource").toString();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Takes the first DataSource entry whose ElementType equals this element's
                    // type. A later element of a type with no entry keeps the earlier value,
                    // because the field is only reset once, before the loop.
                    if (this.jsonObject.has("DataSource")) {
                        JSONArray dataSourceJsonArray = this.jsonObject.getJSONArray("DataSource");
                        for (int j = 0; j < dataSourceJsonArray.length(); j++) {
                            JSONObject dataSourceSingleObject = dataSourceJsonArray.getJSONObject(j);
                            if (dataSourceSingleObject.get("ElementType").toString().equals(elementCategory)) {
                                autoCompleteDataSource = dataSourceSingleObject.toString();
                                break;
                            }
                        }
                    }

                    // Any type not named below is skipped without a row. Its number is not used,
                    // since elementIndex is incremented inside each case.
                    switch (elementCategory) {

                        case "TEXT_VIEW":
                            // getMataData gives the element's own metadata or, failing that, the
                            // section's.
                            addLabelInputWidget(elementIndex++, false, elementId, elementLabel, getMataData(metadata), attributes);
                            break;


                        case "SECTION":
                            // the section header is added from editSectionTitle
                            break;

                        case "PROGRESS_BAR":

                            // The progress widget writes Hint from the slot's previous content,
                            // which is empty on first load. restoreHint then copies the incoming
                            // Hint into the JSON the widget just stored, at elementIndex - 1.
                            addProgressBarInputWidget(elementIndex++, false, elementId, elementLabel, required, getMataData(metadata), useForLeadershipBoard, attributes, false);
                            restoreHint(elementIndex - 1, temp);
                            break;

                        case "EDIT_TEXT":

                            // getString throws when Hint is missing, which ends the loop as
                            // described above.
                            String hint = temp.getString("Hint");

                            // An EDIT_TEXT flagged ShowAsProgress is shown as a slider. The
                            // widget's last argument makes it keep ElementType EDIT_TEXT in the
                            // JSON, so the type survives the next save.
                            if (showAsProgress) {
                                addProgressBarInputWidget(elementIndex++, false, elementId, elementLabel, required, getMataData(metadata), useForLeadershipBoard, attributes, true);
                                restoreHint(elementIndex - 1, temp);
                            } else {
                                addEditTextInputWidget(elementIndex++, false, elementId, elementLabel, hint, required, getMataData(metadata), useForLeadershipBoard, attributes, defaultValue);
                            }
                            break;

                        case "CHECK_BOX":

                            // Boolean.valueOf is true only for the text "true" in any letter case;
                            // "1", "yes", a missing value or anything else gives false.
                            boolean defaultBoolValue = Boolean.valueOf(temp.getString("DefaultValue"));
                            addCheckBoxInputWidget(elementIndex++, false, elementId, elementLabel, defaultBoolValue, getMataData(metadata), attributes);
                            break;

                        case "RADIO_GROUP":

                            // Options are turned into text with toString. The list is copied
                            // inside the widget, so clearing datas on the next pass does not
                            // change this row.
                            JSONArray listJsonArray = temp.getJSONArray("Options");
                            if (listJsonArray != null) {
                                for (int j = 0; j < listJsonArray.length(); j++) {
                                    datas.add(listJsonArray.get(j).toString());
                                }
                            }
                            // The radio default is read with getString, which throws when
                            // DefaultValue is missing; the spinner below treats a JSON null as no
                            // default instead.
                            String defaultOption = temp.getString("DefaultValue");
                            addRadioGroupInputWidget(elementIndex++, false, elementId, elementLabel, datas, defaultOption, getMataData(metadata), attributes);
                            break;

                        case "SPINNER":

                            JSONArray listJsonArray1 = temp.getJSONArray("Options");
                            if (listJsonArray1 != null) {
                                for (int j = 0; j < listJsonArray1.length(); j++) {
                                    listDataValues.add(listJsonArray1.get(j).toString());
                                }
                            }
                            // isNull is also true when the key is missing, so both cases give a
                            // null default.
                            String defaultOption1 = temp.isNull("DefaultValue") ? null : temp.getString("DefaultValue");
                            addSpinnerInputWidget(elementIndex++, false, elementId, elementLabel, listDataValues, defaultOption1, getMataData(metadata), required,attributes);
                            break;

                        case "RATING_BAR":
                            addRatingBarInputWidget(elementIndex++, false, elementId, elementLabel, required, getMataData(metadata), attributes);
                            break;

                        case "DATE_PICKER":

                            addDatePickerInputWidget(elementIndex++, false, elementId, elementLabel, required, getMataData(metadata), attributes);
                            break;

                        case "TIME_PICKER":

                            addTimePickerInputWidget(elementIndex++, false, elementId, elementLabel, required, getMataData(metadata), attributes);
                            break;

                        case "AUTO_COMPLETE":

                            String hintAutoComplete = temp.getString("Hint");

                            // Auto search takes the metadata text as stored, without the
                            // getMataData fallback, together with the shared DataSource text and
                            // the dataSourceKey carried from earlier elements.
                            addAutoSearchInputWidget(elementIndex++, false, elementId, elementLabel, linkedTo, column, metadata, autoCompleteDataSource, useThisToSendNotification, required, dataSourceKey, hintAutoComplete, attributes);

                            break;

                        case "TEMP_ADMIN_LIST":

                            // Admin list rows receive the raw metadata and the TempAdminDataSource
                            // text looked up above.
                            addSpinnerAdminsInputWidget(elementIndex++, false, required, elementId, elementLabel, metadata, jsonData, attributes);

                            break;

                        case "UPLOAD_FILE_IMAGE":

                            addUploadInputWidget(elementIndex++, false, elementId, elementLabel, required, getMataData(metadata), attributes);
                            break;

                        case "GPS":

                            addLocationCaptureInputWidget(elementIndex++, false, elementId, elementLabel, required, getMataData(metadata), attributes);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // New form: only the section MetaData is read, to serve as default metadata for
            // elements added from the grid. A missing Elements key leaves rootMetadata null.
            try {

                if (this.jsonObject.has("Elements")) {
                    JSONArray sectionJson = this.jsonObject.getJSONArray("Elements");

                    if ((sectionJson.getJSONObject(0)).has("MetaData")) {
                        rootMetadata = (sectionJson.getJSONObject(0)).getJSONObject("MetaData");
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the incoming Hint into the JSON just stored at index, when both exist.
     */
    private void restoreHint(int index, JSONObject source) throws JSONException {
        if (!jsonArrayElements.isNull(index) && source.has("Hint") && !source.isNull("Hint")) {
            jsonArrayElements.getJSONObject(index).put("Hint", source.getString("Hint"));
        }
    }

    /**
     * Returns the element's own metadata when it has any non-blank text; otherwise it returns the
     * section's MetaData as text, or null if there is none. For example, "{\"a\":1}" is returned
     * as is, while "   " yields rootMetadata's text.
     */
    private String getMataData(String metadata) {
        String rootMetaDataString = null;

        if (rootMetadata != null) {
            rootMetaDataString = rootMetadata.toString();
        }

        if (metadata != null && metadata.trim().length() != 0) {
            return metadata;
        }

        return rootMetaDataString;
    }

    /**
     * Copies any object by serializing it to JSON with Gson and reading it back as classType. Any
     * failure is logged and null is returned.
     */
    public <T> T deepCopy(T object, Class<T> classType) {
        try {
            Gson converter = new Gson();
            return converter.fromJson(converter.toJson(object,classType), classType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the auto search setup dialog. Its listener passes the confirmed values to
     * addAutoSearchInputWidget at the same index, with isEdit deciding between adding a new row
     * and replacing an existing one.
     */
    private void showAutoSearchDialog(int index, boolean isEdit, String id, String name, String linkedTo, String column, boolean useThisToSendNotification, String dataSource, boolean required, String dataSourceKey, String metadata, String hint, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        AutoSearchDialogFragment autoSearchPickerDialogFragment = AutoSearchDialogFragment.newInstance(index, isEdit, id, name, linkedTo, column, useThisToSendNotification, dataSource, required, dataSourceKey, metadata, hint, attributes);

        autoSearchPickerDialogFragment.setOnSpinnerAddedListener(new AutoSearchDialogFragment.OnAutoSearchAddedListener() {
            @Override
            public void onAutoSearchAdded(int index, boolean isEdit, String id, String name, String linkedTo, String column, String metadata, String dataSource, boolean useThisToSendNotification, boolean required, String dataSourceKey, String hint, String attributes) {
                addAutoSearchInputWidget(index, isEdit, id, name, linkedTo, column, metadata, dataSource, useThisToSendNotification, required, dataSourceKey, hint, attributes);
            }
        });

        // Not cancelable, so only the fragment's own controls can close it.
        autoSearchPickerDialogFragment.setCancelable(false);
        autoSearchPickerDialogFragment.show(fm, "fragment_autosearch");
    }

    /**
     * Opens the location capture setup dialog; on confirm, addLocationCaptureInputWidget builds or
     * rebuilds the row at index.
     */
    private void showLocationCaptureDialog(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        LocationCaptureFragment locationCaptureFragment = LocationCaptureFragment.newInstance(index, isEdit, id, name, required, metadata, attributes);

        locationCaptureFragment.setOnUploadButtonAddedListener(new LocationCaptureFragment.OnLocationCaptureAddedListener() {
            @Override
            public void onLocationCaptureAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
                addLocationCaptureInputWidget(index, isEdit, id, name, required, metadata, attributes);
            }
        });

        locationCaptureFragment.setCancelable(false);
        locationCaptureFragment.show(fm, "fragment_location_capture");
    }

    /**
     * Opens the upload setup dialog; its listener hands the result to addUploadInputWidget for the
     * same index.
     */
    private void showUploadDialog(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        UploadDialogFragment uploadPickerDialogFragment = UploadDialogFragment.newInstance(index, isEdit, id, name, required, metadata, attributes);

        uploadPickerDialogFragment.setOnUploadButtonAddedListener(new UploadDialogFragment.OnUploadButtonAddedListener() {
            @Override
            public void onUploadButtonAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
                addUploadInputWidget(index, isEdit, id, name, required, metadata, attributes);
            }
        });

        uploadPickerDialogFragment.setCancelable(false);
        uploadPickerDialogFragment.show(fm, "fragment_upload");
    }

    /**
     * Opens the slider setup dialog. Its listener also reports asEditText, which decides whether
     * the stored ElementType is EDIT_TEXT or PROGRESS_BAR.
     */
    private void showProgressBarDialog(int index, boolean isEdit, String id, String name, boolean required, String metadata, boolean useForLeadershipBoard, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        ProgressBarDialogFragment progressBarDialogFragment = ProgressBarDialogFragment.newInstance(index, isEdit, id, name, required, metadata, useForLeadershipBoard, attributes);

        progressBarDialogFragment.setOnProgressBarAddedListener(new ProgressBarDialogFragment.OnProgressBarAddedListener() {
            @Override
            public void onProgressBarAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, boolean useForLeadershipBoard, String attributes, boolean asEditText) {
                addProgressBarInputWidget(index, isEdit, id, name, required, metadata, useForLeadershipBoard, attributes, asEditText);
            }
        });

        progressBarDialogFragment.setCancelable(false);
        progressBarDialogFragment.show(fm, "fragment_progress_bar");
    }

    /**
     * Opens the label setup dialog; on confirm, addLabelInputWidget builds or rebuilds the row.
     */
    private void showLabelDialog(int index, boolean isEdit, String id, String label, String metadata, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        LabelDialogFragment labelDialogFragment = LabelDialogFragment.newInstance(index, isEdit, id, label, metadata, attributes);

        labelDialogFragment.setOnLabelAddedListener(new LabelDialogFragment.OnLabelAddedListener() {
            @Override
            public void onLabelAdded(int index, boolean isEdit, String id, String label, String metadata, String attributes) {
                addLabelInputWidget(index, isEdit, id, label, metadata, attributes);
            }
        });

        labelDialogFragment.setCancelable(false);
        labelDialogFragment.show(fm, "fragment_label");
    }

    /**
     * Opens the text field setup dialog, prefilled with the hint and default value when editing;
     * the result goes to addEditTextInputWidget.
     */
    private void showEditTextDialog(int index, boolean isEdit, String id, String name, boolean required, String hint, String metadata, boolean useForLeadershipBoard, String attributes, String defaultValue) {
        FragmentManager fm = getSupportFragmentManager();
        EditTextDialogFragment editTextDialogFragment = EditTextDialogFragment.newInstance(index, isEdit, id, name, required, hint, metadata, useForLeadershipBoard, attributes, defaultValue);

        editTextDialogFragment.setOnEditTextAddedListener(new EditTextDialogFragment.OnEditTextAddedListener() {
            @Override
            public void onEditTextAdded(int index, boolean isEdit, String id, String name, String hint, boolean required, String metadata, boolean useForLeadershipBoard, String attributes, String defaultValue) {
                addEditTextInputWidget(index, isEdit, id, name, hint, required, metadata, useForLeadershipBoard, attributes, defaultValue);
            }
        });

        editTextDialogFragment.setCancelable(false);
        editTextDialogFragment.show(fm, "fragment_edit_text");
    }

    /**
     * Opens the checkbox setup dialog; on confirm, addCheckBoxInputWidget stores the default as
     * the text "true" or "false".
     */
    private void showCheckBoxDialog(int index, boolean isEdit, String id, String name, boolean defaultValue, String metadata, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        CheckBoxDialogFragment checkBoxDialogFragment = CheckBoxDialogFragment.newInstance(index, isEdit, id, name, defaultValue, metadata, attributes);

        checkBoxDialogFragment.setOnCheckBoxAddedListener(new CheckBoxDialogFragment.OnCheckBoxAddedListener() {
            @Override
            public void onCheckBoxAdded(int index, boolean isEdit, String id, String name, boolean defaultValue, String metadata, String attributes) {
                addCheckBoxInputWidget(index, isEdit, id, name, defaultValue, metadata, attributes);
            }
        });

        checkBoxDialogFragment.setCancelable(false);
        checkBoxDialogFragment.show(fm, "fragment_edit_text");
    }

    /**
     * Opens the date field setup dialog. This overload takes the element's settings; the
     * no-argument overload instead shows a date picker for the preview field.
     */
    private void showDatePickerDialog(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(index, isEdit, id, name, required, metadata, attributes);

        datePickerDialogFragment.setOnDatePickerAddedListener(new DatePickerDialogFragment.OnDatePickerAddedListener() {
            @Override
            public void onDatePickerAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
                addDatePickerInputWidget(index, isEdit, id, name, required, metadata, attributes);
            }
        });

        datePickerDialogFragment.setCancelable(false);
        datePickerDialogFragment.show(fm, "fragment_date_picker");
    }

    /**
     * Opens the time field setup dialog; the no-argument overload shows a time picker for the
     * preview field.
     */
    private void showTimePickerDialog(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(index, isEdit, id, name, required, metadata, attributes);

        timePickerDialogFragment.setOnTimePickerAddedListener(new TimePickerDialogFragment.OnTimePickerAddedListener() {
            @Override
            public void onTimePickerAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
                addTimePickerInputWidget(index, isEdit, id, name, required, metadata, attributes);
            }
        });

        timePickerDialogFragment.setCancelable(false);
        timePickerDialogFragment.show(fm, "fragment_time_picker");
    }

    /**
     * Opens the rating setup dialog; its listener calls addRatingBarInputWidget with the same
     * index.
     */
    private void showRatingBarDialog(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        RatingBarDialogFragment ratingBarDialogFragment = RatingBarDialogFragment.newInstance(index, isEdit, id, name, required, metadata, attributes);

        ratingBarDialogFragment.setOnRatingBarAddedListener(new RatingBarDialogFragment.OnRatingBarAddedListener() {
            @Override
            public void onRatingBarAdded(int index, boolean isEdit, String id, String name, boolean required, String metadata, String attributes) {
                addRatingBarInputWidget(index, isEdit, id, name, required, metadata, attributes);
            }
        });

        ratingBarDialogFragment.setCancelable(false);
        ratingBarDialogFragment.show(fm, "fragment_rating_bar");
    }

    /**
     * Opens the radio group setup dialog with the current options and default; new elements pass
     * null for both.
     */
    private void showRadioGroupDialog(int index, boolean isEdit, String id, String name, ArrayList<String> options, String defaultOption, String metadata, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        RadioGroupDialogFragment radioGroupDialogFragment = RadioGroupDialogFragment.newInstance(index, isEdit, id, name, options, defaultOption, metadata, attributes);

        radioGroupDialogFragment.setOnRadioGroupAddedListener(new RadioGroupDialogFragment.OnRadioGroupAddedListener() {
            @Override
            public void onRadioGroupAdded(int index, boolean isEdit, String id, String name, ArrayList<String> options, String defaultOption, String metadata, String attributes) {
                addRadioGroupInputWidget(index, isEdit, id, name, options, defaultOption, metadata, attributes);
            }
        });

        radioGroupDialogFragment.setCancelable(false);
        radioGroupDialogFragment.show(fm, "fragment_radio_group");
    }

    /**
     * Opens the admin list setup dialog, giving it this activity and the admin data source text;
     * on confirm, addSpinnerAdminsInputWidget reads the options from the returned metadata.
     */
    private void showSpinnerAdminsDialog(int index, boolean isEdit, boolean required, String id, String name, String metadata, String dataSource, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        SpinnerAdminsDialogFragment spinnerDialogFragment = SpinnerAdminsDialogFragment.newInstance(index, isEdit, required, id, name, metadata, dataSource, thisActivity, attributes);

        spinnerDialogFragment.setOnSpinnerAdminsAddedListener(new SpinnerAdminsDialogFragment.OnSpinnerAdminsAddedListener() {
            @Override
            public void onSpinnerAdminsAdded(int index, boolean isEdit, boolean required, String id, String name, String metadata, String dataSource, String attributes) {
                addSpinnerAdminsInputWidget(index, isEdit, required, id, name, metadata, dataSource, attributes);
            }
        });

        spinnerDialogFragment.setCancelable(false);
        spinnerDialogFragment.show(fm, "fragment_spinner");
    }

    /**
     * Opens the list setup dialog with options, default and required flag; on confirm,
     * addSpinnerInputWidget rebuilds the row.
     */
    private void showSpinnerDialog(int index, boolean isEdit, String id, String name, ArrayList<String> options, String defaultOption, String metadata, boolean required, String attributes) {
        FragmentManager fm = getSupportFragmentManager();
        SpinnerDialogFragment spinnerDialogFragment = SpinnerDialogFragment.newInstance(index, isEdit, id, name, options, defaultOption, metadata, required, attributes);

        spinnerDialogFragment.setOnSpinnerAddedListener(new SpinnerDialogFragment.OnSpinnerAddedListener() {
            @Override
            public void onSpinnerAdded(int index, boolean isEdit, String id, String name, ArrayList<String> options, String defaultOption, String metadata, boolean required, String attributes) {
                addSpinnerInputWidget(index, isEdit, id, name, options, defaultOption, metadata, required, attributes);
            }
        });

        spinnerDialogFragment.setCancelable(false);
        spinnerDialogFragment.show(fm, "fragment_spinner");
    }

    /**
     * Keeps references to the save and progress items so that saveForm can switch between them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.form_actionbar, menu);

        miActionSaveItem = menu.findItem(R.id.menu_save);
        miActionProgressItem = menu.findItem(R.id.menu_progress);

        return true;
    }

    /**
     * The save item builds and sends the form; every item still reaches the base class handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save) {
            prepareFormJson();
            saveForm();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the small edit button for a row's action bar, using the ic_action_edit mipmap as its
     * look.
     */
    private Button getEditButton() {
        Button edit = new Button(thisActivity);
        // The icon is found by name at run time; getIdentifier returns 0 if the app has no mipmap
        // of that name.
        int editId = thisActivity.getResources().getIdentifier("ic_action_edit", "mipmap", thisActivity.getPackageName());

        edit.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.transparent));
        edit.setTextColor(ContextCompat.getColor(thisActivity, R.color.ColorPrimaryText));
        // The icon resource replaces the transparent color set just before as the button's
        // background, so the icon is what shows.
        edit.setBackgroundResource(editId);
        // Both minimum sizes are zeroed, the TextView one and the View one, so the button can
        // shrink to its icon instead of the default button size.
        edit.setMinHeight(0);
        edit.setMinWidth(0);
        edit.setMinimumHeight(0);
        edit.setMinimumWidth(0);

        // Padding is in raw pixels, not dp, so it looks smaller on denser screens.
        edit.setPadding(16, 0, 0, 0);
        edit.setGravity(Gravity.CENTER_VERTICAL);

        return edit;
    }

    /**
     * Same build as getEditButton, using the ic_action_delete mipmap.
     */
    private Button getDeleteButton() {
        Button delete = new Button(thisActivity);
        int deleteId = thisActivity.getResources().getIdentifier("ic_action_delete", "mipmap", thisActivity.getPackageName());

        delete.setBackgroundColor(ContextCompat.getColor(thisActivity, R.color.transparent));
        delete.setTextColor(ContextCompat.getColor(thisActivity, R.color.ColorPrimaryText));
        delete.setBackgroundResource(deleteId);
        delete.setMinHeight(0);
        delete.setMinWidth(0);
        delete.setMinimumHeight(0);
        delete.setMinimumWidth(0);

        delete.setPadding(16, 0, 0, 0);
        delete.setGravity(Gravity.CENTER_VERTICAL);

        return delete;
    }

    /**
     * Asks for confirmation, then removes the row, its elements entry and its JSON. The JSON slot
     * is set to null rather than removed, so no other element's number changes. For example, with
     * rows 2, 3 and 4, deleting 3 leaves slots [null, null, A, null, C].
     */
    private void removeElementAt(final int index) {
        AlertDialog.Builder deleteElementConfirmationDialog = new AlertDialog.Builder(thisActivity);
        deleteElementConfirmationDialog.setTitle(this.thisActivity.getResources().getString(R.string.alert));
        deleteElementConfirmationDialog.setMessage(this.thisActivity.getResources().getString(R.string.deleteThisElement));
        deleteElementConfirmationDialog.setPositiveButton(this.thisActivity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {

                // Rows are found through their Integer tag; a missing row, or a tag held by a view
                // that is not a LinearLayout, leaves the layout unchanged.
                if (formElementsLayout.findViewWithTag(index) instanceof LinearLayout) {
                    LinearLayout layout = (LinearLayout) formElementsLayout.findViewWithTag(index);
                    if (layout != null) {
                        formElementsLayout.removeView(layout);
                    }
                }

                // Removing the id makes it free again for a new element.
                elements.remove(index);

                try {
                    // saveForm and isInputValid skip null slots, so this removes the element from
                    // the request.
                    jsonArrayElements.put(index, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });
        deleteElementConfirmationDialog.setNegativeButton(this.thisActivity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int pos) {
                dialog.dismiss();
            }
        });
        deleteElementConfirmationDialog.show();
    }

    /**
     * Adds the bold title and a grey rule as the first row. Unlike element rows it is not made
     * draggable and has no edit or delete buttons.
     */
    private void addSectionInputWidget(String title) {

        LinearLayout sectionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        sectionLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        // dp values are turned into pixels and truncated. At density 2.625, 10 dp becomes 26 px
        // and 60 dp becomes 157 px.
        final int padding = (int) (10 * getResources().getDisplayMetrics().density);
        final int margin60 = (int) (60 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(margin60, 0, padding, 0);
        sectionLayout.setPadding(padding, padding, padding, padding);
        sectionLayout.setLayoutParams(linearLayoutParams);
        sectionLayout.setOrientation(LinearLayout.VERTICAL);
        // The section row uses up one element number for its tag; the section JSON then takes the
        // next one.
        sectionLayout.setTag(elementIndex);

        elementIndex += 1;

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(title);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        sectionLayout.addView(textViewTitle);

        View lineView = new View(thisActivity);
        // The rule is 5 raw pixels high across the full width.
        lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5));
        lineView.setBackgroundColor(Color.parseColor("#B3B3B3"));

        sectionLayout.addView(lineView);

        formElementsLayout.addView(sectionLayout);
    }

    /**
     * Removes the row tagged index, if any, and records the child position it had, so an edited
     * row can be put back in the same place. A new element has no row yet, so the position stays
     * -1 and its row is added at the end.
     */
    private void removeElementFromLayoutAt(int index) {
        // Reset first, so a position from an earlier call never carries over to this one.
        removedRowPosition = -1;
        if (formElementsLayout.findViewWithTag(index) instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) formElementsLayout.findViewWithTag(index);
            if (layout != null) {
                // The position is read before removal; once the row is removed it no longer has
                // one.
                removedRowPosition = formElementsLayout.indexOfChild(layout);
                formElementsLayout.removeView(layout);
            }
        }
    }

    /**
     * Adds or rebuilds an upload row. The steps are: check the id, mark changes, remove the old
     * row, write the JSON slot and the id, then build the row and insert it. The same order is
     * used by the other add methods.
     */
    private void addUploadInputWidget(final int index, final boolean isEdit, final String id, final String name, final boolean isRequired, final String metadata, final String attributes) {

        // New elements are refused when any row already uses the id; edits skip the check because
        // the row's own id is already in the map.
        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // Set only after the duplicate check, so a refused add does not count as a change.
        setChangesInFormStatus(true);

        // Must come before the new row is inserted, because the insert position comes from
        // removedRowPosition.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            // SequenceNo is the element number itself, which is how saveForm later matches the
            // JSON to its row's tag.
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            jsonObjElement.put("ElementType", "UPLOAD_FILE_IMAGE");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            if (isRequired) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }
            // metadata must be JSON object text. A parse failure jumps to the catch before the
            // slot and the map are written.
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            // Missing attributes become an explicit JSON null, so every element carries the key.
            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            // Writing to the element's own slot replaces an edited element's old JSON in place; a
            // slot past the current end is reached by null padding.
            jsonArrayElements.put(index, jsonObjElement);

            // Re-putting the same index on edit just refreshes the id.
            elements.put(index, id);
        } catch (JSONException e) {
            // On failure the slot and the map keep their earlier values, but the row below is
            // still drawn.
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        // The row is horizontal: drag handle on the left, card on the right.
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        // The tag links this view to its JSON slot and its map entry; removeElementFromLayoutAt
        // and saveForm both rely on it.
        rootLayout.setTag(index);

        // 50 dp, used as the drag handle's width and height.
        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        // A square image, centered in its column.
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        ivDragHandleLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        // The card fills the rest of the row, with 10 dp side margins and padding.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // title button
        Button textViewTitle = new Button(thisActivity);
        // The preview is a button bearing the label, drawn with the primary button style.
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewTitleLayoutParams.gravity = Gravity.CENTER;

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);
        textViewTitle.setGravity(Gravity.CENTER);
        textViewTitle.setPadding(margin5, 0, margin5, 0);
        // Keeps the label's case as typed instead of the default all-caps button text.
        textViewTitle.setAllCaps(false);

        textViewTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.button_primary));

        //////
        cardLayout.addView(textViewTitle);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Action bar margins are raw pixels.
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The edit and delete buttons sit at the end of the bar.
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        // The listener captures this call's values, so the dialog opens with the settings the row
        // was last built with; rebuilding the row gives it a fresh listener.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUploadDialog(index, true, id, name, isRequired, metadata, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        // Deletion asks for confirmation first; see removeElementAt.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        // An edited row goes back to the position its old row held. A new element has no old
        // row, so it lands at the end.
        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        // Closes the keyboard the setup dialog may have left open.
        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds a GPS row. It follows the same steps as the upload row: id check, JSON
     * slot, then a labelled button preview with edit and delete.
     */
    private void addLocationCaptureInputWidget(final int index, final boolean isEdit, final String id, final String name, final boolean isRequired, final String metadata, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        // Records the old row's position before it is removed, for the insert at the end of this
        // method.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            // Stored with ElementType GPS, the type initElements maps back to this method.
            jsonObjElement.put("ElementType", "GPS");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            if (isRequired) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }
            // Replaces or creates the slot at this element number.
            jsonArrayElements.put(index, jsonObjElement);
            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        // Same Integer tag scheme as every element row.
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        ivDragHandleLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // title button
        Button textViewTitle = new Button(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewTitleLayoutParams.gravity = Gravity.CENTER;

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);
        textViewTitle.setGravity(Gravity.CENTER);
        textViewTitle.setPadding(margin5, 0, margin5, 0);
        textViewTitle.setAllCaps(false);

        textViewTitle.setBackground(ContextCompat.getDrawable(this, R.drawable.button_primary));

        //////
        cardLayout.addView(textViewTitle);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing reopens the location dialog with this row's number, so confirming
                // replaces this row and does not add another one.
                showLocationCaptureDialog(index, true, id, name, isRequired, metadata, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        // For example, when the third row is edited, it sat at child position 3, so its rebuilt
        // row goes back to position 3 and the rows after it keep their order.
        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds a text field row. It stores hint, default value, required and leaderboard
     * flags, and shows a disabled text box with the default text and hint as a preview.
     */
    private void addEditTextInputWidget(final int index, final boolean isEdit, final String id, final String name, final String hint, final boolean isRequired, final String metadata, final boolean useForLeadershipBoard, final String attributes, final String defaultValue) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        // Frees the old row's slot in the layout and keeps its position for the reinsert.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            jsonObjElement.put("ElementType", "EDIT_TEXT");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            // put with a Java null removes the key, so a missing default leaves DefaultValue out
            // of the JSON altogether; the same happens to Hint below.
            jsonObjElement.put("DefaultValue", defaultValue);
            if (isRequired) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }
            // The leaderboard flag is stored as 1 or 0, matching how initElements reads it back.
            if (useForLeadershipBoard) {
                jsonObjElement.put("UseForLeadershipBoard", 1);
            } else {
                jsonObjElement.put("UseForLeadershipBoard", 0);
            }
            jsonObjElement.put("Hint", hint);
            // Parsing fails, and the slot is not written, when metadata is not JSON object text.
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        ivDragHandleLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        // edit text
        EditText editText = new EditText(thisActivity);

        // The preview box is disabled, so it only shows the default value and the hint; the
        // designer cannot type into it.
        editText.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.edit_text_box));
        editText.setText(defaultValue);
        editText.setEnabled(false);
        editText.setHint(hint);


        cardLayout.addView(editText);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit dialog receives the hint and default as they were when this row was
                // built.
                showEditTextDialog(index, true, id, name, isRequired, hint, metadata, useForLeadershipBoard, attributes, defaultValue);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        // An edited row returns to its old position; a new one is appended after every other row.
        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds a plain text label row. It has no input preview, only the label text and
     * the action bar.
     */
    private void addLabelInputWidget(final int index, final boolean isEdit, final String id, final String label, final String metadata, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        // Same removal-with-position step as the other rows.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            // TEXT_VIEW is the stored type, which initElements sends back to this method.
            jsonObjElement.put("ElementType", "TEXT_VIEW");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", label);
            // The label is stored as given, with no markup conversion; only the preview below
            // converts it.
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        ivDragHandleLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        // The card shows the label passed through Utils.getValueFromHtml, while the JSON keeps the
        // raw text.
        textViewTitle.setText(Utils.getValueFromHtml(label));

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing passes the raw label, not the converted display text.
                showLabelDialog(index, true, id, label, metadata, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        // Position rule as in the other rows: -1 means append, any other value reinserts there.
        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds a slider row. The JSON type is EDIT_TEXT or PROGRESS_BAR depending on
     * showAsEditText. The slider's range and step come from the metadata.
     */
    private void addProgressBarInputWidget(final int index, final boolean isEdit, final String id, final String name, final boolean isRequired, final String metadata, final boolean useForLeadershipBoard, final String attributes, final boolean showAsEditText) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        // The slider row reads its slot's previous hint below, which still works after this call
        // because only the view is removed here and the slot is untouched.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);

            // With showAsEditText the element keeps type EDIT_TEXT and is only drawn as a slider;
            // the ShowAsProgress flag that chooses this lives in its MetaData.
            if (showAsEditText) {
                jsonObjElement.put("ElementType", "EDIT_TEXT");
            } else {
                jsonObjElement.put("ElementType", "PROGRESS_BAR");
            }
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);

            if (isRequired) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }
            // The hint is kept from the row's previous JSON, or is empty for a new element.
            jsonObjElement.put("UseForLeadershipBoard", useForLeadershipBoard ? 1 : 0);
            // isNull is also true past the end of the array, so a brand-new element number counts
            // as empty here.
            jsonObjElement.put("Hint", jsonArrayElements.isNull(index) ? "" : jsonArrayElements.getJSONObject(index).optString("Hint", ""));
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            // A failure here leaves the previous JSON in the slot, and the row is still rebuilt
            // below.
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        ivDragHandleLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        // create progress bar
        final CustomProgressSlider progressBar = new CustomProgressSlider(thisActivity);
        // This local jsonObject hides the field of the same name inside the try.
        try {
            JSONObject jsonObject = new JSONObject(metadata);
            // Min and max are stored as text and parsed as ints, with 0 and 100 as defaults; the
            // step is an int with default 1. For example,
            // {"TextFieldMinVal":"10","TextFieldMaxVal":"50"} gives a range of 10 to 50 in steps
            // of 1. A value that does not parse stops the settings after it.
            progressBar.setMin(jsonObject.has("TextFieldMinVal") ? Integer.parseInt(jsonObject.getString("TextFieldMinVal")) : 0);
            progressBar.setMax(jsonObject.has("TextFieldMaxVal") ? Integer.parseInt(jsonObject.getString("TextFieldMaxVal")) : 100);
            progressBar.setStep(jsonObject.has("ProgressStep") ? jsonObject.getInt("ProgressStep") : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds the slider from the values set above, so it must come after the setters.
        progressBar.createProgressSliderWidget();

        cardLayout.addView(progressBar);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edit dialog gets no showAsEditText value; its listener reports asEditText
                // again when the dialog is confirmed.
                showProgressBarDialog(index, true, id, name, isRequired, metadata, useForLeadershipBoard, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds a checkbox row, with a checkbox preview set to the default state.
     */
    private void addCheckBoxInputWidget(final int index, final boolean isEdit, final String id, final String name, final boolean defaultValue, final String metadata, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        // Removes the old row and records its position for the reinsert.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            jsonObjElement.put("ElementType", "CHECK_BOX");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            // Checkboxes are always stored as not required, whatever the dialog offers.
            jsonObjElement.put("Required", 0);
            // Stored as the text "true" or "false", which initElements reads back with
            // Boolean.valueOf.
            jsonObjElement.put("DefaultValue", Boolean.toString(defaultValue));
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }
            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        rootLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        // check box
        CheckBox checkBox = new CheckBox(thisActivity);
        // The checkbox repeats the label next to the box, under the bold title.
        checkBox.setText(name);
        checkBox.setChecked(defaultValue);

        cardLayout.addView(checkBox);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default captured here is the one this row was built with.
                showCheckBoxDialog(index, true, id, name, defaultValue, metadata,attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds a date row. Its preview is a tap-only text box with a calendar icon, both
     * of which open a date picker.
     */
    private void addDatePickerInputWidget(final int index, final boolean isEdit, final String id, final String name, final boolean isRequired, final String metadata, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        // The old row's position is kept for the reinsert.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            // DATE_PICKER is the stored type; no default value is written for it.
            jsonObjElement.put("ElementType", "DATE_PICKER");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            if (isRequired) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        rootLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);


        // date edit text
        final EditText editText = new EditText(thisActivity);
        // Width 0 with weight 1 makes the box take all the space the 50 dp icon leaves over.
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.weight = 1.0f;
        editTextParams.gravity = Gravity.CENTER_VERTICAL;
        editText.setLayoutParams(editTextParams);
        editText.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_edit_text_box));
        // Not focusable, so a tap raises the click listener instead of opening the keyboard.
        editText.setFocusable(false);

        // set on click listener
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Calls the no-argument overload, which only shows a picker seeded with today's
                // date.
                showDatePickerDialog();

            }
        });

        // A 50 dp high horizontal holder for the date box and its icon.
        LinearLayout editTextAndImageViewRoot = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams viewGroupLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, margin50);
        editTextAndImageViewRoot.setLayoutParams(viewGroupLayoutParams);
        editTextAndImageViewRoot.setOrientation(LinearLayout.HORIZONTAL);

        ImageView rightIcon = new ImageView(thisActivity);
        LinearLayout.LayoutParams rightIconParams = new LinearLayout.LayoutParams(margin50, margin50);
        rightIconParams.gravity = Gravity.CENTER_VERTICAL;
        rightIcon.setLayoutParams(rightIconParams);

        // The calendar icon is found by name at run time; 0 means the icon was not found.
        int ivId = getApplicationContext().getResources().getIdentifier("ic_action_event", "mipmap", getApplicationContext().getPackageName());

        rightIcon.setImageResource(ivId);
        rightIcon.setPadding(margin5, 0, 0, 0);
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDatePickerDialog();

            }
        });

        editTextAndImageViewRoot.addView(editText);
        editTextAndImageViewRoot.addView(rightIcon);

        cardLayout.addView(editTextAndImageViewRoot);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edit button calls the overload with arguments, which opens the setup dialog
                // rather than a date picker.
                showDatePickerDialog(index, true, id, name, isRequired, metadata, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            // Same reinsert rule as the other rows.
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Shows a system date picker opened at the current date in the default locale. Calendar.MONTH
     * is zero-based, the form DatePickerDialog expects, so January is passed as 0.
     */
    private void showDatePickerDialog() {

        Date date = new Date();
        Calendar mCurrentDate = Calendar.getInstance(Locale.getDefault());

        mCurrentDate.setTime(date);

        // set current date into datepicker
        int mYear = mCurrentDate.get(Calendar.YEAR);
        int mMonth = mCurrentDate.get(Calendar.MONTH);
        int mDay = mCurrentDate.get(Calendar.DAY_OF_MONTH);

        // The picked date is handed to this listener; the dialog is dismissed after the choice.
        DatePickerDialog dialog = new DatePickerDialog(thisActivity, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
            }
        }, mYear, mMonth, mDay);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //after dialog is closed
            }
        });
        dialog.show();
    }

    /**
     * Adds or rebuilds a time row, with the same tap-only box and icon layout as the date row.
     */
    private void addTimePickerInputWidget(final int index, final boolean isEdit, final String id, final String name, final boolean isRequired, final String metadata, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        // The old row's position is kept so the rebuilt row lands in the same place.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            // TIME_PICKER is the stored type; no default value is written.
            jsonObjElement.put("ElementType", "TIME_PICKER");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            if (isRequired) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        rootLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);


        // time edit text
        final EditText editText = new EditText(thisActivity);
        // The box takes all the width left beside the 50 dp clock icon.
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.weight = 1.0f;
        editTextParams.gravity = Gravity.CENTER_VERTICAL;
        editText.setLayoutParams(editTextParams);
        editText.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_edit_text_box));
        // Not focusable, so tapping opens the time picker and never the keyboard.
        editText.setFocusable(false);

        // set on click listener
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTimePickerDialog();

            }
        });

        LinearLayout editTextAndImageViewRoot = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams viewGroupLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, margin50);
        editTextAndImageViewRoot.setLayoutParams(viewGroupLayoutParams);
        editTextAndImageViewRoot.setOrientation(LinearLayout.HORIZONTAL);

        ImageView rightIcon = new ImageView(thisActivity);
        LinearLayout.LayoutParams rightIconParams = new LinearLayout.LayoutParams(margin50, margin50);
        rightIconParams.gravity = Gravity.CENTER_VERTICAL;
        rightIcon.setLayoutParams(rightIconParams);

        // The clock icon is found by name at run time.
        int ivId = getApplicationContext().getResources().getIdentifier("ic_action_schedule", "mipmap", getApplicationContext().getPackageName());

        rightIcon.setImageResource(ivId);
        rightIcon.setPadding(margin5, 0, 0, 0);
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTimePickerDialog();

            }
        });

        editTextAndImageViewRoot.addView(editText);
        editTextAndImageViewRoot.addView(rightIcon);

        cardLayout.addView(editTextAndImageViewRoot);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edit button opens the setup dialog overload, not the preview time picker.
                showTimePickerDialog(index, true, id, name, isRequired, metadata, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Shows a 24-hour system time picker opened at the current hour and minute.
     */
    private void showTimePickerDialog() {
        Date date = new Date();
        Calendar mCurrentTime = Calendar.getInstance(Locale.getDefault());

        // The Calendar already holds the current time when it is created, so the values read here
        // are the current time.
        int hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mCurrentTime.get(Calendar.MINUTE);

        mCurrentTime.setTime(date);

        // 24 hour
        boolean is24HRFormat = true;

        // The chosen time is reported to this listener.
        TimePickerDialog mTimePicker = new TimePickerDialog(thisActivity, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour,
                                  int selectedMinute) {

            }
        }, hour,
                minute, is24HRFormat);

        mTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //after dialog is closed
            }
        });
        mTimePicker.show();
    }

    /**
     * Adds or rebuilds a rating row, with a RatingBar at its default settings as the preview.
     */
    private void addRatingBarInputWidget(final int index, final boolean isEdit, final String id, final String name, final boolean isRequired, final String metadata, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        // Removal and position recording, as in every other row.
        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            // RATING_BAR is the stored type; the required flag is stored as 1 or 0.
            jsonObjElement.put("ElementType", "RATING_BAR");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            if (isRequired) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        rootLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        // rating bar
        RatingBar ratingBar = new RatingBar(thisActivity);
        // The preview bar keeps its default size and star count.
        LinearLayout.LayoutParams ratingBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ratingBar.setLayoutParams(ratingBarParams);
        cardLayout.addView(ratingBar);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing reopens the rating dialog for this element number.
                showRatingBarDialog(index, true, id, name, isRequired, metadata, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds a radio group row. The options are stored as a JSON array and shown as
     * radio buttons, with the default option checked.
     */
    private void addRadioGroupInputWidget(final int index, final boolean isEdit, final String id, final String name, final ArrayList<String> options, final String defaultOption, final String metadata, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // A private copy for the edit button. initElements clears and refills the list it passes
        // for every element, and without the copy this row's edit dialog would show another
        // element's options. Made after the duplicate check, so a null list makes it throw.
        final ArrayList<String> finalOptions = new ArrayList<>(options);

        setChangesInFormStatus(true);

        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            jsonObjElement.put("ElementType", "RADIO_GROUP");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            // A null default removes the DefaultValue key instead of storing JSON null.
            jsonObjElement.put("DefaultValue", defaultOption);

            // The JSONArray copies the list's values at this moment, so later changes to options
            // do not reach the JSON.
            JSONArray listJsonArray = new JSONArray(options);

            jsonObjElement.put("Options", listJsonArray);
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        rootLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        // radio group
        RadioGroup radioGroup = new RadioGroup(thisActivity);

        // One radio button per option, in list order.
        for (String str : options) {
            RadioButton radioButton = new RadioButton(thisActivity);
            radioButton.setText(str);
            radioGroup.addView(radioButton);

            // The option whose text equals the default is checked; matching is exact and
            // case-sensitive.
            if (str.equals(defaultOption)) {
                radioButton.setChecked(true);
            }
        }

        cardLayout.addView(radioGroup);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the private copy, so the dialog shows the options this row was built
                // with.
                showRadioGroupDialog(index, true, id, name, finalOptions, defaultOption, metadata, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds an admin list row. Its options are the MapKey values of the TempAdminList
     * in the metadata, shown in a spinner preview.
     */
    private void addSpinnerAdminsInputWidget(final int index, final boolean isEdit, final boolean required, final String id, final String name, final String metadata, final String dataSource, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        removeElementFromLayoutAt(index);

        // Filled from the metadata below, then used both as the stored Options and as the
        // preview's items.
        final ArrayList<String> spinnerDataValues = new ArrayList<String>();

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            jsonObjElement.put("ElementType", "TEMP_ADMIN_LIST");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            // Required is written only when true, so a non-required admin list has no Required key
            // at all.
            if (required) {
                jsonObjElement.put("Required", 1);
            }

            // This local jsonObject hides the field inside the try. The metadata is parsed twice:
            // here for the list and again below for the stored MetaData.
            JSONObject jsonObject = new JSONObject(metadata);
            if (jsonObject.has("TempAdminList")) {
                JSONArray tempAdminList = jsonObject.getJSONArray("TempAdminList");
                for (int i = 0; i < tempAdminList.length(); i++) {

                    JSONObject obj = tempAdminList.getJSONObject(i);
                    // For example, a TempAdminList of [{"MapKey":"a"},{"MapKey":"b"}] gives the
                    // options ["a","b"]. An entry without MapKey throws, and the slot is not
                    // written.
                    spinnerDataValues.add(obj.getString("MapKey"));
                }
            }

            // With no TempAdminList, Options is an empty array.
            JSONArray listJsonArray = new JSONArray(spinnerDataValues);

            jsonObjElement.put("Options", listJsonArray);

            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        rootLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        // spinner
        LinearLayout spinnerContainer = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams spinnerContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int spinnerLinearPadding = (int) (3 * getResources().getDisplayMetrics().density);
        spinnerContainerParams.setMargins(spinnerLinearPadding, 0, spinnerLinearPadding, 0);
        spinnerContainer.setPadding(spinnerLinearPadding, spinnerLinearPadding, spinnerLinearPadding, spinnerLinearPadding);
        spinnerContainer.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));
        spinnerContainer.setLayoutParams(spinnerContainerParams);
        spinnerContainer.setOrientation(LinearLayout.VERTICAL);

        Spinner spinner = new Spinner(thisActivity);
        // Uses the multi-line dropdown row layout, so long keys wrap.
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(thisActivity, R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view, spinnerDataValues);

        spinner.setAdapter(spinnerArrayAdapter);

        spinnerContainer.addView(spinner);

        cardLayout.addView(spinnerContainer);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dataSource plays no part in building this row; it is only passed back to the
                // edit dialog.
                showSpinnerAdminsDialog(index, true, required, id, name, metadata, dataSource, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds a dropdown list row. It stores options, default and required flag, and
     * shows a spinner preview preselected on the default.
     */
    private void addSpinnerInputWidget(final int index, final boolean isEdit, final String id, final String name, final ArrayList<String> options, final String defaultOption, final String metadata, final boolean required, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        // The edit button's own copy, kept safe from initElements clearing and reusing the list it
        // passes in.
        final ArrayList<String> finalOptions = new ArrayList<>(options);

        setChangesInFormStatus(true);

        removeElementFromLayoutAt(index);

        //
        /// Updating element to JsonArray
        //
        try {
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            jsonObjElement.put("ElementType", "SPINNER");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);
            if (required) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }
            // A null default removes the key from the JSON, as with the other put calls given a
            // Java null.
            jsonObjElement.put("DefaultValue", defaultOption);

            JSONArray listJsonArray = new JSONArray(options);

            jsonObjElement.put("Options", listJsonArray);
            jsonObjElement.put("MetaData", new JSONObject(metadata));

            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ///////

        ///
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        rootLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        // spinner
        LinearLayout spinnerContainer = new LinearLayout(getApplicationContext());
        LinearLayout.LayoutParams spinnerContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final int spinnerLinearPadding = (int) (3 * getResources().getDisplayMetrics().density);
        spinnerContainerParams.setMargins(spinnerLinearPadding, 0, spinnerLinearPadding, 0);
        spinnerContainer.setPadding(spinnerLinearPadding, spinnerLinearPadding, spinnerLinearPadding, spinnerLinearPadding);
        spinnerContainer.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));
        spinnerContainer.setLayoutParams(spinnerContainerParams);
        spinnerContainer.setOrientation(LinearLayout.VERTICAL);

        Spinner spinner = new Spinner(thisActivity);
        ArrayList<String> datas = new ArrayList<String>();

        // A third, element-by-element copy is used only as the preview adapter's items.
        for (int i = 0; i < options.size(); i++) {
            datas.add(options.get(i));
        }

        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(thisActivity, R.layout.form_list_rows_dropdown, R.id.multiline_spinner_text_view, datas);

        spinner.setAdapter(spinnerArrayAdapter);

        // getPosition returns -1 when the default is null or not among the options.
        spinner.setSelection(spinnerArrayAdapter.getPosition(defaultOption));

        spinnerContainer.addView(spinner);

        cardLayout.addView(spinnerContainer);

        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the private copy, so the dialog shows this row's own options.
                showSpinnerDialog(index, true, id, name, finalOptions, defaultOption, metadata, required,attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);


        Utils.hideKeyboard(thisActivity);
    }

    /**
     * Adds or rebuilds an auto search row. The preview shows the chosen data source and column in
     * two disabled spinners. The element's JSON is written after the row is built, because the row
     * building is what decides IsDataValid.
     */
    private void addAutoSearchInputWidget(final int index, final boolean isEdit, final String id, final String name, final String linkedTo, final String column, final String metadata, final String dataSource, final boolean useThisToSendNotification, final boolean required, final String dataSourceKey, final String hint, final String attributes) {

        if (!isEdit) {
            // Check if this field is already added
            if (elements.containsValue(id)) {
                Utils.showToast(thisActivity, thisActivity.getResources().getString(R.string.elementWithThisNameAlreadyExists));
                return;
            }
        }

        setChangesInFormStatus(true);

        removeElementFromLayoutAt(index);

        // Becomes true only when a data source's key equals dataSourceKey and linkedTo is not
        // null. It is stored in the MetaData, and isInputValid blocks saving while it is false.
        boolean isDataValid = false;

        //
        /// Layout part
        ///
        // left layout
        LinearLayout rootLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootLayoutParams);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setTag(index);

        final int margin50 = (int) (50 * getResources().getDisplayMetrics().density);

        // Drag layout
        LinearLayout dragLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams dragLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        dragLayout.setLayoutParams(dragLayoutParams);
        dragLayout.setOrientation(LinearLayout.VERTICAL);

        // drag handle
        ImageView ivDragHandle = new ImageView(thisActivity);
        LinearLayout.LayoutParams ivDragHandleLayoutParams = new LinearLayout.LayoutParams(margin50, margin50);
        rootLayoutParams.gravity = Gravity.CENTER;
        ivDragHandle.setLayoutParams(ivDragHandleLayoutParams);
        ivDragHandle.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.ic_action_unfold_more));

        // add drag ui to layout
        dragLayout.addView(ivDragHandle);

        // add left drag layout
        rootLayout.addView(dragLayout);
        ///////

        ///
        // card content holder
        ///
        LinearLayout cardLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardLayout.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.form_linear_layout_border_shadow));

        final int padding = (int) (10 * getResources().getDisplayMetrics().density);

        linearLayoutParams.setMargins(padding, 0, padding, 0);
        cardLayout.setPadding(padding, padding, padding, padding);
        cardLayout.setLayoutParams(linearLayoutParams);
        cardLayout.setOrientation(LinearLayout.VERTICAL);

        // prepare the text view that we want to add
        TextView textViewTitle = new TextView(thisActivity);
        textViewTitle.setText(name);
        textViewTitle.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams textViewTitleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        int margin5 = (int) (5 * getResources().getDisplayMetrics().density);

        textViewTitleLayoutParams.setMargins(0, 0, 0, margin5);
        textViewTitle.setLayoutParams(textViewTitleLayoutParams);

        //////
        cardLayout.addView(textViewTitle);

        //////
        try {

            // dataSource is the DataSource entry text. This local jsonObject hides the field, and
            // a missing AllowUserInput throws, which skips the whole preview block.
            JSONObject jsonObject = new JSONObject(dataSource);
            boolean allowUserDefinedAnswers = jsonObject.getBoolean("AllowUserInput");

            // The first spinner lists the data sources and the second lists the columns of the
            // selected one.
            Spinner spinnerDataSources = new Spinner(getApplicationContext());
            final Spinner spinnerSelectedQuery = new Spinner(getApplicationContext());

            TextView textViewSelectedDataSource = new TextView(thisActivity);
            textViewSelectedDataSource.setText(thisActivity.getResources().getString(R.string.selected_data_source));

            LinearLayout.LayoutParams textViewSelectedDataSourceParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textViewSelectedDataSourceParams.setMargins(0, 20, 0, 0);
            textViewSelectedDataSource.setLayoutParams(textViewSelectedDataSourceParams);

            cardLayout.addView(textViewSelectedDataSource);
            cardLayout.addView(spinnerDataSources);
            cardLayout.addView(spinnerSelectedQuery);

            // Both spinners are disabled, so they only show the current choice; changes go through
            // the edit dialog.
            spinnerDataSources.setEnabled(false);
            spinnerSelectedQuery.setEnabled(false);


            // Every entry of ElementDataSource becomes a spinner item, and the index of a match is
            // remembered as the preselection.
            JSONArray dataSources = jsonObject.getJSONArray("ElementDataSource");
            int dataSourceDefaultIndex = 0;

            final List<FormDataSourceModel> formDataSourceList = new ArrayList<FormDataSourceModel>();
            for (int i = 0; i < dataSources.length(); i++) {
                // If several entries carry the same key, the last one wins, since the index is
                // overwritten on each match.
                if (linkedTo != null && dataSources.getJSONObject(i).getString("DataSourceKey").equals(dataSourceKey)) {
                    dataSourceDefaultIndex = i;
                    isDataValid = true;
                }

                // DataSourceName and DisplayName are required and throw when absent; the other
                // five fields become empty strings.
                FormDataSourceModel formDataSourceModel = new FormDataSourceModel(dataSources.getJSONObject(i).getString("DataSourceName"),
                        dataSources.getJSONObject(i).getString("DisplayName"),
                        dataSources.getJSONObject(i).has("Url") ? dataSources.getJSONObject(i).getString("Url") : "",
                        dataSources.getJSONObject(i).has("Method") ? dataSources.getJSONObject(i).getString("Method") : "",
                        dataSources.getJSONObject(i).has("JsonData") ? dataSources.getJSONObject(i).getString("JsonData") : "",
                        dataSources.getJSONObject(i).has("Columns") ? dataSources.getJSONObject(i).getString("Columns") : "",
                        dataSources.getJSONObject(i).has("DataSourceKey") ? dataSources.getJSONObject(i).getString("DataSourceKey") : "");

                formDataSourceList.add(formDataSourceModel);
            }

            // With no data sources, no adapter is set and the spinner stays empty.
            FormDataSourceSpinnerAdapter dataSourceSpinnerAdapter = formDataSourceList.size() != 0 ? new FormDataSourceSpinnerAdapter(thisActivity, R.layout.spinner_form_data_source_rows, formDataSourceList) : null;
            spinnerDataSources.setAdapter(dataSourceSpinnerAdapter);
            // Selecting the matched source, or 0 when there was no match, is what makes the
            // listener below fill the column spinner.
            spinnerDataSources.setSelection(dataSourceDefaultIndex);

            // Rebuilds the column spinner for the selected source from its Columns JSON,
            // preselecting the column named by column.
            spinnerDataSources.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    List<FormDataSourceFieldModel> formDataSourceFieldModelList = new ArrayList<FormDataSourceFieldModel>();

                    try {
                        // Columns is stored as text and parsed here; a parse failure leaves the
                        // column spinner as it was.
                        JSONArray columns = new JSONArray(formDataSourceList.get(position).getColumns());

                        int columnsDefaultIndex = 0;
                        for (int i = 0; i < columns.length(); i++) {

                            // Compared with equals; a null column never matches, and the first
                            // column is shown.
                            if (columns.getJSONObject(i).getString("ColumnName").equals(column)) {
                                columnsDefaultIndex = i;
                            }

                            // DisplayName, ColumnName and Query are all required for each column.
                            FormDataSourceFieldModel formDataSourceFieldModel = new FormDataSourceFieldModel(columns.getJSONObject(i).getString("DisplayName"),
                                    columns.getJSONObject(i).getString("ColumnName"),
                                    columns.getJSONObject(i).getString("Query")
                            );

                            formDataSourceFieldModelList.add(formDataSourceFieldModel);
                        }

                        // An empty column list gives no adapter.
                        FormDataSourceFieldsSpinnerAdapter dataSourceFieldsSpinnerAdapter = formDataSourceFieldModelList.size() != 0 ? new FormDataSourceFieldsSpinnerAdapter(thisActivity, R.layout.spinner_form_data_source_fields_rows, formDataSourceFieldModelList) : null;
                        spinnerSelectedQuery.setAdapter(dataSourceFieldsSpinnerAdapter);
                        spinnerSelectedQuery.setSelection(columnsDefaultIndex);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } catch (Exception e) {
            // Any failure here leaves the card with whatever preview views were added before the
            // failure, and the row is still completed below.
            e.printStackTrace();

        }

        //////
        // action layout
        LinearLayout actionLayout = new LinearLayout(thisActivity);
        LinearLayout.LayoutParams actionLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLayoutParams.setMargins(8, 16, 8, 16);
        actionLayout.setLayoutParams(actionLayoutParams);
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionLayout.setGravity(Gravity.END);

        // edit button
        Button edit = getEditButton();

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The edit dialog is reopened with the same data source text and key, so
                // confirming recomputes IsDataValid.
                showAutoSearchDialog(index, true, id, name, linkedTo, column, useThisToSendNotification, dataSource, required, dataSourceKey, metadata, hint, attributes);
            }
        });

        actionLayout.addView(edit);

        // delete button
        Button delete = getDeleteButton();

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeElementAt(index);
            }
        });

        actionLayout.addView(delete);

        ///////

        // add action layout
        cardLayout.addView(actionLayout);

        // make the card clickable
        cardLayout.setClickable(true);

        // add card layout
        rootLayout.addView(cardLayout);

        if (removedRowPosition < 0) {
            formElementsLayout.addView(rootLayout);
        } else {
            formElementsLayout.addView(rootLayout, removedRowPosition);
        }

        // the whole row acts as its own drag handle
        formElementsLayout.setViewDraggable(rootLayout, rootLayout);
        // The row is on screen before the JSON below is written, so a failure in the JSON step
        // leaves a visible row without a JSON slot.
        Utils.hideKeyboard(thisActivity);

        // create the json for auto search
        try {
            // Written last, because isDataValid is only known once the data source loop above has
            // run.
            JSONObject jsonObjElement = new JSONObject();
            jsonObjElement.put("SequenceNo", index);
            jsonObjElement.put("ElementType", "AUTO_COMPLETE");
            jsonObjElement.put("ElementID", id);
            jsonObjElement.put("FieldLabel", name);

            if (required) {
                jsonObjElement.put("Required", 1);
            } else {
                jsonObjElement.put("Required", 0);
            }

            // Auto search elements have an empty default and an empty Options array.
            jsonObjElement.put("DefaultValue", "");
            jsonObjElement.put("Options", new JSONArray());

            // Marks the value as linked, together with LinkedTo below.
            jsonObjElement.put("ValueType", "LINKED_VALUE");
            jsonObjElement.put("LinkedTo", linkedTo);
            jsonObjElement.put("Hint", hint);

            // getString returns nested objects as text too, so JsonData works whether it is stored
            // as text or as an object; either way it is written back as an object. A missing
            // JsonData throws, and neither the slot nor the map is updated.
            JSONObject jsonObjectMetaData = new JSONObject(metadata);
            jsonObjectMetaData.put("JsonData", new JSONObject(jsonObjectMetaData.getString("JsonData")));
            jsonObjectMetaData.put("IsDataValid", isDataValid);

            jsonObjElement.put("MetaData", jsonObjectMetaData);
            if (attributes != null) {
                jsonObjElement.put("Attributes", new JSONObject(attributes));
            } else {
                jsonObjElement.put("Attributes", JSONObject.NULL);
            }

            // The slot is written only now, after the metadata has been rebuilt.
            jsonArrayElements.put(index, jsonObjElement);

            elements.put(index, id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the auto search data, builds the final ordered element list from the rows on screen,
     * and sends jsonObject to actionUrl. Success closes the screen with the server's refresh flag;
     * failure shows a toast and restores the save button.
     */
    private void saveForm() {

        // An invalid auto search source stops the save before anything changes.
        if (!isInputValid()) {
            return;
        }

        // The progress item takes the save item's place until the request finishes.
        miActionSaveItem.setVisible(false);
        miActionProgressItem.setVisible(true);

        try {
            JSONArray jsonArrayFinalArray = new JSONArray();

            // The order of the children decides the output order. The section row, child 0, has no
            // matching element JSON, so position 0 stays empty and is removed below.
            for (int i = 0; i < formElementsLayout.getChildCount(); i++) {
                Object obj = formElementsLayout.getChildAt(i).getTag();

                // Tags are Integers; they are compared as text with the SequenceNo read through
                // getString.
                String sequential = obj.toString();

                for (int j = 0; j < jsonArrayElements.length(); j++) {
                    if (!jsonArrayElements.isNull(j)) {
                        // Works on a copy, so the renumbering below never changes the stored
                        // SequenceNo. The stored value must stay equal to the row's tag for
                        // matching on a later save.
                        JSONObject jsonObject = new JSONObject(jsonArrayElements.getJSONObject(j).toString());

                        if (sequential.equalsIgnoreCase(jsonObject.getString("SequenceNo"))) {

                            // The new SequenceNo is the row's child position plus one. For
                            // example, with rows [section, B tag 3, A tag 2], B gets 2 and A gets
                            // 3.
                            int sequentialIndex = i + 1;
                            jsonObject.put("SequenceNo", sequentialIndex);
                            // put at the child position pads the skipped position 0 with null.
                            jsonArrayFinalArray.put(i, jsonObject);
                            break;
                        }
                    }
                }
            }

            // Remove null values
            JSONArray jsonArrayNew = new JSONArray();
            // Drops the null padding, so the list starts at index 0 in on-screen order.
            for (int i = 0; i < jsonArrayFinalArray.length(); i++) {
                if (!jsonArrayFinalArray.isNull(i)) {
                    jsonArrayNew.put(jsonArrayFinalArray.get(i));
                }
            }

            if (sectionJsonObject != null) {
                sectionJsonObject.put("Elements", jsonArrayNew);
            }
            // Slot 0 is overwritten each time, so retrying after a failed request still sends a
            // single section.
            jsonArraySections.put(0, sectionJsonObject);

            // The original Elements of an edited form is replaced by the rebuilt sections array.
            jsonObject.put("Elements", jsonArraySections);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String api = actionUrl;

        // Adds a users parameter holding {"selected": <id>} as plain JSON text, with no URL
        // encoding.
        if (curr_context_Usertagid != null) {
            try {
                JSONObject context = new JSONObject();
                context.put("selected", curr_context_Usertagid);

                Uri uri = Uri.parse(api);
                // Chooses the separator: a URL with no query gets ?users=, and a URL that has one,
                // such as ?a=1, gets &users=. getQueryParameterNames throws for URIs that are not
                // hierarchical, and the catch then leaves the URL unchanged.
                Set<String> unmodifiableQueryParameterNames = uri.getQueryParameterNames();

                if (unmodifiableQueryParameterNames.size() == 0) {
                    api = api.concat("?users=").concat(context.toString());
                } else {
                    api = api.concat("&users=").concat(context.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sends jsonObject's text with actionMethod; the callback below decides whether the screen
        // closes.
        TwigmeAPI.fetch(this, api, actionMethod, jsonObject.toString(), true, new TwigmeAPI.IAPICallback() {
            @Override
            public void success(TwigmeAPI.CallResult result) {

                String response = result.getResponseText();

                // Stays false when the response is not JSON or has no refresh key.
                boolean refresh = false;

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("refresh")) {
                        refresh = jsonObject.getBoolean("refresh");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The caller receives RESULT_OK and whether it should reload.
                finishActivity(refresh);
            }

            @Override
            public void failure(TwigmeAPI.CallResult result) {
                // The save button comes back so the designer can try again; the form stays as it
                // was.
                Utils.showToast(thisActivity, "" + result.getFailureMessage());
                miActionSaveItem.setVisible(true);
                miActionProgressItem.setVisible(false);
            }
        });
    }

    /**
     * Returns RESULT_OK with a refresh extra and closes the screen. The title dialog's Cancel uses
     * it with false.
     */
    public void finishActivity(boolean refresh) {
        Intent i = new Intent();
        i.putExtra("refresh", refresh);
        setResult(Activity.RESULT_OK, i);

        finish();
    }

    /**
     * Records whether the form has unsaved edits, for onBackPressed.
     */
    private void setChangesInFormStatus(boolean status) {
        didSomeChangesInForm = status;
    }

    /**
     * With unsaved changes, back opens a non-cancelable choice: Cancel stays on the screen, Save
     * runs the same save as the toolbar item, and Discard closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (didSomeChangesInForm) {
            final AlertDialog.Builder deleteDialog = new AlertDialog.Builder(thisActivity);
            deleteDialog.setTitle(thisActivity.getResources().getString(R.string.alert));
            deleteDialog.setMessage(thisActivity.getResources().getString(R.string.youHaveUnsavedChanges));
            deleteDialog.setNeutralButton(thisActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    dialog.dismiss();
                }
            });
            deleteDialog.setNegativeButton(thisActivity.getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    prepareFormJson();
                    saveForm();
                }
            });

            // finish without setResult hands the caller the default RESULT_CANCELED.
            deleteDialog.setPositiveButton(thisActivity.getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int pos) {
                    finish();
                }
            });
            deleteDialog.setCancelable(false);
            deleteDialog.show();
        }
    }

    private void prepareFormJson() {
    }

    /**
     * Returns false, after a toast, at the first auto search element whose MetaData has
     * IsDataValid false. A missing flag counts as valid, and any exception while reading also ends
     * in true.
     */
    public boolean isInputValid() {

        try {
            for (int i = 0; i < jsonArrayElements.length(); i++) {
                // Null slots from deletes and unused numbers are skipped.
                if (!jsonArrayElements.isNull(i) && jsonArrayElements.getJSONObject(i).has("ElementType") && jsonArrayElements.getJSONObject(i).get("ElementType").equals("AUTO_COMPLETE")) {
                    JSONObject object = jsonArrayElements.getJSONObject(i);
                    if (object.has("MetaData")) {
                        JSONObject metaData = object.getJSONObject("MetaData");
                        if (metaData.has("IsDataValid")) {
                            if (!metaData.getBoolean("IsDataValid")) {
                                Utils.showToast(getApplicationContext(), thisActivity.getResources().getString(R.string.invalidDataSource));
                                return false;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Builds the grid entries in display order. Each id comes from an integer resource, and
     * handleOnItemClick compares against the same resources to choose the dialog.
     */
    private void generateCustomDialog() {
        defaultCustomDialogModels = new ArrayList<>();
        CustomDialogModel customDialogLabel = new CustomDialogModel();
        customDialogLabel.setIsDefault(true);
        customDialogLabel.setId(getResources().getInteger(R.integer.create_form_label));
        customDialogLabel.setTitle(getResources().getString(R.string.add_label));
        customDialogLabel.setImage(R.mipmap.ic_action_description);
        defaultCustomDialogModels.add(customDialogLabel);

        CustomDialogModel customDialogEditText = new CustomDialogModel();
        customDialogEditText.setIsDefault(true);
        customDialogEditText.setId(getResources().getInteger(R.integer.create_form_edit_text));
        customDialogEditText.setTitle(getResources().getString(R.string.add_edit_text));
        customDialogEditText.setImage(R.mipmap.ic_action_edit);
        defaultCustomDialogModels.add(customDialogEditText);

        CustomDialogModel customDialogSearch = new CustomDialogModel();
        customDialogSearch.setIsDefault(true);
        customDialogSearch.setId(getResources().getInteger(R.integer.create_form_search));
        customDialogSearch.setTitle(getResources().getString(R.string.add_edit_auto_search_text));
        customDialogSearch.setImage(R.mipmap.ic_action_search);
        defaultCustomDialogModels.add(customDialogSearch);

        CustomDialogModel customDialogCheckBox = new CustomDialogModel();
        customDialogCheckBox.setIsDefault(true);
        customDialogCheckBox.setId(getResources().getInteger(R.integer.create_form_check_box));
        customDialogCheckBox.setTitle(getResources().getString(R.string.add_checkbox));
        customDialogCheckBox.setImage(R.mipmap.ic_action_check_box);
        defaultCustomDialogModels.add(customDialogCheckBox);

        CustomDialogModel customDialogRadioButton = new CustomDialogModel();
        customDialogRadioButton.setIsDefault(true);
        customDialogRadioButton.setId(getResources().getInteger(R.integer.create_form_radio_button));
        customDialogRadioButton.setTitle(getResources().getString(R.string.add_radio_group));
        customDialogRadioButton.setImage(R.mipmap.ic_action_radio_button_checked);
        defaultCustomDialogModels.add(customDialogRadioButton);

        CustomDialogModel customDialogSpinner = new CustomDialogModel();
        customDialogSpinner.setIsDefault(true);
        customDialogSpinner.setTitle(getResources().getString(R.string.add_spinner));
        customDialogSpinner.setId(getResources().getInteger(R.integer.create_form_list));
        customDialogSpinner.setImage(R.mipmap.ic_action_format_list_bulleted);
        defaultCustomDialogModels.add(customDialogSpinner);

        CustomDialogModel customDialogDatePicker = new CustomDialogModel();
        customDialogDatePicker.setIsDefault(true);
        customDialogDatePicker.setId(getResources().getInteger(R.integer.create_form_date_picker));
        customDialogDatePicker.setTitle(getResources().getString(R.string.add_date_picker));
        customDialogDatePicker.setImage(R.mipmap.ic_action_event);
        defaultCustomDialogModels.add(customDialogDatePicker);

        CustomDialogModel customDialogTimePicker = new CustomDialogModel();
        customDialogTimePicker.setIsDefault(true);
        customDialogTimePicker.setTitle(getResources().getString(R.string.add_time_picker));
        customDialogTimePicker.setId(getResources().getInteger(R.integer.create_form_time_picker));
        customDialogTimePicker.setImage(R.mipmap.ic_action_schedule);
        defaultCustomDialogModels.add(customDialogTimePicker);

        CustomDialogModel customDialogRatingBar = new CustomDialogModel();
        customDialogRatingBar.setIsDefault(true);
        customDialogRatingBar.setId(getResources().getInteger(R.integer.create_form_rating_bar));
        customDialogRatingBar.setTitle(getResources().getString(R.string.add_rating_bar));
        customDialogRatingBar.setImage(R.mipmap.ic_action_star_half);
        defaultCustomDialogModels.add(customDialogRatingBar);

        CustomDialogModel customDialogSpinnerAdmin = new CustomDialogModel();
        customDialogSpinnerAdmin.setIsDefault(true);
        customDialogSpinnerAdmin.setTitle(getResources().getString(R.string.add_spinner_admins));
        customDialogSpinnerAdmin.setId(getResources().getInteger(R.integer.create_form_admin_list));
        customDialogSpinnerAdmin.setImage(R.mipmap.ic_action_storage);
        defaultCustomDialogModels.add(customDialogSpinnerAdmin);

        CustomDialogModel customDialogUpload = new CustomDialogModel();
        customDialogUpload.setIsDefault(true);
        customDialogUpload.setId(getResources().getInteger(R.integer.create_form_upload_file));
        customDialogUpload.setTitle(getResources().getString(R.string.add_upload));
        customDialogUpload.setImage(R.mipmap.ic_action_upload);
        defaultCustomDialogModels.add(customDialogUpload);

        CustomDialogModel customDialogProgressBar = new CustomDialogModel();
        customDialogProgressBar.setIsDefault(true);
        customDialogProgressBar.setId(getResources().getInteger(R.integer.create_form_progress_bar));
        customDialogProgressBar.setTitle(getResources().getString(R.string.add_progress_bar));
        customDialogProgressBar.setImage(R.mipmap.ic_action_trending_flat);
        defaultCustomDialogModels.add(customDialogProgressBar);

        CustomDialogModel customDialogLocationCapture = new CustomDialogModel();
        customDialogLocationCapture.setIsDefault(true);
        customDialogLocationCapture.setId(getResources().getInteger(R.integer.create_form_location_capture));
        customDialogLocationCapture.setTitle(getResources().getString(R.string.add_location_capture));
        customDialogLocationCapture.setImage(R.mipmap.ic_action_pin_drop);
        defaultCustomDialogModels.add(customDialogLocationCapture);
    }

    /**
     * Shows the grid of element types at the bottom of the screen. Tapping an entry dismisses the
     * grid and opens the matching setup dialog.
     */
    private void showCustomDialog(ArrayList<CustomDialogModel> customDialogModels) {

        BaseAdapter adapter;

        Holder holder;
        // The type is fixed to Grid, so the grid holder and grid item layout are used.
        String type = "Grid";

        switch (type) {
            case "Grid":
                int columns;
                // At most three columns. With the thirteen entries this gives three columns and
                // five rows, the last holding one entry.
                if (customDialogModels.size() < 3) {
                    columns = customDialogModels.size();
                } else {
                    columns = 3;
                }

                holder = new GridHolder(columns);
                adapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_grid_item, customDialogModels, true, this);
                break;
            case "List":
            default:
                holder = new ListHolder();
                adapter = new CustomDialogAdapter(getApplicationContext(), R.layout.custom_dialog_list_item, customDialogModels, false, this);
                break;
        }

        // Opens the grid dialog at the bottom of the screen, not expanded.
        showCompleteDialog(holder, Gravity.BOTTOM, adapter, new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                Log.e(TAG, "Onclick listener called");
            }
        }, new OnItemClickListener() {
            @Override
            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                Log.e(TAG, "onCustomDialogItemClick() called with: item = [" + item + "], position = [" + position + "]");
            }
        }, new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
                Log.e(TAG, "dismiss listener invoked!");
                // When the dismissed dialog ends while the field still holds a dialog, that dialog
                // is shown again.
                if (customDialog != null) {
                    customDialog.show();
                }
            }
        }, new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
                Log.e(TAG, "cancel listener invoked!");
                dismissCustomDialog();
            }
        }, new OnBackPressListener() {
            @Override
            public void onBackPressed(DialogPlus dialog) {
                Log.e(TAG, "backpress listener invoked!");
                dismissCustomDialog();
            }
        }, false);

    }

    /**
     * Builds and shows the grid dialog with the given holder, adapter and listeners. An earlier
     * dialog that is still showing is dismissed first.
     */
    private void showCompleteDialog(Holder holder, int gravity, BaseAdapter adapter, OnClickListener clickListener,
                                   OnItemClickListener itemClickListener, OnDismissListener dismissListener,
                                   OnCancelListener cancelListener, OnBackPressListener backPressListener, boolean expanded) {
        // A dialog that exists but is not showing is simply replaced below without being
        // dismissed.
        if (customDialog != null) {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
                customDialog = null;
            }
        }
        // Only the density factor is read; for example, it is 2.625 on some screens.
        final double densityDpi = getResources().getDisplayMetrics().density;
        DialogPlusBuilder dialogPlusBuilder =
                DialogPlus.newDialog(CreateFormActivity.this)
                        .setContentHolder(holder)
                        .setCancelable(true)
                        .setGravity(gravity)
                        .setAdapter(adapter)
                        .setOnItemClickListener(new OnItemClickListener() {
                            // Every item tap closes the grid and routes the tapped model to
                            // handleOnItemClick.
                            @Override
                            public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
                                Log.e(TAG, "onCustomDialogItemClick() called with: item = [" + item + "], position = [" + position + "]");
                                // The grid is closed before the setup dialog opens, so both are
                                // never shown together.
                                dismissCustomDialog();
                                handleOnItemClick((CustomDialogModel) item);
                            }
                        })
                        .setOnDismissListener(dismissListener)
                        .setExpanded(expanded)
                        .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setOnCancelListener(cancelListener)
                        .setOverlayBackgroundResource(R.color.black_semi_transparent)
                        .setContentBackgroundResource(R.drawable.custom_dialog_corner_background)
                        .setOutMostMargin(0, 0, 0, 0);

        // The cast applies to the density before multiplying, so density 2.625 gives 2 × 10 = 20
        // px, not 26.
        int paddingVertical = (int) densityDpi * 10;
        customDialog = dialogPlusBuilder
                .setPadding(0, paddingVertical, 0, paddingVertical)
                .setOnBackPressListener(backPressListener)
                .setHeader(R.layout.custom_dialog_header)
                .create();

        // The new dialog stays in customDialog until dismissCustomDialog clears it.
        customDialog.show();
    }

    /**
     * Dismisses the grid and clears the field, but only when it is showing; a dialog that is not
     * showing stays referenced.
     */
    public void dismissCustomDialog() {
        if (customDialog != null) {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
                customDialog = null;
            }
        }
    }

    /**
     * Opens the setup dialog for the tapped element type. Each branch takes the next elementIndex
     * when the dialog opens, so a dialog closed without confirming leaves an unused number.
     * saveForm skips such gaps, since their slots are null.
     */
    private void handleOnItemClick(CustomDialogModel item) {

        // Auto search takes its data source from jsonObject's DataSource array before the dialog
        // opens.
        if (item.getId() == getResources().getInteger(R.integer.create_form_search)) {

            // Reset, so a data source found for an earlier element is not reused when none matches
            // now.
            autoCompleteDataSource = null;
            try {

                if (jsonObject.has("DataSource")) {
                    JSONArray dataSourceJsonArray = jsonObject.getJSONArray("DataSource");
                    for (int j = 0; j < dataSourceJsonArray.length(); j++) {
                        JSONObject dataSourceSingleObject = dataSourceJsonArray.getJSONObject(j);
                        if (dataSourceSingleObject.get("ElementType").toString().equals("AUTO_COMPLETE")) {
                            // When AllowMultiple is false and any live element is already
                            // AUTO_COMPLETE, a toast is shown and the method returns without using
                            // up an element number.
                            boolean allowMultiple = dataSourceSingleObject.getBoolean("AllowMultiple");
                            if (!allowMultiple) {
                                for (int i = 0; i < jsonArrayElements.length(); i++) {
                                    if (!jsonArrayElements.isNull(i) && jsonArrayElements.getJSONObject(i).get("ElementType").equals(dataSourceSingleObject.get("ElementType"))) {
                                        Utils.showToast(getApplicationContext(), getApplicationContext().getResources().getString(R.string.onlyOneAutoSearchAllowed));
                                        return;
                                    }
                                }
                            }
                            // The first AUTO_COMPLETE entry found is the one given to the dialog.
                            autoCompleteDataSource = dataSourceSingleObject.toString();
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // New auto search elements start with notifications on, not required, and rootMetadata
            // as their metadata when there is one.
            showAutoSearchDialog(elementIndex++, false, null, null, null, null, true, autoCompleteDataSource, false, null, rootMetadata!=null?rootMetadata.toString():null, null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_label)) {
            // New labels start empty, with the section's MetaData as default metadata.
            showLabelDialog(elementIndex++, false, null, null, rootMetadata!=null?rootMetadata.toString():null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_edit_text)) {
            showEditTextDialog(elementIndex++, false, null, null, false, null, rootMetadata!=null?rootMetadata.toString():null, false, null,null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_check_box)) {
            showCheckBoxDialog(elementIndex++, false, null, null, false, rootMetadata!=null?rootMetadata.toString():null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_radio_button)) {
            // Null options and default are passed for a new radio group; addRadioGroupInputWidget
            // copies whatever list the dialog returns.
            showRadioGroupDialog(elementIndex++, false, null, null, null, null, rootMetadata!=null?rootMetadata.toString():null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_list)) {
            showSpinnerDialog(elementIndex++, false, null, null, null, null, rootMetadata!=null?rootMetadata.toString():null, false, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_date_picker)) {
            showDatePickerDialog(elementIndex++, false, null, null, false, rootMetadata!=null?rootMetadata.toString():null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_time_picker)) {
            showTimePickerDialog(elementIndex++, false, null, null, false, rootMetadata!=null?rootMetadata.toString():null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_rating_bar)) {
            showRatingBarDialog(elementIndex++, false, null, null, false, rootMetadata!=null?rootMetadata.toString():null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_admin_list)) {
            // Admin lists take their data source from TempAdminDataSource.ElementDataSource; it
            // stays null when either key is absent or reading it fails.
            String adminDataSource = null;

            try {
                if (jsonObject.has("TempAdminDataSource")) {
                    JSONObject tempAdminJsonObject = jsonObject.getJSONObject("TempAdminDataSource");

                    if (tempAdminJsonObject.has("ElementDataSource")) {
                        adminDataSource = tempAdminJsonObject.getJSONObject("ElementDataSource").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A new admin list starts as not required, with no id or label yet.
            showSpinnerAdminsDialog(elementIndex++, false, false, null, null, rootMetadata!=null?rootMetadata.toString():null, adminDataSource, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_upload_file)) {
            showUploadDialog(elementIndex++, false, null, null, false, rootMetadata!=null?rootMetadata.toString():null, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_progress_bar)) {
            showProgressBarDialog(elementIndex++, false, null, null, false, rootMetadata!=null?rootMetadata.toString():null, false, null);

        } else if (item.getId() == getResources().getInteger(R.integer.create_form_location_capture)) {
            showLocationCaptureDialog(elementIndex++, false, null, null, false, rootMetadata!=null?rootMetadata.toString():null, null);
        }
    }
}
