/*
 * Holds the state of one pending stream switch: the constructor fixes the target name and the
 * transition, and every other field is open to direct reads and writes.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream: LivePlayer fills in the fields while it
 * looks for the key frame at which the switch happens.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	/**
	 * The mode, sequence and target fields begin at -1, the offset at 0 and the found flag at
	 * false.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String ext, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
