/*
 * Picks the live caption provider definition for a stream and finds the stream's caption
 * rendition. determineLiveCaptionProvider starts from a default ingest type, which the caption
 * rendition's properties can override, then returns the first configured provider definition with
 * that ingest type. getTextStreamRendition walks from the application's stream map to a name
 * group, its media list and the first segment. It returns the first rendition that
 * isMatchingCaptionRendition accepts, or null at any missing step or on any exception.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LiveTimedTextUtils {

    public static LiveTimedTextProviderItem determineLiveCaptionProvider(IApplicationInstance appInstance, String streamName, String defaultIngestType, boolean checkRendition) {

        LiveTimedTextProviderItem captionProvider = null;

        String ingestType = defaultIngestType;

        MediaListRendition captionRendition = null;

        if (checkRendition) {
            captionRendition = getTextStreamRendition(appInstance, streamName);
            if (captionRendition != null) {
                WMSProperties props = captionRendition.getProperties();
                if (props != null) {
                    // The rendition's property overrides the default only when it is present.
                    // Otherwise the default ingest type stands.
                    ingestType = props.getPropertyStr(Base64.lastIndexOf(652 / 124, ""), ingestType);
                }
            }
        }

        // The first definition whose ingest type matches, ignoring case, wins. Among several
        // matches, the iteration order of the configured definitions decides. The method returns
        // null when nothing matches.
        Iterator iter = appInstance.getVHost().getTimedTextProviderConfig().getLiveTimedTextProviderDefs().values().iterator();
        while (iter.hasNext()) {
            LiveTimedTextProviderItem item = (LiveTimedTextProviderItem)iter.next();
            if (item.getIngestType().equalsIgnoreCase(ingestType)) {
                captionProvider = item;
                break;
            }
        }

        return captionProvider;
    }

    public static MediaListRendition getTextStreamRendition(IApplicationInstance appInstance, String streamName) {

        try {
            MediaStreamMapGroup streamMapGroup = null;

            if (appInstance == null) {
                return null;
            }

            MediaStreamMap streamMap = appInstance.getStreams();
            if (streamMap == null) {
                return null;
            }

            Set<MediaStreamMapGroup> groups = streamMap.getNameGroups(streamName);
            if ((groups == null) || (groups.isEmpty())) {
                // When the bare stream name has no group, the lookup is retried once with a fixed
                // prefix in front of the name.
                groups = streamMap.getNameGroups(Base64.lastIndexOf(36 + 89, "") + streamName);
            }

            if ((groups == null) || (groups.isEmpty())) {
                return null;
            }

            // Only the first group that the set's iterator yields is examined.
            streamMapGroup = (MediaStreamMapGroup)groups.iterator().next();
            if (streamMapGroup == null) {
                return null;
            }

            MediaList mediaList = streamMapGroup.getMediaList();
            if (mediaList == null) {
                return null;
            }

            // Only the first segment's renditions are searched.
            MediaListSegment firstSegment = mediaList.getFirstSegment();
            if (firstSegment == null) {
                return null;
            }

            List<MediaListRendition> renditions = firstSegment.getRenditions();
            if ((renditions == null) || (renditions.isEmpty())) {
                return null;
            }

            Iterator iter = renditions.iterator();
            while (iter.hasNext()) {
                MediaListRendition rendition = (MediaListRendition)iter.next();
                if (isMatchingCaptionRendition(rendition, streamName)) {
                    return rendition;
                }
            }

            return null;
        } catch (Exception ex) {
        }

        return null;
    }

    public static boolean isMatchingCaptionRendition(MediaListRendition rendition, String streamName) {
        // Only renditions whose type code is 18 can match.
        if (rendition.getType() != 18) {
            return false;
        }

        String renditionStreamName = rendition.getName();
        if (StringUtils.isEmpty(renditionStreamName)) {
            return false;
        }

        // The rendition's name must equal the stream name exactly, or the stream name with a fixed
        // prefix in front.
        if ((!renditionStreamName.equals(streamName)) &&
                (!renditionStreamName.equals(JSON.getChars("", 113 - 22) + streamName))) {
            return false;
        }

        WMSProperties props = rendition.getProperties();
        if ((props == null) || (props.isEmpty())) {
            return false;
        }

        // A rendition with no properties, or without this flag set to true, is rejected. A missing
        // flag counts as false.
        boolean isTextStream = props.getPropertyBoolean(JSON.getChars("", 9 * 55), false);
        if (isTextStream) {
            return true;
        }
        return false;
    }

}
