/*
 * Static helpers that turn a transcoder template XML file into transcoder model objects, plus a
 * few conversions those loaders and the media pipeline rely on. loadTemplate is the entry point:
 * it parses the file, passes each stream element to loadTemplateStream (which hands its video and
 * audio children to loadTemplateStreamVideo and loadTemplateStreamAudio) and each name-group
 * element to loadTemplateStreamNameGroup, then configures and initialises the source. Overlay
 * groups and name/value property lists are read by shared private helpers that fill objects passed
 * in by the caller. The id/string mapping methods convert between template text and the integer
 * ids stored on destinations. Every loader catches its own exceptions and logs them, so one bad
 * element does not stop its siblings from loading.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayImages;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranscoderStreamUtils
{
	/**
	 * Class handed to WMSLoggerFactory in every method, so all log output from these helpers goes
	 * under one logger.
	 */
	private static final Class<TranscoderStreamUtils> loggerClass = TranscoderStreamUtils.class;
	
	/**
	 * Returns 4 for codec id 9 and 2 for every other id, including negative ids.
	 */
	public static int codecIdToFrameSizeRound(int codecId)
	{
		int roundVal = 2;
		if (codecId == 9)
			roundVal = 4;
		
		return roundVal;
	}
	
	/**
	 * Unpacks the int little-endian: the lowest byte becomes the first character. For example,
	 * 0x44332211 gives bytes 0x11, 0x22, 0x33, 0x44 in that order. Zero and negative values return
	 * the preset default string, and so does any value with the top bit set, because it is
	 * negative as an int. The bytes are decoded with the platform default charset.
	 */
	public static String fourccToString(int fourcc)
	{
		String fourccStr = JSON.getChars("",1171/189);
		byte[] fourccBytes = new byte[4];
		if (fourcc > 0)
		{
			fourccBytes[3] = (byte)((fourcc >> 24) & 0xff);
			fourccBytes[2] = (byte)((fourcc >> 16) & 0xff);
			fourccBytes[1] = (byte)((fourcc >> 8) & 0xff);
			fourccBytes[0] = (byte)(fourcc & 0xff);
			try
			{
				fourccStr = new String(fourccBytes);
			}
			catch(Exception e)
			{
			}
		}
		return fourccStr;
	}
	
	/**
	 * Converts the ids produced by videoProfileToId (0, 2, 5) to 66, 77 and 100. Any other id,
	 * including unknown ones, falls back to 66, the same result as id 0.
	 */
	public static int videoProfileIdToNumber(int profileId)
	{
		int profileNum = 66;
		switch(profileId)
		{
			case 0:
				profileNum = 66;
				break;
			case 2:
				profileNum = 77;
				break;
			case 5:
				profileNum = 100;
				break;
			default:
				break;			
		}

		return profileNum;
	}
	
	/**
	 * Case-insensitive match against two fixed names, giving 2 or 5. Anything else gives 0, which
	 * videoProfileIdToNumber maps to 66. A null name throws NullPointerException.
	 */
	public static int videoProfileToId(String profileName)
	{
		int id = 0;
		if (profileName.equalsIgnoreCase(Base64.lastIndexOf(107-6,"")))
			id = 2;
		else if (profileName.equalsIgnoreCase(Base64.lastIndexOf(31*29,"")))
			id = 5;
		return id;	
	}
	
	/**
	 * Maps a fit-mode name to an id from 1 to 6, checking the names in order and taking the first
	 * that matches. Returns 0 when none match; loadTemplateStreamVideo treats 0 as unknown and
	 * keeps the current mode.
	 */
	public static int frameSizeFitModeToId(String fitModeName)
	{
		int fitModeId = 0;
		if (fitModeName.equalsIgnoreCase(Base64.lastIndexOf(126-30,"")))
			fitModeId = 1;
		else if (fitModeName.replace("", "").equalsIgnoreCase(JSON.getChars("",1715/250)))
			fitModeId = 2;
		else if (fitModeName.replace("", "").equalsIgnoreCase(Base64.lastIndexOf(7*31,"")))
			fitModeId = 3;
		else if (fitModeName.replace("", "").equalsIgnoreCase(JSON.getChars("",5+45)))
			fitModeId = 6;
		else if (fitModeName.equalsIgnoreCase(JSON.getChars("",6-(-16))))
			fitModeId = 4;
		else if (fitModeName.equalsIgnoreCase(JSON.getChars("",39*15)))
			fitModeId = 5;
		
		return fitModeId;
	}
	/**
	 * Inverse of frameSizeFitModeToId for ids 1 to 6. Any other id, including 0, keeps the initial
	 * default string.
	 */
	public static String frameSizeFitModeToString(int fitMode)
	{
		String fitModeStr = JSON.getChars("",126-74);
		switch(fitMode)
		{
		case 1:
			fitModeStr = Base64.lastIndexOf(113+61, "");
			break;
		case 2:
			fitModeStr = Base64.lastIndexOf(868/145,"");
			break;
		case 3:
			fitModeStr = Base64.lastIndexOf(932/191,"");
			break;
		case 4:
			fitModeStr = Base64.lastIndexOf(399/101,"");
			break;
		case 5:
			fitModeStr = Base64.lastIndexOf(43*23,"");
			break;
		case 6:
			fitModeStr = JSON.getChars("",61*13);
			break;
		}
		
		return fitModeStr;
	}
	
	/**
	 * The name is lower-cased with the English locale and tested against three prefixes. Any match
	 * gives 1; anything else gives 0.
	 */
	public static int videoDecoderImplementationStringToId(String videoDecoderImplementation)
	{
		int implementationId = 0;
		String vein = videoDecoderImplementation.toLowerCase(Locale.ENGLISH);
		if (vein.startsWith(Base64.lastIndexOf(-14-(-10),"")) || 
			vein.startsWith(Base64.lastIndexOf(29*35,"")) ||
			vein.startsWith(Base64.lastIndexOf(105+20,""))
		)
			implementationId = 1;
		
		return implementationId;
	}
	
	/**
	 * Only codec id 7 has encoder names; every other codec id, including the -1 and -2 markers set
	 * by loadTemplateStreamVideo, returns 0. The input is lower-cased and tested with startsWith
	 * in the order shown, so the first matching prefix wins. A shorter prefix placed above a
	 * longer one that starts the same way would hide it. Several prefixes deliberately share ids 1
	 * and 2.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String videoEncoderImplementation)
	{
		int implementationId = 0;
		String vein = videoEncoderImplementation.toLowerCase(Locale.ENGLISH);
		switch(codecId)
		{
		case 7:
			if (vein.startsWith(Base64.lastIndexOf(-35-17,"")))
				implementationId = 4;
			else if (vein.startsWith(JSON.getChars("",33*29)))
				implementationId = 1;
			else if (vein.startsWith(JSON.getChars("",18+71)))
				implementationId = 1;
			else if (vein.startsWith(Base64.lastIndexOf(11+67,"")))
				implementationId = 1;
			else if (vein.startsWith(Base64.lastIndexOf(4-(-45),"")))
				implementationId = 5;
			else if (vein.startsWith(JSON.getChars("",46-60)))
				implementationId = 2;
			else if (vein.startsWith(JSON.getChars("",53-37)))
				implementationId = 2;
			else if (vein.startsWith(JSON.getChars("",35+19)))
				implementationId = 3;
			else if (vein.startsWith(Base64.lastIndexOf(833/188,"")))
				implementationId = 6;
			else if (vein.startsWith(Base64.lastIndexOf(-62-(-52),"")))
				implementationId = 7;
			break;
		}
		
		return implementationId;
	}
	
	/**
	 * Reverse of videoEncoderImplementationStringToId, and again only for codec 7. Ids with
	 * several accepted spellings return one of them. Other codecs and unknown ids return the
	 * initial default string.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implementationId)
	{
		String implementationStr = JSON.getChars("",85+68);
		switch(codecId)
		{
		case 7:
			switch(implementationId)
			{
			case 1:
				implementationStr = JSON.getChars("",-25-34);
				break;
			case 2:
				implementationStr = JSON.getChars("",-14-(-62));
				break;
			case 3:
				implementationStr = Base64.lastIndexOf(40-55,"");
				break;
			case 4:
				implementationStr = JSON.getChars("",-14-(48));
				break;
			case 5:
				implementationStr = JSON.getChars("",693/110);
				break;
			case 6:
				implementationStr = Base64.lastIndexOf(167/54,"");
				break;
			case 7:
				implementationStr = JSON.getChars("",287/50);
				break;
			}
			break;
		}
		
		return implementationStr;
	}
	
	/**
	 * Builds one overlay frame from a group element. Each scalar property is read with the frame's
	 * current value as the fallback, so a missing element keeps the frame's built-in default.
	 * indexMap is shared by all groups read in one loadConfigOverlays call and is used to spot
	 * repeated indexes. Any exception is logged and the frame is not registered.
	 */
	public static void loadConfigOverlay(Element group, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImages, Set<Integer> indexMap)
	{
		TranscoderVideoOverlayFrame frame = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			frame.setIndex(XMLUtils.getXMLPropertyInt(xpath,JSON.getChars("",47*15),group,frame.getIndex()));
			frame.setEnabled(XMLUtils.getXMLPropertyBool(xpath,JSON.getChars("",1068/217),group,frame.isEnabled()));
			frame.setImagePath(XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(58-16,""),group,frame.getImagePath()));
			frame.setCheckForUpdates(XMLUtils.getXMLPropertyBool(xpath,Base64.lastIndexOf(100+33,""),group,frame.isCheckForUpdates()));
			frame.setOpacity(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(-5-(30),""),group,frame.getOpacity()));
			frame.setDstX(XMLUtils.getXMLPropertyInt(xpath,JSON.getChars("",413/118),group,frame.getDstX()));
			frame.setDstY(XMLUtils.getXMLPropertyInt(xpath,JSON.getChars("",123+93),group,frame.getDstY()));
			// Width and height are read as raw strings rather than ints, so text that fails to
			// parse can be stored as -1 instead of falling back to the default.
			String strDstW = XMLUtils.getXMLPropertyStr(xpath,JSON.getChars("",33*33),group);
			if (strDstW != null)
			{
				strDstW = strDstW.trim();
				if (!strDstW.startsWith(""))
				{
					// Stays -1 when the text is not a valid integer, and that -1 is still passed
					// to setDstWidth.
					int dstW = -1;
					try
					{
						dstW = Integer.parseInt(strDstW);
					}
					catch(Exception e)
					{	
					}
					frame.setDstWidth(dstW);
				} 
			}
			
			String strDstH = XMLUtils.getXMLPropertyStr(xpath,Base64.lastIndexOf(582/89,""),group);
			if (strDstH != null)
			{
				strDstH = strDstH.trim();
				if (!strDstH.startsWith(""))
				{
					// Same rule as the width: text that does not parse is stored as -1.
					int dstH = -1;
					try
					{
						dstH = Integer.parseInt(strDstH);
					}
					catch(Exception e)
					{	
					}
					frame.setDstHeight(dstH);
				} 
			}

			
			
			// Adding to the provider and the image list happens inside this branch, so a group
			// without this alignment element is never registered.
			String dstAlignStr = XMLUtils.getXMLPropertyStr(xpath,JSON.getChars("",979/174),group);
			if (dstAlignStr != null)
			{
				String[] dstAlignStrs = dstAlignStr.trim().split("");
				// Alignment is a bitmask: each recognised token ORs in its own flag and empty or
				// unknown tokens add nothing. For example, the first and fourth tokens together
				// give 1 | 0x10 = 0x11. A repeated token sets the same bit twice, which changes
				// nothing.
				int dstAlign = 0;
				for(int i=0; i<dstAlignStrs.length; i++)
				{
					String tmpAlignStr = dstAlignStrs[i].trim();
					if (tmpAlignStr.length() <= 0)
						continue;
					if (tmpAlignStr.equalsIgnoreCase(Base64.lastIndexOf(-16-(-11),"")))
						dstAlign |= 1;
					else if (tmpAlignStr.equalsIgnoreCase(JSON.getChars("",36-(-1))))
						dstAlign |= 4;
					else if (tmpAlignStr.equalsIgnoreCase(JSON.getChars("",37*29)))
						dstAlign |= 2;
					else if (tmpAlignStr.equalsIgnoreCase(Base64.lastIndexOf(922/230,"")))
						dstAlign |= 0x10;
					else if (tmpAlignStr.equalsIgnoreCase(JSON.getChars("",51*3)))
						dstAlign |= 0x40;
					else if (tmpAlignStr.equalsIgnoreCase(Base64.lastIndexOf(15*9,"")))
						dstAlign |= 0x20;
				}
				frame.setDstAlign(dstAlign);
				
				int index = frame.getIndex();
				Integer indexInt = new Integer(index);
				// A repeated index is only logged as a warning; the frame is still passed to
				// addOverlay and addOverlayImage with the same index.
				if (indexMap.contains(indexInt))
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",498/114) + frame.getImagePath() + Base64.lastIndexOf(-50-(10),"") + index);
				indexMap.add(indexInt);
				overlayProvider.addOverlay(index,frame);	
				overlayImages.addOverlayImage(index,frame);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(750/148, ""),e);
		}
	}	
	/**
	 * Evaluates the XPath relative to config and loads every matching element as an overlay. A new
	 * index set is made on each call, so duplicate indexes are detected only within one path under
	 * one element. The destination video and the source video both pass themselves as provider and
	 * image list.
	 */
	private static void loadConfigOverlays(Element config, String path, ITranscoderOverlayProvider overlayProvider, ITranscoderOverlayImages overlayImages)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(path);
			Set<Integer> indexMap = new HashSet<Integer>();

			NodeList groups = (NodeList) xpathExpr.evaluate(config, XPathConstants.NODESET);
			if (groups != null)
			{
				for(int i=0; i<groups.getLength(); i++)
				{
					Element group = (Element)groups.item(i);
					loadConfigOverlay(group, overlayProvider, overlayImages, indexMap);
				}
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",457/135),e);
		}
			
	}

	
	/**
	 * Adds a video destination to dstStream, then fills it from the child elements of src. The
	 * order matters: codecId from the codec step feeds the encoder lookup, and hasBitrateStr from
	 * the codec step decides how the rate is handled. init runs last, after every property is set.
	 * addVideo runs before any parsing, so the video entry exists even when a later step throws;
	 * in that case the error is logged and init is skipped.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination dstStream, Element src, String templatePath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationVideo dst = dstStream.addVideo();
			boolean hasBitrateStr = false;
			
			String codecStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(95+125,""),src);
			// Stays -1 when there is no codec element, so the encoder lookup below receives -1 and
			// returns 0.
			int codecId = -1;
			if (codecStr != null)
			{
				codecStr = codecStr.trim();
				// The first special prefix marks a destination whose bitrate is given as a string
				// rather than a number and sets an initial bitrate string. The second special
				// prefix stores codec -2. Any other text is looked up through FLVUtils, and an
				// unknown name is logged and stored as -1.
				if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("",51*25)))
				{
					codecId = -1;
					hasBitrateStr = true;
					dst.setBitrateStr(JSON.getChars("",1320/238));
				}
				else if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("",7*9)))
					codecId = -2;
				else
				{
					codecId = FLVUtils.videoCodecStringToId(codecStr);
					if (codecId == -1)
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(12+24,"") + templatePath + "" + dstStream.getName() + JSON.getChars("",27+58) + codecStr);
				}
				dst.setCodec(codecId);
			}
			
			// Two property names are tried: the second is read with the first one's value as its
			// fallback, so the second wins when both are present.
			String encoderDefault = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("",-28-(46)), src, null);
			String encoderStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-29-(62),""), src, encoderDefault);
			if (encoderStr != null)
			{
				int encoderId = videoEncoderImplementationStringToId(codecId, encoderStr);
				dst.setImplementation(encoderId);
			}
			
			// The current fit mode, converted back to text, is the fallback. A missing element
			// therefore parses the current mode again and leaves it unchanged.
			String fitModeStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-54-(-39),""), src, frameSizeFitModeToString(dst.getFrameSizeFitMode()));
			if (fitModeStr != null)
			{
				fitModeStr = fitModeStr.trim().toLowerCase(Locale.ENGLISH);
				int fitModeId = frameSizeFitModeToId(fitModeStr);
				if (fitModeId > 0)
					dst.setFrameSizeFitMode(fitModeId);
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",-28-(-24)) + templatePath + "" + dstStream.getName() + JSON.getChars("",23+92) + fitModeStr);
			}			
			
			// The rate outcome depends on hasBitrateStr. For a string-bitrate codec the trimmed
			// text is stored with setBitrateStr. Otherwise a fixed 250000 is applied with a
			// warning, or the text is parsed as an int. In both numeric cases the bitrate string
			// is cleared to null.
			String strRate = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(1421/254,""),src);
			if (strRate != null)
			{
				strRate = strRate.trim();
				if (strRate.startsWith(""))
				{
					if (hasBitrateStr == false)
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-39-(45),"") + templatePath + "" + dstStream.getName() + Base64.lastIndexOf(47+96,"") + JSON.getChars("",35-(29)) + JSON.getChars("",56-(28)) + bitrate);
						dst.setBitrate(bitrate);
						dst.setBitrateStr(null);
					}
					else
						dst.setBitrateStr(strRate);
				}
				else
				{
					// Non-numeric text leaves the bitrate at 0.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(strRate);
					}
					catch(Exception e)
					{	
					}
					
					dst.setBitrate(bitrate);
					dst.setBitrateStr(null);
				}
			}
			else if (hasBitrateStr)
				dst.setBitrateStr(Base64.lastIndexOf(43*15,""));

			dst.setGPUID(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(765/118,""),src,dst.getGPUID()));
			
			dst.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath,JSON.getChars("",-18-35),src,dst.getFrameSizeWidth()));
			dst.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath,Base64.lastIndexOf(25*15,""),src,dst.getFrameSizeHeight()));
			dst.setProfile(XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("",835/129), src, dst.getProfile()));
			dst.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("",481/71), src, dst.isKeyFrameIntervalFollowSource()));
			dst.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("",546/82), src, dst.getKeyFrameIntervalMaxInterval()));
			dst.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("",1666/240), src, dst.getKeyFrameIntervalMinInterval()));
			dst.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(255/67,""), src, dst.getKeyFrameIntervalInterval()));
			dst.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(-65-(-55),""), src, dst.getSkipFrameCount()));
			
			// The first four tokens become the crop values. Tokens that do not parse become 0,
			// extra tokens are ignored, and fewer than four tokens leave the crop untouched.
			String cropStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(27-(17),""),src);
			if (cropStr != null)
			{
				String[] cropStrs = cropStr.trim().split("");
				if (cropStrs.length >= 4)
				{
					int[] cropInt = new int[4];
					for(int i=0; i<4; i++)
					{
						cropInt[i] = 0;
						try
						{
							cropInt[i] = Integer.parseInt(cropStrs[i].trim());
						}
						catch(Exception e)
						{
						}
					}
					dst.setCrop(cropInt);
				}
			}
			
			// Parsed with the same rule as the crop: four values, 0 for a token that does not
			// parse, and no change when there are fewer than four tokens.
			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("",-37-(56)),src);
			if (srcRectStr != null)
			{
				String[] srcRectStrs = srcRectStr.trim().split("");
				if (srcRectStrs.length >= 4)
				{
					int[] srcRectInt = new int[4];
					for(int i=0; i<4; i++)
					{
						srcRectInt[i] = 0;
						try
						{
							srcRectInt[i] = Integer.parseInt(srcRectStrs[i].trim());
						}
						catch(Exception e)
						{
						}
					}
					dst.setSrcRect(srcRectInt);
				}
			}
			
			// Name/value pairs found under this path are merged into the destination's own
			// encoding-parameter map.
			loadPropertiesByXPath(src, Base64.lastIndexOf(-40-(8),""), dst.getEncodingParameters());
			
			// dst is passed as both the overlay provider and the image list.
			loadConfigOverlays(src, Base64.lastIndexOf(38-(32),""), dst, dst);
			
			
			// Called only after every property above has been applied, so init sees the final
			// configuration.
			dst.init(dstStream);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(81+74,"") + templatePath + "" + dstStream.getName() + Base64.lastIndexOf(11*45,""),e);			
		}
	}
	
	/**
	 * Audio counterpart of loadTemplateStreamVideo: adds an audio destination, fills it and calls
	 * init last. An exception is logged and skips init. The codec and encoder are found with
	 * getNodeByTagName rather than XPath.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination dstStream, Element src, String templatePath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			TranscoderStreamDestinationAudio dst = dstStream.addAudio();
			boolean hasBitrateStr = false;
			boolean hasBitrateInt = false;
			
			Node srcCodec = XMLUtils.getNodeByTagName(src,Base64.lastIndexOf(69-50,""));
			if (srcCodec != null)
			{
				int codecId = -1;
				String codecStr = XMLUtils.getNodeValue(srcCodec).trim();
				// The first special prefix switches to a string bitrate. The second stores codec
				// -2 and sets hasBitrateInt, which turns off the fixed-default warning below. Any
				// other text goes through the FLVUtils audio lookup, and -1 is logged as unknown.
				if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(Base64.lastIndexOf(45*35,"")))
				{
					codecId = -1;
					hasBitrateStr = true;
					dst.setBitrateStr(JSON.getChars("",329/78));
				}
				else if (codecStr.toLowerCase(Locale.ENGLISH).startsWith(JSON.getChars("",27-35)))
				{
					codecId = -2;
					hasBitrateInt = true;
				}
				else
				{
					codecId = FLVUtils.audioCodecStringToId(codecStr);
					if (codecId == -1)
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(-6-(61),"") + templatePath + "" + dstStream.getName() + Base64.lastIndexOf(23*21,"") + codecStr);
				}
				dst.setCodec(codecId);
			}
			
			// Two tag names are accepted, and the second is tried only when the first is missing.
			// Whenever either exists the implementation is set to 0; the element's text is not
			// read.
			Node srcEncoder = XMLUtils.getNodeByTagName(src,Base64.lastIndexOf(-48-21,""));
			if (srcEncoder == null)
				srcEncoder = XMLUtils.getNodeByTagName(src,Base64.lastIndexOf(923/159,""));
			if (srcEncoder != null)
				dst.setImplementation(0);
			
			// Same rate handling as video, but the fixed fallback is 96000. It applies only when
			// neither hasBitrateStr nor hasBitrateInt is set.
			String strRate = XMLUtils.getXMLPropertyStr(xpath,JSON.getChars("",49*47),src);
			if (strRate != null)
			{
				strRate = strRate.trim();
				if (strRate.startsWith(""))
				{
					if (hasBitrateStr == false && hasBitrateInt == false)
					{
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(53*29,"") + templatePath + "" + dstStream.getName() + JSON.getChars("",7-(54)) + Base64.lastIndexOf(477/125,"") + Base64.lastIndexOf(63*33,"") + bitrate);
						dst.setBitrate(bitrate);
						dst.setBitrateStr(null);
					}
					else
						dst.setBitrateStr(strRate);
				}
				else
				{
					// Non-numeric text leaves the audio bitrate at 0.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(strRate);
					}
					catch(Exception e)
					{	
					}
					dst.setBitrate(bitrate);
					dst.setBitrateStr(null);
				}
			}
			else if (hasBitrateStr)
				dst.setBitrateStr(Base64.lastIndexOf(43*41,""));

			
			// The sample rate falls back to the destination's current value when the element is
			// absent or not an int.
			dst.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("",643/155), src, dst.getSampleRate()));
			
			loadPropertiesByXPath(src, Base64.lastIndexOf(-52-(23),""), dst.getEncodingParameters());
		
			dst.init(dstStream);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",33+33) + templatePath + "" + dstStream.getName() + JSON.getChars("",7*57),e);			
		}
	}
	
	public static void loadTemplateStreamData(TranscoderStreamDestination dstStream, Element src, String templatePath)
	{
	}
	
	/**
	 * Creates one destination from a stream element and registers it in dstStreams. The element
	 * must have both name nodes and at least one of video or audio; otherwise it is logged and
	 * skipped. putDestination runs before the video and audio loaders, so the destination stays
	 * registered even if those fail, because they catch their own errors.
	 */
	public static void loadTemplateStream(TranscoderStream dstStreams, Element src, String templatePath)
	{
		try
		{
			Node srcName = XMLUtils.getNodeByTagName(src,JSON.getChars("",-19-21));
			Node srcStreamName = XMLUtils.getNodeByTagName(src,Base64.lastIndexOf(-1-(-15),""));
			Node srcVideo = XMLUtils.getNodeByTagName(src,JSON.getChars("",1271/213));
			Node srcAudio = XMLUtils.getNodeByTagName(src,JSON.getChars("",39+27));
			Node srcData = XMLUtils.getNodeByTagName(src,JSON.getChars("",61+97));
			Node srcEnable = XMLUtils.getNodeByTagName(src,Base64.lastIndexOf(2-31,""));
			
			if (srcName == null || srcStreamName == null || (srcVideo == null && srcAudio == null))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",84+34) + templatePath + Base64.lastIndexOf(464/96,""));
				return;
			}
			
			String name = XMLUtils.getNodeValue(srcName);
			String streamName = XMLUtils.getNodeValue(srcStreamName);
			
			TranscoderStreamDestination dstStream = new TranscoderStreamDestination();
			dstStream.setName(name);
			dstStream.setStreamName(streamName);
			
			// Resolves a name clash by appending the first free counter from 1 upward. For
			// example, if "x" and "x1" are taken, the new destination becomes "x2". The stream
			// name is not changed.
			if (dstStreams.getDestination(name) != null)
			{
				String namePrefix = name;
				int i = 1;
				while(dstStreams.getDestination(namePrefix+""+i) != null)
					i++;
				
				name = namePrefix+""+i;
				dstStream.setName(name);
			}
			
			// With no enable element, the destination keeps whatever enable state it was
			// constructed with.
			if (srcEnable != null)
			{
				String enableStr = XMLUtils.getNodeValue(srcEnable);
				if (enableStr != null)
				{
					enableStr = enableStr.trim().toLowerCase(Locale.ENGLISH);
					dstStream.setEnable(enableStr.startsWith("") || enableStr.startsWith(""));
				}	
			}
			
			// Free-form properties from this path go into the destination's own property map.
			XMLUtils.loadConfigProperies(src, JSON.getChars("",55*21), dstStream.getProperties());

			dstStreams.putDestination(name,dstStream);
			
			//Video
			if (srcVideo != null)
				loadTemplateStreamVideo(dstStream,(Element)srcVideo, templatePath);
			
			//Audio
			if (srcAudio != null)
				loadTemplateStreamAudio(dstStream,(Element)srcAudio, templatePath);
			
			//Data
			if (srcData != null)
				loadTemplateStreamData(dstStream,(Element)srcData, templatePath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(-38-(-64),"") + templatePath + JSON.getChars("",-1-(-19)) ,e);
		}
	}
	
    /**
     * Adds an entry only when both the name and the value child exist; a pair missing either one
     * is skipped without a log entry. A repeated name replaces the earlier value, as Map.put does.
     */
    private static void loadNameValuePair(Element propElement, Map<String,String> properties) 
    {
		Node propName = XMLUtils.getNodeByTagName(propElement,Base64.lastIndexOf(45-7,""));
		Node propValue = XMLUtils.getNodeByTagName(propElement,JSON.getChars("",49*55));
		
		if (propName != null && propValue != null)
			properties.put(XMLUtils.getNodeValue(propName),XMLUtils.getNodeValue(propValue));
	}
	
	/**
	 * Loads every element matching path, relative to config, as a name/value pair into properties.
	 * An exception is logged, and the pairs already added stay in the map.
	 */
	private static void loadPropertiesByXPath(Element config, String path, Map<String,String> properties)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpathExpr = xpath.compile(path);
			NodeList props = (NodeList) xpathExpr.evaluate(config, XPathConstants.NODESET);
			if (props != null)
			{
				for(int i=0; i<props.getLength(); i++)
					loadNameValuePair((Element)props.item(i),properties);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",19-14),e);
		}
	}
	
	/**
	 * Copies optional fields from a rendition element onto rendition. Strings are applied only
	 * when present. Numbers are read with a -1 fallback and applied only when greater than 0, so
	 * 0, negative or non-numeric values keep the rendition's existing values. An unrecognised type
	 * string leaves the type unchanged; recognised ones map to 8, 9 or 18.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element src, String templatePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		
		try
		{
			//Name
			String name = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(29*45,""), src, null);
			if (name != null)
				rendition.setName(name);
			
			//Type
			String type = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(948/237,""), src, null);
			if (type != null)
			{
				if (type.equalsIgnoreCase(JSON.getChars("",17*51)))
					rendition.setType(8);
				else if (type.equalsIgnoreCase(Base64.lastIndexOf(-53-(-27),"")))
					rendition.setType(9);
				else if (type.equalsIgnoreCase(JSON.getChars("",102+87)))
					rendition.setType(18);
			}
			
			//BitrateTotal
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(39-(-51),""), src, -1);
			if (bitrateTotal > 0)
				rendition.setBitrateTotal(bitrateTotal);
			
			//BitrateAudio
			int bitrateAudio = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(562/168,""), src, -1);
			if (bitrateAudio > 0)
				rendition.setBitrateAudio(bitrateAudio);
			
			//BitrateVideo
			int bitrateVideo = XMLUtils.getXMLPropertyInt(xpath, Base64.lastIndexOf(51*53,""), src, -1);
			if (bitrateVideo > 0)
				rendition.setBitrateVideo(bitrateVideo);
			
			//VideoCodec
			String videoCodec = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(353/54,""), src, null);
			if (videoCodec != null)
				rendition.setVideoCodecId(videoCodec);
			
			//AudioCodec
			String audioCodec = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(-63-(-18),""), src, null);
			if (audioCodec != null)
				rendition.setAudioCodecId(audioCodec);
			
			//AudioOnly
			String audioOnlyStr = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("",394/72), src, null);
			// The audio-only and video-only flags are lower-cased with the English locale before
			// the prefix tests.
			if (audioOnlyStr != null)
				rendition.setWowzaAudioOnly(audioOnlyStr.toLowerCase(Locale.ENGLISH).startsWith("") || audioOnlyStr.toLowerCase(Locale.ENGLISH).startsWith(""));
			
			//VideoOnly
			String videoOnlyStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(48-(-60),""), src, null);
			if (videoOnlyStr != null)
				rendition.setWowzaVideoOnly(videoOnlyStr.toLowerCase(Locale.ENGLISH).startsWith("") || videoOnlyStr.toLowerCase(Locale.ENGLISH).startsWith(""));
			
			//Width
			int width = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("",9*43), src, -1);
			if (width > 0)
				rendition.setWidth(width);
			
			//Height
			int height = XMLUtils.getXMLPropertyInt(xpath, JSON.getChars("",1160/245), src, -1);
			if (height > 0)
				rendition.setHeight(height);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(9*63,"") + templatePath + JSON.getChars("",-28-(-63)),e);
		}
	}

	/**
	 * Builds a name-group member from its name node and applies every rendition child to it. A
	 * member with no name is logged and skipped. The member is added to nameGroup only after all
	 * renditions are read; an exception before that point leaves it out.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream dstStreams, TranscoderStreamNameGroup nameGroup, Element src, String templatePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			Node srcName = XMLUtils.getNodeByTagName(src,JSON.getChars("",45*19));
			if (srcName == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.lastIndexOf(24+59,"") + templatePath + JSON.getChars("",25*41));
				return;
			}
			
			String name = XMLUtils.getNodeValue(srcName);
			
			TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
			nameGroupMember.setName(name);
			
			XPathExpression xpathExprRendition = xpath.compile(JSON.getChars("",97+43));
			NodeList renditions = (NodeList) xpathExprRendition.evaluate(src, XPathConstants.NODESET);
			if (renditions != null)
			{
				// Every rendition element is applied through the same getMediaListRendition() call
				// on this member. If that returns one object, a later element overwrites the
				// fields set by an earlier one.
				for(int x=0; x<renditions.getLength(); x++)
				{
					Element srcRendition = (Element) renditions.item(x);
					loadTemplateStreamNameGroupMemberRendition(nameGroupMember.getMediaListRendition(), srcRendition, templatePath);
				}
			}
			
			nameGroup.addMember(nameGroupMember);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",57-(-1)) + templatePath + Base64.lastIndexOf(12-(24),""),e);		
		}
	}
	
	/**
	 * Reads a name group from its two name nodes. When both are present they are used as given.
	 * When only the first is present, it becomes the stream name, and the group name is that value
	 * with environment-variable expansion, using a map that replaces one key with an empty string.
	 * With neither present, a warning is logged here and again at the null check below, and the
	 * group is not added.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream dstStreams, Element src, String templatePath)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		
		try
		{
			Node srcName = XMLUtils.getNodeByTagName(src,JSON.getChars("",569/126));
			Node srcStreamName = XMLUtils.getNodeByTagName(src,JSON.getChars("",15*45));
			
			String name = null;
			String streamName = null;
			
			if (srcStreamName != null && srcName != null)
			{
				name = XMLUtils.getNodeValue(srcName);
				streamName = XMLUtils.getNodeValue(srcStreamName);
			}
			else if (srcName != null)
			{
				streamName = XMLUtils.getNodeValue(srcName);

				Map<String, String> replaceMap = new HashMap<String, String>();
				replaceMap.put(JSON.getChars("",79+125),"");
				name = SystemUtils.expandEnvironmentVariables(streamName, replaceMap);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",19*35) + templatePath + JSON.getChars("",125/41));
			}
				
			if (name == null || streamName == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.getChars("",5*45) + templatePath + Base64.lastIndexOf(65+28,""));
				return;
			}
			
			
			// The group is added to dstStreams only after all its members are loaded, so an
			// exception while loading members leaves out the whole group.
			TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
			nameGroup.setName(name);
			nameGroup.setStreamName(streamName);
			
			XPathExpression xpathExprGroup = xpath.compile(JSON.getChars("",32-36));
			NodeList groups = (NodeList) xpathExprGroup.evaluate(src, XPathConstants.NODESET);
			if (groups != null)
			{
				for(int x=0; x<groups.getLength(); x++)
				{
					Element srcGroups = (Element) groups.item(x);
					loadTemplateStreamNameGroupMember(dstStreams, nameGroup, srcGroups, templatePath);
				}
			}
			
			dstStreams.getNameGroups().addNameGroup(nameGroup);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(979/229,"") + templatePath + Base64.lastIndexOf(639/205,""),e);		
		}
		
	}
	
	/**
	 * Parses the template and fills dstStreams and liveTranscoder in a fixed order: destinations,
	 * name groups, source video parameters, decoder, deinterlace, source overlays, properties, and
	 * finally the source init. Returns true only once that init has run.
	 * DocumentBuilder.parse(String) treats templatePath as a URI. A FileNotFoundException returns
	 * false without logging, while any other failure is logged and returns false. Destinations and
	 * groups loaded before a failure remain in dstStreams.
	 */
	public static boolean loadTemplate(ILiveStreamTranscoder liveTranscoder, TranscoderStream dstStreams, String templatePath)
	{
		boolean isTemplateValid = false;
		
		WMSLoggerFactory.getLogger(loggerClass).debug(JSON.getChars("",-9-(-12)) + templatePath);
		
		try
		{
			// Both external-entity features are turned off so the parser does not resolve entities
			// declared in the template.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(templatePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element docRoot = doc.getDocumentElement();
				
				XPathExpression xpathExprDstStream = xpath.compile(JSON.getChars("",37*13));
				NodeList streamNodes = (NodeList) xpathExprDstStream.evaluate(docRoot, XPathConstants.NODESET);
				if (streamNodes != null)
				{
					for(int x=0; x<streamNodes.getLength(); x++)
					{
						Element dstStream = (Element) streamNodes.item(x);
						loadTemplateStream(dstStreams, dstStream, templatePath);
					}
				}
				
				XPathExpression xpathExprNameGroup = xpath.compile(JSON.getChars("",889/246));
				NodeList nameGroups = (NodeList) xpathExprNameGroup.evaluate(docRoot, XPathConstants.NODESET);
				if (nameGroups != null)
				{
					for(int x=0; x<nameGroups.getLength(); x++)
					{
						Element nameGroup = (Element) nameGroups.item(x);
						loadTemplateStreamNameGroup(dstStreams, nameGroup, templatePath);
					}
				}
										 
				//Video encoding parameters
				TranscoderStreamSourceVideo dstVideo = dstStreams.getSource().getVideo();
				loadPropertiesByXPath(docRoot, Base64.lastIndexOf(41*7,""), dstVideo.getEncodingParameters());
				// Same two-key fallback as the encoder: the second decoder property wins, and the
				// first supplies its default.
				String decoderDefault = XMLUtils.getXMLPropertyStr(xpath, JSON.getChars("",1-(35)), docRoot, null);				
				String decoderStr = XMLUtils.getXMLPropertyStr(xpath, Base64.lastIndexOf(61*25,""), docRoot, decoderDefault);
				if (decoderStr != null)
				{
					int decoderId = videoDecoderImplementationStringToId(decoderStr);
					dstVideo.setImplementation(decoderId);					
				}				
				dstVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.lastIndexOf(-7-(-31),""), docRoot, dstVideo.isDeinterlace()));
				
				loadConfigOverlays(docRoot, JSON.getChars("",633/100), dstStreams.getSource().getVideo(), dstStreams.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(docRoot, JSON.getChars("",56-(-10)), dstStreams.getSource().getProperties());
				XMLUtils.loadConfigProperies(docRoot, Base64.lastIndexOf(1271/199,""), liveTranscoder.getProperties());
				
				
				// liveTranscoder must really be a LiveStreamTranscoder. Any other implementation
				// throws ClassCastException here, which is logged, and the method returns false.
				dstStreams.getSource().init((LiveStreamTranscoder)liveTranscoder, dstStreams);
				
				isTemplateValid = true;
			}
		}
		catch(FileNotFoundException e)
		{
			return false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(21*45,"") + templatePath + Base64.lastIndexOf(819/248,""),e);		
		}
		
		return isTemplateValid;
	}
	
	/**
	 * Builds an AMF data message (a name item followed by a mixed array) and adds it to the stream
	 * at timestamp ts. The file-level fields are added only when fileSize is positive, and the
	 * video fields only when width is positive; height and frameRate are not checked. An item for
	 * each added section goes into an array stored under a final key. Any exception is logged and
	 * nothing is published.
	 */
	public static void publishWEBMMetadata(Publisher inStream, long fileSize, long duration, byte[] codecPrivate, long width, long height, double frameRate, long ts)
	{
		try
		{
			AMFDataMixedArray metaDataObj = new AMFDataMixedArray();
			AMFDataArray metaDataObjArray = new AMFDataArray();
			
			if(fileSize > 0)
			{
				AMFDataObj metaDataObjItem = new AMFDataObj();
				
                metaDataObjItem.put(Base64.lastIndexOf(105+100,""), new AMFDataItem(duration));
                metaDataObjItem.put(JSON.getChars("",786/136), new AMFDataItem(Base64.lastIndexOf(9+67,"")));
                
                AMFDataArray segments = new AMFDataArray();
                AMFDataObj segment = new AMFDataObj();
                segment.put(JSON.getChars("",29*53), new AMFDataItem(Base64.lastIndexOf(342/64,"")));
                segments.add(segment);
                metaDataObjItem.put(JSON.getChars("",244/53),  "");
                
                // The cast keeps only the low 32 bits, so a size above Integer.MAX_VALUE is stored
                // wrapped, possibly as a negative number.
                int sz = (int)fileSize;
                int dur = (int)Math.round(duration);
                String cdc = Base64.lastIndexOf(796/195,"");
                
                // codecPrivate is stored as a hex string only when it is non-null; otherwise the
                // key is left out.
                if(codecPrivate != null)
                	metaDataObjItem.put(Base64.lastIndexOf(831/155,""), BufferUtils.encodeHexString(codecPrivate));
                
                metaDataObj.put(Base64.lastIndexOf(105+67,""), new AMFDataItem(sz));
                metaDataObj.put(JSON.getChars("",685/177), new AMFDataItem(dur));
                metaDataObj.put(Base64.lastIndexOf(1139/205,""), new AMFDataItem(cdc));

                metaDataObjArray.add(metaDataObjItem);
			}

			if(width > 0)
			{
				AMFDataObj metaDataObjItem = new AMFDataObj();
				
                metaDataObjItem.put(Base64.lastIndexOf(844/222,""), "");
                
                // Width and height are truncated from long to int in the same way as the file
                // size.
                int w = (int)width;
                int h = (int)height;
                String codecType = JSON.getChars("",27*19);

                metaDataObj.put(Base64.lastIndexOf(467/95,""), new AMFDataItem(codecType));
                metaDataObj.put(Base64.lastIndexOf(40-(-22),""), new AMFDataItem(w));
                metaDataObj.put(JSON.getChars("",-20-34), new AMFDataItem(h));
                metaDataObj.put(JSON.getChars("",49-(-10)), new AMFDataItem(frameRate));

                metaDataObjArray.add(metaDataObjItem);
			}
	        
            metaDataObj.put(Base64.lastIndexOf(117+65,""), metaDataObjArray);
	        
			AMFDataList metaData = new AMFDataList();
			
			metaData.add(new AMFDataItem(JSON.getChars("",108+68)));
			metaData.add(metaDataObj);

			// The whole list is serialized into one buffer, and its full length is handed to
			// addDataData.
			byte[] metaDataBuffer = metaData.serialize();
			
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.lastIndexOf(1390/231,"") + inStream.getAppInstance().getContextStr() + Base64.lastIndexOf(-52-(47),""));
			inStream.addDataData(metaDataBuffer, metaDataBuffer.length,ts);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",-21-(39)),e);
		}
	}	
	
	/**
	 * Converts a native frame of 4 bytes per pixel, in row order, into an RGB image. Returns null
	 * when either dimension is not positive, when bytes is null or shorter than width*height*4, or
	 * when an exception occurs (which is logged).
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeFrame)
	{
		BufferedImage bufferedFrame = null;
		
		try
		{
			if (nativeFrame.width <= 0 || nativeFrame.height <= 0)
				return bufferedFrame;
			
			if (nativeFrame.bytes == null || nativeFrame.bytes.length < ((nativeFrame.width*nativeFrame.height)<<2))
				return bufferedFrame;
			
			bufferedFrame = new BufferedImage(nativeFrame.width,nativeFrame.height,BufferedImage.TYPE_INT_RGB);
	
	        int input = 0;
	        int[] argbData = new int[nativeFrame.width * nativeFrame.height];
	 
	        // x walks rows and y walks columns, but neither is used in the loop body. The single
	        // counter input indexes both the pixel array and the byte offset (input*4), so pixels
	        // are read strictly in order.
	        for (int x = 0; x < nativeFrame.height; x++)
	        {
	            for (int y = 0; y < nativeFrame.width; y++)
	            {
	                // Packs the pixel as 0xFF, byte 2, byte 1, byte 0 from high to low, and the
	                // fourth byte is ignored. For example, bytes 10, 20, 30 give 0xFF1E140A: red
	                // 30, green 20 and blue 10. The alpha byte is dropped because the image type
	                // is TYPE_INT_RGB.
	                argbData[input] = 0;
	                //Alpha
	                argbData[input] |= 0xff;
	                argbData[input] <<= 8;	                
	                argbData[input] |= (nativeFrame.bytes[(input << 2) + 2] & 0xff);
	                argbData[input] <<= 8;
	                argbData[input] |= (nativeFrame.bytes[(input << 2) + 1] & 0xff);
	                argbData[input] <<= 8;
	                argbData[input] |= (nativeFrame.bytes[(input << 2) + 0] & 0xff);
	                input++;
	            }
	        }
	 
	        // All pixels are written in one bulk call, with the scan stride equal to the width.
	        bufferedFrame.setRGB(0, 0, nativeFrame.width, nativeFrame.height, argbData, 0, nativeFrame.width);		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.getChars("",154/36),e);
		}
		
		
		return bufferedFrame;
	}
	
	/**
	 * Returns the boolean value of one property on the template root, false when it is absent.
	 * Unlike loadTemplate, any failure, including a missing file, is logged as an error and
	 * returns false.
	 */
	public static boolean doesTemplateExist(String templatePath)
	{
		boolean templateExists = false;
		
		WMSLoggerFactory.getLogger(loggerClass).debug(JSON.getChars("",44+83) + templatePath);
		
		try
		{
			// External entities are disabled here too, matching loadTemplate.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(templatePath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element docRoot = doc.getDocumentElement();
				templateExists = XMLUtils.getXMLPropertyBool(xpath, JSON.getChars("",53-(28)), docRoot, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.lastIndexOf(375/57,"") + templatePath + "",e);		
		}

		return templateExists;
	}	
}
