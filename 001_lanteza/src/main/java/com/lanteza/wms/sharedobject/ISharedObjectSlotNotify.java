package com.lanteza.wms.sharedobject;


/**
 * Callbacks for a slot being set or deleted; each gets both the shared object and the slot.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject so, ISharedObjectSlot slot);
	public void onSlotDelete(ISharedObject so, ISharedObjectSlot slot);
}
