/*
 * Provides static helpers for the Facebook casting flow. They tell whether a fragment belongs to
 * that flow, check one permission set against another, turn a media content URI into a file path,
 * and convert a Graph user into an Entry. GraphRequestTask posts to a Graph path on a background
 * thread and delivers the Response on the main thread. There it hides the main activity's loader
 * and calls its FacebookCallback once.
 */
package com.jd.jdsports.facebook.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.castingentry.CastingEventsFragment;
import com.jd.jdsports.castingentry.EntryFormCompleteFragment;
import com.jd.jdsports.castingentry.FaceJdEntryFormFragment;
import com.jd.jdsports.castingentry.FaceJdVoteShareFragment;
import com.jd.jdsports.castingentry.FaceHomeFragment;
import com.jd.jdsports.castingentry.FaceProfileListFragment;
import com.jd.jdsports.castingentry.FaceRegionsFragment;
import com.jd.jdsports.castingentry.FaceShareFragment;
import com.jd.jdsports.castingentry.PictureConfirmFragment;
import com.jd.jdsports.castingentry.PictureUploadFragment;
import com.jd.jdsports.castingentry.ProfileDetailFragment;
import com.jd.jdsports.facebook.callbacks.FacebookCallback;
import com.d.a.feed.Entry;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {	
	public static boolean isFacebookFragment(Fragment fragment) {
		// True only for instances of the eleven casting screen classes listed; a null fragment
		// fails every instanceof test and gives false.
		return (fragment instanceof CastingEventsFragment 
				|| fragment instanceof FaceJdEntryFormFragment
				|| fragment instanceof EntryFormCompleteFragment
				|| fragment instanceof PictureUploadFragment
				|| fragment instanceof PictureConfirmFragment
				|| fragment instanceof FaceShareFragment
				|| fragment instanceof FaceJdVoteShareFragment
				|| fragment instanceof FaceHomeFragment
				|| fragment instanceof ProfileDetailFragment
				|| fragment instanceof FaceProfileListFragment
				|| fragment instanceof FaceRegionsFragment);
	}
	
	// helper function to ensure that a set of permissions collections contains all the permissions in another set of permissions.
	public static boolean containsAll(Collection<String> subSet, Collection<String> superSet) {
		// An empty subSet returns true. With subSet {a, b} and superSet {a}, the loop stops at b
		// and returns false.
		for (String string : subSet) {
			if (!superSet.contains(string)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isSupported() {
		// Always true.
		return true;
	}
	
	public static String getFilePathFromUri(Context con,Uri uri) {
        String[] filePath = { MediaStore.MediaColumns.DATA };
        // Only the media DATA column is queried, and its value is read from the first row. The
        // query must return a cursor with at least one row for this to work.
        Cursor c = con.getContentResolver().query(uri, filePath, null, null, null);
        c.moveToFirst();
        int columnIndex = c.getColumnIndex(filePath[0]);
        String imagePath = c.getString(columnIndex);
        // The cursor is closed before returning the path string.
        c.close();
        return imagePath;        
    }
    
	public static Entry toVoteItem(GraphUser user) {
		Entry entryItem = null;
		// Android's JSONObject.put removes the key when the value is null, so any user field that
		// is null, such as a missing location, is simply absent from the object.
		JSONObject object = new JSONObject();
		try {
			String FBId = user.getId();
			String fullName = user.getName();
			String firstName = user.getFirstName();
			String lastName = user.getLastName();
			String dateOfBirth = user.getBirthday();
			String profileLink = user.getLink();
			GraphPlace location = user.getLocation();
			String locationName = null;
			if(location != null) {
				// The place's "name" property is used; locationName stays null when the user has
				// no location.
				locationName = (String)location.getProperty("name");
			}
			String email = (String)user.getProperty("email");
			String gender = (String)user.getProperty("gender");
			object.put("FBID", FBId);
			object.put("fullName", fullName);
			object.put("firstname", firstName);
			object.put("lastname", lastName);
			object.put("dateofbirth", dateOfBirth);
			object.put("hometown", locationName);
			object.put("email", email);
			object.put("gender", gender);
			object.put("fbProfileLink", profileLink);
			// entryItem stays null, and null is returned, if a FacebookError or JSONException is
			// thrown while the object is being built.
			entryItem = new Entry(object, true);
		} catch (FacebookError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return entryItem;
	}
	
	
    /**** REQUEST TASK ****/
    
	public static class GraphRequestTask extends AsyncTask<Void, Void, Response> {

		/**
		 * The parameters and graph path are sent as a POST request; the callback receives the
		 * result.
		 */
		private Bundle parameters = null;
		private String graphPath = null;
		private FacebookCallback callback = null;

		public GraphRequestTask(FacebookCallback callback, Bundle parameters, String graphPath) {
			this.parameters = parameters;
			this.graphPath = graphPath;
			this.callback = callback;
		}

		@Override
		protected Response doInBackground(Void... params) {	
			// Runs off the main thread, so the blocking executeAndWait call does not freeze the
			// UI.
			return executeRequest(params);
		}

		@Override
		protected void onPostExecute(Response response) {
			// onPostExecute runs on the main thread, where the loader can be hidden and the
			// fragment callback can touch views.
			onResult(response);
		}

		protected Response executeRequest(Void... params) {
			// The session is whichever one is active when the task runs, not when it was created.
			Session session = Session.getActiveSession();
			Request req = new Request(session, graphPath, parameters, HttpMethod.POST);
			Response resp = req.executeAndWait();
			return resp;
		}

		protected void onResult(Response response) { 
			MainActivity.getInstance().hideLoader();
			if(callback != null) {
				// succeeded is false when the response carries an error.
				callback.onRequestCompleted(response.getError() == null, response, null);
				// After reporting, the callback is cleared so the task no longer holds a reference
				// to the fragment.
				callback = null;
			}
		}
	}
}
