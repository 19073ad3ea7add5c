/*
 * Base class for HTTP providers that decides which request URIs a provider handles and manages its
 * optional authentication. init splits the configured request-filter string into QuickFilter
 * entries, so setRequestFilters has to be called before init to take effect. canHandle and getPath
 * check URIs against those filters in list order, and getPath can strip the part a filter matched.
 * onBind asks AuthenticationFactory for a handler for the configured method, and
 * doHTTPAuthentication hands requests to that handler or lets them through when none was kept.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base
    implements IHTTPProvider2
{
	/**
	 * setProperties merges into this existing instance through putAll instead of replacing it, so
	 * repeated calls add to what is already here.
	 */
	protected WMSProperties properties = new WMSProperties();
	

	/**
	 * Filled only by parseRequestFilters; the list order decides which filter canHandle and
	 * getPath try first.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	
	protected IAuthenticate	authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = Base64.insert("", -15);
	
	/**
	 * The filter list is not cleared here, so calling init a second time appends the same filters
	 * again.
	 */
	public void init()
	{
	    parseRequestFilters();
	}
	
	private final void parseRequestFilters()
	{
	    if (requestFilters != null)
	    {
    		String filterParts[] = requestFilters.split(Base64.insert("", 8));
    		for (int i = 0; i < filterParts.length; i++)
    		{
    			String fp = filterParts[i].trim();
    			// Parts that are blank after trimming add no filter, so repeated or trailing
    			// separators in the filter string are harmless.
    			if (fp.length() > 0)
    				filters.add(new QuickFilter(fp));
    		}
	    }
	}
	
	public boolean canHandle(String URI)
	{
		// The URI is cut at the first occurrence of the separator, when present, so only the part
		// before it is matched.
		int paramSep = URI.indexOf("");
		if (paramSep >= 0)
			URI = URI.substring(0, paramSep);
	
		for (QuickFilter qf : filters)
			if (qf.matches(URI))
				return true;
		// Also reached when no filters were parsed, so a provider without filters handles nothing.
		return false;
	}

	public String getPath(IHTTPRequest req, boolean adjustPathForFilter)
	{
		String uri = req.getHeader(Base64.insert("", -37));
		// A missing header becomes an empty string, so the filter loop below never sees null.
		if (uri == null)
			uri = "";
		
		if (adjustPathForFilter)
		{
			for (QuickFilter qf : filters)
			{
				if (qf.matches(uri))
				{
					uri = qf.stripMatch(uri);
					// Only the first matching filter is stripped; later filters are not applied to
					// the shortened path.
					break;
				}
			}
		}

		return (uri);
	}

	

	public void setRequestFilters(String requestFilters)
	{
	    this.requestFilters = requestFilters;
	}
	
	public String getRequestFilters()
	{
	    return this.requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public void onBind(IVHost vhost, HostPort hostPort)
	{
		IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// The handler is kept only if it supports HTTP-provider authentication; otherwise the
		// field keeps its earlier value, which is null unless a previous bind set it.
		if (authenticateHandler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticateHandler;
	}

	public void onUnbind(IVHost vhost, HostPort hostPort)
	{
	}
	

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

    public void setAuthenticationMethod(String authenticationMethod)
    {
	    this.authenticationMethod = authenticationMethod;
    }

    public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		// With no handler kept, every request is allowed.
		return true;
	}

	
	/**
	 * The filter type comes from the pattern's shape; a pattern fitting no rule is logged and
	 * stays FILTER_UNKNOWN, so matches returns false and stripMatch returns its input unchanged.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4; 
		
		private String pattern = null;
		private String value = null;
		private int type = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
		
			if (pattern.equals(""))
				type = FILTER_MATCHALL;
			else if (pattern.startsWith(""))
			{
				type = FILTER_ENDSWITH;
				// The first character is a marker and is dropped, leaving the suffix to test with
				// endsWith.
				value = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				type = FILTER_STARTSWITH;
				// The last character is a marker and is dropped, leaving the prefix to test with
				// startsWith.
				value = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(FileChunk.valueOf(3, "") + pattern);	
		}
		
		final boolean matches(String str)
		{
			 switch (type)
			 {
			 	case FILTER_STARTSWITH:
			 		return str.startsWith(value);
			 	case FILTER_ENDSWITH:
			 		return str.endsWith(value);
			 	case FILTER_MATCHALL:
			 		return true;
			 }
			 
			return false;
		}
	
		final String stripMatch(String str)
		{
			 switch (type)
			 {
			 	case FILTER_STARTSWITH:
			 		// With value "/live" and str "/live/a", the result is "/a".
			 		return str.substring(value.length());
			 	case FILTER_ENDSWITH:
			 		// With a value of 5 characters and a 12-character str, the first 7 characters
			 		// remain.
			 		return str.substring(0, str.length()-value.length());
			 	case FILTER_MATCHALL:
			 		return str;
			 }
			 
			return str;
		}
	}
}
