/*
 * Runs the app's main screen: a two-page ViewPager (feed at index 0, discussion list at index 1)
 * and a slide-in menu. The menu is shown by hiding the real feed layout behind an animated bitmap
 * snapshot of it. Lifecycle callbacks forward to the Segment Analytics client, load banner and
 * interstitial ads, and start background threads that register the device with GCM and identify
 * the user once an email is known. Numbered messages arriving through handleMessage drive the load
 * flags and error dialogs. Key and touch dispatch are intercepted so that Back and horizontal
 * swipes open or close the menu before normal handling.
 */
package com.melmevel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melmevel.SeldatroApplication;
import com.melmevel.GCMServerUtilities;
import com.melmevel.MainPagerAdapter;
import com.melmevel.R;
import com.melmevel.ServiceManager;
import com.melmevel.api.SeldatroApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.ActionBarFragment;
import com.melmevel.fragments.PagerMainFeedFragment;
import com.melmevel.threading.ThreadPoolManager;
import com.melmevel.utils.FeatureUtils;
import com.melmevel.utils.MainMenuUtils;
import com.melmevel.utils.MenuCloseAnimation;
import com.melmevel.utils.MenuOpenAnimation;
import com.melmevel.utils.UserAccount;
import com.melmevel.widget.HappyCardDialog;
import com.facebook.Settings;
import com.google.ads.conversiontracking.GoogleConversionPing;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import io.segment.android.Analytics;
import io.segment.android.models.Traits;

import java.util.ArrayList;

import org.json.JSONObject;

public class CategoryActivity extends SherlockFragmentActivity implements ServiceManager.MessageReceiver
{
	private static final String TAG = "CategoryActivity";
	
	/**
	 * Posted by the pool task in initHappyCard, so that the dialog's execute() runs on the UI
	 * thread through mHandler.
	 */
	private static final int HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE = 0;
	
	final public static int ACTIVITY_CHOOSE_CONTENTVIEW = 2;

	final public static int ERROR_TYPE_GENERAL = 0;
	final public static int ERROR_TYPE_INTERNET = 1;
	final public static int ERROR_TYPE_FATAL = 2;
	final public static boolean DEFAULT_DISPLAY_FULL_ERROR = false;
	
	private static final int TOP_MARGIN_DOWN = 125;
	private static final int TOP_MARGIN_UP = 0; 
	
	public final static int DISPLAY_MODE_HANDSET = 0;
	public final static int DISPLAY_MODE_TABLET_LANDSCAPE = 1;
	/**
	 * Chosen in onCreate from R.bool.screen_xlarge; tablet mode locks the activity to landscape.
	 */
	private int currentDisplayMode;
	/*
	 * 2: landscape
	 * 1: portrait
	 * others: not set
	 */
	public static int screenOrientation = -1;
	/**
	 * Set by message 16 through loadBegun and cleared by fullLoadComplete, which does nothing
	 * unless this is true.
	 */
	private boolean loadInProgress;
	boolean fullLoadInProgress;
	/**
	 * Limits the internet-error dialog to the first internet error, while every such error is
	 * still logged.
	 */
	private boolean errorDuringThisLoad;
	/**
	 * Read by closeErrorDialog: once a fatal error has been reported, confirming any error dialog
	 * ends the process.
	 */
	private boolean errorWasFatal;
	private long lastLoadTime;
	private SharedPreferences settings;
	/**
	 * Set in onCreate and returned by getInstance so other classes can reach the latest created
	 * activity.
	 */
	private static CategoryActivity activityInstance;
	
	private ImageView feedImage;
	private RelativeLayout feedLayout;
	private LinearLayout menuLayout;

	/**
	 * Pixel size of the display, refreshed in onCreate and onResume by setScreenSize.
	 */
	public static int screenHeight, screenWidth;
	
	private DatabaseHandler database;
	
	private MainPagerAdapter mainPagerAdapter;
    ViewPager viewPager;

    /**
     * Holds the application context rather than the activity, so this static field does not pin
     * the activity itself.
     */
    private static Context context;
    /**
     * Created either on a pool thread by initHappyCard or on demand in onBackPressed.
     */
    private HappyCardDialog happyCard;
	  
    /**
     * Non-null while an error dialog is up; showErrorDialog ignores new errors until
     * closeErrorDialog clears it, so dialogs never stack.
     */
    private Dialog errorDialog;
    
	/**
	 * Created during construction on the UI thread, so it runs posted messages on the main looper
	 * even when they are sent from worker threads.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE:
					if (happyCard != null)
						happyCard.execute();
					break;
			}
		}
	};
	
    /**
     * Intercepts Back before onBackPressed. On page 0 with the menu open, both key down and key up
     * are consumed. On page 1, Back returns to page 0. Other keys, and Back on page 0 with the
     * menu hidden, go to super, which in turn reaches onBackPressed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) 
    {
		int keyCode = event.getKeyCode();

		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// Looked up again on each key event and stored back into the field.
			viewPager = (ViewPager) this.findViewById(R.id.mainPager);
			if (viewPager != null)
			{
				switch(viewPager.getCurrentItem())
				{
				case 0:
					if(isMenuDisplay())
					{
						// Key down and key up both arrive here; the menu closes once, on key up.
						if (event.getAction() == KeyEvent.ACTION_UP)
							displayMenuToggle();
						return true;
					}
					break;
				case 1: //Back press in Feed Discussion will focus on first tab of main pager at index 0
					viewPager.setCurrentItem(0, true);
					return true;
				}
			}

		}
		return super.dispatchKeyEvent(event);
	}
    
	/**
	 * Receiver callback for numbered messages. Code 7 carries a Bundle with "type", "message" and
	 * "error" keys. Code 26 sets its flag and then leaves through the default branch. Unknown
	 * codes are ignored.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 6:
				Log.d(TAG, "Got message category loaded");
				fullLoadComplete();
				break;
			case 7:
				Bundle b = msg.getData();
	
				int errorType = b.getInt("type");
				String message = b.getString("message");
				String exMessage = b.getString("error");
				errorOccured(errorType, message, exMessage);
				break;
			case 16:
				loadBegun();
				break;
			case 26:
				fullLoadInProgress = true;
			default:
				break;
		}
	}

    /**
     * Builds the dialog off the UI thread through the pool, then posts a message so that execute()
     * runs on the main thread once construction has finished.
     */
    private void initHappyCard()
    {
    	ThreadPoolManager.startTask(new Runnable() 
    	{
    		@Override
    		public void run() 
    		{
    			happyCard = new HappyCardDialog(CategoryActivity.this);
    			happyCard.setLayout(R.layout.dialog_happy_card);
    			happyCard.setCloseButton();
    			
    			Message msg = mHandler.obtainMessage(HANDLER_MSG_TYPE_HAPPY_CARD_CREATION_COMPLETE, null);
    			mHandler.sendMessage(msg);
    		}
    	}, 3);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Order matters here: menuLayout must be found before setupMenuAction, and settings must
		// exist before loadSettings reads it.
		super.onCreate(savedInstanceState);
		activityInstance = this;
		context = getApplicationContext();
		
		setContentView(R.layout.pager_main);
		
		feedImage = (ImageView) findViewById(R.id.feedImage);
		feedImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMenuToggle();
				
			}
		});
		
		feedLayout = (RelativeLayout) findViewById(R.id.pager_main_feed);
		menuLayout = (LinearLayout) findViewById(R.id.pager_main_menu);
		
		 // Initialize the ViewPager and set an adapter
        viewPager = (ViewPager) findViewById(R.id.mainPager);
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(mainPagerAdapter);
        viewPager.setCurrentItem(0);
        // Selecting a page destroys the other page's action-bar fragment and records a view event.
        // Page 0 clears discussion_actionbar and page 1 clears feed_actionbar.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			@Override
		    public void onPageSelected(int position) 
			{
				Log.d(TAG, "Page changed to:"+position);
				switch(position)
				{
	            case 0:
	            	ActionBarFragment abDiscussion = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.discussion_actionbar);
				    abDiscussion.destroy();
				    
				    SeldatroApi.track("Viewed feed");
	                break;
	            case 1:
	            	ActionBarFragment abFeed = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
				    abFeed.destroy();
				    
				    SeldatroApi.track("Viewed discussion list");
	                break;
	            }
		    }
			
			@Override
		    public void onPageScrollStateChanged(int state) 
			{
		    }
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
	
		    }
		});
		
        loadInProgress = false;
		lastLoadTime = 0;
		
		settings = getSharedPreferences(getString(R.string.preference_file_name), MODE_PRIVATE);
		loadSettings();
		
		database = SeldatroApplication.getApplication(this).getDatabaseHandler();
		// Seeds the category table from XML the first time, while the database reports that it is
		// not created yet.
		if(!database.isCreated())
			database.addCategoriesFromXml();
		if(getResources().getBoolean(R.bool.screen_xlarge))
			currentDisplayMode=DISPLAY_MODE_TABLET_LANDSCAPE;
		else
			currentDisplayMode=DISPLAY_MODE_HANDSET;
		
		
		Log.d(TAG, "SETTING SCREEN ORIENTATION " + CategoryActivity.screenOrientation + " 1");
		// Handsets honour a pending orientation request once. For example, if another screen left
		// screenOrientation at ORIENTATION_LANDSCAPE, this locks landscape and resets the field to
		// -1, so the next creation is unspecified again.
		if ( currentDisplayMode == DISPLAY_MODE_TABLET_LANDSCAPE )
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
		{
			
			if ( CategoryActivity.screenOrientation == Configuration.ORIENTATION_LANDSCAPE )
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				CategoryActivity.screenOrientation = -1;
			} else if ( CategoryActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT ) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				CategoryActivity.screenOrientation = -1;
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}	
		setScreenSize();
		
		setupMenuAction();
		
		setActionBar();
		
		
        // Each Analytics call in the lifecycle is wrapped, so that a failure there only prints a
        // stack trace and the activity carries on.
        try
        {
	        Analytics.onCreate(this);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    	// Analytics for Viewing main Page
        SeldatroApi.track("Viewed feed");
        
        // Tracks conversions after a person sees an ad
        GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
        
        // Loaded here but only shown from onResume, after the resume count passes 2.
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getResources().getString(R.string.admob_interstitial_id));
        
        // Create ad request.
        AdRequest interstitialAdRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(interstitialAdRequest);
      
        AdView adView = (AdView) findViewById(R.id.adView);
        adView.setVisibility(View.VISIBLE);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	
	/**
	 * When no email is stored, this only asks UserAccount to look up the Google account. The local
	 * email stays null, so GCM registration and identification wait for a later call, such as the
	 * next onStart.
	 */
	public void runUserEmailRelatedTasks()
	{
		//check if user google account exists
		String email = UserAccount.getInstance().getUserEmail();
		
		if (email == null)
		{
			//Check again here for user's account
			UserAccount.getInstance().getUserGoogleAccount(CategoryActivity.this);
		}
		
		if (email != null) 
		{
			new GCMRegisterTask(CategoryActivity.this).run();
			String signupDate = UserAccount.getUserSignupDate();	//Gather this earlier because the thread may not run until later
			
			new IdentifyAnalyticsTask(email, signupDate).run();
		}
	}
	  
    /**
     * Prepares the happy card on each start when that feature is enabled, then runs the
     * email-dependent tasks.
     */
    @Override
    public void onStart() {
        super.onStart();
      
        try
        {
	        Analytics.activityStart(this);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        
        if(FeatureUtils.checkHappyCardOpen(this))
        	initHappyCard();
        
        runUserEmailRelatedTasks();
    }
    
    @Override
    protected void onPause() {
    	try
        {
	        Analytics.activityPause(this);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    	super.onPause();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        try
        {
	        Analytics.activityStop(this);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    
	/**
	 * Hides the ActionBarSherlock bar; the layout supplies its own action-bar fragments
	 * (feed_actionbar, discussion_actionbar).
	 */
	public void setActionBar()
	{
		ActionBar actionBar  = getSupportActionBar();
		actionBar.hide();
	}
	

	/**
	 * Any configuration change delivered here requests portrait, including on tablets that
	 * onCreate locked to landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
     }
	
	@SuppressLint("NewApi")
	private void setScreenSize()
	{
		DisplayMetrics size = getResources().getDisplayMetrics(); 
		screenWidth = size.widthPixels;
		screenHeight = size.heightPixels;
	}
	
	/**
	 * Shows a single non-cancelable dialog whose only button calls closeErrorDialog. If show()
	 * throws, for example when the window is gone, the field is reset so a later error can try
	 * again.
	 */
	void showErrorDialog(String error)
	{
		if(errorDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(error);
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   closeErrorDialog();
			           }
			       });
			errorDialog = builder.create();
			try
			{
				errorDialog.show();
			}
			catch(Exception e)
			{
				errorDialog = null;
			}
				
		}
	}

	void closeErrorDialog()
	{
		// Clearing the field re-enables showErrorDialog; a fatal error exits the process with
		// status 1 instead of returning.
		errorDialog = null;
		if(errorWasFatal)
			System.exit(1);
	}
	
	/**
	 * Nulls become the text "null" so that dialog and log strings are always built. With the
	 * "displayFullError" preference on, the raw error is shown for every type, and a fatal type
	 * still sets errorWasFatal. Otherwise each type gets its own text. For example, two internet
	 * errors in a row produce one dialog but two pairs of log lines.
	 */
	void errorOccured(int type, String msg, String error)
	{
		if(msg == null)
			msg = "null";
		if(error == null)
			error = "null";
		if(type == ERROR_TYPE_FATAL)
			errorWasFatal = true;
		if(settings.getBoolean("displayFullError", DEFAULT_DISPLAY_FULL_ERROR))
		{
			showErrorDialog("Error: " + error);
		}
		else if(type == ERROR_TYPE_FATAL)
		{
			showErrorDialog("Fatal error:\n" + msg + "\nPlease try resetting the app.");
			Log.e("Seldatro SNSD", "Fatal error: " + msg);
			Log.e("Seldatro SNSD", error);
		}
		else if(type == ERROR_TYPE_GENERAL)
		{
			showErrorDialog("Error:\n" + msg);
			Log.e("Seldatro SNSD", "Error: " + msg);
			Log.e("Seldatro SNSD", error);
		}
		else if(type == ERROR_TYPE_INTERNET)
		{
			if(!errorDuringThisLoad)
			{
				errorDuringThisLoad = true;
				showErrorDialog("Please check your internet connection.");
			}
			Log.e("Seldatro SNSD", "Error: " + msg);
			Log.e("Seldatro SNSD", error);
		}
	}
	
	
	/**
	 * Restores the last load timestamp from preferences, defaulting to 0 when none is stored.
	 */
	void loadSettings()
	{
		if(settings != null)
		{
			setLastLoadTime(settings.getLong("lastLoadTime", 0));
		}
	}
	
	void loadBegun()
	{
		loadInProgress = true;
	}
	
	/**
	 * Ignored unless loadBegun ran first. It clears both load flags and re-reads lastLoadTime from
	 * preferences, where it is expected to have been written elsewhere.
	 */
	void fullLoadComplete()
	{
		if(loadInProgress)
		{
			loadInProgress = false;
			fullLoadInProgress = false;
			setLastLoadTime(settings.getLong("lastLoadTime", 0));
		}
	}
		
	/**
	 * Reflectively looks for a class named after MainMenuUtils plus "Extended" (for example
	 * com.melmevel.utils.MainMenuUtilsExtended), falling back to MainMenuUtils itself.
	 * setupMenuAction casts the result, so such a class must extend MainMenuUtils and have an
	 * accessible no-argument constructor.
	 */
	private Class getMainMenuUtilsClass()
	{
		Class c;
		
		String extClassName = MainMenuUtils.class.getName() + "Extended";
		
		try 
		{
			c = Class.forName(extClassName);
		} 
		catch (ClassNotFoundException e) 
		{
			c = MainMenuUtils.class;
		}
		
		return c;
	}
	
	void setLastLoadTime(long time)
	{
		lastLoadTime = time;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();

		try
        {
	        Analytics.activityResume(this);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
		setLastLoadTime(lastLoadTime);
		setScreenSize();   
		
		// Reports the app install to the Facebook SDK in the background, using the fb_app_id
		// string.
		Settings.publishInstallAsync(this, getString(R.string.fb_app_id));

		// Counts resumes. The first resume after onCreate makes 1, so the interstitial appears
		// from the third resume onward, and only if its ad has finished loading.
		onResumeCount ++;
		if(interstitial.isLoaded() && onResumeCount > 2)
		{
		    interstitial.show();
		}
	}
	
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	/** Return whether a database has been created yet. */
	public boolean isDatabaseCreated()
	{
		return database.isCreated();
	}
	
	/**
	 * Assumes adapter item 0 is the PagerMainFeedFragment.
	 */
	public String getFeedFilter() {
		PagerMainFeedFragment fragment = (PagerMainFeedFragment)mainPagerAdapter.getItem(0);
		return fragment.getFeedFilter();
	}
	

	/**
	 * If the activity was opened with a "contentType" extra, Back simply finishes it. Otherwise
	 * Back first closes the menu, then lets the feed action bar handle it through destroy(). Only
	 * when destroy() returns false does Back leave, either through the goodbye dialog or by
	 * finishing.
	 */
	@Override
	public void onBackPressed() {
		try
		{
			String type = getIntent().getStringExtra("contentType");
			/**
			 * type==null when user open the app as launcher
			 */
			if(type!=null)
			{
				finish();
				return;
			}
		}
		catch(Exception e)
		{
			
		}
		
		if(isMenuDisplay())
		{
			displayMenuToggle();
		}
		else
		{
			ActionBarFragment abFeed = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
			boolean isDestroy = abFeed.destroy();
			if(!isDestroy)
			{
				if(FeatureUtils.checkHappyCardOpen(this))
				{
					if(happyCard == null)
						happyCard = new HappyCardDialog(this);
					happyCard.executeBye();
				}
				else
				{
				    this.finish();
					System.gc();
				}
			}
		}	
	}
	
	public void setMainPagerCurrentItem(int index)
	{
		viewPager.setCurrentItem(index, true);
	}
	
	/**
	 * Refreshes the favourites label before toggling, as the menu_favorites text followed by the
	 * count, e.g. " (3)" for three favourites of any type.
	 */
	public void toggleMainMenu()
	{
		// Update the favourites
		TextView favouritesTextView = (TextView)findViewById(R.id.menu_favorites_text);
        favouritesTextView.setText(getResources().getString(R.string.menu_favorites) + " (" + String.valueOf(database.countFavoritesByType(null)) + ")");
		
		displayMenuToggle();
	}
	
	public void initUnviewBoard(int count){
		// Each of these forwarders does nothing while the feed action-bar fragment is not
		// attached.
		ActionBarFragment abFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
		if(abFragment != null)
			abFragment.initUnviewBoard(count);
	}
	public void updateUnviewBoard(int updateCnt){
		ActionBarFragment abFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
		if(abFragment != null)
			abFragment.updateUnviewBoard(updateCnt);
	}
	
	public void updateOptionFilterSelected(int idx){
		ActionBarFragment abFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.feed_actionbar);
		if(abFragment != null)
			abFragment.updateOptionFilterSelected(idx);
	}
	
	/**
	 * Returns the instance stored by the last onCreate, or null before any has run.
	 */
	public static CategoryActivity getInstance() {
		return activityInstance;
	}

	private boolean isMenuDisplay()
	{
		return menuLayout.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Opening draws the feed into a bitmap, shows it in feedImage, hides the real feed and
	 * animates both views; tapping that image closes the menu again. When closing, the views only
	 * swap back in the feed animation's onAnimationEnd. Because that animation is attached with
	 * setAnimation, it runs when feedImage next draws.
	 */
	public void displayMenuToggle()
	{	
		if (menuLayout.getVisibility() == View.VISIBLE) {
			// Menu is shown: animate it closed and bring the feed back
			MenuCloseAnimation animationMenu = new MenuCloseAnimation(true);
			MenuCloseAnimation animationFeed = new MenuCloseAnimation(false);
			animationFeed.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					feedImage.setVisibility(View.GONE);
					menuLayout.setVisibility(View.GONE);
					feedLayout.setVisibility(View.VISIBLE);
					
				}
			});
			menuLayout.startAnimation(animationMenu);
			feedImage.setAnimation(animationFeed);
			Log.d(TAG, "menu closed");
		} else {
			// Menu is hidden: slide a snapshot of the feed aside and show the menu
			MenuOpenAnimation animationFeed = new MenuOpenAnimation(false);
			MenuOpenAnimation animationMenu = new MenuOpenAnimation(true);
			
			Bitmap bitmap = createFeedBitmap(feedLayout);
			feedImage.setImageBitmap(bitmap);
			feedImage.setVisibility(View.VISIBLE);
			feedImage.startAnimation(animationFeed);
			
			feedLayout.setVisibility(View.GONE);
			menuLayout.startAnimation(animationMenu);
			menuLayout.setVisibility(View.VISIBLE);
			Log.d(TAG, "menu shown");
		}
	}
	
	/**
	 * If reflection fails, the stack trace is printed and the menu is left without actions.
	 */
	private void setupMenuAction() {
		try {
			MainMenuUtils util = (MainMenuUtils) getMainMenuUtilsClass().newInstance();
			util.setupMenuActions(this, menuLayout);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	
	private static InterstitialAd interstitial;
	private int onResumeCount=0;	//When permanently at 1, we will never see ads
	
	/**
	 * Touch coordinates from the latest ACTION_DOWN and ACTION_UP, used to classify swipes.
	 */
	private float downX, downY, upX, upY;
	final int SWIPE_MIN_DISTANCE = 100;

	/**
	 * The view must already be laid out; a zero width or height makes Bitmap.createBitmap throw
	 * IllegalArgumentException.
	 */
	public static Bitmap createFeedBitmap(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Every registered listener sees every touch event before swipe detection, and their return
	 * values are ignored.
	 */
	private ArrayList<MyOnTouchListener> onTouchListeners = new ArrayList<MyOnTouchListener>();
	
	public interface MyOnTouchListener {
		boolean onTouch(MotionEvent ev);
	}

	/**
	 * A swipe is judged on ACTION_UP from the offset since ACTION_DOWN. For down (100,500) and up
	 * (300,540), deltaX is 200 and deltaY is 40. The distance is about 203.96 and the angle is
	 * asin(0.196), about 11 degrees. So it counts as horizontal, and on page 0 with the menu
	 * hidden it opens the menu. A tap gives distance 0, so the angle becomes NaN and rounds to 0,
	 * but both distance checks then fail. Any exception returns false.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		try {
			for (MyOnTouchListener listener : onTouchListeners) {
				listener.onTouch(ev);
			}
			
			 	// News-app builds skip swipe detection entirely and dispatch normally.
			 	if(FeatureUtils.isNewsApp(this)) //Currently only in News App
				{
					return super.dispatchTouchEvent(ev);
				}	 	
		 			
		        // Detect horizontal swipes to open or close the menu
		        int action = ev.getAction();
		        float x = ev.getX();
		        float y = ev.getY();
		        switch (action) {
		        case MotionEvent.ACTION_DOWN:
		            downX = x;
		            downY = y;
		          break;
		        case MotionEvent.ACTION_UP:
		            upX = x;
		            upY = y;
		            float deltaX = upX - downX;
		            float deltaY = upY - downY;
		            double distance = Math.sqrt((Math.abs(deltaX) * Math.abs(deltaX)) + (Math.abs(deltaY) * Math.abs(deltaY)));
		            int degree = Math.round((float) (Math.asin(Math.abs(deltaY)/distance) / Math.PI * 180));
		            Log.d("Menu Drawer", "deltaX=" + deltaX + " deltaY=" + deltaY + " degree=" + degree);
		            if (Math.abs(deltaX) > SWIPE_MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY) && degree <= 30) 
		            {
		            	if (viewPager.getCurrentItem() == 0)
						{
							if (deltaX > 0 && !isMenuDisplay())
							{
								Log.d("Menu Drawer", "open menu");
								toggleMainMenu();
								return true;
							} 
							else if (deltaX < 0 && isMenuDisplay())
							{
								Log.d("Menu Drawer", "close menu");
								toggleMainMenu();
								return true;
							}
						}
		            } 
		            else if (Math.abs(deltaY) > SWIPE_MIN_DISTANCE && Math.abs(deltaX) < Math.abs(deltaY) && degree > 30) 
		            {
		                if (deltaY > 0) {
		                	Log.d("Menu Drawer", "flip down");
		                } 
		                else if (deltaY < 0) 
		                {
		                	Log.d("Menu Drawer", "flip up");
		                }
		            }
		        break;
		        }

			return super.dispatchTouchEvent(ev);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
}
	
	 // We can register the listeners in the activity onCreate
    public void registerMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        onTouchListeners.add(myOnTouchListener);
    }

    public void unregisterMyOnTouchListener(MyOnTouchListener myOnTouchListener) {
        onTouchListeners.remove(myOnTouchListener);
    }  
    
	/**
	 * Registers for push messages on a new background-priority thread; the constructor only stores
	 * the context.
	 */
	class GCMRegisterTask
	{
		Context context;
		
		public GCMRegisterTask(Context context) 
		{
			this.context = context;
		}
		
 	   	public void run()
 	   	{
 	   		new Thread(new Runnable() 
 	   		{
 	   			public void run() 
 	   			{
 	   				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
 	   				try
 	   				{
 	   					// checkDevice throws UnsupportedOperationException when the device cannot
 	   					// use GCM, which ends the thread quietly.
 	   					GCMRegistrar.checkDevice(context);
 	   				}
 	   				catch(UnsupportedOperationException e)
 	   				{
 	   					Log.w(TAG, "GCM is not supported on this device", e);
 	   					return;
 	   				}
 	   		        GCMRegistrar.checkManifest(context);
 	   		        final String regId = GCMRegistrar.getRegistrationId(context);
 	   		      
              	   	Log.d(TAG, "GCM checking if device already registered");
	           	    // An empty registration id means the device has never registered, so
	           	    // registration is started. Otherwise the existing id is sent to the app's
	           	    // server through GCMServerUtilities.
	           	    if (regId.equals("")) 
	              	{
	           	        // Not registered yet, register with GCM
	              	    GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
	              	 
	              	} 
	              	else 
	              	{
	              	    // Device is already registered on GCM, check server.
	              	    GCMServerUtilities.register(context, regId);
	              	    Log.v(TAG, "GCM already registered, check register with server, regId="+regId);
	              	}
 	   			}
 	   		}
 	   		).start();	
 	   	}   	   
 	 }
    
    
	/**
	 * Creates the user on the app's API on its own background thread. Both values are captured on
	 * the caller's thread before the thread starts.
	 */
	class IdentifyAnalyticsTask
	{
		String email;
		String signupDate;
		Runnable runnable;
		
		public IdentifyAnalyticsTask(String email, String signupDate) 
		{
			this.email = email;
			this.signupDate = signupDate;
		}
		
 	   	public void run()
 	   	{
 	   		new Thread(new Runnable() 
 	   		{
 	   			public void run() 
 	   			{
 	   				try
 	   				{
 	   					Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
 	   					SeldatroApi seldatroApi = new SeldatroApi();
 	   					// To use - we want to use a full identify - so email and signup date            
 	   					String param = "created=" + signupDate;							
							
 	   					// Expects a response of the form {"user":{"id":...}}. A network or JSON
 	   					// failure is printed and identification is skipped.
 	   					JSONObject userPostOuterObj = seldatroApi.postUser(param);
 	   					JSONObject userPostObj = userPostOuterObj.getJSONObject("user");
 	   					String userId = userPostObj.getString("id");
					
 	   					// Links the server's user id to the email and signup date as Segment
 	   					// traits.
 	   					Analytics.identify(userId, new Traits("email", email, "created", signupDate));
 	   				}
 	   				catch(Exception e)
 	   				{
 	   					e.printStackTrace();
 	   				}
 	   			}	
 	   		}).start();
 	   		
 	   	}   	   
 	 }
	
}
