package com.lanteza.wms.drm.module.verimatrix;

import java.util.ArrayList;
import java.util.List;

// the key server resource of a stream: its content id, key positions and key rotation
public class VerimatrixResourceToStream
{
	String streamName = null;
	String contentId = null;
	long positionCount = -1;
	int keyRotateInterval = -1;
	int liveChunksPerKey = 0;
	int vodChunksPerKey = 0;
	/**
	 * Both lists start empty, never null, so they can be iterated before anything is added.
	 */
	List<String> keyIds = new ArrayList<String>();
	List<Long> positions = new ArrayList<Long>();
}
