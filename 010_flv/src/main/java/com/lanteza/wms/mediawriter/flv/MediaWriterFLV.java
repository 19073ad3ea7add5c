/*
 * Writes batches of buffered stream packets into an FLV file, creating, versioning, replacing or
 * appending to it when a recording starts. Each call to writePackets passes parallel lists of
 * frames, timecodes, flags, tags and data buffers. The first call of a recording writes either a
 * completed metadata script tag, taken from the first data buffer, or a generated header. Batches
 * then go to FLVUtils.writePackets or, when waiting for a video key frame, through an interleaving
 * pass that drops early packets and rebases timecodes. With updateDuration set, it patches the
 * file's duration and notifies the application instance.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
	protected IMediaStream parent = null;
	protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Running timecode per track index, in milliseconds. A new recording seeds them with the
	 * file's last timecode when appending, otherwise with 0. FLVUtils advances them, and outside
	 * key-frame mode their maximum becomes the duration.
	 */
	protected long[] currentTCs = new long[3];
	protected long duration = 0;

	/**
	 * Entries merged into the metadata script tag or handed to the generated header; the
	 * application instance may add to this map before they are used.
	 */
	protected Map<String, Object> extraMetadata = new HashMap<String, Object>();

	/**
	 * When true and the file exists without append, FileUtils versions the old file instead of it
	 * being deleted.
	 */
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	
	/**
	 * While true, audio packets are not written in key-frame mode; only the latest AAC sequence
	 * header is kept aside.
	 */
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest timecode written in key-frame mode; it becomes the duration there.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Offset added to every rebased timecode in key-frame mode, set to the starting timecode of
	 * each new recording.
	 */
	protected long waitForKeyStartTC = 0;
	
	/**
	 * Set by the first packet written in key-frame mode; that packet's timecode is recorded in
	 * firstFrameTC so output starts at waitForKeyStartTC.
	 */
	protected boolean hitFirstRealFrame = false;

	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Reset on each new recording and cleared after the single write-complete notification.
	 */
	protected boolean notifyWriteComplete = true;

	private long firstFrameTC = 0;

	public MediaWriterFLV()
	{
		
	}
	
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		this.mediaWriterItem = mediaWriterItem;
	}
	
	public void setParent(IMediaStream parent)
	{
		this.parent = parent;
	}

	public void writePackets(List frames,List dataFrames,List dataBuffers,List tcs,List flags,List tags, List videoReferenceFramesTags, boolean newValue, boolean updateDuration)
	{
		boolean append = false;
		File f = parent.getStreamFileForWrite();
		append = parent.isAppend();
		if (newValue)
		{
			// Stays 0 unless appending to an existing file, so new and replaced files start at
			// timecode 0.
			long rcount = 0;
			if (f.exists())
			{
				if (append)
					rcount = FLVUtils.getLastTC(f);
				else if (versionFile)
					FileUtils.versionFile(f);
				else
				{
					try { f.delete(); } catch (Exception e) {}
				}
			}
			else
				append = false;
			
			currentTCs[0] = rcount;
			currentTCs[1] = rcount;
			currentTCs[2] = rcount;
			waitForKeyStartTC = rcount;
			notifyWriteComplete = true;
		}
		else
		{
			// Later batches always append to the file begun by the first call.
			append = true;
		}
		
		if (newValue)
		{
			if (waitForVideoKeyFrame)
			{
				audioWaitForVideoKeyFrame = (dataFrames.size() > 2);				
				waitForKeyFrameMode = true;
			}
		}		
		
		try
		{
			// These checks only log a warning; the stream is still opened, and any failure lands
			// in the outer catch.
			if (f.getParentFile() == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.insert("", 240 / 62)+f.getPath());
			}
			else if (!f.getParentFile().exists())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.insert("", -42 - -20)+f.getParentFile().getPath());
			}
			else if (f.exists() && !f.canWrite())
			{
				WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(Base64.insert("", 385 / 81)+f.getPath());
			}

			FileOutputStream fout = new FileOutputStream(f, append);

			if (newValue)
			{
				String encoder = null;
				int height = -1;
				int width = -1;
	
				// Appended files already carry a header, so header and metadata are written only
				// for a fresh file.
				if (!append)
				{
					boolean addHeader = true;
				
					if (dataBuffers.size() > 0)
					{
						try
						{
							ByteBuffer firstPacketBuffer = (ByteBuffer)dataBuffers.get(0);
							if (firstPacketBuffer != null)
							{
		
								// The first data buffer is parsed as an AMF list. An optional
								// leading command is dropped, and if the remaining command
								// matches, its mixed array is completed and written as the file's
								// first script tag in place of the generated header.
								AMFDataList dataList = new AMFDataList(firstPacketBuffer);
								if (dataList != null && dataList.size() >= 2)
								{
									String cmd = dataList.getString(0);
									if (cmd != null)
									{
										if (cmd.equalsIgnoreCase(FileChunk.valueOf(19 * 51, "")))
										{
											dataList.remove(0);
											cmd = dataList.getString(0);
										}
										if (cmd.equalsIgnoreCase(FileChunk.valueOf(734 / 137, "")))
										{
											AMFDataMixedArray arr = (AMFDataMixedArray) dataList.get(1);
											if (arr != null)
											{
												// Each default is added only when its key is absent,
												// so values sent by the stream take precedence.
												if (!arr.containsKey(FileChunk.valueOf(-60 - -5, "")))
													arr.put(Base64.insert("", 80 + 122),new  AMFDataItem(0.0));
		
												if (!arr.containsKey(Base64.insert("", 27 * 57)))
												{
													Date dateNow = new Date();
													String sDateNow = FastDateFormat.getInstance(FileChunk.valueOf(1132 / 174, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(dateNow);
													arr.put(FileChunk.valueOf(769 / 158, ""),new AMFDataItem(sDateNow));
												}

												// Width and height are added only when non-negative,
												// and the encoder only when non-null.
												if (!arr.containsKey(Base64.insert("", 53 * 17))  && width >= 0)
													arr.put(Base64.insert("", 36 + 72),new AMFDataItem(width));
												if (!arr.containsKey(Base64.insert("", 365 / 69)) && height >= 0)
													arr.put(Base64.insert("", 842 / 194),new AMFDataItem(height));
		
												if (!arr.containsKey(FileChunk.valueOf(19 * 5, "")) && encoder != null)
													arr.put(FileChunk.valueOf(111 + 112, ""),new AMFDataItem(encoder));

												if (parent != null)
													parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);

												// Each extra value is converted through AMFUtils and
												// overwrites any stream value with the same key; a
												// null conversion is skipped.
												if (extraMetadata != null)
												{
													Object[] params = new Object[1];
													Iterator<String> it = extraMetadata.keySet().iterator();
													while(it.hasNext())
													{
														String key = it.next();
														params[0] = extraMetadata.get(key);
														AMFData[] cnvparams = AMFUtils.convertParams(params);
														if(cnvparams != null)
														{
															arr.put(key, cnvparams[0]);
														}
													}
												}

												// script data packet
												int packetType = 18;
												byte[] metadata = dataList.serialize();
												int metadataSize = metadata.length;
												FLVUtils.writeShortHeader(fout);
												FLVUtils.writeChunk(fout,ByteBuffer.wrap(metadata),metadataSize,0,(byte)packetType);
			
												addHeader = false;
												
												// remove the current packet
												dataBuffers.remove(0);
												tags.remove(0);
												if (videoReferenceFramesTags != null)
													videoReferenceFramesTags.remove(0);
											}
										}
									}
								}
							}
						}
						catch(Exception e)
						{
						}
					}
					
					// Reached when the first buffer was not a matching metadata list or its
					// parsing threw.
					if (addHeader)
						FLVUtils.writeHeader(fout, 0.0, height, width, encoder, extraMetadata);
	
					boolean addFirstTimecode = true;
	
					if (frames.size() != 0)
					{
						ByteBuffer firstPacket = (ByteBuffer)frames.get(0);
						long firstTimecode = (Long)tcs.get(0);
						// A leading empty frame at timecode 0 already marks the start. Otherwise
						// an empty audio tag carries currentTCs[0]; for example, appending to a
						// file whose last tag is at 12000 ms writes it at 12000.
						if (firstTimecode == 0 && firstPacket.limit() == 0)
							addFirstTimecode = false;
					}

					if (addFirstTimecode)
					{
						// empty audio packet carrying the starting timecode
						FLVUtils.writeChunk(fout,null,0,currentTCs[0],(byte)8);
					}
				}
			}

			if (waitForKeyFrameMode)
			{
				// All tracks are merged into one list of packets, so key-frame filtering and
				// rebasing see them in a single order.
				List interleavedPackets = FLVUtils.interleavePackets(tcs, frames, flags, dataFrames, tags, dataBuffers, videoReferenceFramesTags, currentTCs);

				// The lists are cleared because their packets now live only in the interleaved
				// list.
				frames.clear();
				dataFrames.clear();
				dataBuffers.clear();
				tcs.clear();
				flags.clear();
				tags.clear();
				if (videoReferenceFramesTags != null)
					videoReferenceFramesTags.clear();

				Iterator<AMFPacket> it = interleavedPackets.iterator();
				while (it.hasNext())
				{
					AMFPacket chunk = it.next();
					long timecode = chunk.getAbsTimecode();
					
					// Rebasing to the first written packet: with firstFrameTC 5000, a packet at
					// 5400 becomes 400 and is written at 400 plus waitForKeyStartTC. Until then
					// firstFrameTC is 0, so the first packet's own absolute timecode is recorded
					// and it is written at offset 0.
					timecode = timecode - firstFrameTC;
					if(timecode < 0)
					{
						timecode = 0;
					}
					
					int bodySize = chunk.getSize();
					int bodyType = chunk.getType();
					int videoByteZero = 0;
					int videoByteOne = 0;
					
					if(bodySize > 0)
					{
						videoByteZero = chunk.getFirstByte();
					}
					
					// audio
					if (bodyType == 8)
					{
						if (audioWaitForVideoKeyFrame)
						{
							// Audio before the first key frame is not written; an AAC sequence
							// header (codec 10, second byte 0) is held, and a later one replaces
							// it.
							if (bodySize > 1)
							{
								int audioCodec = FLVUtils.getAudioCodec(videoByteZero);	
								videoByteOne = chunk.getSecondByte();
								// AAC sequence header
								if(	audioCodec == 10 &&
										videoByteOne == 0)
								{
									audioCodecConfig = chunk;
								}
							}
						}
						else
						{
							if(!hitFirstRealFrame)
							{
								firstFrameTC = timecode;
								timecode = 0;
								
								hitFirstRealFrame = true;
							}
							
							// A held codec configuration goes out just before the first written
							// frame, at the same timecode, so a player can decode it.
							if (audioCodecConfig != null)
							{
								writePacket(fout, audioCodecConfig, timecode+waitForKeyStartTC);
								audioCodecConfig = null;
							}
							
							writePacket(fout, chunk, timecode+waitForKeyStartTC);
							waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
						}
					}
					// video
					else if (bodyType == 9)
					{
						if(bodySize >= 2)
						{
							videoByteOne = chunk.getSecondByte();
							if(bodySize == 2 && ((videoByteZero & 0x50) == 0x50) && (videoByteOne == 0 || videoByteOne == 1))
							{
								// skip bare two-byte video marker packets
								continue;
							}
						}
																	
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(chunk);
						
						if (waitForVideoKeyFrame)
						{
							if(!hitVideoKeyFrame)
							{
								// Non-key video before the first key frame is skipped; an AVC
								// sequence header (codec 7, second byte 0) is held for later.
								if (!isKeyFrame)
								{
									if (bodySize > 1)
									{
										int videoCodec = FLVUtils.getVideoCodec(videoByteZero);	
										videoByteOne = chunk.getSecondByte();						
										// AVC sequence header
										if(	videoCodec == 7 &&
												videoByteOne == 0)
										{
											videoCodecConfig = chunk;
										}
									}

									continue;
								}
								else
								{
									hitVideoKeyFrame = true;
									// The first key frame also releases audio.
									audioWaitForVideoKeyFrame = false;
								}
							}
						}

						if(!hitFirstRealFrame)
						{
							firstFrameTC = timecode;
							timecode = 0;
							
							hitFirstRealFrame = true;
						}
						
						if (videoCodecConfig != null)
						{
							writePacket(fout, videoCodecConfig, timecode+waitForKeyStartTC);
							videoCodecConfig = null;
						}

						writePacket(fout, chunk, timecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					}
					// script data (AMF0 or AMF3)
					else if (bodyType == 18  || bodyType == 15)
					{
						if(!hitFirstRealFrame)
						{
							firstFrameTC = timecode;
							timecode = 0;
							
							hitFirstRealFrame = true;
						}
						
						// Cue-point data carries its own timecode, which is rewritten to match the
						// rebased value.
						AMFPacket fixedOnCuePointChunk = FLVUtils.updateOnCuePointTimecode(chunk, timecode+waitForKeyStartTC);
						if (fixedOnCuePointChunk != null)
							chunk = fixedOnCuePointChunk;
						writePacket(fout, chunk, timecode+waitForKeyStartTC);
						waitForKeyDuration = Math.max(timecode+waitForKeyStartTC, waitForKeyDuration);
					}
				}
			}
			else
			{
				// Outside key-frame mode FLVUtils writes the lists directly using currentTCs,
				// calling back here to rewrite cue-point timecodes.
				IFLVWriterAdjustTimecode keyFrameTimecode = new IFLVWriterAdjustTimecode()
				{
					public ByteBuffer adjustDataTimecode(ByteBuffer frameBuffer, int bodySize, long timecode)
					{
						return FLVUtils.updateOnCuePointTimecode(frameBuffer, bodySize, timecode);
					}
				};
	
				FLVUtils.writePackets(fout, tcs, frames, flags, dataFrames, tags, dataBuffers, videoReferenceFramesTags, currentTCs, keyFrameTimecode);
			}

			fout.flush();
			fout.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.insert("", 29 * 13)+f.getPath()+Base64.insert("", 21 * 37)+e.toString());
			e.printStackTrace();
		}
		
		if (updateDuration)
		{
			if(waitForKeyFrameMode)
			{
				// Duration is in milliseconds; in key-frame mode it is the largest timecode
				// written so far.
				duration = waitForKeyDuration;
			}
			else
			{
				duration = Math.max(Math.max(currentTCs[0], currentTCs[1]), currentTCs[2]);
			}
			
			// The file's duration is stored in seconds; for example, 65432 ms becomes 65.432.
			FLVUtils.writeDuration(f, (double)duration/1000.0);
			
			if (parent != null && notifyWriteComplete)
			{
				// Notification fires once per recording, even if later batches also update the
				// duration.
				parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, f);
				notifyWriteComplete = false;
			}
		}
	}
	
	/**
	 * The whole buffer up to its limit is written as one tag of the packet's own type.
	 */
	private final void writePacket(OutputStream fos, AMFPacket packet, long timecode)
	{
		ByteBuffer dataBuffer = packet.getDataBuffer();
		FLVUtils.writeChunk(fos, dataBuffer, dataBuffer.limit(), timecode, (byte)packet.getType());	
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map; putMetaData then adds to the new one.
	 */
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	public void putMetaData(String param, AMFData value)
	{
		extraMetadata.put(param, value);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * The last computed duration in milliseconds, refreshed only by calls with updateDuration set.
	 */
	public long getDuration()
	{
		return duration;
	}
}
