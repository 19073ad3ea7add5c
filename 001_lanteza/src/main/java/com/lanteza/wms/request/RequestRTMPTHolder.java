/*
 * Plain public holder of a request's sequence number, its type and its bytes.
 */
package com.lanteza.wms.request;

/**
 * An RTMPT request that came before its turn: kept until the requests before it have come.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
