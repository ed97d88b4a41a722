package me.twig.twigme.activities;

import com.google.gson.Gson;

import me.twig.twigme.providers.InputWidgetDataSource;

/**
 * Adds or edits a product (ADD_PRODUCT, EDIT_PRODUCT): PRODUCT_WIDGETS is the action's data, the
 * product's form as an action with its inputs (InputWidgetDataSource JSON, not gzipped). It is
 * filled in and sent like any interaction; the reply returns under request 924.
 */
public class ProductAddEditActivity extends InteractionActivity {

    @Override
    protected InputWidgetDataSource readInteraction() {
        String json = getIntent().getStringExtra("PRODUCT_WIDGETS");
        try {
            return json == null ? null : new Gson().fromJson(json, InputWidgetDataSource.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
