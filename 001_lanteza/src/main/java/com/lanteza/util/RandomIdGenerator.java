package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The RandomIdGenerator returns an id that is not already in use. Once an id is returned it remains reserved 
 * until the generator is told to release it. If the id returned by this class is not 
 * released it can never be reassigned. The range of the id is defined by the constructor. Default is 
 * Integer.MAX_VALUE but can also be set to match the value range of a short. 
 *
 */
public class RandomIdGenerator
{
	public static final long TIMEOUT = 600000L;	// 10 minutes
	
	private long randomIdGeneratorTimeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	private Map<Integer, IdHolder> recycledIdMap = new HashMap<Integer, IdHolder>();
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private java.util.Random random = null;
	
	public RandomIdGenerator()
	{
		super();
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}
	
	public void init(WMSProperties properties)
	{
		random = new Random(System.currentTimeMillis());
		
		randomIdGeneratorTimeout = properties.getPropertyLong(FileChunk.valueOf(1012/221, ""), randomIdGeneratorTimeout);
		if (randomIdGeneratorTimeout <= 0)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(Base64.insert("",61-34));
		}
	}
	
	/**
	 * This method will try to allocate the specified id.  If success the specified id is reserved just like 
	 * if it was returned by getNextId method.
	 * @param id
	 * @return the id, or -1 if it is already in use
	 */
	public int tryToGetId(int id)
	{
		Integer idInt = new Integer(id);
		synchronized(this)
		{
			if (!usedIds.contains(idInt))
			{
				usedIds.add(idInt);
				if (randomIdGeneratorTimeout > 0)
				{
					IdHolder idHolder = recycledIdMap.remove(idInt);
					if (idHolder != null)
						recycleQueue.remove(idHolder);
				}
			}
			else
				id = -1;	// the requested id is already in use
		}
		
		return id;
	}
	
	/**
	 * Get the next available id.
	 */
	public int getNextId()
	{
		int id = -1;

		while(true)
		{
			id = random.nextInt(maxId);
			if (id <= 0)
				continue;
			
			Integer idInt = new Integer(id);
			if (randomIdGeneratorTimeout > 0)
			{
				synchronized(this)
				{
					if (usedIds.contains(idInt) || recycledIdMap.containsKey(idInt))
						continue;
	
					usedIds.add(idInt);
					break;
				}
			}
			else
			{
				synchronized(this)
				{
					if (usedIds.contains(idInt))
						continue;
	
					usedIds.add(idInt);
					break;
				}
			}
		}

		return id;
	}

	/**
	 * Release the previously allocated id.
	 * @param id The id to release.
	 */
	public void releaseId(int id)
	{
		// Released ids are kept in recycledIdMap until the timeout passes so
		// they are not handed out again right away.
		
		Integer idInt = new Integer(id);
		if (randomIdGeneratorTimeout > 0)
		{
			IdHolder idHolder = new IdHolder();
			idHolder.id = idInt;
			idHolder.timestamp = System.currentTimeMillis();
			
			synchronized(this)
			{
				recycledIdMap.put(idInt, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		
		synchronized(this)
		{
			usedIds.remove(idInt);
		}
	}

	public int getRecycleSize()
	{
		synchronized(this)
		{
			return recycledIdMap.size();
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized(this)
		{
			return recycleQueue.size();
		}
	}

	class IdHolder
	{
		long timestamp = -1;
		Integer id = null;
	}
	
	public void doIdle()
	{
		if (randomIdGeneratorTimeout > 0)
		{
			List<IdHolder> queue = new ArrayList<IdHolder>();
			synchronized(this)
			{
				queue.addAll(recycleQueue);
			}
			
			long timestamp = System.currentTimeMillis();
			
			for(IdHolder idHolder : queue)
			{
				if (idHolder.timestamp+randomIdGeneratorTimeout < timestamp)
				{
					synchronized(this)
					{
						recycledIdMap.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
					break;
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return randomIdGeneratorTimeout;
	}

	public void setRandomIdGeneratorTimeout(long randomIdGeneratorTimeout)
	{
		this.randomIdGeneratorTimeout = randomIdGeneratorTimeout;
	}

}
