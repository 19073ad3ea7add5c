/*
 * Checks ApplicationUtils.isGood, Server.decodeSS and the validateNewConnection answers of the
 * server's connection and licence counters. It does so first with MediaStreamBase.sinfo empty,
 * then with an entry put in. sinfo is static and shared, so each test sets it itself and @After
 * clears it.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;

import org.junit.After;
import org.junit.Test;

public class ServerLicenceTest
{
	@After
	public void clearLicence()
	{
		MediaStreamBase.sinfo.clear();
	}

	@Test
	public void licenceStepRefusesWithoutLicence()
	{
		// Cleared again in case an earlier test in the same JVM left an entry.
		MediaStreamBase.sinfo.clear();
		assertFalse(ApplicationUtils.isGood());
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z0123-45678"));

		Server server = Server.getInstance();
		// the first commit's counters ask the Server's validators
		assertFalse(server.getConnectionCounter().validateNewConnection(null, new byte[4]));
		// The cast picks the LicenseHolder overload of validateNewConnection.
		assertFalse(server.getLicenseCounter(1).validateNewConnection((LicenseHolder) null, new byte[4]));
	}

	@Test
	public void validatorsAcceptWhatADecodedLicenceLeaves()
	{
		// what a decoded licence would leave in sinfo (tests only)
		MediaStreamBase.sinfo.put("", "decoded");
		assertTrue(ApplicationUtils.isGood());
		Server server = Server.getInstance();
		assertTrue(server.getConnectionCounter().validateNewConnection(null, new byte[4]));
		assertTrue(server.getLicenseCounter(1).validateNewConnection((LicenseHolder) null, new byte[4]));
	}
}
