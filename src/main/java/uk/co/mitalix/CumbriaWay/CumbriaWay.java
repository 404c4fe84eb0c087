/*
 * Shows a run of map sheet images in an ImageSwitcher, starting on a key image, and uses the
 * device position to pick the sheet nearest to the user. Location comes from the GPS provider, or
 * from the network provider when GPS is off at launch. The first fix updates lat, lng and
 * currentMap, and then updates stop until the next resume. Touches go through a GestureDetector: a
 * tap toggles between the key and pics[currentMap], a horizontal fling steps through the sheets
 * with wrap-around, and a long press opens a web page built from the sheet's reference point and
 * the device position.
 */
package uk.co.mitalix.CumbriaWay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

public class CumbriaWay extends Activity implements  ViewSwitcher.ViewFactory, GestureDetector.OnGestureListener {
    /**
     * Fling thresholds in pixels and pixels per second: a sideways fling must travel over 120 px
     * horizontally, drift no more than 250 px vertically and move faster than 150 px/s
     * horizontally.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 150;
    private GestureDetector gestureScanner;
    ImageSwitcher iSwitcher;
    
    /**
     * Index i of pics pairs with GeoRefLat[i] and GeoRefLon[i], so all three arrays must keep the
     * same length (36) and the same order.
     */
    Integer[] pics = {R.drawable.map01, R.drawable.map02, R.drawable.map03, R.drawable.map04, 
    		R.drawable.map05, R.drawable.map06, R.drawable.map07, R.drawable.map08, R.drawable.map09,
    		R.drawable.map10, R.drawable.map11, R.drawable.map12, R.drawable.map13, R.drawable.map14,
    		R.drawable.map15, R.drawable.map16, R.drawable.map17, R.drawable.map18, R.drawable.map19,
    		R.drawable.map20, R.drawable.map21, R.drawable.map22, R.drawable.map23, R.drawable.map24,
    		R.drawable.map25, R.drawable.map26, R.drawable.map27, R.drawable.map28, R.drawable.map29,
    		R.drawable.map30, R.drawable.map31, R.drawable.map32, R.drawable.map33, R.drawable.map34,
    		R.drawable.map35, R.drawable.map36};
    /**
     * Ascending from the first sheet to the last; NearestMap treats entry 0 as the southern bound
     * and the last entry as the northern bound.
     */
    float[] GeoRefLat = {54.207508f, 54.227993f, 54.250557f, 54.27204f, 54.293945f, 54.31569f, 54.337223f, 54.361263f,
    		54.38023f, 54.39984f, 54.416557f, 54.42899f, 54.44112f, 54.446056f, 54.456276f, 54.477596f, 54.50119f,
    		54.521503f, 54.541714f, 54.564682f, 54.58896f, 54.607285f, 54.6188f, 54.637745f, 54.65946f, 54.677433f,
    		54.694416f, 54.714535f, 54.738453f, 54.753727f, 54.768097f, 54.789654f, 54.813393f, 54.83719f, 54.858063f,
    		54.8813f};
    float[] GeoRefLon = {-3.103301f, -3.107653f, -3.112412f, -3.119343f, -3.1175892f, -3.1039472f, -3.0832174f,
    		-3.0715847f, -3.0541186f, -3.0384746f, -3.0257487f, -3.0282362f, -3.0629666f, -3.101879f, -3.1302621f,
    		-3.1361115f, -3.1344342f, -3.1456227f, -3.1574f, -3.158666f, -3.1585832f, -3.1433043f, -3.1114452f,
    		-3.098184f, -3.0891533f, -3.0636292f, -3.054986f, -3.056114f, -3.0490413f, -3.0229561f, -2.993656f,
    		-2.9836943f, -2.9780853f, -2.9752235f, -2.9590359f, -2.9397042f};

    /**
     * Shared by the gesture handlers, the long press and the location listener; it must stay
     * within 0..pics.length-1.
     */
    Integer currentMap = 0;
    
    private String latituteField;
    private String longitudeField;
    private LocationManager locationManager;
    private String provider;
      
    /**
     * True while the key image is shown; swipes are ignored in that state and a tap swaps to
     * pics[currentMap].
     */
    private boolean key_display = true;
    /**
     * Read only in onCreate, so enabling GPS later does not change the provider chosen here.
     */
    private boolean GPSGood = false;

    private float lat;
    private float lng;
    
    private LocationListener locationListener;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    gestureScanner = new GestureDetector(this);
    setContentView(R.layout.main);
    
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    locationListener = new MyLocationListener();
    
    // The provider is fixed for the activity's lifetime; onResume re-registers with this same
    // provider.
    GPSGood = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if (GPSGood) {
    	provider = LocationManager.GPS_PROVIDER;
    } else {
        Toast.makeText(this, "Please turn on GPS", Toast.LENGTH_SHORT).show();
        provider = LocationManager.NETWORK_PROVIDER;
    }
    
    // Start from the last known position until a fresh fix arrives
    Location loc = locationManager.getLastKnownLocation(provider);
    if(loc!=null) {
    	lat = (float) (loc.getLatitude());
    	lng = (float) (loc.getLongitude());

    	latituteField = String.valueOf(lat);
        longitudeField = String.valueOf(lng);
        Toast.makeText(this, "Lat:  " + latituteField + "Lon:  " + longitudeField + " is last location, trying to get current location.", Toast.LENGTH_SHORT).show();
        // This only selects the sheet; the key stays on screen until a tap shows pics[currentMap].
        currentMap = NearestMap(lat, lng, GeoRefLat, GeoRefLon);
    } else {
    	Toast.makeText(this, "Location not yet available", Toast.LENGTH_SHORT).show();
    }
    
    
    //Load animations for sliding pictures in and out of the screen 
    Animation in = AnimationUtils.loadAnimation(this,R.anim.slide_in_left);
    Animation out = AnimationUtils.loadAnimation(this,R.anim.slide_out_right);

    //Prepare the ImageSwitcher
    iSwitcher = (ImageSwitcher) findViewById(R.id.ImageSwitcher01);
    // The factory must be set before the first setImageResource, because the switcher builds its
    // views through makeView.
    iSwitcher.setFactory(this);
    iSwitcher.setInAnimation(in);
    iSwitcher.setOutAnimation(out);
    // Starts on the key, which matches the initial key_display value of true.
    iSwitcher.setImageResource(R.drawable.key);

  }// end of onCreate

 
	/* Request location updates when the Activity is resumed */
	@Override
	public void onResume() {
		super.onResume();
		// With zero minimum time and distance, every fix is delivered; the listener unregisters
		// itself after the first one.
		locationManager.requestLocationUpdates( provider, 0, 0, locationListener);
	}

	/* Stop location updates when the Activity is paused; onResume requests them again */
	@Override
	public void onPause() {
		super.onPause();
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(locationListener);
	}

	
	/**
	 * Wraps forward: with 36 sheets, 35 gives 0 and 10 gives 11. The initial value of 1 is
	 * overwritten on every path.
	 */
	public  Integer IncRef(Integer Ref) {
	Integer NextRef = 1;
		if (Ref >= pics.length - 1) {
			NextRef = 0;
		} else {
			NextRef = (Ref + 1);
		}	
		return NextRef;
	}

	
	/**
	 * Wraps backward: 0 gives 35 and 7 gives 6.
	 */
	public  Integer DecRef(Integer Ref) {
		Integer NextRef = 1;
		if (Ref <= 0) {
			NextRef =  (pics.length - 1);
		} else {
			NextRef = (Ref - 1);
		}	
		return NextRef;
	}
	
	
	/**
	 * Positions south of the first reference or north of the last are clamped to the end sheets
	 * without checking longitude. Otherwise the method takes the smallest squared difference in
	 * degrees, counting a degree of longitude equal to a degree of latitude. No square root is
	 * needed because only the order matters. The strict comparison keeps the earlier index on a
	 * tie. For example, latitude 54.2 gives 0 and latitude 54.9 gives 35.
	 */
	public  Integer NearestMap(float Lat, float Lon, float GeoRefLat[], float GeoRefLon[]) {
		Integer MapIndex = 0;
		// Far larger than any squared degree difference in range, so the first sheet checked
		// always becomes the first candidate.
		float Dist = 100000f;
		float check = 0f;
		
		if (Lat < GeoRefLat[0]) { 
			MapIndex = 0;
		} else if (Lat > GeoRefLat[GeoRefLat.length - 1]) {
			MapIndex = GeoRefLat.length - 1;
		} else {
			for (int i = 0; i < GeoRefLon.length ; i++) {
				check = ((Lat - GeoRefLat[i]) * (Lat - GeoRefLat[i])) + ((Lon - GeoRefLon[i]) *  (Lon - GeoRefLon[i]));
				if (check <  Dist) {
					MapIndex = i;
					Dist = check;
				}
			}
		}
		return MapIndex;
	}

	@Override
	public View makeView() {
		// Called by the ImageSwitcher for each view it alternates between; every view fills the
		// frame and letterboxes on black.
		ImageView iView = new ImageView(this);
		iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
		iView.setBackgroundColor(Color.BLACK);
		return iView;
	}


	/* Called when a touch screen event was not handled by any of the views under it.
	 * This is most useful to process touch events that happen outside of your window bounds, 
	 * where there is no view to receive it. 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The detector turns raw events into calls to the on* methods below.
		return gestureScanner.onTouchEvent(me);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the gesture, so the detector goes on to report flings and long
		// presses for it.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			/* Swipes only change the map while a map, not the key, is shown */
			if (key_display != true) {
				// A fling that drifts more than 250 px vertically is not treated as a swipe and
				// leaves the sheet unchanged.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// A finger moving right to left steps back one sheet, for example from 0 to 35.
				// The animations are set before the image changes so that this change uses them.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE	&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					//swipe left
					currentMap = DecRef(currentMap);

				    //Customize and load the animations before changing the image
					iSwitcher.setInAnimation(this,R.anim.slide_in_left);
				    iSwitcher.setOutAnimation(this,R.anim.slide_out_right);
					iSwitcher.setImageResource(pics[currentMap]);
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //swipe right
					currentMap = IncRef(currentMap);
			    	//Customize and load the animations before changing the image
				    iSwitcher.setInAnimation(this,R.anim.slide_in_right);
				    iSwitcher.setOutAnimation(this,R.anim.slide_out_left);
					iSwitcher.setImageResource(pics[currentMap]);
				} else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //swipe up

				} else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    //swipe down
				}
			}
			} catch (Exception e) {
				//nothing
			}
			// Any exception inside the handler is swallowed, and the fling is still reported as
			// handled.
			return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	
		// Sends the reference point of the selected sheet together with the last device position:
		// the latest fix, else the last known location at launch, else 0.
		float Lat = GeoRefLat[currentMap];
		float Lon = GeoRefLon[currentMap];
		// The floats are written in Java's default decimal form; lat and lng stay 0 if no location
		// has been obtained yet.
		String URI = "http://www.trailmaps.example/CumbriaWay/CWMap.html?Lat=" + Lat + "&Lon=" + Lon + "&mLat=" + lat +"&mLon=" + lng;
		Toast mToast = Toast.makeText(getApplicationContext(),URI, Toast.LENGTH_SHORT);
		mToast.show(); 
		
		Uri geoUri = Uri.parse(URI);
		Intent mapCall = new Intent(Intent.ACTION_VIEW, geoUri);
		// Opens the URL with ACTION_VIEW, which usually means a browser.
		startActivity(mapCall);
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return true;
	}


	@Override
	public void onShowPress(MotionEvent e) {
		
	}


	@Override
	public boolean onSingleTapUp(MotionEvent e) {
	       // Each tap flips the display; showing a map always uses the current value of
	       // currentMap, so a sheet chosen by location appears on the next tap from the key.
	       if(key_display == true) {
	         iSwitcher.setImageResource(pics[currentMap]);
	         key_display = false;
	       } else {
	         iSwitcher.setImageResource(R.drawable.key);
	         key_display = true;
	       }
	       return true;
	}
	

	/* Class My Location Listener */

	public class MyLocationListener implements LocationListener
	{

		@Override
		public void onLocationChanged(Location loc)
		{
		
			// Keeps the fix in the activity fields, which long press sends as the device position.
			lat = (float) (loc.getLatitude());
			lng = (float) (loc.getLongitude());
			latituteField = String.valueOf(lat);
			longitudeField = String.valueOf(lng);
			// Setting the flag makes the next tap take the branch that shows pics[currentMap],
			// which is now the nearest sheet.
			key_display = true;
			currentMap = NearestMap(lat,  lng,  GeoRefLat, GeoRefLon);
						
			// One fix is enough; after a pause, onResume registers the listener again and the
			// nearest sheet is chosen again.
			locationManager.removeUpdates(locationListener);
			Toast.makeText( CumbriaWay.this,"Lat:  " + latituteField + "Lon:  " + longitudeField + "\n" + "Tap Screen to jump to this location" , Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			Toast.makeText( getBaseContext(), "Provider: " + provider + " disabled", Toast.LENGTH_SHORT ).show();
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			Toast.makeText( getBaseContext(), "Provider: " + provider + " enabled", Toast.LENGTH_SHORT ).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
			String showStatus = "";
			// For AVAILABLE the text stays empty, so the toast shows only the provider name;
			// OUT_OF_SERVICE falls through to the same text as TEMPORARILY_UNAVAILABLE.
			switch (status) {
			case LocationProvider.AVAILABLE:

				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
			case LocationProvider.OUT_OF_SERVICE:
				showStatus = "temporarily unavailable";
				break;
			}
			Toast.makeText( getBaseContext(), provider + " " + showStatus, Toast.LENGTH_SHORT ).show();
		}
	}/* End of Class MyLocationListener */
}
