/*
 * Mutable holder of the SDP text and two port flags, both false until set. isValid checks that SDP
 * text was actually supplied.
 */
package com.lanteza.wms.mediacaster.rtp;

/**
 * The SDP of a stream an RTP media caster pulls, and how its ports are set up
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public boolean isValid()
	{
		// Null and the empty string both count as invalid, so leaving the text unset and setting
		// it to "" give the same result.
		return sessionDescriptionData != null && sessionDescriptionData.length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
