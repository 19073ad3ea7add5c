/*
 * Gives the JDK's ReentrantReadWriteLock the WMSReadWriteLock type, so code typed against that
 * interface uses the standard reentrant lock.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
