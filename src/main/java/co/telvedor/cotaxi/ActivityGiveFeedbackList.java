/*
 * Lists the users who joined the same ride requests as the current user and whose MyRides rows are
 * not flagged Got_Feedback, so the user can pick someone to rate. A GiveFeedbackList AsyncTask
 * runs the Parse queries off the main thread, rebuilds itemGiveFeedbacks and binds it to the
 * ListView through AdapterGiveFeedback. It runs on creation, on swipe-to-refresh, and when a
 * request-code-1 result carries the Refresh extra. Its showProgress flag decides whether a dialog
 * or the swipe spinner shows the load, and onPostExecute closes whichever one was used.
 */
package co.telvedor.cotaxi;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ActivityGiveFeedbackList extends Activity {

	private String TAG = "ActivityFeedback";
	private SwipeRefreshLayout swipeContainer;	

	ProgressDialog mProgressDialog;
	ItemGiveFeedback itemGiveFeedback;
	AdapterGiveFeedback adapter;
	ListView listview;
	List<ParseObject> ob;
	List<ParseObject> ob_user;
	List<ParseObject> ob_request;
	  
	/**
	 * Rebuilt from scratch by each load in the background and read by onPostExecute on the main
	 * thread.
	 */
	private ArrayList<ItemGiveFeedback> itemGiveFeedbacks;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		// Connectivity is checked only at creation; on this branch swipeContainer and listview
		// stay unset.
		if (!Utilities.isOnline(this)) {
			setContentView(R.layout.no_network);
			View layout = findViewById(R.id.no_network_layout);

			// Tapping the layout restarts the activity to retry
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
					startActivity(getIntent());
				}});

		} else {
			setContentView(R.layout.activity_give_feedback_list);			
			
			
			// onPostExecute is posted to the main thread, so it cannot run before onCreate returns
			// and the views below are assigned.
			new GiveFeedbackList(true).execute();
			
			swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);	
			swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {			
				@Override
				public void onRefresh() {			
								// false skips the dialog, because the swipe layout already shows
								// its own spinner.
								new GiveFeedbackList(false).execute();			
				}			
			});			
			// Configure the refreshing colors
			swipeContainer.setColorSchemeResources(R.color.cotaxi_yellow);	
			
			ActionBar actionBar = getActionBar();
		    
		    actionBar.setDisplayHomeAsUpEnabled(true);			
			
			listview = (ListView) findViewById(R.id.list);		
		
	        // Hide the empty view until the list has been loaded
	        View emptyText = findViewById(android.R.id.empty);        
	        listview.setEmptyView(emptyText);
	        emptyText.setVisibility(View.GONE);	        
			
		}				
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
	    // Only request code 1 is handled. A RESULT_OK result is expected to carry data, since its
	    // Refresh extra is read directly.
	    switch(requestCode) { 
	        case 1: { 
	            if (resultCode == Activity.RESULT_OK) { 
	            	boolean refresh = data.getBooleanExtra("Refresh", false);
	            	
	                if (refresh) {
	                	Log.d(TAG, "Refresing feedback list");

	                	try {
	                		// The reload uses the progress dialog, like the first load.
	                		new GiveFeedbackList(true).execute();
	                	} catch (NullPointerException e) {
	                		e.printStackTrace();
	                	}
	                }


	            } 
	            break; 
	        } 
	    } 
	}	
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret=true;

	    switch (item.getItemId()) {
	    case android.R.id.home:
	        onBackPressed();
	        break;
	    default:
	        ret = super.onOptionsItemSelected(item);
	        break;
	    }        
	    return ret;
	}	

	private class GiveFeedbackList extends AsyncTask<Void, Void, Void> {
		
		boolean showProgress;
		
		public GiveFeedbackList(boolean showProgress) {
			this.showProgress = showProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Create a progressdialog
			if (showProgress) {
				mProgressDialog = new ProgressDialog(ActivityGiveFeedbackList.this);
				// Set progressdialog title
				mProgressDialog.setTitle(getResources().getString(R.string.loading_feedback));
				// Set progressdialog message
				mProgressDialog.setMessage(getResources().getString(R.string.currently_loading));
				mProgressDialog.setIndeterminate(false);
				// Show progressdialog
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Rides the current user joined
			itemGiveFeedbacks = new ArrayList<ItemGiveFeedback>();					
			ParseQuery<ParseObject> queryMyRides = new ParseQuery<ParseObject>("MyRides");
			// The first query lists the current user's own ride rows, newest first.
			queryMyRides.whereEqualTo("Joined", ParseUser.getCurrentUser());
			queryMyRides.orderByDescending("createdAt");
			try {
				ob = queryMyRides.find();

				// For each ride, find the other users who joined the same request
				for (ParseObject myRides : ob) {

					// Builds a pointer to the Requests row by id without fetching it, which is
					// enough to match rows by Request.
					ParseObject requestMyRides = ParseObject.createWithoutData("Requests", myRides.getParseObject("Request").getObjectId());
					ParseQuery<ParseObject> queryRequest = new ParseQuery<ParseObject>("MyRides");
					queryRequest.whereEqualTo("Request", requestMyRides);
					// Excludes the current user's own row, so only the other users on that request
					// remain.
					queryRequest.whereNotEqualTo("Joined", ParseUser.getCurrentUser());

					queryMyRides.whereEqualTo("Got_Feedback", false);
					ob_request = queryRequest.find();

					if (ob_request.size() > 0) {

						for (ParseObject item_request : ob_request) {
							itemGiveFeedback = new ItemGiveFeedback();
							itemGiveFeedback.setMyRidesObjectId(item_request.getObjectId());

							// gets the user that was joined
							ParseUser parseUser = item_request.getParseUser("Joined");
							// Each matching row costs one more _User lookup, all run in sequence.
							// For example, 3 rides with 2 other users each run 1 + 3 + 6 = 10
							// queries.
							ParseQuery<ParseObject> queryUser = ParseQuery.getQuery("_User");
							queryUser.whereEqualTo("objectId", parseUser.getObjectId());
							ob_user = queryUser.find();

							// A user is listed only when their row is not yet rated and their user
							// record was found. The item carries that row's object id, which the
							// rating screen later loads and flags.
							if (!item_request.getBoolean("Got_Feedback") && (ob_user.size() > 0) ) {
								itemGiveFeedback.setName(ob_user.get(0).getString("first_name") + " " + ob_user.get(0).getString("last_name"));
								itemGiveFeedback.setFacebookId(ob_user.get(0).getString("facebookID"));

								itemGiveFeedbacks.add(itemGiveFeedback);		
							}	
						}

					}
				}
			} catch (ParseException e) {
				// A failing query ends the whole scan, and the list shows whatever items were
				// collected before the failure.
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Locate the listview


			try {
				// The ListView is looked up again here because the adapter is rebuilt on every
				// load.
				listview = (ListView) findViewById(R.id.list);			    			    
				// Pass the results into the adapter
				adapter = new AdapterGiveFeedback(ActivityGiveFeedbackList.this, itemGiveFeedbacks);
				// Binds the Adapter to the ListView
				listview.setAdapter(adapter);			      

			} catch (NullPointerException e) {
				Log.e(TAG, "No feedback retrived");
			}			
			
			// Close the progressdialog
			if (showProgress) {
				// On the dialog path, the dialog created in onPreExecute is the one dismissed.
				// Otherwise the swipe spinner started by the gesture is stopped.
				mProgressDialog.dismiss();
			} else {
		        // Now we call setRefreshing(false) to signal refresh has finished
		        swipeContainer.setRefreshing(false);					
			}
		}
	}	
	
	
}
