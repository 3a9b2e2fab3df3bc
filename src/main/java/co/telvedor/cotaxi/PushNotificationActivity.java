/*
 * Shows the push_notification_activity layout and logs the com.parse.Data string from the starting
 * intent's extras. The payload is read only for that log and nothing else uses it.
 */
package co.telvedor.cotaxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PushNotificationActivity extends Activity {

    private String TAG = "PushNotificationActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_notification_activity);

        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();

        String parseExtra = intent.getExtras().getString("com.parse.Data");

        Log.e(TAG, "ParseExtra" + parseExtra);

    }

}
