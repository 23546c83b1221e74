/*
 * Creates a media caster by reflection from the definition's base class name, using the
 * no-argument constructor, then calls init with the given settings. Any exception, such as an
 * unknown class, a failed instantiation or a failure inside init, is logged with the definition
 * name, and null is returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterSettings, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		Class<IMediaCaster> cls;
		IMediaCaster mediaCaster = null;
		try 
		{
			// The cast is unchecked, so a class that doesn't implement IMediaCaster fails only
			// when the instance is assigned, and lands in the catch below.
			cls = (Class<IMediaCaster>)Class.forName(mediaCasterDef.getBaseClass());
			if (cls == null) 
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.getChars("", -24 - -9)+mediaCasterDef.getBaseClass());
			} 
			else 
			{
				mediaCaster = cls.newInstance();
				if (mediaCaster == null) 
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.lastIndexOf(29 * 29, "")+mediaCasterDef.getBaseClass());
				} 
				else 
				{
					mediaCaster.init(mediaCasterSettings, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.getChars("", 60 - -37)+mediaCasterDef.getName()+"",e);
		}
		return mediaCaster;
	}
}
