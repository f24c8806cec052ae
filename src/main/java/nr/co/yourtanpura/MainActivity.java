/*
 * Drives a screen that picks one of fourteen looping audio files and plays it through a
 * YTAudioPlayer service, which onStart starts and binds. The selected index lives in
 * currentPosition and indexes both the picker labels and the files array, so the two lists must
 * keep the same length and order. The buttons and the picker do nothing to audio until
 * onServiceConnected has set service, and onServiceDisconnected or onDestroy clear it again. The
 * play state and the last index are kept in default shared preferences under "playing" and
 * "value". The service also writes these keys, so the picker reopens on the last played index.
 */
package nr.co.yourtanpura;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import java.lang.reflect.Field;

public class MainActivity extends Activity {

	/**
	 * Built in onPause and held here so its flags can be set before it is posted; onDestroy
	 * cancels the posted copy by id.
	 */
	Notification notification;
	private Intent playIntent;
	private YTAudioPlayer service;
	/**
	 * Checked in onPause: while it is true, no notification is posted.
	 */
	private boolean flag = false;
	
	/**
	 * Index into files and the picker labels, from 0 to files.length - 1 (0 to 13);
	 * setupNumberPicker restores it from the "value" preference.
	 */
	private int currentPosition = 0;
	
    /**
     * Asset base names: playSong appends ".flac", so index 4 opens "05-C.flac". Entry i must match
     * the picker label at index i.
     */
    final String files[] = {"01-.G#","02-.A", "03-.A#", "04-.B","05-C","06-C#","07-D","08-D#","09-E","10-F","11-F#","12-G","13-G#","14-A"};
		
    
    /**
     * Recolours the wheel text by reaching the picker's private mSelectorWheelPaint field through
     * reflection, and gives the child EditText that shows the current value the same colour. It
     * stops at the first EditText child whose update succeeds. If the reflection throws, the trace
     * is printed, the loop moves on and the default colours stay.
     */
    private void setNumberPickerTextColor(NumberPicker numberPicker)
    {
        final int count = numberPicker.getChildCount();
        final int color = Color.parseColor("#FFFFE5");
    
        for(int i = 0; i < count; i++){
             View child = numberPicker.getChildAt(i);
             if(child instanceof EditText){
                 try{
                     Field selectorWheelPaintField = numberPicker.getClass()
                             .getDeclaredField("mSelectorWheelPaint");
                     selectorWheelPaintField.setAccessible(true);
                     ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                     ((EditText)child).setTextColor(color);
                     numberPicker.invalidate();
                     break;
                 }
                 catch(Exception e){
                 e.printStackTrace();
                 }
             }
        }
    }
    
    
    /**
     * Replaces the private mSelectionDivider drawable with a flat colour, found by scanning
     * NumberPicker's declared fields by name. If no field has that name, the stock divider stays;
     * a failing set is only printed.
     */
    private void setNumberPickerDividerColor(NumberPicker picker) {

        final Field[] pickerFields  = NumberPicker.class.
                                                                    getDeclaredFields();
        final ColorDrawable color = new ColorDrawable(Color.parseColor("#FFFFE5"));

        for (final Field pf : pickerFields) {
           if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
             }
        }

    }
	
	/**
	 * Colours the picker, limits it to indices 0..13 with text labels in place of numbers, and
	 * selects the index that playSong last saved under "value". With wrap off the wheel stops at
	 * both ends, while the prev and next buttons wrap around.
	 */
	private void setupNumberPicker(NumberPicker picker)
	{
		setNumberPickerTextColor(picker);
        setNumberPickerDividerColor(picker);

        String[] values = {".G#",".A", ".A#", ".B", "C","C#","D","D#","E","F","F#","G","G#","A"};
        // prevent number picker from gaining focus and bringing up IME
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setMaxValue(values.length-1);
		picker.setMinValue(0);
        picker.setDisplayedValues(values);
        picker.setWrapSelectorWheel(false);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        currentPosition = prefs.getInt("value",0);
        picker.setValue(currentPosition);

	}
	
	/**
	 * Takes 1 for the stop icon, meaning audio is playing; any other value shows the play icon.
	 */
	private void togglePlayBtnState(int state)
	{
		ImageButton playBtn = (ImageButton) findViewById(R.id.playBtn);
		if(state == 1)
			playBtn.setImageResource(R.drawable.stop);
		else
			playBtn.setImageResource(R.drawable.play);
	}
	
	// player btn 	
	View.OnClickListener playButtonTapped = new View.OnClickListener(){
       public void onClick(View v){
    	   // Does nothing until onServiceConnected has assigned the bound service.
    	   if(service == null)
    		   return;
    	   // Stops the service if it is playing, otherwise starts the selected file; the icon
    	   // changes before the service call.
    	   if(service.isPlaying())
    	   {
        	   togglePlayBtnState(0);
        	   service.stopSong();
    	   }
    	   else
    	   {
        	   togglePlayBtnState(1);
        	   service.playSong(currentPosition, files[currentPosition]);
    	   }
       }
	};


	View.OnClickListener prevButtonTapped = new View.OnClickListener(){
		public void onClick(View v){
			if(service == null)
				return;
			// Wraps around: from index 0 it moves to the last entry, 13.
			if(currentPosition == 0 )
				currentPosition = files.length - 1;
			else 
				currentPosition--;
			
 		   	// playSong also saves this index and the playing flag to preferences.
 		   	service.playSong(currentPosition, files[currentPosition]);
    	    	togglePlayBtnState(1);
    	    	
    	    	NumberPicker picker = (NumberPicker) findViewById(R.id.scalePicker);
 			// Moves the wheel to match. A setValue call from code does not fire scaleSelected, so
 			// the file is not started a second time.
 			picker.setValue(currentPosition);

 		}
	};

	View.OnClickListener nextButtonTapped = new View.OnClickListener(){
		public void onClick(View v){
			if(service == null)
				return;
			// From the last index, 13, it wraps back to 0.
			if(currentPosition == files.length - 1 )
				currentPosition = 0;
			else
				currentPosition++;
			service.playSong(currentPosition, files[currentPosition]);
    	    	
			togglePlayBtnState(1);
			NumberPicker picker = (NumberPicker) findViewById(R.id.scalePicker);
			picker.setValue(currentPosition);
 		}
	};	

	NumberPicker.OnValueChangeListener scaleSelected = new NumberPicker.OnValueChangeListener()
	{
		@Override
		public void onValueChange(NumberPicker nPicker, int oldVal, int newVal)
		{
			// Stored before the service check, so a later play, prev or next press starts from the
			// wheel's index even if the wheel moved while no service was bound.
			currentPosition = newVal;
			if(service == null)
				return;
 		   	service.playSong(newVal, files[newVal]);
    	    	togglePlayBtnState(1);
		}
	};

	SeekBar.OnSeekBarChangeListener volumeChanged = new SeekBar.OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress is passed raw and YTAudioPlayer divides it by 10, so 0 is silent and 10 is
			// full gain. A progress restored before the service is bound again is not passed on.
			if(service != null)
				service.changeVolume(progress);
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};
		
	/**
	 * Opens ToolsActivity; if it fails to start, the error is logged and this screen stays as it
	 * is.
	 */
	View.OnClickListener menuButtonTapped = new View.OnClickListener(){
       public void onClick(View v){
    	   	try
    	   	{
				Intent intent = new Intent(getApplicationContext(), ToolsActivity.class);
		   		startActivity(intent);
    	   	}
    	   	catch(Exception e)
    	   	{
			   Log.e("YTAudioPlayer", "Exception", e);
    	   	}
       }
	};	

	/**
	 * Receives the YTAudioPlayer instance through its MusicBinder. The cast works only because
	 * this app's own service returns that binder from onBind.
	 */
	private ServiceConnection musicConnection = new ServiceConnection(){
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			YTAudioPlayer.MusicBinder binder = (YTAudioPlayer.MusicBinder)iBinder;
			service = binder.getService();
		}
		
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process is lost, not on unbindService; the listeners then
			// ignore taps until the service connects again.
			service = null;
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		
		//hide actionbar for main
        getActionBar().hide();

		//scrollpicker
		NumberPicker picker = (NumberPicker) this.findViewById(R.id.scalePicker); 
		// The saved index is set before the listener is attached, so restoring it does not start
		// playback.
		setupNumberPicker(picker);
        picker.setOnValueChangedListener(scaleSelected); 
       
        //prev btn
        ImageButton prevButton = (ImageButton) findViewById(R.id.prevBtn);
        prevButton.setOnClickListener(prevButtonTapped);

        //player btn
        ImageButton playButton = (ImageButton) findViewById(R.id.playBtn);
        playButton.setOnClickListener(playButtonTapped);

        //next btn
        ImageButton nextButton = (ImageButton) findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(nextButtonTapped);
        
        //volume slider
        SeekBar seekbar = (SeekBar) findViewById(R.id.volumeSlider);
        seekbar.getProgressDrawable().setColorFilter(Color.parseColor("#FFFFE5"),PorterDuff.Mode.SRC_IN);
        seekbar.setOnSeekBarChangeListener(volumeChanged);

        //options
        ImageButton menuButton = (ImageButton) findViewById(R.id.menuBtn);
        menuButton.setOnClickListener(menuButtonTapped);
     }
	 
	 @Override
	 protected void onStart() {
		 super.onStart();
		 // The playIntent check makes the bind and start run once for each activity instance, not
		 // on every return to the foreground. bindService delivers service through
		 // musicConnection; startService keeps the service running even without a bound client.
		 if(playIntent==null){
			 playIntent = new Intent(this, YTAudioPlayer.class);
			 bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
			 startService(playIntent);
		}
	 }
	 
	 
	@Override
	protected void onPause() {
		// Runs only when the screen is left while audio plays: it records "playing" and posts a
		// notification whose intent reopens MainActivity.
		if (!flag && service != null && service.isPlaying()) {
			// storing player on/off value
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("playing", true).commit();

			Intent intent = new Intent(this, MainActivity.class);
			PendingIntent pIntent = PendingIntent
					.getActivity(this, 0, intent, 0);
			// notification

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					notification = new Notification.Builder(this)
							.setSmallIcon(R.drawable.small_icon)
							.setContentTitle(
									"Your Tanpura is running")
							.setContentIntent(pIntent).getNotification();
			} else {
				notification = new Notification.Builder(this)
						.setSmallIcon(R.drawable.small_icon)
						.setContentTitle("Your Tanpura is running")
						.setContentIntent(pIntent).build();
			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Auto-cancel removes the notification once it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// onDestroy cancels the notification by this same id.
			notificationManager.notify(30031988, notification);
		}
		super.onPause();
	}

	  @Override
	  protected void onResume() {
		  super.onResume();
		  // rebind btns on screen on
		  // player btn
	      ImageButton playButton = (ImageButton) findViewById(R.id.playBtn);
	 	  // The play listener is set again each time the screen resumes.
	 	  playButton.setOnClickListener(playButtonTapped);

		  //get playing state preference
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		  boolean playing = prefs.getBoolean("playing", false);
		  // A bound service knows whether it still plays; the flag may be stale.
		  if(service != null)
			  playing = service.isPlaying();
		  
		  // Shows the stop icon while playing and the play icon otherwise.
		  togglePlayBtnState(playing ? 1 : 0);
	  }

	  @Override
	  protected void onDestroy() { 
			 // remove value in preference
			 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			 // Clears the notification and the playing flag, then stops the started service and
			 // unbinds from it. service is set to null so no listener reaches it afterwards.
			 NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			 notificationManager.cancel(30031988);
			 prefs.edit().putBoolean("playing", false).commit();
		 
			 stopService(playIntent);
			 if(musicConnection != null)
				 unbindService(musicConnection);
			 
			 service = null;
		 super.onDestroy();
	  }

}
