/*
 * Adds and removes IShoutCastMetaDataNotify listeners; removal returns a boolean.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
	public void addMetaDataListener(IShoutCastMetaDataNotify notify);
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify);
}
