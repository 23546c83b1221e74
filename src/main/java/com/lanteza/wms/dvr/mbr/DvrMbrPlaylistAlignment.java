/*
 * Full MBR playlist alignment that takes its settings from the first store's application DVR
 * properties and chooses the time scale used to line up the stores. recalculateAlignment runs a
 * fresh DvrMbrAlignmentResolver on each call, which either creates or updates the alignment.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {
	
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;
	
	private boolean useUtcTimeScale = false;
	
	public DvrMbrPlaylistAlignment(List<Long> requestedPlaylistIndexes, List<IDvrStreamStore> stores) {
		super(requestedPlaylistIndexes, stores);
		
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store: stores) {
			if (appInstance == null) {
				appInstance = store.getAppInstance();
			}
			
			if (!store.hasVideo()) {
				// Any store without video switches the alignment type to 8 for the whole set.
				alignmentType = 8;
			} 
		}
		
		if (appInstance != null) {
			WMSProperties dprops = appInstance.getDvrProperties();
			// DVR properties are merged into the inherited properties before the settings below
			// are read, so each setting falls back to its base class value when unset.
			properties.putAll(dprops);
		}
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.getChars("", -23), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf(45, ""), minimumUtcTimeGapSize);
		// This is read before doDebug is updated, so its default is the base debug value, not the
		// configured one.
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.lastIndexOf(65, ""), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.getChars("", 11), doDebug);
		useUtcTimeScale = properties.getPropertyBoolean(JSON.getChars("", 54), useUtcTimeScale);
		
		// A configured UTC scale overrides the per-store choice here and in recalculateAlignment.
		if (useUtcTimeScale) {
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		} else {
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	@Override
	public void recalculateAlignment(boolean waitForCreation) {
		
		DvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);		
		
		// Unless UTC is forced, the time scale is chosen again from the current ordered stores on
		// each recalculation.
		if (!useUtcTimeScale) {
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(orderedStores.values());
		}
		
		// true runs createAlignment and false runs updateAlignment, both on this same alignment.
		if (waitForCreation) {
			alignmentResolver.createAlignment();
		} else {
			alignmentResolver.updateAlignment();
		}
		
	}

}
