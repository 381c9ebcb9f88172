/*
 * Wraps one JSON object as a campaign entry, with getters and setters that read and write that
 * object directly. Entries built from server data keep the given object itself, so changes made
 * through either are visible in both. Entries built from a profile copy selected fields into a new
 * object under the server's key names. Social handles and links live together in a nested
 * longAnswer3 object that the setters create on demand. CampaignManager.submitEntry reads the
 * getters back to build its request body.
 */
package com.d.a.feed;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entry {

    /**
     * Backing object for every accessor; with fromFacebook false it is the caller's object itself.
     */
    private JSONObject data;

    /**
     * With fromFacebook true, fields are copied under new names: fullName to name, dateofbirth to
     * shortAnswer2, hometown to location, and the profile link to longAnswer3.facebook. Missing
     * source keys become empty strings through optString, so the getters then return an empty
     * string instead of null.
     */
    public Entry(JSONObject obj, boolean fromFacebook) {

        if (fromFacebook) {

            try {

                data = new JSONObject();

                data.put("FBID", obj.optString("FBID"));
                data.put("name", obj.optString("fullName"));
                data.put("forename", obj.optString("firstname"));
                data.put("surname", obj.optString("lastname"));
                data.put("shortAnswer2", obj.optString("dateofbirth"));
                data.put("location", obj.optString("hometown"));
                data.put("emailAddress", obj.optString("email"));
                data.put("gender", obj.optString("gender"));
                setFacebookLink(obj.optString("fbProfileLink"));
            } catch (Exception e) {

                e.printStackTrace();
            }
        } else
            data = obj;
    }

    public String getEntryId() {

        // isNull is true for a missing key or a JSON null. Only then is null returned; otherwise
        // optString turns the stored value into text. Most getters below follow this rule.
        return data.isNull("entryID") ? null : data.optString("entryID");
    }

    public String getFbId() {

        return data.isNull("FBID") ? null : data.optString("FBID");
    }

    public boolean isActive() {
        return true;
    }

    public boolean canVote() {

        // Defaults to true only when canUserVote is absent. A JSON null still counts for has, and
        // optBoolean turns it into false.
        return data.has("canUserVote") ? data.optBoolean("canUserVote") : true;
    }

    public String getForename() {

        return data.isNull("forename") ? null : data.optString("forename");
    }

    public String getSurname() {

        return data.isNull("surname") ? null : data.optString("surname");
    }

    public String getName() {

        return data.isNull("name") ? null : data.optString("name");
    }

    /**
     * Prefers the stored shortAnswer1. When that is missing or empty, it computes whole years from
     * the MM/dd/yyyy date of birth to today. Example: born 06/15/2000 and checked on 03/01/2020,
     * the year difference of 20 drops to 19 because March comes before June. A date not in three
     * numeric slash-separated parts throws, and nothing here catches it.
     */
    public String getAge() {

        String tmp = data.isNull("shortAnswer1") ? null : data.optString("shortAnswer1");

        if (tmp == null || tmp.length() <= 0) {

            if (getDateOfBirth() == null || getDateOfBirth().length() <= 0)
                tmp = null;
            else {

                // Date of birth is MM/dd/yyyy; Calendar months are zero-based
                String[] splitted = getDateOfBirth().split("/");

                GregorianCalendar b = new GregorianCalendar(Integer.parseInt(splitted[2]), Integer.parseInt(splitted[0]) - 1, Integer.parseInt(splitted[1]));
                GregorianCalendar c = new GregorianCalendar();

                int age = (c.get(Calendar.YEAR) - b.get(Calendar.YEAR));

                // Takes off a year when this year's birthday has not yet come: either the birth
                // month is later, or it is the same month with a later day.
                if (b.get(Calendar.MONTH) > c.get(Calendar.MONTH) || (b.get(Calendar.MONTH) == c.get(Calendar.MONTH) && b.get(Calendar.DAY_OF_MONTH) > c.get(Calendar.DAY_OF_MONTH)))
                    age--;

                tmp = String.valueOf(age);
            }
        }

        return tmp;
    }

    public String getDateOfBirth() {

        return data.isNull("shortAnswer2") ? null : data.optString("shortAnswer2");
    }

    public String getGender() {

        return data.isNull("gender") ? null : data.optString("gender");
    }

    public String getLocation() {

        return data.isNull("location") ? null : data.optString("location");
    }

    public String getEmailAddress() {

        return data.isNull("emailAddress") ? null : data.optString("emailAddress");
    }

    public void setEmailAddress(String str) {

        try {

            data.put("emailAddress", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public JSONObject getExtraLinks() {

        // optJSONObject returns null when longAnswer3 holds something other than an object, so
        // that case also yields null.
        return data.isNull("longAnswer3") ? null : data.optJSONObject("longAnswer3");
    }

    public String getFacebookName() {

        // The name and URL getters for each network read one key of the longAnswer3 object and
        // return null when that key is missing or null.
        return !data.isNull("longAnswer3") && !data.optJSONObject("longAnswer3").isNull("facebook") ? data.optJSONObject("longAnswer3").optString("facebook") : null;
    }

    /**
     * Creates longAnswer3 when it is absent or not an object, replacing any non-object value;
     * otherwise adds the key to the existing object. The Twitter, Instagram and Tumblr setters
     * follow the same pattern.
     */
    public void setFacebookLink(String str) {

        try {

            if (data.optJSONObject("longAnswer3") == null) {

                JSONObject tmp = new JSONObject();
                tmp.put("facebook", str);

                data.put("longAnswer3", tmp);
            } else
                data.getJSONObject("longAnswer3").put("facebook", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * A missing links object is replaced by an empty one instead of being left absent.
     */
    public void removeFacebookLink() {

        try {

            if (data.optJSONObject("longAnswer3") == null) {

                JSONObject tmp = new JSONObject();

                data.put("longAnswer3", tmp);
            } else
                data.getJSONObject("longAnswer3").remove("facebook");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getTwitterName() {

        return !data.isNull("longAnswer3") && !data.optJSONObject("longAnswer3").isNull("twitter") ? data.optJSONObject("longAnswer3").optString("twitter") : null;
    }

    public void setTwitterHandle(String str) {

        try {

            if (data.optJSONObject("longAnswer3") == null) {

                JSONObject tmp = new JSONObject();
                tmp.put("twitter", str);

                data.put("longAnswer3", tmp);
            } else
                data.getJSONObject("longAnswer3").put("twitter", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getTwitterUrl() {

        return !data.isNull("longAnswer3") && !data.optJSONObject("longAnswer3").isNull("twitterURL") ? data.optJSONObject("longAnswer3").optString("twitterURL") : null;
    }

    public String getInstagramName() {

        return !data.isNull("longAnswer3") && !data.optJSONObject("longAnswer3").isNull("instagram") ? data.optJSONObject("longAnswer3").optString("instagram") : null;
    }

    public void setInstagramHandle(String str) {

        try {

            if (data.optJSONObject("longAnswer3") == null) {

                JSONObject tmp = new JSONObject();
                tmp.put("instagram", str);

                data.put("longAnswer3", tmp);
            } else
                data.optJSONObject("longAnswer3").put("instagram", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getInstagramUrl() {

        return !data.isNull("longAnswer3") && !data.optJSONObject("longAnswer3").isNull("instagramURL") ? data.optJSONObject("longAnswer3").optString("instagramURL") : null;
    }

    public String getTumblrName() {

        return !data.isNull("longAnswer3") && !data.optJSONObject("longAnswer3").isNull("tumblr") ? data.optJSONObject("longAnswer3").optString("tumblr") : null;
    }

    public void setTumblrHandle(String str) {

        try {

            if (data.optJSONObject("longAnswer3") == null) {

                JSONObject tmp = new JSONObject();
                tmp.put("tumblr", str);

                data.put("longAnswer3", tmp);
            } else
                data.optJSONObject("longAnswer3").put("tumblr", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getTumblrUrl() {

        return !data.isNull("longAnswer3") && !data.optJSONObject("longAnswer3").isNull("tumblrURL") ? data.optJSONObject("longAnswer3").optString("tumblrURL") : null;
    }

    public String getBlogUrl() {

        // Unlike most getters, returns an empty string rather than null when longAnswer4 is
        // missing.
        return data.optString("longAnswer4");
    }

    public void setLongAnswer4(String str) {

        try {

            data.put("longAnswer4", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public int getVoteCount() {

        // 0 when voteCount is missing or not numeric.
        return data.optInt("voteCount");
    }

    public boolean isEmailOptIn() {

        // false when optIn is missing.
        return data.optBoolean("optIn");
    }

    public void setEmailOptIn(boolean val) {

        try {

            data.put("optIn", val);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public JSONArray getImages() {

        return data.isNull("images") ? null : data.optJSONArray("images");
    }

    /**
     * The array is stored by reference. CampaignManager passes its own entryIds array, so image
     * IDs added to it later also show up here.
     */
    public void setImages(JSONArray array) {

        try {

            data.put("images", array);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public JSONArray getVideos() {

        JSONArray array = null;
        try {

            // Reads videoURLs, while getVideoUrl and setVideoUrl use the separate video key;
            // submitEntry sends the latter wrapped as videoURLs.
            array = data.optJSONArray("videoURLs");
        } catch (Exception e) {

            e.printStackTrace();
        }

        return array;
    }

    public String getShortAnswer4() {

        return data.isNull("shortAnswer4") ? null : data.optString("shortAnswer4");
    }

    public void setShortAnswer4(String str) {

        try {

            data.put("shortAnswer4", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public int getHeight() {

        // Returns 0 when height is missing or null.
        return data.isNull("height") ? 0 : data.optInt("height");
    }

    public void setHeight(int val) {

        try {

            data.put("height", val);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getShoeSize() {

        return data.isNull("shoeSize") ? null : data.optString("shoeSize");
    }

    public void setShoeSize(String str) {

        try {

            data.put("shoeSize", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getTopSize() {

        return data.isNull("topSize") ? null : data.optString("topSize");
    }

    public void setTopSize(String str) {

        try {

            data.put("topSize", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getBottomSize() {

        return data.isNull("bottomSize") ? null : data.optString("bottomSize");
    }

    public void setBottomSize(String str) {

        try {

            data.put("bottomSize", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getLocationValue() {

        // Reads the same location key as getLocation; submitEntry sends it both as location and as
        // shortAnswer3.
        return data.isNull("location") ? null : data.optString("location");
    }

    public void setLocation(String str) {

        try {

            data.put("location", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getVideoUrl() {

        return data.isNull("video") ? null : data.optString("video");
    }

    public void setVideoUrl(String str) {

        try {

            data.put("video", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getLongAnswer1() {

        return data.isNull("longAnswer1") ? null : data.optString("longAnswer1");
    }

    public void setLongAnswer1(String str) {

        try {

            data.put("longAnswer1", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public JSONObject getCampaign() {

        return data.isNull("castingLocation") ? null : data.optJSONObject("castingLocation");
    }

    public String getDescription() {

        // The description is stored under longAnswer2, which submitEntry sends under that same
        // key.
        return data.isNull("longAnswer2") ? null : data.optString("longAnswer2");
    }

    public void setLongAnswer2(String str) {

        try {

            data.put("longAnswer2", str);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public String getLongAnswer5() {

        return data.isNull("longAnswer5") ? null : data.optString("longAnswer5");
    }

    /**
     * Writes FB or MANUAL into longAnswer5, which submitEntry sends as shortAnswer5. A null type
     * throws NullPointerException at the switch, before anything is written.
     */
    public void setSource(SourceType type) {

        String source = "MANUAL";
        switch (type) {

            case FB:
                source = "FB";
                break;
            case MANUAL:
                source = "MANUAL";
                break;
        }

        try {

            data.put("longAnswer5", source);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The two source markers accepted by setSource.
     */
    public enum SourceType {

        FB,
        MANUAL
    }

    public String getFullUrl() {

        return data.isNull("fullURL") ? null : data.optString("fullURL");
    }
}
