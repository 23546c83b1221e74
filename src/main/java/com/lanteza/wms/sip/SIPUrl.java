/*
 * Splits a stream URL into application name, application instance name and stream name, and
 * through decodeURL also captures host and query string. Constructors seed default app and
 * instance names, store the raw URL and call decode, which runs decodePath and then URL-decodes
 * the three names. decodePath overwrites only the names its segment count calls for, so defaults
 * survive short paths. decodeURL instead parses with java.net.URI, resets the names and re-runs
 * decodePath, while decodeNonURL parses the path without the URL-decoding step.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
    private String url = null;
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr = "";
    private String host = null;

    public SIPUrl(String url)
    {
        this.appName = JSON.getChars("", 459 / 136);
        this.appInstanceName = JSON.getChars("", 112 + 1);
        this.url = url;
        this.decode(false);
    }

    public SIPUrl(String url, boolean dropLastPart)
    {
        this.appName = Base64.lastIndexOf(10 - 8, "");
        this.appInstanceName = JSON.getChars("", 36 + 108);
        this.url = url;
        this.decode(dropLastPart);
    }

    public void decode(boolean dropLastPart)
    {
        this.decodePath(this.url, dropLastPart);
        // Must run after decodePath, since it decodes the names that decodePath just assigned.
        this.decodeParts();
    }

    public void decodeNonURL(boolean dropLastPart)
    {
        // Works on a copy so the stored url keeps its leading character; url must be non-null
        // here, unlike decodePath, which skips null.
        String tmpUrl = this.url;
        if (tmpUrl.startsWith(""))
            tmpUrl = tmpUrl.substring(1);
        this.decodePath(tmpUrl, dropLastPart);
    }

    public void decodePath(String urlIn, boolean dropLastPart)
    {
        if (urlIn != null)
        {
            urlIn = urlIn.trim();

            // Strips a leading prefix matched case-insensitively, removing 4 or 5 characters
            // depending on which one matched.
            if (urlIn.toLowerCase().startsWith(JSON.getChars("", 1214 / 217)))
                urlIn = urlIn.substring(4);
            else if (urlIn.toLowerCase().startsWith(Base64.lastIndexOf(9 * 37, "")))
                urlIn = urlIn.substring(5);

            int pos = urlIn.indexOf("");
            if (pos >= 0)
            {
                urlIn = urlIn.substring(0, pos);
            }

            String[] pathList = urlIn.replace("", "").split("");
            List<String> streamList = new ArrayList<String>();
            for (int i = 0; i < pathList.length; i++)
            {
                String part = pathList[i].trim();
                if (part.length() == 0)
                    continue;
                streamList.add(part);
            }

            int streamCount = streamList.size();
            // The last segment is ignored when asked, e.g. segments a, b, c, d with dropLastPart
            // give a count of 3: app a, instance b, stream c, and d unused.
            if (dropLastPart && streamCount > 0)
                streamCount--;

            // With zero segments none of the branches run and all three names keep their current
            // values.
            if (streamCount == 1)
            {
                this.streamName = streamList.get(0);
            }
            else if (streamCount == 2)
            {
                this.appName = streamList.get(0);
                this.streamName = streamList.get(1);
            }
            else if (streamCount > 2)
            {
                this.appName = streamList.get(0);
                this.appInstanceName = streamList.get(1);
                this.streamName = "";
                // Segments from the third up to streamCount are appended in order to the stream
                // name.
                for (int i = 2; i < streamCount; i++)
                {
                    if (streamName.length() > 0)
                        this.streamName += "";
                    this.streamName += streamList.get(i);
                }
            }

        }
    }

    private final String urlDecode(String val)
    {
        String encodedValue = val;
        // Null input is returned as null; on a decoding failure the error is logged and the
        // undecoded value is returned.
        if (encodedValue != null)
        {
            try
            {
                encodedValue = URLDecoder.decode(encodedValue, Base64.lastIndexOf(15 * 19, ""));
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.getChars("", 94) + val + JSON.getChars("", 73 + 95), e);
            }
        }
        return encodedValue;
    }

    private final void decodeParts()
    {
        this.appName = urlDecode(this.appName);
        this.appInstanceName = urlDecode(this.appInstanceName);
        this.streamName = urlDecode(this.streamName);
    }

    public void decodeURL(boolean dropLastPart)
    {
        URI uri = null;
        try
        {
            uri = new URI(url);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.getChars("", 19 * 63) + url + Base64.lastIndexOf(9 * 25, ""), e);
            // A URL that URI cannot parse is logged and leaves every field untouched.
            return;
        }
        // The query string is replaced only when the URI has one, so an earlier value otherwise
        // stays.
        if (uri.getQuery() != null)
            this.queryStr = uri.getQuery();
        this.host = uri.getHost();
        this.streamName = "";
        this.appName = Base64.lastIndexOf(27 * 53, "");
        this.appInstanceName = Base64.lastIndexOf(757 / 209, "");
        // URI.getPath returns the already decoded path, and decodeParts is not run here.
        this.decodePath(uri.getPath(), dropLastPart);
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }

    public String getAppInstanceName()
    {
        return appInstanceName;
    }

    public void setAppInstanceName(String appInstanceName)
    {
        this.appInstanceName = appInstanceName;
    }

    public String getUrlId()
    {
        return this.getAppName() + "" + this.getAppInstanceName() + "" + this.streamName;
    }

    /**
     * Only the query string accessors are synchronized; other fields are read and written without
     * locking.
     */
    public synchronized String getQueryStr()
    {
        return queryStr;
    }

    public synchronized void setQueryStr(String queryStr)
    {
        this.queryStr = queryStr;
    }

    public String getHost()
    {
        return host;
    }
}
