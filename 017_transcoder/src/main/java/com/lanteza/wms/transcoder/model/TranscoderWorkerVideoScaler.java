/*
 * Moves decoded video frames into encoder buffers, one frame per loop cycle. Decoded frames arrive
 * through addDecodedFrame, and run() takes one only when sessionVideo reports a free encoder slot
 * (getEncoderNextFrame() >= 0). Before each native transfer, it pushes pending source overlays to
 * the decoder buffer and per-destination rect, padding and overlay changes to the encoder buffers.
 * After the transfer it serves pending frame grabs. Then, under lock, it advances the decoder and
 * encoder counters and hands the frame to every encoder that is not pass-through.
 * markEncoderFrameDone frees slots and retriggers the worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo		streamSourceVideo = null;
	private TranscoderSessionVideo			sessionVideo = null;

	private TranscoderWorkerVideoDecoder	videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	/**
	 * The lock comes from sessionVideo, so the decoder, scaler and encoder state stay consistent
	 * under one monitor.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(transcoder);
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		streamSourceVideo = sourceVideo;
		
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}

    public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
    {
        synchronized(lock)
        {
            sessionVideo.addScalerDecodedFrame(decodedFrame);            
            runIfNeeded();
        }
    }

    /**
     * Freeing an encoder slot can unblock a waiting decoded frame, which is why runIfNeeded
     * follows.
     */
    public void markEncoderFrameDone(long encoderFrame)
    {
        synchronized(lock)
        {
            sessionVideo.markEncoderFrameDone(encoderFrame);            
			runIfNeeded();
        }
    }

    
	@Override
	protected boolean isWorkWaiting()
	{
        synchronized(lock)
        {
            if (!active)
                return false;

            return sessionVideo.isScalerWorkWaiting();
        }
    }


	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderDecodedFrame decodedFrame = null;
				long encoderNextFrame = -1;
				
				synchronized(lock)
				{
					boolean doExit = false;
					// Exits when inactive, after maxCycleCount + 1 frames, when no encoder slot is
					// free (negative index), or when no decoded frame is queued.
					if (active == true && cycleCount <= maxCycleCount)
					{
						encoderNextFrame = sessionVideo.getEncoderNextFrame();
						if (encoderNextFrame >= 0)
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();
							if (decodedFrame != null)
								cycleCount++;
							else
								doExit = true;
						}
						else
						{
							doExit = true;
						}
					}
					else
					{
						doExit = true;
					}
					
					if (doExit)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// frameCount counts transferred frames; it is passed to both notifications and
				// incremented after the after-scale one.
				sessionVideo.notifyOnBeforeScaleFrame(streamSourceVideo, frameCount);
				
				if (streamSourceVideo.isOverlayAvailable())
				{
					Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = streamSourceVideo.getAndClearPendingOverlays();
					for(Integer index : overlayFrames.keySet())
					{
						int overlayIndex = index.intValue();
						
						TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(index);
						
						// A null map entry clears that overlay index on the decoder buffer; a
						// disabled frame is skipped without changing anything.
						if (overlayFrame == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, null);
						}
						else if (overlayFrame.isEnabled())
						{
							overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame nativeOverlayFrame = overlayFrame.getVideoFrame();
							// Only a loaded, valid native frame is sent; otherwise that overlay
							// index is left unchanged.
							if (nativeOverlayFrame.isValid())
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, nativeOverlayFrame);
						}
					}
				}

				
				for(TranscoderStreamDestination dstVideo : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{
					TranscoderStreamDestinationVideo streamDestinationVideo = dstVideo.getVideo();
					long encoderIndex = streamDestinationVideo.getFrameSizeIndex();
					
					// Destinations with a negative frame size index are skipped.
					if (encoderIndex < 0)
						continue;
					
					if (streamDestinationVideo.checkAndClearDidDstRectChange())
					{
						int[] destinationRect = streamDestinationVideo.getDstRect();
						long[] destinationRectArray = null;
						if (destinationRect != null)
						{
							// The native call takes long[4], so only the first four entries of the
							// int rect are copied; a null rect is passed on as null.
							destinationRectArray = new long[4];
							for(int i=0; i<destinationRectArray.length; i++)
								destinationRectArray[i] = destinationRect[i];
						}
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderIndex, destinationRectArray);
					}

					if (streamDestinationVideo.checkAndClearDidPaddingChange())
					{
						int[] padding = streamDestinationVideo.getPadding();
						long[] paddingArray = null;
						if (padding != null)
						{
							paddingArray = new long[4];
							for(int i=0; i<paddingArray.length; i++)
								paddingArray[i] = padding[i];
						}
						nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderIndex, paddingArray);
					}

					if (streamDestinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = streamDestinationVideo.getAndClearPendingOverlays();
						for(Integer index : overlayFrames.keySet())
						{
							int overlayIndex = index.intValue();
							
							TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(index);
							
							if (overlayFrame == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderIndex, overlayIndex, null);
							}
							else if (overlayFrame.isEnabled())
							{
								overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
								TranscoderNativeVideoFrame nativeOverlayFrame = overlayFrame.getVideoFrame();
								if (nativeOverlayFrame.isValid())
									nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderIndex, overlayIndex, nativeOverlayFrame);
							}
						}
					}
					
				}
				
	            // A native transfer failure is only logged; frame grabs and counter updates below
	            // still run for this frame.
	            try
	            {
	            	// The counters keep increasing while the buffers are rings; e.g.
	            	// decoderNextFrame 10 with 4 decoder frames maps to slot 2.
	            	nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderNextFrame % sessionVideo.getEncoderTotalFrames());
	            	doNativeLogging();
	            }
	            catch (Exception e) 
	            {
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.valueOf(51 * 53, "") + e.toString());
				}

	            if (streamSourceVideo.isFrameGrabAvailable())
	            {
	            	for(TranscoderFrameGrabHolder frameGrabHolder : streamSourceVideo.getAndClearPendingFrameGrabs())
	            	{
	            		TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	            		// The grab frame is sized to the requested width and height before the
	            		// native call fills it; a grab is handed to the vhost handler thread pool
	            		// only if bytes were produced.
	            		videoFrame.setWidth(frameGrabHolder.width);
	            		videoFrame.setHeight(frameGrabHolder.height);

	            		nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrame);

	            		if (videoFrame.bytes != null)
	            		{
	            	        TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
	               	        liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
	            		}
	            	}
	            }
	            
				sessionVideo.notifyOnAfterScaleFrame(streamSourceVideo, frameCount);
				frameCount++;
	            
	            // add to encoders
				synchronized(lock)
				{
					// Counters are advanced under lock so isScalerWorkWaiting and the encoders see
					// a consistent state.
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					int encoderCount = 0;
	                for (TranscoderWorkerVideoEncoder videoEncoderWorker : videoEncoderWorkers)
	                {
	                	if (videoEncoderWorker.isPassThrough())
	                		continue;
	                	
	                	encoderCount++;
	                	// The same decodedFrame object goes to every encoder, tagged with the slot
	                	// it was transferred into.
	                	decodedFrame.encoderNextFrame = encoderNextFrame;
	                	videoEncoderWorker.addEncoderFrame(decodedFrame);
	                }
	                
	                // The per-slot counter is registered only when at least one encoder received
	                // the frame, e.g. 3 non-pass-through encoders record 3.
	                if (encoderCount > 0)
	                	sessionVideo.addEncoderFrameCounter(encoderNextFrame, encoderCount);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.valueOf(75 + 52, "") + e.toString());
				e.printStackTrace();
			}
		}

		return;
	}

}
