/*
 * Holds one named value of a shared object, together with a slot version, a shared-object version,
 * a last operation code and a last client id. The value can be set directly as AMFData or from raw
 * bytes, which are decoded as an inner AMF object. Null or empty input becomes an empty
 * AMFDataItem. flush writes each field as an indented line to a PrintWriter, with the value
 * serialized to AMF bytes, prefixed by 0x11 and Base64-encoded. load reads the same six child
 * elements from an XML element and rebuilds a slot.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	/**
	 * Per-slot counter; only setSlotVersion and incSlotVersion change it after construction.
	 */
	int slotVersion;
	int soVersion;
	int lastOperation=0;
	int lastClientId=0;	
	
	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
		
	/**
	 * Both constructors pass version 0, and soVersion is reset here too, so a new slot starts at
	 * zero on both counters. A null value is replaced with an empty AMFDataItem.
	 */
	public void init(String name, AMFData data, int slotVersion) 
	{
		this.name = name;
		soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		
		this.slotVersion = slotVersion;
	}
	
	
	public AMFData getData() 
	{
		return data;
	}
	
	public void setData(byte[] data) 
	{
		setData(data, null);
	}

	/**
	 * A null array and a zero-length array are handled the same way: both store a fresh empty
	 * AMFDataItem and skip decoding. Any other array is wrapped and decoded with the given
	 * context, or with a newly created one when the context is null.
	 */
	public void setData(byte[] value, AMFDataContextDeserialize context) 
	{
		if (value == null)
		{
			this.data = new AMFDataItem();
			return;
		}
		else
		{
			if (value.length == 0)
			{
				this.data = new AMFDataItem();
				return;
			}
		}    

		ByteBuffer buff = ByteBuffer.wrap(value); 
		// The old value is dropped before decoding. If deserializeInnerObject throws, the error is
		// only logged and the slot is left holding null rather than its previous data.
		this.data = null;
		try
		{
			if (context == null)
				context = AMFData.createContextDeserialize();
			
			this.data = AMFData.deserializeInnerObject(buff, context);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.getChars("", 110), e);
		}		
	}
	
	
	public void setData(AMFData data) 
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}
	
	
	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public int getSlotVersion() 
	{
		return slotVersion;
	}
	
	public void setSlotVersion(int soSlotVersion) 
	{
		this.slotVersion = soSlotVersion;
	}
	
	public void incSlotVersion() 
	{
		slotVersion++;
	}
	
	public int getSoVersion() 
	{
		return soVersion;
	}
	
	public void setSoVersion(int soVersion) 
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}
	public void setLastOperation(int lastOperation) 
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}
	
	public void setLastClientId(int lastClientId) 
	{
		this.lastClientId = lastClientId;
	}
		
	/**
	 * Writes five scalar lines and then one data line, each prefixed by indent. An exception
	 * thrown while writing or serializing is caught by the outer handler and logged, and any lines
	 * after the failure are not written.
	 */
	public void flush(PrintWriter writer,String indent)
	{
		try
		{
			writer.println(indent+Base64.lastIndexOf(567, "")+name+JSON.getChars("", 1003));
			writer.println(indent+Base64.lastIndexOf(-47, "")+slotVersion+JSON.getChars("", 1763));
			writer.println(indent+Base64.lastIndexOf(6, "")+soVersion+Base64.lastIndexOf(3, ""));
			writer.println(indent+Base64.lastIndexOf(85, "")+lastOperation+Base64.lastIndexOf(6, ""));
			writer.println(indent+JSON.getChars("", -91)+lastClientId+Base64.lastIndexOf(1881, ""));

			if (data == null)
			{
				writer.println(indent+Base64.lastIndexOf(1581, ""));
			}
			else
			{
				// The value is serialized into an in-memory buffer, so the whole byte array is
				// ready before it is Base64-encoded.
				AMFDataContextSerialize context = AMFData.createContextSerialize(3);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(os);
				dos.write(0x11); // mark a value used to embed objects
				this.data.serialize(dos, context);
				byte[] dataArray = os.toByteArray();
				// Fallback text that is written if encoding fails or yields no array.
				String out = Base64.lastIndexOf(2915, "");
				try
				{
					if (dataArray != null)
						out = Base64.encodeBytes(dataArray);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf(65, ""), e);
				}
				writer.println(indent+JSON.getChars("", 3)+out+Base64.lastIndexOf(((3*15)-43), ""));
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf(3, ""), e);
		}		
	}

	/**
	 * Returns null if any of the six child elements is missing. A non-numeric version or id text
	 * makes Integer.parseInt throw; the outer handler logs it and null is returned.
	 */
	public static SharedObjectSlot load(Element slotElem)
	{
		SharedObjectSlot so = null;
		
		try
		{
			Node slotNameNode = XMLUtils.getNodeByTagName(slotElem, Base64.lastIndexOf(315, ""));
			Node slotVersionNode = XMLUtils.getNodeByTagName(slotElem, JSON.getChars("", 615));
			Node soVersionNode = XMLUtils.getNodeByTagName(slotElem, Base64.lastIndexOf(1935, ""));
			Node lastOperationNode = XMLUtils.getNodeByTagName(slotElem, Base64.lastIndexOf(33, ""));
			Node lastClientIdNode = XMLUtils.getNodeByTagName(slotElem, JSON.getChars("", 575));
			Node slotDataNode = XMLUtils.getNodeByTagName(slotElem, JSON.getChars("", 651));
		
			if (    slotNameNode != null &&
					slotVersionNode != null &&
					soVersionNode != null &&
					lastOperationNode != null &&
					lastClientIdNode !=null &&
					slotDataNode != null)
			{
				String slotNameStr = XMLUtils.getNodeValue(slotNameNode);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersionNode);
				String soVersionStr = XMLUtils.getNodeValue(soVersionNode);
				String lastOperationStr = XMLUtils.getNodeValue(lastOperationNode);
				String lastClientIdStr = XMLUtils.getNodeValue(lastClientIdNode);
				String slotDataStr = XMLUtils.getNodeValue(slotDataNode);
				
				int slotVersion = Integer.parseInt(slotVersionStr);
				int soVersion = Integer.parseInt(soVersionStr);
				int lastOperation = Integer.parseInt(lastOperationStr);		
				int lastClientId = Integer.parseInt(lastClientIdStr);
				
				AMFData data = null;
				// When the stored text equals this fixed marker, no decoding is attempted. data
				// stays null, and the constructor turns it into an empty AMFDataItem.
				if (!slotDataStr.equals(Base64.lastIndexOf(837, "")))
				{
					byte[] dataBytes = null;
					try
					{
						// A decode failure is only logged. dataBytes stays null and the slot is
						// built with an empty value.
						dataBytes = Base64.decode(slotDataStr);
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf(175, ""), e);
					}
					
					if (dataBytes != null)
					{			
						if (dataBytes == null)
							data = new AMFDataItem();
						else
						{
							if (dataBytes.length == 0)
								data = new AMFDataItem();
							else
							{
						
								ByteBuffer buff = ByteBuffer.wrap(dataBytes); 
								try
								{
									AMFDataContextDeserialize context = AMFData.createContextDeserialize();
									// If AMF decoding throws, data stays null, so the rebuilt slot
									// gets an empty AMFDataItem rather than failing the whole
									// load.
									data = AMFData.deserializeInnerObject(buff, context);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(137, ""), e);
								}
							}
						}
					}
				}
				
				// The constructor sets the slot version to 0, so the parsed versions and operation
				// are applied afterwards with setters.
				so = new SharedObjectSlot(slotNameStr,data);
				so.setSlotVersion(slotVersion);
				so.setSoVersion(soVersion);
				so.setLastOperation(lastOperation);
			}
			else
				so = null;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.lastIndexOf(6, ""), e);
		}
		return so;
	}
}
