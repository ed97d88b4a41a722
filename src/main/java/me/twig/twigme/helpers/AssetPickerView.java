package me.twig.twigme.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import me.twig.twigme.R;

/**
 * Picks one asset out of a list: a button that shows the chosen asset (or asks for one) and opens
 * the list as a single-choice dialog. Call initView first, then setAssetArr,
 * setAssetBtnOnClickListener and setDefaultValue.
 */
public class AssetPickerView extends LinearLayout {

    private final Activity parentActivity;
    private Button assetButton;
    private String[] assetArr = new String[0];
    private String selectedAsset;

    public AssetPickerView(Context context, Activity parentActivity) {
        super(context);
        this.parentActivity = parentActivity;
    }

    public void initView() {
        setOrientation(VERTICAL);
        assetButton = new Button(getContext());
        assetButton.setAllCaps(false);
        assetButton.setText(R.string.select_asset);
        addView(assetButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * null counts as no assets.
     */
    public void setAssetArr(String[] assetArr) {
        this.assetArr = assetArr != null ? assetArr : new String[0];
    }

    public void setAssetBtnOnClickListener() {
        assetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int checked = -1;
                for (int i = 0; i < assetArr.length; i++) {
                    if (assetArr[i].equals(selectedAsset)) {
                        checked = i;
                    }
                }
                new AlertDialog.Builder(parentActivity)
                        .setTitle(R.string.select_asset)
                        .setSingleChoiceItems(assetArr, checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setDefaultValue(assetArr[which]);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    /**
     * Shows value as the chosen asset; null or blank leaves none chosen.
     */
    public void setDefaultValue(String value) {
        if (value != null && value.trim().length() > 0) {
            selectedAsset = value;
            assetButton.setText(value);
        } else {
            selectedAsset = null;
            assetButton.setText(R.string.select_asset);
        }
    }

    /**
     * The chosen asset, null when none is.
     */
    public String getSelectedAsset() {
        return selectedAsset;
    }
}
