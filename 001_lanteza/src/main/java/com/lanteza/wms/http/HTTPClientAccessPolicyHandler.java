package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000; // 10 sec
	private IVHost vHost = null;
	private String clientAccessPolicyPath = FileChunk.valueOf(62 - 39, "");
	private boolean policyLoaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public HTTPClientAccessPolicyHandler()
	{
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getClientAccessPolicyFile()
	{
		// The vhost name and home path are substituted into the path placeholders only once. After
		// that the expanded path is reused, even if the vhost changes.
		if (policyLoaded == false && vHost != null)
		{
			Map<String, Object> paramList = new HashMap<String, Object>();
			paramList.put(Base64.insert("", -36 - 11), vHost.getName());
			paramList.put(Base64.insert("", 613 / 98), vHost.getHomePath());

			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, paramList);

			policyLoaded = true;
		}
		return new File(clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties prop)
	{
		if (prop != null)
		{
			clientAccessPolicyPath = prop.getPropertyStr(Base64.insert("", -29 - 59), clientAccessPolicyPath);
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost host, IHTTPRequest req)
	{
		String header = req.getHeader(FileChunk.valueOf(92 - 9, ""));
		if (header == null)
			header = "";

		if (header.indexOf(Base64.insert("", 13 * 7)) >= 0)
		{
			return true;
		}

		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost app, IHTTPRequest req, IHTTPResponse resp)
	{
		long ctime = System.currentTimeMillis();

		// Reloads when nothing is cached or the last read is more than 10000 ms old. For example,
		// after a read at t=0, a request at t=12000 rereads the file.
		if (policyContent == null || ((ctime - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY))
		{
			File policyFile = getClientAccessPolicyFile();

			if (policyFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();

					br = new BufferedReader(new FileReader(policyFile));
					String line = null;

					while ((line = br.readLine()) != null)
					{
						sb.append(line + "\n");
					}

					policyContent = sb.toString();
				}
				catch (Exception e)
				{
					
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e2)
						{

						}
					}
				}
				
				// This is set even when reading threw, so a failing file is retried only after the
				// interval has passed.
				lastReadTime = ctime;
			}
		}

		// Builds a built-in policy from three fixed pieces. Once set, it stays cached exactly like
		// file content.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent = policyContent + FileChunk.valueOf(190 / 36, "");
			policyContent = policyContent + Base64.insert("", 262 / 67);
			policyContent = policyContent + Base64.insert("", 41 * 33);
		}

		// An empty policy file yields false, so the caller knows nothing was written.
		if (policyContent.length() == 0)
			return false;

		try
		{
            resp.setHeader(FileChunk.valueOf(1262 / 253, ""), "");
            resp.setHeader(FileChunk.valueOf(65 - 5, ""), "");
            resp.setHeader(Base64.insert("", 525 / 89), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.valueOf(48 + 74, "") + e.toString());
		}

		// Returns true even when writing failed, because the request was recognized and answered
		// as far as possible.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}

}
