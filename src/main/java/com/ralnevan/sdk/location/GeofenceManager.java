/*
 * Keeps Google Play services geofence triggers in step with the regions a server returns for a
 * device location, and reports region entry and exit back to that server. registerNearbyGeofences
 * or restoreGeofences claim the single update slot under updateLock, create a GeofenceUpdateStatus
 * and connect the GoogleApiClient. onConnected then runs a worker thread that fetches regions,
 * compares them with the regions stored through SdkData, and removes triggers, adds them, or does
 * both. The result callbacks chain into onRemovedGeofences and onAddGeofencesResult, which persist
 * the region JSON and end the update. Every path ends in disconnectClient or onConnectionFailed,
 * which clear the flag and the status so the next request can start.
 */
package com.ralnevan.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.ralnevan.sdk.Endpoint;
import com.ralnevan.sdk.SdkData;
import com.ralnevan.sdk.api.RalnevanSDK;
import com.ralnevan.sdk.util.HttpHelper;
import com.ralnevan.sdk.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OVERVIEW
 * ========
 * GeofenceManager is a singleton class that encapsulates all of the interactions with the Google LocationServices SDK
 *
 * <p>
 * registerNearbyGeofences
 *------------------------
 * registerNearbyGeofences connects the Google API client. Once connected, the new location is posted to the Ralnevan cloud
 * and the response is parsed into the list of Geofences in the area.
 * The triggers of the deprecated geofences are removed and then the triggers of the new ones are added.
 *
 *<p>
 * Geofence MESSAGING
 * ==================
 * Geofence transitions are delivered to the @{GeofenceIntentService}.
 */

public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	 public static final String COPYRIGHT =
		      "\n\nLicensed Materials - Property of Examplesoft\n" +
		      "5725E28, 5725S01, 5725I03\n" +
		      "\u05b2\u00a9 Copyright Examplesoft 2014, ${YEAR}.\n" +
		      "US Government Users Restricted Rights - Use, duplication or disclosure\n" +
		      "restricted by GSA ADP Schedule Contract with Examplesoft.\n\n";
	 
    private static final String TAG = "GeofenceManager";
    /**
     * Attribute names shared by the server response and the stored regions JSON, since both are
     * parsed by getGeofenceInfoFromResponse and both have the same shape.
     */
    private static final String JSON_ATTR_LOCATIONS = "locations";
    private static final String JSON_ATTR_REGIONID = "regionId";
    private static final String JSON_ATTR_LATITUDE = "latitude";
    private static final String JSON_ATTR_LONGTITUDE = "longitude";
    private static final String JSON_ATTR_RADIUS = "radius";

    /**
     * Guards only the creation of the singleton. The update flag and status are guarded separately
     * by updateLock.
     */
    private static final Object LOCK = new Object();
    /**
     * Pointer to singleton instance
     */
    private static volatile GeofenceManager instance                   = null;

    /**
     * Context of the first getInstance caller. It builds the client and the transition
     * PendingIntent and is used for SdkData and Endpoint lookups.
     */
    private Context context;
    /**
     * Location Client defined by Google Play services. Used to request geofencing addition and removal services.
     */
    private GoogleApiClient googleApiClient;
    
    /**
     * Set to true just before connect and cleared by disconnectClient or onConnectionFailed. While
     * it is true, register and restore requests are dropped, not queued, so at most one update
     * runs at a time.
     */
    private boolean updatingGeofencesInProgress = false;
    private final Object updateLock = new Object();
    
    /**
     * State of the one running update. The worker thread and the Play services callbacks read it
     * without the lock, and it is set to null when the update ends.
     */
    private GeofenceUpdateStatus currentUpdateStatus = null;
    
    /**
     * Builds one trigger per region and submits them all in one call under the shared transition
     * PendingIntent. The outcome arrives through AddGeofencesCallback in onAddGeofencesResult,
     * which disconnects. If building or submitting throws, this method disconnects itself, so the
     * update ends either way.
     */
    private void addNewGeofences(List<RalnevanGeofence> newGeofences) {
        try {
            List<Geofence> geofences = new ArrayList<Geofence>(newGeofences.size());
            for (RalnevanGeofence geofence : newGeofences) {
                // Triggers never expire: they stay registered as long as the stored regions hold
                // them, and an update removes the deprecated ones. Each trigger fires on both enter
                // and exit, and its request id is the region id reported back to the cloud.
                geofences.add(new Geofence.Builder()
                                  .setCircularRegion(geofence.getLat(), geofence.getLng(), geofence.getRadius())
                                  .setRequestId(geofence.getRegionId())
                                  .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                                      Geofence.GEOFENCE_TRANSITION_EXIT)
                                  .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                  .build());
                Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: added geofence trigger for: " + geofence);
            }
            // getTransitionPendingIntent returns a matching intent every time, so these triggers
            // can later be removed as a group by passing a freshly built intent.
            LocationServices.GeofencingApi
                .addGeofences(googleApiClient, geofences, getTransitionPendingIntent())
                .setResultCallback(new AddGeofencesCallback(this, geofences));
        } catch (Throwable e) {
            Logger.e(TAG, "unexpected error while building geofences triggers", e);
            disconnectClient();
        }
    }
    
    /**
     * Snapshot of one update. setReceivedGeofences must be called before setCurrentGeofences,
     * because the latter reads receivedGeofences to split the current regions. For example,
     * current {A,B} and received {B,C} give remaining {B}, deprecated {A} and new {C}.
     */
    private static class GeofenceUpdateStatus {

        /**
         * Null means a restore: stored regions are re-registered and the server is not queried.
         */
        private Location location;
        
        /**
         * Raw body of a successful server response. It stays null in a restore, on a non-200 reply
         * or on an I/O error, and only a non-null value is ever written back as the current
         * regions.
         */
        private String geofencesJSON;
        private List<RalnevanGeofence> receivedGeofences;
        private List<RalnevanGeofence> currentGeofences;
        
        /**
         * Filled by setCurrentGeofences. Remaining holds stored regions still sent by the server,
         * deprecated holds stored regions the server no longer sends, and new holds received
         * regions that are not remaining.
         */
        private List<RalnevanGeofence> remainingGeofences;
        private List<RalnevanGeofence> deprecatedGeofences;
        private List<RalnevanGeofence> newGeofences;
        
        private GeofenceUpdateStatus(Location location) {
            this.location = location;
            this.geofencesJSON = null;
            this.receivedGeofences = null;
            // These three lists start empty, so their getters never return null. receivedGeofences
            // and currentGeofences stay null until they are set.
            this.remainingGeofences = new LinkedList<RalnevanGeofence>();
            this.deprecatedGeofences = new LinkedList<RalnevanGeofence>();
            this.newGeofences = new LinkedList<RalnevanGeofence>();
        }
        
        public List<RalnevanGeofence> getCurrentGeofences() {
            return currentGeofences;
        }

        public List<RalnevanGeofence> getDeprecatedGeofences() {
            return deprecatedGeofences;
        }

        public String getGeofencesJSON() {
            return geofencesJSON;
        }

        public Location getLocation() {
            return location;
        }

        public List<RalnevanGeofence> getNewGeofences() {
            return newGeofences;
        }

        public List<RalnevanGeofence> getReceivedGeofences() {
            return receivedGeofences;
        }

        public List<RalnevanGeofence> getRemainingGeofences() {
            return remainingGeofences;
        }

        /**
         * Classifies each stored region by region id alone. A region whose id is unchanged counts
         * as remaining even if its coordinates or radius differ, so its existing trigger is kept
         * as it is.
         */
        public void setCurrentGeofences(List<RalnevanGeofence> currentGeofences) {
            this.currentGeofences = currentGeofences;
            
            // Linear contains lookups. Lists are short here because the server request asks for at
            // most 15 locations.
            List<String> ids = new ArrayList<String>(receivedGeofences.size());
            for (RalnevanGeofence geofence : receivedGeofences) {
                ids.add(geofence.getRegionId());
            }
            
            // Each stored entry is classified on its own, so a duplicated stored id lands twice in
            // the same list.
            for (RalnevanGeofence geofence : currentGeofences) {
                if (ids.contains(geofence.getRegionId())) {
                    remainingGeofences.add(geofence);
                } else {
                    deprecatedGeofences.add(geofence);
                }
            }
            
            // Must run after the loop, because new regions are computed against the remaining list
            // just built.
            detectNewGeofences();
            
            Logger.d(TAG, "Geofence update status report:" +
                          "\ncurrent geofences: " + currentGeofences +
                          "\nreceived geofenced: " + ids +
                          "\nremaining geofences: " + remainingGeofences +
                          "\ndeprecated geofences: " + deprecatedGeofences +
                          "\nnew geofences: " + newGeofences);
        }
        
        public void setGeofencesJSON(String geofencesJSON) {
            this.geofencesJSON = geofencesJSON;
        }

        public void setReceivedGeofences(List<RalnevanGeofence> receivedGeofences) {
            this.receivedGeofences = receivedGeofences;
        }

        /**
         * Received regions whose id is not among the remaining ones are new. When nothing remains,
         * every received region is new, so the id scan is skipped. For example, received {B,C} and
         * remaining {B} give new {C}.
         */
        private void detectNewGeofences() {
            if (! remainingGeofences.isEmpty()) {
                List<String> remainingIds = new ArrayList<String>(remainingGeofences.size());
                for (RalnevanGeofence geofence : remainingGeofences) {
                    remainingIds.add(geofence.getRegionId());
                }
                for (RalnevanGeofence geofence : receivedGeofences) {
                    if (!remainingIds.contains(geofence.getRegionId())) {
                        newGeofences.add(geofence);
                    }    
                }
            } else {
                newGeofences.addAll(receivedGeofences);
            }
        }
        
        
    }
    
    /**
     * Keeps the submitted Geofence list so the request ids can be passed on with the status code.
     */
    private static class AddGeofencesCallback implements ResultCallback<Status> {
        
        private GeofenceManager manager;
        private List<Geofence> geofences;
        
        private AddGeofencesCallback(GeofenceManager manager, List<Geofence> geofences) {
            this.manager = manager;
            this.geofences = geofences;
        }

        public void onResult(Status result) {
            // Request ids are the region ids set in addNewGeofences.
            String[] ids = new String[geofences.size()];
            for (int i = 0; i < ids.length; ++i) {
                ids[i] = geofences.get(i).getRequestId();
            }
            manager.onAddGeofencesResult(result.getStatusCode(), ids);
        }
    }

    /**
     * Used after removing every trigger by PendingIntent, when no stored region remains but the
     * server sent regions to add.
     */
    private static class RemoveAllGeofencesCallback implements ResultCallback<Status> {
        
        private GeofenceManager manager;
        
        private RemoveAllGeofencesCallback(GeofenceManager manager) {
            this.manager = manager;
        }

        public void onResult(Status result) {
            manager.onRemoveGeofencesByPendingIntentResult(result.getStatusCode());
        }
    }

    /**
     * Used both for removal by request ids and for the full removal when the server sent no
     * regions. Both outcomes go to onRemoveGeofencesByRequestIdsResult.
     */
    private static class RemoveDeprecatedGeofencesCallback implements ResultCallback<Status> {
        
        private GeofenceManager manager;
        
        private RemoveDeprecatedGeofencesCallback(GeofenceManager manager) {
            this.manager = manager;
        }
        
        public void onResult(Status result) {
            manager.onRemoveGeofencesByRequestIdsResult(result.getStatusCode());
        }


    }

    /**
     * Read without the lock by registerNearbyGeofences as a quick early-out. The decisive check is
     * repeated under updateLock.
     */
    private boolean isUpdatingGeofencesInProgress() {
        return updatingGeofencesInProgress;
    }

    /**
     * The client registers this instance for connection callbacks, so onConnected and
     * onConnectionFailed arrive here. The same client is connected and disconnected again for each
     * update.
     */
    protected GeofenceManager(Context context) {
        this.context = context;
        googleApiClient = new GoogleApiClient.Builder(context)
                              .addApi(LocationServices.API)
                              .addConnectionCallbacks(this)
                              .addOnConnectionFailedListener(this)
                              .build();
    }

    private String createDebugString(Location location) {
        return "lat = " + location.getLatitude() + " lng = " + location.getLongitude() +
               " provider = " + location.getProvider() + " accuracy = " + location.getAccuracy();
    }
    
    /**
     * Final step of every update path. It disconnects first, then clears the flag and status under
     * the lock, so a new request cannot connect before this disconnect has been issued.
     */
    private void disconnectClient() {
        googleApiClient.disconnect();
        synchronized (updateLock) {
           updatingGeofencesInProgress = false;
           currentUpdateStatus = null;
        }
        
    }

    /**
     * Parses {"locations":[{"regionId","latitude","longitude","radius"}...]}. It never returns
     * null: null input, unparsable text or a missing "locations" key all give an empty list. For
     * example, entries {"regionId":"a","latitude":1.5,"longitude":2,"radius":100} and
     * {"regionId":"b"} give one geofence "a", and "b" is logged and skipped.
     */
    public static List<RalnevanGeofence> getGeofenceInfoFromResponse(String serverResponse) {
        List<RalnevanGeofence> newGeofences = new LinkedList<RalnevanGeofence>();

        if (serverResponse != null) {
            try {
                // Try to parse the retrieved response as a JSON.
                JSONObject responseJSON = getJSONFromResponse(serverResponse);
                if (responseJSON != null) {
                    if (responseJSON.has(JSON_ATTR_LOCATIONS)) {
                        JSONArray locations = responseJSON.getJSONArray(JSON_ATTR_LOCATIONS);
                        for (int i = 0; i < locations.length(); ++i) {
                            JSONObject location = locations.getJSONObject(i);
                            if (location.has(JSON_ATTR_REGIONID) && location.has(JSON_ATTR_LATITUDE) &&
                                location.has(JSON_ATTR_LONGTITUDE) && location.has(JSON_ATTR_RADIUS)) {
                                RalnevanGeofence geofence = new RalnevanGeofence(location.getString(JSON_ATTR_REGIONID),
                                                                           location.getDouble(JSON_ATTR_LATITUDE),
                                                                           location.getDouble(JSON_ATTR_LONGTITUDE),
                                                                           (float) location.getDouble(JSON_ATTR_RADIUS));
                                newGeofences.add(geofence);
                            } else {
                                Logger.e(TAG, "Missing attribute(s) in a geofence object: " + location);
                            }
                        }
                    } else {
                        Logger.e(TAG, "Missing locations attribute in geofences response object: " + responseJSON);
                    }
                } else {
                    Logger.e(TAG, "Missing JSON object in geofences response");
                }
            } catch (JSONException e) {
                Logger.e(TAG, "Error requesting location", e);
            }
        }

        return newGeofences;
    }

    /**
     * Posts the location to <base>/locations/<app key>/local. Only an HTTP 200 body is parsed and
     * also stored in currentUpdateStatus, so currentUpdateStatus must be set before the call. Any
     * other code or an I/O error returns an empty list and leaves geofencesJSON null, which
     * onConnected uses to tell a failed request from an area with no regions.
     */
    private List<RalnevanGeofence> getGeofenceInfoFromRalnevanCloud(Location location) {

        List<RalnevanGeofence> newGeofences = new LinkedList<RalnevanGeofence>();
        String serverAppKey = RalnevanSDK.getAppKey(context);
        Uri geofenceUri = Uri.parse(Endpoint.getInstance(context).getTwoPlusURL())
                             .buildUpon()
                             .appendPath("locations")
                             .appendPath(serverAppKey)
                             .appendPath("local")
                             .build();
        String url = geofenceUri.toString();

        // The body is built by concatenation. The coordinates are doubles, so they print as JSON
        // numbers, and maxLocations caps the reply at 15 regions.
        String data = "{\"latitude\": " + location.getLatitude() + ", \"longitude\": " + location.getLongitude() + ", \"maxLocations\": 15}";
        try {
            HttpHelper.Response response = HttpHelper.post(url, data, "json");
            int httpCode = response.getHttpResponseCode();
            if (httpCode == HttpURLConnection.HTTP_OK) {
                newGeofences = getGeofenceInfoFromResponse(response.getResponseMessage());
                currentUpdateStatus.setGeofencesJSON(response.getResponseMessage());
            }
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Error requesting location", e);
        } catch (IOException e) {
            Logger.e(TAG, "Error requesting location", e);
        }

        return newGeofences;

    }

    /**
     * Returns the singleton instance of this class
     * @return instance
     */
    public static GeofenceManager getInstance(Context context) {
        // Double-checked locking on a volatile field. Only the first caller's context is kept, and
        // later contexts are ignored once the instance exists.
        if (instance != null) {
            return instance;
        }
        synchronized (LOCK) {
            if (instance() == null) {
                instance = new GeofenceManager(context);
            }
            return instance();
        }
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object, and logs the text.
     */
    private static JSONObject getJSONFromResponse(String response) throws JSONException {
        JSONObject responseJSON = null;
        try {
            responseJSON = new JSONObject(response);
        } catch (JSONException je) {
            Logger.e(TAG, "JSON Exception in reg response: HttpCode:" + response + " ,HttpResponseMsg: " + response, je);
        }

        return responseJSON;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields a PendingIntent that matches the one already
     * registered. This lets removal by intent find earlier triggers, and transitions go to
     * GeofenceIntentService.
     */
    private PendingIntent getTransitionPendingIntent() {
        Intent intent = new Intent(context, GeofenceIntentService.class);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns the singleton instance of this class
     * @return instance
     */
    private static GeofenceManager instance() {
        return instance;
    }

    /** Boolean indicating whether Google Play Service is available at the moment (call before registering geofencing triggers) */
    private boolean isServicesConnected() {
        // Check with Google Play that services are available.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
   
    /**
     * Status code 0 is success. On success, the server body is persisted as the current regions;
     * in a restore geofencesJSON is null, so the stored regions stay unchanged. On failure, the
     * new triggers are missing but any deprecated triggers were already removed, so the stored
     * JSON is rewritten without them to match what is registered. Both branches end the update.
     */
    public void onAddGeofencesResult(int statusCode, String[] requestIds) {
        if (statusCode == 0) {
            Logger.d(TAG,  "onAddGeofencesResult: event received. adding geofences succeeded");
            if (currentUpdateStatus.getGeofencesJSON() != null) {
                SdkData.setCurrentRegions(context, currentUpdateStatus.getGeofencesJSON());
                Logger.d(TAG, "onAddGeofencesResult - thread: new geofences status: " + SdkData.getCurrentRegions(context));        
            }
        } else {
            Logger.e(TAG, "Adding geofences failed");
            if (!currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                Logger.d(TAG, "onAddGeofencesResult: deprecated geofences were removed - updating current geofences state");
                try {
                    // Stored regions, e.g. locations [A,B,C] with A deprecated, become [B,C].
                    JSONObject geofencesJSON = getJSONFromResponse(SdkData.getCurrentRegions(context));
                    removeDeprecatedGeofences(geofencesJSON, currentUpdateStatus.getDeprecatedGeofences());
                    SdkData.setCurrentRegions(context, geofencesJSON.toString());
                    Logger.d(TAG, "onAddGeofencesResult - thread: new geofences status: " + SdkData.getCurrentRegions(context));        
                } catch (JSONException e) {
                    Logger.e(TAG, "JSON Exception while parsing geofences JSON: " + e.getMessage() +
                                  ". Current geofences state is invalid!!!");
                }
            }
        }
        disconnectClient();
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Logger.d(TAG, "onConnected: event received");

        // The work runs on a new thread so the blocking HTTP post does not run on the thread
        // delivering the connection callback.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A non-null location means a server update, and a null one means a restore.
                if (currentUpdateStatus.getLocation() != null) {
                    Logger.d(TAG, "onConnected - thread: retrieving geofences for: " + createDebugString(currentUpdateStatus.getLocation()));
                    // Received regions must be set before current ones, as setCurrentGeofences
                    // depends on them.
                    currentUpdateStatus.setReceivedGeofences(getGeofenceInfoFromRalnevanCloud(currentUpdateStatus.getLocation()));
                    currentUpdateStatus.setCurrentGeofences(getGeofenceInfoFromResponse(SdkData.getCurrentRegions(context)));
                    Logger.d(TAG, "onConnected - thread: received geofences for: " + createDebugString(currentUpdateStatus.getLocation()) +
                                  " - " + currentUpdateStatus.getReceivedGeofences());
                    
                    // With no regions received, every stored region is deprecated and none remain,
                    // so the branches below cover every combination of received, remaining and
                    // deprecated.
                    if (currentUpdateStatus.getReceivedGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: no geofences found for: " + createDebugString(currentUpdateStatus.getLocation()));
                        // geofencesJSON is null when the request failed, which deprecates nothing.
                        if (!currentUpdateStatus.getDeprecatedGeofences().isEmpty() && currentUpdateStatus.getGeofencesJSON() != null) {
                            Logger.d(TAG, "onConnected - thread: found deprecated geofences - removing all deprecated geofences");
                            // Since every stored region is deprecated here, removing every trigger
                            // of the shared intent removes exactly those. onRemovedGeofences then
                            // finds nothing new and stores the server's empty locations body.
                            final PendingIntent intent = getTransitionPendingIntent();
                            LocationServices.GeofencingApi
                                .removeGeofences(googleApiClient, intent)
                                .setResultCallback(new RemoveDeprecatedGeofencesCallback(GeofenceManager.this));    
                        } else {
                            Logger.d(TAG, "onConnected - thread: no deprecated geofences found - disconnecting");
                            disconnectClient();
                        }
                    } else if (currentUpdateStatus.getRemainingGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: no remaining geofences found - removing all of the current geofences: " +
                                      createDebugString(currentUpdateStatus.getLocation()));
                        final PendingIntent intent = getTransitionPendingIntent();
                        LocationServices.GeofencingApi
                            .removeGeofences(googleApiClient, intent)
                            .setResultCallback(new RemoveAllGeofencesCallback(GeofenceManager.this));
                    } else if (currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: no deprecated geofences found - no geofence triggers removal");
                        if (! currentUpdateStatus.getNewGeofences().isEmpty()) {
                            Logger.d(TAG, "onConnected - thread: found new geofences - adding triggers");
                            addNewGeofences(currentUpdateStatus.getNewGeofences());
                        } else {
                            Logger.d(TAG, "onConnected - thread: no new geofences - no geofence triggers addition");
                            disconnectClient();
                        }
                    } else {
                        Logger.d(TAG, "onConnected - thread: some current geofences are deprecated - partial geofence triggers removal");
                        // Mixed case: only the deprecated triggers are removed by id, and
                        // onRemovedGeofences then adds the new ones.
                        removeCurrentGeofences(currentUpdateStatus.getDeprecatedGeofences());
                    }
                    
                } else {
                    Logger.d(TAG, "onConnected - thread: restoring geofences");
                    // Stored regions become the received list and the current list is empty, so
                    // every stored region counts as new and is re-registered. geofencesJSON stays
                    // null, so storage is not rewritten afterwards.
                    currentUpdateStatus.setReceivedGeofences(getGeofenceInfoFromResponse(SdkData.getCurrentRegions(context)));
                    currentUpdateStatus.setCurrentGeofences(new ArrayList<RalnevanGeofence>());
                    if (! currentUpdateStatus.getNewGeofences().isEmpty()) {
                        Logger.d(TAG, "onConnected - thread: found geofences to restore");
                        addNewGeofences(currentUpdateStatus.getNewGeofences());
                    }  else {
                        Logger.d(TAG, "onConnected - thread: no geofences to restore");
                        disconnectClient();
                    }
                }
            }

        });

        thread.start();
        
    }
    
    /**
     * Runs after a successful removal. New regions are added and finish in onAddGeofencesResult.
     * Otherwise the server body becomes the stored state, since deprecated triggers are gone and
     * nothing new is needed.
     */
    private void onRemovedGeofences() {
        if (! currentUpdateStatus.getNewGeofences().isEmpty()) {
            Logger.d(TAG, "onRemovedGeofences: found new geofences - adding them");
            try {
                addNewGeofences(currentUpdateStatus.getNewGeofences());
            } catch (Throwable e) {
                Logger.e(TAG, "unexpected error while building geofences triggers", e);
                // The triggers for deprecated regions are already gone, so storage drops them, as
                // in the failure branch of onAddGeofencesResult.
                if (!currentUpdateStatus.getDeprecatedGeofences().isEmpty()) {
                    Logger.d(TAG, "onRemovedGeofences: deprecated geofences were removed - updating current geofences state");
                    try {
                        JSONObject geofencesJSON = getJSONFromResponse(SdkData.getCurrentRegions(context));
                        removeDeprecatedGeofences(geofencesJSON, currentUpdateStatus.getDeprecatedGeofences());
                        SdkData.setCurrentRegions(context, geofencesJSON.toString());
                        Logger.d(TAG, "onRemovedGeofences: new geofences status: " + SdkData.getCurrentRegions(context));        
                    } catch (JSONException ex) {
                        Logger.e(TAG, "JSON Exception while parsing geofences JSON: " + ex.getMessage() +
                                      ". Current geofences state is invalid!!!");
                    }
                }
                disconnectClient();
            }
        } else {
            Logger.d(TAG, "onRemovedGeofences: no new geofences - disconnecting");
            // Reached only after a removal. Both paths to that removal ensure the server returned
            // HTTP 200, so this body is non-null.
            SdkData.setCurrentRegions(context, currentUpdateStatus.getGeofencesJSON());
            Logger.d(TAG, "onRemovedGeofences: new geofences status: " + SdkData.getCurrentRegions(context));        
            disconnectClient();
        }
    }

   // Removes the triggers of the given geofences by their request ids
    private void removeCurrentGeofences(List<RalnevanGeofence> geofences) {
        // Request ids equal region ids, as set when the triggers were added.
        List<String> geofenceIds = new ArrayList<String>(geofences.size());
        for (RalnevanGeofence geofence : geofences) {
            geofenceIds.add(geofence.getRegionId());
        }
 
        LocationServices.GeofencingApi
                        .removeGeofences(googleApiClient, geofenceIds)
                        .setResultCallback(new RemoveDeprecatedGeofencesCallback(this));
     }

    /**
     * Edits the passed JSON in place, replacing "locations" with a copy that omits entries whose
     * regionId is deprecated. For example, [A,B,C] with deprecated [A] becomes [B,C]. It throws
     * JSONException if "locations" is missing or an entry lacks a regionId.
     */
    private void removeDeprecatedGeofences(JSONObject currentGeofences, List<RalnevanGeofence> deprecatedGeofences) throws JSONException {
        List<String> deprecatedIds = new ArrayList<String>(deprecatedGeofences.size());
        for (RalnevanGeofence geofence : deprecatedGeofences) {
            deprecatedIds.add(geofence.getRegionId());
        }

        JSONArray allGeofences = currentGeofences.getJSONArray(JSON_ATTR_LOCATIONS);
        JSONArray filteredGeofences = new JSONArray();
        // j advances only on kept entries, so the filtered array stays dense from index 0.
        for (int i = 0, j = 0; i < allGeofences.length(); ++i) {
            JSONObject location = allGeofences.getJSONObject(i);
            if (! deprecatedIds.contains(location.getString(JSON_ATTR_REGIONID))) {
                filteredGeofences.put(j++, location);
            }
        }

        currentGeofences.put(JSON_ATTR_LOCATIONS, filteredGeofences);
    }

    /**
     * Only logs. The update flag stays set, and the update continues if the client reconnects.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Logger.d(TAG, "onDisconnected: event received.");        
    }

    /**
     * Not marked as an override; it only logs.
     */
    public void onDisconnected() {
       Logger.d(TAG, "onDisconnected: event received.");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Clears the update under the lock so a later register or restore call can try again.
        synchronized (updateLock) {
           updatingGeofencesInProgress = false;
           currentUpdateStatus = null;
           Logger.d(TAG, "onConnectionFailed: Location client connection failed: " + connectionResult.getErrorCode());
        }
    }
    
    public void onRemoveGeofencesByPendingIntentResult(int statusCode) {
        // 0 is the success status code. On failure, no trigger changed and storage is left as it
        // was.
        if (statusCode == 0) {
            Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: event received. removing all geofences succeeded");
            onRemovedGeofences();
        } else {
            Logger.e(TAG, "Removing all geofences failed");
            disconnectClient();
        }
    }

 // Result of removing the triggers of the deprecated geofences
    public void onRemoveGeofencesByRequestIdsResult(int statusCode) {
        // On success, the flow continues to adding new regions or persisting the server body. On
        // failure, the update ends with storage unchanged.
        if (statusCode == 0) {
        	 Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult: event received. removing deprecated geofences succeeded");
             onRemovedGeofences();
        } else {
        	 Logger.e(TAG, "Removing deprecated geofences failed");
             disconnectClient();
        }
    }
    
    /**
     * Starts a server-driven update if none is running and Play services are available, and
     * otherwise drops the request with a log. connect returns at once, and the outcome arrives in
     * onConnected or onConnectionFailed.
     */
    public void registerNearbyGeofences(Location location) {

    	if (location == null) {
    		Logger.e(TAG, "registerNearbyGeofences received a null location");
    		return;
    	}
    	
    	Logger.d(TAG, "registerNearbyGeofences: was called with location: " + createDebugString(location));
    	// Unlocked pre-check to skip the lock in the common busy case. Two callers can both pass
    	// it, which is why the flag is tested again inside.
    	if (isUpdatingGeofencesInProgress() || !isServicesConnected()) {
            if (updatingGeofencesInProgress) {
                Logger.d(TAG, "registerNearbyGeofences: not connecting - update in progress");
            } else {
                Logger.d(TAG, "registerNearbyGeofences: not connecting - service is not connected");
            }
        } else {
            Logger.d(TAG, "registerNearbyGeofences: calling connect");
            
            // Claiming the flag, creating the status and connecting happen together under the
            // lock, so the status exists before any connection callback reads it.
            synchronized (updateLock) {
                if (! isUpdatingGeofencesInProgress()) {
                    updatingGeofencesInProgress = true;
                    currentUpdateStatus = new GeofenceUpdateStatus(location);
                    googleApiClient.connect();
                }
            }
        }
    }

    /**
     * Re-registers the stored regions, for example after triggers were lost. Every check runs
     * under the lock, and the request is silently skipped if an update is running or Play services
     * are unavailable.
     */
    public void restoreGeofences() {
        Logger.d(TAG, "restoreGeofences - restore request");
        
        synchronized (updateLock) {
            if (! isUpdatingGeofencesInProgress()) {
                if (isServicesConnected()) {
                    updatingGeofencesInProgress = true;
                    currentUpdateStatus = new GeofenceUpdateStatus(null);
                    googleApiClient.connect();
                }
            }
        }
    }

    // Reports a geofence entrance event to the Ralnevan cloud.
    boolean sendGeofenceEnteringReportUpdateToRalnevanCloud(String requestId) {
        // A region id doubles as the trigger request id, so a transition's request id can be
        // passed straight through.
        return sendGeofenceReportUpdateToRalnevanCloud(requestId, true);
    }

    boolean sendGeofenceExitingReportUpdateToRalnevanCloud(String geofenceId) {
        return sendGeofenceReportUpdateToRalnevanCloud(geofenceId, false);
    }
    /**
     * Posts {"xid":...,"regionId":...} to <base>/locations/<app key>/enter or /exit. It returns
     * true only on HTTP 204, and any other code or any exception gives false.
     */
    private boolean sendGeofenceReportUpdateToRalnevanCloud(String geofenceId, boolean entering) {
        String serverAppKey = RalnevanSDK.getAppKey(context);
        Uri geofenceUri = Uri.parse(Endpoint.getInstance(context).getTwoPlusURL())
                             .buildUpon()
                             .appendPath("locations")
                             .appendPath(serverAppKey)
                             .appendPath(entering ? "enter" : "exit")
                             .build();
        String url = geofenceUri.toString();

        try {
            Logger.d(TAG, "sendGeofenceReportUpdateToRalnevanCloud: sending " + (entering ? "entering" : "exiting") +
                                              " event for geofence: " + geofenceId);
            String xid = SdkData.getXid(context);
            String data = "{\"xid\": \"" + xid + "\", \"regionId\": \"" + geofenceId + "\"}";
            return HttpHelper.post(url, data, "json").getHttpResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;
        } catch (Exception e) {
            Logger.e(TAG, "Failed to send " + (entering ? "entering" : "exiting") + " event for region: " + geofenceId, e);
            return false;
        }
    }
    
}
