/*
 * Shows a list of search terms as buttons in a RecyclerView and passes the clicked term's text to
 * the listener given at construction. onCreateViewHolder inflates the button layout,
 * KeywordViewHolder looks up the button once per view, and onBindViewHolder sets the button's text
 * and click handler from the term at that position.
 */
package com.jd.jdsports.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.shop.product.model.SearchTerm;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.womens.R;

import java.util.List;

public class KeywordAdapter extends RecyclerView.Adapter<KeywordAdapter.KeywordViewHolder> {

    private Context context;
    private List<SearchTerm> keywords;
    private OnKeywordClickListener listener;

    @Override
    public KeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.livesearch_keyword_button, parent, false);
        return new KeywordViewHolder(v);
    }

    @Override
    public void onBindViewHolder(KeywordViewHolder holder, int position) {

        final SearchTerm term = keywords.get(position);
        holder.button.setText(term.getTerm());

        // A new listener is set on each bind, so a recycled button reports the term it was last
        // bound to rather than an earlier one.
        holder.button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onKeywordClicked(term.getTerm());
                    }
                }
        );
    }

    public KeywordAdapter(List<SearchTerm> items, Context context, OnKeywordClickListener listener) {
        this.keywords = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never called for it.
        return keywords != null ? keywords.size() : 0;
    }

    public static class KeywordViewHolder extends RecyclerView.ViewHolder {
        CustomButton button;

        public KeywordViewHolder(View itemView) {
            super(itemView);
            button = (CustomButton)itemView.findViewById(R.id.search_term_button);
        }
    }

    public interface OnKeywordClickListener {
        void onKeywordClicked(String keyword);
    }

}
