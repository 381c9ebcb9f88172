/*
 * Turns a list of WishList objects into RecyclerView rows, each showing the list label, a product
 * count, up to four product thumbnails and a more button. onCreateViewHolder inflates a row, and
 * WishlistViewHolder finds its child views once. onBindViewHolder then fills that holder from the
 * list entry at the same position and replaces the row and menu click listeners, so a recycled row
 * never keeps the previous list's actions. Every user action leaves through the MessageListener: a
 * row tap passes the list id, and the popup menu passes the share URL or the id for delete or
 * rename. The adapter holds the list reference given to the constructor, and binding and
 * getItemCount read it directly.
 */
package com.jd.jdsports.ui.adapters;

import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.shop.app.data.wishlist.WishList;
import com.shop.app.data.wishlist.WishListItem;
import com.jd.jdsports.callbacks.MessageListener;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.util.image.ResizedImageUrls;
import com.jd.jdsports.womens.R;

import java.util.List;

import org.json.JSONObject;

public class WishlistAdapter extends RecyclerView.Adapter {

    /**
     * Receives the row, share, delete and rename actions of every row.
     */
    private MessageListener listener;
    /**
     * Rows are indexed directly into this list, so RecyclerView position i shows items.get(i).
     */
    private List<WishList> items;

    // Interface methods which bind the view from the holder and create a new view and holder

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        WishlistViewHolder holder = (WishlistViewHolder) viewHolder;
        bindWishlist(holder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createWishlistHolder(viewGroup, i);
    }

    public WishlistAdapter(List<WishList> items, MessageListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Every row uses the same layout; viewType is not consulted.
     */
    public WishlistViewHolder createWishlistHolder(ViewGroup viewGroup, int viewType) {
        View view;
        view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.wishlist_list_home_item, viewGroup, false);
        return new WishlistViewHolder(view);
    }

    /**
     * The click listeners below capture this binding's wishlist, so they are set again on each
     * bind to stop a recycled row from acting on the list it showed before.
     */
    public void bindWishlist(final WishlistViewHolder holder, int i) {
        final WishList wishlist = items.get(i);
        holder.nameView.setText(wishlist.getLabel());

        // A null item list counts as zero, and only exactly one item uses the singular string. For
        // example, 3 items give "3 " followed by the plural text, and 0 items give "0 " followed
        // by the plural text.
        String count;
        if (wishlist.getItems() != null) {
            int wishlistCount = wishlist.getItems().size();
            if (wishlistCount == 1) {
                count = "1 " + holder.countView.getResources().getString(R.string.wishlist_list_item_count_product_text);
            } else {
                count = wishlistCount + " " + holder.countView.getResources().getString(R.string.wishlist_list_item_count_products_text);
            }
        } else {
            count = "0 " + holder.countView.getResources().getString(R.string.wishlist_list_item_count_products_text);
        }
        holder.countView.setText(count);

        // Listener on the list item
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The id is passed on as it is; the menu code below allows for it being null.
                listener.onListClicked(wishlist.getId());
            }
        });

        // Listener on the more button
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wrapping the button's context in the PopupMenu style themes this menu without
                // changing the activity's theme.
                ContextThemeWrapper ctw = new ContextThemeWrapper(holder.moreButton.getContext(), R.style.PopupMenu);
                // A new menu is built and anchored to the tapped button on every tap, so the
                // visibility rules below see the list's current public flag and id.
                PopupMenu popup = new PopupMenu(ctw, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.wishlist_more_button, popup.getMenu());

                // Don't display share button if list isn't public.
                if (!wishlist.isPublic()) {
                    // Share is hidden for private lists, so onShareListClicked is reached only for
                    // public ones.
                    popup.getMenu().findItem(R.id.wishlist_list_item_share).setVisible(false);
                }

                // Don't display edit button if list has no id.
                if (wishlist.getId() == null) {
                    // Without an id the edit entry is hidden. Delete stays visible and passes the
                    // null id to onDeleteListClicked.
                    popup.getMenu().findItem(R.id.wishlist_list_item_edit).setVisible(false);
                }

                popup.show();

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // call share url
                            case R.id.wishlist_list_item_share:
                                listener.onShareListClicked(wishlist.getShareUrl());
                                break;

                            // call delete id
                            case R.id.wishlist_list_item_delete:
                                listener.onDeleteListClicked(wishlist.getId());
                                break;

                            // call edit id
                            case R.id.wishlist_list_item_edit:
                                listener.onRenameListClicked(wishlist.getId());
                                break;

                            default:
                                break;
                        }
                        // Returning true marks every menu click as handled, including ids not
                        // listed above.
                        return true;
                    }
                });
            }
        });

        // Slots that this list's items do not fill are emptied of the recycled row's images.
        holder.image1.setImageDrawable(null);
        holder.image2.setImageDrawable(null);
        holder.image3.setImageDrawable(null);
        holder.image4.setImageDrawable(null);
        // Only the first four items get a thumbnail; index 4 and later fall to default and are
        // ignored. A null entry leaves its slot empty, and later items keep their own index. For
        // example, with items [a, null, c], a goes to image1, image2 stays blank and c goes to
        // image3.
        if (wishlist.getItems() != null) {
            for (int itemIndex = 0; itemIndex < wishlist.getItems().size(); itemIndex++) {
                WishListItem item = wishlist.getItems().get(itemIndex);
                if (item != null) {
                    switch (itemIndex) {
                        case 0:
                            loadThumbnail(item, holder.image1);
                            break;
                        case 1:
                            loadThumbnail(item, holder.image2);
                            break;
                        case 2:
                            loadThumbnail(item, holder.image3);
                            break;
                        case 3:
                            loadThumbnail(item, holder.image4);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Picks the image size by screen density: densityDpi above 240 asks ResizedImageUrls for large
     * images. A 320 dpi screen therefore gets large images, while a 240 dpi screen gets small
     * ones. The primary URL is then handed to ImageLoader for this view.
     */
    private void loadThumbnail(WishListItem wishListItem, ImageView imageView) {
        boolean largeDevice = false;
        if (imageView.getContext().getResources().getDisplayMetrics().densityDpi > 240) {
            largeDevice = true;
        }
        JSONObject productImages = wishListItem.getImages();
        ResizedImageUrls imageLoader = new ResizedImageUrls(productImages, largeDevice);
        String url = imageLoader.getPrimaryUrl();
        ImageLoader.loadImage(imageView.getContext(), url, imageView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This class describes the views of an item of our recycler view
     */
    public static class WishlistViewHolder extends RecyclerView.ViewHolder {
        private CustomTextView nameView;
        private CustomTextView countView;
        private ImageButton moreButton;

        private ImageView image1;
        private ImageView image2;
        private ImageView image3;
        private ImageView image4;

        /**
         * Looks up each child view once per inflated row, so bindWishlist only sets content and
         * listeners.
         */
        public WishlistViewHolder(View itemView) {
            super(itemView);

            // getting a reference to the view of our item.
            nameView = (CustomTextView) itemView.findViewById(R.id.wishlist_list_item_name);
            countView = (CustomTextView) itemView.findViewById(R.id.wishlist_list_item_product_count);
            moreButton = (ImageButton) itemView.findViewById(R.id.wishlist_list_item_more_button);

            image1 = (ImageView) itemView.findViewById(R.id.wishlist_list_item_image1);
            image2 = (ImageView) itemView.findViewById(R.id.wishlist_list_item_image2);
            image3 = (ImageView) itemView.findViewById(R.id.wishlist_list_item_image3);
            image4 = (ImageView) itemView.findViewById(R.id.wishlist_list_item_image4);
        }
    }

}
