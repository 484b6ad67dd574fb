package com.startapp.smtrail.activity;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.startapp.smtrail.R;
import com.startapp.smtrail.SMT;
import com.startapp.smtrail.popup.ConfirmationPopup;
import com.startapp.smtrail.utils.AppManager;
import com.startapp.smtrail.utils.SpeakerManager;

import java.io.File;
import java.io.IOException;

/**
 * This class provides to the user an interface which allows him to edit information about the route which has just
 * recorded before he decides to save it.
 * Also, this class allows to edit any previously saved route.
 *
 * This class extends SMTActivity and implements View.OnClickListener
 */
public class EditRouteActivity extends SMTActivity implements View.OnClickListener{
	private EditText nameRoute;
	private EditText descriptionRoute;

	
	public String oldName;
	public String oldDescription;
	public AccessibilityManager amanager;
	
    private SpeakerManager spm;

    /**
     * @param savedInstanceState
     *
     *  Initializes the attributes of the class and the holder from EditRouteActivity's layout (activity_edit_route.xml)
     *  Assigns the id properties from the xml to the previously declared attributes of the class.
     *  Gets data related to the route (name, description).
     *  Creates a TTS speech (SpeakerManager) object.
     *
     */
	@Override
	protected void onCreateView(Bundle savedInstanceState) 
	{
		setContentView(R.layout.activity_edit_route);
		nameRoute 			= findViewById(R.id.name);
		descriptionRoute 	= findViewById(R.id.description);

        Log.d("SMTrail", "[RouteEditActivity] onCreateView  ");

		findViewById(R.id.save_button).setOnClickListener(this);
        findViewById(R.id.activity_settings_notifications_back_button).setOnClickListener(this);

		amanager 			= (AccessibilityManager) getApplicationContext().getSystemService(ACCESSIBILITY_SERVICE);
		spm = new SpeakerManager(getApplicationContext());
		
		if(getIntent().getStringExtra("title") != null)
		{
			oldName = getIntent().getStringExtra("title");
			
			nameRoute.setText(oldName);
		}
		
		if(getIntent().getStringExtra("description") != null)
		{
			oldDescription = getIntent().getStringExtra("description");
			
			descriptionRoute.setText(oldDescription);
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
			spm.playSMSwithTTS(getString(R.string.title_activity_explore_edit_route), TextToSpeech.QUEUE_ADD);
		// The views come from onCreateView, which may run after this first resume.
		if(nameRoute == null)
			return;
		nameRoute.setContentDescription(getString(R.string.name));
		nameRoute.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
	
    /**
     * @param v
     *
     *  Assigns action to button interfaces (button's listener).
     *  The save button updates an existing route or saves the recorded one; any other button
     *  asks for confirmation before leaving (see onBackPressed).
     */
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.save_button)
		{
			String		titleRoute		 	= nameRoute.getText().toString();
			String		desc 				= descriptionRoute.getText().toString();
		
			if(titleRoute.isEmpty())
			{
				Toast.makeText(this, R.string.invalid_data, Toast.LENGTH_LONG).show();
				
				return;
			}
		
			try
			{
				// A non-empty oldName means an existing route is being edited; otherwise the route
				// just recorded is saved through MapActivity.
				if(oldName != null && !oldName.isEmpty())
				{
					// The GPX file is renamed before storage is updated: a name another route's file
					// holds (a change of case alone is no other file), or a failed rename, changes
					// neither and is reported as invalid data. A route with no file here (an
					// imported one) is renamed in storage alone. Names are used directly as file
					// names, so a title containing a separator points outside the folder.
					File folder = new File(SMT.subFolderRecorded);
					File renamedFrom = new File(folder, oldName + ".gpx");
					File renamedTo = new File(folder, titleRoute + ".gpx");
					if (renamedFrom.exists() && !renamedFrom.equals(renamedTo)
							&& ((renamedTo.exists() && !titleRoute.equalsIgnoreCase(oldName)) || !renamedFrom.renameTo(renamedTo)))
						throw new IOException("cannot rename " + renamedFrom + " to " + renamedTo);

					// An empty description is replaced with the default text that includes the app
					// name, both when updating and when saving.
					SMT.storage.updateTrack(oldName, oldDescription, titleRoute, desc.isEmpty() ? getString(R.string.save_gpx_description, getString(R.string.app_name)) : desc);

					Log.i("Directory is", folder.toString());
					Log.i("From path is", renamedFrom.toString());
					Log.i("To path is", renamedTo.toString());

					Toast.makeText(this, R.string.route_modified, Toast.LENGTH_LONG).show();
					
					setResult(RESULT_OK);
					
					finish();
				}
				else
				{
					((MapActivity)AppManager.getAppManager().findActivity(MapActivity.class)).saveGPX(titleRoute, desc.isEmpty() ? getString(R.string.save_gpx_description, getString(R.string.app_name)) : desc);

					Toast.makeText(getBaseContext(), R.string.route_record_saving, Toast.LENGTH_SHORT).show();

					setResult(RESULT_OK);
		        
		        	finish();
				}
			}
			catch(Exception e)
			{
				Log.e("SMTrail", "[RouteEditActivity] route not saved", e);
				Toast.makeText(this, R.string.invalid_data, Toast.LENGTH_LONG).show();
			}
		}else {
            // Every other click, including the back button, goes through the same confirmation as
            // the system back key.
            onBackPressed();
        }
	}
	@Override
	public void onBackPressed()
	{
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(
                getString(R.string.popup_bundle));
        if (prev != null) {
            ft.remove(prev);
        }
        // The confirmation is added to the back stack, so pressing back while it is showing closes
        // the popup instead of triggering this method again.
        ft.addToBackStack(null);

        final   ConfirmationPopup confirmationPopup = new ConfirmationPopup();
        confirmationPopup.setQuestion(getString(R.string.r_data_not_saved));
        confirmationPopup.setConfirmationInterface(new ConfirmationPopup.ConfirmationInterface() {
            @Override
            public void yesSelected() {
                // RESULT_CANCELED lets the caller tell an abandoned edit apart from a save.
                setResult(RESULT_CANCELED);
                confirmationPopup.dismiss();
                finish();
            }

            @Override
            public void noSelected() {
                confirmationPopup.dismiss();
            }
        });
        confirmationPopup.show(ft,getString(R.string.popup_bundle));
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
		Log.d("RouteEdit", "[RouteEditActivity] onDestroy  ");
		
        super.onDestroy();
    }
}
