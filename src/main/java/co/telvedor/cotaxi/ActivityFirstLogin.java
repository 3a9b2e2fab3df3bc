/*
 * Signs the user in with Facebook through Parse, copies the Facebook profile onto the Parse user,
 * and then opens MainActivity. onCreate skips straight to MainActivity when Utilities reports an
 * existing Facebook login. onLoginClick starts the login, and onActivityResult hands the Facebook
 * result back to ParseFacebookUtils so the login can finish and its callback can run. That
 * callback starts sendDataToParse and leaves for MainActivity without waiting. The Graph "me"
 * request then fills the user and links the device installation, or logs out when Facebook reports
 * that the session is invalid.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.parse.LogInCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.List;

public class ActivityFirstLogin extends Activity {
    @SuppressWarnings("unused")
	private final String TAG = "ActivityFirstLogin";
    /**
     * Set in onLoginClick and dismissed in the login callback, so it covers only the time a login
     * attempt is in progress.
     */
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.main);
        
        // finish() in continueToMainActivity takes this screen off the back stack, so Back from
        // MainActivity does not return to the login screen.
        if (Utilities.isFacebookLoggedIn()) {
        	
        	continueToMainActivity();
        	
        }
        
      
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this call the result of the Facebook login screen never reaches
        // ParseFacebookUtils, and the LogInCallback in onLoginClick never fires.
        ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
    }

    public void onLoginClick(View v) {

    	
    	// When offline, only a toast is shown and no login is attempted.
    	if(!Utilities.isOnline(this)){

			Toast.makeText(getBaseContext(), 
					getResources().getString(R.string.error_no_internet_connection), 
					Toast.LENGTH_LONG).show();		

    		
    	} else {
    	
        progressDialog = ProgressDialog.show(
                this, "", "Logging in...", true);
        // The email permission is requested because sendDataToParse copies the email field from
        // the Graph user.
        List<String> permissions = Arrays.asList("public_profile", "email");
        ParseFacebookUtils.logIn(permissions, this, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException err) {
                // The dialog is dismissed before branching, so it closes on success, cancel and
                // failure alike.
                progressDialog.dismiss();
                // A null user covers both a cancelled login and a failed one; the user stays on
                // this screen and can try again.
                if (user == null) {
                    Log.d("CoTaxi PARSE", "Uh oh. The user cancelled the Facebook login.");
					Toast.makeText(getBaseContext(), 
							getResources().getString(R.string.error_something_went_wrong), 
							Toast.LENGTH_SHORT).show();		
                } else if (user.isNew()) {
                    Log.d("CoTaxi PARSE", "User signed up and logged in through Facebook!");
                    ParseAnalytics.trackEvent("button_facebook_login");
                    // New and returning users take the same path, so the profile is copied again
                    // on every login. sendDataToParse runs asynchronously and keeps running after
                    // continueToMainActivity has finished this activity.
                    sendDataToParse();
                    continueToMainActivity();
                } else {
                    Log.d("CoTaxi PARSE", "User logged in through Facebook!");
                    ParseAnalytics.trackEvent("button_facebook_login");
                    sendDataToParse();
                    continueToMainActivity();
                }
            }
        });
    	}
    }

    public void continueWithoutLogin(View view) {
    	
    	// Goes to MainActivity without any Parse user; the login screen is finished like after a
    	// login.
    	ParseAnalytics.trackEvent("button_continue_without_login");
    	continueToMainActivity();
    }
    

    private void showUserDetailsActivity() {
        Intent intent = new Intent(this, UserProfile.class);
        startActivity(intent);
    }
    

    /**
     * Unlike the no-argument version, this one does not finish the activity, so Back from
     * MainActivity returns here.
     */
    public void continueToMainActivity(View view) {
    	

    	Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        
    }    
    
    public void continueToMainActivity() {
    	
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);    
        finish();
    }
    
    private void sendDataToParse() {
    	
        // Asks the Graph API for the signed-in user through the session that ParseFacebookUtils
        // holds. The callback runs once the response arrives.
        Request request = Request.newMeRequest(ParseFacebookUtils.getSession(),
                new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    try {
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        // Each field is copied only when Facebook returned it, so a missing value
                        // leaves the stored Parse value untouched.
                        if (user.getProperty("gender") != null) {
                            currentUser.put("gender", user.getProperty("gender"));
                        }
                        if (user.getProperty("email") != null) {
                            currentUser.put("email", user.getProperty("email"));
                        }
                        if (user.getProperty("first_name") != null) {
                            currentUser.put("first_name", user.getProperty("first_name"));
                        }                        
                        if (user.getProperty("last_name") != null) {
                            currentUser.put("last_name", user.getProperty("last_name"));
                        } 
                        if (user.getProperty("id") != null) {
                            currentUser.put("facebookID", user.getProperty("id"));
                        }
                        if (user.getInnerJSONObject() != null) {
                            // add appends to the Facebook_JSON array and does not replace it, so
                            // each login adds one more copy of the raw profile.
                            currentUser.add("Facebook_JSON", user.getInnerJSONObject());
                        }                        
                        
                        // The save is not awaited, so the log line below runs before the data has
                        // reached the server.
                        currentUser.saveInBackground();
                        Log.d("CoTaxi PARSE", "User facebook data sent to Parse User: " +  ParseUser.getCurrentUser().getObjectId());
                        
                        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                        // Links this device's installation record to the signed-in user.
                        // saveEventually keeps the change and sends it when the network allows.
                        parseInstallation.put("User", ParseUser.getCurrentUser());
                        parseInstallation.saveEventually(new SaveCallback() {                			

							@Override
		                		public void done(ParseException e) {
		                			if (e == null) {
		                				// Installation saved
		                				Log.d("ActivityFirstLogin","Save Callback " +   ParseInstallation.getCurrentInstallation().getObjectId());
		                			} else {
		                				e.printStackTrace();
		                			}
		                		}      					       	
                        	}
                        );        
                        
                        Log.d("CoTaxi PARSE", "User installation data sent to Parse Installation: " + 	ParseInstallation.getCurrentInstallation().getObjectId());      	                        
                    } catch (Exception e) {
                        // Any exception while copying fields or queueing the saves is logged, and
                        // the user stays signed in.
                        Log.d("CoTaxi PARSE","Error parsing returned user data. " + e);
                    }
                } else if (response.getError() != null) {
                    // Only these two authentication categories sign the user out; any other Graph
                    // error is just logged.
                    if ((response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_RETRY)
                            || (response.getError().getCategory() == FacebookRequestError.Category.AUTHENTICATION_REOPEN_SESSION)) {
                        Log.d("CoTaxi PARSE","The facebook session was invalidated." + response
                                .getError());
                        logout();
                    } else {
                        Log.d("CoTaxi PARSE","Some other error: " + response.getError());
                    }
                }
            }
        });
        request.executeAsync();
    }


    private void logout() {
        // The Parse session is cleared before the login screen is reopened, so the new screen
        // starts with no signed-in user.
        ParseUser.logOut();
        startLoginActivity();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, ActivityFirstLogin.class);
        // CLEAR_TOP removes activities stacked above an existing login screen in the task.
        // NEW_TASK allows the start to come from the Graph callback after this activity has
        // finished.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
