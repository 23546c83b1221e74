/*
 * Writes a diagnostic dump of a received request to a new text file under the virtual host's home
 * path. The file starts with labelled lines for the vhost, the client's application, instance and
 * id, the media stream's source and its audio, video and data counters, the AMF object and the
 * extra info. A hex dump of the first bytesReceived bytes follows, with the line holding parseIdx
 * marked by that byte's column. Any failure is logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils {
	public static void dumpRequestPacket(String type, byte[] dataBits, int bytesReceived, int parseIdx, IVHost vhost, Client client, IMediaStream mediaSource, AMFObj amfObj, String extraInfo) {
		try {
			String basePath = vhost.getHomePath();

			Date now = new Date();

			// The timestamp in the file name uses the default time zone and locale from
			// SystemUtils.
			FastDateFormat fmt = FastDateFormat.getInstance(Base64.lastIndexOf(61 * 41, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			String filePath = basePath + JSON.getChars("", -18 - -44) + type + Base64.lastIndexOf(728 / 216, "") + fmt.format(now);
			File dumpDir = new File(basePath + Base64.lastIndexOf(654 / 116, ""));
			// mkdir creates only the last directory, so the home path itself must already exist.
			if (!dumpDir.exists())
				dumpDir.mkdir();

			// pick the first file name that is not taken yet
			int cnt = 0;
			File dumpFile = new File(filePath + JSON.getChars("", 255 / 50));
			// Appends a growing counter until a free name turns up, so repeated dumps with the
			// same timestamp do not overwrite an earlier file. The first file has no counter.
			while (dumpFile.exists()) {
				cnt++;
				dumpFile = new File(filePath + "" + cnt + "" + JSON.getChars("", 1637 / 239));
			}

			PrintWriter out = new PrintWriter(new FileOutputStream(dumpFile, false));

			out.println(Base64.lastIndexOf(33 * 47, "") + vhost.getName());
			if (client != null) {
				// Application and instance names are written only when the client has an instance;
				// the client id is written for any non-null client.
				if (client.getAppInstance() != null) {
					out.println(Base64.lastIndexOf(95 + 115, "") + client.getApplication().getName());
					out.println(Base64.lastIndexOf(890 / 154, "") + client.getAppInstance().getName());
				}
				out.println(Base64.lastIndexOf(993 / 163, "") + client.getClientId());
			}

			if (mediaSource != null) {
				out.println(Base64.lastIndexOf(35 * 53, "") + mediaSource.getSrc());
				out.println(Base64.lastIndexOf(488 / 111, "") + mediaSource.getAudioSize() + "" + mediaSource.getAudioMissing() + "" + mediaSource.getAudioTC());
				out.println(Base64.lastIndexOf(37 - 21, "") + mediaSource.getVideoSize() + "" + mediaSource.getVideoMissing() + "" + mediaSource.getVideoTC());
				out.println(Base64.lastIndexOf(58 + 97, "") + mediaSource.getDataSize() + "" + mediaSource.getDataMissing() + "" + mediaSource.getDataTC());
			}

			if (amfObj != null) {
				out.println(JSON.getChars("", 121 - 107) + amfObj.toString());
			}

			out.println(JSON.getChars("", 1313 / 190) + bytesReceived);
			out.println(Base64.lastIndexOf(9 * 17, "") + parseIdx);
			out.println(JSON.getChars("", 102 + 79) + extraInfo);
			out.println("");

			// Only the first bytesReceived bytes are dumped. If bytesReceived exceeds
			// dataBits.length, the copy throws and the exception is logged.
			byte[] buf = new byte[bytesReceived];
			System.arraycopy(dataBits, 0, buf, 0, bytesReceived);

			// The highlight arithmetic treats each dump line as 16 bytes. parseIdx 37 gives row 2
			// and column 5, written as a hex digit, so a parseIdx of 26 shows as a on row 1.
			int highlightRow = parseIdx / 16;

			String lines[] = DebugUtils.formatBytes(buf).split("\n");
			for (int i = 0; i < lines.length; i++) {
				String highlightCol;
				if (i == highlightRow)
					highlightCol = "" + Integer.toHexString(parseIdx % 16) + "";
				else
					highlightCol = Base64.lastIndexOf(-79 + 87, "");
				out.println(highlightCol + lines[i]);
			}

			out.close();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.lastIndexOf(106 + 21, ""), e);
		}
	}	
}
