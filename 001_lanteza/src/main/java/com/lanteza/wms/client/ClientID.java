/*
 * A type whose only member is a constructor taking the first id.
 */
package com.lanteza.wms.client;

/**
 * The vhost's client id sequence (its first value); the ids the vhost gives out come from
 * the server's RandomIdGenerator.
 */
public class ClientID
{
	public ClientID(int firstId)
	{
	}
}
