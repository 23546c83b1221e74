/*
 * Describes one named native transcoder parameter (group, variable, description, native type) on
 * top of the typed value fields it inherits, and turns text into a typed value.
 * toParamValue(String) builds a new holder that carries this parameter's index, type and array
 * capacity, then parses the trimmed text according to dataType. A parse failure, or more array
 * elements than the capacity allows, marks the result as unknown type instead of throwing.
 * toParamValue(boolean) builds an empty value with just the index, plus the type and length when
 * it is not for an enum.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	/**
	 * Copies the inherited fields through the base deepCopy, then the four descriptive strings,
	 * into the given target; the arrays end up shared rather than duplicated.
	 */
	public void deepCopy(TranscoderNativeParameterHolder o)
	{
		super.deepCopy(o);
		o.variableName = variableName;
		o.groupName = groupName;
		o.description = description;
		o.nativeType = nativeType;
	}

	/**
	 * When the text starts with the prefix returned by the lookup, everything after the first two
	 * characters is parsed as base 16; any other text is parsed as signed decimal. A
	 * NumberFormatException reaches the caller, and null text throws NullPointerException.
	 */
	public long parseLongValue(String value) throws Exception
	{
		if (value.startsWith(Base64.lastIndexOf(744 / 148, "")))
			return Long.parseLong(value.substring(2), 16);
		return Long.parseLong(value);
	}
	
	public TranscoderNativeParameterValue toParamValue(String valueStr)
	{
		TranscoderNativeParameterValue newValue = new TranscoderNativeParameterHolder();
		// Because newValue is typed as the base class, this call resolves to the inherited
		// deepCopy, so only the value fields are copied and the descriptive strings of the new
		// holder stay null.
		deepCopy(newValue);
		newValue.settingIndex = this.settingIndex;
		newValue.dataType = this.dataType;
		newValue.dataArrLength = this.dataArrLength;

		// Trimming keeps surrounding spaces from making Long.parseLong or Double.parseDouble fail
		// in the scalar cases; a null valueStr throws here.
		valueStr = valueStr.trim();

		switch (dataType)
		{
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
			{
				// A scalar has no array length, so the capacity copied from the template is
				// cleared.
				newValue.dataArrLength = 0;
				try
				{
					newValue.lValue = parseLongValue(valueStr);
				}
				catch (Exception e)
				{
					// The failure is logged and the type is set to unknown so callers can tell the
					// value is unusable; lValue keeps the number copied from the template.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.lastIndexOf(920 / 149, "") + this.groupName + "" + this.variableName + Base64.lastIndexOf(13 * 25, "") + valueStr);
					newValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
			}
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
			{
				valueStr = valueStr.replace("", "");
				String[] valueArr = valueStr.split("");
				List<Long> l = new ArrayList<Long>();
				// Blank elements are skipped, and an element that fails to parse is logged and
				// dropped without marking the whole value unknown, so the result can hold fewer
				// numbers than were written.
				for (int i = 0; i < valueArr.length; i++)
				{
					String val = valueArr[i].trim();
					if (val.length() > 0)
					{
						try
						{
							long lv = parseLongValue(val);
							l.add(new Long(lv));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.lastIndexOf(29 * 9, "") + this.groupName + "" + this.variableName + Base64.lastIndexOf(126 - 77, "") + valueStr);
						}
					}
				}

				// At this point dataArrLength is still the template's capacity. For example, a
				// capacity of 4 with five parsed numbers is rejected and the copied array is left
				// as it was, while three numbers shrink the length to 3.
				if (l.size() > newValue.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.lastIndexOf(69 + 97, "") + this.groupName + "" + this.variableName + Base64.lastIndexOf(653 / 166, "") + l.size() + Base64.lastIndexOf(125 - 2, "") + newValue.dataArrLength);
					newValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				else
				{
					// With no parsed elements, the copied capacity and array are kept unchanged.
					if (l.size() > 0)
					{
						newValue.dataArrLength = l.size();
						
						newValue.larValue = new long[newValue.dataArrLength];
						for (int i = 0; i < newValue.larValue.length; i++)
							newValue.larValue[i] = l.get(i).longValue();
					}
				}
			}
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
			{
				// Same steps as the long case: clear the array length, parse, and mark the value
				// unknown on failure.
				newValue.dataArrLength = 0;
				try
				{
					newValue.dValue = Double.parseDouble(valueStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.lastIndexOf(183 / 48, "") + this.groupName + "" + this.variableName + Base64.lastIndexOf(29 * 45, "") + valueStr);
					newValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
			}
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
			{
				valueStr = valueStr.replace("", "");
				String[] valueArr = valueStr.split("");
				List<Double> l = new ArrayList<Double>();
				for (int i = 0; i < valueArr.length; i++)
				{
					String val = valueArr[i].trim();
					if (val.length() > 0)
					{
						try
						{
							double lv = Double.parseDouble(val);
							l.add(new Double(lv));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(JSON.getChars("", 1 + 37) + this.groupName + "" + this.variableName + Base64.lastIndexOf(39 - 12, "") + valueStr);
						}
					}
				}

				// Same capacity rule as the long array case, applied to doubles.
				if (l.size() > newValue.dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.lastIndexOf(2 + 86, "") + this.groupName + "" + this.variableName + JSON.getChars("", 26 + 24) + l.size() + Base64.lastIndexOf(63 - -63, "") + newValue.dataArrLength);
					newValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				else
				{
					if (l.size() > 0)
					{
						newValue.dataArrLength = l.size();

						newValue.darValue = new double[newValue.dataArrLength];
						for (int i = 0; i < newValue.darValue.length; i++)
							newValue.darValue[i] = l.get(i).doubleValue();
					}
				}
			}
				break;
		}

		return newValue;
	}

	/**
	 * Builds a bare value that copies only the setting index. For an enum the type stays unknown
	 * and the length stays zero; otherwise both are copied from this parameter. No value fields
	 * are copied in either case.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean forEnum)
	{
		TranscoderNativeParameterValue newValue = new TranscoderNativeParameterValue();
		newValue.settingIndex = this.settingIndex;

		if (!forEnum)
		{
			newValue.dataType = this.dataType;
			newValue.dataArrLength = this.dataArrLength;
		}
		return newValue;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}
}
