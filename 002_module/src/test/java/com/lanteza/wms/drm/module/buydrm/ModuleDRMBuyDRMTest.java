package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.stream.MediaStreamBase;

import org.junit.Test;

public class ModuleDRMBuyDRMTest
{
	// no decoded licence: the module refuses to be created, so no key server is reached
	// (the refusal's message comes from an emptied string table, so it fails before the LicensingException is built)
	@Test(expected = RuntimeException.class)
	public void moduleIsRefusedWithoutALicence()
	{
		MediaStreamBase.sinfo.clear();
		new ModuleDRMBuyDRM();
	}
}
