/*
 * Lets the user personalise the current product and returns the chosen values to the caller as
 * JSON. onCreate reads the sku, size and image extras and, only when extras are present,
 * populateCustomisations builds one input row per personalisation field of each customisation set
 * held in SearchManager2's sku detail, plus one balance line per set and a total. Every row
 * reports changes to updateBalance, which uses selectionState so each set's amount is added to or
 * removed from total once per change of state. On confirm the text, checkbox and spinner rows are
 * validated and written back into the sku detail, whose sets are then serialised into the result
 * intent. populateCustomisations must run before any row event, since personalisations,
 * selectionState and totalPriceView are set there.
 */
package com.jd.jdsports;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.managers.ActivityLauncher;
import com.jd.jdsports.ui.adapters.FlagSpinnerAdapter;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;
import com.app.sdk.error.ApiResult;
import com.d.a.callback.ProductsCallback;
import com.shop.app.model.content.SearchManager2;
import com.shop.product.model.CustomisationSet;
import com.shop.product.model.PersonalisationField;
import com.shop.product.model.ProductDetails;
import com.shop.product.model.ProductReview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomisationActivity extends AppCompatActivity implements ProductsCallback {
    private Toolbar toolbar;
    private ActionBar actionBar;
    private String sku;
    private String size;
    private String imageUrl;

    private ImageView productImage;
    private TextView nameView;
    private TextView sizeView;
    private TextView priceView;
    private Button cancelButton;
    private Button confirmButton;

    private LinearLayout customisationLayout;
    private LinearLayout balanceLayout;
    private TextView totalPriceView;

    /**
     * Customisation sets of the sku detail, searched by client id in updateBalance, isRequired and
     * validateValue.
     */
    private List<CustomisationSet> personalisations;
    /**
     * Maps each set's client id to whether that set's amount is currently counted in total; every
     * id starts false in populateCustomisations.
     */
    private Map<String, Boolean> selectionState;
    /**
     * Overwritten by each set in turn, so the balance total and later price strings use the last
     * set's currency.
     */
    private String currency = "";
    /**
     * Running order total: the product price plus the amounts of the sets currently active.
     */
    private float total;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customisation);

        toolbar = (Toolbar) findViewById(R.id.customisation_toolbar);
        toolbar.setLogo(R.drawable.ic_action_launcher);

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
        // Clicks on the toolbar's second child view go to the home screen through dispatchEvent.
        toolbar.getChildAt(1).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dispatchEvent();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Without extras no rows are built and the view fields stay unset.
        if (bundle != null) {
            sku = bundle.getString("sku");
            size = bundle.getString("size");
            imageUrl = bundle.getString("image");

            populateCustomisations();

            // set orientation for tablets at runtime
            if (DeviceUtil.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    // populate views and customisation rows from sku details
    private void populateCustomisations() {
        // initialise sku views
        productImage = (ImageView) findViewById(android.support.design.R.id.image);
        nameView = (TextView) findViewById(R.id.name);
        sizeView = (TextView) findViewById(R.id.size);
        priceView = (TextView) findViewById(R.id.price);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        confirmButton = (Button) findViewById(R.id.confirm_button);
        customisationLayout = (LinearLayout) findViewById(R.id.customisation_layout);
        balanceLayout = (LinearLayout) findViewById(R.id.balance_layout);

        // load product image at runtime
        Glide.with(this).load(imageUrl).fitCenter().into(productImage);

        // populate views with sku details
        ProductDetails productDetails = SearchManager2.getInstance().getSkuDetail();
        nameView.setText(productDetails.getName());
        // Appended after whatever text the layout already gives this view.
        sizeView.append(" " + size);

        // Clears only the strike-through paint flag and keeps the others, so the price shows
        // plain.
        priceView.setPaintFlags(priceView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        priceView.setText(DeviceUtil.formatPrice(this, productDetails.getPrice(), productDetails.getCurrency(), false));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The launching intent is returned unchanged with RESULT_CANCELED.
                Intent data = getIntent();
                setResult(RESULT_CANCELED, data);

                // finish activity
                finish();
            }
        });

        confirmButton.setOnClickListener(confirmClickListener);

        // add each customisation to parent view layout
        PersonalisationField customisation;
        CustomisationSet set;

        // get list of customisation sets
        personalisations = SearchManager2.getInstance().getSkuDetail().getCustomisationSets();
        selectionState = new HashMap<String, Boolean>();

        // Each set's rows are added before its balance line, so customisationLayout holds rows in
        // set order and balanceLayout holds one line per set.
        for (int i = 0; i < personalisations.size(); i++) {
            set = personalisations.get(i);
            String id = set.getClientId();
            currency = set.getCurrency();

            String name = set.getName();

            // initialise selected state
            selectionState.put(id, false);

            for (int j = 0; j < set.getCustomisations().size(); j++) {
                customisation = set.getCustomisations().get(j);

                String type = customisation.getType();
                String description = customisation.getDescription();
                int length = customisation.getMaxLength();
                String field = customisation.getField();
                List<String> options = customisation.getOptions();
                String icon = customisation.getIcon();

                // number fields become numeric text rows, string fields with allowed characters
                // become free text rows and other string fields become spinners over their
                // options; boolean fields become checkboxes and any other type gets no row.
                switch (type) {
                    case "boolean":
                        addBooleanRow(description, id, field, icon);
                        break;
                    case "number":
                        addStringRow(description, length, id, true, field, icon);
                        break;
                    case "string":
                        if (customisation.getAllowedCharacters() != null) {
                            addStringRow(description, length, id, false, field, icon);
                        } else {
                            addSpinnerRow(description, options, id, field, icon);
                        }

                        break;
                    default:
                        break;
                }
            }

            // add balance item for each customisation
            addBalanceItem(name, id);
        }

        // add total and pan the window when the keyboard shows
        addBalanceTotal();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // track screen view event
        AnalyticsTracker.getInstance().trackScreen("Personalisation");
    }

    /**
     * Up navigation behaves like back, which finishes without setting a result, so the caller sees
     * RESULT_CANCELED.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns off the transition animation whenever the activity pauses.
        overridePendingTransition(0, 0);
    }

    /**
     * Inflates a text row, tags its edit text with the field name and set id for the confirm pass,
     * caps it at length characters and hooks it to updateBalance.
     */
    private void addStringRow(String description, int length, String id, boolean numeric, String field, String icon) {
        View row = LayoutInflater.from(this).inflate(R.layout.customisation_row_string, null, false);

        // find icon resource
        ImageView iconView = (ImageView) row.findViewById(R.id.icon);
        int iconResource = 0;

        if (icon != null) {
            // if sku is a shirt, need to determine which type one shirt name or number
            if (icon.equals("shirt")) {
                // A shirt icon is split by description: one containing A-Z looks up
                // personalise_white_shirt_name, any other personalise_white_shirt_number.
                if (description.contains("A-Z")) {
                    icon += "_name";
                } else {
                    icon += "_number";
                }
            }

            // getIdentifier returns 0 when no drawable has that name, and a null icon also leaves
            // 0, so both cases get the default icon below.
            iconResource = getResources().getIdentifier("personalise_white_" + icon, "drawable", getPackageName());
        }

        if (iconResource != 0) {
            iconView.setImageDrawable(ContextCompat.getDrawable(this, iconResource));
        } else {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.menuicon_default, null));
        }

        EditText editText = (EditText) row.findViewById(R.id.editText);
        editText.setHint(description);
        // Only the maximum length is enforced while typing; the minimum is checked on confirm in
        // validateValue.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        editText.setTag(R.id.customisationName, field);
        editText.setTag(R.id.customisationSet, id);

        editText.setTextColor(ContextCompat.getColor(this, android.R.color.black));

        if (numeric)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // automatically add price to balance when value is input
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The set reports inactive only once the field is empty, and active while it
                // holds any text.
                if (s.length() == 0)
                    updateBalance(id, false);
                else
                    updateBalance(id, true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // add the row to main layout
        customisationLayout.addView(row);

        // ensure view does not auto focus
        editText.clearFocus();
    }

    private void addSpinnerRow(String description, List<String> options, String id, String field, String icon) {
        View row = LayoutInflater.from(this).inflate(R.layout.customisation_row_spinner, null, false);

        // find icon resource
        ImageView iconView = (ImageView) row.findViewById(R.id.icon);
        // Here a null icon is concatenated as the text null, so the lookup finds a drawable only
        // if one has that name; otherwise the default icon is used.
        int iconResource = getResources().getIdentifier("personalise_white_" + icon, "drawable", getPackageName());

        if (iconResource != 0) {
            iconView.setImageDrawable(ContextCompat.getDrawable(this, iconResource));
        } else {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.menuicon_default, null));
        }

        Spinner spinner = (Spinner) row.findViewById(R.id.spinner);
        spinner.setAdapter(new FlagSpinnerAdapter(this, R.layout.customisation_spinner_item, options));
        spinner.setTag(R.id.customisationName, field);
        spinner.setTag(R.id.customisationSet, id);
        // findTaggedViews matches this Spinner tag when confirm collects spinners.
        spinner.setTag(R.id.spinner, "Spinner");

        // make call out to change balance item / total price string
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position 0 counts as no choice and removes the set's amount; any other position adds
            // it.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // add selected option to balance item
                if (position != 0)
                    updateBalance(id, true);
                else
                    updateBalance(id, false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // add the row to main layout
        customisationLayout.addView(row);
    }

    private void addBooleanRow(String description, String id, String field, String icon) {
        View row = LayoutInflater.from(this).inflate(R.layout.customisation_row_boolean, null, false);

        // find icon resource
        ImageView iconView = (ImageView) row.findViewById(R.id.icon);
        int iconResource = getResources().getIdentifier("personalise_white_" + icon, "drawable", getPackageName());

        if (iconResource != 0) {
            iconView.setImageDrawable(ContextCompat.getDrawable(this, iconResource));
        } else {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.menuicon_default, null));
        }

        CheckBox checkBox = (CheckBox) row.findViewById(android.support.design.R.id.checkbox);
        // Every row is inflated from the same layout and so carries the same checkbox id; a
        // freshly generated id keeps each checkbox distinct.
        checkBox.setId(DeviceUtil.generateViewId());
        checkBox.setTag(R.id.customisationName, field);
        checkBox.setTag(R.id.customisationSet, id);
        // findTaggedViews matches this CB tag when confirm collects checkboxes.
        checkBox.setTag(android.support.design.R.id.checkbox, "CB");

        // make call out to change balance item / total price string
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    updateBalance(id, true);
                else
                    updateBalance(id, false);
            }
        });

        TextView descriptionTextView = (TextView) row.findViewById(R.id.description);
        descriptionTextView.setText(description);

        // add the row to main layout
        customisationLayout.addView(row);
    }

    // add item to customisation balance for each set
    private void addBalanceItem(String name, String id) {
        // Each set's balance line starts at zero; its price view is tagged with the set id so
        // updateBalance can find it with findViewWithTag.
        View balanceItem = LayoutInflater.from(this).inflate(R.layout.customisation_balance_item, null, false);

        TextView nameView = (TextView) balanceItem.findViewById(R.id.customisation_name);
        nameView.setText(name);
        TextView priceView = (TextView) balanceItem.findViewById(R.id.customisation_price);
        priceView.setText(DeviceUtil.formatPrice(this, "0.00", currency, false));
        priceView.setId(DeviceUtil.generateViewId());
        priceView.setTag(id);

        balanceLayout.addView(balanceItem);
    }

    // add total price to order along with total price in footer
    private void addBalanceTotal() {
        // Seeds total from the product price. With a null price total stays 0 and the view gets no
        // text; a price that is not a decimal number makes parseFloat throw NumberFormatException.
        View balanceTotal = LayoutInflater.from(this).inflate(R.layout.customisation_balance_total, null, false);
        totalPriceView = (TextView) balanceTotal.findViewById(R.id.price);

        ProductDetails productDetails = SearchManager2.getInstance().getSkuDetail();
        String price = productDetails.getPrice();

        if (price != null) {
            total = Float.parseFloat(price);
            price = DeviceUtil.formatPrice(this, price, currency, false);
            this.totalPriceView.setText(price);
        }

        this.totalPriceView.setText(price);

        balanceLayout.addView(balanceTotal);
    }

    // on select event from any customisation set, update balance total
    private void updateBalance(String id, boolean active) {
        // When no balance line carries this id, nothing changes.
        TextView priceView = (TextView) balanceLayout.findViewWithTag(id);

        if (priceView != null) {
            CustomisationSet set;

            for (int i = 0; i < personalisations.size(); i++) {
                set = personalisations.get(i);

                if (set.getClientId().equals(id)) {
                    // selectionState holds every set id by the time rows can fire, since
                    // populateCustomisations puts each id before building that set's rows.
                    String amount = set.getAmount();

                    // Only a change of state moves the total. With a product price of 50.00 and a
                    // set amount of 12.50, the first typed character shows 12.50 and makes total
                    // 62.5; further characters leave it at 62.5; clearing the field shows 0.00 and
                    // takes total back to 50.
                    boolean previous = selectionState.get(id);

                    // determine whether we add or remove item price
                    if (active) {
                        if (!previous) {
                            // set price from 0 to actual amount
                            priceView.setText(DeviceUtil.formatPrice(this, amount, currency, false));
                            adjustTotal(Float.parseFloat(amount), true);

                            // update selected state
                            selectionState.put(id, true);
                        }
                    } else {
                        if (previous) {
                            priceView.setText(DeviceUtil.formatPrice(this, "0.00", currency, false));
                            adjustTotal(Float.parseFloat(amount), false);

                            // update selected state
                            selectionState.put(id, false);
                        }
                    }

                    priceView.invalidate();

                    // The first set with a matching client id ends the search.
                    break;
                }
            }
        }
    }

    // adjust total based on whether add or remove
    private void adjustTotal(float amount, boolean add) {
        if (add)
            total = total + amount;
        else
            total = total - amount;

        // total is passed through Float.toString, so 62.5 reaches formatPrice as "62.5" and is
        // formatted there with the stored currency.
        String price = DeviceUtil.formatPrice(this, Float.toString(total), currency, false);
        totalPriceView.setText(price);
    }

    /* check whether the field is marked as required
     * @param set - customisation id
     * @param field - customisation field */
    private boolean isRequired(String set, String field) {
        // Scans every set with a matching client id and every field with a matching name; the last
        // match decides, and false is returned when nothing matches.
        CustomisationSet personalisation;
        PersonalisationField fieldDetails;
        boolean required = false;

        for (int i = 0; i < personalisations.size(); i++) {
            personalisation = personalisations.get(i);

            if (set.equals(personalisation.getClientId())) {
                List<PersonalisationField> customisations = personalisation.getCustomisations();

                for (int j = 0; j < customisations.size(); j++) {
                    fieldDetails = customisations.get(j);

                    if (field.equals(fieldDetails.getField())) {
                        required = fieldDetails.isRequired();
                    }
                }
            }
        }

        return required;
    }

    // validate field minimum length and allowed characters
    private boolean validateValue(String set, String field, String value) {
        // Returns false on the first failure, each time after an error dialog: a too short value
        // shows one here, a disallowed character shows one from hasOnlyAllowedCharacters.
        CustomisationSet personalisation;
        PersonalisationField fieldDetails;
        boolean valid = true;

        for (int i = 0; i < personalisations.size(); i++) {
            personalisation = personalisations.get(i);

            if (set.equals(personalisation.getClientId())) {
                List<PersonalisationField> customisations = personalisation.getCustomisations();

                for (int j = 0; j < customisations.size(); j++) {
                    fieldDetails = customisations.get(j);

                    if (field.equals(fieldDetails.getField())) {
                        int min = fieldDetails.getMinLength();

                        if (value.length() < min) {
                            showErrorDialog("Error", "There must be more than "
                                    + min + " characters or more");

                            valid = false;
                            // The break leaves only the field loop; valid stays false and is
                            // returned once the remaining sets are scanned.
                            break;
                        } else if (fieldDetails.getAllowedCharacters() != null
                                && !hasOnlyAllowedCharacters(value, fieldDetails.getAllowedCharacters())) {
                            return false;
                        }
                    }
                }
            }
        }

        return valid;
    }

    // handle allowed characters from customisation API
    private boolean hasOnlyAllowedCharacters(String value, String allowed) {
        // Checks each character against the allowed string with contains and stops at the first
        // one missing. With allowed "ABC" and value "AbC", b is not found, so a dialog names b and
        // the result is false; an empty value passes.
        boolean valid = true;

        char[] characters = value.toCharArray();

        for (int i = 0; i < characters.length; i++) {
            String character = Character.toString(characters[i]);

            if (!allowed.contains(character)) {
                showErrorDialog("Error", "Invalid character: " + character);
                valid = false;
                break;
            } else {
                valid = true;
            }
        }

        return valid;
    }

    public void showErrorDialog(String title, String message) {
        // No dialog is built once the activity is finishing.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title).setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.dialog_dismiss_button_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
        }
    }

    /**
     * Depth-first search of the whole subtree for views whose checkbox or spinner tag equals tag.
     * Each child, view groups included, is checked after its own descendants, so nested matches
     * come before their parent in the list.
     */
    private static ArrayList<View> findTaggedViews(ViewGroup v, String tag) {
        ArrayList<View> viewArrayList = new ArrayList<View>();
        int totalChildren = v.getChildCount();

        for (int i = 0; i < totalChildren; i++) {
            View child = v.getChildAt(i);

            if (child instanceof ViewGroup) {
                viewArrayList.addAll(findTaggedViews((ViewGroup) child, tag));
            }

            Object cbTag = child.getTag(android.support.design.R.id.checkbox);

            if (cbTag != null && cbTag.equals(tag)) {
                viewArrayList.add(child);
            }

            Object spinnerTag = child.getTag(R.id.spinner);

            if (spinnerTag != null && spinnerTag.equals(tag)) {
                viewArrayList.add(child);
            }
        }

        return viewArrayList;
    }

    /**
     * Confirm makes three passes, text fields, then checkboxes, then spinners, writing each
     * accepted value into the sku detail before choosing the outcome. A value that fails
     * validateValue ends the click at once, and values written earlier in the same click stay in
     * the sku detail.
     */
    View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean empty = false;
            boolean selected = false;

            // handle text field validation
            ArrayList<View> etFocusables = customisationLayout.getFocusables(View.FOCUS_FORWARD);

            // The text fields among the focusables carry both customisation tags.
            for (View focusable : etFocusables) {
                // Only CustomEditText views among the focusables are handled here; checkboxes and
                // spinners are collected by tag below.
                if (!(focusable instanceof CustomEditText))
                    continue;

                String set = focusable.getTag(R.id.customisationSet).toString();
                String name = focusable.getTag(R.id.customisationName).toString();
                String value = ((CustomEditText) focusable).getText().toString();

                if (value.length() == 0) {
                    if (isRequired(set, name))
                        empty = true;
                } else {
                    // check minimum length and allowed characters
                    if (validateValue(set, name, value))
                        SearchManager2.getInstance().getSkuDetail().updateCustomisation(set, name, value, false);
                    else
                        return;

                    selected = true;
                }
            }

            // handle checkboxes
            ArrayList<View> cbFocusables = findTaggedViews(customisationLayout, "CB");

            for (int i = 0; i < cbFocusables.size(); i++) {
                View focusable = cbFocusables.get(i);

                if (focusable instanceof CheckBox) {
                    String set = focusable.getTag(R.id.customisationSet).toString();
                    String name = focusable.getTag(R.id.customisationName).toString();
                    boolean checked = ((CheckBox) focusable).isChecked();

                    // Every checkbox is written, checked or not, with a null value and its checked
                    // state.
                    SearchManager2.getInstance().getSkuDetail().updateCustomisation(set, name, null, checked);

                    if (checked) {
                        selected = true;
                    }
                }
            }

            // handle spinners
            ArrayList<View> spinnerFocusables = findTaggedViews(customisationLayout, "Spinner");

            for (int i = 0; i < spinnerFocusables.size(); i++) {
                View focusable = spinnerFocusables.get(i);

                if (focusable instanceof Spinner) {
                    String set = focusable.getTag(R.id.customisationSet).toString();
                    String name = focusable.getTag(R.id.customisationName).toString();
                    // The selected item is cast to String; an empty string counts as no choice.
                    String value = (String) ((Spinner) focusable).getSelectedItem();

                    if (value.length() == 0) {
                        if (isRequired(set, name))
                            empty = true;
                    } else {
                        SearchManager2.getInstance().getSkuDetail().updateCustomisation(set, name, value, false);
                        selected = true;
                    }
                }
            }

            // An empty required field wins over any selection: one empty required text field
            // together with one checked box shows the empty error and returns nothing.
            if (empty) {
                showErrorDialog("Error", "Personalisation cannot be empty");
            } else if (selected) {
                returnResult();
            } else {
                showErrorDialog("Error", "No personalisations have been applied");
            }
        }
    };

    /**
     * Puts the serialised customisation sets on the launching intent under customisations, then
     * finishes with RESULT_OK.
     */
    private void returnResult() {
        JSONArray array = SearchManager2.getInstance().getSkuDetail().getCustomisationSetsJson();

        Intent data = getIntent();
        data.putExtra("customisations", array.toString());

        setResult(RESULT_OK, data);
        finish();
    }

    private void dispatchEvent() {
        ActivityLauncher.getInstance().startHome(this);
    }

    /**
     * Only an API failure runs populateCustomisations again, from the sku detail SearchManager2
     * holds; other errors are ignored.
     */
    @Override
    public void onProductsError(boolean isAPIFailure, String errorMessage) {
        if (isAPIFailure) {
            populateCustomisations();
        }
    }

    /**
     * The remaining product callbacks do nothing here.
     */
    @Override
    public void onProducts(boolean isAPIFailure, List<ProductReview> products, ApiResult apiResult) {

    }

    @Override
    public void onProductsJson(boolean isAPIFailure, JSONArray productJsonArray, ApiResult apiResult) {

    }

    @Override
    public void onProductDetail(boolean isAPIFailure, ApiResult apiResult, JSONObject productDetailJson) {

    }
}
