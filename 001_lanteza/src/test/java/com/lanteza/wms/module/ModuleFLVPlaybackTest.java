/*
 * Checks that onConnect, given false as its first argument, stores Boolean.FALSE in the client's
 * properties. The client proxy answers only getProperties, with a fresh map the test reads
 * afterwards.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class ModuleFLVPlaybackTest
{
	@Test
	public void connectWithFalseAsksForNoBandwidthCheck()
	{
		final WMSProperties properties = new WMSProperties();
		IClient client = (IClient) Proxy.newProxyInstance(IClient.class.getClassLoader(), new Class<?>[] { IClient.class },
			(proxy, method, args) -> method.getName().equals("getProperties") ? properties : null);

		// Name, transaction id 1, an empty third item, then the false argument.
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("connect"));
		params.add(new AMFDataItem(1.0));
		params.add(new AMFDataItem());
		params.add(new AMFDataItem(false));
		new ModuleFLVPlayback().onConnect(client, null, params);

		// the property's name is a hidden string
		assertEquals(Boolean.FALSE, properties.get(""));
	}
}
