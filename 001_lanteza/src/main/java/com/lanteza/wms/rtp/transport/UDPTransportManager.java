/*
 * Hands out MINA unicast acceptors and connectors in round-robin order, creating each pool slot
 * for the vhost the first time it is reached. It also defers session closing: killSession queues a
 * session from any thread, and doIdle later closes everything queued. The two unicast processor
 * counts set the pool sizes; the multicast counts are only stored and reported here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	/**
	 * init must set this before the first getNextAcceptor or getNextConnector, otherwise
	 * newInstance receives null.
	 */
	private IVHost vhost = null;

	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	/**
	 * Guards both pools and both round-robin indexes.
	 */
	private Object lock = new Object();

	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;

	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;
	
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

	
	public UDPTransportManager()
	{
	}

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The session is not closed here; it is closed on the next doIdle.
	 */
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	
	public void doIdle()
	{
		// The queue is swapped out under its lock and closed outside it, so slow closes never
		// block killSession. Close failures are ignored so the other sessions still close.
		List<IoSession> tmpSessionsToKill = new ArrayList<IoSession>();
		synchronized(sessionsToKill)
		{
			tmpSessionsToKill.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		
		for(IoSession session : tmpSessionsToKill)
		{
			try
			{
				session.close();
			} catch(Exception e) {}
		}
		tmpSessionsToKill.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null; 
		synchronized(lock)
		{
			// The index rises by one per call, so it can exceed the list size by at most one, and
			// that slot is created here. With count 2, calls return A0 (new), A1 (new), A0, A1 and
			// so on.
			if (acceptorIndex>=unicastAcceptors.size())
			{
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			}
			
			acceptor = unicastAcceptors.get(acceptorIndex);
			// A processor count of 0 makes this modulo throw ArithmeticException. Raising the
			// count later grows the pool on demand; lowering it only wraps sooner.
			acceptorIndex = (acceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return acceptor;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null; 
		synchronized(lock)
		{
			if (connectorIndex>=unicastConnectors.size())
			{
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			}
			
			connector = unicastConnectors.get(connectorIndex);
			// The connector pool follows the same lazy round-robin scheme, bounded by the outgoing
			// count, which defaults to 4.
			connectorIndex = (connectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		
		return connector;
	}

	public int getUnicastIncomingProcessorCount() {
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount) {
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount() {
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount) {
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount() {
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount) {
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount() {
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount) {
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString() 
	{
		// Joins the four processor counts, each after a fixed label.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 11+15));
		sb.append(Base64.insert("", 758 / 183) + unicastIncomingProcessorCount+"");
		sb.append(Base64.insert("", 320 / 77) + unicastOutgoingProcessorCount+"");
		sb.append(FileChunk.valueOf(61*53, "") + multicastIncomingProcessorCount+"");
		sb.append(FileChunk.valueOf(91 - 81, "") + multicastOutgoingProcessorCount+"");
		sb.append("");
		return sb.toString();
	}

}
