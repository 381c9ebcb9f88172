/*
 * Holds one shared campaign state object that asks EntryApi for data and gets every reply back in
 * onResponse, as a ResponseListener. Each load or submit method first stores the caller's
 * CampaignCallback in one shared field and then starts a request, so each reply goes to whichever
 * callback was stored last. onResponse picks a branch by response code and error state. It parses
 * JSON into campaignJson, the location arrays, the entries list or the current entry's image IDs,
 * then reports success or failure to that callback. The config getters read campaignJson, so they
 * need a successful code-61 parse first.
 */
package com.d.a.feed;

import com.d.a.callback.ResponseListener;
import com.app.sdk.error.ApiResult;
import com.app.sdk.campaign.api.EntryApi;
import com.app.sdk.campaign.callback.CampaignCallback;
import com.d.a.request.ApiResponse;
import com.d.a.request.JsonResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignManager implements ResponseListener {

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static CampaignManager instance = null;
    /**
     * Root JSON from the last parseConfig. The config getters call optJSONObject("config") and
     * dereference the result, so they throw NullPointerException before any parse or when config
     * is missing.
     */
    private JSONObject campaignJson;
    /**
     * Entries from the last successful code-62 response; a code-62 error sets this to null.
     */
    private List<Entry> entries;
    /**
     * Entry being edited; image IDs from code-64 responses are attached to it.
     */
    private Entry currentEntry;
    /**
     * Callback from the most recent load or submit call; onResponse reports every handled code to
     * it.
     */
    private CampaignCallback callback;
    private boolean enabled;
    /**
     * parseConfig assigns all three the same config castingLocations array; the lookup methods
     * below read castingLocations.
     */
    private JSONArray castingLocations, filterLocations, entryLocations;

    // Collects the IDs of uploaded images for the current entry
    private JSONArray entryIds = new JSONArray();

    /**
     * Protected, so outside the package only subclasses can construct; other callers use
     * getInstance.
     */
    protected CampaignManager() {

    }

    /**
     * Creates the instance on first use and returns the same one afterwards.
     */
    public static CampaignManager getInstance() {

        if (instance == null)
            instance = new CampaignManager();
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Reads the top-level subcampaigns array, not config, and returns the ID of its first element.
     */
    public String getSubcampaignId() {

        return campaignJson.optJSONArray("subcampaigns").optJSONObject(0).optString("ID");
    }

    /**
     * Like the other plain string getters here, returns the named config value, or an empty string
     * when the key is absent, as optString does.
     */
    public String getCampaignName() {

        return campaignJson.optJSONObject("config").optString("appTitle");
    }

    public String getShareCaption() {

        return campaignJson.optJSONObject("config").optString("shareCaption");
    }

    public String getOgDescription() {

        return campaignJson.optJSONObject("config").optString("ogDescription");
    }

    public String getEntryShareCaption() {

        return campaignJson.optJSONObject("config").optString("entry_shareCaption");
    }

    public String getEntryOgDescription() {

        return campaignJson.optJSONObject("config").optString("entry_ogDescription");
    }

    public String getDeleteEntryText() {

        return campaignJson.optJSONObject("config").optString("deleteEntryText");
    }

    public String getFacebookLabel() {

        return campaignJson.optJSONObject("config").optString("includeFB");
    }

    /**
     * isNull is true for a missing key or a JSON null, so fbProfileText is used in both of those
     * cases and facebookText otherwise.
     */
    public String getFacebookHeaderText() {

        return campaignJson.optJSONObject("config").isNull("facebookText") ? campaignJson.optJSONObject("config").optString("fbProfileText") : campaignJson.optJSONObject("config").optString("facebookText");
    }

    public boolean isCreateOgActionEnabled() {
        // Defaults to true when the key is missing or null; otherwise optBoolean decides, so a
        // value that is neither a boolean nor the text true gives false.
        return !campaignJson.optJSONObject("config").isNull("createOGActionEnabled") ? campaignJson.optJSONObject("config").optBoolean("createOGActionEnabled") : true;
    }

    public boolean isVoteShareEnabled() {
        // Same default-to-true rule, applied to voteOGActionEnabled.
        return !campaignJson.optJSONObject("config").isNull("voteOGActionEnabled") ? campaignJson.optJSONObject("config").optBoolean("voteOGActionEnabled") : true;
    }

    public String getCutoffDate() {
        // Expected as MM/dd/yyyy, since isEligibleByBirthDate parses it with that pattern.
        return campaignJson.optJSONObject("config").optString("cutoffDate");
    }

    /**
     * Eligible means the birth date plus 16 × 365 days falls before the cutoff, and the age on the
     * cutoff date is at most 24. Example: dob 06/15/2000, cutoff 03/01/2020; the shifted date
     * lands in June 2016, before the cutoff, and the age is 19, so the result is true. Any parse
     * failure, including an unparseable cutoff, is caught and gives false.
     */
    public boolean isEligibleByBirthDate(String dob) {

        boolean val = false;

        // A null or empty birth date counts as eligible.
        if (dob == null || dob.length() <= 0)
            val = true;
        else {

            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            try {
                Calendar c1 = Calendar.getInstance();
                c1.setTime(sdf.parse(dob));
                // Leap days are not added, so this point falls a few days before the 16th
                // birthday.
                c1.add(Calendar.DATE, (365 * 16));
                SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yyyy");
                Date minAgeDate = new Date(c1.getTimeInMillis());
                if (minAgeDate.before(sdf2.parse(getCutoffDate()))) {

                    Calendar bday = Calendar.getInstance();
                    bday.setTime(sdf2.parse(dob));

                    Calendar today = Calendar.getInstance();
                    today.setTime(sdf2.parse(getCutoffDate()));

                    // The age is the year difference, lowered by one when the cutoff's day of year
                    // is before the birthday's day of year. Example: birth 06/15/2000,
                    // cutoff 03/01/2020 gives 20, day 61 < 167, so 19, which is eligible.
                    int age = today.get(Calendar.YEAR) - bday.get(Calendar.YEAR);
                    if (today.get(Calendar.DAY_OF_YEAR) < bday.get(Calendar.DAY_OF_YEAR))
                        age--;

                    // Only the upper bound is checked here; the lower bound comes from the 16-year
                    // test above.
                    val = age <= 24;
                }
            } catch (Exception e) {
                // Any exception leaves val false.
                e.printStackTrace();
            }
        }

        return val;
    }

    /**
     * Returns false only when age parses as an integer below 18. Null or non-numeric text counts
     * as adult: "17" gives false, "abc" and null give true.
     */
    public boolean isAdult(String age) {

        boolean val = true;

        if (age != null) {

            try {

                int ageAsInt = Integer.parseInt(age);
                if (ageAsInt < 18) val = false;
            } catch (NumberFormatException nfe) {

            }
        }

        return val;
    }

    public String getIntroVideoThumbnailUrl() {

        // Throws NullPointerException if config has no introVideo object, because optJSONObject
        // then returns null.
        return campaignJson.optJSONObject("config").optJSONObject("introVideo").optString("retinaThumbnailURL");
    }

    public String getIntroVideoUrl() {

        return campaignJson.optJSONObject("config").optJSONObject("introVideo").optString("sourceURL");
    }

    public String getAppShareUrl() {

        return campaignJson.optJSONObject("config").optString("appShareURL");
    }

    public String getFbPage() {

        return campaignJson.optJSONObject("config").optString("fbPage");
    }

    public String getTermsHtml() {

        return campaignJson.optJSONObject("config").optString("termsHTML");
    }

    /**
     * Returns the live list, which a later code-62 success clears and refills in place. It is null
     * before that and after a code-62 error.
     */
    public List<Entry> getEntries() {

        return entries;
    }

    /**
     * Finds the casting location whose ID equals the argument's ID field and returns its
     * activeForVoting flag. The result is false when no location matches or a lookup throws.
     * castingLocations must already be set by parseConfig.
     */
    public boolean isActiveForVoting(JSONObject entry) {

        String entryLocation = entry.optString("ID");

        boolean val = false;

        try {

            for (int i = 0; i < castingLocations.length(); i++) {

                JSONObject tmp = castingLocations.getJSONObject(i);

                String castingLocation = tmp.optString("ID");

                if (castingLocation.equals(entryLocation)) {

                    val = tmp.optBoolean("activeForVoting");
                    // The first matching location decides the result.
                    break;
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return val;
    }

    /**
     * Keeps the locations that are flagged activeForNewEntries and whose locale equals the
     * argument. getBoolean and getString throw when a location lacks either key, and the whole
     * result then becomes null rather than a partial array.
     */
    public JSONArray getNewEntryLocations(String locale) {

        JSONArray newEntryLocations = new JSONArray();

        try {

            for (int i = 0; i < castingLocations.length(); i++) {

                JSONObject tmp = castingLocations.getJSONObject(i);

                if (tmp.getBoolean("activeForNewEntries") && tmp.getString("locale").equals(locale))
                    newEntryLocations.put(tmp);
            }
        } catch (Exception e) {

            e.printStackTrace();
            newEntryLocations = null;
        }

        return newEntryLocations;
    }

    /**
     * Same filter as getNewEntryLocations but on activeForFiltering. The local array hides the
     * field of the same name, and that field is not changed.
     */
    public JSONArray getFilterLocations(String locale) {

        JSONArray filterLocations = new JSONArray();

        try {

            for (int i = 0; i < castingLocations.length(); i++) {

                JSONObject tmp = castingLocations.getJSONObject(i);

                if (tmp.getBoolean("activeForFiltering") && tmp.getString("locale").equals(locale))
                    filterLocations.put(tmp);
            }
        } catch (Exception e) {

            e.printStackTrace();
            filterLocations = null;
        }

        return filterLocations;
    }

    public Entry getCurrentEntry() {

        return currentEntry;
    }

    /**
     * Compares by reference. Switching to a different entry object starts a fresh image ID array,
     * while setting the same object again keeps the IDs collected so far.
     */
    public void setCurrentEntry(Entry entry) {

        if (entry != currentEntry)
            entryIds = new JSONArray();
        currentEntry = entry;
    }

    /**
     * Stores the callback, then starts the request; the result arrives later through onResponse,
     * as with the other load and submit methods.
     */
    public void loadCampaign(CampaignCallback callback) {

        this.callback = callback;

        EntryApi.getInstance().requestNumberEntries(this);
    }

    public void loadCampaignForCode(CampaignCallback callback, String code) {

        this.callback = callback;

        // Passes two empty strings, 0, 6 and the code to requestLatestEntries.
        EntryApi.getInstance().requestLatestEntries("", "", 0, 6, this, code);
    }

    public void loadCampaignById(CampaignCallback callback, String id) {

        this.callback = callback;

        EntryApi.getInstance().requestProfile(id, this);
    }

    /**
     * Calls uploadEntryImage with the fbid and page. If starting the call throws, the exception is
     * only printed and the callback is never called.
     */
    public void loadEntryPage(String fbid, int page, CampaignCallback callback) {

        this.callback = callback;

        try {

            EntryApi.getInstance().uploadEntryImage(fbid, page, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the JSON body from the entry's fields and sends it with addEntry. The subcampaign ID
     * comes from the loaded campaign, so campaignJson must be set. A null gender throws at
     * toLowerCase; this and any other exception here is only printed, and no request or callback
     * follows.
     */
    public void submitEntry(Entry entry, CampaignCallback callback) {

        this.callback = callback;

        try {

            // JSONObject.put with a null value removes the key, so fields the entry lacks are left
            // out of the body rather than sent as null.
            JSONObject params = new JSONObject();
            params.put("subcampaignID", CampaignManager.getInstance().getSubcampaignId());
            params.put("FBID", entry.getFbId());
            params.put("name", entry.getName());
            params.put("forename", entry.getForename());
            params.put("surname", entry.getSurname());
            params.put("emailAddress", entry.getEmailAddress());
            params.put("location", entry.getLocationValue());
            params.put("locale", "en_gb");
            params.put("gender", entry.getGender().toLowerCase());
            params.put("source", "android");

            params.put("longAnswer1", entry.getLongAnswer1());
            params.put("longAnswer2", entry.getDescription());
            params.put("longAnswer3", entry.getExtraLinks());
            params.put("longAnswer4", entry.getBlogUrl());

            // getAge falls back to computing the age from the date of birth; when both are
            // missing, shortAnswer1 is left out.
            String age = entry.getAge();
            if (age != null)
                params.put("shortAnswer1", age);
            params.put("shortAnswer2", entry.getDateOfBirth());
            params.put("shortAnswer3", entry.getLocation());
            params.put("shortAnswer4", entry.getShortAnswer4());
            params.put("shortAnswer5", entry.getLongAnswer5());

            params.put("images", entry.getImages());

            params.put("optIn", entry.isEmailOptIn());
            params.put("shoeSize", entry.getShoeSize());
            params.put("topSize", entry.getTopSize());
            params.put("bottomSize", entry.getBottomSize());
            params.put("height", entry.getHeight());

            // The single video URL, read from the entry's video key, is sent as a one-element
            // videoURLs array.
            JSONArray videoUrlsArray = new JSONArray();
            videoUrlsArray.put(entry.getVideoUrl());
            params.put("videoURLs", videoUrlsArray);

            EntryApi.getInstance().addEntry(params.toString(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void submitVote(Entry entry, CampaignCallback callback) {

        this.callback = callback;

        // Sends the entry's ID and FBID through deleteEntry; the reply is handled in onResponse.
        EntryApi.getInstance().deleteEntry(entry.getEntryId(), entry.getFbId(), this);
    }

    private void clearConfig() {

    }

    /**
     * Null input leads only to clearConfig. Otherwise the response must be a JsonResponse. If
     * config or its castingLocations is missing, campaignJson has already been replaced while the
     * location fields keep their old values.
     */
    private void parseConfig(ApiResponse response) {

        if (response == null)
            clearConfig();
        else {

            try {

                campaignJson = ((JsonResponse) response).getJsonObject();

                castingLocations = campaignJson.getJSONObject("config").getJSONArray("castingLocations");
                filterLocations = campaignJson.getJSONObject("config").getJSONArray("castingLocations");
                entryLocations = campaignJson.getJSONObject("config").getJSONArray("castingLocations");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A non-null getError selects the failure branch. Each code from 61 to 68 then calls its own
     * callback method with false and the response message. Codes outside that range get no
     * callback. Every ApiResult is built with 0 as its first argument.
     */
    @Override
    public void onResponse(ApiResponse response) {

        if (response.getError() != null) {

            if (response.getCode() == 61) {

                // Code 61 goes through parseConfig in both branches; on error it receives null.
                parseConfig((ApiResponse) null);

                callback.onEntryAdded2(false, new ApiResult(0, response.getMessage()), null);
            } else if (response.getCode() == 62) {

                // getEntries returns null after a failed load.
                entries = null;

                callback.onEntryDeleted(false, new ApiResult(0, response.getMessage()), null);
            } else if (response.getCode() == 63) {

                callback.onEntriesLoaded(false, null, new ApiResult(0, response.getMessage()), null);
            } else if (response.getCode() == 64) {

                callback.onProfileLoaded(false, new ApiResult(0, response.getMessage()), null);
            } else if (response.getCode() == 65) {

                callback.onImageUploaded(false, new ApiResult(0, response.getMessage()), null);
            } else if (response.getCode() == 66) {

                callback.onVoteSubmitted(false, new ApiResult(0, response.getMessage()), null);
            } else if (response.getCode() == 67) {

                callback.onCampaignLoaded(false, new ApiResult(0, response.getMessage()), null);
            } else if (response.getCode() == 68) {

                callback.onNumberEntriesLoaded(false, new ApiResult(0, response.getMessage()), null);
            }
        } else {

            if (response.getCode() == 61) {

                parseConfig(response);

                callback.onEntryAdded2(true, new ApiResult(0, ""), null);
            } else if (response.getCode() == 62) {

                try {

                    // The existing list object is reused, so a reference obtained earlier from
                    // getEntries sees the new contents.
                    if (entries == null)
                        entries = new ArrayList<Entry>();
                    else
                        entries.clear();

                    JSONArray jArr = ((JsonResponse) response).getJsonArray();
                    for (int i = 0; i < jArr.length(); i++) {

                        Entry tmp = new Entry(jArr.getJSONObject(i), false);
                        entries.add(tmp);
                    }
                } catch (Exception e) {
                    // A parse failure keeps the entries added before it, and success is still
                    // reported below.
                    e.printStackTrace();
                }

                callback.onEntryDeleted(true, new ApiResult(0, ""), null);
            } else if (response.getCode() == 63) {

                Entry tmp = null;

                try {

                    // Uses only the first user entry of the first subcampaign. When hasUserEntered
                    // is false or parsing fails, the callback still reports success but with a
                    // null entry.
                    JSONObject campaign = ((JsonResponse) response).getJsonObject().getJSONArray("subcampaigns").getJSONObject(0);

                    if (campaign.getBoolean("hasUserEntered")) {

                        // This local array hides the entries field, which is not changed here.
                        JSONArray entries = campaign.getJSONArray("userEntries");

                        tmp = new Entry(entries.getJSONObject(0), false);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

                callback.onEntriesLoaded(true, tmp, new ApiResult(0, ""), null);
            } else if (response.getCode() == 64) {

                try {

                    JSONObject jObj = ((JsonResponse) response).getJsonObject();

                    JSONObject tmp = new JSONObject();
                    // Only the ID is kept for each image. getString throws if the response has no
                    // ID, and then no callback is sent.
                    tmp.put("ID", jObj.getString("ID"));

                    // Uploaded image IDs accumulate in entryIds until a different entry is set
                    // as current. currentEntry receives this same array instance.
                    entryIds.put(tmp);

                    // currentEntry must be set first. If it is null, the exception is printed and
                    // the callback is skipped.
                    currentEntry.setImages(entryIds);

                    // The callback gets a new object holding just the image size and URLs, with 0
                    // or an empty string for any that are missing.
                    JSONObject profile = new JSONObject();
                    profile.put("imageWidth", jObj.optInt("imageWidth"));
                    profile.put("imageHeight", jObj.optInt("imageHeight"));
                    profile.put("resizedImageURL", jObj.optString("resizedImageURL"));
                    profile.put("retinaImageURL", jObj.optString("retinaImageURL"));
                    callback.onProfileLoaded(true, new ApiResult(0, ""), profile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getCode() == 65) {

                try {

                    JSONObject jObj = ((JsonResponse) response).getJsonObject();

                    // The response object is wrapped unchanged as an Entry and handed to
                    // FeedManager. Success is reported even if this step fails.
                    FeedManager.getInstance().setCurrentItem(new Entry(jObj, false));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                callback.onImageUploaded(true, new ApiResult(0, ""), null);
            } else if (response.getCode() == 66) {

                // Codes 66 to 68 read nothing from the response and only report success.
                callback.onVoteSubmitted(true, new ApiResult(0, ""), null);
            } else if (response.getCode() == 67) {

                callback.onCampaignLoaded(true, new ApiResult(0, ""), null);
            } else if (response.getCode() == 68) {

                callback.onNumberEntriesLoaded(true, new ApiResult(0, ""), null);
            }
        }
    }
}
