package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;

	public RTPRequestStatus()
	{
		responseMessage = Base64.insert("", 125 + 92);
		details = Base64.insert("", 19 * 35);
	}
	
	public boolean isGood()
	{
		return responseCode == 200 ? true : false;
	}
	
    public RTPRequestStatus(int responseCode, String responseMessage)
	{
		this.responseMessage = FileChunk.valueOf(43 + 36, "");
		this.details = FileChunk.valueOf(31 * 9, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	/**
     * @return Returns the responseCode.
     */
    public int getResponseCode()
    {
    	return responseCode;
    }

	/**
     * @param responseCode The responseCode to set.
     */
    public void setResponseCode(int responseCode)
    {
    	this.responseCode = responseCode;
    }

	/**
     * @return Returns the responseMessage.
     */
    public String getResponseMessage()
    {
    	return responseMessage;
    }

	/**
     * @param responseMessage The responseMessage to set.
     */
    public void setResponseMessage(String responseMessage)
    {
    	this.responseMessage = responseMessage;
    }

	/**
     * @return Returns the details.
     */
    public String getDetails()
    {
    	return details;
    }

	/**
     * @param details The details to set.
     */
    public void setDetails(String details)
    {
    	this.details = details;
    }
}
