/*
 * RTMP push publish session: the constructor sets the inherited type to PUSHPUBLISH_TYPE_RTMP, and
 * all other behaviour comes from PushPublishSessionBase.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

public class PushPublishSessionRTMP extends PushPublishSessionBase
{
	public PushPublishSessionRTMP()
	{
		this.type = IPushPublish.PUSHPUBLISH_TYPE_RTMP;
	}
}
