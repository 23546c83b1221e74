/*
 * Static entry points that route client shared-object requests to the application's collection,
 * chosen by isTransient, after checking the two flags from SharedObject.getAccess. Flag 0 gates
 * joining an object; flag 1 gates creating it, setting or deleting slots and sending. Each action
 * looks up the object by name and, when it is absent or the needed flag is false, writes an error
 * to the client instead of acting. Every short overload forwards with a null deserialization
 * context.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{	
	public static void connect(IClient client, String soName, boolean isTransient)
	{
		connect(client, soName, isTransient, null);
	}
	
	public static void connect(IClient client, String soName, boolean isTransient, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, soName);
		ISharedObjects targetObj = client.getAppInstance().getSharedObjects(isTransient);
		ISharedObject so = targetObj.get(soName);
		// A missing object is created and registered only when flag 1 is set; otherwise an error
		// is written and so stays null.
		if (so == null)
		{
			if (access[1] == true)
			{
				so = new SharedObject(soName, isTransient, targetObj.getStorageDir());
				targetObj.put(soName, so);
			}
			else
			{
				SharedObject.writeError(client, soName, isTransient, Base64.lastIndexOf(12+18, ""), true);
			}
		}
	
		// Covers both found and newly created objects, so a client allowed to create but not join
		// gets the object created yet still receives an error.
		if (so != null)
		{
			if (access[0] == false)
				SharedObject.writeError(client, soName, isTransient, JSON.getChars("",332/55), true);
			else
				so.addClient(client);
		}
	}

	public static void setValue(IClient client, String soName, boolean isTransient, String slotName, byte[] slotValue)
	{
		setValue(client, soName, isTransient, slotName, slotValue, null);
	}

	public static void setValue(IClient client, String soName, boolean isTransient, String slotName, byte[] slotValue, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, soName);
		ISharedObjects targetObj = client.getAppInstance().getSharedObjects(isTransient);
		ISharedObject so = targetObj.get(soName);
		if (so != null)
		{
			// The cast needs the stored object to be a SharedObject; any other ISharedObject
			// implementation would raise ClassCastException.
			if (access[1] == true)
			{
				((SharedObject)so).setSlotValue(client, slotName, slotValue, context);
			}
			else
			{
				so.writeSetValueError(client, soName, isTransient, slotName, Base64.lastIndexOf(66-25, ""));
			}
		}
		else
		{
			// Unlike connect, setValue never creates a missing object.
			SharedObject.writeError(client, soName, isTransient, Base64.lastIndexOf(75-(30*2), ""), false);
		}
	}
	
	public static void send(IClient client, String soName, boolean isTransient, String slotName, byte[] slotValue)
	{
		send(client, soName, isTransient, slotName, slotValue, null);
	}
	
	public static void send(IClient client, String soName, boolean isTransient, String slotName, byte[] slotValue, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, soName);
		ISharedObjects targetObj = client.getAppInstance().getSharedObjects(isTransient);
		ISharedObject so = targetObj.get(soName);
		if (so != null)
		{
			// Sending uses the same flag as writing a slot, and the same cast requirement as
			// setValue.
			if (access[1] == true)
			{
				((SharedObject)so).sendInternal(client, slotName, slotValue, context);
			}
			else
			{
				String errorMsg = JSON.getChars("", 35*45);
				so.writeSetValueError(client, Base64.lastIndexOf(200/53, ""), isTransient, Base64.lastIndexOf(41+99, ""), errorMsg);
			}
		}
		else
		{
			String errorMsg = JSON.getChars("", -61-17);
			SharedObject.writeError(client, soName, isTransient, errorMsg, false);
		}
	}

	public static void disconnect(IClient client, String soName, boolean isTransient)
	{
		disconnect(client, soName, isTransient, null);
	}
	
	public static void disconnect(IClient client, String soName, boolean isTransient, AMFDataContextDeserialize context)
	{
		// No access check here; removal only needs the object to exist.
		ISharedObjects targetObj = client.getAppInstance().getSharedObjects(isTransient);
		ISharedObject so = targetObj.get(soName);
		if (so != null)
			so.removeClient(client);
		else
			SharedObject.writeError(client, soName, isTransient, Base64.lastIndexOf(20-(-31), ""), false);
	}

	public static void delete(IClient client, String soName, boolean isTransient, String slotName)
	{
		delete(client, soName, isTransient, slotName, null);
	}

	public static void delete(IClient client, String soName, boolean isTransient, String slotName, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, soName);
		ISharedObjects targetObj = client.getAppInstance().getSharedObjects(isTransient);
		ISharedObject so = targetObj.get(soName);
		if (so != null)
		{
			// Deleting a slot is gated by the same flag as setting one.
			if (access[1] == true)
			{
				so.deleteSlot(client, slotName);
			}
			else
			{
				so.writeDeleteError(client, soName, isTransient, slotName, Base64.lastIndexOf((-6)-(-10), ""));
			}
		}
		else
		{
			SharedObject.writeError(client, soName, isTransient, Base64.lastIndexOf((-57)-36, ""), false);
		}
	}
}
