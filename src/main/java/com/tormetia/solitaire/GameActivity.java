/*
 * Hosts the solitaire games as one Android activity: it keeps per-game and daily statistics in a
 * local SQLite file, builds the board view for a chosen game index, and drives sounds, music,
 * banner and interstitial ads, analytics, sign-in state and two sized dialog helpers. onCreate
 * fixes the setup order: game names are loaded before the database so a GAMES row exists for each
 * name, then ads, sounds and the CardRenderer, whose screen size the dialogs read. State that
 * lasts between calls lives in the SharedPreferences files "game", "cards", "clickads" and
 * "opt_dat" and in static ad and analytics references. The lifecycle methods pause and resume the
 * board timer, music and ads. The back key works through overlays, popups, undo and the main
 * layout in a fixed order.
 */
package com.tormetia.solitaire;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GameActivity extends BaseGameActivity {
	/**
	 * Opened by openDatabase in onCreate and closed in onDestroy; the stat helpers use it without
	 * null checks, so openDatabase must have run first.
	 */
	public SQLiteDatabase database;
    /**
     * Set in onStart; static, so the last values are shared by every instance of the activity in
     * the process.
     */
    public static Tracker tracker;
    public static GoogleAnalytics analytics;
    
    /**
     * Target of the image picker result in onActivityResult; a caller sets it before starting the
     * picker, and the result handler sets it back to null after drawing.
     */
    public CardView backgroundView=null;
    
    /**
     * Each play*Sound method plays one SoundManager effect unless the ringer was silent at the
     * last onResume; any exception from the player is swallowed so a sound failure does not
     * interrupt the caller.
     */
    public void playInvalidSound()
    {
    	if (!silentMode)
        {
        	try
        	{
        		soundEffects.play(soundEffects.SOUND_INVALID,0);
        	}
        	catch (Exception ex)
        	{
        		
        	}
        }    	
    }

    /**
     * Same silent-mode and exception rules as playInvalidSound, with the win effect.
     */
    public void playWinSound()
    {
    	if (!silentMode)
        {
        	try
        	{
        		soundEffects.play(soundEffects.SOUND_WIN,0);
        	}
        	catch (Exception ex)
        	{
        		
        	}
        }    	
    }
    
    public void playClickSound()
    {
    	if (!silentMode)
        {
        	try
        	{
        		soundEffects.play(soundEffects.SOUND_KNIP,0);
        	}
        	catch (Exception ex)
        	{
        		
        	}
        }
    }

    public void playSlideSound()
    {
    	if (!silentMode)
        {
        	try
        	{
        		soundEffects.play(soundEffects.SOUND_SLIDE,0);
        	}
        	catch (Exception ex)
        	{
        		
        	}
        }
    }

    /**
     * Creates the banner and the interstitial, attaches listeners and starts both loads; the
     * banner is left hidden and unattached until showAd places it in a layout.
     */
    public void initAds()
    {
   		adView = new AdView(this);
   		
   		// The unit ID depends on a case-insensitive match of the package name against one fixed
   		// value; the interstitial below makes the same choice.
   		if (this.getPackageName().equalsIgnoreCase("com.example.solitaire"))
   		{
   			adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");   			
   		}
   		else
   		{
   			adView.setAdUnitId("YOUR_ALT_BANNER_AD_UNIT_ID");      			
   		}
   		
   		// Only on API level 19 the banner is given a software layer.
   		if (android.os.Build.VERSION.SDK_INT == 19)
        {
   			adView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
   		}
   		    				    					    				    			    				    			
   		adView.setAdSize(AdSize.a);
   		
		// The b() body records the click and tears down both ads; the other bodies change no
		// state.
		AdListener adListener=new AdListener()
		{
			@Override
			public void a() {
				
			}


			@Override
			public void onAdFailedToLoad(int err) {
			}
			
			@Override
			public void b() {
				adClicked=true;
								
				SharedPreferences prefs=getApplication().getSharedPreferences("opt_dat",Context.MODE_PRIVATE);
	        	
	        	SharedPreferences.Editor editor = prefs.edit();
	        	// Milliseconds since the epoch; onStart subtracts this from the current time to
	        	// set adClicked on the next start.
	        	editor.putLong("adsclicked", (new Date()).getTime());
	        	editor.apply();
	        	
				
				// After destroyAds both ad references are null, so showAd, hideAd, pauseAds,
				// resumeAds and maybeShowInterstitial do nothing until initAds runs again.
				destroyAds();
			}

			@Override
			public void c() {
				getFilesDir().getPath();
			}
			
			@Override
			public void d() {
			}

			
		};
		
		
		adView.setAdListener(adListener);
    	
		// A load failure, including a missing or broken ads library class, only sets adLoadFailed
		// and the activity carries on without a banner.
		try
		{		
			if (adView!=null)
			{				
	            AdRequest adRequest = new AdRequest.Builder().build();
	            
	            adView.loadAd(adRequest);
	            
			}
		}
		catch (NoClassDefFoundError ex)
		{
			adLoadFailed=true;
		}
		catch (Exception ex)
		{
			adLoadFailed=true;
		}
		catch (ExceptionInInitializerError ex)
		{
			adLoadFailed=true;
		}
			        		
		adView.setVisibility(View.INVISIBLE);
		
		interstitialAd = new InterstitialAd(this);
                    		
		if (this.getPackageName().equalsIgnoreCase("com.example.solitaire"))
		{						
   			interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		}
		else
		{
			interstitialAd.setAdUnitId("YOUR_ALT_INTERSTITIAL_AD_UNIT_ID");
		}

		// The b() body here matches the banner's, but the a() body also restarts play, because it
		// calls startNewGame on the board. Changing it changes when games restart.
		AdListener interstitialListener=new AdListener()
		{
			@Override
			public void a() {
				// request the next interstitial, then track the game start if no menu is shown
				try
				{		
					AdRequest adRequest = new AdRequest.Builder().build();
						
    	            interstitialAd.loadAd(adRequest);

					// The board is looked up by id each time; if no view with that id is in the
					// current content, no game is started.
					if (findViewById(R.id.game_layout_id)!=null)
						if  (((GameLayout)findViewById(R.id.game_layout_id)).overlayLayout==null)
						{
							((GameLayout)findViewById(R.id.game_layout_id)).startNewGame();
						}
				}
				catch (NoClassDefFoundError ex)
				{
					interstitialFailed=true;
				}
				catch (Exception ex)
				{
					interstitialFailed=true;
				}
				
			}
			
			@Override
			public void b() {
				adClicked=true;
				
				SharedPreferences prefs=getApplication().getSharedPreferences("opt_dat",Context.MODE_PRIVATE);
	        	
	        	SharedPreferences.Editor editor = prefs.edit();
	        	editor.putLong("adsclicked", (new Date()).getTime());
	        	editor.apply();
	        	

				destroyAds();
			}
		};
		
		
		interstitialAd.setAdListener(interstitialListener);
    	
		// Same failure handling as the banner: errors only set interstitialFailed.
		try
		{		
			if (interstitialAd!=null)
			{				
	            AdRequest adRequest = new AdRequest.Builder().build();
	            
	            interstitialAd.loadAd(adRequest);
	            
			}
		}
		catch (NoClassDefFoundError ex)
		{
			interstitialFailed=true;
		}
		catch (Exception ex)
		{
			interstitialFailed=true;
		}
		catch (ExceptionInInitializerError ex)
		{
			interstitialFailed=true;
		}
		
    }
    
    /**
     * Calls c() on the banner and drops both static ad references; an exception from the banner
     * call is swallowed and the interstitial reference is cleared regardless.
     */
    public void destroyAds()
    {
		try
		{
        if (adView!=null)
        {
        	adView.c();
            adView=null;
        }
		}
		catch (Exception ex)
		{
			
		}
    	
        interstitialAd=null;
    }
    
    /**
     * Attaches the banner at top centre only when no ad click is recorded, the banner exists and
     * it is not yet visible. The visibility check stops it being added while it already sits in a
     * parent.
     */
    public void showAd(RelativeLayout layout)
    {
		if (!adClicked)
		if (adView!=null)
        
		if (adView.getVisibility()!=View.VISIBLE)
        {                
            adView.a();

            adView.setEnabled(true);
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            		RelativeLayout.LayoutParams.WRAP_CONTENT);                	                	
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            
            adView.setBackgroundColor(Color.TRANSPARENT);                	
            layout.addView(adView,params);                        
            adView.setVisibility(View.VISIBLE);
            
        }
    }
    
    /**
     * Reverses showAd: only a visible banner is disabled, hidden and removed, so calling this
     * twice or before showAd does nothing.
     */
    public void hideAd(RelativeLayout layout)
    {
		if (adView!=null)
        {
			if (adView.getVisibility()==View.VISIBLE)
            {
                adView.b();
                
                adView.setEnabled(false);
                            
                adView.setVisibility(View.INVISIBLE);
                layout.removeView(adView);
             }
        }
    }
    
    /**
     * Called from onPause; calls b() on the banner whatever its visibility, swallowing errors.
     */
    public void pauseAds()
    {
		try
		{
    		if (adView!=null)
    		{
                adView.b();
    		}
		}
		catch (Exception ex)
		{
			
		}
    }
    
    /**
     * Called from onResume; unlike pauseAds it calls a() only when the banner is visible, so a
     * hidden banner is left as it is.
     */
    public void resumeAds()
    {
		try
		{
    		if (adView!=null)
    			if (adView.getVisibility()==View.VISIBLE)
    			{
                    adView.a();
    			}    			
		}
		catch (Exception ex)
    	{
    		
    	}
    }

    @Override
    public void onSignInSucceeded()
    {
        // Updates the sign-in button label when it is on screen. The saved ConnectOnStart is what
        // onStart later passes to setSignInBarEnabled. Best scores are submitted only while the
        // board is shown.
        if (findViewById(R.id.gsign_id)!=null)
              ((OutlinedButton)findViewById(R.id.gsign_id)).setText(getString(R.string.id_signout));

        SharedPreferences prefs=getSharedPreferences("game",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ConnectOnStart", true);
        editor.apply();

        if (findViewById(R.id.game_layout_id)!=null)
            	((GameLayout)findViewById(R.id.game_layout_id)).submitBestScores();
    }
    
    /**
     * Created in onCreate; the dialog helpers, onActivityResult and maybeShowInterstitial read it
     * without null checks.
     */
    public CardRenderer cardRenderer=null;        
    /**
     * Written by requestStoragePermission and, when a request has to be made, later by
     * onRequestPermissionsResult.
     */
    public Boolean storagePermissionGranted=false;
    public CardPile movingCards=new CardPile(0,0);            
    /**
     * Maps the stored cards/orientation value: 0 lets the system choose, 1 forces landscape, 2
     * forces portrait, and any other value leaves the requested orientation unchanged.
     */
    public void setOrientationMode(int mode)
    {
    	switch (mode)
    	{
	    	case 0:
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);    	
	    	    break;
	    	case 1:
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	    break;
	    	case 2:
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    		break;
    	}
    }
        
    /**
     * Stops the player only if it is playing, then releases it; playMusic sets music to null
     * before it creates a new player, and errors here are swallowed.
     */
    public void stopMusic()
    {
		try
		{	
			if (music!=null)
			{
				if (music.isPlaying())
				{
					music.stop();
				}
								
				music.release(); 				
			}  	
		}
		catch (Exception ex)
		{
			
		}
   	
   }

   /**
    * Reads the current configuration: portrait gives 1, landscape gives 2, and any other value
    * gives 0.
    */
   public int getOrientationMode()
   {
	   int result=0;
	   
	   if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
		   result=1;
	   else if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		   result=2;
	   
	   return result;
	   
   }
   
   /**
    * Only enable==1 starts music, and only when the ringer was not silent at the last onResume;
    * the player loops on the music stream.
    */
   public void playMusic(int enable)
   {
    	if (enable==1)
    	{
    		if (!silentMode)
    		{
    		music=null;	    		
    		try
    		{
    			// MediaPlayer.create returns null when it cannot prepare the resource; that case
    			// and a thrown exception both leave music null, so the null check below skips
    			// playback.
    			music = MediaPlayer.create(this, R.raw.a);
    		}
    		catch (Exception ex)
    		{
    			;
    		}
    		
    		if (music!=null)
    		{
    			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    			audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    			
	    		music.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    		
	    		music.setLooping(true);
	    		music.start();
    		}
    		}
    	}    	
    }

    /**
     * Builds a two-button dialog sized from the shorter screen side. onYes gets which 0 from the
     * right-hand button and onNo gets which 1 from the left-hand one. Neither button dismisses the
     * dialog, so each callback must call dismiss, as showExitDialog does.
     */
    public void showChoiceDialog(final String message, int icon,final DialogInterface.OnClickListener onYes,final DialogInterface.OnClickListener onNo)
    {
    	int layout_size;
    	// layout_size is 70% of the shorter side: on a 1080 x 1920 screen it is 756 px, giving 126
    	// px square buttons with a 126 px side margin and a 31 px bottom margin (756/24).
    	if (cardRenderer.screenWidth<cardRenderer.screenHeight)
			layout_size= (int)(cardRenderer.screenWidth*0.70);
		else
			layout_size= (int)(cardRenderer.screenHeight*0.70);
    	    	
    	_BackgroundLayout mainLayout=new _BackgroundLayout(this);
	    mainLayout.mode=1;
	      
	    final Dialog dialog = new Dialog(this);
	    
	    OutlinedButton okButton=new OutlinedButton(this);
	    okButton.setText("s");
	    okButton.setOnClickListener(new View.OnClickListener() {
           
			@Override
			public void onClick(View v) {				
				playClickSound();
				
				onYes.onClick(dialog, 0);
																
			}
	    });
	    
	    RelativeLayout.LayoutParams buttonParams=new RelativeLayout.LayoutParams(layout_size/6,layout_size/6);
	    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
	    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
	    buttonParams.setMargins(0, 0,layout_size/6, layout_size/24);
	    
	    mainLayout.addView(okButton, buttonParams);
	    
	    okButton=new OutlinedButton(this);
	    okButton.setText("w");
	    okButton.setOnClickListener(new View.OnClickListener() {
           
			@Override
			public void onClick(View v) {
				playClickSound();
				onNo.onClick(dialog, 1);
																							
			}
	    });
	    
	    buttonParams=new RelativeLayout.LayoutParams(layout_size/6,layout_size/6);
	    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
	    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
	    buttonParams.setMargins(layout_size/6,0,0,layout_size/24);
	    
	    mainLayout.addView(okButton, buttonParams);
	    	    
	    TextView textView=new TextView(this);	    	    
	    textView.setBackgroundColor(Color.TRANSPARENT);
	    // Text size is in raw pixels and scales with the dialog: 756 * 0.08 = 60.48 px.
	    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout_size*0.08f);
	    	    	            		          		
	    // The message box takes 90% of layout_size in width and 60% in height and is centred.
	    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)(layout_size*0.9f),(int)(layout_size*0.6f));
	    params.addRule(RelativeLayout.CENTER_IN_PARENT);
	    
	    textView.setText(message);
  	    textView.setTextColor(cardRenderer.accentColor);
  	    
  	    textView.setTypeface(CardRenderer.defaultTypeface);	    	    
	    textView.setGravity(Gravity.CENTER);	    	    	   	   
	    
	    mainLayout.addView(textView,params);
			        
	    // The no-title feature has to be requested before setContentView, or the platform throws.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	    	    	    
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	    
	    
	    dialog.setContentView(mainLayout);
	    dialog.show();
	    // The window is sized after show(): with 756 it becomes 756 x 619 px, since 756 * 0.82 =
	    // 619.92 is truncated.
	    dialog.getWindow().setLayout(layout_size, (int)(layout_size*0.82f));
	    mainLayout.invalidate();
	    
	}
       
    /**
     * One-button variant for formatted text: the right-hand button reports which 0 to onOk, which
     * must dismiss the dialog itself. The dialog uses 95% of the shorter side, so a 1080 px side
     * gives 1026 px.
     */
    public void showMessageDialog(final Spanned message,final DialogInterface.OnClickListener onOk)
    {
    	int layout_size;
    	if (cardRenderer.screenWidth<cardRenderer.screenHeight)
			layout_size= (int)(cardRenderer.screenWidth*0.95);
		else
			layout_size= (int)(cardRenderer.screenHeight*0.95);
    	    	
    	_BackgroundLayout mainLayout=new _BackgroundLayout(this);
	    mainLayout.mode=1;
	      
	    final Dialog dialog = new Dialog(this);
	    
	    OutlinedButton okButton=new OutlinedButton(this);
	    okButton.setText("s");
	    okButton.setOnClickListener(new View.OnClickListener() {
           
			@Override
			public void onClick(View v) {			
				playClickSound();
				onOk.onClick(dialog, 0);
			}
	    });
	    
	    RelativeLayout.LayoutParams buttonParams=new RelativeLayout.LayoutParams(layout_size/6,layout_size/6);
	    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
	    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
	    buttonParams.setMargins(0, 0,layout_size/6, layout_size/24);
	    
	    mainLayout.addView(okButton, buttonParams);
	    	    			
	    TextView textView=new TextView(this);	    	    
	    textView.setBackgroundColor(Color.TRANSPARENT);
	    // 1026 * 0.055 gives 56.43 px text.
	    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, layout_size*0.055f);
	    	    	            		          		
	    RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams((int)(layout_size*0.9f),(int)(layout_size*0.6f));
	    // Text is anchored at the top left and inset by layout_size/12 at the sides and
	    // layout_size/11 at the top: 85 px and 93 px for 1026.
	    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	    
	    textView.setText(message);
  	    textView.setTextColor(cardRenderer.accentColor);
  	    
  	    textView.setTypeface(CardRenderer.defaultTypeface);	    	    
	    textView.setGravity(Gravity.START| Gravity.TOP);	    	    	   	   
	    
	    params.setMargins(layout_size/12, layout_size/11, layout_size/12, 0);

	    mainLayout.addView(textView,params);
			        
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	    	    	    
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	    
	    
	    dialog.setContentView(mainLayout);
	    dialog.show();
	    // Same sizing rule as the choice dialog: 1026 x 841 px for a layout_size of 1026.
	    dialog.getWindow().setLayout(layout_size, (int)(layout_size*0.82f));
	    mainLayout.invalidate();
	    
	}
    
    private static int[] gameIndexes={1,9};
    
    public final ArrayList<String> gameNames = new ArrayList<String>();
    	
    /**
     * Static, so one banner reference is shared by all instances of the activity in the process;
     * each onCreate replaces it through initAds and destroyAds clears it.
     */
    public static AdView adView=null;
    private static InterstitialAd interstitialAd=null;
    
    /**
     * Set only when a load throws.
     */
    private Boolean adLoadFailed=false;
    private Boolean interstitialFailed=false;
   	
    
    /**
     * Restored from game/game_index in onStart and written there by loadGame.
     */
    public int gameIndex=0;
       
    public MediaPlayer music=null;    
    public SoundManager soundEffects=null;
    /**
     * Recomputed in onStart from the stored click time and set at once by either ad listener;
     * while true, showAd and maybeShowInterstitial show nothing.
     */
    public boolean adClicked=false;
    /**
     * Recomputed in each onResume from the ringer mode; it gates sounds and music.
     */
    public boolean silentMode=false;
    
	/**
	 * Request code that onActivityResult matches for the background image pick.
	 */
	static final int REQUEST_IMAGE_GET = 666;		

    public void onLayoutAttached(RelativeLayout layout)
    {
    }

	/**
	 * Counts DAILY rows, one per day, for a game in a given month and year where both win counters
	 * are above zero; any database error yields 0.
	 */
	public int countDailyWins(int gameIndex, int month, int year)
	{
		int result=0;
	
		try
		{
			Cursor c;
						    				    			 				   	      	
			String SelectQuery="SELECT count(*) FROM DAILY where DGAMEINDEX="+Integer.toString(gameIndex)+" and DMONTH="+Integer.toString(month)+" and DYEAR="+Integer.toString(year)+
							" and NO_UNDOHINT_WINS>0 and WINNABLE_WINS>0 ";
			
			c=database.rawQuery(SelectQuery, null);
				
			if (c.moveToFirst()) 
            {
				result=c.getInt(0);
			}
			
			c.close();						
		}
		catch (Exception ex)
		{
			
		}
		
		return result;
	}
		
	/**
	 * Returns the named GAMES column for the game, or -1 when the row is missing. field is placed
	 * into the SQL as a column name, so it must be a column created in openDatabase. Errors here
	 * are not caught.
	 */
	public int getGameStat(int gameIndex , String field)
	{
		int result=-1;
	
		Cursor c;
					    				    			 				   	      	
		String SelectQuery="SELECT "+field+" FROM GAMES where GAME_ID="+Integer.toString(gameIndex);
			
		c=database.rawQuery(SelectQuery, null);
				
		if (c.moveToFirst()) 
        {
			result=c.getInt(c.getColumnIndex(field));
		}
			
		c.close();
			
		return result;
	}
	
	/**
	 * Overwrites one column of the game's row; with no row for that game the update changes
	 * nothing.
	 */
	public void setGameStat(int gameIndex , String field , int value)
	{
		database.execSQL("update GAMES set "+field+"="+Integer.toString(value)+" where GAME_ID="+Integer.toString(gameIndex));				  
	}

	
	public void incrementGameStat(int gameIndex , String field)
	{		
		// The increment runs inside SQLite in one statement, so no read is needed first.
		database.execSQL("update GAMES set "+field+"="+field+"+1 where GAME_ID="+Integer.toString(gameIndex));				  
	}
    
    /**
     * Result order is {NO_UNDOHINT_WINS, WINNABLE_WINS, TOTALDAYPOINTS} for one exact day; a
     * missing row or any error leaves all three at 0.
     */
    public int[] getDailyStats(int gameIndex, int day, int month, int year)
	{
		int result[]= {0,0,0};
	
		try
		{
			Cursor c;
						    				    			 				   	      	
			String SelectQuery="SELECT NO_UNDOHINT_WINS,WINNABLE_WINS,TOTALDAYPOINTS FROM DAILY where DGAMEINDEX="+Integer.toString(gameIndex)+" and DDAY="+Integer.toString(day)+" and DMONTH="+Integer.toString(month)+" and DYEAR="+Integer.toString(year);
			
			c=database.rawQuery(SelectQuery, null);
			
			if (c.moveToFirst()) 
            {
				result[0]=c.getInt(c.getColumnIndex("NO_UNDOHINT_WINS"));
				result[1]=c.getInt(c.getColumnIndex("WINNABLE_WINS"));
				result[2]=c.getInt(c.getColumnIndex("TOTALDAYPOINTS"));
			}
			
			c.close();						
		}
		catch (Exception ex)
		{
			
		}
		
		return result;
	}
    
	/**
	 * Only an active network whose type name is WIFI or MOBILE and that is connected counts; any
	 * other type, or no active network, gives false.
	 */
	public boolean isOnline()
	{
		boolean isWifiConn = false;
		boolean isMobileConn = false;
		  
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		
		if (activeNetwork != null) {

			if (activeNetwork.getTypeName().equalsIgnoreCase("WIFI"))
			{
				isWifiConn = activeNetwork.isConnected();
			}

			if (activeNetwork.getTypeName().equalsIgnoreCase("MOBILE")) {
				isMobileConn = activeNetwork.isConnected();
			}

		}
		
		return isWifiConn || isMobileConn;
	}
	
	/**
	 * Deleting and reinserting the row returns every counter to its column default of 0, instead
	 * of updating each column.
	 */
	public void resetGameStats(int gameIndex)
	{		
		database.execSQL("delete from GAMES where GAME_ID="+Integer.toString(gameIndex));
		database.execSQL("insert into GAMES(GAME_ID) values ("+Integer.toString(gameIndex)+")");		
	}

    public void showWelcomeDialog()
    {
    			// The welcome text is parsed as HTML; the button dismisses the dialog and then
    			// calls toggleSignIn, which signs in when not yet signed in.
    			showMessageDialog(Html.fromHtml(getString(R.string.welcome)),new DialogInterface.OnClickListener() {
	    		           
	   				@Override
	   				public void onClick(DialogInterface dlg, int which) {
	   					dlg.dismiss();	   					
	   					
	   					toggleSignIn();	   					
	   				}
	    		});	    			

    }
	
    
    @Override
    public void onGameStarted()
    {
    }

    /**
     * Shows the loaded interstitial with a chance of about one in oneIn. It also needs no recorded
     * ad click, a non-null interstitial and a passing a() check. Returns true once a show is
     * scheduled.
     */
    public boolean maybeShowInterstitial(int oneIn)
    {
        boolean result=false;

		if (!adClicked)
			if (cardRenderer.random.nextInt(oneIn)==1)
    		if (interstitialAd!=null)
    		if (interstitialAd.a())
		    {
    			Runnable r = new Runnable() {

    		    	  @Override

    		    	  public void run() {
    		    		  interstitialAd.b();
    		    	  }
    		    	};

    		    	Handler h = new Handler();

    		    	// The show call runs 200 ms later on this thread's Handler, so true only means
    		    	// it was scheduled.
    		    	h.postDelayed(r, 200);

        		result=true;
                                    		                                
        	}
    	
    	return result;
    }
    
    /**
     * Handles only the image picker result. On success it reads the picked image's file path from
     * the MediaStore DATA column and rebuilds backgroundView's bitmap from that file at the view's
     * current size.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
                
        switch (requestCode) { 
        case REQUEST_IMAGE_GET:
        	
            if (resultCode == RESULT_OK)
            {
                Uri uri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(uri,
                		filePathColumn, null, null, null);
                // An empty cursor skips the update, but the cursor is still closed below.
                if (cursor.moveToFirst())
                {
                   	String imagePath;

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = cursor.getString(columnIndex);
                  
                    // The old bitmap is recycled before its reference is dropped, freeing its
                    // pixels at once.
                    if (backgroundView.bitmap!=null)
                    	backgroundView.bitmap.recycle();
                    
                    backgroundView.bitmap=null;
                    
                    // backgroundRect is set to the view's full size first because createCardBitmap
                    // receives it as the target rectangle.
                    cardRenderer.backgroundRect.set(0, 0, backgroundView.getWidth(), backgroundView.getHeight());            
    	            
    	            backgroundView.bitmap=CardRenderer.createCardBitmap(imagePath,cardRenderer.backgroundRect,this,cardRenderer); 
    	            
    	            // When the current card back index equals builtinBackCount, the card back is
    	            // reloaded too, after the new background bitmap exists.
    	            if (CardRenderer.cardBackId==CardRenderer.builtinBackCount)
    	            {
    	            	cardRenderer.loadCardBack();
    	            }
    	            	
    	            backgroundView.invalidate();
    	            // Cleared after use, so a later picker result needs backgroundView set again.
    	            backgroundView = null;
                }
                    cursor.close();
                                    	                      
            }
            
            break;
        }
    }

    public void showExitDialog()
    {
        // The yes callback dismisses the dialog and finishes the activity; the no callback only
        // dismisses.
        showChoiceDialog(getString(R.string.id_exit), 2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();

            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
    }

    public void showRateDialog()
    {
        // The yes path opens the store page for this package only when isInstalledFromStore is
        // true; otherwise both buttons just dismiss.
        showChoiceDialog(getString(R.string.id_likeme), 2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (isInstalledFromStore())
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(i);
                }

            }
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // An open menu popup is dismissed before the base handling. Afterwards each view that is
        // present updates: the board recomputes its size and restarts its timer, and the main
        // background refreshes its display metrics.
        if (findViewById(R.id.game_menu_id)!=null)
        	((GameMenuView)findViewById(R.id.game_menu_id)).dismissPopup();
		
    	super.onConfigurationChanged(newConfig);
    	    	    	
    	if (findViewById(R.id.game_layout_id)!=null)
        {
    		((GameLayout)findViewById(R.id.game_layout_id)).updateScreenSize(true);
    		((GameLayout)findViewById(R.id.game_layout_id)).restartTimer();
        }
    		
    	if (findViewById(R.id.BG_main_id)!=null)
    		((_BackgroundLayout)findViewById(R.id.BG_main_id)).refreshDisplayMetrics();
    	
	}
	
	public void openDatabase()
	{
		// Opens or creates games.db in the app's files directory, then creates GAMES and DAILY if
		// missing and ensures a GAMES row for each index from 0 to gameNames.size()-1.
		database = SQLiteDatabase.openDatabase(getFilesDir().getPath()+"/games.db",null,SQLiteDatabase.CREATE_IF_NECESSARY);
					
		if (database!=null)
		{
			try
			{
				database.execSQL( "CREATE TABLE IF NOT EXISTS GAMES " +
			            "(GAME_ID INT PRIMARY KEY, " +
						 "TOTALGAMES BIGINT DEFAULT 0, "+
			             "RANDOM_STARTED BIGINT DEFAULT 0, "+		             		             
						 "RANDOM_WIN BIGINT DEFAULT 0, "+
			             "RANDOM_BESTTIME BIGINT DEFAULT 0, "+
						 "RANDOM_BESTSCORE BIGINT DEFAULT 0, "+
						 "RANDOM_BESTTOTALSCORE BIGINT DEFAULT 0, "+
			             "WIN_STARTED BIGINT DEFAULT 0, "+		             		             
						 "WIN_WIN BIGINT DEFAULT 0, "+
			             "WIN_BESTTIME BIGINT DEFAULT 0, "+
						 "WIN_BESTSCORE BIGINT DEFAULT 0, "+
						 "WIN_BESTTOTALSCORE BIGINT DEFAULT 0, "+
						 "VEGAS_STARTED BIGINT DEFAULT 0, "+
						 "VEGAS_WIN BIGINT DEFAULT 0, "+
						 "VEGAS_SCORE BIGINT DEFAULT 0 "+
						 ");");
												
			}
			catch (Exception ex)
			{
				
			}
			
			// gameNames must already be loaded: with eight names this tries indexes 0..7. A row
			// that already exists fails the primary key and the error is ignored, so later runs
			// add nothing.
			for (int i=0;i<gameNames.size();i++)
				try
				{
					database.execSQL("insert into GAMES(GAME_ID) values ("+Integer.toString(i)+")");
				}
				catch (Exception ex)
				{
					
				}
			
			try
			{
				// DAILY holds one row per day and game, enforced by the composite key of day,
				// month, year and game index.
				database.execSQL( "CREATE TABLE IF NOT EXISTS DAILY " +
			            "(DDAY INT NOT NULL , " +
						 "DMONTH INT NOT NULL , "+
						 "DYEAR INT NOT NULL , "+
						 "DGAMEINDEX INT NOT NULL , "+		             
			             "WINNABLE_WINS BIGINT DEFAULT 0, "+			         
						 "NO_UNDOHINT_WINS BIGINT DEFAULT 0, "+
						 "TOTALDAYPOINTS BIGINT DEFAULT 0, "+
						 "CONSTRAINT DAILYPK PRIMARY KEY (DDAY,DMONTH,DYEAR,DGAMEINDEX) "+
						 ");");
												
			}
			catch (Exception ex)
			{
				
			}
			
		}
	}	
	
	public void loadGameNames()
	{
		// The eight positions match the indexes loadGame switches on; clearing first keeps a
		// repeat call at eight entries.
		gameNames.clear();
		gameNames.add(getString(R.string.id_game0));
		gameNames.add(getString(R.string.id_game1));
		gameNames.add(getString(R.string.id_game2));
		gameNames.add(getString(R.string.id_game3));
		gameNames.add(getString(R.string.id_game4));
		gameNames.add(getString(R.string.id_game5));
		gameNames.add(getString(R.string.id_game6));
		gameNames.add(getString(R.string.id_game7));
	}
        	
	public void loadGame(int gameIndex,int gameVariant)
	{	
		// The index is saved to game/game_index before any view is built, so onStart restores it
		// on the next start.
		this.gameIndex=gameIndex;
		SharedPreferences prefs=getSharedPreferences("game",Context.MODE_PRIVATE);        	
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.putInt("game_index", this.gameIndex);
		editor.apply();

        // Indexes 0 and 1 share SolitaireGameView with draw counts 1 and 3, and 3, 4 and 5 share
        // SpiderGameView with 1, 2 and 4 suits. Only 0 and 1 take the caller's gameVariant; the
        // rest use 0. An index outside 0..7 is still saved but leaves the content view unchanged.
        switch (gameIndex)
        {
            case 0:
            {            
	    		SolitaireGameView solitaireGameView=new SolitaireGameView(this);
                solitaireGameView.drawCount=1;
                solitaireGameView.gameVariant=gameVariant;
	    		solitaireGameView.gameIndex=gameIndex;
	    		solitaireGameView.gameName=gameNames.get(gameIndex);
	    		
	    		setContentView(solitaireGameView); 
	    		break;
	    	}
	    	case 1:
	    	{	    		
	    		SolitaireGameView solitaireGameView=new SolitaireGameView(this);
                solitaireGameView.gameIndex=gameIndex;
                solitaireGameView.gameVariant=gameVariant;
                solitaireGameView.drawCount=3;
	    		solitaireGameView.gameName=gameNames.get(gameIndex);
	    		
	    		setContentView(solitaireGameView);
                break;
	    	}
	    	case 2:
	    	{
	    		FreecellBoard freecellBoard=new FreecellBoard(this);
	    		freecellBoard.gameIndex=gameIndex;
	    		freecellBoard.gameVariant=0;
	    		
	    		freecellBoard.gameName=gameNames.get(gameIndex);
	    		
	    		setContentView(freecellBoard);
                break;
	    	}
            case 3:
            {
                SpiderGameView spiderGameView=new SpiderGameView(this);
                spiderGameView.gameIndex=gameIndex;
                spiderGameView.suitCount=1;
                spiderGameView.gameVariant=0;
                spiderGameView.gameName=gameNames.get(gameIndex);

                setContentView(spiderGameView);
                break;
            }
            case 4:
            {
                SpiderGameView spiderGameView=new SpiderGameView(this);
                spiderGameView.gameIndex=gameIndex;
                spiderGameView.suitCount=2;
                spiderGameView.gameVariant=0;
                spiderGameView.gameName=gameNames.get(gameIndex);

                setContentView(spiderGameView);
                break;
            }
            case 5:
            {
                SpiderGameView spiderGameView=new SpiderGameView(this);
                spiderGameView.gameIndex=gameIndex;
                spiderGameView.suitCount=4;
                spiderGameView.gameVariant=0;
                spiderGameView.gameName=gameNames.get(gameIndex);
                setContentView(spiderGameView);
                break;
            }
            case 6:
            {
                SolitaireView solitaireBoard=new SolitaireView(this);

                solitaireBoard.gameIndex=gameIndex;
                solitaireBoard.gameVariant=0;
                solitaireBoard.gameName=gameNames.get(gameIndex);

                setContentView(solitaireBoard);
                break;
            }
            case 7:
            {
                FortyThievesView fortyThievesView=new FortyThievesView(this);
                fortyThievesView.gameIndex=gameIndex;
                fortyThievesView.gameVariant=0;
                fortyThievesView.gameName=gameNames.get(gameIndex);

                setContentView(fortyThievesView);
                break;
            }

	    } //switch (gameIndex)	    
	    
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The no-title feature must be requested before any content is set, so this is the first
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setClientType(5);

        super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        SharedPreferences prefs=getSharedPreferences("clickads",Context.MODE_PRIVATE);
 	    
    	// runCount is the number of earlier launches from clickads/runtimecount; the stored value
    	// is incremented at once, so the first launch sees 0.
    	runCount=prefs.getInt("runtimecount", 0);
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	
    	editor.putInt("runtimecount", runCount+1);     	
    	editor.apply();
    	
    	// Names before the database: openDatabase inserts one GAMES row per name.
    	loadGameNames();
        
    	openDatabase();	    		   	  
    	
		initAds();

        soundEffects=new SoundManager(this);
 	    
    	prefs=getSharedPreferences("cards",Context.MODE_PRIVATE);
 	    	        	             	 
    	// The saved cards/orientation value, default 0, is applied through setOrientationMode.
    	setOrientationMode(prefs.getInt("orientation", 0));    	
    	
 	    // cardRenderer must exist before any dialog is shown, because the dialog sizing reads its screen
 	    // dimensions. The delayed welcome and rate dialogs run after this point.
 	    cardRenderer=new CardRenderer(this);
 	    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);	  
    	     
    	setContentView(R.layout.activity_game);

        // runCount 0, the first launch, shows the welcome dialog after 700 ms; runCount 3, the
        // fourth launch, shows the rate dialog after 1000 ms; other launches show neither.
        if (runCount==0)
        {
            Runnable r = new Runnable() {

                @Override

                public void run()
                {
                    showWelcomeDialog();
                }
            };

            Handler h = new Handler();

            h.postDelayed(r, 700);
        }


        if (runCount==3)
        {
            Runnable r = new Runnable() {

                @Override

                public void run()
                {
                    showRateDialog();
                }
            };

            Handler h = new Handler();

            h.postDelayed(r, 1000);
        }

    }

    @Override
    protected void onDestroy() {
       	
       	// Ads are torn down, the SoundManager released and the database closed before the base
       	// call; the stat helpers must not run after this.
       	destroyAds();
       	
        SoundManager.release();
        soundEffects=null;
        database.close();
        
    	super.onDestroy();
    }
    
    @Override


    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // result records whether the key was consumed; only an unconsumed key reaches the base
        // class.
        boolean result=false;

       	// The menu key opens the game menu only while the game accepts input and no overlay is
       	// shown. If one is shown, the key is consumed without any action.
       	if (keyCode==KeyEvent.KEYCODE_MENU)
        {
        	// The menu view must be present and the board must accept input; the overlay check
        	// then decides between consuming the key silently and opening the menu.
        	if (findViewById(R.id.game_menu_id)!=null)
            if (((GameLayout)findViewById(R.id.game_layout_id)).inputEnabled)
            {
            	boolean skipMenu=false;

                if (((GameLayout)findViewById(R.id.game_layout_id)).overlayLayout!=null)
             	   if (((GameLayout)findViewById(R.id.game_layout_id)).overlayLayout.getVisibility()==View.VISIBLE)
             	   {
                        result = true;
                        skipMenu=true;
             	   } 

             	   if (!skipMenu)
             	   {
             		   ((GameMenuView)findViewById(R.id.game_menu_id)).setVisibility(View.VISIBLE);
             		   ((GameMenuView)findViewById(R.id.game_menu_id)).showMenu();                                		                                		  
                       result = true;
             	   }                                        
            }                	                		
        } 
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // While the board accepts input, back acts in a fixed order. A visible overlay is
            // closed first, then an open popup list. Next a move is undone when back-as-undo is on
            // and history exists. Otherwise the main layout replaces the board.
            if (findViewById(R.id.game_layout_id)!=null && ((GameLayout)findViewById(R.id.game_layout_id)).inputEnabled)
            {
        		if (((GameLayout)findViewById(R.id.game_layout_id)).overlayLayout!=null)
        			if (((GameLayout)findViewById(R.id.game_layout_id)).overlayLayout.getVisibility()==View.VISIBLE)
        			{
               			// The banner is hidden from the board before the overlay is removed, and
               			// overlayLayout is nulled so later checks treat the board as having none.
               			hideAd(((GameLayout)findViewById(R.id.game_layout_id)));
               			((GameLayout)findViewById(R.id.game_layout_id)).removeView(((GameLayout)findViewById(R.id.game_layout_id)).overlayLayout);                    			
               			
               			((GameLayout)findViewById(R.id.game_layout_id)).overlayLayout=null;
               			
                        result = true;
               			                   			
               			return result;
        			}                			
        		// An open popup list (a MenuListView child of the board) is closed by the bar that
        		// opened it.
        		for (int i=0;i<((GameLayout)findViewById(R.id.game_layout_id)).getChildCount();i++)
        			if (((GameLayout)findViewById(R.id.game_layout_id)).getChildAt(i) instanceof MenuListView)
        			{
        				((GameLayout)findViewById(R.id.game_layout_id)).menuView.dismissPopup();
        				return true;
        			}
        	   
        		// With back-as-undo value 1 and at least one history entry the key is consumed,
        		// but the undo runs only while noUndoHint is 0.
        		if (((GameLayout)findViewById(R.id.game_layout_id)).getBackAsUndoValue()==1
                        && ((GameLayout)findViewById(R.id.game_layout_id)).historyEntries.size()>0)
                {
                	if (((GameLayout)findViewById(R.id.game_layout_id)).noUndoHint==0)
                		((GameLayout)findViewById(R.id.game_layout_id)).undoMove();


                    result = true;
               }                                     
           		 else
        		 {
        		     // The main layout is inflated again from its resource, replacing the board
        		     // view.
        		     setContentView(R.layout.activity_game);
                     result = true;
        		 }
            }
            else if (findViewById(R.id.BG_main_id)!=null)
            {
                // With no accepting board but the main background shown, back asks to exit. Every
                // other case below consumes it with no action, so back never reaches the base
                // class.
                showExitDialog();
                result = true;
            }
            else
            {
                result = true;
            }
            return result;
        }

       	if (!result)
       		result = super.onKeyDown(keyCode, event);

       	return result;

    }
	    
    @Override
    protected void onPause() {
    	
        // The board timer stops unless the board is in network mode; music is stopped and released
        // and the banner paused, all before the base call.
        if (findViewById(R.id.game_layout_id)!=null)
    		if (!((GameLayout)findViewById(R.id.game_layout_id)).networkMode)
    		((GameLayout)findViewById(R.id.game_layout_id)).stopTimer();    	        
    	    	
    	stopMusic();

    	pauseAds();

    	super.onPause();
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	switch (requestCode) {
	        // 777 is the request code that requestStoragePermission passes; other codes go to the
	        // base class.
	        case 777: {
	            // An empty result array, which a cancelled request can produce, grants nothing.
	            storagePermissionGranted = grantResults.length > 0;
	            
	        	// Any entry that is not PERMISSION_GRANTED (0) clears the flag.
	        	for (int i=0;i<grantResults.length;i++)
	        		if (grantResults[i]!=PackageManager.PERMISSION_GRANTED)
	        			storagePermissionGranted=false;
	        	
	            break;
	        }	        
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
    	}
    }
       	
    @Override
    protected void onResume()
    {
    	// Mirrors onPause: the board timer restarts unless in network mode, then sound state,
    	// banner, music and the tip check follow.
    	super.onResume();
    	    	    	
        if (findViewById(R.id.game_layout_id)!=null)
        	if (!(((GameLayout)findViewById(R.id.game_layout_id)).networkMode))
    		((GameLayout)findViewById(R.id.game_layout_id)).restartTimer();    	
        
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
	    
	    int mode=audioManager.getRingerMode();
	    	    
	    silentMode=false;
	    
	    // Only RINGER_MODE_SILENT sets silentMode; vibrate and normal modes both leave sound on.
	    switch (mode)
	    {
		    case AudioManager.RINGER_MODE_SILENT:
		    	silentMode=true;
		    	break;
	    }	    

    	resumeAds();
    	    	
    	SharedPreferences cookies;    		    
		cookies=getSharedPreferences("cards",Context.MODE_PRIVATE);
		
		// silentMode is set above before playMusic reads it; cards/sounds defaults to 1, so music
		// plays unless turned off.
		playMusic(cookies.getInt("sounds",1));

    	// The tip check runs 300 ms after resume on this thread's Handler.
    	new android.os.Handler().postDelayed(
    		    new Runnable() {
    		        public void run() 
    		        {
    		        	maybeShowTip();
    		        } 
    		    }, 
    		    300);	
		
    }
    
    @Override
    protected void onStart()
    {
        // ConnectOnStart is read and passed to setSignInBarEnabled before the base onStart runs.
        SharedPreferences prefs=getSharedPreferences("game",Context.MODE_PRIVATE);
        gameIndex=prefs.getInt("game_index", 0);

        setSignInBarEnabled(prefs.getBoolean("ConnectOnStart", false));

        super.onStart();
       
    	prefs=getSharedPreferences("opt_dat",Context.MODE_PRIVATE);
 	    
    	// Worked example: a click 5 h 59 min ago gives 5 whole hours, so adClicked is true. A
    	// click 6 h ago gives 6 and false. With no stored click the default 0 gives a huge
    	// difference and false.
    	long lastAdClick=prefs.getLong("adsclicked", 0);    	    	
    	long diff = (new Date()).getTime() - lastAdClick; 
    	
    	// ads stay hidden for six hours after the last ad click
    	adClicked=diff / 1000 / 60 / 60 < 6;
        
    		// All analytics setup is in one try block, so a failure leaves the activity running
    		// without a tracker; the version name stays empty if the package lookup fails.
    		try
	    	{
	    		String packageVersionName="";	    		
	    				    		
	    		try
	    		{
	    			packageVersionName=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
	    		}
	    		catch(PackageManager.NameNotFoundException ex)
	    		{
	    		}
	    		
	    		analytics=GoogleAnalytics.getInstance(this);	    		
	    		if (analytics!=null)
	    		{
	    			analytics.enableAutoActivityReports(getApplication());
	    			analytics.b(30);
	    			analytics.a(false);
	    				        						
	    			// The tracker is built from the global_tracker XML resource and then given the
	    			// package name, a fixed app name and the version name.
	    			tracker = analytics.a(R.xml.global_tracker);
	    					    					
	    			if (tracker!=null)
	    			{
	    				tracker.a(true);
	    				tracker.c(false);
	    				tracker.b(true);
	    				
	    				tracker.a(getPackageName());
	    				
	    				tracker.b("Solitaire");
	    				
	    				tracker.c(packageVersionName);
	    				
	    	    		tracker.a(new f.d().a());
	    	            
	    			}
	    			
	    			analytics.a(this);	
	    		}    		
	    	} 
	    	catch (Exception ex) 
	    	{
	    	}
    	
    }
    
    @Override
    protected void onStop() {
        
		// Calls c(this) on analytics only when onStart obtained an instance.
		if (analytics!=null) 
			analytics.c(this);	
    	
    	super.onStop();
    }

    /**
     * Launch count before this run, set in onCreate; 0 on the first launch.
     */
    public int runCount=0;
    
    /**
     * Shows the click tip on the main background at most once per 300 hours. The first showing
     * needs more than four launches and records the time. After that it shows whenever more than
     * 300 hours, 12.5 days, have passed since the recorded time.
     */
    public void maybeShowTip()
    {
    	SharedPreferences cookies=getSharedPreferences("clickads",Context.MODE_PRIVATE);
		    	
		Boolean showTip=false;
		
		if (cookies.getLong("showtip", 0)>0)
		{
	    	long lastDate = cookies.getLong("showtip", 0);    	    	
	    	long diff = (new Date()).getTime() - lastDate; 
	    		    	
	    	// Whole hours since the last tip: 301 hours shows it again, 300 does not.
	    	showTip=diff / 1000 / 60 / 60 > 300;	    	
		}
		else
		{
			// runtimecount is incremented in onCreate before this runs, so the fifth launch, with
			// a stored count of 5, is the first to pass.
			if (cookies.getInt("runtimecount", 0)>4)
			{
				showTip=true;				
				SharedPreferences.Editor editor = cookies.edit();
            	editor.putLong("showtip", (new Date()).getTime());            	
            	editor.apply();
			}			
		}
    	
    	if (showTip)
    	{
    		// The time is stored before the view check, so the 300-hour wait restarts even when no
    		// main background is on screen to show the tip.
    		SharedPreferences.Editor editor = cookies.edit();
        	editor.putLong("showtip", (new Date()).getTime());            	
        	editor.apply();
        	
        	if (findViewById(R.id.BG_main_id)!=null)
 			   ((_BackgroundLayout)findViewById(R.id.BG_main_id)).showMessage(getString(R.string.id_clickadd));
    	}
    	
    }

    public void toggleSignIn()
    {
        // Signing out updates the button and clears ConnectOnStart at once; the sign-in branch
        // only calls signIn, and the label and flag for that case are set in onSignInSucceeded.
        if (isSignedIn())
        {
            signOut();

            if (findViewById(R.id.gsign_id)!=null)
                ((OutlinedButton)findViewById(R.id.gsign_id)).setText(getString(R.string.id_signin));

            SharedPreferences prefs=getSharedPreferences("game",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ConnectOnStart", false);
            editor.apply();
        }
        else
        {
            signIn();
        }
    }
        
    public Boolean requestStoragePermission()
    {
    	storagePermissionGranted=false;
    	
    	// Below API 23 permissions are granted at install, so the method returns true at once.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
    	{
    		storagePermissionGranted=true;
    	} 
    	else 
    	{
    		int writePermission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    		int readPermission = this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);

	    	List<String> permissions = new ArrayList<String>();
	
	    	if (readPermission != PackageManager.PERMISSION_GRANTED) {
	    		permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	    	}
	    	
	    	if (writePermission != PackageManager.PERMISSION_GRANTED) {
	    		permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);    	
	    	}
	    	
	    	// Returns true only when read and write are already held; otherwise it requests the
	    	// missing ones with code 777 and returns false, leaving onRequestPermissionsResult to
	    	// set the flag later.
	    	if (!permissions.isEmpty()) {
	    	    this.requestPermissions(permissions.toArray(new String[permissions.size()] ), 777);
	    	}
	    	else
	    		storagePermissionGranted=true;
    	}
    	
    	return storagePermissionGranted;
    }

	public boolean isInstalledFromStore()
	{
		boolean result=true;

		try
		{
		// The installer package name is compared with one fixed package; a null installer gives
		// false, and an exception from the lookup leaves the default true.
		String installer = getPackageManager().getInstallerPackageName(getPackageName());
		
		result= "com.android.vending".equals(installer);	
		}
		catch (Exception ex)
		{
			
		}
		
		return result;
	}

}
