/*
 * Shows an options screen whose buttons close it, send a feedback email, open the store listing,
 * offer a share menu or open a social page. Every button except close first checks for an active,
 * connected network and shows a short toast when there is none. Sharing goes through a context
 * menu that is registered on the share button and opened by its click handler. The chosen menu
 * item builds a plain-text ACTION_SEND intent, which is aimed at a matching installed app when one
 * resolves and otherwise replaced by a web URL.
 */
package nr.co.yourtanpura;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

public class ToolsActivity extends Activity {

	View.OnClickListener closeButtonTapped = new View.OnClickListener(){
		public void onClick(View v){
			 finish();
		}
	};
	
	
	/**
	 * Fills a mailto intent with a subject and a body that names the device and the OS release,
	 * then lets the user pick a mail app through a chooser.
	 */
	View.OnClickListener reportButtonTapped = new View.OnClickListener(){
		public void onClick(View v){
 		   if( isInternetAvailable())
 		   {
 			   Intent intent = new Intent(Intent.ACTION_SENDTO);
 			   intent.setData(Uri.parse("mailto:feedback@mail.example"));
 			   intent.putExtra(Intent.EXTRA_SUBJECT,"Report a bug/feedback");
 			   String message = "Device:"+getDeviceName()+"\nOS:"+Build.VERSION.RELEASE + "\nFeedback:\n";
 			   intent.putExtra(Intent.EXTRA_TEXT,message);
 			   startActivity(Intent.createChooser(intent, "Send mail"));
 		   }
 		   else
			   showToast("Internet connection not available");
 		   }
	};

	View.OnClickListener rateButtonTapped = new View.OnClickListener(){
		public void onClick(View v){
 		   if( isInternetAvailable())
 		   {
 			   // Uses a market: URI built from this app's package name; some installed app must
 			   // handle that scheme.
 			   startActivity(new Intent(Intent.ACTION_VIEW,
 			   Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
 		   }
 		   else
			   showToast("Internet connection not available");
 		   }
	};
	
	
	View.OnClickListener shareButtonTapped = new View.OnClickListener(){
		public void onClick(View v){
		   if(!isInternetAvailable())
 			   showToast("Internet connection not available");
		   else
		   {
			   // Opens the menu that onCreateContextMenu builds; this works only because onCreate
			   // registered this button for a context menu.
			   openContextMenu(v);
		   }
 		   }
	};

	View.OnClickListener socialButtonTapped = new View.OnClickListener(){
		public void onClick(View v){
 		   if( isInternetAvailable())
 		   {
 			   try{
 			      // getPackageInfo throws when the package is not installed, which sends control
 			      // to the catch branch and its web page in place of the app URI.
 			      getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0 );
 			      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000")));
 			   } catch( Exception e ) 
 			   {
 				 // Facebook app not installed, open the page in the browser
 			      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampleapppage")));
 			   }
 		   }
 		   else
			   showToast("Internet connection not available");
 		   }
	};


	/**
	 * Returns true only when there is an active network and it reports connected; no active
	 * network (null) gives false.
	 */
	private boolean isInternetAvailable()
	{
		   //Check for internet connection
		   ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		   NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		   if (networkInfo == null || !networkInfo.isConnected()) 
			   return false;
		   
		   return true;
	}

	/**
	 * Looks for an installed activity that handles the intent and whose lower-cased package name
	 * starts with key, so key must be lower case. On a match it pins the caller's intent to that
	 * package and returns true. With no match the intent is left unchanged.
	 */
	private boolean isNativeAppAvailable(Intent intent, String key)
	{
		   final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(intent, 0);

           boolean isIntentSafe = false;

           for (final ResolveInfo app : activities) {
                if (app.activityInfo.packageName.toLowerCase(Locale.US)
                        .startsWith(key)) {
                     intent.setPackage(app.activityInfo.packageName);
                     isIntentSafe = true;
                     break;
                }
           }
           return isIntentSafe ;
	}
	
	private void showToast(String msg)
	{
		int duration = Toast.LENGTH_SHORT;
		Toast.makeText(getApplicationContext(), msg, duration).show();
	}

	/**
	 * Builds a label from the manufacturer and the model. For example, manufacturer "abc" with
	 * model "X1" gives "Abc X1", while model "abc X1" gives "Abc X1" without repeating the maker.
	 * A null or empty manufacturer or model yields "".
	 */
	private String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model == null || model.length() == 0 ) {
			   return "";
		  }
		  if (manufacturer == null || manufacturer.length() == 0 ) {
			   return "";
		  }
		  if (model.startsWith(manufacturer)) {
		   return model.substring(0, 1).toUpperCase(Locale.US) + model.substring(1, model.length());
		  } else {
		   manufacturer = manufacturer.substring(0, 1).toUpperCase(Locale.US) +   manufacturer.substring(1, manufacturer.length());
		   return manufacturer + " " + model;
		  }
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tools);

		//hide actionbar
        getActionBar().hide();

		// close btn
        ImageButton closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(closeButtonTapped);

		// report btn
        Button report = (Button) findViewById(R.id.reportBtn);
        report.setOnClickListener(reportButtonTapped);

		// rate btn
        Button rate = (Button) findViewById(R.id.rateBtn);
        rate.setOnClickListener(rateButtonTapped);

		// share btn
        Button share = (Button) findViewById(R.id.shareBtn);
        share.setOnClickListener(shareButtonTapped);
        // Needed so that openContextMenu in shareButtonTapped shows a menu; a long press also
        // opens it.
        registerForContextMenu(share);

		// social btn
        Button social = (Button) findViewById(R.id.socialBtn);
        social.setOnClickListener(socialButtonTapped);
           
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle("Spread the word");
	    // Both items share the button's id and group, so onContextItemSelected tells them apart
	    // only by their titles.
	    menu.add(0, v.getId(), 0, "Facebook");
	    menu.add(0, v.getId(), 0, "Twitter");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		   // The base share intent, which below is either pinned to the matching app or swapped
		   // for a web intent.
		   Intent intent = new Intent(Intent.ACTION_SEND);
		   intent.setType("text/plain");
		   String urlToShare = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
		   intent.putExtra(Intent.EXTRA_TEXT, "Get Your Tanpura for android here:\n" + urlToShare);
		    	
		   if(item.getTitle()=="Twitter")
		   {
			   boolean twitterAppAvailable = isNativeAppAvailable(intent,"com.twitter.android");
 			   // Without the app, the share text goes into a web intent URL instead.
 			   if(!twitterAppAvailable){
 			      String tweetUrl = "https://www.twitter.com/intent/tweet?text=Get Your Tanpura for android here:\n"+urlToShare;
 			      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl)); 
			   }
 			   startActivity(intent);
		    }
		    else if(item.getTitle()=="Facebook")
		    { 
			   boolean facebookAppAvailable = isNativeAppAvailable(intent,"com.facebook.katana");
			   if(!facebookAppAvailable){
			    	  String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u="+urlToShare;
			    	  intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
			    }
			   startActivity(intent);
		    }
		    else
		    {
		        // Any other title is passed back to the system unhandled.
		        return false;
		    }
		    return true;
		}

	@Override
	protected void onStart() {
		super.onStart();
	}
 
	
	 @Override
	 protected void onDestroy() {
			 super.onDestroy();
	 }

}
