/*
 * Builds one list row per order line held in a JSONArray, reading each line's fields straight from
 * JSON. getView inflates the given layout for each new view and caches its child views in a
 * ViewHolder stored as the tag. On every call it clears the text, loads an image sized for the
 * screen density, and fills in the title, size option, unit price and quantity. It then builds one
 * row of views per customisation set inside the personalisation container. getItem and getItemId
 * return fixed values, so row data reaches callers only through the views.
 */
package com.jd.jdsports.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class OrderSummaryAdapter extends BaseAdapter {

  private Context context;
  private JSONArray items;
  private int layoutResId;

  /**
   * The context must be an Activity, because getView casts it to get the layout inflater.
   * layoutResId must contain every id that getView looks up.
   */
  public OrderSummaryAdapter(Context context, int layoutResId, JSONArray items) {
    this.context = context;
    this.layoutResId = layoutResId;
    this.items = items;
  }

  @Override
  public int getCount() {
    // The row count is the JSONArray length, so items must not be null.
    return items.length();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // Inflation and the id lookups happen only for a new view. A recycled convertView already
    // carries its ViewHolder as its tag.
    if (convertView == null) {
      LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
      convertView = layoutInflater.inflate(layoutResId, parent, false);

      ViewHolder viewHolder = new ViewHolder();
      viewHolder.image = (ImageView) convertView.findViewById(R.id.order_summary_list_item_image);
      viewHolder.title = (CustomTextView) convertView.findViewById(R.id.order_list_item_product_title);
      viewHolder.sizeLabel = (CustomTextView) convertView.findViewById(R.id.order_summary_list_item_size_label);
      viewHolder.size = (CustomTextView) convertView.findViewById(R.id.order_summary_list_item_size);
      viewHolder.subTotal = (CustomTextView) convertView.findViewById(R.id.order_summary_list_item_sub_total);
      viewHolder.quantity = (CustomTextView) convertView.findViewById(R.id.order_summary_list_item_quantity);
      viewHolder.personalisationContainer = (LinearLayout) convertView.findViewById(R.id.order_list_item_personalisation_container);

      convertView.setTag(viewHolder);
    }

    ViewHolder viewHolder = (ViewHolder) convertView.getTag();

    // Any JSON or binding error stops the rest of the bind for this row. Text views and
    // personalisation rows are cleared first, so views not yet set show nothing for this row.
    viewHolder.title.setText("");
    viewHolder.sizeLabel.setText("");
    viewHolder.size.setText("");
    viewHolder.subTotal.setText("");
    viewHolder.quantity.setText("");
    viewHolder.personalisationContainer.removeAllViews();
    try {

      JSONObject jsonObject = items.getJSONObject(position);

      //image URL
      String urlToSet = "";

      // If there is no image or no resizingService, urlToSet stays empty and ImageLoader is still
      // called with that empty value.
      if (!jsonObject.isNull("image")) { //full image object

        JSONObject image = jsonObject.getJSONObject("image");

        if (!image.isNull("resizingService")) { //resizingService object

          JSONObject resizingService = image.getJSONObject("resizingService");
          JSONObject properties = resizingService.optJSONObject("properties");
          String href = resizingService.optString("href");
          // optJSONObject and optString give null and an empty string when those keys are absent,
          // so a partial resizingService reaches getSizeParams instead of throwing.
          String[] sizeParams = ResizedImageUrls.getSizeParams(properties, href);

          int density = context.getResources().getDisplayMetrics().densityDpi;

          // Screens at or below DENSITY_HIGH (240 dpi) get the low-resolution listing size. A 320
          // dpi device, for example, takes the high-resolution width and height.
          if (density <= DisplayMetrics.DENSITY_HIGH) {
            urlToSet = ResizedImageUrls.buildUrl(href, sizeParams, FasciaConfig.productListingLowResWidth, FasciaConfig.productListingLowResHeight);
          } else { //use higher res imagery
            urlToSet = ResizedImageUrls.buildUrl(href, sizeParams, FasciaConfig.productListingHighResWidth, FasciaConfig.productListingHighResHeight);
          }
        }
      }

      //set the image
      ImageLoader.loadImage(viewHolder.image.getContext(), urlToSet, viewHolder.image);

      //product title
      viewHolder.title.setText(jsonObject.getString("name"));

      //option values - dealing with size here
      JSONObject optionValues = jsonObject.getJSONObject("optionValues");

      // Each option key overwrites the previous label and value, so with several options only the
      // last one the iterator returns stays shown. An empty object leaves both views cleared.
      Iterator<String> iterator = optionValues.keys();
      while (iterator.hasNext()) {
        String key = iterator.next();
        String val = optionValues.getString(key);
        viewHolder.sizeLabel.setText(key + ": ");
        viewHolder.size.setText(val);
      }

      //sub total
      JSONObject unitPrice = jsonObject.getJSONObject("unitPrice");
      // getString throws if amount or currency is missing, which ends the bind after the image,
      // title and size are set.
      viewHolder.subTotal.setText(DeviceUtil.formatPrice(context, unitPrice.getString("amount"), unitPrice.getString("currency"), false));

      //quantity
      viewHolder.quantity.setText(String.valueOf(jsonObject.getInt("quantity")));

      //personalisation sets
      JSONArray customisationSets = jsonObject.getJSONArray("customisationSets");
      // Rows added by the view's previous use are dropped first.
      viewHolder.personalisationContainer.removeAllViews();

      // An empty array adds no rows, and the container was already cleared.
      if (customisationSets.length() != 0) {
        for (int c = 0; c < customisationSets.length(); c++) {
          JSONObject customisationSet = customisationSets.getJSONObject(c);
          String setPrice = "";
          String setCurrency = "";
          String setName = "";

          // A missing or null name, price, amount or currency falls back to an empty string, but
          // the customisations array and each customisation object are required, and getJSONObject
          // or getJSONArray throws if one is absent.
          if (!customisationSet.isNull("name")) setName = customisationSet.getString("name");

          if (!customisationSet.isNull("price"))
          {
            JSONObject price = customisationSet.getJSONObject("price");

            if (!price.isNull("amount")) setPrice = price.getString("amount");
            if (!price.isNull("currency")) setCurrency = price.getString("currency");
          }

          JSONArray customisations = customisationSet.getJSONArray("customisations");

          String values = "";

          for (int i = 0; i < customisations.length(); i++) {
            JSONObject customisationUpdate = customisations.getJSONObject(i);

            JSONObject customisation = customisationUpdate.getJSONObject("customisation");

            String type = "";
            if (!customisation.isNull("type")) type = customisation.getString("type");

            // Boolean customisations add no text. Other values are joined, each followed by a
            // space, so the values "10" and "SMITH" give "10 SMITH ".
            if (!type.equals("boolean")) {
              if (!customisationUpdate.isNull("value")) {
                values += customisationUpdate.getString("value") + " ";
              }
            }
          }

          //make child views for this list view item and add them to the outer container
          RelativeLayout relativeLayout = new RelativeLayout(context);
          RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          relativeLayout.setLayoutParams(layoutParams);

          // Converts 3 dp to pixels, rounded to the nearest pixel. At density 2.0 this is (int)
          // 6.5 = 6 px of top and bottom padding.
          int dpToPx = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
          relativeLayout.setPadding(0, dpToPx, 0, dpToPx);

          CustomTextView valueTextView = new CustomTextView(context, null);
          // The price view needs an id so that the label can be placed to its left with LEFT_OF.
          int id = DeviceUtil.generateViewId();
          valueTextView.setId(id);

          RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          p.addRule(RelativeLayout.CENTER_VERTICAL);

          // 50 dp right margin. At density 2.0 this is (int) 100.5 = 100 px.
          dpToPx = (int) (50 * context.getResources().getDisplayMetrics().density + 0.5f);
          p.setMargins(0, 0, dpToPx, 0);

          valueTextView.setLayoutParams(p);
          valueTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
          valueTextView.setText(DeviceUtil.formatPrice(context, setPrice, setCurrency, false));
          valueTextView.setTextColor(Color.BLACK);
          // getDimension returns pixels and setTextSize(float) takes scaled pixels, so dividing by
          // density turns the size back into a dp value. For example, 28 px at density 2.0 gives
          // 14.
          valueTextView.setTextSize(context.getResources().getDimension(R.dimen.order_summary_list_item_text_size) / context.getResources().getDisplayMetrics().density);

          //add value text view to the relative layout
          relativeLayout.addView(valueTextView);

          CustomTextView labelTextView = new CustomTextView(context, null);

          p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          // The label fills the space between the left edge, after a 100 dp margin, and the price
          // view, and is set to two lines.
          p.addRule(RelativeLayout.LEFT_OF, id);
          p.addRule(RelativeLayout.CENTER_VERTICAL);
          p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

          dpToPx = (int) (100 * context.getResources().getDisplayMetrics().density + 0.5f);
          p.setMargins(dpToPx, 0, 0, 0);

          labelTextView.setLayoutParams(p);
          labelTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

          // With no collected values, only the set name is shown: "Name" rather than "Name: 10 ".
          labelTextView.setText(!values.equals("") ? setName + ": " + values : setName);

          labelTextView.setTextSize(context.getResources().getDimension(R.dimen.order_summary_list_item_text_size) / context.getResources().getDisplayMetrics().density);
          labelTextView.setTextColor(Color.BLACK);
          labelTextView.setLines(2);

          //add label text view to the relative layout
          relativeLayout.addView(labelTextView);

          //finally add this child view to the outer container view
          viewHolder.personalisationContainer.addView(relativeLayout);
        }

      }

    } catch (Exception e) {
      // The view is still returned after a failure, so the list keeps a row at this position.
      e.printStackTrace();
    }

    return convertView;

  }

  /**
   * Holds the row's child views so that getView looks them up once per inflated view rather than
   * on every bind.
   */
  static class ViewHolder {

    ImageView image;
    CustomTextView title;
    CustomTextView sizeLabel;
    CustomTextView size;
    CustomTextView subTotal;
    CustomTextView quantity;
    LinearLayout personalisationContainer;
  }

}
