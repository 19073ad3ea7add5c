/*
 * Checks that cloning a PlayReadyKeyInfo with its content key, licence URL and WRM header fields
 * set yields an equal object. The clone must also keep the DSID, the custom attributes and the
 * header string built from them.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayReadyKeyInfoTest
{
	@Test
	public void cloneKeepsTheHeaderSettings() throws Exception
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setContentKey(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
		keyInfo.setLicenseURL("http://license.example/rightsmanager.asmx");
		keyInfo.setWRMDSID("dsid-1");
		keyInfo.setWRMHeaderXMLNS("urn:header");
		keyInfo.setWRMHeaderVersion("4.1.0.0");
		keyInfo.setWRMCustomAttributeXMLNS("urn:custom");
		keyInfo.addWRMCustomAttribute("account", "42");

		PlayReadyKeyInfo copy = (PlayReadyKeyInfo)keyInfo.clone();

		assertEquals(keyInfo, copy);
		assertEquals("dsid-1", copy.getWRMDSID());
		assertEquals("42", copy.getWRMCustomAttributes("account"));
		assertEquals(keyInfo.getWRMHeaderStr(), copy.getWRMHeaderStr());
	}
}
