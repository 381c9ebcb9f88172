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

import com.bumptech.glide.g_2;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.util.image.BitmapUtils;
import com.jd.jdsports.util.image.DynamicImageView;
import com.jd.jdsports.womens.R;

import java.util.List;

public class SocialWallAdapter extends RecyclerView.Adapter<SocialWallAdapter.SocialWallViewHolder> {

    private Context context;
    private List<com.d.a.f.tile.CardItem> posts = null;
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
        final com.d.a.f.tile.CardItem post = posts.get(i);
        String url = post.getImageUrl();
        // Author and network icon are set only inside the callback below, and only for a non-null
        // bitmap. Until then a recycled holder keeps the previous post's values.
        g_2.b(context).a(url)
                .j()
                .c()
                .b().a(com.bumptech.glide.load.b.b_2.RESULT)
                .a(new com.bumptech.glide.g.b.g<Bitmap>() {
                    @Override
                    public void a(Bitmap bitmap, com.bumptech.glide.g.a.c_2 transition) {
                        if (bitmap != null) {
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
                                // View types other than 0, 1 and 2 leave the icon as it was.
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
        if (post.hasNavigation()) {
            holder.addToBasketButton.setVisibility(View.VISIBLE);
        }

        // Both handlers pass the position captured when this row was bound. A row tap calls
        // onIncrement and the basket button calls onDecrement.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIncrement(i);
            }
        });
        holder.addToBasketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDecrement(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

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
