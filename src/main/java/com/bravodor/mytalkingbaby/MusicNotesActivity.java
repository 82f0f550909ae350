/*
 * Runs the MusicNotesStage in a fullscreen window that keeps the screen on and hides the
 * navigation bar, and shows no ads. onCreate prepares the window and a listener that hides
 * navigation again 3 seconds after it reappears, then inflates the layout and finds the stage. The
 * stage alone receives the lifecycle calls and decides whether Back closes the activity.
 */
package com.bravodor.mytalkingbaby;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

public class MusicNotesActivity extends Activity {
	
	private MusicNotesStage stage;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       	// Clearing this flag allows FLAG_FULLSCREEN to hide the status bar.
       	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        HideNavigation();
        
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
        	
            @Override
            public void onSystemUiVisibilityChange(int visibility) {        
                // When a report arrives without the HIDE_NAVIGATION bit, for example after a
                // swipe, the masked value is 0 and navigation is hidden again 3000 ms later.
                if((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)!=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            		new Handler().postDelayed(new Runnable() {
            		    public void run() {

            		    	HideNavigation();
            		    	
            		    }
            		}, 3000);
                }
            }
        });
        
        setContentView(R.layout.activity_music_notes);   
        // onPause, onResume, onDestroy and onBackPressed all forward to this stage, so the layout
        // must contain my_stage as a MusicNotesStage.
        stage = (MusicNotesStage) findViewById(R.id.my_stage);
    	
    }
	
	@Override
	protected void onPause() {
		super.onPause(); 
		// The stage pauses after the framework's own onPause has run.
		stage.Pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		stage.Resume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stage.Destroy();
	}
	
	@Override
	public void onBackPressed() {
		// False means the stage handled Back itself, and the activity stays open.
		if (stage.onBackPressed()) {
			super.onBackPressed();	
			finish();
		}
		
	}
	
	void HideNavigation() {		
		// IMMERSIVE without STICKY: a swipe shows the bars and clears these flags, which fires the
		// listener. The LAYOUT flags keep the content from shifting.
		getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
				);
	
	}
}
