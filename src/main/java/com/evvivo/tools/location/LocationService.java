package com.evvivo.tools.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Service that handles sharing location updates and requests between different major parts of the
 * application while maintaining control over the whole location retrieval process.
 */
public class LocationService extends Service {
	// location filter/search parameters
	private static final long TIMEOUT_MS = 0;
	private static final long MAX_AGE_MS = 0; // 0 mins
	private static final long MIN_TIME_MS = 0;
	private static final long MIN_DISTANCE_M = 0;

	/** inner Helper Class providing access to the inner calls of the LocationService */
	public class LocalBinder extends Binder  {
		/** @return a reference to the LocationService **/
		public LocationService getService() {
			return LocationService.this;
		}
	}

	/**
	 * The binder of the LocationService that returns a LocalBinder instance
	 */
	private final IBinder binder = new LocalBinder();

	/** the UpdateDispatcher dispatching location updates to requested listeners */
	private final UpdateDispatcher dispatcher = new UpdateDispatcher();

	/** Reference to the locationManager obtained through the Context */
	private LocationManager locationManager;

	/**
	 * is GPS enabled?
	 */
	private boolean gpsEnabled = false;

	/**
	 * is Network enabled?
	 */
	private boolean networkEnabled = false;

	/**
	 * Called whenever the Service is being bound.
	 * @return the IBinder holding access to the LocationService (LocalBinder)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	/**
	 * The Service cant be started to run indefinitely. Instead the bindService() method has to be used
	 * to receive a reference to this Service.
	 * @throws IllegalStateException in any case
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Throwing makes startService fail, so the Service lives only as long as it has bound
		// clients.
		throw new IllegalStateException("This Service cant be started to run indefinitely. Use bindService instead!");
	}

	/**
	 * Initializes the LocationService and the locationManager if available.
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Provider availability is read once here and is not refreshed for the lifetime of the
		// Service.
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// isProviderEnabled can throw, for example without location permission, and any failure
		// counts as the provider being disabled.
		try {
			this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
            this.gpsEnabled = false;
		}

		try {
			this.networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
            this.networkEnabled = false;
		}
	}

	/**
	 * Clears all requests from the UpdateDispatcher and removes all location updates from the locationManager.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stop provider callbacks to the dispatcher before dropping its requests.
		this.locationManager.removeUpdates(this.dispatcher);
		this.dispatcher.clear();

		super.onDestroy();
	}

	/**
	 * @param timeout maximum time to wait for a location update in milliseconds
	 * @param listener the location listener for the location update
	 * @return false, iff no provider is available
	 */
	public boolean getFirstAvailableLocation(final long timeout, final LocationListener listener) {
		if (!this.gpsEnabled && !this.networkEnabled) {
			return false;
		}

		// The timer starts before the providers are registered, so the timeout counts from this
		// call. Both providers share one TimeoutListener, so the first fix from either ends the
		// wait.
		final TimeoutListener timeoutListener = new TimeoutListener(listener);
		timeoutListener.scheduleTimeout(timeout);

		if (this.gpsEnabled) {
			// Zero time and zero distance ask for fixes as often as the provider delivers them.
			// These constants are used only for the one-shot requests here.
			this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, timeoutListener);
		}

		if (this.networkEnabled) {
			this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, timeoutListener);
		}

		return true;
	}

	/**
	 * @return the last known location from available providers
	 */
	public Location getLastKnownLocation() {
		Location location = null;

		// When GPS is enabled only GPS is asked. The network provider is not consulted even if GPS
		// returns null.
		if (this.gpsEnabled) {
			location = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} else if (this.networkEnabled) {
			location = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		return location;
	}

	/**
	 * Registers a listener for location updates; re-registers the dispatcher at the locationManager
	 * when the new request lowers the minimum time or distance.
	 * @return false, iff no provider is available
	 */
	public boolean requestLocationUpdates(final long minTime, final float minDistance, final LocationListener listener) {
		if (!this.gpsEnabled && !this.networkEnabled) {
			return false;
		}

		final LocationRequest request = new LocationRequest(minTime, minDistance, listener);

		// Re-register only when the new request became the head of either sorted list, meaning it
		// lowered the minimum time or distance. Example: existing 5000 ms/10 m plus new 1000 ms/50
		// m registers the dispatcher with 1000 ms and 10 m, values taken from different requests.
		if (this.dispatcher.addRequest(request)) {
			// Drop the old registration first so the dispatcher is registered once per provider,
			// with the new minimum values.
			this.locationManager.removeUpdates(this.dispatcher);

			if (this.gpsEnabled) {
				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.dispatcher.getMinTime(), this.dispatcher.getMinDistance(), this.dispatcher);
			}

			if (this.networkEnabled) {
				this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, this.dispatcher.getMinTime(), this.dispatcher.getMinDistance(), this.dispatcher);
			}
		}

		return true;
	}

	/**
	 * Removes the location update request of the given listener and stops all updates once no request is left.
	 * @param listener the listener to remove
	 */
	public void removeUpdates(final LocationListener listener) {
		this.dispatcher.removeRequest(listener);
		// Removing a request never re-registers, so the manager keeps the old, possibly smaller
		// minimums until the last request is gone.
		if (this.dispatcher.hasNoRequests()) {
			this.locationManager.removeUpdates(this.dispatcher);
		}
	}

	/**
	 * TimeoutListener extends TimerTask implements LocationListener: A LocationListener that sets a timer
	 * waiting for receiving the next location update. Once the listener is registered for receiving updates
	 * from the locationManager and the timeout is elapsed the registered listener is used to return a
	 * location that either is null or the newest location being retrieved from available providers.
	 */
	class TimeoutListener extends TimerTask implements LocationListener {
		/** the encapsulated LocationListener */
		private final LocationListener listener;

		/** the Timer governing the timeout between registering for updates and receiving a location */
		private final Timer timer;

		/**
		 * Creates a new TimeoutListener encapsulating the given listener.
		 * @param listener the encapsulated LocationListener.
		 */
		public TimeoutListener(final LocationListener listener) {
			this.timer = new Timer();
			this.listener = listener;
		}

		/**
		 * Whenever a new location is retrieved the timer will be cancelled, the provided Location passed to the
		 * encapsulated listener and this listener removed from the locationManager.
		 * @param location the recently obtained location
		 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
		 */
		@Override
		public void onLocationChanged(final Location location) {
			// Cancel first so run() does not later deliver a second, fallback location for the
			// same wait.
			this.timer.cancel();
			this.listener.onLocationChanged(location);
			// Unregistering from both providers keeps this one-shot listener from receiving
			// further fixes.
			LocationService.this.locationManager.removeUpdates(this);
		}

		/**
		 * Passes the event to the encapsulated listener.
		 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
		 */
		@Override
		public void onProviderDisabled(final String provider) {
			this.listener.onProviderDisabled(provider);
		}

		/**
		 * Passes the event to the encapsulated listener.
		 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		@Override
		public void onProviderEnabled(final String provider) {
			this.listener.onProviderEnabled(provider);
		}

		/**
		 * Passes the event to the encapsulated listener.
		 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
		 */
		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			this.listener.onStatusChanged(provider, status, extras);
		}

		/**
		 * Sets the timer of the TimeoutListener to the wished timeout.
		 * @param timeout the wished timeout in milliseconds
		 */
		public void scheduleTimeout(final long timeout) {
			// A TimerTask can be scheduled only once, so each TimeoutListener serves a single
			// wait. A negative timeout makes Timer.schedule throw.
			this.timer.schedule(this, timeout);
		}

		/**
		 * When called once the timeout has passed:
		 * Removes the listener from the LocationService and retrieves the last known location from the locationManager.
		 * If there are multiple available locations, the most recent one gets passed to the encapsulated listener.
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			// run() executes on the Timer's own thread, so the wrapped listener is called from
			// that thread, not the main thread. Cancelling lets that thread end after this run.
			this.timer.cancel();
			LocationService.this.locationManager.removeUpdates(this);
			Location gpsLocation = null;
			Location networkLocation = null;
			if (LocationService.this.gpsEnabled) {
				gpsLocation = LocationService.this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}

			if (LocationService.this.networkEnabled) {
				networkLocation = LocationService.this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

			if (gpsLocation != null && networkLocation != null) {
				// The fix with the later timestamp wins; on equal times the network fix is passed.
				if (gpsLocation.getTime() > networkLocation.getTime()) {
					this.listener.onLocationChanged(gpsLocation);
				} else {
					this.listener.onLocationChanged(networkLocation);
				}
			} else if (gpsLocation != null) {
				this.listener.onLocationChanged(gpsLocation);
			} else if (networkLocation != null) {
				this.listener.onLocationChanged(networkLocation);
			} else {
				// The listener must accept null: it gets null when no enabled provider has a last
				// known fix.
				this.listener.onLocationChanged((Location) null);
			}
		}
	}

	/**
	 * The UpdateDispatcher is an implementation of the LocationListener interface performing the dispatching of
	 * available updates retrieved from multiple location providers and the according LocationListeners
	 */
	static class UpdateDispatcher implements LocationListener {

		/** list of location requests sorted by time */
		private final List<LocationRequest> requestsByTime = new ArrayList<LocationRequest>();

		/** list of location requests sorted by distance */
		private final List<LocationRequest> requestsByDistance = new ArrayList<LocationRequest>();

		/** location requests keyed by listener */
		private final HashMap<LocationListener, LocationRequest> requestsByListener = new HashMap<LocationListener, LocationRequest>();

		private UpdateDispatcher() {
		}

		/**
		 * min time of all requests between location updates
		 * @return 0, if there are no location updates requested, the requested time otherwise.
		 */
		public long getMinTime() {
			if (this.requestsByTime.isEmpty()) {
				return 0;
			} else {
				// The list is kept sorted ascending, so its head holds the smallest requested
				// interval.
				return this.requestsByTime.get(0).minTime;
			}
		}

		/**
		 * min distance of all requests between location updates
		 * @return 0, if there are no location updates requested, the requested distance otherwise.
		 */
		public float getMinDistance() {
			if (this.requestsByDistance.isEmpty()) {
				return 0f;
			} else {
				// The list is kept sorted ascending, so its head holds the smallest requested
				// distance.
				return this.requestsByDistance.get(0).minDistance;
			}
		}

		/**
		 * Adds a LocationRequest to all location listener caches and sorts them by requested min time/min distance.
		 * @param request the request to cache
		 * @return true when either the time or distance parameter from  the request was of minimum value; else false
		 */
		public boolean addRequest(final LocationRequest request) {
			// A listener holds one request: a new one replaces its old request in all caches.
			removeRequest(request.listener);
			this.requestsByTime.add(request);
			Collections.sort(this.requestsByTime, new TimeComparator());

			this.requestsByDistance.add(request);
			Collections.sort(this.requestsByDistance, new DistanceComparator());

			this.requestsByListener.put(request.listener, request);

			// Collections.sort is stable, so a new request that only ties the current minimum
			// sorts behind the older one and returns false. Example: with 1000 ms already held, a
			// new 1000 ms request leaves the head unchanged and the manager registration as it is.
			return request == this.requestsByTime.get(0) || request == this.requestsByDistance.get(0);
		}

		/** @return true iff requestsByListener are empty false otherwise */
		public boolean hasNoRequests() {
			return this.requestsByListener.isEmpty();
		}

		/**
		 * Removes a LocationRequest from all location listener caches.
		 * @param listener the listener to remove the location update request for
		 */
		public void removeRequest(final LocationListener listener) {
			// The map decides membership. An unknown listener is a no-op, and the lists are only
			// touched for a request that was found.
			final LocationRequest request = this.requestsByListener.remove(listener);
			if (request != null) {
				// LocationRequest does not override equals, so list removal matches this exact
				// instance.
				this.requestsByTime.remove(request);
				this.requestsByDistance.remove(request);
			}
		}

		/** removes all registered location requests */
		public void clear() {
			this.requestsByListener.clear();
			this.requestsByTime.clear();
			this.requestsByDistance.clear();
		}

		/**
		 * Delivers a recently obtained location to all listener which states a changed attribute
		 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
		 */
		@Override
		public void onLocationChanged(final Location location) {
			// Each request filters the shared stream on its own, because the dispatcher is
			// registered at the smallest time and distance of all requests. The loop runs over a
			// copy, as a listener may remove or renew its request from its callback.
			for (final LocationRequest request : new ArrayList<LocationRequest>(this.requestsByTime)) {
				if (request.shouldUpdate(location)) {
					// lastLocation is updated even when the listener is null, so the thresholds
					// still count from the last accepted fix.
					request.lastLocation = location;

					if (request.listener != null) {
						request.listener.onLocationChanged(location);
					}
				}
			}
		}

		/**
		 * Delivers a providerDisabled event to all listener
		 * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
		 */
		@Override
		public void onProviderDisabled(final String provider) {
			// Provider events reach every request, with no threshold filtering, looping over a copy
			// as onLocationChanged does.
			for (final LocationRequest request : new ArrayList<LocationRequest>(this.requestsByTime)) {
				if (request.listener != null) {
					request.listener.onProviderDisabled(provider);
				}
			}
		}

		/**
		 * Delivers a providerEnabled event to all listener
		 * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
		 */
		@Override
		public void onProviderEnabled(final String provider) {
			for (final LocationRequest request : new ArrayList<LocationRequest>(this.requestsByTime)) {
				if (request.listener != null) {
					request.listener.onProviderEnabled(provider);
				}
			}
		}

		/**
		 * Delivers a statusChanged event to all listener
		 * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
		 */
		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras) {
			for (final LocationRequest request : new ArrayList<LocationRequest>(this.requestsByTime)) {
				if (request.listener != null) {
					request.listener.onStatusChanged(provider, status, extras);
				}
			}
		}

		/**
		 * A comparator which performs a comparison of 2 location requests by measuring their distance.
		 */
		class DistanceComparator implements Comparator<LocationRequest> {
			private DistanceComparator() {
			}

			/**
			 * Compares two LocationRequests by the requested distance
			 * @param o1 the first object to be compared
			 * @param o2 the second object to be compared
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(final LocationRequest o1, final LocationRequest o2) {
				return compareDistance(o1,o2);
			}

			/**
			 * Compares two LocationRequests by the requested distance
			 * @param o1 the first LocationRequest to be compared
			 * @param o2 the second LocationRequest to be compared
			 * @return -1, if o1 < o2 (distance) or 1 if o1 > o2 or 0 if equal.
			 */
			public int compareDistance(final LocationRequest o1, final LocationRequest o2) {
				if (o1.minDistance < o2.minDistance) {
					return -1;
				} else if (o1.minDistance > o2.minDistance) {
					return 1;
				} else {
					return 0;
				}
			}
		}

		/**
		 * A comparator which performs a comparison of 2 location requests by measuring their time interval.
		 */
		class TimeComparator implements Comparator<LocationRequest> {
			private TimeComparator() {
			}

			/**
			 * Compares two LocationRequests by the time interval between requested updates
			 * @param o1 the first object to be compared
			 * @param o2 the second object to be compared
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(final LocationRequest o1, final LocationRequest o2) {
				return compareTime(o1,o2);
			}

			/**
			 * Compares two LocationRequests by the time interval between requested updates.
			 * @param o1 the first LocationRequest to be compared
			 * @param o2 the second LocationRequest to be compared
			 * @return -1, if o1 < o2 (time) or 1 if o1 > o2 or 0 if equal.
			 */
			public int compareTime(final LocationRequest o1, final LocationRequest o2) {
				return Long.compare(o1.minTime, o2.minTime);
			}
		}
	}

	/**
	 * A Request indicating a wish to listen for location updates.
	 */
	class LocationRequest {
		public final long minTime;
		public final float minDistance;
		public final LocationListener listener;

		/**
		 * The most recent location which has been successfully delivered to the listener;
		 * 
		 * Set to null on creation and updated whenever a new location is received and delivered to the listener
		 */
		public Location lastLocation = null;

		/**
		 * Creates a new LocationRequest for a single line between a LocationService and a registered LocationListener.
		 *
		 * @param minTime the minimum time interval between location updates, in milliseconds
		 * @param minDistance the minimum distance between location updates, in meters
		 * @param listener a LocationListener whose onLocationChanged() method will be called for each update
		 */
		public LocationRequest(final long minTime, final float minDistance, final LocationListener listener) {
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.listener = listener;
		}

		/** @return true iff the give location meets the requirements of the request */
		public boolean shouldUpdate(final Location location) {
			// The first location always passes; after that either threshold suffices. Example:
			// with 5000 ms/100 m, a fix 2000 ms later but 150 m away is delivered.
			return this.lastLocation == null ||
                    location.getTime() - this.lastLocation.getTime() >= this.minTime ||
                    location.distanceTo(this.lastLocation) >= this.minDistance;
		}
	}

}
