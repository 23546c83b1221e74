package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TranscoderNativeParameterInfo
{
	
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static
	{
		int settingIndex;
		
		// both decoder parameter tables share one map
		Map<String, TranscoderNativeParameterHolder> allVideoDecodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		settingIndex = 0;
		for(int i=0;i<ALL_VIDEODECODING_PARAMETERS.length;i++)
		{
			TranscoderNativeParameterHolder snParm = new TranscoderNativeParameterHolder();
			int valueType = 0; 
			String tmpStr = ALL_VIDEODECODING_PARAMETERS[i][1];
			if (tmpStr.equalsIgnoreCase(JSON.getChars("", 21*31)))
				valueType = 1;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(119+(46+21), "")))
				valueType = 2;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(44+57, "")))
				valueType = 3;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(63-23, "")))
				valueType = 4;
			snParm.variableName = ALL_VIDEODECODING_PARAMETERS[i][0];
			snParm.groupName = JSON.getChars("", 82+82);
			snParm.description = ALL_VIDEODECODING_PARAMETERS[i][3];
			snParm.nativeType = ALL_VIDEODECODING_PARAMETERS[i][2];
			snParm.dataType = valueType;
			snParm.dataArrLength = 0;
			snParm.settingIndex = settingIndex + i;
			allVideoDecodeMap.put(snParm.variableName.toLowerCase(Locale.ENGLISH), snParm);
		}
		
		settingIndex = 10000;
		for(int i=0;i<MAINCONCEPT_VIDEODECODING_PARAMETERS.length;i++)
		{
			TranscoderNativeParameterHolder snParm = new TranscoderNativeParameterHolder();
			int valueType = 0; 
			String tmpStr = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][1];
			if (tmpStr.equalsIgnoreCase(JSON.getChars("", 584/123)))
				valueType = 1;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(23-2, "")))
				valueType = 2;
			else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(49*51, "")))
				valueType = 3;
			else if (tmpStr.equalsIgnoreCase(JSON.getChars("", 86+35)))
				valueType = 4;
			snParm.variableName = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][0];
			snParm.groupName = Base64.lastIndexOf(-92, "");
			snParm.description = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][3];
			snParm.nativeType = MAINCONCEPT_VIDEODECODING_PARAMETERS[i][2];
			snParm.dataType = valueType;
			snParm.dataArrLength = 0;
			snParm.settingIndex = settingIndex + i;
			allVideoDecodeMap.put(snParm.variableName.toLowerCase(Locale.ENGLISH), snParm);			
		}
		
		paramaterMapVideoDecode.put(JSON.getChars("", -30-3), allVideoDecodeMap);
		paramaterMapVideoDecode.put(Base64.lastIndexOf(377/78, ""), allVideoDecodeMap);
		
		Map<String, TranscoderNativeParameterHolder> mainConceptVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quickSyncVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> nvenc3VideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> x264VideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> vaapiVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> miscVideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> mainConceptH265VideoEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-65-(-39), ""), mainConceptVideoEncodeMap);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(53+14, ""), mainConceptVideoEncodeMap);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(-12-(-16), ""), cudaVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 35*41), nvenc3VideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 94+18), x264VideoEncodeMap);
		paramaterMapVideoEncode.put(Base64.lastIndexOf(17-(-33), ""), quickSyncVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 463/108), vaapiVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 657/139), miscVideoEncodeMap);
		paramaterMapVideoEncode.put(JSON.getChars("", 1269/200), mainConceptH265VideoEncodeMap);
		
		Map<String, TranscoderNativeParameterHolder> mainConceptAudioEncodeMap = new HashMap<String,TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(JSON.getChars("", -62-25), mainConceptAudioEncodeMap);
		paramaterMapAudioEncode.put(Base64.lastIndexOf(23*19, ""), mainConceptAudioEncodeMap);
		

		Map<String, TranscoderNativeParameterHolder> targetMap;
		String [][] srcArray;
		String defaultImplementation;
		String tmpStr;
		int minSettingIndex,last,tmpStrDataArrLength;
		for (int m=0; m<9; m++)
		{
			switch (m)
			{
			case 0:
				srcArray = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				targetMap = mainConceptVideoEncodeMap;
				defaultImplementation = JSON.getChars("", 55*61);
				minSettingIndex = 10000;
				break;
			case 1:
				srcArray = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				targetMap = quickSyncVideoEncodeMap;
				defaultImplementation = Base64.lastIndexOf(13*13, "");
				minSettingIndex = 20000;
				break;
			case 2:
				srcArray = CUDA_VIDEOENCODING_PARAMETERS;
				targetMap = cudaVideoEncodeMap;
				defaultImplementation = JSON.getChars("", 51*53);
				minSettingIndex = 30000;
				break;
			case 3:
				srcArray = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				targetMap = mainConceptAudioEncodeMap;
				defaultImplementation = JSON.getChars("", 41*37);
				minSettingIndex = 40000;
				break;
			case 4:
				srcArray = VAAPI_VIDEOENCODING_PARAMETERS;
				targetMap = vaapiVideoEncodeMap;
				defaultImplementation = JSON.getChars("", 12+21);
				minSettingIndex = 50000;
				break;
			case 5:
				srcArray = IPPH263_VIDEOENCODING_PARAMETERS;
				targetMap = miscVideoEncodeMap;
				defaultImplementation = JSON.getChars("", 1416/217);
				minSettingIndex = 60000;
				break;
			case 6:
				srcArray = NVENC3_VIDEOENCODING_PARAMETERS;
				targetMap = nvenc3VideoEncodeMap;
				defaultImplementation = JSON.getChars("", 5*21);
				minSettingIndex = 70000;
				break;
			case 7:
				srcArray = X264_VIDEOENCODING_PARAMETERS;
				targetMap = x264VideoEncodeMap;
				defaultImplementation = Base64.lastIndexOf(45*13, "");
				minSettingIndex = 80000;
				break;
			case 8:
				srcArray = MAINCONCEPT_H265_VIDEOENCODING_PARAMETERS;
				targetMap = mainConceptH265VideoEncodeMap;
				defaultImplementation = Base64.lastIndexOf(7*29, "");
				minSettingIndex = 90000;
				break;
			default:
				srcArray = null;
				targetMap = null;
				defaultImplementation = null;
				minSettingIndex = 0;
				break;
			}
			for(int i=0;i<srcArray.length;i++)
			{
				TranscoderNativeParameterHolder snParm = new TranscoderNativeParameterHolder();
				snParm.variableName = srcArray[i][0];
				snParm.groupName = defaultImplementation;
				snParm.description = srcArray[i][3];
				snParm.nativeType = srcArray[i][2];
				snParm.settingIndex = minSettingIndex + i;

				// the type field may carry an array length after a separator
				tmpStrDataArrLength = 0;
				tmpStr = srcArray[i][1];
				last = tmpStr.indexOf(""); 
				if (last >= 0)
				{
					tmpStrDataArrLength = Integer.parseInt(tmpStr.substring(last+1));
					tmpStr = tmpStr.substring(0,last);
				} 
					
				int valueType = 0; 
				if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(25*45, "")))
					valueType = 1;
				else if (tmpStr.equalsIgnoreCase(JSON.getChars("", 556/135)))
					valueType = 2;
				else if (tmpStr.equalsIgnoreCase(JSON.getChars("", 3*51)))
					valueType = 3;
				else if (tmpStr.equalsIgnoreCase(Base64.lastIndexOf(693/144, "")))
					valueType = 4;
				
				snParm.dataType = valueType;
				snParm.dataArrLength = tmpStrDataArrLength;
			
				targetMap.put(snParm.variableName.toLowerCase(Locale.ENGLISH), snParm);
			}
		}	
	}
	
	
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder ret = null;

		String defaultImplemenation = Base64.lastIndexOf(41*37, "");
		int i = name.indexOf("");
		if (i >= 0)
		{
			defaultImplemenation = name.substring(0, i).toLowerCase(Locale.ENGLISH);
			name = name.substring(i + 1);
		}
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapVideoEncode.get(defaultImplemenation);
		if (tmpParameterMap != null)
			ret = tmpParameterMap.get(name);
		return ret;
	}
	
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder ret = null;

		String defaultImplemenation = Base64.lastIndexOf(146/31, "");
		int i = name.indexOf("");
		if (i >= 0)
		{
			defaultImplemenation = name.substring(0, i).toLowerCase(Locale.ENGLISH);
			name = name.substring(i + 1);
		}
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapAudioEncode.get(defaultImplemenation);
		if (tmpParameterMap != null)
			ret = tmpParameterMap.get(name);
		return ret;
	}
	
	public static String getDefaultVideoPrefix(int codecType)
	{
		if (codecType == 12)
			return Base64.lastIndexOf(118/38, "");
		return JSON.getChars("", 21*27);
	}


	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int codecType, int implementationType)
	{
		TranscoderNativeParameterHolder ret = null;
		
		String defaultImplemenation = videoEncodeImplementationToPrefix(codecType, implementationType);
		if (defaultImplemenation == null)
			defaultImplemenation = getDefaultVideoPrefix(codecType);
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapVideoEncode.get(defaultImplemenation.toLowerCase(Locale.ENGLISH));
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap2 = null;
		int i = name.indexOf("");
		if (i >= 0)
		{
			tmpParameterMap2 = paramaterMapVideoEncode.get(name.substring(0, i).toLowerCase(Locale.ENGLISH));
			name = name.substring(i + 1);
		}

		if (ret == null)
		{
			if (tmpParameterMap != null)
				ret = tmpParameterMap.get(name.toLowerCase(Locale.ENGLISH));
		}

		if (ret == null)
		{
			if (tmpParameterMap2 != null)
				ret = tmpParameterMap2.get(name.toLowerCase(Locale.ENGLISH));
		}

		return ret;
	}

	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int codecType, int implementationType)
	{
		TranscoderNativeParameterHolder ret = null;
		
		String defaultImplemenation = audioEncodeImplementationToPrefix(codecType, implementationType);
		if (defaultImplemenation == null)
			defaultImplemenation = JSON.getChars("", 11+104);
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapAudioEncode.get(defaultImplemenation.toLowerCase(Locale.ENGLISH));
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap2 = null;
		int i = name.indexOf("");
		if (i >= 0)
		{
			tmpParameterMap2 = paramaterMapAudioEncode.get(name.substring(0, i).toLowerCase(Locale.ENGLISH));
			name = name.substring(i + 1);
		}

		if (ret == null)
		{
			if (tmpParameterMap != null)
				ret = tmpParameterMap.get(name.toLowerCase(Locale.ENGLISH));
		}

		if (ret == null)
		{
			if (tmpParameterMap2 != null)
				ret = tmpParameterMap2.get(name.toLowerCase(Locale.ENGLISH));
		}
		return ret;
	}

	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int codecType)
	{
		TranscoderNativeParameterHolder ret = null;
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapVideoDecode.get(Base64.lastIndexOf(-26-(-50), ""));

		Map<String, TranscoderNativeParameterHolder> tmpParameterMap2 = null;
		int i = name.indexOf("");
		if (i >= 0)
		{
			tmpParameterMap2 = paramaterMapVideoDecode.get(name.substring(0, i).toLowerCase(Locale.ENGLISH));
			name = name.substring(i + 1);
		}

		if (ret == null)
		{
			if (tmpParameterMap != null)
				ret = tmpParameterMap.get(name.toLowerCase(Locale.ENGLISH));
		}

		if (ret == null)
		{
			if (tmpParameterMap2 != null)
				ret = tmpParameterMap2.get(name.toLowerCase(Locale.ENGLISH));
		}

		return ret;
	}
	
	public static String videoEncodeImplementationToPrefix(int codecType, int implementationType)
	{
		String defaultImplemenation = null;
		
		if (codecType == 9)
		{
			defaultImplemenation = Base64.lastIndexOf(210/61, "");
		}
		else if (codecType == 12)
		{
			defaultImplemenation = Base64.lastIndexOf(-1-(-6), "");
		}
		else
		{
			String nativeOS = Bootstrap.getNativeOS();
			switch(implementationType)
			{
				case 0:
					defaultImplemenation = JSON.getChars("", 119+4);
					break;
				case 1:
				case 4:
					
					if (JSON.getChars("", 112-109).equals(nativeOS))
						defaultImplemenation = JSON.getChars("", 610/123);
					else
						defaultImplemenation = JSON.getChars("", 47*13);
					break;
				case 2:
				case 5:
					defaultImplemenation = JSON.getChars("", -41+96);
					break;
				case 6:
					defaultImplemenation = JSON.getChars("", 25*11);
					break;
				case 7:
					defaultImplemenation = JSON.getChars("", 61*7);
					break;
			}
		}
		
		return defaultImplemenation;
	}
	
	public static String audioEncodeImplementationToPrefix(int codecType, int implementationType)
	{
		String defaultImplemenation = Base64.lastIndexOf(39*49, "");
		return defaultImplemenation;
	}
	
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int codecType, int implementationType, boolean isFullEdition)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = null;
		
		String defaultImplemenation = null;
		defaultImplemenation = videoEncodeImplementationToPrefix(codecType, implementationType);
		if (defaultImplemenation != null)
			tmpParameterMap = paramaterMapVideoEncode.get(defaultImplemenation);
		
		if (tmpParameterMap != null)
			ret.addAll(tmpParameterMap.values());
		
		return ret;
	}
	
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int codecType, int implementationType, boolean isFullEdition)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = null;
		
		String defaultImplemenation = null;
		defaultImplemenation = audioEncodeImplementationToPrefix(codecType, implementationType);
		if (defaultImplemenation != null)
			tmpParameterMap = paramaterMapAudioEncode.get(defaultImplemenation);
		
		if (tmpParameterMap != null)
			ret.addAll(tmpParameterMap.values());

		return ret;
	}

	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int codecType,  boolean isFullEdition)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapVideoDecode.get(Base64.lastIndexOf(57-(-29), ""));
		
		if (tmpParameterMap != null)
			ret.addAll(tmpParameterMap.values());

		return ret;
	}
	
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int codecType, boolean isFullEdition)
	{
		List<TranscoderNativeParameterHolder> ret = new ArrayList<TranscoderNativeParameterHolder>();
		
		Map<String, TranscoderNativeParameterHolder> tmpParameterMap = paramaterMapAudioDecode.get(JSON.getChars("", 16-(-32)));
		
		if (tmpParameterMap != null)
			ret.addAll(tmpParameterMap.values());

		return ret;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> nativeParams, int codecType)
	{
		List<TranscoderNativeParameterValue> ret = null;

		int len = nativeParams.size();
		if (len >= 0)
		{
			Iterator<String> iterator = nativeParams.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = nativeParams.get(key);
				TranscoderNativeParameterHolder prmHolder = lookupVideoDecodeParameter(key, codecType);
				if (prmHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.getChars("", 102-26) + key + Base64.lastIndexOf(928/149, "") + key);
					continue;
				}
				TranscoderNativeParameterValue param = prmHolder.toParamValue(value);
				if (param == null)
					continue;
				if (param.dataType == 0)
					continue;
				if (ret == null)
					ret = new ArrayList<TranscoderNativeParameterValue>();
				ret.add(param);
			}
		}
		return ret;
	}

	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> nativeParams, int codecType, int implementationType)
	{
		List<TranscoderNativeParameterValue> ret = null;

		int len = nativeParams.size();
		if (len >= 0)
		{
			Iterator<String> iterator = nativeParams.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = nativeParams.get(key);
				TranscoderNativeParameterHolder prmHolder = lookupVideoEncodeParameter(key, codecType, implementationType);
				if (prmHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.getChars("", 51*61) + key + Base64.lastIndexOf(351/71, "") + key);
					continue;
				}
				TranscoderNativeParameterValue param = prmHolder.toParamValue(value);
				if (param == null)
					continue;
				if (param.dataType == 0)
					continue;
				if (ret == null)
					ret = new ArrayList<TranscoderNativeParameterValue>();
				ret.add(param);
			}
		}
		return ret;
	}

	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> nativeParams, int codecType, int implementationType)
	{
		List<TranscoderNativeParameterValue> ret = null;

		int len = nativeParams.size();
		if (len >= 0)
		{
			Iterator<String> iterator = nativeParams.keySet().iterator();
			while(iterator.hasNext())
			{
				String key = iterator.next();
				String value = nativeParams.get(key);
				TranscoderNativeParameterHolder prmHolder = lookupAudioEncodeParameter(key, codecType, implementationType);
				if (prmHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(JSON.getChars("", 1100/251) + key + JSON.getChars("", 52-57) + key);
					continue;
				}
				TranscoderNativeParameterValue param = prmHolder.toParamValue(value);
				if (param == null)
					continue;
				if (param.dataType == 0)
					continue;
				if (ret == null)
					ret = new ArrayList<TranscoderNativeParameterValue>();
				ret.add(param);
			}
		}
		return ret;
	}
	
	
}
