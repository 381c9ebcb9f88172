/*
 * Shows live search results as one list: all keyword suggestions first, then all products.
 * getItemViewType returns 0 for positions below the keyword count and 1 for the rest,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder maps product positions
 * back into the product list by subtracting the keyword count. Taps on a row go to the
 * SearchListener with the keyword text or the product SKU. The image resolution flag is fixed once
 * from screen density in the constructor.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;
import com.shop.product.model.SearchTerm;
import com.shop.product.model.VariantProduct;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {
    private List<SearchTerm> keywords;
    private List<VariantProduct> products;
    private Context context;
    /**
     * Becomes false when densityDpi is 240 or lower at construction; it selects the image size
     * requested through ResizedImageUrls.
     */
    private boolean highDensity = true;
    private SearchListener listener;
    /**
     * Replaced on every product bind and only read within that bind.
     */
    private ResizedImageUrls imageUrl;

    public SearchAdapter(List<SearchTerm> keywords, List<VariantProduct> products, Context context, SearchListener listener) {
        this.keywords = keywords;
        this.products = products;
        this.context = context;
        this.listener = listener;
        if (context.getResources().getDisplayMetrics().densityDpi <= 240) {
            highDensity = false;
        }
    }

    //View type 0 is a keyword row, any other type is a product row
    @Override
    public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.livesearch_keyword, parent, false);
                return new KeywordViewHolder(view);

            default:
                View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.livesearch_product, parent, false);
                return new ProductViewHolder(view2);

        }
    }

    @Override
    public void onBindViewHolder(SearchViewHolder holder, int position) {

        if (holder instanceof KeywordViewHolder) {
            KeywordViewHolder keywordViewHolder = new KeywordViewHolder(((KeywordViewHolder) holder).itemView);

            // Keywords come first in the list, so a keyword row's position is also its index in
            // keywords.
            final SearchTerm term = keywords.get(position);

            keywordViewHolder.searchTerm.setText(term.getTerm());

            keywordViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onKeywordClick(term.getTerm());
                }
            });
        } else {

            ProductViewHolder productViewHolder = new ProductViewHolder(((ProductViewHolder) holder).itemView);

            // Example: with 3 keywords and 5 products, position 4 reads products.get(1); a null
            // keyword list counts as 0.
            int keywordSize = keywords != null ? keywords.size() : 0;

            final VariantProduct product = products.get(position - keywordSize);

            // Built from the product thumbnail and the density flag; its primary URL is what the
            // row loads.
            imageUrl = new ResizedImageUrls(product.getThumbnail(), highDensity);
            final String imageUrlString = imageUrl.getPrimaryUrl();

            ImageLoader.loadImage(context, imageUrlString, productViewHolder.image);
            productViewHolder.name.setText(product.getName());

            // A previous price that differs from the current one marks a sale: the old price is
            // struck through and the current price shows in salePrice.
            if (!product.getPreviousPrice().equals(product.getPrice())) {
                productViewHolder.price.setText(DeviceUtil.formatPrice(context, product.getPreviousPrice(), product.getPreviousCurrency(), false));
                productViewHolder.salePrice.setText(DeviceUtil.formatPrice(context, product.getPrice(), product.getCurrency(), false));

                productViewHolder.price.setPaintFlags(productViewHolder.price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                productViewHolder.price.setTypeface(null, Typeface.NORMAL);
                productViewHolder.salePrice.setVisibility(View.VISIBLE);

            } else {
                // A recycled row may still show the previous product's sale prices.
                productViewHolder.price.setPaintFlags(productViewHolder.price.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                productViewHolder.salePrice.setVisibility(View.GONE);
                productViewHolder.price.setText(DeviceUtil.formatPrice(context, product.getPrice(), product.getCurrency(), false));
            }

            // The listener captures this row's product, so a tap reports the SKU bound here.
            productViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onProductClick2(product.getSku());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Null lists count as empty: null keywords and 4 products give 4 rows.
        int size = 0;
        if (keywords != null) {
            size = keywords.size();
        }
        if (products != null) {
            size += products.size();
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        int keywordSize = keywords != null ? keywords.size() : 0;
        // Example: with 2 keywords, positions 0 and 1 are keyword rows and position 2 onward are
        // products; with no keywords every position is a product.
        int type = (position >= keywordSize) ? 1 : 0;

        return type;
    }

    /**
     * Common base so one adapter type parameter covers both row kinds.
     */
    public static abstract class SearchViewHolder extends RecyclerView.ViewHolder {

        public SearchViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class KeywordViewHolder extends SearchViewHolder {

        LinearLayout container;
        TextView searchTerm;

        public KeywordViewHolder(View itemView) {
            super(itemView);

            container = (LinearLayout) itemView.findViewById(R.id.main_layout);
            searchTerm = (TextView) itemView.findViewById(R.id.searchTerm);
        }
    }

    public static class ProductViewHolder extends SearchViewHolder {

        RelativeLayout container;
        ImageView image;
        TextView name;
        TextView price;
        TextView salePrice;

        public ProductViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout) itemView.findViewById(R.id.main_layout);
            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            price = (TextView) itemView.findViewById(R.id.price);
            salePrice = (TextView) itemView.findViewById(R.id.sale_price);
        }
    }

    /**
     * Empties both held lists in place so getItemCount then returns 0; the adapter sends no change
     * notification itself.
     */
    public void clear() {
        if(keywords!=null) {
            keywords.clear();
        }
        if (products!=null) {
            products.clear();
        }
    }

    /**
     * onKeywordClick receives the keyword text and onProductClick2 receives the product SKU.
     */
    public interface SearchListener {
        public void onKeywordClick(String keyword);
        public void onProductClick2(String id);
    }
}
