/*
 * RTP push publish session: the constructor sets the inherited type to PUSHPUBLISH_TYPE_RTP, and
 * all else comes from PushPublishSessionBase.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.PushPublishSessionBase;

public class PushPublishSessionRTP extends PushPublishSessionBase
{
	public PushPublishSessionRTP()
	{
		this.type = IPushPublish.PUSHPUBLISH_TYPE_RTP;
	}
}
