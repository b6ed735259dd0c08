package com.evvivo.architect;

import com.evvivo.common.startup.StartupConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * A StartupConfiguration for <code>ArchitectViews</code>. Specifies whether the developer
 * wants to enable (GEO, IMAGE TRACKING, INSTANT TRACKING) or not.
 * 
 */
public final class ArchitectStartupConfiguration extends StartupConfiguration {
	
	public final static String ORIGIN_TITANIUM = "TITANIUM";
	public final static String ORIGIN_PHONEGAP = "CORDOVA";
	public final static String ORIGIN_DEFAULT  = "JAVASCRIPT_API";
	public final static String ORIGIN_XAMARIN = "XAMARIN";
	public interface Features {

		/** the GEO feature */
		public static final int Geo = 1;

		/** the IMAGE TRACKING feature */
		public static final int ImageTracking = 1 << 1;

		@Deprecated
		public static final int Tracking2D = ImageTracking;

		/** the INSTANT TRACKING feature */
		public static final int InstantTracking = 1 << 2;

	}

	private int features;

	/**
	 * Instantiates a new ArchitectStartupConfiguration, enabling GEO and IMAGE TRACKING.
	 */
	public ArchitectStartupConfiguration() {
		super();
		this.features = Features.Geo | Features.ImageTracking;
	}

	public int getFeatures() {
		return this.features;
	}

	public void setFeatures(final int features) {
		this.features = features;
	}

	@Override
	public boolean isValidOrigin() {
		List<String> validOrigins = new ArrayList<String>();
		validOrigins.add(ORIGIN_PHONEGAP);
		validOrigins.add(ORIGIN_TITANIUM);
		validOrigins.add(ORIGIN_XAMARIN);
		validOrigins.add(ORIGIN_DEFAULT);
		
		return mOrigin != null && validOrigins.contains(mOrigin);
	}

	@Override
	public String getDefaultOrigin() {
		return ORIGIN_DEFAULT;
	}
}
