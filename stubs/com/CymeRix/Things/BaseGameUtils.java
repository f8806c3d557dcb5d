// Stand-in for the games-services sample helper BaseGameUtils (Google Play sign-in, not available
// here). Sign-in never resolves, so no resolution is started; a failed sign-in result is shown as a toast.
package com.CymeRix.Things;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class BaseGameUtils {
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String errorMessage) {
		// Always false and shows nothing; the sample helper shows an error dialog when the result
		// has no resolution.
		return false;
	}

	public static void showActivityResultError(Activity activity, int requestCode, int actResp, String errorMessage) {
		Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
	}
}
