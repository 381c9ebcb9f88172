/*
 * Presents the customer login screen, either as a dialog or as an ordinary fragment view, and when
 * opened from checkout also offers guest checkout or new-account entry. onCreateDialog and
 * onCreateView both inflate the same layout and hand it to bindViews. bindViews wires the email
 * and password fields, the login and password-reset forms and, when fromCheckout is set, the
 * no-account form. Login and reset requests go to CustomerAccount with this fragment as the
 * ActionCallback, and the callback methods that have bodies hide the spinner, show Snackbar
 * messages and swap in the next fragment. setFromCheckout must be called before the fragment is
 * created, because onCreate and bindViews read the flag.
 */
package com.jd.jdsports.ui.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.a.callback.ActionCallback;
import com.d.a.callback.ItemCallback;
import com.app.core.model.payment.Basket;
import com.app.sdk.model.customer.CustomerAccount;
import com.app.sdk.error.ApiResult;
import com.jd.jdsports.CustomerAccountFragment;
import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.callbacks.ScreenChangeListener;
import com.jd.jdsports.config.FasciaConfig;
import com.jd.jdsports.ui.checkout.CheckoutActivity;
import com.jd.jdsports.ui.checkout.OrderDetailsFragment;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginDialogFragment extends DialogFragment implements ActionCallback, ItemCallback
{

	/**
	 * Set only when the host is MainActivity; otherwise it stays null and bindViews skips the
	 * screen-change notice.
	 */
	private ScreenChangeListener fragmentListener;
	private FragmentActivity activity;
	private FragmentManager fragmentManager;

	protected View rootView;
	protected CustomEditText emailField;
	protected CustomEditText passwordField;
	protected CustomButton loginButton;
	protected CustomEditText resetEmailField;
	protected CustomButton resetPasswordButton;
	private FrameLayout spinner;
	// The design library holds a queued snackbar only weakly, so the newest one is kept here
	// until it shows.
	private Snackbar lastSnackbar;
	private boolean useSuperView = false;

	/**
	 * Read in onCreate, bindViews and onSavedItem, so it has to be set through setFromCheckout
	 * before the fragment is created.
	 */
	private boolean fromCheckout = false;

	protected CustomEditText newEmailField;
	protected CustomEditText newPhoneField;
	protected CustomEditText newPasswordField;
	protected CustomEditText newPasswordVerifyField;

	/**
	 * Stays true until the create-account checkbox is checked; when customer accounts are
	 * unavailable the checkbox container is not made visible, so checkout remains a guest
	 * checkout.
	 */
	private boolean guestCheckout = true;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The cast is tried only for MainActivity hosts. A MainActivity that does not implement
		// ScreenChangeListener fails attach with a ClassCastException naming the activity.
		if(getActivity() instanceof MainActivity){
			try{
				fragmentListener = (ScreenChangeListener) getActivity();
			}catch(ClassCastException e){
				throw new ClassCastException(getActivity().toString()
						+ " must implement OnFragmentUpdatedListener");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Checkout step 0 is tracked only if setFromCheckout(true) ran before this point.
		if(fromCheckout){
			AnalyticsTracker.getInstance().trackCheckoutStep(0, null);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		MainActivity m = MainActivity.getInstance();
		m.setTitles(null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		// When useSuperView is true, the DialogFragment default is returned and no views are
		// bound.
		if (useSuperView)
		{
			return super.onCreateView(inflater, container, savedInstanceState);
		}

		activity = getActivity();
		fragmentManager = activity.getSupportFragmentManager();

		rootView = inflater.inflate(R.layout.fragment_customer_login, container, false);
		bindViews(rootView);

		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The layout is inflated with no parent because a dialog has none yet; the AlertDialog
		// then hosts it as its custom view.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		activity = getActivity();
		fragmentManager = getActivity().getSupportFragmentManager();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		rootView = inflater.inflate(R.layout.fragment_customer_login, null);

		builder.setView(rootView);
		bindViews(rootView);

		return builder.create();
	}

	/**
	 * Every later handler reads the fields assigned here, so binding must finish before any click
	 * or editor action arrives.
	 */
	private void bindViews(final View rootView)
	{

		emailField = (CustomEditText) rootView.findViewById(R.id.customer_login_email_address_value);
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				boolean handled = false;
				// Only the GO editor action submits; other actions return false, so the keyboard's
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
					attemptLogin();
					handled = true;
				}
				return handled;
			}
		});

		passwordField = (CustomEditText) rootView.findViewById(R.id.customer_login_password_value);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO)
				{
					attemptLogin();
					handled = true;
				}
				return handled;
			}
		});

		loginButton = (CustomButton) rootView.findViewById(R.id.customer_login_login_button);
		loginButton.setOnClickListener(loginClickListener);

		CustomButton resetButton = (CustomButton) rootView.findViewById(R.id.customer_login_forgotten_password_button);
		final CardView resetContainer = (CardView) rootView.findViewById(R.id.customer_reset_password_container);
		resetButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The reset card appears 200 ms after the keyboard hide is requested, while the
				// field lookup and listener setup below run straight away.
				DeviceUtil.hideKeyboard(view);

				Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						resetContainer.setVisibility(View.VISIBLE);
					}
				}, 200);

				// Each tap on the reset button looks the field up again and replaces its
				// listeners, so repeated taps do not stack handlers.
				resetEmailField = (CustomEditText) resetContainer.findViewById(R.id.customer_reset_password_email_address_value);

				// The typed login email is copied in so the user does not have to enter it twice.
				if (emailField.getText() != null)
				{
					resetEmailField.setText(emailField.getText());
				}

				resetEmailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
					{
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_GO)
						{
							InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(resetEmailField.getWindowToken(), 0);
							attemptPasswordReset();
							handled = true;
						}
						return handled;
					}
				});

				resetPasswordButton = (CustomButton) resetContainer.findViewById(R.id.customer_reset_password_reset_password_button);
				resetPasswordButton.setOnClickListener(resetClickListener);

				refreshView();
			}

		});

		spinner = (FrameLayout) rootView.findViewById(R.id.login_spinner);

		if (fromCheckout)
		{
			CardView noAccountContainer = (CardView) rootView.findViewById(R.id.customer_no_account_container);
			noAccountContainer.setVisibility(View.VISIBLE);

			// From checkout the host must be a CheckoutActivity; any other host makes this cast
			// throw.
			CheckoutActivity activity = (CheckoutActivity) getActivity();
			activity.setToolbarTitle(getResources().getString(R.string.secure_checkout_title_text));

			newEmailField = (CustomEditText) rootView.findViewById(R.id.customer_new_email_address);
			newPhoneField = (CustomEditText) rootView.findViewById(R.id.customer_new_phone_number);
			newPasswordField = (CustomEditText) rootView.findViewById(R.id.customer_new_password);
			newPasswordVerifyField = (CustomEditText) rootView.findViewById(R.id.customer_new_password_verify);

			// With customer accounts turned off, the login card is hidden and only the no-account
			// form remains.
			if (FasciaConfig.getInstance().getCustomerAccountsAvailable())
			{
				LinearLayout createContainer = (LinearLayout) rootView.findViewById(R.id.customer_login_create_account_container);
				createContainer.setVisibility(View.VISIBLE);

				final LinearLayout createDetailsContainer = (LinearLayout) rootView.findViewById(R.id.customer_login_create_account_details_container);
				CheckBox createCheckBox = (CheckBox) rootView.findViewById(R.id.customer_login_create_account_checkbox);
				createCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton compoundButton, boolean b)
					{
						// In the code shown, this checkbox is where guestCheckout is changed. The
						// flag picks both the validation rules and the checkout type sent to
						// analytics.
						if(b)
						{
							createDetailsContainer.setVisibility(View.VISIBLE);
							guestCheckout = false;
						}
						else
						{
							createDetailsContainer.setVisibility(View.GONE);
							guestCheckout = true;
						}
					}
				});
			}
			else
			{
				CardView loginContainer = (CardView) rootView.findViewById(R.id.customer_login_card);
				loginContainer.setVisibility(View.GONE);
			}

			CustomButton continueButton = (CustomButton) rootView.findViewById(R.id.customer_login_no_account_continue_button);
			continueButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{

					// A guest needs a valid email and phone number. A new account also needs a
					// password of 8 to 64 characters that matches its verify field.
					if(guestCheckout)
					{
						if(validateNewAccount(true))
						{
							// The stored customer is cleared only once validation has passed.
							if(CustomerApplication.getInstance().isLoggedIn())
							{
								CustomerApplication.getInstance().clearCustomer();
							}
							showCheckoutFragment();
							AnalyticsTracker.getInstance().trackCheckoutType(AnalyticsTracker.CheckoutType.GUEST);
						}
					}
					else
					{
						if(validateNewAccount(false))
						{
							if(CustomerApplication.getInstance().isLoggedIn())
							{
								CustomerApplication.getInstance().clearCustomer();
							}
							showCheckoutFragment();
							AnalyticsTracker.getInstance().trackCheckoutType(AnalyticsTracker.CheckoutType.NEW);
						}
					}

					// Runs after both branches, whether or not validation passed.
					hideDialog();
				}
			});
			AnalyticsTracker.getInstance().trackScreen("Checkout: Login");

		} else
		{
			if (fragmentListener != null)
			{
				fragmentListener.onScreenChanged(MainActivity.ScreenState.Empty);
			}
			AnalyticsTracker.getInstance().trackScreen("Login");
		}
	}

	private void refreshView()
	{
		rootView.invalidate();
	}

	private void hideDialog(){
		if(getDialog() != null){
			getDialog().hide();
		}
	}

	public void setFromCheckout(boolean value) {
		this.fromCheckout = value;
	}

	/**
	 * The password is added to the arguments only for a new account; guests send email, phone and
	 * the isGuest flag. The transaction is added to the back stack, so Back returns to this
	 * screen.
	 */
	private void showCheckoutFragment() {
		OrderDetailsFragment fragment = new OrderDetailsFragment();
		Bundle args = new Bundle();
		args.putString("emailAddress", newEmailField.getText().toString());
		args.putString("phoneNumber", newPhoneField.getText().toString());
		args.putBoolean("isGuest", guestCheckout);
		if (!guestCheckout) {
			args.putString("password", newPasswordField.getText().toString());
		}
		fragment.setArguments(args);
		fragmentManager.beginTransaction().replace(R.id.checkout_content_frame, fragment).addToBackStack(null).commit();
	}

	private boolean validateNewAccount(boolean isGuest) {

		boolean isValid = false;

		// An empty field meets both parts of this test; a non-empty one falls through to the
		// pattern check below.
		if(newEmailField.getText().toString().length() == 0 && ! newEmailField.getText().toString().contains("@")) {
			showMessage(getResources().getString(R.string.dialog_customer_create_invalid_email_message), true);
		}
		else if(! isValidEmail(newEmailField.getText().toString()))
		{
			showMessage(getResources().getString(R.string.dialog_customer_create_invalid_email_message), true);
		}
		else if(newPhoneField.getText().toString().length() == 0 || ! android.telephony.PhoneNumberUtils.isGlobalPhoneNumber(newPhoneField.getText().toString()))
		{
			showMessage(getResources().getString(R.string.dialog_customer_create_invalid_phone_message), true);
		}
		else
		{
			if(isGuest)
			{
				isValid = true;
			}
			else
			{
				// Length 0 is already below 8, so the range test alone decides: "password" (8
				// characters) passes and a 65-character entry fails.
				if(newPasswordField.getText().toString().length() == 0 || newPasswordField.getText().toString().length() < 8 || newPasswordField.getText().toString().length() > 64)
				{
					showMessage(getResources().getString(R.string.dialog_customer_create_invalid_password_message), true);
				}
				else
				{
					if(! newPasswordField.getText().toString().equals(newPasswordVerifyField.getText().toString()))
					{
						showMessage(getResources().getString(R.string.dialog_customer_create_invalid_reenter_password_message), true);
					}
					else
					{
						isValid = true;
					}
				}
			}
		}

		return isValid;
	}

	private void attemptLogin()
	{
		// The keyboard is hidden before validation, so it closes on both the button path and the
		// GO path.
		InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

		if (emailField.getText().length() == 0 || ! isValidEmail(emailField.getText().toString()))
		{
			showMessage(getResources().getString(R.string.dialog_customer_reset_password_no_email_provided_message), true);
		}
		else
		{
			// On tablets an existing dialog is hidden before the request starts.
			if (DeviceUtil.isTablet(getActivity()) && getDialog() != null)
			{
				getDialog().hide();
			}

			spinner.setVisibility(View.VISIBLE);
			// The result comes back through this fragment's ActionCallback methods.
			CustomerAccount.getInstance().register(emailField.getText().toString(), passwordField.getText().toString(), this);
		}
	}

	View.OnClickListener loginClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			attemptLogin();
		}
	};

	public final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	private boolean isValidEmail(final String hex) {

		Matcher matcher = emailPattern.matcher(hex);
		return matcher.matches();

	}

	private void attemptPasswordReset()
	{
		// For an empty or non-matching address, the spinner is hidden in case an earlier request
		// left it showing.
		if (resetEmailField.getText().toString().length() == 0 || ! isValidEmail(resetEmailField.getText().toString()))
		{
			spinner.setVisibility(View.GONE);
			showMessage(getResources().getString(R.string.dialog_customer_reset_password_no_email_provided_message), true);
		}
		else
		{
			spinner.setVisibility(View.VISIBLE);
			CustomerAccount.getInstance().changeUsername(resetEmailField.getText().toString(), this);
		}
	}

	View.OnClickListener resetClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
			attemptPasswordReset();
		}
	};

	private void showMessage(String message, boolean isError)
	{


		// LENGTH_INDEFINITE keeps the message on screen until its dismiss action is tapped or a
		// newer Snackbar replaces it.
		final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
		lastSnackbar = snackbar;

		snackbar.setAction(getResources().getString(R.string.checkout_snackbar_dismiss_button_text), new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				snackbar.dismiss();
			}
		});
		snackbar.show();

		// Colours are applied after show(). Both branches use white action text and differ only in
		// the background colour (error or standard).
		if (isError)
		{
			snackbar.setActionTextColor(Color.WHITE);
			snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_error_background_colour));
		}
		else
		{
			snackbar.setActionTextColor(Color.WHITE);
			snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_background_standard));
		}
	}

	@Override
	public void onRemoved(boolean success, ApiResult result){

	}

	@Override
	public void onCleared(boolean success, ApiResult result){

	}

	@Override
	public void onStatus(boolean success, ApiResult result){

	}

	@Override
	public void onError(boolean success, ApiResult result){

	}

	@Override
	public void onAdded(boolean success, ApiResult result){

	}

	@Override
	public void onItem(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onUpdatedItem(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onDeletedItem(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onSaved(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onUpdated(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onDeleted(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onLoaded(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onFetched(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onReported(boolean success, ApiResult result, JSONObject json)
	{
		// The result can arrive after the fragment has left its activity, when getResources()
		// would throw, so the method returns early.
		if(! isAdded())
		{
			// The Fragment is no longer visible
			return;
		}

		spinner.setVisibility(View.GONE);
		if(success)
		{
			// The current back-stack entry is popped before a fresh OrderDetailsFragment is
			// pushed, so Back from order details skips the popped entry.
			fragmentManager.popBackStack();
			fragmentManager.beginTransaction().replace(R.id.checkout_content_frame, new OrderDetailsFragment()).addToBackStack(null).commit();
		}
		else
		{
			showMessage(getResources().getString(R.string.delivery_options_cart_error_description_text), false);
		}
	}

	@Override
	public void onFollowed(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onLiked(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onSavedItem(boolean success, ApiResult result, JSONObject json)
	{
		if(! isAdded())
		{
			// The Fragment is no longer visible
			return;
		}

		// On success from checkout, order details are swapped in and a returning-customer checkout
		// is recorded; otherwise the account screen replaces the main content frame.
		if(success)
		{
			if(fromCheckout)
			{
				fragmentManager.popBackStack();
				fragmentManager.beginTransaction().replace(R.id.checkout_content_frame, new OrderDetailsFragment()).addToBackStack(null).commit();
				AnalyticsTracker.getInstance().trackCheckoutType(AnalyticsTracker.CheckoutType.RETURNING);
			}
			else
			{
				fragmentManager.beginTransaction().replace(R.id.content_frame, new CustomerAccountFragment()).addToBackStack(null).commit();
			}

			// Sign-in is tracked only when the account has an id.
			if(CustomerAccount.getInstance().getId() != null)
			{
				AnalyticsTracker.getInstance().trackUserSignIn(CustomerAccount.getInstance().getId());
			}

		}
		else
		{
			ApiResult errorResult = result;

			// Only a 401 result hides the spinner and shows the login-failed message here.
			if(errorResult.getCode() == 401)
			{
				spinner.setVisibility(View.GONE);
				showMessage(getResources().getString(R.string.dialog_customer_login_login_failed_message), false);
			}
		}
	}

	@Override
	public void onSent(boolean success, ApiResult result, JSONObject json)
	{
		if(! isAdded())
		{
			// The Fragment is no longer visible
			return;
		}

		if(success)
		{
			// From checkout, the spinner stays on while the order is confirmed, with this fragment
			// again passed as the callback. Elsewhere, the account screen opens straight away.
			if(fromCheckout)
			{
				CustomerApplication.getInstance().setCustomer(CustomerAccount.getInstance());
				Basket.getInstance().confirmOrder(CustomerApplication.getInstance().getCustomer(), this, false, null);
			}
			else
			{
				CustomerApplication.getInstance().setCustomer(CustomerAccount.getInstance());
				fragmentManager.beginTransaction().replace(R.id.content_frame, new CustomerAccountFragment()).addToBackStack(null).commit();
			}

			if(CustomerAccount.getInstance().getId() != null)
			{
				AnalyticsTracker.getInstance().trackUserSignIn(CustomerAccount.getInstance().getId());
			}
		}
		else
		{
			ApiResult errorResult = result;

			// A 401 gets the fixed login-failed text; any other failure shows the message carried
			// in the ApiResult.
			if(errorResult.getCode() == 401)
			{
				spinner.setVisibility(View.GONE);
				showMessage(getResources().getString(R.string.dialog_customer_login_login_failed_message), false);
			}
			else
			{
				spinner.setVisibility(View.GONE);
				showMessage(errorResult.getMessage(), false);
			}
		}
	}

	@Override
	public void onArrayResult(boolean success, ApiResult result, JSONArray json){

	}

	@Override
	public void onShared(boolean success, ApiResult result, JSONObject json){

	}

	@Override
	public void onPublished(boolean success, ApiResult result, JSONObject json)
	{
		if(! isAdded())
		{
			// The Fragment is no longer visible
			return;
		}

		// Success and failure both get standard-coloured messages rather than the error
		// background.
		spinner.setVisibility(View.GONE);
		if(success)
		{
			showMessage(getResources().getString(R.string.dialog_customer_reset_password_success_message), false);
		}
		else
		{
			showMessage(getResources().getString(R.string.dialog_customer_reset_password_failed_message), false);
		}
	}

	@Override
	public void onSubscribed(boolean success, ApiResult result, JSONObject json){

	}
}
