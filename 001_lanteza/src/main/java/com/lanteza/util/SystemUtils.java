/*
 * Process-wide helpers: the default locale and time zone are captured once at class load, plus
 * ${name} expansion, conversion of Java millis to 64-bit NTP time, and one-time registration of
 * the BouncyCastle provider.
 */
package com.lanteza.util;

import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static final Locale defaultLocale = Locale.getDefault();
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds between 1900-01-01 (NTP epoch) and 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	public static String expandEnvironmentVariables(String str, Map map)
	{
		if (str == null)
			return null;
		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				// When no complete ${...} remains, the rest is copied unchanged, including an
				// unterminated ${.
				ret.append(str.substring(pos));
				break;
			}
			String name = str.substring(start + 2, end);
			// Lookup order is map, then system property, then environment. For example,
			// ${user.home} resolves from the system property, and a name that is not found keeps
			// its ${name} text.
			Object value = map == null ? null : map.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			ret.append(str, pos, start);
			ret.append(value == null ? str.substring(start, end + 1) : value.toString());
			pos = end + 1;
		}
		return ret.toString();
	}

	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// The upper 32 bits hold NTP seconds and the lower 32 hold the fraction scaled to 2^32;
		// 1500 ms gives fraction (500<<32)/1000 = 0x80000000.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	public static synchronized void addBouncyCastleSecurityProvider()
	{
		// Because the method is synchronized, the check and the add act as one step across
		// threads, so the provider is registered once.
		if (Security.getProvider(org.bouncycastle.jce.provider.BouncyCastleProvider.PROVIDER_NAME) == null)
			Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	}
}
