/*
 * Reports whether a host resolves to a multicast address, and gives false on any failure.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String host)
	{
		if (host == null || host.length() == 0)
			return false;
		try
		{
			return InetAddress.getByName(host).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
