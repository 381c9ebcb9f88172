/*
 * Signs a customer in through two chained asynchronous requests: a token request using the
 * username, password and configured store, then a customer fetch once the token is saved. Each
 * request runs on a new thread and delivers its result on the Android main thread. Its
 * Subscription is kept in a field so that cancelSubscriptions can end it. A failure at either step
 * logs the error, cancels the subscriptions and reports a message through LoginCallback.onFailure;
 * when both steps succeed, the customer is stored in CustomerApplication and onSuccess is called.
 * Call login() once per instance, because a second call replaces the stored subscription.
 */
package com.jd.jdsports.ui.login;

import android.content.Context;

import com.jd.jdsports.CustomerApplication;
import com.jd.jdsports.config.FasciaConfig;

import rx.Subscription;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.privirio.meshapi.MeshLogger;
import uk.co.privirio.meshapi.MeshapiClient;
import uk.co.privirio.meshapi.SessionStore;
import uk.co.privirio.meshapi.auth.TokenClient;
import uk.co.privirio.meshapi.auth.TokenResponse;
import uk.co.privirio.meshapi.objects.Customer;
import uk.co.privirio.meshapi.service.CustomerService;

public class LoginController {

	// Properties

	private Context context;
	private String username;
	private String password;
	/**
	 * May be null; every use checks for null first, so a controller without a callback still
	 * performs the login and stores the session.
	 */
	private LoginCallback callback;
	private boolean active = true;
	private String cachedToken = null;

	private Subscription meshLoginSubscription;
	private Subscription customerLoginSubscription;
	private Subscription spareSubscription;
	private Subscription extraSubscription;
	private Subscription otherSubscription;

	// Constructors

	public LoginController(Context context, String username, String password, LoginCallback callback){
		this.context = context;
		this.username = username;
		this.password = password;
		this.callback = callback;
	}

	// Logging into the customer account

	public void login(){

		meshLoginSubscription =
				TokenClient.instance.requestToken(username, password, FasciaConfig.getInstance().getStore())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.newThread())
				.unsubscribeOn(Schedulers.io())
				.subscribe(new Subscriber<TokenResponse>(){

					@Override public void onCompleted(){

					}

					// The raw Throwable text goes to the callback here, whereas the customer step
					// asks MeshapiClient for a message.
					@Override public void onError(Throwable e){

						MeshLogger.getInstance().log(e.toString());

						cancelSubscriptions();

						if(callback != null){
							callback.onFailure(e.toString());
						}
					}

					// The customer fetch starts only from this onNext, and onCompleted does
					// nothing.
					@Override public void onNext(TokenResponse response){
						
						MeshLogger.getInstance().log("Login Success");

						// store the token before fetching the customer
						SessionStore.getInstance().saveToken(context, response);
						MeshapiClient.getInstance().setToken(response);

						// login customer
						loginCustomer(CustomerApplication.getInstance().getCustomerUrl());
					}
				});
	}

	private void loginCustomer(String customerUrl){

		customerLoginSubscription =
				CustomerService.instance.fetchCustomer(customerUrl, true)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeOn(Schedulers.newThread())
				.unsubscribeOn(Schedulers.io())
				.subscribe(new Subscriber<Customer>(){

			@Override public void onCompleted(){

			}

			// The SessionStore that the first step saved the token into is cleared whenever the
			// customer fetch fails.
			@Override public void onError(Throwable e){

				MeshLogger.getInstance().log(e.toString());

				cancelSubscriptions();

				SessionStore.getInstance().clear(context);

				if(callback != null){
					callback.onFailure(MeshapiClient.getInstance().getErrorMessage(e));
				}
			}

			@Override public void onNext(Customer customer){

				MeshLogger.getInstance().log("Customer Login Success");

				CustomerApplication.getInstance().setMeshCustomer(customer);

				onLoginSuccess();
			}
		});
	}

	/**
	 * Subscriptions end before onSuccess is called, so nothing from this controller is still
	 * subscribed when the caller reacts.
	 */
	private void onLoginSuccess(){

		cancelSubscriptions();

		if(callback != null){
			callback.onSuccess();
		}
	}

	/**
	 * Each field is checked for null and for an earlier unsubscribe, so this can run from either
	 * error path, from success, or before every field has been assigned.
	 */
	private void cancelSubscriptions(){

		if(meshLoginSubscription != null && !meshLoginSubscription.isUnsubscribed()){
			meshLoginSubscription.unsubscribe();
		}
		if(customerLoginSubscription != null && !customerLoginSubscription.isUnsubscribed()){
			customerLoginSubscription.unsubscribe();
		}
		if(spareSubscription != null && !spareSubscription.isUnsubscribed()){
			spareSubscription.unsubscribe();
		}
		if(extraSubscription != null && !extraSubscription.isUnsubscribed()){
			extraSubscription.unsubscribe();
		}
		if(otherSubscription != null && !otherSubscription.isUnsubscribed()){
			otherSubscription.unsubscribe();
		}
	}

	public interface LoginCallback {

		public void onSuccess();
		public void onFailure(String message);
	}
}
