/*
 * Shows a list of stored payment cards in a RecyclerView, one inflated row per card with its type,
 * number and expiry text. The adapter builds StoredCardViewHolder instances through createCard and
 * fills them in bindCard. Each holder passes a row tap or a delete-button tap to the shared
 * StoredCardListener as the row's adapter position. The showDeleteButton flag is fixed at
 * construction and decides for every holder whether the delete button is wired up and made
 * visible.
 */
package com.jd.jdsports.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.app.sdk.model.customer.Card;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;

import java.util.List;

public class StoredCardAdapter extends RecyclerView.Adapter{
	
	/**
	 * The list is kept by reference, not copied, so a caller that changes it must also notify the
	 * adapter; a null list makes getItemCount throw.
	 */
	private List<Card> items = null;
	private StoredCardListener listener;
	private boolean showDeleteButton;

	public StoredCardAdapter(StoredCardListener listener, List<Card> cards, boolean showDeleteButton) {
		this.items = cards;
		this.listener = listener;
		this.showDeleteButton = showDeleteButton;
	}

	/**
	 * Both tap paths report getAdapterPosition(), which RecyclerView returns as NO_POSITION (-1)
	 * when the holder has no current position, so the listener should check the value before
	 * indexing.
	 */
	public static class StoredCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		CustomTextView typeView;
		CustomTextView numberView;
		CustomTextView expiryView;
		StoredCardListener listener;
		ImageButton deleteButton;

		public StoredCardViewHolder(View v, final StoredCardListener listener, boolean showDeleteButton) {
			super(v);
			v.setClickable(true);
			v.setOnClickListener(this);

			this.listener = listener;

			typeView = (CustomTextView) v.findViewById(R.id.stored_card_list_item_type);
			numberView = (CustomTextView) v.findViewById(R.id.stored_card_list_item_number);
			expiryView = (CustomTextView) v.findViewById(R.id.stored_card_list_item_expiry);

			// Without the flag, the delete button is neither looked up nor given a listener, and
			// deleteButton stays null.
			if (showDeleteButton) {
				deleteButton = (ImageButton)v.findViewById(R.id.stored_card_delete_button);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onDeleteClicked(getAdapterPosition());
					}
				});
				deleteButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onClick(View v) {
			listener.onCardClicked(getAdapterPosition());
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createCard(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The adapter extends the raw Adapter type, so the holder arrives untyped; the cast holds
		// because createCard is where holders come from.
		bindCard((StoredCardViewHolder)holder, position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public interface StoredCardListener {
		void onCardClicked(int position);
		void onDeleteClicked(int position);
	}

	public StoredCardViewHolder createCard(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.stored_card_list_item, parent, false);
		StoredCardViewHolder vh = new StoredCardViewHolder(v, listener, showDeleteButton);
		return vh;
	}
	
	public void bindCard(StoredCardViewHolder holder, int position) {
		Card thisCard = items.get(position);
		holder.typeView.setText(thisCard.getType());
		holder.numberView.setText(thisCard.getNumber());
		holder.expiryView.setText(thisCard.getExpiry());
	}
}
