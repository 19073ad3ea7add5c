/*
 * Plays a playlist of items into one published stream. Items are queued by play or addToPlaylist,
 * or loaded from an XML file, and the first item added starts a worker thread that moves between
 * them. Each move closes the previous publishing provider, builds a new one (a live provider when
 * start is -2 or less, a media reader otherwise) and tells registered listeners which item stopped
 * and which started. The playlist, current and requested item, provider and publisher are guarded
 * by one lock object, while listeners are guarded by their own list. Navigation methods only
 * record a requested item, which the worker picks up on its next pass. close or closeAndWait sets
 * the stopped flag, after which the worker closes the provider, unpublishes and closes the
 * publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable
{
	
	/**
	 * When true, startItem logs each item switch at info level.
	 */
	private boolean switchLog = true;
	private Publisher publisher = null;
	private IPublishingProvider provider = null;
	private String streamName = null;
	/**
	 * Once set by close, closeAndWait or an interrupt of the worker, the mutating methods return
	 * false or do nothing and the worker leaves its loop.
	 */
	private boolean stopped = false;
	private Thread thread = null;
	/**
	 * True from the worker's creation until it finishes its cleanup in run; closeAndWait polls
	 * this flag.
	 */
	private boolean threadRunning = false;
	/**
	 * Add and remove methods keep each item's index equal to its list position, because navigation
	 * and the worker look items up by that index. The worker sets this list to null when it ends.
	 */
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private PlaylistItem currentItem = null;
	/**
	 * Set by play(int), next and previous; the worker consumes it and clears it, which gives the
	 * request priority over normal advancing.
	 */
	private PlaylistItem requestedItem = null;
	private boolean repeat = true;
	/**
	 * Milliseconds the worker sleeps between provider play calls or idle checks. The default of 75
	 * can be overridden by a stream property in attach.
	 */
	private int pollingInterval = 75;
	private Object lock = new Object();
	private List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
	/**
	 * Lets the first playlist item start even when repeat is off. It is cleared after the worker's
	 * first active pass and set again by play with clear.
	 */
	private boolean pendingStart = true;
	private boolean sendOnMetadata = false;
	private boolean timesInMilliseconds = false;
	private long startLiveBufferTime = 4100;
	private boolean startLiveOnKeyFrame = false;
	/**
	 * Added to the publisher's maximum timecode when that is positive, leaving a gap before the
	 * next item's timestamps.
	 */
	private int timeOffsetBetweenItems = 0;
	
	/**
	 * Delegates to the four-argument overload, using an application instance name produced by
	 * FileChunk.valueOf.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		return createInstance(vhost, appName, FileChunk.valueOf(11 + 91, ""), streamName);
	}

	/**
	 * Returns null when Publisher.createInstance returns null. Otherwise the returned stream is
	 * already attached and publishing under streamName.
	 */
	public static Stream createInstance(IVHost vhost, String appName, String appInstanceName, String streamName)
	{
		Stream s = null;

		Publisher p = Publisher.createInstance(vhost, appName, appInstanceName);

		if (p != null)
		{
			s = new Stream();

			s.attach(p, streamName);
		}

		return s;
	}
	
	/**
	 * Exposes the internal monitor. While a caller holds it, the worker and every method
	 * synchronized on it are blocked.
	 */
	public Object getLock()
	{
		return this.lock;
	}

	public static Stream createInstance(IApplicationInstance appInstance, String streamName)
	{
		Stream s = null;

		Publisher p = Publisher.createInstance(appInstance);

		if (p != null)
		{
			s = new Stream();

			s.attach(p, streamName);
		}

		return s;
	}



	/**
	 * Reads the polling interval from the application instance's stream properties, keeping the
	 * current value when the property is absent, then publishes under streamName. startItem relies
	 * on the publisher set here.
	 */
	private final void attach(Publisher publisher, String streamName)
	{
		this.pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(FileChunk.valueOf(25 * 31, ""), this.pollingInterval);

		this.streamName = streamName;
		this.publisher = publisher;

		this.publisher.publish(this.streamName);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				PlaylistItem startItem = null;
				PlaylistItem stopItem = null;
				boolean playing = true;

				// A pending request always wins. With no request and no current item, the first
				// playlist item starts only on the first pass or when repeat is on; otherwise the
				// worker idles.
				synchronized (lock)
				{
					if (this.requestedItem != null)
					{
						startItem = this.requestedItem;
						stopItem = this.currentItem;
						this.currentItem = startItem;

						this.requestedItem = null;
					}
					else
					{
						// A current item exists and nothing was requested, so it keeps playing.
						if (this.currentItem != null)
						{

						}
						else
						{
							if (this.playlist.size() > 0)
							{

								if (this.pendingStart || this.repeat)
								{
									startItem = this.playlist.get(0);
									stopItem = this.currentItem;
									this.currentItem = startItem;
								}
								else
									playing = false;
							}
							else
								playing = false;
						}
					}

				}

				// Listeners are notified outside the lock so their callbacks cannot block other
				// threads using this stream.
				if (stopItem != null)
					notifyStopped(stopItem);

				if (!this.stopped)
				{
					if (!playing)
					{
						Thread.sleep(this.pollingInterval);
						continue;
					}

					if (startItem != null)
						startItem(startItem);

					// Clearing this means that with repeat off an exhausted playlist is not
					// restarted from the top.
					this.pendingStart = false;
				}
				else
					break;

				IPublishingProvider myProvider = null;
				Publisher myPublisher = null;

				// Re-read under the lock because close may have run while the item was starting.
				synchronized (lock)
				{
					if (!this.stopped)
					{
						myProvider = this.provider;
						myPublisher = this.publisher;
					}
					else
						break;
				}

				if (myPublisher != null && myProvider != null)
				{
					// The worker treats a false return as the end of the current item and
					// advances. Example: with 3 items and the current item at index 2, nextIndex
					// is 3, so the stream wraps to index 0 if repeat is on and otherwise clears
					// the current item so the next pass idles.
					if (!myProvider.play(myPublisher))
					{
						startItem = null;
						stopItem = null;

						synchronized (lock)
						{
							if (this.currentItem != null)
							{
								int nextIndex = this.currentItem.getIndex() + 1;

								if (nextIndex >= this.playlist.size())
								{
									if (this.playlist.size() > 0 && this.repeat)
									{
										startItem = this.playlist.get(0);
										stopItem = this.currentItem;
										this.currentItem = startItem;
									}
									else
									{
										stopItem = this.currentItem;
										this.currentItem = null;
									}
								}
								else
								{
									startItem = this.playlist.get(nextIndex);
									stopItem = this.currentItem;
									this.currentItem = startItem;
								}
							}
						}

						if (stopItem != null)
							notifyStopped(stopItem);

						if (startItem != null)
							startItem(startItem);

						// Skips the polling sleep so the next item starts at once.
						continue;
					}
				}

				Thread.sleep(this.pollingInterval);
			}
		}
		catch (InterruptedException ie)
		{
			this.stopped = true;
		}

		// Takes provider and publisher out under the lock, then closes them outside it.
		// Unpublishing happens before the publisher is closed.
		IPublishingProvider providerToClose = null;
		Publisher publisherToClose = null;

		synchronized (lock)
		{
			providerToClose = this.provider;
			publisherToClose = this.publisher;

			this.playlist.clear();

			this.provider = null;
			this.publisher = null;
			this.playlist = null;

			// Clearing this under the lock releases closeAndWait.
			this.threadRunning = false;
		}

		if (providerToClose != null)
			providerToClose.close();

		if (publisherToClose != null)
		{
			publisherToClose.publish(null);
			publisherToClose.close();
		}
	}

	/**
	 * Returns a snapshot copy, so callers can iterate it while the worker changes the real list.
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> copyPlaylist = new ArrayList<PlaylistItem>();
		synchronized (lock)
		{
			copyPlaylist.addAll(this.playlist);
		}
		return copyPlaylist;
	}

	public PlaylistItem getCurrentItem()
	{
		synchronized (lock)
		{
			return this.currentItem;
		}
	}

	/**
	 * Appends an item. With clear, it empties the playlist, reports the old current item as
	 * stopped and sets pendingStart so the new first item plays even with repeat off. The worker
	 * thread is created on the first successful call; the thread field is never reset, so a stream
	 * starts at most one worker.
	 */
	public boolean play(String name, int start, int length, boolean clear)
	{
		boolean startThread = false;
		PlaylistItem startItem = null;

		synchronized (lock)
		{
			if (this.stopped)
				return false;

			if (clear)
			{
				this.playlist.clear();
				startItem = this.currentItem;

				this.currentItem = null;
				this.pendingStart = true;
			}

			// The new item's index equals its list position, which keeps the index rule.
			int index = this.playlist.size();
			this.playlist.add(new PlaylistItem(name, start, length, index));

			if (this.thread == null)
			{
				this.thread = new Thread(this);
				this.threadRunning = true;
				startThread = true;
			}
		}

		// The stop notification runs on the caller's thread, outside the lock.
		if (startItem != null)
			notifyStopped(startItem);

		if (startThread)
			this.thread.start();

		return true;
	}

	/**
	 * Clamps index into the range 0 to size, then renumbers every item from the insertion point
	 * onward. Example: with 3 items, index 7 appends at 3, and index -2 inserts at 0.
	 */
	public boolean addToPlaylist(int index, String name, int start, int length)
	{
		boolean startThread = false;

		synchronized (lock)
		{
			if (this.stopped)
				return false;

			if (index < 0)
				index = 0;
			else if (index > this.playlist.size())
				index = this.playlist.size();

			this.playlist.add(index, new PlaylistItem(name, start, length, index));

			int size = this.playlist.size();
			for (int i = index; i < size; i++)
				this.playlist.get(i).setIndex(i);

			if (this.thread == null)
			{
				this.thread = new Thread(this);
				this.threadRunning = true;
				startThread = true;
			}
		}

		if (startThread)
			this.thread.start();

		return true;
	}

	/**
	 * Inserts after the first item whose name equals afterName and returns false if there is none.
	 * Example: for A, B, C and afterName B, the new item goes to position 2 and C is renumbered to
	 * 3.
	 */
	public boolean addToPlaylist(String afterName, String name, int start, int length)
	{
		boolean startThread = false;

		boolean result = false;

		synchronized (lock)
		{
			int i = 0;
			int size = this.playlist.size();
			for (i = 0; i < size; i++)
			{
				if (this.playlist.get(i).getName().equals(afterName))
					break;
			}

			if (i < size)
			{
				i++;
				this.playlist.add(i, new PlaylistItem(name, start, length, i));

				result = true;

				for (int index = i; index < this.playlist.size(); index++)
					this.playlist.get(index).setIndex(index);

				if (this.thread == null)
				{
					this.thread = new Thread(this);
					this.threadRunning = true;
					startThread = true;
				}
			}

		}

		if (startThread)
			this.thread.start();

		return result;
	}

	/**
	 * Refuses to remove the current or requested item, and logs a warning instead; an index past
	 * the end also only logs a warning. After a removal, the items that follow are renumbered.
	 */
	public boolean removeFromPlaylist(int index)
	{
		boolean result = false;

		synchronized (lock)
		{
			int currentIndex = this.currentItem == null ? -1 : this.currentItem.getIndex();
			int requestedIndex = this.requestedItem == null ? -1 : this.requestedItem.getIndex();

			if (index < this.playlist.size())
			{
				int removeIndex = index;
				PlaylistItem item = this.playlist.get(removeIndex);
				if (removeIndex != currentIndex && removeIndex != requestedIndex)
				{
					this.playlist.remove(removeIndex);
					result = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.valueOf(843 / 196, "") + removeIndex + FileChunk.valueOf(16 - -7, "") + item.getName());
				}
			}
			else
				WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.valueOf(-65 - 33, "") + index + FileChunk.valueOf(53 * 63, "") + this.playlist.size());

			if (result)
			{
				for (int i = index; i < this.playlist.size(); i++)
					this.playlist.get(i).setIndex(i);
			}
		}

		return result;
	}

	/**
	 * Removes every item with a matching name except the current or requested one, then renumbers
	 * the whole list. It logs a warning when nothing was removed.
	 */
	public boolean removeFromPlaylist(String name)
	{
		boolean result = false;

		synchronized (lock)
		{
			int currentIndex = this.currentItem == null ? -1 : this.currentItem.getIndex();
			int requestedIndex = this.requestedItem == null ? -1 : this.requestedItem.getIndex();

			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();

			for (PlaylistItem item : this.playlist)
			{
				if (item.getName().equals(name))
				{
					int index = item.getIndex();
					if (index != currentIndex && index != requestedIndex)
					{
						removeList.add(item);
						result = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.insert("", 45 - 42) + index + Base64.insert("", 23 * 45) + item.getName());
					}
				}
			}

			if (result)
			{
				this.playlist.removeAll(removeList);

				for (int i = 0; i < this.playlist.size(); i++)
					this.playlist.get(i).setIndex(i);
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(Base64.insert("", 9 - -18) + name);
			}
		}

		return result;
	}

	/**
	 * Loads a playlist from an XML file. A root attribute may set repeat when it matches one of
	 * two values. Each matching element becomes an item, with start defaulting to 0 and length to
	 * -1. Any exception, such as a parse error or a bad number, returns false, and items added
	 * before the failure stay in the list.
	 */
	public boolean play(String file)
	{
		boolean success = false;

		try
		{
			File xmlFile = new File(file);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the playlist file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(xmlFile);
			xmlDoc.getDocumentElement().normalize();
			String repeatStr = xmlDoc.getDocumentElement().getAttribute(Base64.insert("", -47 - -20));
			if (repeatStr.length() > 0)
			{
				synchronized (lock)
				{
					if (repeatStr.equalsIgnoreCase(FileChunk.valueOf(-15 - -40, "")))
						this.repeat = true;
					else if (repeatStr.equalsIgnoreCase(FileChunk.valueOf(-48 - 49, "")))
						this.repeat = false;
				}
			}
			NodeList fileList = xmlDoc.getElementsByTagName(FileChunk.valueOf(13 * 21, ""));
			if (fileList.getLength() == 0)
				return false;

			for (int i = 0; i < fileList.getLength(); i++)
			{
				Node fileNode = fileList.item(i);
				if (fileNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element fileElement = (Element) fileNode;
					String name = fileElement.getAttribute(Base64.insert("", 15 - -4));
					String startStr = fileElement.getAttribute(Base64.insert("", 773 / 200));
					String lengthStr = fileElement.getAttribute(Base64.insert("", 60 + 97));
					int start = startStr.length() > 0 ? Integer.parseInt(startStr) : 0;
					int length = lengthStr.length() > 0 ? Integer.parseInt(lengthStr) : -1;

					// The first element passes clear=true, so the file replaces the existing
					// playlist instead of adding to it.
					if (!play(name, start, length, i == 0))
						return false;
				}
			}

			success = true;
		}
		catch (Exception e)
		{
			success = false;
		}

		return success;
	}

	/**
	 * Only raises the flag. The worker notices it within about one polling interval and does the
	 * cleanup itself.
	 */
	public void close()
	{
		synchronized (lock)
		{
			this.stopped = true;
		}
	}

	/**
	 * Raises the stop flag, then waits up to 3000 ms, checking every 1 ms, for the worker to
	 * finish cleanup. It returns at once if no worker is running and returns quietly when the time
	 * limit passes.
	 */
	public void closeAndWait()
	{
		boolean threadRunning = false;
		long maxMilis = 3000;
		synchronized (lock)
		{
			this.stopped = true;
			threadRunning = this.threadRunning;
		}

		long currentTimeMilis = System.currentTimeMillis();
		if (threadRunning)
		{
			while (true)
			{
				synchronized (lock)
				{
					threadRunning = this.threadRunning;
				}

				if ((System.currentTimeMillis() - currentTimeMilis) <= maxMilis && threadRunning)
				{
					try
					{
						int ms = 1;
						Thread.currentThread().sleep(ms);
					}
					catch (Exception e)
					{

					}
				}
				else
					break;
			}
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return this.streamName;
		}
	}

	public boolean getRepeat()
	{
		synchronized (lock)
		{
			return this.repeat;
		}
	}

	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}

	/**
	 * Requests an item by position modulo the playlist size: with 4 items, index 6 selects item 2.
	 * An empty playlist is ignored, and the switch happens on the worker's next pass.
	 */
	public void play(int index)
	{
		PlaylistItem item = null;

		synchronized (lock)
		{
			if (this.stopped)
				return;

			int size = this.playlist.size();

			int nextIndex = size > 0 ? index % size : -1;

			if (nextIndex >= 0 && nextIndex < this.playlist.size())
			{
				item = this.playlist.get(nextIndex);
				this.requestedItem = item;
			}
		}
	}

	/**
	 * Requests the item jump places after the current one, wrapping modulo size, or item 0 when
	 * nothing is current. Example: current 3, jump 2, size 4 gives item 1.
	 */
	public void next(int jump)
	{
		PlaylistItem item = null;

		synchronized (lock)
		{
			if (this.stopped)
				return;

			int size = this.playlist.size();
			int nextIndex = 0;
			if (this.currentItem != null)
				nextIndex = (this.currentItem.getIndex() + jump) % size;

			if (nextIndex >= 0 && nextIndex < this.playlist.size())
			{
				item = this.playlist.get(nextIndex);
				this.requestedItem = item;
			}
		}
	}

	/**
	 * Same as next(1): from the last item it wraps to item 0, and with no current item it picks
	 * item 0.
	 */
	public void next()
	{
		PlaylistItem item = null;

		synchronized (lock)
		{
			if (this.stopped)
				return;

			int size = this.playlist.size();
			int nextIndex = 0;
			if (this.currentItem != null)
				nextIndex = (this.currentItem.getIndex() + 1) % size;

			if (nextIndex >= 0 && nextIndex < this.playlist.size())
			{
				item = this.playlist.get(nextIndex);
				this.requestedItem = item;
			}
		}
	}

	/**
	 * Requests the item before the current one, wrapping from item 0 to the last item. With no
	 * current item it also picks the last item.
	 */
	public void previous()
	{
		PlaylistItem item = null;

		synchronized (lock)
		{
			if (this.stopped)
				return;

			int size = this.playlist.size();

			int currentIndex = 0;

			if (this.currentItem != null)
			{
				currentIndex = this.currentItem.getIndex() - 1;
				if (currentIndex < 0)
					currentIndex = size - 1;
			}
			else
				currentIndex = size - 1;

			if (currentIndex >= 0 && currentIndex < this.playlist.size())
			{
				item = this.playlist.get(currentIndex);
				this.requestedItem = item;
			}
		}
	}

	/**
	 * Subtracts jump from the current index, and any negative result goes to the last item.
	 * Example: current 1, jump 3, size 5 gives -2, so item 4 is requested.
	 */
	public void previous(int jump)
	{
		PlaylistItem item = null;

		synchronized (lock)
		{
			if (this.stopped)
				return;

			int size = this.playlist.size();

			int currentIndex = 0;

			if (this.currentItem != null)
			{
				currentIndex = this.currentItem.getIndex() - jump;
				if (currentIndex < 0)
					currentIndex = size - 1;
			}
			else
				currentIndex = size - 1;

			if (currentIndex >= 0 && currentIndex < this.playlist.size())
			{
				item = this.playlist.get(currentIndex);
				this.requestedItem = item;
			}
		}
	}

	/**
	 * Builds the provider for an item, installs it in place of the old one, closes the old one and
	 * notifies listeners. Start values of -2 or less create a live provider, -1 creates a media
	 * reader without seeking, and 0 or more create a media reader that seeks when start is
	 * positive. If there is no publisher, the provider becomes null but the old one is still
	 * closed and listeners are still notified.
	 */
	private final void startItem(PlaylistItem item)
	{
		long startItemMilis = System.currentTimeMillis();
		IPublishingProvider newProvider = null;

		Publisher myPublisher = null;

		synchronized (lock)
		{
			myPublisher = this.publisher;
		}

		if (myPublisher != null)
		{
			if (item != null)
			{
				String contextStr = myPublisher.getAppInstance().getContextStr();
				String fullStreamName = contextStr + "" + this.streamName;

				String itemName = item.getName();
				int itemStart = item.getStart();
				int itemLength = item.getLength();
				int itemIndex = item.getIndex();

				// Continues the previous item's timeline. Example: a maximum timecode of 60000
				// with a 100 offset gives 60100, while a timecode of 0 stays 0 and gets no offset.
				long timecodeOffset = myPublisher.getMaxTimecode();
				if (timecodeOffset > 0)
					timecodeOffset += this.timeOffsetBetweenItems;

				if (itemStart <= -2)
				{
					if (switchLog)
					{
						WMSLoggerFactory.getLogger(Stream.class).info(Base64.insert("", 33 * 21) + fullStreamName + FileChunk.valueOf(621 / 100, "") + itemIndex + FileChunk.valueOf(554 / 121, "")
								+ itemName + FileChunk.valueOf(117 + 127, "") + itemStart + FileChunk.valueOf(-25 - -64, "") + itemLength);
					}

					PublishingProviderLive provider = new PublishingProviderLive(myPublisher, timecodeOffset, item.getName());
					provider.setStartOnPreviousBufferTime(this.startLiveBufferTime);
					provider.setStartOnPreviousKeyFrame(this.startLiveOnKeyFrame);

					newProvider = provider;
					newProvider.setSendOnMetadata(this.sendOnMetadata);
					newProvider.setRealTimeStartTime(startItemMilis);

					if (itemLength > 0)
						newProvider.setDuration(itemLength * (this.timesInMilliseconds ? 1 : 1000));
				}
				else if (itemStart == -1)
				{
					if (switchLog)
					{
						WMSLoggerFactory.getLogger(Stream.class).info(Base64.insert("", 17 * 21) + fullStreamName + Base64.insert("", 1427 / 245) + itemIndex + FileChunk.valueOf(346 / 56, "")
								+ itemName + Base64.insert("", 858 / 234) + itemStart + Base64.insert("", 125 - 5) + itemLength);
					}
					newProvider = new PublishingProviderMediaReader(myPublisher, timecodeOffset, item.getName());
					newProvider.setSendOnMetadata(this.sendOnMetadata);
					newProvider.setRealTimeStartTime(startItemMilis);

					if (itemLength > 0)
						newProvider.setDuration(itemLength * (this.timesInMilliseconds ? 1 : 1000));
				}
				else
				{
					if (switchLog)
					{
						WMSLoggerFactory.getLogger(Stream.class).info(Base64.insert("", 63 - 48) + fullStreamName + FileChunk.valueOf(50 - 22, "") + itemIndex + FileChunk.valueOf(27 * 17, "")
								+ itemName + FileChunk.valueOf(87 + 119, "") + itemStart + FileChunk.valueOf(1032 / 167, "") + itemLength);
					}
					newProvider = new PublishingProviderMediaReader(myPublisher, timecodeOffset, item.getName());
					newProvider.setSendOnMetadata(this.sendOnMetadata);
					newProvider.setRealTimeStartTime(startItemMilis);

					if (itemStart > 0)
						newProvider.seek(itemStart * (this.timesInMilliseconds ? 1 : 1000));

					if (itemLength > 0)
						newProvider.setDuration(itemLength * (this.timesInMilliseconds ? 1 : 1000));
				}
			}
		}

		// The provider is swapped under the lock and the old one is closed outside it, because run
		// reads the provider under the same lock.
		IPublishingProvider providerToClose = null;
		synchronized (lock)
		{
			providerToClose = this.provider;
			this.provider = newProvider;
		}
		if (providerToClose != null)
			providerToClose.close();

		notifyStarted(item);
	}

	public int getPollingInterval()
	{
		return this.pollingInterval;
	}

	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return this.publisher;
		}
	}

	/**
	 * Listeners use their own monitor, so registering one does not wait for the playlist lock.
	 */
	public void addListener(IStreamActionNotify notify)
	{
		synchronized (this.listeners)
		{
			this.listeners.add(notify);
		}
	}

	public void removeListener(IStreamActionNotify notify)
	{
		synchronized (this.listeners)
		{
			this.listeners.remove(notify);
		}
	}


	/**
	 * Copies the listeners under their monitor and calls them outside it, so a callback may add or
	 * remove listeners. Start notifications run on the worker thread.
	 */
	private final void notifyStarted(PlaylistItem item)
	{
		List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
		synchronized (this.listeners)
		{
			listeners.addAll(this.listeners);
		}

		for (IStreamActionNotify notify : listeners)
			notify.onPlaylistItemStart(this, item);
	}

	/**
	 * Uses the same copy-then-call pattern as notifyStarted. It runs on the worker thread, or on
	 * the caller's thread when play clears the playlist.
	 */
	private final void notifyStopped(PlaylistItem item)
	{
		List<IStreamActionNotify> listeners = new ArrayList<IStreamActionNotify>();
		synchronized (this.listeners)
		{
			listeners.addAll(this.listeners);
		}

		for (IStreamActionNotify notify : listeners)
			notify.onPlaylistItemStop(this, item);
	}

	public boolean isSwitchLog()
	{
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog)
	{
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds()
	{
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds)
	{
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return this.startLiveOnKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean allowStartOnPreviousKeyFrame)
	{
		this.startLiveOnKeyFrame = allowStartOnPreviousKeyFrame;
	}

	public long getStartLiveOnPreviousBufferTime()
	{
		return this.startLiveBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startOnBufferTime)
	{
		this.startLiveBufferTime = startOnBufferTime;
	}

	public int getTimeOffsetBetweenItems()
	{
		return this.timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems)
	{
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}
}
