/*
 * Decides whether a connection counter lets a new connection in.
 */
package com.lanteza.wms.client;


public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter connCounter, ConnectionHolder conn, byte[] keyBytes);
}
