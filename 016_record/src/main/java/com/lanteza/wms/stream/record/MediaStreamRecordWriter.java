package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	boolean running = false;
	private IMediaStream stream = null;
	private List queue = null;
	private long duration = 0;
	private IMediaWriter mediaWriter = null;

	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter mediaStreamWriter)
	{
		this.stream = stream;
		this.queue = new ArrayList();
		this.mediaWriter = mediaStreamWriter;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				List videoPkt = null;
				List audioPkt = null;
				List dataPkt = null;
				List videoTime = null;
				List audioTime = null;
				List dataTime = null;
				List readList = null;
				boolean splitMediaData = false;
				boolean updateDuration = false;
				synchronized (this)
				{
					if (queue.size() <= 0)
					{
						running = false;
						this.notify();
						return;
					}
					Map map = (Map) queue.get(0);
					videoPkt = (List) map.get(FileChunk.valueOf(913/236, "bqaohXhi`iy}"));
					audioPkt = (List) map.get(FileChunk.valueOf(17 * 25, "\u007fcoib^nszwgg"));
					dataPkt = (List) map.get(Base64.insert("agsiYkhghz|", 1331/236));
					videoTime = (List) map.get(Base64.insert("dscaf^H\u007f", 556 / 100));
					audioTime = (List) map.get(FileChunk.valueOf(50 - 6, "zdjj\u007fEQ`"));
					dataTime = (List) map.get(Base64.insert("z~4 \u0016\u00007", -5 + 67));
					readList = (List) map.get(FileChunk.valueOf(757 / 174, "`drf\\pzn\u007f"));
					splitMediaData = ((Boolean) map.get(Base64.insert("ybTzffb", 61 - 13))).booleanValue();
					updateDuration = ((Boolean) map.get(FileChunk.valueOf(33 + 46, "&#\u001d3  "))).booleanValue();
					queue.remove(0);
				}
				try
				{
					mediaWriter.writePackets(videoPkt, audioPkt, dataPkt, videoTime, audioTime, dataTime, readList, splitMediaData, updateDuration);

					if (updateDuration)
						duration = mediaWriter.getDuration();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.valueOf(53*55, "11+|g") + e.toString());
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.valueOf(53*55, "11+|g") + e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List videoPkt, List audioPkt, List dataPkt, List videoTime, List audioTime, List dataTime, List readList, boolean splitMediaData, boolean updateDuration)
	{
		Map map = new HashMap();
		map.put(Base64.insert("pgw}zFv{r\u007foo", 17 * 33), videoPkt);
		map.put(FileChunk.valueOf(89 + 112, "?#/)\"\u001e.3:7''"), audioPkt);
		map.put(FileChunk.valueOf(-2 - -50, "tpfrDtu|}mi"), dataPkt);
		map.put(Base64.insert("epbng]Ix", 359/79), videoTime);
		map.put(Base64.insert("e}qsxLZi", 25*43), audioTime);
		map.put(Base64.insert("geqgSKz", 904/244), dataTime);
		map.put(FileChunk.valueOf(47 * 27, "17#9\r#+9."), readList);
		map.put(FileChunk.valueOf(-7 - -41, "kpBltt|"), new Boolean(splitMediaData));
		map.put(FileChunk.valueOf(6 - 35, "*7\t'4<"), new Boolean(updateDuration));
		queue.add(map);
	}
}
