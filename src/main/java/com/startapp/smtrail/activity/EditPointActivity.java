/*
 * Lets the user create a new geographic point or edit an existing one, then saves it through
 * SMT.storage. onCreateView fills the name, description and coordinate fields from the intent
 * extras. When the extras carry no usable coordinates, it registers for GPS updates and fills the
 * fields from the last known fix. onResume announces the screen through SpeakerManager and moves
 * accessibility focus to the name label. onClick either validates and stores the point or asks for
 * confirmation before leaving, and onDestroy unregisters the location listener only if one was
 * registered.
 */
package com.startapp.smtrail.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.popup.ConfirmationPopup;
import com.startapp.smtrail.utils.SMTUtils;
import com.startapp.smtrail.utils.SpeakerManager;

import org.caltelin.gpx.beans.Waypoint;

/**
 * This class provides to the user an interface which allows him to edit information about the geographical
 * points.
 * This class extends SMTActivity and implements View.OnClickListener and LocationListener
 */
public class EditPointActivity extends SMTActivity implements View.OnClickListener, LocationListener {
	public AccessibilityManager amanager;
	/**
	 * The point as received through the intent extras; it is built only when a "title" extra is
	 * present, and it is handed to storage as the record to replace when editing.
	 */
	public Waypoint oldPoint;
	
	private EditText    name;
	private EditText    description;
	private EditText    latitude;
	private EditText    longitude;
	/**
	 * Assigned only in the GPS fallback branch of onCreateView, so onDestroy unregisters location
	 * updates only when that branch ran.
	 */
	private LocationManager lman;
	/**
	 * Taken from the "edit_point" extra, which defaults to false; it chooses update over insert on
	 * save, the spoken screen title and the closing toast.
	 */
	private boolean editPoint;
	
	/**
	 * Built from the form on each successful save; it stays null until then.
	 */
	public Waypoint newPoint;


	private TextView saveBtn, nameLabel;
	private ImageView backBtn;
	private SpeakerManager spm;


    /**
     * @param savedInstanceState
     *
     * Initializes the attributes of the class and the holder from EditPointActivity's layout (activity_edit_point.xml).
     * Assigns the id properties from the xml to the previously declared attributes of the class.
     *
     */
	@Override
	protected void onCreateView(Bundle savedInstanceState)
	{
	
		setContentView(R.layout.activity_edit_point);

        nameLabel = findViewById(R.id.name_label);
		name 		= findViewById(R.id.name);
		description = findViewById(R.id.description);
		latitude 	= findViewById(R.id.latitude);
		longitude 	= findViewById(R.id.longitude);
		saveBtn = findViewById(R.id.save_button);
		backBtn = findViewById(R.id.activity_settings_notifications_back_button);
		saveBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

		Log.d("SMTrail", "[SMTPOIEDIT] inicializo  ");

		amanager = (AccessibilityManager) getApplicationContext().getSystemService(ACCESSIBILITY_SERVICE);
		spm = new SpeakerManager(getApplicationContext());
		Intent i = getIntent();
		// A missing "latitude" or "longitude" extra reads as 0.0, the same value the coordinate
		// check below treats as absent.
		String  oldTitle = i.getStringExtra("title");
		String  oldDesc = i.getStringExtra("description");
		double  oldLat	= i.getDoubleExtra("latitude", 0.0);
		double  oldLon	= i.getDoubleExtra("longitude", 0.0);
		editPoint = i.getBooleanExtra("edit_point", false);
		
		if(oldTitle != null)
		{
			oldPoint = new Waypoint(oldTitle, (float)oldLat, (float)oldLon);
			
			name.setText(oldTitle);
		}
		
		if(oldDesc != null)
		{
			oldPoint.setDescription(oldDesc);
			
			description.setText(oldDesc);
		}
		
		// Both values must be non-zero to be shown, so a point with exactly one zero coordinate
		// counts as having none; for example, lat 0.0 and lon 2.5 takes the GPS branch and the
		// stored longitude is not shown.
		if(oldLat != 0.0 && oldLon != 0.0)
		{
			String lat = String.format("%.7f", oldLat);
			String lon = String.format("%.7f", oldLon);
			latitude.setText(lat);
			longitude.setText(lon);
		}
		else
		{
			try
			{
        		lman 			= (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        		// Registering with zero minimum time and distance also brings onProviderEnabled
        		// and onProviderDisabled calls, which announce GPS state changes by toast and
        		// speech.
        		lman.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
				// This is null when GPS has no fix yet; the coordinate fields then stay empty, and
				// saving falls back to their hints.
				Location l = lman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if(l != null)
				{
					latitude.setText(SMTUtils.coorToHuman((float)l.getLatitude()));
					longitude.setText(SMTUtils.coorToHuman((float)l.getLongitude()));
				}
			}
			catch(SecurityException e)
			{
				Toast.makeText(this, R.string.need_perm, Toast.LENGTH_LONG).show();
			}
		}
	}
	
    /**
     *  Performs extra work as: plays an automatic voice text (TTS - text to speech service)
     */
	@Override
	public void onResume ()
	{
        super.onResume ();

		if(spm != null)
			spm.playSMSwithTTS(getString(editPoint ? R.string.title_activity_explore_edit_point : R.string.add_point), TextToSpeech.QUEUE_ADD);

        // Focusing the name label after the spoken title gives TalkBack users a known starting
        // point in the form.
        nameLabel.setContentDescription(getString(R.string.name));
        nameLabel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
    /**
     * @param v
     *
     * Assigns action to button interface (button's listener).
     */
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.save_button)
		{
			String		title= name.getText().toString();
					
			// An empty name stops the save before any parsing, and the activity stays open.
			if(title.isEmpty())
			{
				Toast.makeText(this, R.string.invalid_data, Toast.LENGTH_LONG).show();
				return;
			}
		
			String		desc 		= description.getText().toString();
			float		lat			= 0.0f;
			float		lon			= 0.0f;
		
			try
			{
				// An empty field is parsed from its hint instead, so an untouched field still
				// yields a number; both parse with SMT.COORD_FORMAT.
				lat = (!latitude.getText().toString().isEmpty()) ? SMT.COORD_FORMAT.parse(latitude.getText().toString()).floatValue() : SMT.COORD_FORMAT.parse(latitude.getHint().toString()).floatValue(); 
				lon = (!longitude.getText().toString().isEmpty()) ? SMT.COORD_FORMAT.parse(longitude.getText().toString()).floatValue() : SMT.COORD_FORMAT.parse(longitude.getHint().toString()).floatValue();
			
				newPoint = new Waypoint(title, lat, lon);
	        
				newPoint.setDescription(desc);
				newPoint.setElevation(0d);

				if(editPoint)
				{
					SMT.storage.updateLocalPoint(oldPoint, newPoint);
				}
				else
				{
					SMT.storage.saveLocalPoint(newPoint);
				}
			}
			catch(Exception e)
			{
				Toast.makeText(this, R.string.invalid_data, Toast.LENGTH_LONG).show();
				return;
			}
		
			// RESULT_OK is set only after storage accepted the point, so the caller can refresh
			// its list on that code alone.
			setResult(RESULT_OK);
		
			finish();

			Toast.makeText(this, editPoint ? R.string.point_modified : R.string.point_added, Toast.LENGTH_LONG).show();
		}
		// This is a separate check rather than an else branch; the two ids differ, so at most one
		// branch runs per click.
		if (v.getId() == R.id.activity_settings_notifications_back_button){

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag(
                    getString(R.string.popup_bundle));
            if (prev != null) {
                ft.remove(prev);
            }
            // Putting the popup on the back stack lets the back key dismiss it instead of the
            // activity.
            ft.addToBackStack(null);


            final   ConfirmationPopup confirmationPopup = new ConfirmationPopup();
            confirmationPopup.setQuestion(getString(R.string.r_back_question));
            // Only "yes" closes the screen, without saving; "no" leaves the form and its contents
            // as they are.
            confirmationPopup.setConfirmationInterface(new ConfirmationPopup.ConfirmationInterface() {
                @Override
                public void yesSelected() {
                    finish();
                }

                @Override
                public void noSelected() {

                }
            });
            confirmationPopup.show(ft,getString(R.string.popup_bundle));

        }
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		
	}
	
	@Override
	public void onProviderDisabled(String provider)
	{
		Toast.makeText(this, getString(R.string.sms_speak_gps_disabled), Toast.LENGTH_LONG).show();
		spm.playMessage(getString(R.string.sms_speak_gps_disabled), TextToSpeech.QUEUE_ADD);
	}
	
	@Override
	public void onProviderEnabled(String provider)
	{
		Toast.makeText(this, getString(R.string.sms_speak_gps_enabled), Toast.LENGTH_LONG).show();
		spm.playMessage(getString(R.string.sms_speak_gps_enabled), TextToSpeech.QUEUE_ADD);
	}
	
    /**
     *
     * Overrides the method onStop from parent class when activity is not longer visible.
     * In this method, it stops the playback of audio.
     *
     */
	@Override
    public void onStop()
    {
		super.onStop();
    	if (spm != null){
    		spm.stopSpeakerManager();
    	}
    }
	@Override
    public void onDestroy() 
    {	
    	// Removes the listener registered in onCreateView, so GPS updates stop once the activity
    	// is gone.
    	if(lman != null)
    	{
    		lman.removeUpdates(this);
    	}
    	
    	Log.d("SMTPOIEDIT", "onDestroy");
    	
        super.onDestroy();
    }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{

	}
}
