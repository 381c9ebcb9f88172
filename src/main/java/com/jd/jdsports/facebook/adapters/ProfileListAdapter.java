/*
 * Shows a list of Entry profiles, one row each, with the first image's thumbnail, the full name
 * and a like count. Rows reuse their views through a ViewHolder kept in each view's tag.
 */
package com.jd.jdsports.facebook.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jd.jdsports.util.image.ImageLoader;
import com.jd.jdsports.womens.R;
import com.d.a.feed.Entry;

import java.util.List;

public class ProfileListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The list is stored as passed in, and getCount reads its size on every call.
	 */
	private List<Entry> profiles = null;
	int layoutId;

	public ProfileListAdapter(Context context, int layoutResourceId, List<Entry> profiles) {
		this.context = context;
		this.layoutId = layoutResourceId;
		this.profiles = profiles;
	}

	@Override
	public int getCount() {
		return profiles.size();
	}

	@Override
	public Object getItem(int position) {
		// Always null, so items cannot be read back through the adapter.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ViewHolder holder;

		if (view == null) {
			// The context must be an Activity for this cast to succeed.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			view = inflater.inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView)view.findViewById(R.id.face_jd_profile_list_item_image);
			holder.name = (TextView)view.findViewById(R.id.face_jd_profile_list_item_name);
			holder.likes = (TextView)view.findViewById(R.id.face_jd_profile_list_item_likes);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		//Get the profile from list
		Entry profile = profiles.get(position);
		
		// A recycled image view may still have a pending Glide load or an old picture from another
		// row. Both are cleared first, so a late load cannot land in this row.
		Glide.clear(holder.image);
		holder.image.setImageDrawable(null);
		try {
			// optString returns an empty string for a missing key, so a load happens only when the
			// URL is non-empty. A missing or empty images array throws and is caught, leaving the
			// image blank.
			if(profile.getImages().getJSONObject(0).optString("thumbnailImageURL").length() > 0) {
				String img = profile.getImages().getJSONObject(0).optString("thumbnailImageURL");
				ImageLoader.loadImage(context, 
						profile.getImages().getJSONObject(0).optString("thumbnailImageURL"), holder.image);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		holder.name.setText(profile.getForename() + " " + profile.getSurname());
		
		// The singular is used only for exactly one: 1 gives "1 like", while 0 gives "0 likes" and
		// 5 gives "5 likes".
		if(profile.getVoteCount() == 1) {
			holder.likes.setText(profile.getVoteCount() + " like");
		} else {
			holder.likes.setText(profile.getVoteCount() + " likes");
		}

		return view;
	}

	static class ViewHolder {
		ImageView image;
		TextView name;
		TextView likes;
	}
}
