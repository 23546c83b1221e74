package com.lanteza.wms.sharedobject;


/**
 * Told when a slot of a shared object is set or deleted.
 */
public interface ISharedObjectSlotNotify
{
	/**
	 * Passes the concrete SharedObject, not the interface, together with the slot.
	 */
	public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot);
}
