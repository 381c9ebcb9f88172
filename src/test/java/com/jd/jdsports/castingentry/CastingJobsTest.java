/*
 * Walks the casting campaign flows inside MainActivity under Robolectric: the campaign home,
 * Facebook sign-in routing by entry and age, photo capture and the entry form, the entries grid
 * with sorting, filtering, search and paging, and a profile with its vote and links. Fragments are
 * swapped into content_frame, and the helpers home, shows, says and loaded poll with Screen.settle
 * until the expected fragment or text appears. Before every test the server is restarted, and the
 * CampaignManager and FeedManager singletons and the Facebook session are cleared. That state is
 * static and would otherwise carry one test's entry, vote or sign-in into the next. The screen and
 * main fields are shared by the helpers within one test, created on first use and torn down in
 * leave.
 */
package com.jd.jdsports.castingentry;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.d.a.feed.CampaignManager;
import com.d.a.feed.FeedManager;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.jd.jdsports.HomePageFragment;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.WebViewFragment;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.localserver.LocalServer;
import com.jd.jdsports.start.Screen;
import com.jd.jdsports.ui.storelocator.Drawer;
import com.jd.jdsports.womens.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The casting campaign inside the main screen, against the local server's campaign: home, the
 * Facebook sign-in and its routing, the photo and entry form, the entries browser and a profile.
 */
@RunWith(RobolectricTestRunner.class)
public class CastingJobsTest {

    /**
     * Null until home() or a test builds the main screen; leave tears down only a screen that was
     * built.
     */
    private ActivityController<MainActivity> screen;
    /**
     * Kept in step with screen; after a recreate it must be read again from screen.
     */
    private MainActivity main;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        LocalServer.stop();
    }

    /**
     * Each test runs in a fresh process against the campaign as the server starts it: no campaign
     * loaded, nobody signed in to Facebook, the seeded entries and votes.
     */
    @Before
    public void freshProcess() throws Exception {
        // Restarting gives each test the server's seeded entries and votes, so a vote or deletion
        // in one test does not change another test's counts.
        LocalServer.stop();
        LocalServer.start(18080);
        // Clearing the static instances drops any campaign or current item left by an earlier
        // test.
        ReflectionHelpers.setStaticField(CampaignManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FeedManager.class, "instance", null);
        // With no active session and no login user, each test decides who signs in by calling
        // setLoginUser.
        Session.setActiveSession(null);
        Session.setLoginUser(null);
    }

    @After
    public void leave() {
        if (screen != null) {
            // Pause, stop and destroy run in lifecycle order, ending this screen before the next
            // test clears the singletons.
            screen.pause().stop().destroy();
        }
    }

    static GraphUser user(String id, String first, String last, String birthday) throws Exception {
        return new GraphUser(new JSONObject().put("id", id).put("name", first + " " + last).put("first_name", first)
                .put("last_name", last).put("birthday", birthday).put("email", first.toLowerCase() + "@example.com")
                .put("gender", "female").put("link", "https://facebook.example/" + id));
    }

    /** The campaign home as the home page's banner opens it, with its latest entries shown. */
    private FaceHomeFragment home() throws Exception {
        if (screen == null) {
            // The main screen is built once per test and reused by later calls, such as the one
            // inside entries().
            screen = Drawer.settledMainScreen();
            main = screen.get();
        }
        final FaceHomeFragment home = new FaceHomeFragment();
        // Put on the back stack so that popping from a later screen returns to this home.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, home).addToBackStack(null).commit();
        assertTrue("no latest entries", Screen.settle(20000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Six children in the latest entries scroller means every seeded entry has been
                // added; the deletion test expects five once one is removed.
                return home.getView() != null
                        && ((LinearLayout) home.getView().findViewById(R.id.latest_entries_gallery_scroller)).getChildCount() == 6;
            }
        }));
        return home;
    }

    private <T extends Fragment> T shows(final Class<T> type) throws Exception {
        // The wait's result is not used here; the assertion below fails with the shown fragment's
        // description if the type never arrives.
        Screen.settle(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
            }
        });
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(String.valueOf(shown), type.isInstance(shown));
        // The cast cannot fail, since isInstance was just asserted.
        return type.cast(shown);
    }

    /** Waits for a message on the main screen. */
    private void says(final String text) throws Exception {
        assertTrue("never said: " + text, Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Texts are collected from the whole decor view, so the message may be in any view
                // of the main window.
                return Screen.texts(main.getWindow().getDecorView()).contains(text);
            }
        }));
    }

    /** Taps Enter; an entrant's home then offers their profile, which a second tap opens. */
    private void enterAsEntrant(final FaceHomeFragment home) throws Exception {
        // The first tap signs in with the login user and looks up their entry; the button turns to
        // View profile once an entry is found.
        home.getView().findViewById(R.id.face_jd_home_enter).performClick();
        assertTrue("entry not found", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "View profile".equals(((TextView) home.getView().findViewById(R.id.face_jd_home_enter)).getText().toString());
            }
        }));
        // The second tap opens the entrant's own profile.
        home.getView().findViewById(R.id.face_jd_home_enter).performClick();
    }

    @Test
    public void homeShowsCampaignAndSharesIt() throws Exception {
        final FaceHomeFragment home = home();
        View view = home.getView();
        // The heading image loads asynchronously, so the test waits for a drawable before it
        // checks the names.
        assertTrue("no heading image", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) home.getView().findViewById(R.id.face_jd_home_landing_heading)).getDrawable() != null;
            }
        }));
        // Ben Taylor is one of the seeded latest entries.
        assertTrue(Screen.texts(view).contains("Ben Taylor"));

        view.findViewById(R.id.face_jd_home_share).performClick();
        // Share starts a chooser, and the actual send intent is inside its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text starts with the campaign's web page on the local server.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://127.0.0.1:18080/web/casting"));

        view.findViewById(R.id.face_jd_home_like).performClick();
        // Like opens that same campaign page directly.
        assertEquals("http://127.0.0.1:18080/web/casting", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void eligibleNewEntrantIsSentToThePhotoStep() throws Exception {
        FaceHomeFragment home = home();
        // An id with no entry and a birthday inside the campaign's age range send Enter to the
        // photo step.
        Session.setLoginUser(user("fb-new", "Zoe", "Park", "06/15/2008"));
        home.getView().findViewById(R.id.face_jd_home_enter).performClick();
        shows(PictureUploadFragment.class);
        // The current entry's name is the first and last names joined by a space.
        assertEquals("Zoe Park", CampaignManager.getInstance().getCurrentEntry().getName());
    }

    @Test
    public void underageEntrantIsTurnedAway() throws Exception {
        FaceHomeFragment home = home();
        // A birthday too recent for the campaign keeps the user on home with the underage message.
        Session.setLoginUser(user("fb-young", "Tom", "Hill", "01/20/2020"));
        home.getView().findViewById(R.id.face_jd_home_enter).performClick();
        says(main.getString(R.string.face_jd_home_underage_text));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FaceHomeFragment);
    }

    @Test
    public void enteredUserGetsTheirProfileAndCanLogOut() throws Exception {
        FaceHomeFragment home = home();
        Session.setLoginUser(user("fb-1", "Amy", "Clarke", "03/02/2007"));
        enterAsEntrant(home);
        ProfileDetailFragment profile = shows(ProfileDetailFragment.class);
        // The profile shows the name upper-cased, and for one's own entry the edit button reads
        // Delete.
        assertTrue(Screen.texts(profile.getView()).contains("AMY CLARKE"));
        assertEquals("Delete", ((TextView) profile.getView().findViewById(R.id.face_jd_profile_details_edit_button)).getText().toString());

        // Going back returns to the home that home() put on the back stack.
        main.getSupportFragmentManager().popBackStackImmediate();
        home = shows(FaceHomeFragment.class);
        final View logout = home.getView().findViewById(R.id.face_jd_home_logout);
        // Log out becomes visible once home has checked the Facebook session again.
        assertTrue("still signed out", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logout.getVisibility() == View.VISIBLE;
            }
        }));
        logout.performClick();
        // Logging out hides the button at once and clears the current feed item.
        assertEquals(View.GONE, logout.getVisibility());
        assertEquals(null, FeedManager.getInstance().getCurrentItem());
    }

    @Test
    public void homeKeepsCheckingTheSignInAfterASkippedRefresh() throws Exception {
        Session.setLoginUser(user("fb-2", "Ben", "Taylor", "04/04/2006"));
        // The login user is set before home() so the first Enter tap signs in as Ben.
        enterAsEntrant(home());
        shows(ProfileDetailFragment.class);

        // The share step's skip puts a home that skips its first refresh under the next screen.
        FaceHomeFragment home = new FaceHomeFragment();
        // With skipResumeRefresh set, this home skips its first refresh, and clearing the current
        // item below leaves only a later check to restore it.
        home.setSkipResumeRefresh(true);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, home).commit();
        Screen.idleFor(2000);
        // Cleared after the idle so that no pending work from the first resume refills it.
        FeedManager.getInstance().setCurrentItem(null);

        // The user comes back to home later: it checks the open Facebook session again.
        screen.pause().resume();
        // The pause and resume give home a second resume; the current item must come back, which
        // shows the session is checked again on that resume.
        assertTrue("sign-in not checked", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FeedManager.getInstance().getCurrentItem() != null;
            }
        }));
        // The restored item carries Ben's entry id, so the entry lookup ran too.
        assertNotNull(FeedManager.getInstance().getCurrentItem().getEntryId());
    }

    @Test
    public void photoIsTakenUploadedAndTheEntrySubmitted() throws Exception {
        FaceHomeFragment home = home();
        // This birthday makes the entrant under 18, which brings the parental consent step later.
        Session.setLoginUser(user("fb-new", "Zoe", "Park", "06/15/2009"));
        home.getView().findViewById(R.id.face_jd_home_enter).performClick();
        PictureUploadFragment upload = shows(PictureUploadFragment.class);

        // Choose a photo from the library, which the crop screen saves, portrait, where it is told to.
        upload.getView().findViewById(R.id.face_jd_entry_form_picture_upload_button).performClick();
        // The context menu choice is made by title, so the fragment is expected to act on the
        // Choose from Library text.
        upload.onContextItemSelected(new RoboMenuItem(R.id.face_jd_entry_form_picture_upload_button).setTitle("Choose from Library"));
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The gallery result hands back a media content Uri, after which the fragment starts a
        // crop with an EXTRA_OUTPUT Uri.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 480 by 640 bitmap is taller than wide; it is saved as PNG to the crop's output path,
        // whose parent folders are made first in case they do not exist yet.
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(0x21, 0x96, 0xF3));
        new File(output.getPath()).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(output.getPath());
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The crop's result intent carries no data, so the fragment must read the file at its own
        // output Uri.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        PictureConfirmFragment confirm = shows(PictureConfirmFragment.class);
        confirm.getView().findViewById(R.id.face_jd_entry_form_picture_confirm_confirm_button).performClick();
        FaceJdEntryFormFragment form = shows(FaceJdEntryFormFragment.class);
        View view = form.getView();
        // Name and email come from the Facebook user built by user().
        assertEquals("Zoe Park", ((TextView) view.findViewById(R.id.face_jd_entry_form_details_firstname_lastname)).getText().toString());
        assertEquals("zoe@example.com", ((TextView) view.findViewById(R.id.face_jd_entry_form_details_email)).getText().toString());
        ((TextView) view.findViewById(R.id.face_jd_entry_form_details_about_you)).setText("I run every weekend.");
        ((TextView) view.findViewById(R.id.face_jd_entry_form_details_contact_number)).setText("07700 900123");

        // The casting event comes from the events this country's entrants can choose.
        view.findViewById(R.id.face_jd_entry_form_details_casting_location).performClick();
        CastingEventsFragment events = shows(CastingEventsFragment.class);
        ListView list = (ListView) events.getView().findViewById(R.id.face_jd_casting_events_list);
        // Two events are offered for this country, and the one at index 1 is chosen.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        form = shows(FaceJdEntryFormFragment.class);
        view = form.getView();
        // The chosen event's name is shown upper-cased on the form.
        assertEquals("MANCHESTER", ((TextView) view.findViewById(R.id.face_jd_entry_form_details_casting_location)).getText().toString());

        // Under 18: parental consent, then the terms.
        assertEquals(View.VISIBLE, view.findViewById(R.id.face_jd_entry_form_consent_button_container).getVisibility());
        // Consent and terms are both ticked before the enter button submits the entry.
        view.findViewById(R.id.face_jd_entry_form_consent_button_tick).performClick();
        view.findViewById(R.id.face_jd_entry_form_agree_button_tick).performClick();
        view.findViewById(R.id.face_jd_entry_form_enter_share_button).performClick();

        EntryFormCompleteFragment complete = shows(EntryFormCompleteFragment.class);
        assertTrue(Screen.texts(complete.getView()).contains("Zoe Park"));
        // The casting event is stored as the first long answer, as its lower-case id.
        assertEquals("manchester", FeedManager.getInstance().getCurrentItem().getLongAnswer1());
        // A non-null entry id shows the submission reached the server.
        assertNotNull(FeedManager.getInstance().getCurrentItem().getEntryId());
    }

    /** The names the entries grid shows, in order. */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        // Each row is built by getView with no recycled view, so names are read whether or not the
        // grid has been laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.face_jd_profile_list_item_name)).getText().toString());
        }
        return names;
    }

    private FaceProfileListFragment entries() throws Exception {
        // Opens the entries grid from a freshly added home.
        home().getView().findViewById(R.id.face_jd_home_entries).performClick();
        return loaded(shows(FaceProfileListFragment.class));
    }

    /** Waits for the entries grid to finish its request. */
    private FaceProfileListFragment loaded(final FaceProfileListFragment list) throws Exception {
        assertTrue("entries never came", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the main screen's loading indicator is hidden and the grid has
                // an adapter.
                return !main.isLoadingVisible() && ((GridView) list.getView().findViewById(R.id.face_jd_profile_list_gridview)).getAdapter() != null;
            }
        }));
        // The short idle after the wait lets the new rows settle before they are read.
        Screen.idleFor(200);
        return list;
    }

    @Test
    public void entriesAreSortedFilteredAndSearched() throws Exception {
        FaceProfileListFragment list = entries();
        GridView grid = (GridView) list.getView().findViewById(R.id.face_jd_profile_list_gridview);
        // The summary counts all six seeded entries.
        assertEquals("6 profiles", ((TextView) list.getView().findViewById(R.id.face_jd_profile_list_summary_results)).getText().toString());
        assertEquals("Harry Moore", names(grid).get(0));

        Spinner sort = (Spinner) list.getView().findViewById(R.id.face_jd_profile_list_filter_sortby_button);
        // The touch comes before setSelection, as it would for a user's change on the spinner.
        sort.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Position 1 picks the second sort option; the expected order below is the server's answer
        // to it.
        sort.setSelection(1);
        loaded(list);
        // The grid is looked up again after the reload before its names are read.
        grid = (GridView) list.getView().findViewById(R.id.face_jd_profile_list_gridview);
        assertEquals(Arrays.asList("Ella Hughes", "Grace Patel", "Ben Taylor", "Dan Evans", "Amy Clarke", "Harry Moore"), names(grid));

        list.getView().findViewById(R.id.face_jd_profile_list_filter_region_button).performClick();
        FaceRegionsFragment regions = shows(FaceRegionsFragment.class);
        ListView places = (ListView) regions.getView().findViewById(R.id.face_jd_regions_list);
        // Four regions are listed, and choosing the one at index 1 leaves three entrants from that
        // region.
        assertEquals(4, places.getAdapter().getCount());
        places.performItemClick(places.getAdapter().getView(1, null, places), 1, 1);
        list = loaded(shows(FaceProfileListFragment.class));
        grid = (GridView) list.getView().findViewById(R.id.face_jd_profile_list_gridview);
        assertEquals(Arrays.asList("Harry Moore", "Dan Evans", "Amy Clarke"), names(grid));

        // The search box's query reaches the shown entries list.
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "grace"));
        // The ACTION_SEARCH intent just delivered with newIntent reaches the running screen; the
        // shown list reloads for the query grace, which matches one entry.
        loaded(list);
        grid = (GridView) list.getView().findViewById(R.id.face_jd_profile_list_gridview);
        assertEquals(Arrays.asList("Grace Patel"), names(grid));
    }

    @Test
    public void entriesLoadTheNextPageAtTheEndOfTheGrid() throws Exception {
        // The Irish store's entrants fill more than one page of twenty.
        screen = Drawer.settledMainScreen();
        main = screen.get();
        // The country changes before entries() so the grid loads the Irish store's entries; the
        // idle gives the change time to finish.
        FasciaConfig.getInstance().changeCountry("IE", main);
        Screen.idleFor(2000);
        final FaceProfileListFragment list = entries();
        assertEquals("23 profiles", ((TextView) list.getView().findViewById(R.id.face_jd_profile_list_summary_results)).getText().toString());
        final GridView grid = (GridView) list.getView().findViewById(R.id.face_jd_profile_list_gridview);
        // Selecting the last loaded item brings the end of the grid into view, which triggers the
        // request for the next page.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        assertTrue("no second page", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 23 is the first page of twenty plus the remaining three.
                return grid.getAdapter().getCount() == 23;
            }
        }));
        // All 23 names are distinct, so the second page does not repeat the first.
        assertEquals(23, new HashSet<>(names(grid)).size());
    }

    /** Ben Taylor's profile, opened from the entries grid. */
    private ProfileDetailFragment bensProfile() throws Exception {
        FaceProfileListFragment list = entries();
        GridView grid = (GridView) list.getView().findViewById(R.id.face_jd_profile_list_gridview);
        // indexOf gives -1 if Ben is missing, and the getView call below would then fail.
        int ben = names(grid).indexOf("Ben Taylor");
        grid.performItemClick(grid.getAdapter().getView(ben, null, grid), ben, ben);
        return shows(ProfileDetailFragment.class);
    }

    @Test
    public void profileShowsDetailsAndTakesAVote() throws Exception {
        final ProfileDetailFragment profile = bensProfile();
        View view = profile.getView();
        List<String> shown = Screen.texts(view);
        // The expected texts mix upper-cased fields with the free text as the server seeded it.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("BEN TAYLOR", "AGED: 18", "CASTING EVENT: MANCHESTER",
                "10 LIKES", "LIKE", "I love running and photography.", "@ben", "ben.taylor")));

        view.findViewById(R.id.face_jd_profile_details_share_button).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Profile share links point at the entry's page on the server.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://127.0.0.1:18080/campaigns/casting/entries/"));

        // Liking signs the user in with Facebook first, counts the vote once, then offers to
        // share the vote on Facebook.
        Session.setLoginUser(user("fb-voter", "Zoe", "Park", "06/15/2008"));
        // The button that reads Delete on one's own entry acts as the like button on someone
        // else's.
        view.findViewById(R.id.face_jd_profile_details_edit_button).performClick();
        FaceJdVoteShareFragment voteShare = shows(FaceJdVoteShareFragment.class);
        assertTrue(Screen.texts(voteShare.getView()).contains("Zoe Park has liked a profile on Be the Face"));
        ((TextView) voteShare.getView().findViewById(R.id.face_jd_vote_share_details)).setText("Go Ben!");
        voteShare.getView().findViewById(R.id.face_jd_vote_share_publish_button).performClick();
        // Publishing asks Facebook for the publish permission, whose screen comes and goes.
        screen.pause().resume();
        // The pause and resume just above play the permission screen coming and going; the count
        // going from 10 to 11 shows the vote was counted once.
        assertTrue("vote not counted", Screen.settle(15000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.getView() != null && Screen.texts(profile.getView()).contains("11 LIKES");
            }
        }));
        // The last entry in Request.executed must be the vote post to the graph path, carrying the
        // user's message.
        Request posted = Request.executed.get(Request.executed.size() - 1);
        assertEquals("me/faceofjd:vote_for", posted.graphPath);
        assertEquals("Go Ben!", posted.parameters.getString("message"));
        TextView like = (TextView) profile.getView().findViewById(R.id.face_jd_profile_details_edit_button);
        // Once the vote is in, the button reads LIKES and is disabled.
        assertEquals("LIKES", like.getText().toString());
        assertFalse(like.isEnabled());
    }

    @Test
    public void voteShareSurvivesTheScreenTurning() throws Exception {
        ProfileDetailFragment profile = bensProfile();
        Session.setLoginUser(user("fb-voter", "Zoe", "Park", "06/15/2008"));
        profile.getView().findViewById(R.id.face_jd_profile_details_edit_button).performClick();
        shows(FaceJdVoteShareFragment.class);
        // The turned main screen starts again from its home page.
        screen.recreate();
        main = screen.get();
        // After the rebuild the content frame holds the home page, not the vote share screen.
        shows(HomePageFragment.class);
    }

    @Test
    public void profileLinksAndVideoOpen() throws Exception {
        View view = bensProfile().getView();
        view.findViewById(R.id.face_jd_profile_details_twitter_header).performClick();
        // The twitter and blog headers each start a view intent for their URLs.
        assertEquals("https://twitter.com/ben", shadowOf(main).getNextStartedActivity().getDataString());
        view.findViewById(R.id.face_jd_profile_details_blog_header).performClick();
        assertEquals("https://ben.example.com/blog", shadowOf(main).getNextStartedActivity().getDataString());
        // Without the YouTube app the video plays in the app's web view.
        view.findViewById(R.id.face_jd_profile_details_video_header).performClick();
        WebViewFragment video = shows(WebViewFragment.class);
        // The target argument carries the video's URL on the server.
        assertEquals("http://127.0.0.1:18080/media/ben.mp4", video.getArguments().getString("target"));
    }

    @Test
    public void entrantDeletesTheirEntry() throws Exception {
        FaceHomeFragment home = home();
        Session.setLoginUser(user("fb-8", "Harry", "Moore", "08/08/2008"));
        enterAsEntrant(home);
        ProfileDetailFragment profile = shows(ProfileDetailFragment.class);
        profile.getView().findViewById(R.id.face_jd_profile_details_edit_button).performClick();
        // The positive button of the latest alert confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        home = shows(FaceHomeFragment.class);
        final FaceHomeFragment after = home;
        assertTrue("gallery not reloaded", Screen.settle(10000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five entries remain once one of the six seeded ones is deleted.
                return after.getView() != null
                        && ((LinearLayout) after.getView().findViewById(R.id.latest_entries_gallery_scroller)).getChildCount() == 5;
            }
        }));
        assertFalse(Screen.texts(after.getView()).contains("Harry Moore"));
        // Deleting the entry also clears the current feed item.
        assertEquals(null, FeedManager.getInstance().getCurrentItem());
    }

    @Test
    public void entryFormRefusesIncompleteEntries() throws Exception {
        FaceHomeFragment home = home();
        Session.setLoginUser(user("fb-form", "Mia", "Lee", "06/15/2009"));
        home.getView().findViewById(R.id.face_jd_home_enter).performClick();
        shows(PictureUploadFragment.class);
        // The form is put in directly over the photo step, so no event is set and each check fails
        // in turn.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new FaceJdEntryFormFragment())
                .addToBackStack(null).commit();
        View form = shows(FaceJdEntryFormFragment.class).getView();
        View enter = form.findViewById(R.id.face_jd_entry_form_enter_share_button);
        TextView about = (TextView) form.findViewById(R.id.face_jd_entry_form_details_about_you);

        enter.performClick();
        says("Field Missing: About You");
        // A new array of 401 NUL chars, each replaced by a, gives a text one character over the
        // 400 limit.
        about.setText(new String(new char[401]).replace('\0', 'a'));
        ((TextView) form.findViewById(R.id.face_jd_entry_form_details_contact_number)).setText("07700 900123");
        enter.performClick();
        says("About you is limited to 400 Characters.");
        about.setText("I run every weekend.");
        enter.performClick();
        says("Field Missing: Casting Event");
        // applyCastingEvent takes an object with ID and name, the same two fields the events list
        // supplies.
        FaceJdEntryFormFragment.getInstance().applyCastingEvent(new JSONObject().put("ID", "london").put("name", "London"));
        enter.performClick();
        says("You must have parental consent to apply.");
        form.findViewById(R.id.face_jd_entry_form_consent_button_tick).performClick();
        enter.performClick();
        says("You must agree to our terms to apply.");
        // After every refusal the form is still the shown fragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FaceJdEntryFormFragment);
    }

    @Test
    public void campaignAdmitsAges16To24OnTheClosingDate() throws Exception {
        // home() loads the campaign, so its closing date is known before the checks.
        home();
        // The campaign closes on 12/31/2030.
        CampaignManager campaign = CampaignManager.getInstance();
        // The four birthdays give ages 16, 24, 25 and 10 on the closing date: the first two are
        // inside the admitted range and the last two outside it.
        assertTrue(campaign.isEligibleByBirthDate("06/15/2014"));
        assertTrue(campaign.isEligibleByBirthDate("06/15/2006"));
        assertFalse(campaign.isEligibleByBirthDate("06/15/2005"));
        assertFalse(campaign.isEligibleByBirthDate("06/15/2020"));
        // An empty birthday counts as eligible.
        assertTrue("no birthday given", campaign.isEligibleByBirthDate(""));
    }
}
