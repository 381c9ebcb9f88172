/*
 * Login step of the orders flow. The presenter arrives through onValue and must be set before
 * onCreateView, which asks it to load the customer when a saved token exists; a loaded customer
 * leads straight to onLoginSuccess on the host. Otherwise the user enters an email and password,
 * and onLoginClicked checks the email before handing both to presenter.openBasketDialog. The
 * presenter reports back through setLoading, showCustomer, onBasketLoaded and the two error
 * methods. The host activity must implement OnLoginListener.
 */
package com.jd.jdsports.ui.orders;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jd.jdsports.ui.ProgressSpinnerGrey;
import com.jd.jdsports.ui.orders.contract.BasketContract;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import java.util.regex.Pattern;

import uk.co.privirio.meshapi.SessionStore;
import uk.co.privirio.meshapi.objects.Customer;

import static com.google.common.base.Preconditions.checkNotNull;

public class OrdersLoginFragment extends DialogFragment implements BasketContract.BasketView {
    private View rootView;
    // The design library holds a queued snackbar only weakly, so the newest one is kept here
    // until it shows.
    private Snackbar lastSnackbar;
    /**
     * Presenter errors are shown in this layout, while the email check's snackbar is anchored on
     * rootView.
     */
    private FrameLayout container;
    private ProgressSpinnerGrey spinner;
    /**
     * Null until onValue runs; onCreateView (with a saved token) and onLoginClicked both
     * dereference it.
     */
    private BasketContract.BasketPresenter presenter;

    /* Views */
    private ScrollView scrollView;
    private CustomEditText emailField;
    private CustomEditText passwordField;
    private CustomButton loginButton;

    private final String logTag = "Orders Login";

    private boolean hasAccessToken = false;

    public final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9" +
            "][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private OnLoginListener listener;

    public OrdersLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast fails fast when attached to a host that cannot receive onLoginSuccess, naming
        // that activity in the message.
        super.onAttach(activity);
        try {
            listener = (OnLoginListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnLoginListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_orders_login, container, false);
        // The views must be bound first, because the presenter may call setLoading as soon as
        // loadCustomer starts.
        bindViews();

        // Attempt to refresh the current user
        if (SessionStore.getInstance().hasToken(getContext())) {
            Log.d(logTag, "AccessToken exists... fetching oAuth customer");
            hasAccessToken = true;

            // The saved token is passed on as-is; success comes back through showCustomer.
            presenter.loadCustomer(SessionStore.getInstance().loadToken(getContext()));
        }

        return rootView;
    }

    private void bindViews() {
        spinner = (ProgressSpinnerGrey) rootView.findViewById(R.id.progressSpinner);
        container = (FrameLayout) rootView.findViewById(R.id.container);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        emailField = (CustomEditText) rootView.findViewById(R.id.customer_login_email_address_value);
        // GO on the email field only hides the keyboard and consumes the action; it does not
        // submit.
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    /* Hide keyboard */
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        passwordField = (CustomEditText) rootView.findViewById(R.id.customer_login_password_value);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // GO on the password field submits, the same as the login button.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    /* Submit the login */
                    onLoginClicked();
                    return true;
                }
                return false;
            }
        });
        loginButton = (CustomButton) rootView.findViewById(R.id.customer_login_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClicked();
            }
        });
    }

    private void onLoginClicked() {
        // Hides the keyboard before any snackbar appears or the presenter is called.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        // An empty or non-matching email shows an indefinite error snackbar and stops. The
        // password is not checked here, so even an empty one is passed to the presenter.
        if (emailField.getText().length() == 0 || !isValidEmail(emailField.getText().toString())) {
            showSnackbar(getResources()
                    .getString(R.string.dialog_customer_reset_password_no_email_provided_message), true);
            return;
        } else if (DeviceUtil.isTablet(getActivity()) && getDialog() != null) {
            getDialog().hide();
        }
        presenter.openBasketDialog(getContext(), emailField.getText().toString(),
                passwordField.getText().toString());
    }

    private boolean isValidEmail(String email) {
        return emailPattern.matcher(email).matches();
    }

    @Override
    public void setLoading(boolean value) {
        // Swaps the form for the spinner and back; true hides the form entirely.
        if (value) {
            scrollView.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showCustomer(Customer customer) {
        // Customer successfully loaded with saved access token
        onBasketLoaded();
    }

    @Override
    public void showBasketError(String error) {
        // Each call makes a new long snackbar in container, without touching lastSnackbar.
        Snackbar.make(container, error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBasketLoaded() {
        // The host activity reacts by replacing this fragment with the orders list.
        listener.onLoginSuccess();
    }

    @Override
    public void showDialogError(String error) {
        Snackbar.make(container, error, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onValue(BasketContract.BasketPresenter presenter) {
        // checkNotNull throws NullPointerException on null, so a missing presenter fails here
        // rather than at first use.
        this.presenter = checkNotNull(presenter);
    }

    private void showSnackbar(String message, boolean error) {
        // LENGTH_INDEFINITE keeps it up until its Dismiss action is tapped or another snackbar
        // replaces it.
        final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_INDEFINITE);
        lastSnackbar = snackbar;
        snackbar.setAction(getResources().getString(R.string.checkout_snackbar_dismiss_button_text), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
        // Colours are applied after show(). Both branches set white action text and differ only in
        // the background colour resource.
        if (error) {
            snackbar.setActionTextColor(Color.WHITE);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_error_background_colour));

        } else {
            snackbar.setActionTextColor(Color.WHITE);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.snackbar_background_standard));
        }
    }

    /**
     * Implemented by the host activity, which is checked in onAttach and called once the customer
     * or basket has loaded.
     */
    public interface OnLoginListener {
        void onLoginSuccess();
    }
}
