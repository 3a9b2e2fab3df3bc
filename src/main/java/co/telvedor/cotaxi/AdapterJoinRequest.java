/*
 * Shows the join requests sent for a ride; each row has the sender's name and picture and buttons
 * to accept or decline. Binding a row starts a background _User query that fills in the name and
 * picture and adds the sender to passengersPending. Accept fetches the row's JoinRequest record
 * and sets Status to "accepted". Once that is saved, it creates a MyRides record, increments
 * Seats_Taken on the linked Requests record, calls JoinRequest's push method for the sender and
 * hands the matching pending passenger to JoinRequest.addNewPassanger. Decline fetches the same
 * record and saves Status as "declined". One buttonsActive flag lets only one of these actions run
 * at a time across all rows.
 */
package co.telvedor.cotaxi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AdapterJoinRequest extends BaseAdapter {

    private String TAG = "AdapterJoinRequest";
    Context mContext;
    LayoutInflater inflater;
    /**
     * This flag is shared by all rows. While one accept or decline query is in flight, taps on
     * every row are ignored. It is cleared whatever the outcome: by the decline's fetch callback,
     * and by the accept's save callback (or its fetch callback, if the fetch fails).
     */
    boolean buttonsActive = true;
    /**
     * Shown when Accept is tapped and dismissed by a Handler 100 ms later, whether or not the
     * accept chain has finished.
     */
    ProgressDialog progressDialog;
    List<ParseObject> ob;
    /**
     * Holds the same activity as activityJoinRequest; this reference is used for resources, the
     * push call and adding the accepted passenger.
     */
    JoinRequest joinRequest;
    /**
     * The same activity again, used as the owner of the progress dialog, since a dialog needs an
     * Activity window.
     */
    JoinRequest activityJoinRequest;
    List<ItemPassenger> passengersPending;
    private List<ItemJoinRequest> itemJoinRequests = null;
    private ArrayList<ItemJoinRequest> arraylist;

    public AdapterJoinRequest(JoinRequest activity, List<ItemJoinRequest> itemJoinRequests) {
        joinRequest = activity;
        // A base context, not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK, as the profile click does.
        mContext = activity.getBaseContext();
        activityJoinRequest = activity;
        // The adapter reads the caller's list directly; positions index into it at click and
        // callback time.
        this.itemJoinRequests = itemJoinRequests;
        inflater = LayoutInflater.from(mContext);
        this.arraylist = new ArrayList<ItemJoinRequest>();
        this.arraylist.addAll(itemJoinRequests);
        // Filled as sender queries complete, one entry per successful getView callback.
        // pressedAcceptButton looks the row's sender up in it by user id.
        passengersPending = new ArrayList<>();
    }

    public class ViewHolder {
        TextView sentFrom;
        CircleImageView user_picture;
        RelativeLayout user_picture_and_name_layout;
        Button btn_accept_join_request;
        Button btn_decline_join_request;
        TextView join_response;
        // The row this view shows now
        int position;
    }

    @Override
    public int getCount() {
        return itemJoinRequests.size();
    }

    @Override
    public ItemJoinRequest getItem(int position) {
        return itemJoinRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // A null parent means the row layout's root layout parameters are not applied.
            view = inflater.inflate(R.layout.adapter_join_request, null);

            holder.sentFrom = (TextView) view.findViewById(R.id.sentFrom);
            holder.user_picture = (CircleImageView) view.findViewById(R.id.user_picture);
            holder.user_picture_and_name_layout = (RelativeLayout) view.findViewById(R.id.user_picture_and_name_layout);
            holder.btn_accept_join_request = (Button) view.findViewById(R.id.accept_join_request);
            holder.btn_decline_join_request = (Button) view.findViewById(R.id.decline_join_request);
            holder.join_response = (TextView) view.findViewById(R.id.join_response);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // Run a query to get the sender's user record
        ParseQuery<ParseObject> query = ParseQuery.getQuery("_User");
        // A reused view shows only its latest row's sender.
        holder.position = position;

        // Fetch the sender by objectID, show their name and picture and keep them as a pending passenger
        query.getInBackground(itemJoinRequests.get(position).getSentFrom().getObjectId(), new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // The position check guards only the view update; the sender is still recorded
                    // as a pending passenger even when the view has moved on.
                    if (holder.position == position) {
                        holder.sentFrom.setText(object.getString("first_name") + " " + object.getString("last_name") + " ");
                        Picasso.with(parent.getContext())
                                .load("https://graph.facebook.com/" + object.getString("facebookID") + "/picture?type=large")
                                .into(holder.user_picture);
                    }

                    // Keeps the sender's facebookID and user objectId so that pressedAcceptButton
                    // can later find this passenger by user id.
                    ItemPassenger passenger = new ItemPassenger();
                    passenger.setFacebookID(object.getString("facebookID"));
                    passenger.setUserObjectId(object.getObjectId());
                    passengersPending.add(passenger);

                } else {
                    // On failure, nothing is added to passengersPending for this sender, so
                    // accepting the row later adds no passenger.
                    Toast.makeText(parent.getContext(), "Something went wrong " + itemJoinRequests.get(position).getSentTo().getObjectId(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // All three listeners are replaced on each bind, so a recycled row acts on its current
        // position.
        holder.user_picture_and_name_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open the sender's profile
                Intent intent = new Intent(mContext, UserProfile.class);
                intent.putExtra("ObjectClass", "User");
                intent.putExtra("ObjectId", itemJoinRequests.get(position).getSentFrom().getObjectId());
                // Needed because mContext is the base context, not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });

        holder.btn_accept_join_request.setOnClickListener(new View.OnClickListener()

                                                          {
                                                              @Override
                                                              public void onClick(final View view) {
                                                                  // The check and the reset both happen on the main
                                                                  // thread, so a second tap on any row is ignored
                                                                  // until a callback sets the flag back.
                                                                  if (buttonsActive) {
                                                                      buttonsActive = false;
                                                                      // The dialog is owned by the activity rather than
                                                                      // mContext, because showing a dialog needs an
                                                                      // Activity's window.
                                                                      progressDialog = ProgressDialog.show(activityJoinRequest, mContext.getResources().getString(R.string.progress_dialog_join_request_title), mContext.getResources().getString(R.string.currently_loading), false);
                                                                      // Returns right away; the fetch and save it starts
                                                                      // finish later in callbacks.
                                                                      pressedAcceptButton(holder, position, parent);

                                                                      // The dismissal is timed and independent of the
                                                                      // accept callbacks, so the dialog covers only the
                                                                      // first 100 ms of the action.
                                                                      new Handler().postDelayed(new Runnable() {
                                                                          @Override
                                                                          public void run() {
                                                                              progressDialog.dismiss();

                                                                          }
                                                                      }, 100);
                                                                  }
                                                              }
                                                          }

        );

        holder.btn_decline_join_request.setOnClickListener(new View.OnClickListener()

                                                           {
                                                               @Override
                                                               public void onClick(View v) {
                                                                   if (buttonsActive) {
                                                                       // Decline shows no progress dialog; the flag alone
                                                                       // blocks further taps until the fetch returns.
                                                                       buttonsActive = false;

                                                                       // Run a query to get the join request by objectID
                                                                       ParseQuery<ParseObject> query = ParseQuery.getQuery("JoinRequest");


                                                                       // getObjectId() here is the JoinRequest record's own
                                                                       // id, not the sender's.
                                                                       query.getInBackground(itemJoinRequests.get(position).getObjectId(), new GetCallback<ParseObject>() {
                                                                           public void done(ParseObject object, ParseException e) {
                                                                               buttonsActive = true;
                                                                               if (e == null) {
                                                                                   // Mark the request as declined
                                                                                   object.put("Status", "declined");
                                                                                   // The row shows "declined" once the status is saved.
                                                                                   object.saveInBackground(new SaveCallback() {
                                                                                       public void done(ParseException e) {
                                                                                           if (e != null) {
                                                                                               // The row keeps its buttons on a failed save, so the
                                                                                               // user can try again.
                                                                                               Toast.makeText(parent.getContext(), R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                                                               return;
                                                                                           }
                                                                                           // The outcome is written to the holder captured at
                                                                                           // bind time, which is the row view that was tapped.
                                                                                           holder.join_response.setText(R.string.join_declined);
                                                                                           holder.join_response.setVisibility(View.VISIBLE);
                                                                                           holder.btn_accept_join_request.setVisibility(View.GONE);
                                                                                           holder.btn_decline_join_request.setVisibility(View.GONE);
                                                                                       }
                                                                                   });

                                                                                   // Parse analytics
                                                                                   ParseAnalytics.trackEvent("action_user_declined_in_request");
                                                                               } else {
                                                                                   // Show request failed message
                                                                                   Toast.makeText(parent.getContext(), R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                                                                               }
                                                                           }
                                                                       });
                                                                   }
                                                               }
                                                           }

        );


        return view;
    }

    /**
     * Runs the accept chain for the row at position. It is called only from the accept listener,
     * right after buttonsActive has been cleared. The holder is kept so the callbacks can show the
     * outcome on the tapped row. The parent supplies a context for toasts after getView has
     * returned.
     */
    private void pressedAcceptButton(final ViewHolder holder, final int position, final ViewGroup parent) {
        // Run a query to get the join request by objectID
        ParseQuery<ParseObject> query = ParseQuery.getQuery("JoinRequest");


        // Fetches the JoinRequest record by its own objectId, the same lookup that decline uses.
        query.getInBackground(itemJoinRequests.get(position).getObjectId(), new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    // Mark the request as accepted
                    object.put("Status", "accepted");
                    // The row, the ride, the seat, the push and the passenger follow only once the
                    // accepted status is saved; the buttons stay off until then.
                    object.saveInBackground(new SaveCallback() {
                        public void done(ParseException e) {
                            buttonsActive = true;
                            if (e != null) {
                                // A failed save leaves the row's buttons visible and creates no
                                // ride, seat or passenger change.
                                Toast.makeText(parent.getContext(), R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            holder.join_response.setText(R.string.join_accepted);
                            holder.join_response.setVisibility(View.VISIBLE);
                            holder.btn_accept_join_request.setVisibility(View.GONE);
                            holder.btn_decline_join_request.setVisibility(View.GONE);
                            // Create new objects for MyRides
                            ParseObject newMyRides = new ParseObject("MyRides");
                            newMyRides.put("Request", itemJoinRequests.get(position).getRequestPointer());
                            newMyRides.put("Joined", itemJoinRequests.get(position).getSentFrom());
                            newMyRides.put("CreatedBy", itemJoinRequests.get(position).getSentTo());
                            // Saved without a callback, so a failure here is not reported and does
                            // not stop the steps below.
                            newMyRides.saveInBackground();


                            // Run a query to get the ride request by objectID
                            ParseQuery<ParseObject> requestQuery = ParseQuery.getQuery("Requests");


                            // The Requests record is fetched by the id of the request pointer held
                            // in the join request.
                            requestQuery.getInBackground(itemJoinRequests.get(position).getRequestPointer().getObjectId(), new GetCallback<ParseObject>() {
                                public void done(ParseObject object, ParseException e) {
                                    if (e == null) {
                                        // Update seats taken
                                        object.increment("Seats_Taken");
                                        object.saveInBackground();
                                    } else {
                                        // Only logged; the status change and the MyRides record
                                        // created above are not undone.
                                        Log.e(TAG, "Error increments Seats_Taken " + e);
                                    }
                                }
                            });

                            // Parse analytics
                            ParseAnalytics.trackEvent("action_user_accepted_in_request");
                            // SEND PUSH NOTIFICATION
                            joinRequest.parse_push_notifications(itemJoinRequests.get(position).getSentFrom().getObjectId(), joinRequest.getResources().getString(R.string.push_accepted_join_request), joinRequest.getResources().getString(R.string.push_title_accepted_join_request));

                            // Uses the passenger in passengersPending whose user is this row's sender.
                            for (ItemPassenger passenger : passengersPending) {
                                // No match, when the sender's query failed or has not returned
                                // yet, means addNewPassanger is not called for this row.
                                if (passenger.getUserObjectId().equals(itemJoinRequests.get(position).getSentFrom().getObjectId())) {
                                    joinRequest.addNewPassanger(passenger);
                                    // Stops at the first match, so duplicates left by repeated
                                    // binds add the passenger only once.
                                    break;
                                }
                            }
                        }
                    });
                } else {
                    // Set back here because, with the fetch failed, no save callback will run to
                    // clear it.
                    buttonsActive = true;
                    // Show request failed message
                    Toast.makeText(parent.getContext(), R.string.error_something_went_wrong, Toast.LENGTH_SHORT).show();
                }
                // These logs run when the fetch returns, in either branch, before the save
                // callback has added any passenger.
                Log.d(TAG, "Trying to call join request add new passenger");
                Log.d(TAG, "Calling add new passenger");

            }
        });
    }
}
