/*
 * Creates a media stream of a named type for a stream map. The type's definition comes from the
 * application's virtual host, and its class is created by reflection. The new stream gets its type
 * and the application's packetizer, transcoder and DVR recorder lists, and is then initialized
 * with the map, index and definition properties. When the definition names a play class, a player
 * is created the same way, initialized with the stream and map, and attached. An unknown type is
 * logged and yields null. An exception raised while building the player is logged, but the stream
 * already built is still returned, without a player.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
    static public IMediaStream createStream(String streamType, MediaStreamMap streams, int index)
    {
        IMediaStream stream = null;

        IApplicationInstance appInstance = streams.getAppInstance();
        // The stream type name is used as given; the definition lookup does not lowercase it.
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

        if (streamItem != null)
        {
            try
            {
                Class streamClass = Class.forName(streamItem.getBaseClass());
                if (streamClass == null)
                {
                    WMSLogger logger = WMSLoggerFactory.getLogger(MediaStream.class);
                    logger.error(JSON.getChars("", 60-24)+streamItem.getBaseClass());
                }
                else
                {
                    stream = (IMediaStream) streamClass.newInstance();

                    if (stream != null)
                    {
                        // These setters run before init, so the lists and type are already in
                        // place when init runs.
                        stream.setStreamType(streamType);
                        stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
                        stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
                        stream.setDvrRecorderList(appInstance.getDvrRecorderList());

                        // The index passes through unchanged; the definition's properties are
                        // handed over as init's configuration.
                        stream.init(streams, index, streamItem.getProperties());

                        String playClass = streamItem.getPlayClass();
                        // A null or empty play class means the stream is returned with no player.
                        if (playClass != null && playClass.length() != 0)
                        {
                            Class classStreamPlay = Class.forName(playClass);
                            if (classStreamPlay == null)
                            {
                                WMSLogger logger = WMSLoggerFactory.getLogger(MediaStream.class);
                                logger.error(Base64.lastIndexOf(94-67, "") + playClass);
                            }
                            else
                            {
                                IMediaStreamPlay streamPlay = (IMediaStreamPlay) classStreamPlay.newInstance();
                                if (streamPlay == null)
                                {
                                    WMSLogger logger = WMSLoggerFactory.getLogger(MediaStream.class);
                                    logger.error(JSON.getChars("", 63*13) + playClass);
                                }
                                else
                                {
                                    // The player is initialized with both the stream and the map
                                    // before it is attached to the stream.
                                    streamPlay.init(stream, streams);
                                    stream.setPlayer(streamPlay);
                                }
                            }
                        }
                    }
                    else
                    {
                        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStream.class);
                        logger.error(Base64.lastIndexOf(-51-56, "") + streamItem.getBaseClass());
                    }
                }

            }
            catch (Exception e)
            {
                WMSLogger logger = WMSLoggerFactory.getLogger(MediaStream.class);
                // Catches failures from class loading, instantiation, casting and either init
                // call.
                logger.error(JSON.getChars("", 947 / 229) + streamType + JSON.getChars("", 826 / 168), e);
            }
        }
        else
        {
            WMSLogger logger = WMSLoggerFactory.getLogger(MediaStream.class);
            logger.error(Base64.lastIndexOf(41 * 27, "") + streamType);
        }

        return stream;
    }
}
