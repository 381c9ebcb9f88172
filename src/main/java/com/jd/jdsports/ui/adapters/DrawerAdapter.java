package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jd.jdsports.ui.MenuItemHandler;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;
import com.shop.app.model.content.TreeNode;

import java.util.List;

/**
 * Shows tree nodes as a flat list. Each node's depth comes from getLevel() and sets its text size,
 * bold weight and indentation.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {
    private List<TreeNode> items;
    private MenuItemHandler listener;

    public DrawerAdapter(List<TreeNode> items, MenuItemHandler listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public DrawerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
        return new DrawerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DrawerViewHolder holder, int position) {
        TreeNode item = items.get(position);
        holder.text.setText(item.getTitle());

        Context context = holder.indicator.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        int leftPadding = 0;
        // Depths 0 to 4 each have their own text size dimension and a left padding that grows by
        // 10dp per level. Any other index keeps padding 0 and whatever size and typeface the
        // reused view already had.
        switch (item.getLevel()) {
            case 0:
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.drawer_list_item_text_size_0));
                leftPadding = 10;
                holder.text.setTypeface(null, Typeface.BOLD);
                break;
            case 1:
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.drawer_list_item_text_size_1));
                leftPadding = 20;
                holder.text.setTypeface(null, Typeface.BOLD);
                break;
            case 2:
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.drawer_list_item_text_size_2));
                leftPadding = 30;
                holder.text.setTypeface(null, Typeface.BOLD);
                break;
            case 3:
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.drawer_list_item_text_size_3));
                leftPadding = 40;
                holder.text.setTypeface(null, Typeface.BOLD);
                break;
            case 4:
                holder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.drawer_list_item_text_size_4));
                leftPadding = 50;
                holder.text.setTypeface(null, Typeface.BOLD);
                break;
        }

        // Only a node that is not a leaf but selected gets the CTA colour and bold. Every other
        // case resets to the normal colour, so recycled views drop the highlight.
        if (!item.isLeaf()) {
            if (item.isSelected()) {
                holder.text.setTextColor(ContextCompat.getColor(context, R.color.primaryCTA));
                holder.text.setTypeface(null, Typeface.BOLD);
            } else {
                holder.text.setTextColor(ContextCompat.getColor(context, R.color.drawer_list_item_text_colour_1));
            }
        } else {
            holder.text.setTextColor(ContextCompat.getColor(context, R.color.drawer_list_item_text_colour_1));
        }

        // Padding values are in dp and are scaled by density, with the cast truncating. At index 2
        // and density 2.0 the left padding is 30 * 2 = 60px.
        holder.text.setPadding((int) (leftPadding * density), (int) (16 * density), (int) (8 * density), (int) (16 * density));

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.indicator.getLayoutParams();
        // The left margin is 20dp scaled by density. The right margin of 10 is raw pixels and is
        // not scaled.
        lp.setMargins((int) (20 * density), 0, 10, 0);

        // The indicator is shown only below the second level, for index 2 and deeper.
        if (item.getLevel() > 1) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setLayoutParams(lp);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }

        //This is just an extra check to make sure the indicator is visible when the item is the parent of an opened
        //tree
        if (item.getChildCount() > 0 && item.isSelected()) {
            holder.indicator.setVisibility(View.VISIBLE);
            holder.indicator.setLayoutParams(lp);
        }

        // Leaf nodes are not tagged. Only nodes that are not leaves get "Open" or "Closed",
        // depending on selection.
        if (!item.isLeaf()) {
            if (item.isSelected()) {
                holder.text.setTag("Open");
            } else {
                holder.text.setTag("Closed");
            }
        }

        // The position is captured when the row is bound, so a click reports the position as of
        // this bind.
        final int adapterPosition = holder.getAdapterPosition();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuItemClicked(adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class DrawerViewHolder extends RecyclerView.ViewHolder {

        private CustomTextView text;
        private View indicator;

        public DrawerViewHolder(View itemView) {
            super(itemView);
            text = (CustomTextView) itemView.findViewById(R.id.drawer_list_item_text);
            indicator = itemView.findViewById(R.id.drawer_list_item_indicator);
        }
    }

    /**
     * Returns the index of the first node whose title and filters string both match. Nodes that
     * are null or have a null title are skipped, and null filters compare as "". A miss returns 0,
     * which cannot be told apart from a match on the first item.
     */
    public int findPosition(String title, String filters) {
        for(int i = 0; i<items.size();i++) {
            TreeNode n = items.get(i);
            if(n == null || n.getTitle() == null){
                continue;
            }

            String src = "";
            if(n.getFilters() != null) {
                src = n.getFilters().toString();
            }

            if(n.getTitle().equals(title) && src.equals(filters)) {
                return i;
            }
        }

        return 0;
    }
}
