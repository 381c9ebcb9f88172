/*
 * Shows social posts as cards in a RecyclerView. Binding clears the card and starts a Glide bitmap
 * load for the post image; only when that load returns for the same row are the image, author and
 * network icon filled in. The basket button's visibility and both tap handlers are set at once,
 * and taps report the bound position to the CountListener.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.image.BitmapUtils;
import com.jd.jdsports.util.image.DynamicImageView;
import com.jd.jdsports.womens.R;

import java.util.List;

public class SocialWallAdapter extends RecyclerView.Adapter<SocialWallAdapter.SocialWallViewHolder> {

    private Context context;
    private List<com.d.a.f.tile.CardItem> posts = null;
    /**
     * Sized to the post count at construction and not resized if the list later changes.
     */
    private Pair[] pairs;
    private com.jd.jdsports.callbacks.CountListener listener;

    public SocialWallAdapter(Context context, List<com.d.a.f.tile.CardItem> posts, com.jd.jdsports.callbacks.CountListener listener) {
        this.listener = listener;
        this.context = context;
        this.posts = posts;
        pairs = new Pair[posts.size()];

    }

    @Override
    public SocialWallViewHolder onCreateViewHolder(ViewGroup parentView, int viewType) {
        return inflateViewHolder(parentView, viewType);

    }

    @Override
    public void onBindViewHolder(SocialWallViewHolder holder, int position) {
        bindSocialPost(holder, position);
    }

    public SocialWallViewHolder inflateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.social_wall_list_item, viewGroup, false);
        SocialWallViewHolder listItem = new SocialWallViewHolder(view);
        return listItem;
    }

    public void bindSocialPost(final SocialWallViewHolder holder, final int i) {
        // The list is read by position on each bind and is not copied.
        final com.d.a.f.tile.CardItem post = posts.get(i);
        String url = post.getImageUrl();
        // Author and network icon are set only inside the callback below, and only for a non-null
        // bitmap that arrives while the holder still shows this row.
        holder.image.setImageDrawable(null);
        // Hidden until the image arrives, so a row never shows an author beside an empty image.
        holder.author.setVisibility(View.GONE);
        holder.networkIcon.setImageDrawable(null);
        // asBitmap hands the result to the SimpleTarget as a Bitmap, dontAnimate skips the fade,
        // and DiskCacheStrategy.RESULT keeps the transformed image on disk for reuse.
        Glide.with(context).load(url)
                .asBitmap()
                .dontAnimate()
                .fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                        // A recycled holder gets a new adapter position, so a late bitmap for an
                        // earlier row is dropped here; a null bitmap also leaves the cleared state
                        // in place.
                        if (bitmap != null && holder.getAdapterPosition() == i) {
                            holder.image.setImageDrawable(BitmapUtils.toDrawable(bitmap, context.getResources()));
                            // Set author
                            String author = post.getAuthor();
                            if (author != null) {
                                holder.author.setText(author);
                                holder.author.setVisibility(View.VISIBLE);
                            } else {
                                holder.author.setVisibility(View.GONE);
                            }
                            // Set network icon
                            switch (post.getViewType()) {
                                // A view type other than 0, 1 or 2 leaves the network icon
                                // cleared.
                                case 0: // Twitter
                                    holder.networkIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                                            R.drawable.twitter_dark, null));
                                    break;
                                case 1: // Facebook
                                    holder.networkIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                                            R.drawable.facebook_dark, null));
                                    break;
                                case 2: // Instagram
                                    holder.networkIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                                            R.drawable.instagram_dark, null));
                                    break;
                            }
                        }
                    }
                });
        // The basket button shows only for posts with navigation, and both branches set visibility
        // so a recycled row is reset.
        if (post.hasNavigation()) {
            holder.addToBasketButton.setVisibility(View.VISIBLE);
        } else {
            holder.addToBasketButton.setVisibility(View.GONE);
        }

        // Both handlers pass the position captured when this row was bound. A row tap calls
        // onPostClicked and the basket button calls onBasketClicked.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPostClicked(i);
            }
        });
        holder.addToBasketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBasketClicked(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list on each call.
        return posts.size();
    }

    /**
     * Views are found once per inflated card and reused across binds.
     */
    public static class SocialWallViewHolder extends RecyclerView.ViewHolder {
        private DynamicImageView image;
        private CustomTextView author;
        private ImageView networkIcon;
        private ImageButton addToBasketButton;

        public SocialWallViewHolder(View itemView) {
            super(itemView);
            image = (DynamicImageView) itemView.findViewById(R.id.social_wall_list_item_image);
            author = (CustomTextView) itemView.findViewById(R.id.social_wall_list_item_author);
            networkIcon = (ImageView) itemView.findViewById(R.id.social_wall_list_item_social_network_image);
            addToBasketButton = (ImageButton) itemView.findViewById(R.id.social_wall_add_to_basket);
        }

    }
}
