package com.calvolin.android_wiki2_library.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot location lookup. Listens on the allowed, enabled providers, takes the first fix that
 * arrives, and falls back to the last known fixes when the timer fires.
 */
public class MyLocation {

	
	
	Timer timer;
	LocationManager lm;
	LocationResult locationResult;
	
	
	// enabled flags as class level variables, shared with the listeners and the timer task.
	// they're only set in getLocation() for the providers that are allowed
	boolean gps_enabled = false;
	boolean network_enabled = false;
    
	
	/**
	 * The location may be null when no provider had a fix. The note names which path produced the
	 * result.
	 */
	public abstract static class LocationResult{
		public abstract void gotLocation(Location location, String note);
	}
	
	
	
	// NOTE: 
	// getLocation returns false IFF neither NETWORK nor GPS is enabled
	// You can check the type of provider using the parameters sent to gotLocation
	//     Look at the note (second parameter),
	//     and be sure to test for (location != null) 
	
	// IF TRUE, THEN gotLocation() WILL BE CALLED
	
	// Waits 20 seconds when GPS is enabled, otherwise 5 seconds, before cutting both off and falling back to the last known locations.
	
	// PARM - final Context context, 	Good Ol' Android Context
	// PARM - LocationResult result, 	Handler for async return of location data
	// PARM - boolean allowNetwork,		Set false if you want to exclude NETWORK-derived geographic position
	// PARM - boolean allowGPS			Set false if you want to exclude GPS-derived geographic position
   public boolean getLocation(Context context, LocationResult result, boolean allowNetwork, boolean allowGPS){

	   
	   
	   //I use LocationResult callback class to pass location value from MyLocation to user code.
	   locationResult=result;
	   // The LocationManager is fetched once and reused on later calls on this instance.
	   if(lm==null)
	       lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

	   
	   

	   if (allowGPS) {
		   // Any exception here leaves the flag unchanged, so the provider counts as off unless an
		   // earlier call enabled it.
		   try {
	          gps_enabled=lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		   }
		   catch(Exception ex) {}
	   }

	   
	   if (allowNetwork) {
		   try {
			   network_enabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		   }
		   catch(Exception ex) {}
	   }

	   

	   
	   // With no usable provider, no listener or timer is started, so gotLocation is never called.
	   if(gps_enabled==false && network_enabled==false)
		  return false;

	   
	   
	   // A minimum time and distance of 0 ask for every update. The listener unregisters after the
	   // first one.
	   if(gps_enabled)
	      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);

	   if(network_enabled)
	      lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
	   
	   int delay = gps_enabled ? 20000 : 5000;
	   timer=new Timer();
	   	// The fallback task runs on the Timer's background thread, not the caller's thread.
	   	timer.schedule(new GetLastLocation(), delay);
	   
	   return true;
   }
   
   LocationListener locationListenerGps = new LocationListener() 	{
      public void onLocationChanged(Location location) {
         // Cancel the pending fallback first, so the timer task does not report a second result.
         timer.cancel();
         locationResult.gotLocation(location, "from GPS onLocationChanged");
         lm.removeUpdates(this);
         // A GPS fix also stops the network listener, so a later network fix cannot report again.
         lm.removeUpdates(locationListenerNetwork);
      }
      public void onProviderDisabled(String provider) {}
      public void onProviderEnabled(String provider) {}
      public void onStatusChanged(String provider, int status, Bundle extras) {}
   };
   
   

   
   LocationListener locationListenerNetwork = new LocationListener() 	{
      public void onLocationChanged(Location location) 	{
          // Stops the pending fallback so it does not report this request a second time.
          timer.cancel();
         locationResult.gotLocation(location, "from Network onLocationChanged");
         lm.removeUpdates(this);
         // A network fix also stops the GPS listener, so a later GPS fix cannot report again.
         lm.removeUpdates(locationListenerGps);
      }
      public void onProviderDisabled(String provider) {}
      public void onProviderEnabled(String provider) {}
      public void onStatusChanged(String provider, int status, Bundle extras) {}
   };
   
   class GetLastLocation extends TimerTask 	{
      @Override
      public void run() 	{
         // This task is the timer's last, so its thread ends with it.
         timer.cancel();
         // Unregister both listeners before reading cached fixes, so no live fix arrives after
         // this result.
         lm.removeUpdates(locationListenerGps);
         lm.removeUpdates(locationListenerNetwork);
         
         Location net_loc=null, gps_loc=null;
         // Only providers that were allowed and enabled are consulted.
         if(gps_enabled)
             gps_loc=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
         if(network_enabled)
             net_loc=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
         
       //if there are both values use the latest one
         if(gps_loc!=null && net_loc!=null)
         {
             // getTime() is in milliseconds. The newer fix wins, and a tie goes to the network
             // fix.
             if(gps_loc.getTime()>net_loc.getTime())
                 locationResult.gotLocation(gps_loc, "from GPS timertask getLastKnownLocation (got both)");
             else 
            	 locationResult.gotLocation(net_loc, "from Network timertask getLastKnownLocation (got both)");
             
             return;
         }

         
         if(gps_loc!=null)
         {
             locationResult.gotLocation(gps_loc, "from GPS timertask getLastKnownLocation");
             return;
         }
         
         
         if(net_loc!=null)
         {
             locationResult.gotLocation(net_loc, "from Network timertask getLastKnownLocation");
             return;
         }
         
         
         // Neither provider had a cached fix, so the caller receives null.
         locationResult.gotLocation(null, "from timertask");
      }
   }
   
   
}
