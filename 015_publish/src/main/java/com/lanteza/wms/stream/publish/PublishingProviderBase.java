/*
 * Stores the onMetaData flag for providers; subclasses read sendOnMetadata and implement the rest.
 */
package com.lanteza.wms.stream.publish;

public abstract class PublishingProviderBase implements IPublishingProvider
{
	protected boolean sendOnMetadata = false;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
