/*
 * Hosts the car-dodging stage full screen with a banner ad, and hides the navigation bar again
 * three seconds after the system shows it. The stage is looked up before the ad is set up because
 * the ad listener reads the stage's game status. Pause, resume and destroy are each forwarded to
 * the AdView first and then to the stage, and back presses close the activity only when the stage
 * allows it.
 */
package com.bravodor.mytalkingbaby;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class CarDodgeActivity extends Activity {
	
	/**
	 * Public and static, so other classes can reach the banner from the most recent onCreate
	 * without a reference to this activity.
	 */
	public static AdView adView;
	private CarDodgeStage stage;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        HideNavigation();
        
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
        	
            @Override
            public void onSystemUiVisibilityChange(int visibility) {        
                if((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)!=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            		// The Handler runs on the UI thread and re-hides the bar after a 3000 ms
            		// delay.
            		new Handler().postDelayed(new Runnable() {
            		    public void run() {

            		    	HideNavigation();
            		    	
            		    }
            		}, 3000);
                }
            }
        });
        
        setContentView(R.layout.activity_car_dodge);   
        stage = (CarDodgeStage) findViewById(R.id.my_stage);
    	
        // The Mobile Ads SDK is initialised before the first ad request in this activity.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

    	// Look up the AdView as a resource and load a request.
        adView = (AdView) this.findViewById(R.id.adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            	// Acts only when the game is ready or over at load time; otherwise the banner's
            	// visibility is left unchanged.
            	if (stage.game_status == CarDodgeStage.STATUS_READY || stage.game_status == CarDodgeStage.STATUS_GAME_OVER) {
            		adView.setVisibility(View.GONE);
            		adView.setVisibility(View.VISIBLE);
            	}
            }
        });
       
        // A default request with no extra targeting; the listener above reacts once it loads.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
	
	@Override
	protected void onPause() {
		super.onPause(); 
		// Pausing the banner stops its activity while the screen is hidden; resume below restarts
		// it.
		adView.pause();
		stage.Pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		stage.Resume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // The banner is released before the stage frees its own resources.
        adView.destroy();
		stage.Destroy();
	}
	
	@Override
	public void onBackPressed() {
		// The activity closes only when the stage returns true.
		if (stage.onBackPressed()) {
			super.onBackPressed();	
			finish();
		}
		
	}
	
	/**
	 * The immersive flags hide the status and navigation bars, and the layout flags let the
	 * content extend under them.
	 */
	void HideNavigation() {		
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
