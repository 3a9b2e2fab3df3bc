/*
 * Shows a static About screen from the activity_about layout, with an action bar whose home arrow
 * goes back.
 */
package co.telvedor.cotaxi;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

public class ActivityAbout extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar feature has to be requested before setContentView, or Android throws when
		// the feature is requested.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_about);

		
		ActionBar actionBar = getActionBar();
		    
	    actionBar.setDisplayHomeAsUpEnabled(true);
		
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=true;

        // The home arrow behaves like the system Back key, and any other item falls through to the
        // default menu handling.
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
	
	
}
