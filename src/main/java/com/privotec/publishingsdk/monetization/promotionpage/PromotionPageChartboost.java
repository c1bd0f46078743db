/*
 * Combines a promotion page and Chartboost into one Source that prefers the promotion page and
 * falls back to Chartboost per location. It makes itself the alternate delegate of both, so their
 * callbacks arrive here and are passed to the outer delegate with this object as caller. For each
 * location it records whether the promotion page has answered and whether fallback is allowed.
 * Until the promotion page answers for a location, show and isLocationReady report false instead
 * of trying Chartboost. onClosed forgets all answers, so every location waits for a fresh one.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PromotionPageChartboost extends Source implements LocationInternalDelegate {
	
	private PromotionPageImpl mPromotionPage;
	private ChartboostImpl mChartBoost;
	private LocationInternalDelegate mDelegate;
	/**
	 * Maps each location to a fallback flag. It starts false for each promotion page location and
	 * becomes true when the promotion page fails there.
	 */
	private Map<String, Boolean> mPromotionPageStatus = new HashMap<String, Boolean>();
	/**
	 * Holds the locations where the promotion page has reported loaded or failed. Entries are
	 * added on each callback without a check, so duplicates can occur.
	 */
	private List<String> mPromotionPageReceivedResponse = new ArrayList<String>();
	/**
	 * Holds the source whose show last succeeded, so close reaches the same one.
	 */
	private Source mShownSource;
	private boolean mClosedByBackButton = false;
	
	public PromotionPageChartboost(PublishingSDKAppInfo appInfo, PromotionPageImpl pp, ChartboostImpl cb, LocationInternalDelegate delegate) {
		super(appInfo);
		
		mPromotionPage = pp;
		if(mPromotionPage != null) {
			mPromotionPage.setAltDelegate(this);
			Set<String> locations = mPromotionPage.getLocations();
			for(String location : locations) {
				mPromotionPageStatus.put(location, false);
			}
		}
		mChartBoost = cb;
		// Chartboost is used without a null check here and in every method, so cb is required; pp
		// may be null.
		mChartBoost.setAltDelegate(this);
		mDelegate = delegate;
		
	}
	
	@Override
	public boolean show(String location) {
		mClosedByBackButton = false;
		
		if(mPromotionPage != null) {
			if(mPromotionPage.show(location)) {
				mShownSource = mPromotionPage;
				return true;
			} else if(!mPromotionPageReceivedResponse.contains(location)) {
				return false;
			}
		}
		
		if(mChartBoost.show(location)) {
			mShownSource = mChartBoost;
			return true;
		} 
		
		
		return false;
	}

	@Override
	public boolean isLocationReady(String location) {
		if(mPromotionPage != null) {
			if(mPromotionPage.isLocationReady(location)) {
				return true;
			} else if(!mPromotionPageReceivedResponse.contains(location)) {
				return false;
			}
		}
		
		return mChartBoost.isLocationReady(location);			
	}

	@Override
	public boolean close() {
		if(mShownSource != null) {
			boolean ret = mShownSource.close();
			mShownSource = null;
			return ret;
		}
		
		return false;
	}

	@Override
	public void enable(boolean e) {
		if(mPromotionPage != null) {
			mPromotionPage.enable(e);
			mChartBoost.enable(e);
		} else {
			mChartBoost.enable(e);
		}
	}

	@Override
	public void setLocation(String locationName) {
		if(mPromotionPage != null) {
			mPromotionPage.setLocation(locationName);
			mChartBoost.setLocation(locationName);
		} else {
			mChartBoost.setLocation(locationName);
		}
	}

	@Override
	public void onLocationLoaded(String location, Object caller) {
		if(mPromotionPage == null) {
			mDelegate.onLocationLoaded(location, caller);
		} else if(mPromotionPage == caller) {
			mPromotionPageReceivedResponse.add(location);
			mDelegate.onLocationLoaded(location, this);
		} else if( (mChartBoost == caller && mPromotionPage != null && (mPromotionPage.getLocations() == null || !mPromotionPage.getLocations().contains(location)))) {
			mDelegate.onLocationLoaded(location, this);
		} else if((mChartBoost == caller && mPromotionPageReceivedResponse.contains(location))) {
			Boolean useFallback = mPromotionPageStatus.get(location);
			if(useFallback == null || useFallback == true) {
				mDelegate.onLocationLoaded(location, this);
			}			
		}
	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
		// While a promotion page exists, Chartboost failures are not forwarded.
		if(mPromotionPage == null) {
			mDelegate.onLocationFailed(location, error, caller);
		} else if(mPromotionPage == caller) {
			mPromotionPageReceivedResponse.add(location);
			mPromotionPageStatus.put(location, true);
			// A Chartboost load that arrived before this failure was dropped, so Chartboost's
			// readiness is checked here instead.
			if(mChartBoost.isLocationReady(location)) {
				mDelegate.onLocationLoaded(location, this);
			} else {
				mDelegate.onLocationFailed(location, error, this);
			}
		} 
	}

	@Override
	public void onShown(String location, Object caller) {
		mDelegate.onShown(location, this);		
	}

	@Override
	public void onShowFailed(String location, Object caller) {
		mDelegate.onShowFailed(location, this);
	}

	@Override
	public void onClosed(String location, Object caller) {
		mPromotionPageReceivedResponse.clear();
		Source source = caller instanceof Source ? (Source)caller : null;
		if(source != null) {
			// Copies the back-button flag from whichever source closed, so isClosedByBackButton
			// reports it.
			mClosedByBackButton = source.isClosedByBackButton();
		}
		mDelegate.onClosed(location, this);
	}

	@Override
	public void onClicked(String location, Object caller) {
		mDelegate.onClicked(location, this);
	}

	@Override
	public boolean isClosedByBackButton() {
		return mClosedByBackButton;
	}
}
