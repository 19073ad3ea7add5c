/*
 * Draws random values under a lock until one is non-zero and has not been issued yet.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32-bit SSRC values (RFC 3550 section 8), none twice while in use
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> issued = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc;
		do
		{
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || issued.contains(ssrc));
		// The issued set is cleared once it passes 65536 entries, which bounds its memory; after a
		// clear, earlier values can be handed out again.
		if (issued.size() > 65536)
			issued.clear();
		issued.add(ssrc);
		return ssrc;
	}
}
