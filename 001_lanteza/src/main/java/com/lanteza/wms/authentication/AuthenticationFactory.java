/*
 * Creates the IAuthenticate module configured under a given name. It looks up the module's
 * AuthenticationItem in the virtual host's authentication list, loads the class named by the item
 * through reflection and initializes the new object with the item. The two overloads follow the
 * same path and differ only in where the vhost comes from and what init receives. Errors are
 * logged and swallowed, so a missing vhost, unknown name, empty class name or failed load yields
 * null instead of an exception.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authenticationModuleName)
	{
		IAuthenticate authenticate = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationModuleName);
				if (authenticationItem == null)
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.insert("", 69 - 48)+authenticationModuleName);
				else
				{
					String baseClassStr = authenticationItem.getBaseClass();
					if (baseClassStr != null && baseClassStr.length() != 0)
					{
						// Instantiation requires a public no-argument constructor. If the class is
						// not found, its constructor throws, or it does not implement
						// IAuthenticate, the catch block handles the failure and null is returned.
						authenticate = (IAuthenticate)Class.forName(baseClassStr).newInstance();
						if (authenticate != null)
							authenticate.init(appInstance, authenticationItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.insert("", -4 - -61)+e.toString());
			e.printStackTrace();
		}
		return authenticate;
	}

	/**
	 * Used when there is only a virtual host and no application instance; init receives the vhost
	 * in place of an application.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String authenticationModuleName)
	{
		IAuthenticate authenticate = null;

		try
		{
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(authenticationModuleName);
				if (authenticationItem == null)
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.insert("", 25 + 50)+authenticationModuleName);
				else
				{
					String baseClassStr = authenticationItem.getBaseClass();
					if (baseClassStr != null && baseClassStr.length() != 0)
					{
						authenticate = (IAuthenticate)Class.forName(baseClassStr).newInstance();
						if (authenticate != null)
							authenticate.init(vhost, authenticationItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.insert("", 52 - 32)+e.toString());
			e.printStackTrace();
		}
		return authenticate;
	}
}
