/*
 * Shows a form that submits an email address through CustomerAccount.updateEmail, passing this
 * activity as the ItemCallback for the reply. The field is prefilled with the account's stored
 * email when one exists. Tapping done submits the text, shows the loader overlay and hides the
 * keyboard. Of the callback methods, only onRemoved does anything: it hides the loader and shows a
 * success, already-subscribed or failure toast, and closes the screen only on success.
 */
package com.jd.jdsports.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.app.sdk.error.ApiResult;
import com.d.a.callback.ItemCallback;
import com.app.sdk.model.customer.CustomerAccount;
import com.jd.jdsports.analytics.AnalyticsTracker;
import com.jd.jdsports.util.CustomButton;
import com.jd.jdsports.util.CustomEditText;
import com.jd.jdsports.util.DeviceUtil;
import com.jd.jdsports.womens.R;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class NewsletterActivity extends AppCompatActivity implements ItemCallback {

    /**
     * Overlay shown while a submission is pending and hidden again in onRemoved. It is assigned in
     * onCreate, before the button can be tapped.
     */
    private RelativeLayout loaderView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_newsletter);

        final CustomEditText emailInput = (CustomEditText) findViewById(R.id.newsletter_email_input);
        final CustomButton doneButton = (CustomButton) findViewById(R.id.newsletter_done_button);
        loaderView = (RelativeLayout) findViewById(R.id.newsletter_loader);

        // findViewById returns null when the layout lacks a view, so these checks keep the screen
        // from crashing; without the button nothing can be submitted.
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emailInput != null) {
                        // Submit newsletter registration
                        String email = emailInput.getText().toString();
                        // The text is sent exactly as typed, with no trimming or format check
                        // here.
                        submitEmail(email);

                        // Hide keypad
                        DeviceUtil.hideKeyboard(doneButton);
                    }
                }
            });
        }

        // Prefill only when the account already holds an email; otherwise the field keeps its
        // layout default.
        if (emailInput != null && CustomerAccount.getInstance().getEmail() != null) {
            emailInput.setText(CustomerAccount.getInstance().getEmail());
        }

        // Analytics tracking
        AnalyticsTracker.getInstance().trackScreen("Newsletter");
    }

    private void submitEmail(String email) {
        CustomerAccount.getInstance().updateEmail(email, this);
        // The loader is made visible after the request is started; onRemoved hides it again.
        loaderView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItem(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onUpdatedItem(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onDeletedItem(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onSavedItem(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onSent(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onPublished(boolean success, ApiResult result, JSONObject item) {

    }

    @Override
    public void onRemoved(boolean success, ApiResult result) {
        // The loader is hidden first, so every outcome below leaves it cleared.
        loaderView.setVisibility(View.GONE);

        if (success) {
            // If there is no error, set success message
            if (result == null) {
                // Only success together with a null result counts as success here; success with a
                // non-null result falls to the failure toast, and the activity closes only on this
                // path.
                Toast.makeText(NewsletterActivity.this, getResources().getString(R.string.newsletter_success_text), Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Set fail message
                Toast.makeText(NewsletterActivity.this, getResources().getString(R.string.newsletter_fail_text), Toast.LENGTH_LONG).show();
            }
        } else {
            // Set existing-subscription or fail message
            if (result.getCode() == HttpURLConnection.HTTP_CONFLICT) {
                // An HTTP 409 Conflict code is treated as an address that is already subscribed,
                // and any other code gets the generic failure text. result is dereferenced here,
                // so a failed call must pass a non-null result.
                Toast.makeText(NewsletterActivity.this, getResources().getString(R.string.newsletter_existing_text), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(NewsletterActivity.this, getResources().getString(R.string.newsletter_fail_text), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onAdded(boolean success, ApiResult result) {

    }

    @Override
    public void onCleared(boolean success, ApiResult result) {

    }
}
