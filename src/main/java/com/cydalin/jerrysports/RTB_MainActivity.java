/*
 * Runs the main screen of an animation app in which taps on sport buttons or on regions of two
 * on-screen figures play a frame-by-frame animation with a sound, while a blink loop and an audio
 * recorder fill the time between animations. Every animation goes through playAnimation, which
 * claims the shared state with the synchronized testAndSetState, starts a sound and launches an
 * animationThread that posts one frame every 80 ms to the UI thread. On the last frame the state
 * returns to DEFAULT, a recorderThread starts the recorder, and afterBlink is scheduled 3 s later
 * to blink again. listen and talk swap the picture and play recorded speech. pause, called from
 * onPause or when the more-apps panel opens, stops everything and parks the state in INTERRUPTED
 * until onResume or the back key turns it back into DEFAULT.
 */
package com.cydalin.jerrysports;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.parse.Parse;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.io.File;

/**
 * Holds all UI, sound and thread state for the screen; worker threads change views only through
 * runOnUiThread, and the state and whistlersTurn fields are volatile because several threads read
 * them.
 */
public class RTB_MainActivity extends FragmentActivity{

	/**
	 * Display size in pixels, read once in onCreate.
	 */
	private float screenWidth;
	private float screenHeight;
	/**
	 * Pixels per unit of a 320-by-240 reference grid in which the layout and touch-region
	 * constants are expressed; on a 1280x720 display leftX is 4 and topY is 3.
	 */
	private float topY;
	private float leftX;
	
	//Handler used to change the screen after blinking
	private Handler handler;
	
	//The background AN imageView
	private ImageView canvas;
	
	//An animation frame object
	private AnimationDrawable frameAnimation;
	
	/*
	 * state = LISTEN when animation is for listning
	 * state = TALK when animation is for talk
	 */
	private volatile State state=State.DEFAULT;
	
	private enum FrameState {BLINK_HOLE,BLINK_DARK,NONE};
	private FrameState animationState=FrameState.NONE;
	/**
	 * playAnimation moves state to RUNNING for sport and touch sounds or to BLINK for the blink
	 * sound, the last animation frame or the end of speech returns it to DEFAULT, pause forces
	 * INTERRUPTED, and onResume or closing the more-apps panel moves INTERRUPTED back to DEFAULT.
	 */
	public static enum State {DEFAULT,TALK,LISTEN,RUNNING,BLINK,INTERRUPTED};
	
	/**
	 * Set by recorderThread from its own worker thread.
	 */
	private AudioRecorder recorder;
	
	private Resources resource;
	
	//Media player used to run any sounds
	private MediaPlayer mediaPlayer;
	
	/**
	 * Null means no thread is tracked; a new recorderThread is started only when rThread is null,
	 * so clearing it in pause or stopFrameAnimation(true) is what allows the next one.
	 */
	private recorderThread rThread;
	private animationThread aThread;
	
	//If its whistlers turn
	private volatile boolean whistlersTurn=false;
	
	//ad view
	private AdView adview;

	//m_and_a contain the more apps layout
	private HorizontalScrollView moreAppsDialog;
	
	//this view is just the dialog background
	private View dialogView;
	
	/**
	 * Cleared by onActivityResult so that coming back from the info or audio screen skips the
	 * resume dialog once; onResume sets it back to true.
	 */
	private boolean showDialog=true;
	
	/**
	 * Frame counts passed to playAnimation: the animation thread shows frames name+1 to name+count
	 * for 80 ms each, then the default frame, so BLINK_EYE gives 13 frames plus one, about 1.1 s.
	 */
	public static final int BLINK_EYE=13;
	/**
	 * Touch regions in grid units: W_ and S_ are the horizontal bands of the two figures, EYE_ and
	 * TUMY_ the vertical bands, and onTouchEvent multiplies them by leftX and topY.
	 */
	private static final int TUMY_BOTTOM=180;
	private static final int TUMY_TOP=125;
	private static final int EYE_BOTTOM=124;
	private static final int EYE_TOP=60;
	private static final int W_RIGHT=143;
	private static final int W_LEFT=53;
	private static final int S_RIGHT=284;
	private static final int S_LEFT=193;
	
	/**
	 * Frame counts for the four touch animations.
	 */
	private static final int EYE_W=36;
	private static final int EYE_S=25;
	private static final int HAPPY_S=47;
	private static final int HAPPY_W=59;
	
	/**
	 * Frame counts for the eight sport buttons.
	 */
	private static final int SKIPPING_ROPE=58;
	private static final int SPINNING_TOP=38;
	private static final int SKATE_BOARD=40;
	private static final int BOXING_GLOUVES=84;
	private static final int BASKET_BALL=104;
	private static final int SHUTTLECOCK=99;
	private static final int BADMINTION=49;
	private static final int BASEBAT=119;

	/**
	 * Store link prefix; the package name is appended to it.
	 */
	private static final String GOOGLE_PLAY="market://details?id=";
	
	private float downX;
	private float upX;
	private float upY;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.e("MAIN ACTIVITY","ON CREATE CALLED");
        super.onCreate(savedInstanceState);
        // The volume keys then adjust the music stream, which is the default stream of the
        // MediaPlayer instances created here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.rtb_main_activity);
        
        //Initializing the Parse
   		Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", 
				"YOUR_PARSE_CLIENT_KEY");
		// Tapping a push notification opens this activity; the installation is saved in the
		// background so the device is registered for pushes.
		PushService.setDefaultPushCallback(this, RTB_MainActivity.class);
		ParseInstallation.getCurrentInstallation().saveInBackground();
		// Records an app-open event from the launching intent.
		ParseAnalytics.trackAppOpened(getIntent());
		
		//Set the default values for many member variables
        DisplayMetrics displayMetrix=new DisplayMetrics();
        WindowManager wm=(WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrix);
        screenWidth=displayMetrix.widthPixels;
        screenHeight=displayMetrix.heightPixels;
        // The grid scales must be set before setButtonPositions, which reads them.
        topY=screenHeight/240;
        leftX=screenWidth/320;
        setButtonPositions();
        // Cached for the getIdentifier lookups that animationThread makes.
        resource=getResources();
        canvas=(ImageView)findViewById(R.id.IView);
        adview=(AdView)findViewById(R.id.adview);
        // Created on the UI thread, so afterBlink also runs on the UI thread.
        handler=new Handler();
        adview.loadAd(new AdRequest());
        // The panel views are looked up here because onPause hides them even if no button was ever
        // pressed.
        dialogView=findViewById(R.id.more_apps_bg);
        moreAppsDialog=(HorizontalScrollView)findViewById(R.id.more_apps_scroller);
    }

    @Override
	public void onStart(){
		super.onStart();
		// The analytics session is started in onStart and ended in onStop.
		EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker tracker = EasyTracker.getInstance(this);
		tracker.activityStop(this);
	}
    
    @Override
    public void onResume(){
    	Log.e("MAIN ACTIVITY","ON RESUME CALLED");
    	super.onResume();
    	Log.e("ACTIVITY STATE","TEST AND SET IS ABOUT TO BE CALLED");
    	// testAndSetState runs first, so an INTERRUPTED state always becomes DEFAULT here, and the
    	// rest of the && chain only decides on the dialog. For example, on return from the audio
    	// screen showDialog is false, so the dialog is skipped and the else branch finds DEFAULT
    	// and starts the blink loop.
    	if(testAndSetState(State.INTERRUPTED,State.DEFAULT,true)&&showDialog&&!onResumeDialog.isShown()){
    		onResumeDialog dialog=new onResumeDialog();
    		dialog.show(getSupportFragmentManager(),"resumeDialog");
    	} else if(getState()==State.DEFAULT&&!onResumeDialog.isShown()){
	    	playAnimation(BLINK_EYE,"blink_eye_1_",R.raw.default_soundnew);
    	}
    	showDialog=true;//only the return just marked skips the dialog
    	Log.e("ACTIVITY STATE","AFTER TEST AND SET");
    }
    
    /**
     * Sizes every top and side button as a square 32 grid units high and chains the buttons with
     * RelativeLayout rules. With topY 3 and leftX 4 the buttons are 96 px, margin is 15 px,
     * marginAlong is 48 px and diff1 is 24 px.
     */
    private void setButtonPositions(){
    	//Constants
    	float dimension=32*topY;
    	float margin=5*topY;
    	float marginAlong=12*leftX;
    	float diff1=6*leftX;
    	
    	//Buttons
    	Button infoButton=(Button)findViewById(R.id.infoButton);
    	Button more_apps=(Button)findViewById(R.id.more_apps);
    	Button rateButton=(Button)findViewById(R.id.rateButton);
    	Button audioButton=(Button)findViewById(R.id.audioButton);
    	
    	Button boxingGlove=(Button)findViewById(R.id.boxing_glove);
    	Button basketball=(Button)findViewById(R.id.basketball);
    	Button shuttleCock=(Button)findViewById(R.id.shuttlecock);
    	Button skipping=(Button)findViewById(R.id.skipping);
    	Button skateboard=(Button)findViewById(R.id.skateboard);
    	Button spinning=(Button)findViewById(R.id.spinning);
    	
    	Button baseball_bat=(Button)findViewById(R.id.base_bat);
    	Button badminton=(Button)findViewById(R.id.badminton);
    	
    	//Layout params for the buttons
    	RelativeLayout.LayoutParams param5c=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param5c.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	param5c.addRule(RelativeLayout.RIGHT_OF,R.id.stub);

    	param5c.leftMargin=(int)diff1;
    	param5c.topMargin=(int)margin;
    	rateButton.setLayoutParams(param5c);
    	
    	RelativeLayout.LayoutParams param5d=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param5d.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	param5d.addRule(RelativeLayout.RIGHT_OF,R.id.rateButton);
    	param5d.topMargin=(int)margin;
    	param5d.leftMargin=(int)marginAlong;
    	audioButton.setLayoutParams(param5d);
    	
    	RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param5.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	param5.addRule(RelativeLayout.LEFT_OF,R.id.stub);
    	param5.rightMargin = (int)diff1; 
    	param5.topMargin = (int)margin;
    	more_apps.setLayoutParams(param5);
    	
    	RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams((int)dimension, (int)dimension);
    	param4.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	param4.addRule(RelativeLayout.LEFT_OF,R.id.more_apps);
    	param4.topMargin=(int)margin;
    	param4.rightMargin=(int)marginAlong;
    	infoButton.setLayoutParams(param4);
    	
    	// The left column stacks downward from the top through BELOW rules: bat, glove,
    	// basketball, then shuttlecock. Each BELOW target must be a sibling in the same
    	// RelativeLayout.
    	RelativeLayout.LayoutParams param6=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	param6.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	param6.bottomMargin=(int)marginAlong;
    	param6.leftMargin=(int)margin;
    	param6.topMargin=(int)margin;
    	baseball_bat.setLayoutParams(param6);
    	
    	RelativeLayout.LayoutParams param7=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param7.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	param7.addRule(RelativeLayout.BELOW,R.id.base_bat);
    	param7.bottomMargin=(int)marginAlong;
    	param7.leftMargin=(int)margin;
    	boxingGlove.setLayoutParams(param7);
    	
    	RelativeLayout.LayoutParams param8=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param8.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	param8.addRule(RelativeLayout.BELOW,R.id.boxing_glove);
    	param8.bottomMargin=(int)marginAlong;
    	param8.leftMargin=(int)margin;
    	basketball.setLayoutParams(param8);
    	
    	RelativeLayout.LayoutParams param9=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param9.addRule(RelativeLayout.BELOW,R.id.basketball);
    	param9.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	param9.leftMargin=(int)margin;
    	shuttleCock.setLayoutParams(param9);
    	
    	/*
    	 * Right side button layout parmas
    	 */
    	
    	RelativeLayout.LayoutParams param2=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	// The right column stacks the same way: badminton, skipping, skateboard, then spinning
    	// top.
    	param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	param2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	param2.topMargin = (int)margin;
    	param2.rightMargin = (int)margin;
    	param2.bottomMargin=(int)marginAlong;
    	badminton.setLayoutParams(param2);
    	
    	RelativeLayout.LayoutParams param3=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	param3.addRule(RelativeLayout.BELOW,R.id.badminton);
    	param3.bottomMargin=(int)marginAlong;
    	param3.rightMargin=(int)margin;
    	skipping.setLayoutParams(param3);
    	
    	RelativeLayout.LayoutParams param1=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	param1.addRule(RelativeLayout.BELOW,R.id.skipping);
    	param1.bottomMargin=(int)marginAlong;
    	param1.rightMargin=(int)margin;
    	skateboard.setLayoutParams(param1);
    	
    	RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams((int)dimension,(int)dimension);
    	param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	param.addRule(RelativeLayout.BELOW,R.id.skateboard);
    	param.rightMargin=(int)margin;
    	spinning.setLayoutParams(param);
    }
    
    @Override
    public void onPause(){
    	Log.e("MAIN ACTIVITY","ON PAUSE CALLED");
    	super.onPause();
    	// Threads and sound are stopped and the state set to INTERRUPTED before the panel is
    	// hidden; onResume later turns INTERRUPTED back into DEFAULT.
    	pause();
    	dialogView.setVisibility(View.GONE);
    	moreAppsDialog.setVisibility(View.GONE);
    }
    
    /**
     * Interrupting only asks the threads to stop. A frame that animationThread has already posted
     * can still run afterwards, but its testAndSetState from RUNNING or BLINK fails against
     * INTERRUPTED, so no recorder or blink is restarted.
     */
    private void pause(){
    	if(rThread!=null&&rThread.isAlive()){
    		rThread.interrupt();
    	}
    	if(aThread!=null&&aThread.isAlive()){
    		aThread.interrupt();
    	}
    	
    	if(mediaPlayer!=null){
    		mediaPlayer.release();
    		mediaPlayer=null;
    	}
    	
		if(frameAnimation!=null&&frameAnimation.isRunning()){
			frameAnimation.stop();
		}
		
		// The fields are nulled even when the threads have already ended, so later code creates
		// fresh threads.
		frameAnimation=null;
		rThread=null;
		aThread=null;
		
		// Drops a pending blink so it cannot fire while the screen is paused.
		if(handler!=null)handler.removeCallbacks(afterBlink);
		Log.e("ACTIVITY STATE", "IN METHOD PAUSE");
		Log.e("ACTIVITY STATE", "TEST AND SET IS ABOUT TO BE CALLED");
		// With equalityTest false, this sets INTERRUPTED from any other state; a state that is
		// already INTERRUPTED stays unchanged.
		testAndSetState(State.INTERRUPTED,State.INTERRUPTED,false);
		Log.e("ACTIVITY STATE", "AFTER TEST AND SET");
    }
    
    //Button click handler
    public void buttonClick(View v){
    	// Dispatches on the view id. Every sport button goes through playAnimation, so a press is
    	// ignored while another sport animation is RUNNING or the screen is INTERRUPTED.
    	String appName;
    	EasyTracker easyTracker=EasyTracker.getInstance(this);
    	switch(v.getId()){
    	case R.id.infoButton:
    		Intent intent=new Intent(this,InfoActivity.class);
    		// Passes the grid scales to the info screen. Both started activities use request code
    		// 28, and onActivityResult ignores the code.
    		intent.putExtra("com.cydalin.jerrybrothers.topY",topY);
    		intent.putExtra("com.cydalin.jerrybrothers.leftX",leftX);
    		startActivityForResult(intent, 28);
    		break;
    	case R.id.more_apps:
    		// pause sets INTERRUPTED, so touches and buttons cannot start animations behind the
    		// panel until the back key closes it.
    		pause();
    		setMoreAppsDialogParams();
    		dialogView.setVisibility(View.VISIBLE);
    		moreAppsDialog.setVisibility(View.VISIBLE);
    		break;
    	case R.id.rateButton:
    		// The store page of this app is opened by appending its package name to the store
    		// prefix.
    		appName=getPackageName();		    
			if(easyTracker!=null){
				easyTracker.send(MapBuilder.createEvent("app rating", "button_press", null, null).build());
			}
    		startActivity(new Intent(Intent.ACTION_VIEW, 
    				Uri.parse(GOOGLE_PLAY+appName))); 
    		break;
    	case R.id.audioButton:
    		startActivityForResult(new Intent(this,AudioSetting.class), 28);
    		break;
    		
    	case R.id.boxing_glove:
    		playAnimation(BOXING_GLOUVES, "boxing_glouves_1_", R.raw.boxing_gloves);
    		break;
    		
    	case R.id.basketball:
    		playAnimation(BASKET_BALL, "basketball_1_", R.raw.basketball);
    		break;
    		
    	case R.id.shuttlecock:
    		playAnimation(SHUTTLECOCK, "shuttlecock_1_", R.raw.shuttlecock);
    		break;
    		
    	case R.id.skipping:
    		playAnimation(SKIPPING_ROPE, "skippingrope_1_", R.raw.skippingrope);
    		break;
    		
    	case R.id.skateboard:
    		playAnimation(SKATE_BOARD, "skateboard_1_", R.raw.skateboard);
    		break;
    		
    	case R.id.spinning:
    		playAnimation(SPINNING_TOP, "spinningtop_1_", R.raw.spinningtop);
    		break;
    		
    	case R.id.badminton:
    		playAnimation(BADMINTION, "badminton_1_", R.raw.badminton);
    		break;
    		
    	case R.id.base_bat:
    		playAnimation(BASEBAT, "basebat_1_", R.raw.baseball_bat);
    		break;
    	default:
    		break;
    	}
    }
    
    /**
     * Scales the more-apps panel from a 640-by-400 design. On a 1280x720 display scaleFactorX is 2
     * and scaleFactorY is 1.8, which gives a 1260 by 640 panel, 370 px wide items, 493 px images
     * and 39 px text.
     */
    private void setMoreAppsDialogParams(){
    	float scaleFactorX=screenWidth/640;
    	float scaleFactorY=screenHeight/400;
    	
    	//dimensions
    	int m_and_a_width=(int)(630*scaleFactorX);
    	int m_and_a_height=(int)(356*scaleFactorY);
    	int innerWidth=(int)(185*scaleFactorX);
    	int smallItemWidth=(int)(140*scaleFactorX);
    	int smallItemHeight=(int)(36*scaleFactorY);
    	
    	//margin
    	int margin=(int)(3*scaleFactorX);
    	int smallMargin=(int)(6*scaleFactorY);
    	
    	//text size
    	int textSize=(int)(22*scaleFactorY);
    	int thirdEm=(int)(34*scaleFactorY);
    	
    	int imageHeight=(int)(274*scaleFactorY);
    	
    	//.........................Lay out params............................//
    	//main m_and_a dialog parasm
    	RelativeLayout.LayoutParams dialogParam=new RelativeLayout.LayoutParams(m_and_a_width,m_and_a_height);
    	dialogParam.addRule(RelativeLayout.CENTER_IN_PARENT);
    	moreAppsDialog.setLayoutParams(dialogParam);
    	
    	//inner linear layout layout params
    	LinearLayout.LayoutParams linLayParam=new LinearLayout.LayoutParams(innerWidth,LayoutParams.MATCH_PARENT);
    	// One LinearLayout.LayoutParams object is shared by all six item layouts, and topParam and
    	// bottomParam are likewise shared by every title and download button.
    	linLayParam.leftMargin=margin;
    	
    	//Relative layout params for the three components of innner linear layout
    	RelativeLayout.LayoutParams topParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,thirdEm);
    	topParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	
    	RelativeLayout.LayoutParams bottomParam=new RelativeLayout.LayoutParams(smallItemWidth,smallItemHeight);
    	bottomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	bottomParam.topMargin=smallMargin;
    	bottomParam.bottomMargin=smallMargin;
    	// The download button sits centred at the bottom, and each image fills the gap between its
    	// title and its button.
    	bottomParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	
    	//<<<<<<LAYOUT PARMAS FOR EACH RELATIVE LAYOUT IN DIALOG>>>>>>//    	
    	
    	//1.Layout params for bedroom layout
    	RelativeLayout rl=(RelativeLayout)findViewById(R.id.tjb_bedroom_layout);
    	rl.setLayoutParams(linLayParam);
    	
    	TextView view=(TextView)rl.findViewById(R.id.tjb_bedroom_text);
    	view.setLayoutParams(topParam);
    	// The text size is given in pixels so it follows the scale factor rather than the system
    	// font scale.
    	view.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    	
    	View button=rl.findViewById(R.id.dnld_bedroom);
    	button.setLayoutParams(bottomParam);
    	
    	// Each image needs its own params because its BELOW and ABOVE ids differ from item to
    	// item.
    	RelativeLayout.LayoutParams imageParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,imageHeight);
    	imageParam.addRule(RelativeLayout.BELOW,R.id.tjb_bedroom_text);
    	imageParam.addRule(RelativeLayout.ABOVE,R.id.dnld_bedroom);
    	findViewById(R.id.tjb_bedroom_img).setLayoutParams(imageParam);
    	
    	//2.Layout params for kitchen layout
    	rl=(RelativeLayout)findViewById(R.id.tjb_kitchen_layout);
    	rl.setLayoutParams(linLayParam);
    	
    	view=(TextView)rl.findViewById(R.id.tjb_kitchen_text);
    	view.setLayoutParams(topParam);
    	view.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    	
    	button=rl.findViewById(R.id.dnld_kitchen);
    	button.setLayoutParams(bottomParam);
    	
    	imageParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,imageHeight);
    	imageParam.addRule(RelativeLayout.BELOW,R.id.tjb_kitchen_text);
    	imageParam.addRule(RelativeLayout.ABOVE,R.id.dnld_kitchen);
    	findViewById(R.id.tjb_kitchen_img).setLayoutParams(imageParam);
    	
    	//3.Layout params for bathroom layout
    	rl=(RelativeLayout)findViewById(R.id.tjb_bathroom_layout);
    	rl.setLayoutParams(linLayParam);
    	
    	view=(TextView)rl.findViewById(R.id.tjb_bathroom_text);
    	view.setLayoutParams(topParam);
    	view.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    	
    	button=rl.findViewById(R.id.dnld_bathroom);
    	button.setLayoutParams(bottomParam);
    	
    	imageParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,imageHeight);
    	imageParam.addRule(RelativeLayout.BELOW,R.id.tjb_bathroom_text);
    	imageParam.addRule(RelativeLayout.ABOVE,R.id.dnld_bathroom);
    	findViewById(R.id.tjb_bathroom_img).setLayoutParams(imageParam);
    	
    	//4.Layout params for Jerry the Brothers layout
    	rl=(RelativeLayout)findViewById(R.id.tjb_layout);
    	rl.setLayoutParams(linLayParam);
    	
    	view=(TextView)rl.findViewById(R.id.tjb_text);
    	view.setLayoutParams(topParam);
    	view.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    	
    	button=rl.findViewById(R.id.dnld_tjb);
    	button.setLayoutParams(bottomParam);
    	
    	imageParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,imageHeight);
    	imageParam.addRule(RelativeLayout.BELOW,R.id.tjb_text);
    	imageParam.addRule(RelativeLayout.ABOVE,R.id.dnld_tjb);
    	findViewById(R.id.tjb_img).setLayoutParams(imageParam);
    	
    	//5.Layout params for Rajni the Boss
    	rl=(RelativeLayout)findViewById(R.id.rtb_layout);
    	rl.setLayoutParams(linLayParam);
    	
    	view=(TextView)rl.findViewById(R.id.rtb_text);
    	view.setLayoutParams(topParam);
    	view.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    	
    	button=rl.findViewById(R.id.dnld_rtb);
    	button.setLayoutParams(bottomParam);
    	
    	imageParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,imageHeight);
    	imageParam.addRule(RelativeLayout.BELOW,R.id.rtb_text);
    	imageParam.addRule(RelativeLayout.ABOVE,R.id.dnld_rtb);
    	findViewById(R.id.rtb_img).setLayoutParams(imageParam);
    	
    	//6.Layout params for Tom Kitty and Kiki
    	rl=(RelativeLayout)findViewById(R.id.tkk_layout);
    	rl.setLayoutParams(linLayParam);
    	
    	view=(TextView)rl.findViewById(R.id.tkk_text);
    	view.setLayoutParams(topParam);
    	view.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
    	
    	button=rl.findViewById(R.id.dnld_tkk);
    	button.setLayoutParams(bottomParam);
    	
    	imageParam=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,imageHeight);
    	imageParam.addRule(RelativeLayout.BELOW,R.id.tkk_text);
    	imageParam.addRule(RelativeLayout.ABOVE,R.id.dnld_tkk);
    	findViewById(R.id.tkk_img).setLayoutParams(imageParam);
    }
    
    @Override
    public void onBackPressed(){
    	// While the panel is open, back closes it and restarts the blink loop instead of leaving.
    	// The state must go from INTERRUPTED to DEFAULT first because playAnimation refuses to
    	// start from INTERRUPTED.
    	if(dialogView.getVisibility()==View.VISIBLE){
    		dialogView.setVisibility(View.GONE);
    		moreAppsDialog.setVisibility(View.GONE);
    		testAndSetState(State.INTERRUPTED,State.DEFAULT,true);
	    	playAnimation(BLINK_EYE,"blink_eye_1_",R.raw.default_soundnew);
    	} else {
    		super.onBackPressed();		
    	}
    }
    
    /**
     * Opens the store page that matches the pressed download button; any other id does nothing.
     */
    public void downloadClick(View v){
    	switch(v.getId()){
    	case R.id.dnld_bedroom:
    		startActivity(new Intent(Intent.ACTION_VIEW,
    				Uri.parse("market://details?id=com.cydalin.jerrybedroom")));
    		break;
    	case R.id.dnld_kitchen:
    		startActivity(new Intent(Intent.ACTION_VIEW,
    				Uri.parse("market://details?id=com.cydalin.jerrykitchen")));
    		break;
    	case R.id.dnld_bathroom:
    		startActivity(new Intent(Intent.ACTION_VIEW,
    				Uri.parse("market://details?id=com.cydalin.jerrybathroom")));
    		break;
    	case R.id.dnld_tjb:
    		startActivity(new Intent(Intent.ACTION_VIEW,
    				Uri.parse("market://details?id=com.cydalin.jerrybrothers")));
    		break;
    	case R.id.dnld_rtb:
    		startActivity(new Intent(Intent.ACTION_VIEW,
    				Uri.parse("market://details?id=com.cydalin.rajnitheboss")));
    		break;
    	case R.id.dnld_tkk:
    		startActivity(new Intent(Intent.ACTION_VIEW,
    				Uri.parse("market://details?id=com.cydalin.wieiee")));
    		break;
    	}
    }
    
    /**
     * Any result, whatever its request or result code, suppresses the resume dialog once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      showDialog=false;//returning from one of the started activities
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	// Only the position where the finger lifts is hit-tested. Regions are checked in the order
    	// W eye, W TUMY, S eye, S TUMY, and the first match wins. With leftX 4 and topY 3, a lift
    	// at (300, 200) falls inside 212-572 by 180-372 and plays the eye_w animation.
    	switch(event.getAction()){
    	case MotionEvent.ACTION_DOWN:
    		downX=event.getX();
    		break;
    	case MotionEvent.ACTION_UP:
    		upX=event.getX();
    		upY=event.getY();
    		
    		if(upX>=W_LEFT*leftX&&upX<=W_RIGHT*leftX
    				&&upY>=EYE_TOP*topY&&upY<=EYE_BOTTOM*topY){
    			playAnimation(EYE_W, "eye_w_1_", R.raw.eye_w);
    			return true;
    		}
    		
    		if(upX>=W_LEFT*leftX&&upX<=W_RIGHT*leftX
    				&&upY>=TUMY_TOP*topY&&upY<=TUMY_BOTTOM*topY){
    			playAnimation(HAPPY_W, "w_happy_1_", R.raw.w_happy);
    			return true;
    		}
    		
    		if(upX>=S_LEFT*leftX&&upX<=S_RIGHT*leftX
    				&&upY>=EYE_TOP*topY&&upY<=EYE_BOTTOM*topY){
    			playAnimation(EYE_S, "eye_s_1_", R.raw.eye_s);
    			return true;
    		}
    		
    		if(upX>=S_LEFT*leftX&&upX<=S_RIGHT*leftX
    				&&upY>=TUMY_TOP*topY&&upY<=TUMY_BOTTOM*topY){
    			playAnimation(HAPPY_S, "s_happy_1_", R.raw.s_happy);
    			return true;
    		}
    	}
    	// Lifts outside every region, and all other actions, return false.
    	return false;
    }
   
    /**
     * Starts a drawable animation on the canvas background; xmlResource must describe an
     * AnimationDrawable or the cast fails. A zero mp3Resource leaves mediaPlayer untouched, which
     * talk relies on to keep its speech player.
     */
    private void frameAnimation(int xmlResource,int mp3Resource){
    	canvas.setBackgroundResource(xmlResource);
    	frameAnimation=(AnimationDrawable)canvas.getBackground();
    	frameAnimation.start();
    	
    	if(mp3Resource!=0){
    		mediaPlayer=MediaPlayer.create(this, mp3Resource);
    		mediaPlayer.setLooping(true);
    		mediaPlayer.start();
    	}
    	
    	animationState=FrameState.NONE;
    }
    
    /**
     * Animates by looking up, at run time, drawables named resourceName plus the frame index,
     * posting each one to the UI thread and sleeping 80 ms between frames. The extra step i =
     * frameCount + 1 shows default_1 and hands control back: it releases the sound, restores
     * DEFAULT, and restarts the recorder and the blink timer.
     */
    class animationThread extends Thread{
    	int frameCount;
    	String resourceName;
    	int resourceId;
    	int soundId;
    	public animationThread(int frameCount,String resourceName,int soundId){
    		this.frameCount=frameCount;
    		this.resourceName=resourceName;
    		this.soundId=soundId;
    	}
    	public void run(){
    		int i;
    		// The analytics event is sent only for non-blink animations, so the idle blink loop is
    		// not counted.
    		if(soundId!=R.raw.default_soundnew){
    			EasyTracker easyTracker=EasyTracker.getInstance(RTB_MainActivity.this);
    			if(easyTracker!=null){
    				easyTracker.send(MapBuilder.createEvent("animation", "button_press or touch", resourceName, null).build());
    			}
    		}
    		for(i=1;i<=frameCount+1;i++){
    			try{
    				// Checked before each frame; an interrupt during the sleep throws instead and
    				// is caught below. In both cases the final step is skipped, so an interrupted
    				// animation never resets the state.
    				if(isInterrupted()) break;
    				if(i>frameCount){
    					resourceId=R.drawable.default_1;
    				} else {
    					// getIdentifier returns 0 for a missing name, and setBackgroundResource(0)
    					// clears the background.
    					resourceId=resource.getIdentifier(resourceName+i,"drawable", getPackageName());	
    				}
    				// Copied into a final local because the posted Runnable runs later, after the
    				// next frame may have overwritten resourceId.
    				final int frameId=resourceId;
    				runOnUiThread(new Runnable(){
						public void run() {
							// For the light_off and start sounds the final default frame is not
							// drawn, which leaves the last animation frame on screen.
							if((soundId!=R.raw.light_off&&soundId!=R.raw.start)||frameId!=R.drawable.default_1){
								canvas.setBackgroundResource(frameId);	
							}
							// The final-step work runs on the UI thread, so it is ordered with
							// pause and the other UI-thread callers.
							if(frameId==R.drawable.default_1){
								if(mediaPlayer!=null){
									mediaPlayer.release();
									mediaPlayer=null;
								}
								Log.e("ACTIVITY STATE", "INSIDE ANIMATION THREAD");
								Log.e("ACTIVITY STATE", "TEST AND SET IS ABOUT TO BE CALLED");
								boolean shouldContinue;
								// The expected state depends on which state playAnimation set for
								// this sound: BLINK for default_soundnew, RUNNING for the rest.
								if(soundId!=R.raw.default_soundnew){
									shouldContinue=testAndSetState(RTB_MainActivity.State.RUNNING,RTB_MainActivity.State.DEFAULT,true);
								} else {
									shouldContinue=testAndSetState(RTB_MainActivity.State.BLINK,RTB_MainActivity.State.DEFAULT,true);
								}
								// If the state changed in the meantime, for example through a new
								// tap or pause, nothing is restarted.
								if(shouldContinue){
									Log.e("ACTIVITY STATE", "AFTER TEST AND SET");
									switch(soundId){
									case R.raw.default_soundnew:
										// A recorder thread starts only when none is tracked, and
										// the pending blink is removed before a new one is posted,
										// so at most one afterBlink waits.
										if(rThread==null){
											rThread=new recorderThread();
											rThread.start();
										}
										handler.removeCallbacks(afterBlink);
										handler.postDelayed(afterBlink, 3000);
										break;
									default:
										if(rThread==null){
											rThread=new recorderThread();
											rThread.start();
										}
										handler.removeCallbacks(afterBlink);
										handler.postDelayed(afterBlink,3000);
										break;
									}
								}
							}
						}
    				});
    				// At 80 ms per frame, the 13 blink frames plus the default frame take about
    				// 1.1 s.
    				Thread.sleep(80);
    			} catch(Exception e){
    				Log.e("ACTIVITY STATE", "EXCEPTION CAUGHT IN ANIMATION THREAD");
    				break;
    			} 
    		}	
    	}
    }
    
    /**
     * Stops the current drawable animation and sound; passing true also interrupts and forgets the
     * recorder thread. listen passes false so recording continues while the listening picture is
     * shown.
     */
    private void stopFrameAnimation(boolean recorder){
    	if(frameAnimation!=null&&frameAnimation.isRunning()){
    		frameAnimation.stop();
    	}
    	
    	frameAnimation=null;
    	
    	if(recorder){
    		if(rThread!=null&&rThread.isAlive()){
    			rThread.interrupt();
    		}
    		rThread=null;
    	}
    	
    	if(mediaPlayer!=null){
    		mediaPlayer.release();
    		mediaPlayer=null;
    	}
    }
    
    /**
     * Runs on the UI thread whatever thread calls it. Each call flips whistlersTurn: false shows
     * s_listing_1 and sets the flag to true, and true shows w_listing_1 and sets it to false.
     */
    public void listen(){
    	runOnUiThread(new Runnable(){
    		public void run(){
    			stopFrameAnimation(false);
    			if(whistlersTurn){
    				canvas.setBackgroundResource(R.drawable.w_listing_1);
    				whistlersTurn=false;
    			} else {
    				canvas.setBackgroundResource(R.drawable.s_listing_1);
    				whistlersTurn=true;
    			}
    		}
    	});
    }
    
    /**
     * Plays a recorded file with the talking animation on the UI thread; when no player is
     * available, the screen blinks instead.
     */
    public void talk(final String filePath){
    	runOnUiThread(new Runnable(){
    		public void run(){
    			File file=new File(filePath);
    			if(file.exists()){
    				// MediaPlayer.create returns null when the file cannot be played.
    				mediaPlayer=MediaPlayer.create(getApplicationContext(), Uri.fromFile(file));
    			}
    			if(mediaPlayer!=null){
    				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
    					public void onCompletion(MediaPlayer mp) {
    						// On completion, the talk animation and recorder thread are stopped
    						// and the rest frame is shown. Only if the state is still TALK does it
    						// go back to DEFAULT, restart recording and schedule the next blink.
    						stopFrameAnimation(true);
    						canvas.setBackgroundResource(R.drawable.default_1);
    						Log.e("ACTIVITY STATE", "IN METHOD TALK");
    						Log.e("ACTIVITY STATE", "TEST AND SET IS ABOUT TO BE CALLED");
    						if(testAndSetState(State.TALK,State.DEFAULT,true)){
    							if(rThread==null){
    								rThread=new recorderThread();
    								rThread.start();
    							}
    							handler.removeCallbacks(afterBlink);
    							handler.postDelayed(afterBlink, 3000);
    						}
    						Log.e("ACTIVITY STATE", "AFTER TEST AND SET");
    					}
    				});
    			}
    			
    			// talk_f is picked while whistlersTurn is false and talk_s while it is true.
    			if(!whistlersTurn){
    				frameAnimation(R.drawable.talk_f,0);
    			} else {
    				frameAnimation(R.drawable.talk_s,0);
    			}
    			
    			if(mediaPlayer!=null){
    				mediaPlayer.start();
    			} else {
    				playAnimation(BLINK_EYE,"blink_eye_1_",R.raw.default_soundnew);//nothing to say: blink, then listen again
    			}
    		}
    	});
    }
    
   
    /*
     * Waits briefly, then starts or restarts the shared AudioRecorder
     * unless it is in the ERROR state.
     */
    class recorderThread extends Thread{
    	public void run(){
    		try {
    			// Short delay before touching the recorder. An interrupt during the sleep ends the
    			// thread before the recorder is started.
    			Thread.sleep(160);
    		} catch (InterruptedException e) {return;}
    		
    		// The instance is started from INITIALIZING or, after a reset, from STOPPED; any other
    		// state leaves the recorder as it is.
    		recorder=AudioRecorder.getInstance(RTB_MainActivity.this);
    		if(recorder.getState()!=AudioRecorder.State.ERROR){
    			if(recorder.getState()==AudioRecorder.State.INITIALIZING){
    				Log.i("AUDIO RECORDER", "State is INITIALIZING");
    				recorder.prepare();
    				recorder.start();
    			} else if(recorder.getState()==AudioRecorder.State.STOPPED){
    				recorder.reset();
    				recorder.prepare();
    				recorder.start();
    			}
    		} else {
    			Log.e("AUDIO RECORDER", "RECORDER IS NOT INITIALIZED");
    		}
    	}
   }
    
    /**
     * Posted 3 s after an animation or speech ends, it blinks again only while the state is still
     * DEFAULT, so any activity in between ends the loop. Passing the same from and to state makes
     * the test a pure check under the lock.
     */
    Runnable afterBlink=new Runnable(){
    	public void run(){
    		Log.e("ACTIVITY STATE", "IN RUNNABLE AFTER BLINK");
    		Log.e("ACTIVITY STATE", "TEST AND SET IS ABOUT TO BE CALLED");
    		if(animationState==FrameState.NONE&&testAndSetState(State.DEFAULT,State.DEFAULT,true)){
    			Log.e("ACTIVITY STATE", "AFTER TEST AND SET");
    			playAnimation(BLINK_EYE, "blink_eye_1_", R.raw.default_soundnew);
    		}
    	}
    };
   
    /**
     * volatile, so a value flipped on the UI thread is seen by callers on other threads.
     */
    public boolean whistlersTurn(){
    	return whistlersTurn;
    }
   
    /**
     * Synchronized on the activity, the same lock as testAndSetState, which calls it reentrantly.
     */
    public synchronized State getState(){
    	return state;
    }
   
    /*
     * equalityTest=true: set the state only when it equals testState.
     * equalityTest=false: set the state only when it differs from testState
     * and is not INTERRUPTED.
     */
    public synchronized boolean testAndSetState(State testState, State setState,boolean equalityTest){
    	// Worked cases: (RUNNING, RUNNING, false) from BLINK sets RUNNING and returns true, and
    	// from RUNNING or INTERRUPTED returns false. (INTERRUPTED, DEFAULT, true) from INTERRUPTED
    	// sets DEFAULT, and from any other state returns false.
    	State currentState=getState();
    	if(currentState!=testState){
    		if(!equalityTest&&currentState!=State.INTERRUPTED){
		    	state=setState;
		    	Log.e("ACTIVITY STATE", state+"");
		    	return true;
    		}
    		Log.e("ACTIVITY STATE", state+"");
    		return false;
    	} else if(equalityTest){
    		state=setState;
	    	Log.e("ACTIVITY STATE", state+"");
	    	return true;
    	} else {
    		Log.e("ACTIVITY STATE", state+"");
    		return false;
    	}
    }
    
   /**
    * The blink sound claims BLINK and every other sound claims RUNNING; both claims are refused
    * while the state is RUNNING or INTERRUPTED, so a sport animation cannot be cut off, but a
    * blink or speech can. On success the old recorder thread, sound and animation thread are
    * stopped before a new sound and animationThread start.
    */
   public void playAnimation(final int frameCount,final String resourceName,final int soundResourceId){
	   Log.e("ACTIVITY STATE", "IN METHOD PLAY ANIMATION");
	   Log.e("ACTIVITY STATE", "TEST AND SET IS ABOUT TO BE CALLED");
	   boolean shouldPlay;
	   
	   if(soundResourceId!=R.raw.default_soundnew)
		   shouldPlay=testAndSetState(State.RUNNING,State.RUNNING,false);
	   else
		   shouldPlay=testAndSetState(State.RUNNING,State.BLINK,false);
	   
	   if(shouldPlay){
		   Log.e("ACTIVITY STATE", "AFTER TEST AND SET");
		   // Clearing the recorder thread here lets the end of this animation start a fresh one.
		   stopFrameAnimation(true);
		   if(aThread!=null&&aThread.isAlive()){
			   aThread.interrupt();
		   }
		   aThread=null;
		   mediaPlayer=MediaPlayer.create(this,soundResourceId);	   
		   mediaPlayer.start();
		   aThread=new animationThread(frameCount,resourceName,soundResourceId);
		   aThread.start();
	   }
   }
}
