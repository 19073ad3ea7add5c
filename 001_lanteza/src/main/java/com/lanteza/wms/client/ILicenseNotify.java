/*
 * Callbacks on a licence counter's accept, reject and disconnect events, each given the holder and
 * the event time as a Date and milliseconds.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date eventDate, long timeMillis);
	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date eventDate, long timeMillis);
	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean withError, Date eventDate, long timeMillis);
}
