/*
 * Collects the profile part of a casting entry. It fills read-only details from the campaign
 * manager's current entry and lets the user pick sizes, a casting event and consent ticks. On
 * submit it validates the input, copies it onto that entry and passes the entry to the manager
 * with this fragment as the callback. The entry object is the shared state: the form reads it when
 * the view is built and writes it only when every check passes. Choosing a casting location pushes
 * another fragment and marks a reload, so the chosen event's name is shown again on resume. The
 * upload result then decides whether a share screen or a completion screen replaces the form.
 */
package com.jd.jdsports.castingentry;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.app.sdk.error.ApiResult;
import com.app.sdk.campaign.callback.CampaignCallback;
import com.d.a.feed.CampaignManager;
import com.d.a.feed.Entry;
import com.d.a.feed.FeedManager;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.CustomTextView;
import com.jd.jdsports.womens.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FaceJdEntryFormFragment extends Fragment implements CampaignCallback
{
	/**
	 * Holds the most recently created form. Submission passes the form whose button was pressed
	 * as the callback, so the upload result goes to that form.
	 */
	private static FaceJdEntryFormFragment instance;

	/**
	 * Filled in onAttach from the host activity; onCreateView calls it, so attach must have run
	 * first and the host must implement ScreenChangeListener.
	 */
	private ScreenChangeListener activityCallbacks;
	private FragmentActivity activity;
	private FragmentManager fragmentManager;

	/**
	 * Last casting event handed to applyCastingEvent, kept so onResume can put its name back on
	 * the button after the view is rebuilt.
	 */
	private JSONObject pendingCastingEvent;
	/**
	 * Set when the casting location picker is opened and cleared in onResume, so the name is
	 * redrawn only on the return from that picker.
	 */
	private boolean reloadPending;

	private LinearLayout buttonContainer;
	/**
	 * Tracks whether the last layout pass judged the soft keyboard open, so the buttons are
	 * restored and focus reset only once per close.
	 */
	private boolean keyboardVisible;

	/**
	 * Starts false and becomes true in bindViews for adults, whose consent row is hidden; anyone
	 * else must tick it before submitting.
	 */
	private boolean parentalConsent = false;
	/**
	 * Saved and restored through the instance state bundle together with includeFacebook, unlike
	 * parentalConsent, which is worked out again from the entrant's age.
	 */
	private boolean agreedTerms = false;
	private boolean includeFacebook = false;

	private DisplayMetrics displayMetrics;

	private Spinner heightSpinner;
	private Spinner shoeSpinner;
	private Spinner topSpinner;
	private Spinner bottomSpinner;

	/**
	 * Height in centimetres, derived from the spinner index as minHeight plus index.
	 */
	private int selectedHeight;
	private String selectedShoeSize;
	private String selectedTopSize;
	private String selectedBottomSize;


	protected View rootView;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
	protected CustomTextView headingText;
	protected CustomTextView nameText;
	protected CustomTextView dobText;
	protected CustomEditText emailEdit;
	protected CustomEditText aboutEdit;
	protected CustomEditText contactEdit;
	protected CustomButton castingLocationButton;
	protected CustomTextView facebookButton;
	protected ImageView facebookTick;
	protected CustomEditText twitterEdit;
	protected CustomEditText instagramEdit;
	protected CustomEditText tumblrEdit;
	protected CustomEditText blogEdit;
	protected CustomEditText videoEdit;
	protected LinearLayout emailConsentContainer;
	protected RelativeLayout consentButtonContainer;
	protected ImageView parentalConsentTick;
	protected CustomButton agreeButton;
	protected CustomButton termsButton;
	protected ImageView agreeTick;
	protected CustomButton emailButton;
	protected ImageView emailTick;
	protected CustomButton enterButton;

	/**
	 * Lower bound of the height list, inclusive; maxHeight is exclusive, so the spinner offers 148
	 * to 199, 52 entries.
	 */
	private int minHeight = 148;

	private int maxHeight = 200;

	private int defaultShoeIndex = 6;

	/**
	 * Base spacing in dp; enableManualEmail uses half of it as the email field's left margin.
	 */
	private int defaultSpacing = 20;

	/**
	 * Returns the form most recently created, or null if none has been created yet.
	 */
	public static FaceJdEntryFormFragment getInstance()
	{
		return instance;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Make sure that container activity implement the callback interface
		try
		{
			// The cast fails here, at attach time, rather than at the first screen-change call if
			// the host does not implement the listener.
			activityCallbacks = (ScreenChangeListener) getActivity();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(getActivity().toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The activity field is only captured while the fragment is attached; the rest of this
		// method relies on that field being set.
		if (isAdded())
		{
			this.activity = getActivity();
		}

		fragmentManager = activity.getSupportFragmentManager();

		rootView = inflater.inflate(
				R.layout.fragment_face_jd_entry_form, container, false);
		bindViews(rootView);

		// Screen state Empty is reported each time the view is built, including on return from the
		// back stack.
		activityCallbacks
				.onScreenChanged(MainActivity.ScreenState.Empty);

		buttonContainer = (LinearLayout) rootView
				.findViewById(R.id.face_jd_entry_form_button_container);

		// Register a listener to detect keyboard
		keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout()
					{
						if(!isAdded())
							return;
						// The gap between the window's root view and this fragment's view grows
						// when the keyboard shrinks the layout, and a gap over a third of the
						// screen height counts as open. For a 1920-pixel screen the threshold is
						// 640, so a gap of 800 hides the buttons while a gap of 100 shows them
						// again.
						int heightDiff = rootView.getRootView().getHeight()
								- rootView.getHeight();
						if (heightDiff > getResources()
								.getDisplayMetrics().heightPixels / 3)
						{
							keyboardVisible = true;
							buttonContainer.setVisibility(View.GONE);
						}
						else
						{
							// Only acts on the change from open to closed, since global layout
							// fires on many unrelated passes; requestFocus moves focus onto the
							// root view.
							if (keyboardVisible)
							{
								keyboardVisible = false;
								rootView.requestFocus();
								buttonContainer
										.setVisibility(View.VISIBLE);
							}
						}
					}
				};
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Removes the layout listener registered in onCreateView so it does not keep running for a
		// view that is gone; clearing the field keeps a second call harmless.
		if (rootView != null && keyboardLayoutListener != null) {
			rootView.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
			keyboardLayoutListener = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before onCreateView, so instance, displayMetrics and the restored flags are set by
		// the time bindViews reads them.
		instance = this;
		setHasOptionsMenu(true);

		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();

		displayMetrics = new DisplayMetrics();

		display.getMetrics(displayMetrics);

		// Only the Facebook and terms flags are restored; bindViews draws their ticks from these
		// values.
		if (savedInstanceState != null)
		{
			includeFacebook = savedInstanceState.getBoolean("IncludeFB");
			agreedTerms = savedInstanceState.getBoolean("AgreedTerms");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// After the casting picker pops back, the rebuilt button carries no event name because
		// bindViews never sets it, so the stored event is redrawn here.
		if (reloadPending)
		{
			reloadPending = false;

			if (pendingCastingEvent != null)
				displayCastingName(pendingCastingEvent);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys must match those read back in onCreate.
		outState.putBoolean("IncludeFB", includeFacebook);
		outState.putBoolean("AgreedTerms", agreedTerms);

		super.onSaveInstanceState(outState);
	}

	// Binds views to variables. and sets up their click events
	private void bindViews(View rootView)
	{
		headingText = (CustomTextView) rootView
				.findViewById(R.id.face_jd_entry_form_heading_create_profile);

		// The step count grows by one when the create OG action is enabled, matching the share
		// screen that onImageUploaded shows in that case.
		String step = CampaignManager.getInstance().isCreateOgActionEnabled() ? "STEP 3 OF 5:" : "STEP 3 OF 4:";

		headingText.setText(step + " "
				+ getResources().getString(
						R.string.face_jd_entry_form_heading_create_profile_text));

		nameText = (CustomTextView) rootView
				.findViewById(R.id.face_jd_entry_form_details_firstname_lastname);
		dobText = (CustomTextView) rootView
				.findViewById(R.id.face_jd_entry_form_details_date_of_birth);
		emailEdit = (CustomEditText) rootView
				.findViewById(R.id.face_jd_entry_form_details_email);

		aboutEdit = (CustomEditText) rootView
				.findViewById(R.id.face_jd_entry_form_details_about_you);
		contactEdit = (CustomEditText) rootView
				.findViewById(R.id.face_jd_entry_form_details_contact_number);
		castingLocationButton = (CustomButton) rootView
				.findViewById(R.id.face_jd_entry_form_details_casting_location);
		castingLocationButton.setOnClickListener(castingLocationListener);

		heightSpinner = (Spinner) rootView.findViewById(R.id.height_spinner);

		List<String> heights = new ArrayList<String>();

		// Builds labels from "148cm" to "199cm"; list index i maps back to height minHeight + i in
		// the listener below.
		for (int i = minHeight; i < maxHeight; i++)
			heights.add(i + "cm");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				R.layout.size_spinner_list_item, heights);

		heightSpinner.setAdapter(adapter);

		heightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3)
			{
				selectedHeight = minHeight + index;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		// Index 25 selects 173cm as the starting height, and the listener sets selectedHeight to
		// 148 + 25 = 173.
		heightSpinner.setSelection(25);

		shoeSpinner = (Spinner) rootView.findViewById(R.id.shoe_spinner);

		List<String> shoeSizes = new ArrayList<String>();

		final String[] ukSizes = getResources().getStringArray(
				R.array.uk_shoe_size_array);
		final String[] euSizes = getResources().getStringArray(
				R.array.eu_shoe_size_array);

		// The UK array length drives the loop and each label pairs entries by position, so the EU
		// array must hold at least as many entries; labels read as "EU (UK)".
		for (int i = 0; i < ukSizes.length; i++)
			shoeSizes.add(euSizes[i] + " (" + ukSizes[i] + ")");

		adapter = new ArrayAdapter<String>(activity,
				R.layout.size_spinner_list_item, shoeSizes);

		shoeSpinner.setAdapter(adapter);

		shoeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3)
			{
				// Rebuilds the same label text as the adapter so the stored size matches what the
				// user saw.
				selectedShoeSize = euSizes[index] + " (" + ukSizes[index]
						+ ")";
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		// Starts on the twelfth shoe size.
		shoeSpinner.setSelection(11);

		topSpinner = (Spinner) rootView.findViewById(R.id.top_spinner);

		// The current entry's gender picks the men's or women's size list; the listener below
		// repeats the check, so the index it receives reads from the same array the adapter shows.
		ArrayAdapter<CharSequence> sizeAdapter = CampaignManager.getInstance()
				.getCurrentEntry().getGender().equals("male")
				? ArrayAdapter
						.createFromResource(getActivity(),
								R.array.men_clothing_size_array,
								R.layout.size_spinner_list_item)
						: ArrayAdapter
						.createFromResource(getActivity(),
								R.array.women_clothing_size_array,
								R.layout.size_spinner_list_item);

		topSpinner.setAdapter(sizeAdapter);

		topSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3)
			{
				if (CampaignManager.getInstance().getCurrentEntry().getGender()
						.equals("male"))
					selectedTopSize = getResources().getStringArray(
							R.array.men_clothing_size_array)[index];
				else
					selectedTopSize = getResources().getStringArray(
							R.array.women_clothing_size_array)[index];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		// Starts on the fifth entry of whichever size list is shown; the bottom spinner below does
		// the same.
		topSpinner.setSelection(4);

		bottomSpinner = (Spinner) rootView
				.findViewById(R.id.bottom_spinner);

		ArrayAdapter<CharSequence> bottomAdapter = CampaignManager.getInstance()
				.getCurrentEntry().getGender().equals("male")
				? ArrayAdapter
						.createFromResource(getActivity(),
								R.array.men_clothing_size_array,
								R.layout.size_spinner_list_item)
						: ArrayAdapter
						.createFromResource(getActivity(),
								R.array.women_clothing_size_array,
								R.layout.size_spinner_list_item);

		bottomSpinner.setAdapter(bottomAdapter);

		bottomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3)
			{
				if (CampaignManager.getInstance().getCurrentEntry().getGender()
						.equals("male"))
					selectedBottomSize = getResources().getStringArray(
							R.array.men_clothing_size_array)[index];
				else
					selectedBottomSize = getResources().getStringArray(
							R.array.women_clothing_size_array)[index];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});

		bottomSpinner.setSelection(4);

		facebookButton = (CustomTextView) rootView
				.findViewById(R.id.face_jd_entry_form_include_facebook_button);

		// A non-empty label from the campaign manager replaces the layout's Facebook text; null or
		// empty keeps the default.
		if (CampaignManager.getInstance().getFacebookLabel() != null
				&& CampaignManager.getInstance().getFacebookLabel().length() != 0)
			facebookButton.setText(CampaignManager.getInstance().getFacebookLabel());

		facebookTick = (ImageView) rootView
				.findViewById(R.id.face_jd_entry_form_include_facebook_button_tick);
		facebookTick.setOnClickListener(facebookToggleListener);

		// Reflects a restored includeFacebook value; when false the layout's default image stays.
		if (includeFacebook)
			facebookTick.setImageResource(R.drawable.icon_tick_green);

		twitterEdit = (CustomEditText) rootView
				.findViewById(R.id.face_jd_entry_form_details_twitter);
		instagramEdit = (CustomEditText) rootView
				.findViewById(R.id.face_jd_entry_form_details_instagram);
		tumblrEdit = (CustomEditText) rootView
				.findViewById(R.id.face_jd_entry_form_details_tumblr);
		blogEdit = (CustomEditText) rootView
				.findViewById(R.id.face_jd_entry_form_details_blog);
		videoEdit = (CustomEditText) rootView
				.findViewById(R.id.face_jd_entry_form_details_video);
		emailConsentContainer = (LinearLayout) rootView
				.findViewById(R.id.face_jd_entry_form_consent_agree_email_container);
		consentButtonContainer = (RelativeLayout) rootView
				.findViewById(R.id.face_jd_entry_form_consent_button_container);
		parentalConsentTick = (ImageView) rootView
				.findViewById(R.id.face_jd_entry_form_consent_button_tick);
		parentalConsentTick.setOnClickListener(parentalToggleListener);

		// Parental consent is not needed when the entrant qualifies on their own
		if (CampaignManager.getInstance().isAdult(
				CampaignManager.getInstance().getCurrentEntry().getAge()))
		{
			// Marking consent as given here lets submit pass the parental check for adults.
			parentalConsent = true;
			consentButtonContainer.setVisibility(View.GONE);
		}

		agreeButton = (CustomButton) rootView
				.findViewById(R.id.face_jd_entry_form_agree_button);
		agreeButton.setOnClickListener(termsToggleListener);
		termsButton = (CustomButton) rootView
				.findViewById(R.id.face_jd_entry_form_agree_button_terms);
		termsButton.setOnClickListener(showTermsListener);
		agreeTick = (ImageView) rootView
				.findViewById(R.id.face_jd_entry_form_agree_button_tick);
		agreeTick.setOnClickListener(termsToggleListener);

		if (agreedTerms)
			agreeTick.setImageResource(R.drawable.icon_tick_green);

		emailButton = (CustomButton) rootView
				.findViewById(R.id.face_jd_entry_form_email_button);
		emailTick = (ImageView) rootView
				.findViewById(R.id.face_jd_entry_form_email_button_tick);
		emailTick.setOnClickListener(emailToggleListener);

		// Email opt-in is held on the entry rather than in a field of this fragment, so the tick
		// follows the entry across rebuilds.
		if (CampaignManager.getInstance().getCurrentEntry().isEmailOptIn())
			emailTick.setImageResource(R.drawable.icon_tick_green);

		enterButton = (CustomButton) rootView
				.findViewById(R.id.face_jd_entry_form_enter_share_button);
		enterButton.setOnClickListener(submitListener);

		// Labels and field values are applied only after all views are bound, since both write to
		// the views found above.
		applyHtmlLabels();

		fillFields();

		// Closes the loader once the form is built.
		MainActivity.getInstance().hideLoader();
	}

	/**
	 * Builds the agree and terms labels from HTML so each can carry its own font colour.
	 */
	private void applyHtmlLabels()
	{
		String agree = "<medium><font color='"
				+ "#00000000" + "'>"
				+ "I agree to the competition " + "</font></medium>";
		agreeButton.setText(Html.fromHtml(agree));

		String terms = "<medium><font color='"
				+ "#002691C2" + "'>"
				+ "Terms & Conditions" + "</font></medium>";
		termsButton.setText(Html.fromHtml(terms));
	}

	/*
	 * Loads User Details from Entry object into view
	 */
	private void fillFields()
	{
		// The full name is shown as forename and surname joined by one space.
		nameText.setText(CampaignManager.getInstance().getCurrentEntry().getForename()
				+ " "
				+ CampaignManager.getInstance().getCurrentEntry().getSurname());

		// A present date of birth is shown and locked; an empty or null one leaves the field as
		// laid out.
		if (CampaignManager.getInstance().getCurrentEntry().getDateOfBirth() != null
				&& CampaignManager.getInstance().getCurrentEntry().getDateOfBirth().length() > 0)
		{
			dobText.setText(formatDateOfBirth(CampaignManager.getInstance().getCurrentEntry()
					.getDateOfBirth()));
			dobText.setEnabled(false);
		}

		// An email already on the entry marks its source as FB and locks the field; without one,
		// enableManualEmail sets the source to MANUAL and makes the field editable.
		if (CampaignManager.getInstance().getCurrentEntry().getEmailAddress() != null
				&& CampaignManager.getInstance().getCurrentEntry().getEmailAddress().length() > 0)
		{
			CampaignManager.getInstance().getCurrentEntry()
					.setSource(Entry.SourceType.FB);
			emailEdit.setText(formatEmail(CampaignManager.getInstance().getCurrentEntry().getEmailAddress()));
			emailEdit.setEnabled(false);
		}
		else
		{
			enableManualEmail();
		}
	}

	/**
	 * Returns its input unchanged; formatEmail below does the same.
	 */
	private String formatDateOfBirth(String dateOfBirth)
	{
		return dateOfBirth;
	}

	private String formatEmail(String email)
	{
		return email;
	}

	/**
	 * Stores the event, then writes its "ID" onto the entry as long answer 1, which submit checks
	 * for a casting event, and its name onto the button. Any exception is swallowed: a missing
	 * "ID" leaves entry and button unchanged, while a missing "name" leaves the ID set but the
	 * button text as before. The event is kept even when parsing fails, so onResume still tries to
	 * show it.
	 */
	public void applyCastingEvent(JSONObject json)
	{
		pendingCastingEvent = json;

		try
		{
			CampaignManager.getInstance().getCurrentEntry().setLongAnswer1(
					pendingCastingEvent.getString("ID"));
			castingLocationButton
			.setText(pendingCastingEvent.getString("name"));
		}
		catch (Exception ex)
		{

		}
	}

	private void displayCastingName(JSONObject json)
	{
		try
		{
			// Uppercases with a fixed UK locale so the label does not depend on the device
			// language; a missing name leaves the button text as it was.
			castingLocationButton.setText(
					json.getString("name")
					.toUpperCase(Locale.UK));
		}
		catch (Exception ex)
		{

		}
	}

	private void enableManualEmail()
	{
		CampaignManager.getInstance().getCurrentEntry()
		.setSource(Entry.SourceType.MANUAL);
		// Gives the field an editable look and layout. Margins scale dp values by density: at
		// density 2.0, left is 20 / 2 * 2.0 = 20 px, right 30 px, top and bottom 4 px, and left
		// padding 10 px; the integer halving happens before the multiply.
		emailEdit.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.edit_text_style));
		int leftSpace = (int) (defaultSpacing / 2 * displayMetrics.density);
		int rightSpace = (int) (15 * displayMetrics.density);
		int bottomSpace = (int) (2 * displayMetrics.density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(leftSpace, bottomSpace, rightSpace, bottomSpace);
		params.weight = 60.0f;
		emailEdit.setLayoutParams(params);
		int padding = (int) (5 * displayMetrics.density);
		emailEdit.setPadding(padding, 0, 0, 0);
		emailEdit.setEnabled(true);
	}

	/**
	 * Pushes the picture upload screen onto the back stack, so back returns to this form.
	 */
	View.OnClickListener navigateListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			fragmentManager
			.beginTransaction()

			.replace(R.id.content_frame,
					new PictureUploadFragment())

			.addToBackStack(null)

			.commit();
		}
	};

	View.OnClickListener castingLocationListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Set before leaving so onResume redraws the casting name once the picker pops back.
			reloadPending = true;

			MainActivity.getInstance()
			.showLoader(R.string.loader_loading);

			CastingEventsFragment fragment = new CastingEventsFragment();

			Bundle bundle = new Bundle();
			// Passes a flag under this key in the picker's arguments; the picker goes on the back
			// stack so back returns here.
			bundle.putBoolean("currentlyUpdatingEntryFormCastingEvent",
					true);

			fragment.setArguments(bundle);

			fragmentManager.beginTransaction()

			.replace(R.id.content_frame, fragment)

			.addToBackStack(null)

			.commit();
		}
	};

	View.OnClickListener facebookToggleListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Each toggle flips its flag and keeps the tick image in step: green tick when set,
			// transparent when cleared. The parental and terms toggles below work the same way.
			if (includeFacebook)
			{
				includeFacebook = false;
				facebookTick.setImageResource(android.R.color.transparent);
			}
			else
			{
				includeFacebook = true;
				facebookTick.setImageResource(R.drawable.icon_tick_green);
			}
		}
	};

	View.OnClickListener parentalToggleListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (parentalConsent)
			{
				parentalConsent = false;
				parentalConsentTick
				.setImageResource(android.R.color.transparent);
			}
			else
			{
				parentalConsent = true;
				parentalConsentTick.setImageResource(R.drawable.icon_tick_green);
			}
		}
	};

	View.OnClickListener termsToggleListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (agreedTerms)
			{
				agreedTerms = false;
				agreeTick.setImageResource(android.R.color.transparent);
			}
			else
			{
				agreedTerms = true;
				agreeTick.setImageResource(R.drawable.icon_tick_green);
			}
		}
	};

	View.OnClickListener showTermsListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Shows the campaign's terms HTML, with JavaScript enabled, in a WebView inside a
			// dialog that has a single dismiss button.
			WebView wv = new WebView(getActivity());
			wv.getSettings().setJavaScriptEnabled(true);
			wv.loadDataWithBaseURL(null, CampaignManager.getInstance().getTermsHtml(),
					"text/html", "utf-8", null);

			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Terms & Conditions");
			alert.setView(wv);
			alert.setPositiveButton("Dismiss",
					new DialogInterface.OnClickListener()
			{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
			alert.show();
		}
	};

	View.OnClickListener emailToggleListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Reads and writes the opt-in directly on the entry, so no local copy can drift from
			// what gets submitted.
			if (CampaignManager.getInstance().getCurrentEntry().isEmailOptIn())
			{
				CampaignManager.getInstance().getCurrentEntry().setEmailOptIn(false);
				emailTick
				.setImageResource(android.R.color.transparent);
			}
			else
			{
				CampaignManager.getInstance().getCurrentEntry().setEmailOptIn(true);
				emailTick.setImageResource(R.drawable.icon_tick_green);
			}
		}
	};

	View.OnClickListener submitListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The loader is shown first and every failing check hides it again; on the passing
			// path it stays up until the upload result arrives.
			MainActivity.getInstance()
			.showLoader(R.string.loader_loading);

			// Checks run in a fixed order and stop at the first failure, so only one alert shows
			// at a time. An empty email also switches the field to manual entry so the user can
			// type one.
			if (emailEdit.getText().toString().length() == 0)
			{
				MainActivity.getInstance().hideLoader();
				MainActivity.getInstance()
				.showAlert("Error",
						"Field Missing: Email Address");
				enableManualEmail();
			}
			else if (aboutEdit.getText().toString().length() == 0)
			{
				MainActivity.getInstance().hideLoader();
				MainActivity.getInstance()
				.showAlert("Error", "Field Missing: About You");
			}
			else if (contactEdit.getText().toString().length() == 0)
			{
				MainActivity.getInstance().hideLoader();
				MainActivity.getInstance().showAlert("Error",
						"Field Missing: Contact Number");
			}
			else if (aboutEdit.getText().toString().length() > 400)
			{
				// The length limit is checked only after the required fields: 400 characters pass
				// and 401 fail.
				MainActivity.getInstance().hideLoader();
				MainActivity.getInstance().showAlert("Error",
						"About you is limited to 400 Characters.");
			}
			else if (CampaignManager.getInstance().getCurrentEntry().getLongAnswer1() == null
					|| CampaignManager.getInstance().getCurrentEntry().getLongAnswer1().length() == 0)
			{
				// The casting event counts as chosen once applyCastingEvent has stored its ID as
				// long answer 1.
				MainActivity.getInstance().hideLoader();
				MainActivity.getInstance().showAlert("Error",
						"Field Missing: Casting Event");
			}
			else if (!parentalConsent)
			{
				// Adults have this flag set in bindViews; anyone else must have ticked the consent
				// box.
				MainActivity.getInstance().hideLoader();
				MainActivity.getInstance()
				.showAlert("Sorry!",
						"You must have parental consent to apply.");
			}
			else if (!agreedTerms)
			{
				MainActivity.getInstance().hideLoader();
				MainActivity.getInstance()
				.showAlert("Sorry!", "You must agree to our terms to apply.");
			}
			else
			{
				// Form values map onto generic entry slots: about text to long answer 2, contact
				// number to short answer 4 and blog to long answer 4.
				CampaignManager.getInstance().getCurrentEntry()
						.setLongAnswer2(aboutEdit.getText().toString());

				CampaignManager.getInstance().getCurrentEntry()
						.setShortAnswer4(contactEdit.getText().toString());

				// Without the Facebook tick, the entry's Facebook link is removed before
				// submitting.
				if (!includeFacebook)
					CampaignManager.getInstance().getCurrentEntry()
							.removeFacebookLink();

				CampaignManager.getInstance().getCurrentEntry().setTwitterHandle(twitterEdit
						.getText().toString());

				CampaignManager.getInstance().getCurrentEntry().setInstagramHandle(instagramEdit
						.getText().toString());

				CampaignManager.getInstance().getCurrentEntry().setTumblrHandle(tumblrEdit
						.getText().toString());

				CampaignManager.getInstance().getCurrentEntry().setLongAnswer4(blogEdit.getText()
						.toString());

				CampaignManager.getInstance().getCurrentEntry().setVideoUrl(videoEdit.getText()
						.toString());
				// Sizes come from the values the spinner listeners stored, not from the spinners
				// directly.
				CampaignManager.getInstance().getCurrentEntry().setHeight(selectedHeight);
				CampaignManager.getInstance().getCurrentEntry()
						.setShoeSize(selectedShoeSize);
				CampaignManager.getInstance().getCurrentEntry()
						.setTopSize(selectedTopSize);
				CampaignManager.getInstance().getCurrentEntry()
						.setBottomSize(selectedBottomSize);
				CampaignManager.getInstance().getCurrentEntry()
						.setEmailAddress(emailEdit.getText().toString());
				// Location is the configured country value in lower case, using Locale.ROOT so the
				// result does not change with the device language.
				CampaignManager.getInstance().getCurrentEntry()
						.setLocation(FasciaConfig.getInstance().getCountry2()
								.toLowerCase(Locale.ROOT));
				// This fragment is passed as the callback, so onImageUploaded receives the result.
				CampaignManager.getInstance().submitEntry(
						CampaignManager.getInstance().getCurrentEntry(), FaceJdEntryFormFragment.this);
			}
		}
	};

	@Override
	public void onImageUploaded(boolean status, ApiResult result, JSONObject data)
	{
		// The result may arrive after the fragment has left its activity, when its transactions
		// and resources can no longer be used, so it is dropped.
		if(!isAdded())
			return;

		if (status)
		{
			// With the create OG action enabled, the share screen is pushed next, matching the
			// five-step heading.
			if (CampaignManager.getInstance().isCreateOgActionEnabled())
			{
				Fragment newFragment = new FaceShareFragment();
				((FaceShareFragment) newFragment).setShareData(FeedManager.getInstance().getCurrentItem(), false, true);

				fragmentManager.beginTransaction()
				.replace(R.id.content_frame, newFragment)

				.addToBackStack(null)

				.commit();	
			}
			else
			{
				// Popping with a null name and the inclusive flag clears the whole back stack, so
				// back from the completion screen does not return to this form or to earlier
				// steps.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				fragmentManager.beginTransaction()
						.replace(R.id.content_frame,
								new EntryFormCompleteFragment())

						.addToBackStack(null)

						.commit();
			}
		}
		else
		{
			// On failure the loader left up by submit is hidden and the form stays for another
			// try.
			MainActivity.getInstance().hideLoader();
			MainActivity.getInstance().showAlert("Sorry!", "Failed to create profile.");
		}
	}

	/**
	 * The remaining callbacks of the interface are left empty; only the upload result drives this
	 * form.
	 */
	@Override
	public void onVoteSubmitted(boolean status, ApiResult result, JSONObject data) { }

	@Override
	public void onEntriesLoaded(boolean status, Entry currentItem, ApiResult result, JSONObject data) { }

	@Override
	public void onCampaignLoaded(boolean status, ApiResult result, JSONObject data) { }

	@Override
	public void onNumberEntriesLoaded(boolean status, ApiResult result, JSONObject data) { }

	@Override
	public void onEntryAdded2(boolean status, ApiResult result, JSONObject data) { }

	@Override
	public void onEntryDeleted(boolean status, ApiResult result, JSONObject data) { }

	@Override
	public void onProfileLoaded(boolean status, ApiResult result, JSONObject data) { }
}
