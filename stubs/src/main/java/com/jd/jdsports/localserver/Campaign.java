/*
 * Local replacement server (stand-in for the social/campaign API): campaign config, stories
 * (social wall, my styles), casting entries with filters, sort and paging, entry photos
 * (multipart upload), votes and push tokens. Entries, votes, photos and tokens live in memory.
 */
package com.jd.jdsports.localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jd.jdsports.localserver.Http.Fail;
import com.jd.jdsports.localserver.Http.Req;
import com.jd.jdsports.localserver.LocalServer.Reply;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static com.jd.jdsports.localserver.Http.a;
import static com.jd.jdsports.localserver.Http.arr;
import static com.jd.jdsports.localserver.Http.b;
import static com.jd.jdsports.localserver.Http.i;
import static com.jd.jdsports.localserver.Http.need;
import static com.jd.jdsports.localserver.Http.o;
import static com.jd.jdsports.localserver.Http.ob;
import static com.jd.jdsports.localserver.Http.objs;
import static com.jd.jdsports.localserver.Http.s;

final class Campaign {

    private static final List<String> ENTRY_FIELDS = Arrays.asList("FBID", "forename", "surname", "emailAddress", "location", "locale",
            "gender", "source", "longAnswer1", "longAnswer2", "longAnswer3", "longAnswer4", "longAnswer5", "shortAnswer1", "shortAnswer2",
            "shortAnswer3", "shortAnswer4", "shortAnswer5", "optIn", "shoeSize", "topSize", "bottomSize", "height", "videoURLs", "subcampaignID");

    private final Catalogue cat;
    private final String base;
    private final JsonObject data;
    private final Map<String, List<JsonObject>> entries = new HashMap<>();
    private final Map<String, JsonObject> photos = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Set<String>> votes = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private int next = 1;

    Campaign(Catalogue cat, String base) {
        this.cat = cat;
        this.base = base;
        data = Http.load("campaigns.json", base);
        for (String id : data.keySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject seed : objs(ob(data, id), "entries")) {
                JsonObject e = seed.deepCopy();
                JsonArray images = new JsonArray();
                for (JsonElement photo : arr(seed, "photos")) {
                    images.add(photo(photo.getAsString(), base + "/images/entries/" + photo.getAsString() + ".png", 640, 800));
                }
                e.remove("photos");
                e.add("images", images);
                e.addProperty("entryID", "E" + next++);
                e.addProperty("emailAddress", s(e, "forename").toLowerCase(Locale.ROOT) + "@example.com");
                e.addProperty("subcampaignID", s(arr(ob(data, id), "subcampaigns").get(0).getAsJsonObject(), "ID"));
                list.add(e);
            }
            entries.put(id, list);
        }
    }

    private static JsonObject photo(String id, String url, int width, int height) {
        String join = url.contains("?") ? "&" : "?";
        return o("ID", id, "imageURL", url, "thumbnailImageURL", url + join + "w=200&h=200", "resizedImageURL", url + join + "w=640",
                "retinaImageURL", url + join + "w=1280", "imageWidth", width, "imageHeight", height);
    }

    Object route(Req r) {
        String id = r.seg(1);
        JsonObject camp = ob(data, id);
        if (camp == null) {
            throw new Fail(404, "Unknown campaign " + id);
        }
        String key = r.q("api_key");
        if (key != null && !cat.apiKey(key)) {
            throw new Fail(403, "Unknown api_key " + key);
        }
        String what = String.valueOf(r.seg(2));
        if (what.equals("app") && r.is("GET")) {
            JsonObject out = o("ID", id, "config", ob(camp, "config"));
            JsonArray subs = new JsonArray();
            for (JsonObject sub : objs(camp, "subcampaigns")) {
                JsonObject copy = sub.deepCopy();
                String fbid = r.q("FBID");
                if (fbid != null) {
                    List<Object> mine = entries.get(id).stream().filter(e -> fbid.equals(s(e, "FBID")))
                            .map(e -> view(id, e, fbid)).collect(Collectors.toList());
                    copy.addProperty("hasUserEntered", !mine.isEmpty());
                    copy.add("userEntries", a(mine));
                }
                subs.add(copy);
            }
            out.add("subcampaigns", subs);
            return out;
        } else if (what.equals("stories") && r.is("GET")) {
            JsonObject story = ob(ob(camp, "stories"), r.seg(3));
            if (story == null) {
                throw new Fail(404, "Unknown story " + r.seg(3));
            }
            List<JsonObject> chapters = objs(story, "chapters");
            int from = Math.max(0, r.qInt("from", 0));
            return o("ID", r.seg(3), "title", s(story, "title"), "totalCount", chapters.size(),
                    "chapters", a(chapters.stream().skip(from).limit(Math.max(1, r.qInt("max", 24))).collect(Collectors.toList())));
        } else if (what.equals("entries")) {
            return entries(id, camp, r);
        } else if (what.equals("images") && r.is("POST") && r.seg(3) == null) {
            return upload(id, r);
        } else if (what.equals("images") && r.is("GET") && uploads.containsKey(r.seg(3))) {
            byte[] bytes = uploads.get(r.seg(3));
            return new Reply(200, bytes.length > 1 && bytes[1] == 'P' ? "image/png" : "image/jpeg", bytes, null);
        } else if (what.equals("tokens") && r.is("POST")) {
            JsonObject body = r.json();
            JsonObject token = o("token", need(body, "token"), "userGroup", s(body, "userGroup", "live"), "appVersion", s(body, "appVersion"),
                    "operatingSystem", s(body, "operatingSystem"), "device", s(body, "device"), "langRegion", s(body, "langRegion"));
            r.status = tokens.put(s(token, "token"), token) == null ? 201 : 200;
            token.addProperty("registered", true);
            token.addProperty("tokens", tokens.size());
            return token;
        }
        throw new Fail(404, "Not found: " + String.join("/", r.path));
    }

    private JsonObject location(String campaign, String id) {
        for (JsonObject l : objs(ob(ob(data, campaign), "config"), "castingLocations")) {
            if (s(l, "ID").equals(id)) {
                return l;
            }
        }
        return null;
    }

    /** An entry as a viewer sees it: whether they may vote, and the email only for its entrant. */
    private JsonObject view(String campaign, JsonObject e, String viewer) {
        JsonObject v = e.deepCopy();
        JsonObject l = location(campaign, s(e, "longAnswer1"));
        Set<String> voters = votes.getOrDefault(s(e, "entryID"), new HashSet<>());
        v.addProperty("name", s(e, "forename") + " " + s(e, "surname"));
        v.add("castingLocation", l);
        v.addProperty("canUserVote", l != null && b(l, "activeForVoting") && (viewer == null || !voters.contains(viewer)));
        v.addProperty("fullURL", base + "/campaigns/" + campaign + "/entries/" + s(e, "entryID"));
        if (viewer == null || !viewer.equals(s(e, "FBID"))) {
            v.remove("emailAddress");
        }
        return v;
    }

    private JsonObject entry(String campaign, String id) {
        for (JsonObject e : entries.get(campaign)) {
            if (s(e, "entryID").equals(id)) {
                return e;
            }
        }
        throw new Fail(404, "No entry " + id);
    }

    private Object entries(String id, JsonObject camp, Req r) {
        String entryId = r.seg(3);
        String viewer = r.q("FBID");
        if (entryId == null && r.is("GET")) {
            String q = r.q("q") == null ? null : r.q("q").toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject e : entries.get(id)) {
                JsonObject l = location(id, s(e, "longAnswer1"));
                if ((r.q("location") == null || l != null && r.q("location").equalsIgnoreCase(s(l, "locale")))
                        && (r.q("longAnswer1") == null || r.q("longAnswer1").equals(s(e, "longAnswer1")))
                        && (q == null || (s(e, "forename") + " " + s(e, "surname")).toLowerCase(Locale.ROOT).contains(q))) {
                    found.add(e);
                }
            }
            Comparator<JsonObject> order = "votes".equals(r.q("sort")) ? Comparator.comparingInt(e -> i(e, "voteCount"))
                    : Comparator.comparing(e -> s(e, "dateAdded"));
            found.sort(r.q("sort") == null || "desc".equals(r.q("order")) ? order.reversed() : order);
            JsonArray page = a(found.stream().skip(Math.max(0, r.qInt("from", 0))).limit(Math.max(1, r.qInt("max", 20)))
                    .map(e -> view(id, e, viewer)).collect(Collectors.toList()));
            return "1".equals(r.q("showMetaData")) ? o("entries", page, "totalCount", found.size()) : page;
        } else if (entryId == null && r.is("POST")) {
            return create(id, camp, r);
        }
        JsonObject e = entry(id, entryId);
        if ("votes".equals(r.seg(4)) && r.is("POST")) {
            String voter = need(r.json(), "FBID");
            JsonObject l = location(id, s(e, "longAnswer1"));
            if (l == null || !b(l, "activeForVoting")) {
                throw new Fail(409, "Voting has closed for this entry");
            } else if (!votes.computeIfAbsent(entryId, k -> new HashSet<>()).add(voter)) {
                throw new Fail(409, "You have already voted for this entry");
            }
            e.addProperty("voteCount", i(e, "voteCount") + 1);
            r.status = 201;
            return o("entryID", entryId, "FBID", voter, "voteCount", i(e, "voteCount"));
        } else if (r.seg(4) == null && r.is("DELETE")) {
            if (viewer == null || !viewer.equals(s(e, "FBID"))) {
                throw new Fail(403, "Only the entrant can delete this entry");
            }
            entries.get(id).remove(e);
            return o("entryID", entryId, "deleted", true);
        } else if (r.seg(4) == null && r.is("GET")) {
            return view(id, e, viewer);
        }
        throw new Fail(405, r.method + " is not allowed here");
    }

    private JsonObject create(String id, JsonObject camp, Req r) {
        JsonObject body = r.json();
        JsonObject config = ob(camp, "config");
        if (!arr(camp, "subcampaigns").get(0).getAsJsonObject().get("ID").getAsString().equals(s(body, "subcampaignID"))) {
            throw new Fail(400, "Unknown subcampaignID " + s(body, "subcampaignID"));
        }
        need(body, "forename");
        need(body, "surname");
        String email = need(body, "emailAddress");
        JsonObject l = location(id, s(body, "longAnswer1"));
        if (l == null || !b(l, "activeForNewEntries")) {
            throw new Fail(400, "Entries are closed for the chosen casting");
        }
        String fbid = s(body, "FBID", "");
        for (JsonObject other : entries.get(id)) {
            if (!fbid.isEmpty() && fbid.equals(s(other, "FBID")) || email.equalsIgnoreCase(s(other, "emailAddress"))) {
                throw new Fail(409, "You have already entered");
            }
        }
        try {
            DateTimeFormatter us = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            LocalDate born = LocalDate.parse(s(body, "shortAnswer2", ""), us);
            int age = Period.between(born, LocalDate.parse(s(config, "cutoffDate"), us)).getYears();
            if (age < 16 || age > 24) {
                throw new Fail(400, "Entrants must be 16 to 24 years old on the closing date");
            }
        } catch (DateTimeParseException e) {
            throw new Fail(400, "shortAnswer2 must be a date of birth as MM/dd/yyyy");
        }
        JsonArray images = new JsonArray();
        for (JsonObject ref : objs(body, "images")) {
            JsonObject photo = photos.get(s(ref, "ID"));
            if (photo == null) {
                throw new Fail(400, "No uploaded image " + s(ref, "ID"));
            }
            images.add(photo);
        }
        if (images.size() == 0) {
            throw new Fail(400, "An entry needs a photo");
        }
        JsonObject e = new JsonObject();
        for (String field : ENTRY_FIELDS) {
            if (body.has(field)) {
                e.add(field, body.get(field));
            }
        }
        e.addProperty("entryID", "E" + next++);
        e.addProperty("voteCount", 0);
        e.addProperty("dateAdded", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        e.add("images", images);
        entries.get(id).add(e);
        r.status = 201;
        return view(id, e, fbid);
    }

    /** The "file" part of a multipart upload, stored and described with its size. */
    private JsonObject upload(String id, Req r) {
        String type = String.valueOf(r.header("Content-Type"));
        String boundary = type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9).replace("\"", "") : null;
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        int at = boundary == null ? -1 : text.indexOf("name=\"file\"");
        int start = at < 0 ? -1 : text.indexOf("\r\n\r\n", at);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + boundary, start + 4);
        if (end < 0) {
            throw new Fail(400, "The upload needs a multipart \"file\" part");
        }
        byte[] bytes = Arrays.copyOfRange(r.body, start + 4, end);
        BufferedImage picture = null;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException ignored) {
            // not an image: refused below unless the checks are skipped
        }
        if (picture == null && !"1".equals(r.q("skipChecks"))) {
            throw new Fail(400, "The file is not an image");
        }
        String imageId = "I" + next++;
        uploads.put(imageId, bytes);
        JsonObject photo = photo(imageId, base + "/campaigns/" + id + "/images/" + imageId,
                picture == null ? 0 : picture.getWidth(), picture == null ? 0 : picture.getHeight());
        photos.put(imageId, photo);
        r.status = 201;
        return photo;
    }
}
