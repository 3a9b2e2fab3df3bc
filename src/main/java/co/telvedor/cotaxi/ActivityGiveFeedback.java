/*
 * Lets the current user rate one other user. It reads the name, facebookID and a MyRides object id
 * from the launching intent, then shows the name and the Facebook profile picture. The like and
 * dislike buttons share two flags, so at most one of them is pressed at a time. Send checks the
 * flags and the text before a confirmation dialog. On confirm, postFeedback loads the MyRides row,
 * saves a Like or Dislike and a Feedback addressed to that row's Joined user, sets Got_Feedback on
 * the row and then finishes.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class ActivityGiveFeedback extends Activity {

	private final String TAG = "ActivityGiveFeedback";
	private String name;
	private String facebookID;
	private EditText trip_details;
	private String myRidesObjectId;
	
	private ImageButton btn_like;
	private ImageButton btn_dislike;
	
	private Boolean show_btn_like_pressed = false;
	private Boolean show_btn_dislike_pressed = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		// The keyboard is hidden whenever the window gains focus, so it opens only once the user
		// taps the text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_give_feedback);		
		
		
		Intent intent = getIntent();
		// The launching intent must carry extras. facebookID builds the picture URL, and
		// myRidesObjectId is the row that postFeedback loads and marks.
		Bundle bundle = intent.getExtras();
		name = bundle.getString("name");
		facebookID = bundle.getString("facebookID");		
		myRidesObjectId = bundle.getString("myRidesObjectId");
		
		TextView name_textview = (TextView) findViewById(R.id.name);
		name_textview.setText(name);
		
		
        CircleImageView facebookImage = (CircleImageView)findViewById(R.id.user_picture);
		// Picasso loads the large Graph profile picture asynchronously into the circular view; the
		// URL is built only from facebookID.
		Picasso.with(getBaseContext()).load("https://graph.facebook.com/" + facebookID + "/picture?type=large").into(facebookImage);
		
		
		btn_like = (ImageButton) findViewById(R.id.btn_like);
		btn_like.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Pressing like while dislike is pressed switches the choice: the like flag
					// becomes true and the dislike flag and image reset. Pressing like again
					// clears it, which leaves neither button chosen.
					if (!show_btn_like_pressed) {
						btn_like.setImageDrawable(getResources().getDrawable(R.drawable.pressed_button_like));
						show_btn_like_pressed = true;
						
						if (show_btn_dislike_pressed) {
							show_btn_dislike_pressed = false;
							btn_dislike.setImageDrawable(getResources().getDrawable(R.drawable.default_button_dislike));  
						}
					} else {
						btn_like.setImageDrawable(getResources().getDrawable(R.drawable.default_button_like));
						show_btn_like_pressed = false;
					}
				}
			}
		);		

		btn_dislike = (ImageButton) findViewById(R.id.btn_dislike);
		btn_dislike.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// This is the mirror of the like handler, so the two flags are never true
					// together.
					if (!show_btn_dislike_pressed) {
						btn_dislike.setImageDrawable(getResources().getDrawable(R.drawable.pressed_button_dislike));
						show_btn_dislike_pressed = true;
						
						if (show_btn_like_pressed) {
							show_btn_like_pressed = false;
							btn_like.setImageDrawable(getResources().getDrawable(R.drawable.default_button_like));  
						}
					} else {
						btn_dislike.setImageDrawable(getResources().getDrawable(R.drawable.default_button_dislike));
						show_btn_dislike_pressed = false;
					}
				}
			}
		);		
		
		trip_details = (EditText) findViewById(R.id.messageInput);
		
		ImageButton sendButton = (ImageButton) findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The rating is checked before the text, so with neither button chosen and
					// empty text only the rating toast appears.
					if (!show_btn_like_pressed && 
							         !show_btn_dislike_pressed){
						Toast.makeText(getBaseContext(), 
								getResources().getString(R.string.error_no_like_or_dislike_selected), 
								Toast.LENGTH_LONG).show();		
					} else if (trip_details.getText().toString().isEmpty()) {
						Toast.makeText(getBaseContext(), 
								getResources().getString(R.string.error_no_trip_details), 
								Toast.LENGTH_LONG).show();						
					} else {
						dialog_post_feedback();
					}
				}
			}
		);		

			
	}

	private void dialog_post_feedback() {

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.dialog_post_feedback));
	       builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()  
	    {  
	        public void onClick(DialogInterface dialog, int id)  
	        {  

	    		// postFeedback runs in the background and finishes the activity once the ride is
	    		// marked rated, so the list reloads without this rider.
	    		postFeedback();
	    		
				// setResult runs right away, while postFeedback's saves are still pending, so the
				// Refresh result is already set when finish() delivers it.
				Intent resultIntent = new Intent();
		        resultIntent.putExtra("Refresh", true);
				setResult(Activity.RESULT_OK,resultIntent);				
	            
	        }  
	    });  

	    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()  
	    {  
	         public void onClick(DialogInterface dialog, int id)  
	         {  
	              // Cancelling posts nothing and keeps the current rating and text, so the user
	              // can edit and send again.
	              dialog.cancel();  
	         }  
	    }); 		

		android.app.AlertDialog dialog = builder.create();
		dialog.show();	
		
		

	}


	private void postFeedback() {
		ParseQuery<ParseObject> queryMyRides = ParseQuery.getQuery("MyRides");
		// Fetches the ride row by the id passed in the intent; the callback runs on the main
		// thread.
		queryMyRides.getInBackground(myRidesObjectId, new GetCallback<ParseObject>() {
		  public void done(ParseObject myRide, ParseException e) {
		    if (e == null) {
		      // The rated user is the Joined user of the fetched row, not the user that launched
		      // this screen.
		      ParseUser joinedParseUser = myRide.getParseUser("Joined");

		      // The flags are read when the fetch completes. Send only opened the dialog when one
		      // flag was true.
		      if (show_btn_like_pressed) {
					ParseObject like = new ParseObject("Like");
					like.put("SentFrom", ParseUser.getCurrentUser());
					like.put("SentTo", joinedParseUser);
					
					like.saveInBackground();
					
		      } else if (show_btn_dislike_pressed) {
					ParseObject dislike = new ParseObject("Dislike");
					dislike.put("SentFrom", ParseUser.getCurrentUser());
					dislike.put("SentTo", joinedParseUser);
					
					dislike.saveInBackground();
		    	  
		      }
		           
			// A Feedback object with the text is saved for every post, whether a Like or a Dislike
			// was saved too.
			ParseObject feedback = new ParseObject("Feedback");
			feedback.put("SentFrom", ParseUser.getCurrentUser());
			feedback.put("SentTo", joinedParseUser);
			feedback.put("feedback_text", trip_details.getText().toString());
			feedback.saveInBackground();
			
			myRide.put("Got_Feedback", true);
			// The Like, Dislike and Feedback saves are not awaited. finish() waits only for this
			// save and runs whether it succeeded or failed.
			myRide.saveInBackground(new SaveCallback() {
			  public void done(ParseException e) {
			    finish();
			  }
			});

			
		    } else {
		      // something went wrong
		      Log.e(TAG, e.toString());
				// If the fetch fails the screen stays open, so the user can confirm again.
				Toast.makeText(getBaseContext(), 
						  getResources().getString(R.string.error_something_went_wrong) , 
						  Toast.LENGTH_LONG).show();					    
		    }
		  }
		});			
		

		
	
	}	

	
}
