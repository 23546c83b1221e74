/*
 * A multi-bitrate playlist alignment, configured once from its stores and the application's DVR
 * properties, that delegates each recalculation to a new DvrMbrSimpleAlignmentResolver. The
 * constructor picks the alignment type, the gap thresholds, the debug flags and the time scale,
 * and it must run before any resolver reads them.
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

public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	public DvrMbrSimplePlaylistAlignment(List<Long> streamKeyList, List<IDvrStreamStore> streamStoreList)
	{
		super(streamKeyList, streamStoreList);

		IApplicationInstance appInstance = null; 

		// The application instance comes from the first store, and a single store without video
		// switches the whole alignment to audio items.
		for (IDvrStreamStore dvrStore : streamStoreList)
		{
			if(appInstance == null)
				appInstance = dvrStore.getAppInstance();
			
			// stores without video are aligned on audio items
			if (!dvrStore.hasVideo())
			{
				alignmentType = 8;
			}
		}
		
		if(appInstance != null)
		{
			WMSProperties appProps = appInstance.getDvrProperties();
			// Application DVR properties are merged in before the settings below are read, so they
			// can supply those values.
			properties.putAll(appProps);
		}
		
		// Each threshold keeps its current value when the property is absent.
		minimumPacketTimeGapSize = properties.getPropertyInt(JSON.getChars("", 1325 / 193), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.lastIndexOf(935 / 199, ""), minimumUtcTimeGapSize);

		doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.getChars("", 37 * 5), doDebug);
		doDebug = properties.getPropertyBoolean(Base64.lastIndexOf(40 - -59, ""), doDebug);
		
		// A set UTC property forces UTC time; otherwise the scale depends on whether every store's
		// packet times strictly increase.
		boolean blUtcTimeScale = properties.getPropertyBoolean(Base64.lastIndexOf(22 + 55, ""), false);
		if(blUtcTimeScale)
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(streamStoreList);
		}
	}

	@Override
	public void recalculateAlignment(boolean force)
	{
		// A new resolver is built for each call, so logging properties are read again every time.
		// force selects a full rebuild; otherwise the update path runs.
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
		if(force)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}
}
