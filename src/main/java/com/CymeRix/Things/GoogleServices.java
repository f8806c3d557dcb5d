package com.CymeRix.Things;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.CymeRix.sightread.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Connection callbacks for a Google API client; activity, client and view id are static, so a new
 * instance overwrites them for every other one.
 */
public class GoogleServices implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	private static Activity activity = null;
	private static GoogleApiClient mGoogleApiClient;

	private static int RC_SIGN_IN = 9001;

	private boolean mResolvingConnectionFailure = false;
	private boolean mAutoStartSignInFlow = true;
	private boolean mSignInClicked = false;
	
	private static int mViewID = 0;

	public GoogleServices(Activity activity, int viewID) {
		GoogleServices.activity = activity;
		mViewID = viewID;
	}

	/**
	 * Hands over the client built with these callbacks, which reconnects it after a suspension or a
	 * successful sign-in.
	 */
	public static void setGoogleApiClient(GoogleApiClient client) {
		mGoogleApiClient = client;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// A view id of 0 means no login button to reveal on connect.
		if (mViewID > 0) {
			AnimationUtils animation = new AnimationUtils();
			View loginButton = activity.findViewById(mViewID);
			Animation growAnimation = AnimationUtils.loadAnimation(activity, R.anim.bounce_in_animation);
			loginButton.clearAnimation();
			loginButton.setVisibility(View.VISIBLE);
			loginButton.setAnimation(growAnimation);
		}
	}

	

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		if (mResolvingConnectionFailure) {
			// Already resolving.
			return;
		}
		
		// Launch the sign-in flow if the button was clicked or if auto sign-in failed
		if (mSignInClicked || mAutoStartSignInFlow) {
			
			// No longer auto-starting the flow
			mAutoStartSignInFlow = false;
			// Not clicked
			mSignInClicked = false;
			// Currently resolving
			mResolvingConnectionFailure = true;
			
			// Attempt to resolve the problem
			if (!BaseGameUtils.resolveConnectionFailure(activity, mGoogleApiClient, connectionResult, RC_SIGN_IN, "There was an issue with sign-in, please try again later.")) {
				// Resolution could not start, so clear the flag to let a later failure try again.
				mResolvingConnectionFailure = false;
			}
		}

	}

	@Override
	public void onConnectionSuspended(int i) {
		// Reconnects straight away after a suspension.
		mGoogleApiClient.connect();
	}
	
	/**
	 * Result of the sign-in flow started with RC_SIGN_IN; other request codes are ignored.
	 */
	protected void onActivityResult(int request, int response, Intent data) {
		if (request == RC_SIGN_IN) {
			mSignInClicked = false;
			mResolvingConnectionFailure = false;
			if (response == Activity.RESULT_OK) {
				mGoogleApiClient.connect();
			} else {
				// Bring up an error dialog
			    BaseGameUtils.showActivityResultError(activity, request, response, "There was an issue with sign-in, please try again later.");
			}
		}
	}
}
