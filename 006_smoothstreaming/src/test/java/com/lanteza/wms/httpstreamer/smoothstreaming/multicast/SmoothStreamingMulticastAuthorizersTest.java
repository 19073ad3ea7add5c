package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizersTest
{
	@Test
	public void authorizerWithoutSocketStartsNoThread()
	{
		SmoothStreamingMulticastAuthorizers authorizers = new SmoothStreamingMulticastAuthorizers();
		// a group address that does not parse leaves the authorizer without a socket
		long id = authorizers.acquireAuthorizer("[group]");
		try
		{
			assertFalse(authorizers.getAuthorizer(id).isAlive());
		}
		finally
		{
			authorizers.releaseAuthorizer(id);
		}
	}
}
