/*
 * Renders each element of a JSON array of order lines as a row with product image, name, one
 * option label and value, unit price, quantity and one extra line per customisation set.
 * onBindViewHolder first blanks every field of the recycled holder, then reads the object at that
 * position and fills the fields in order. Any exception while reading is caught and printed, so a
 * row whose data fails part way keeps what was filled before the failure and stays blank after it.
 * Customisation lines are built in code as RelativeLayouts with a price on the right and a
 * description to its left.
 */
package com.jd.jdsports.ui.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
    /**
     * Position maps straight to array index, and each element is read with getJSONObject.
     */
    private JSONArray orders;

    public OrderAdapter(JSONArray orders) {
        this.orders = orders;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_item, parent, false);
        return new OrderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OrderViewHolder holder, int position) {
        // Blanking everything first matters because the try block can stop at any field; without
        // it a recycled row would keep the previous order's values in the fields not reached.
        holder.image.setImageDrawable(null);
        holder.title.setText("");
        holder.sizeLabel.setText("");
        holder.size.setText("");
        holder.subTotal.setText("");
        holder.quantity.setText("");
        holder.personalisationContainer.removeAllViews();
        try {
            JSONObject order = orders.getJSONObject(position);

            // Stays the empty string unless the order has both an image object and a
            // resizingService object; it is passed to ImageLoader either way.
            String imageUrl = "";
            if (!order.isNull("image")) {
                JSONObject image = order.getJSONObject("image");
                if (!image.isNull("resizingService")) {
                    JSONObject resizingService = image.getJSONObject("resizingService");
                    JSONObject properties = resizingService.optJSONObject("properties");
                    String href = resizingService.optString("href");
                    // The size params come from the optional properties object and the href, and
                    // feed buildUrl together with the width and height chosen below.
                    String[] params = ResizedImageUrls.getSizeParams(properties, href);

                    // Screens at 240 dpi or lower get the low-resolution listing size from
                    // FasciaConfig; higher densities such as 320 or 480 dpi get the
                    // high-resolution size.
                    if (holder.image.getContext().getResources().getDisplayMetrics().densityDpi <= 240) {
                        imageUrl = ResizedImageUrls.buildUrl(href, params, FasciaConfig.productListingLowResWidth, FasciaConfig.productListingLowResHeight);
                    } else {
                        imageUrl = ResizedImageUrls.buildUrl(href, params, FasciaConfig.productListingHighResWidth, FasciaConfig.productListingHighResHeight);
                    }
                }
            }
            ImageLoader.loadImage(holder.image.getContext(), imageUrl, holder.image);

            // getString and getJSONObject throw when the key is absent, which jumps to the catch
            // and leaves every later field blank.
            holder.title.setText(order.getString("name"));

            JSONObject optionValues = order.getJSONObject("optionValues");
            String key;

            // Each key overwrites the same label and value, so with several options the row shows
            // the one the iterator returns last; an empty object leaves both blank. Example:
            // {"Size":"10"} shows "Size: " and "10".
            for (Iterator<String> keys = optionValues.keys(); keys.hasNext(); ) {
                key = keys.next();
                String value = optionValues.getString(key);

                holder.sizeLabel.setText(key + ": ");
                holder.size.setText(value);
            }

            JSONObject series = order.getJSONObject("unitPrice");
            // The subtotal field shows the unit price from "unitPrice" as is, not multiplied by
            // quantity.
            holder.subTotal.setText(DeviceUtil.formatPrice(holder.subTotal.getContext(), series.getString("amount"), series.getString("currency"), false));
            holder.quantity.setText(String.valueOf(order.getInt("quantity")));

            // A missing "customisationSets" array throws here, after the main fields are filled,
            // so the row just has no personalisation lines.
            JSONArray customisationSets = order.getJSONArray("customisationSets");

            // Adds one row to personalisationContainer for each customisation set, replacing the
            // rows of the holder's previous bind.
            holder.personalisationContainer.removeAllViews();
            if (customisationSets.length() != 0) {
                JSONObject customisationSet;
                JSONArray customisations;
                JSONObject customisation;
                JSONObject customisationObject;
                String type;
                String value;
                String name = "";
                String amount = "";
                String currency = "";

                for (int i = 0; i < customisationSets.length(); i++) {
                    customisationSet = customisationSets.getJSONObject(i);
                    // Resetting per set keeps a set that has no name or price from inheriting the
                    // previous set's values; null or absent keys are skipped through isNull.
                    name = "";
                    amount = "";
                    currency = "";

                    if (!customisationSet.isNull("name")) {
                        name = customisationSet.getString("name");
                    }

                    if (!customisationSet.isNull("price")) {
                        JSONObject custSetPrice = customisationSet.getJSONObject("price");

                        if (!custSetPrice.isNull("amount")) {
                            amount = custSetPrice.getString("amount");
                        }

                        if (!custSetPrice.isNull("currency")) {
                            currency = custSetPrice.getString("currency");
                        }
                    }

                    customisations = customisationSet.getJSONArray("customisations");
                    // Collects the value of every customisation whose type is not "boolean", each
                    // followed by a space: values "ALEX" and "10" give "ALEX 10 ". A customisation
                    // with no type counts as non-boolean.
                    value = "";

                    for (int j = 0; j < customisations.length(); j++) {
                        customisation = customisations.getJSONObject(j);

                        customisationObject = customisation.getJSONObject("customisation");

                        type = "";
                        if (!customisationObject.isNull("type")) {
                            type = customisationObject.getString("type");
                        }

                        if (!type.equals("boolean")) {
                            if (!customisation.isNull("value")) {
                                value += customisation.getString("value") + " ";
                            }
                        }
                    }

                    RelativeLayout relativeLayout = new RelativeLayout(holder.personalisationContainer.getContext());
                    RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    relativeLayout.setLayoutParams(relLayoutParams);
                    int paddingInDp = 3;
                    final float scale = holder.personalisationContainer.getContext().getResources().getDisplayMetrics().density;
                    // The usual dp-to-px rounding: at density 2.0, 3 dp gives (int) 6.5 = 6 px of
                    // top and bottom padding.
                    int paddingInPx = (int) (paddingInDp * scale + 0.5f);
                    relativeLayout.setPadding(0, paddingInPx, 0, paddingInPx);

                    CustomTextView fixedAmount = new CustomTextView(holder.personalisationContainer.getContext(), null);
                    // The generated id lets the detail view's LEFT_OF rule below refer to this
                    // price view.
                    fixedAmount.setId(DeviceUtil.generateViewId());
                    RelativeLayout.LayoutParams fixedAmountParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    fixedAmountParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    fixedAmountParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    int marginRightDp = 50;
                    // At density 2.0 this is (int) 100.5 = 100 px kept clear at the right edge.
                    int marginRightPx = (int) (marginRightDp * scale + 0.5f);
                    fixedAmountParams.setMargins(0, 0, marginRightPx, 0);
                    fixedAmount.setLayoutParams(fixedAmountParams);
                    fixedAmount.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    fixedAmount.setText(DeviceUtil.formatPrice(holder.personalisationContainer.getContext(), amount, currency, false));
                    fixedAmount.setTextColor(Color.BLACK);
                    // getDimension returns pixels while setTextSize(float) takes sp, so dividing
                    // by density turns, for example, 28 px at density 2.0 back into 14.
                    fixedAmount.setTextSize(holder.personalisationContainer.getContext().getResources().getDimension(R.dimen.order_summary_list_item_text_size) / scale);
                    relativeLayout.addView(fixedAmount);

                    CustomTextView detail = new CustomTextView(holder.personalisationContainer.getContext(), null);
                    RelativeLayout.LayoutParams detailParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The detail is bounded by the parent's left edge, with a 100 dp left margin,
                    // and by the price view on its right, and is fixed at two lines.
                    detailParams.addRule(RelativeLayout.LEFT_OF, fixedAmount.getId());
                    detailParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    detailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    marginRightDp = 100;
                    marginRightPx = (int) (marginRightDp * scale + 0.5f);
                    detailParams.setMargins(marginRightPx, 0, 0, 0);
                    detail.setLayoutParams(detailParams);
                    detail.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    // With collected values the text reads "name: values", otherwise just the set
                    // name.
                    if (!value.equals("")) {
                        detail.setText(name + ": " + value);
                    } else {
                        detail.setText(name);
                    }
                    detail.setTextSize(holder.personalisationContainer.getContext().getResources().getDimension(R.dimen.order_summary_list_item_text_size) / scale);
                    detail.setTextColor(Color.BLACK);
                    detail.setLines(2);
                    relativeLayout.addView(detail);

                    holder.personalisationContainer.addView(relativeLayout);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return orders.length();
    }

    /**
     * Looks up the row's views once per inflated layout; every bind rewrites all of them.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private CustomTextView title;
        private CustomTextView sizeLabel;
        private CustomTextView size;
        private CustomTextView subTotal;
        private CustomTextView quantity;
        private LinearLayout personalisationContainer;

        public OrderViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.order_summary_list_item_image);
            title = (CustomTextView) itemView.findViewById(R.id.order_list_item_product_title);
            sizeLabel = (CustomTextView) itemView.findViewById(R.id.order_summary_list_item_size_label);
            size = (CustomTextView) itemView.findViewById(R.id.order_summary_list_item_size);
            subTotal = (CustomTextView) itemView.findViewById(R.id.order_summary_list_item_sub_total);
            quantity = (CustomTextView) itemView.findViewById(R.id.order_summary_list_item_quantity);
            personalisationContainer = (LinearLayout) itemView.findViewById(R.id.order_list_item_personalisation_container);
        }
    }
}
