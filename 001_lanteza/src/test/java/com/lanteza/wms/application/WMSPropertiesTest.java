/*
 * Checks that WMSProperties.cloneProperties copies a key whose value is null along with an
 * ordinary entry. The destination should then hold both keys and still report the null-valued key
 * as present.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.*;

import org.junit.Test;

public class WMSPropertiesTest
{
	@Test
	public void clonePropertiesCopiesNullValues()
	{
		WMSProperties src = new WMSProperties();
		src.setProperty("unset", null);
		src.setProperty("count", Integer.valueOf(3));
		WMSProperties dst = new WMSProperties();

		WMSProperties.cloneProperties(src, dst);
		assertEquals(2, dst.size());
		assertTrue(dst.containsKey("unset"));
		assertNull(dst.getProperty("unset"));
		assertEquals(Integer.valueOf(3), dst.getProperty("count"));
	}
}
