package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.fail;

import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.stream.MediaStreamBase;

import org.junit.Test;

public class ModuleDRMBuyDRMTest
{
	// no decoded licence: each key-server module refuses to be created, so no key server is reached
	// (the refusal's message comes from an emptied string table, so it fails before the LicensingException is built)
	@Test
	public void modulesAreRefusedWithoutALicence() throws Exception
	{
		MediaStreamBase.sinfo.clear();
		for (Class<?> module : new Class<?>[] {ModuleDRMBuyDRM.class, ModuleDRMEZDRM.class, ModuleDRMVerimatrix.class})
		{
			try
			{
				module.getConstructor().newInstance();
				fail(module.getName());
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
			}
		}
	}
}
