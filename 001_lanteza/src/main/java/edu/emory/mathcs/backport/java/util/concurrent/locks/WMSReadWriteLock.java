package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * The project's read-write lock (not part of backport-util-concurrent)
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
