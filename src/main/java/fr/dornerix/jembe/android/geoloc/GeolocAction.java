/*
 * Answers a JavaScript geolocation request with a single position. The builder makes a new action
 * for each request. execute reads the enabled providers and reports an error if there are none.
 * Otherwise it returns the first cached fix it finds, or subscribes to every provider until a fix
 * arrives. onLocationChanged turns the Location into a JSON object with coords and timestamp,
 * sends it to the onSuccess callback and removes the listener, so each subscription yields at most
 * one result.
 */
package fr.dornerix.jembe.android.geoloc;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import fr.dornerix.jembe.android.JembeActivity;
import fr.dornerix.jembe.android.js.action.Action;
import fr.dornerix.jembe.android.js.action.ActionBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeolocAction extends Action implements LocationListener {

    /**
     * Set on each execute call and used again in onLocationChanged to unregister this listener.
     */
    LocationManager lManager;
    
    JembeActivity activity;
    
    JSONObject args;

    private GeolocAction(final Handler handler, JembeActivity activity) {
        super(handler);
        this.activity = activity;

    }

    /**
     * Each getInstance call returns a new action bound to the captured handler and activity, so
     * each request is its own LocationListener with its own registrations.
     */
    public static ActionBuilder initActionBuilder(final JembeActivity activity, final Handler handler, WebView webView) {
        return new ActionBuilder() {
            public Action getInstance(JSONObject args) {
                return new GeolocAction(handler, activity);
            }
        };
    }


    @Override
    public boolean isForeground() {
        return true;
    }

    public void close() {
    }

    @Override
    public void execute(JSONObject args) throws JSONException {
        this.args = args;
        lManager = activity.getLocationManager();
        List<String> providers =  lManager.getProviders(true);
        // getProviders(true) lists only enabled providers. An empty list means no source is on, so
        // the script gets code "-1" and no listener is registered.
        if (providers == null || providers.isEmpty()) {
            Log.i("Jembe", "No providers found for geolocalisation");
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", "-1");
                obj.put("message", "Geoloc is not enabled");
                executeJs("onError", "json", obj.toString());
            } catch (Exception e) {
                Log.e("Jembe", "error executing http request", e);
                JSONObject obj = new JSONObject();
                obj.put("code", "-1");
                obj.put("message", "fail to execute request");
                executeJs("onError", "json", obj.toString());             
            }
            return;
        }
        
        // Testing last known location, and return immediatly it's found
        for(String provider : providers) {
            // Providers are tried in list order. The first non-null cached fix is used whatever
            // its age, and no updates are requested in that case.
            Location loc = lManager.getLastKnownLocation(provider); 
            if (loc != null) {
                onLocationChanged(loc);
                return;
            }
        }
        
        for(String provider : providers) {
            Log.d("Jembe", "using provider: "+provider);
            // Every enabled provider gets this same listener, with a 60000 ms minimum interval and
            // a 0 m minimum distance. Whichever provider delivers first triggers
            // onLocationChanged, and its removeUpdates call detaches the listener from all of
            // them.
            lManager.requestLocationUpdates(provider, 60000, 0, this);
        }
    }
    

    @Override
    public void onLocationChanged(Location location) {
        // Unregistering first stops further callbacks from the other providers. On the cached-fix
        // path nothing was registered, so the call changes nothing.
        lManager.removeUpdates(this);
        try {

            JSONObject obj = new JSONObject();
            JSONObject coords = new JSONObject();
            // The keys follow the browser Geolocation API position shape. altitudeAccuracy has no
            // source here and is always the string "-1", and heading is taken from the bearing in
            // degrees.
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("altitude", location.getAltitude());
            coords.put("accuracy", location.getAccuracy());
            coords.put("altitudeAccuracy", "-1");
            coords.put("heading", location.getBearing());
            coords.put("speed", location.getSpeed());
            obj.put("coords", coords);
            // getTime is milliseconds since the Unix epoch, in UTC.
            obj.put("timestamp", location.getTime());
            
            executeJs("onSuccess", "json", obj.toString());
        } catch (Exception e) {
            Log.e("Jembe", "Error while returing position: ", e);    
            // The nested try keeps a failure of the error callback inside this method; it is only
            // logged.
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", "-1");
                obj.put("message", "Error while returing position");
                executeJs("onError", "json", obj.toString());                 
            } catch (Exception ex) {
                Log.e("Jembe", "Fail to call error callback", ex);
            }
       }

    }

    /**
     * These three status callbacks do nothing, so a provider change after registration sends
     * nothing to the script.
     */
    @Override
    public void onProviderDisabled(String provider) {
        
    }

    @Override
    public void onProviderEnabled(String provider) {
        
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        
    }
    
    
}
