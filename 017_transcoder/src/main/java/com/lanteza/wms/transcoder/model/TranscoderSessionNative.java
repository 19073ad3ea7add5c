/*
 * Java-side binding to a native transcoding library: a static initializer prepares the native side
 * once, and the declared native methods are the whole interface to it. When the class loads, the
 * initializer reads a dependency list under Bootstrap's native library path, hands qualifying
 * entries to System.load, then builds a throwaway instance and calls nativeInitialize.
 * createInstance returns a long handle that every other method except nativeInitialize takes
 * first, as tsInstance. Video and audio decoding and encoding, licensing and log retrieval all
 * take that handle, and encoder settings are further keyed by a bufferSetID. Each method returns a
 * long, and further results come back through TranscoderLongByReference holders, arrays or Lists
 * passed in, because Java passes primitives by value.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Per-codec buffer sizes: AAC uses half the 2048 shared by the other four codecs.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	/**
	 * Zero selects the default codec implementation.
	 */
	public static final long CODEC_IMPL_DEFAULT = 0x0000000000000000;

	/**
	 * The decode result values are distinct single bits, so several can be combined in one long
	 * and each tested with a bitwise AND; for example FRAMEDONE | FRAMEVALID is 0x5, and (0x5 &
	 * FRAMEVALID) != 0 holds.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x0000000000000001;
	public static final long DECODERESULT_FRAMEREADY = 0x0000000000000002;
	public static final long DECODERESULT_FRAMEVALID = 0x0000000000000004;
	public static final long DECODERESULT_FRAMESKIP = 0x0000000000000008;
	public static final long DECODERESULT_FRAMEERROR = 0x0000000000000010;
	public static final long DECODERESULT_SEQHEADER = 0x0000000000000020;
	public static final long DECODERESULT_ERROR = 0x0000000000000040;

	/**
	 * The H.264 preset types run consecutively from 0x00 to 0x1A.
	 */
	public static final long H264_BASELINE = 0x0000000000000000;
	public static final long H264_CIF = 0x0000000000000001;
	public static final long H264_MAIN = 0x0000000000000002;
	public static final long H264_SVCD = 0x0000000000000003;
	public static final long H264_D1 = 0x0000000000000004;
	public static final long H264_HIGH = 0x0000000000000005;
	public static final long H264_DVD = 0x0000000000000006;
	public static final long H264_HD_DVD = 0x0000000000000007;
	public static final long H264_BD = 0x0000000000000008;
	public static final long H264_BD_HDMV = 0x0000000000000009;
	public static final long H264_PSP = 0x000000000000000A;
	public static final long H264_HDTV_720p = 0x000000000000000B;
	public static final long H264_HDTV_1080i = 0x000000000000000C;
	public static final long H264_iPOD = 0x000000000000000D;
	public static final long H264_AVCHD = 0x000000000000000E;
	public static final long H264_iPOD_640x480 = 0x000000000000000F;
	public static final long H264_1SEG = 0x0000000000000010;
	public static final long H264_INTRA_HIGH_10 = 0x0000000000000011;
	public static final long H264_INTRA_CLASS_50 = 0x0000000000000012;
	public static final long H264_INTRA_CLASS_100 = 0x0000000000000013;
	public static final long H264_PSP_480x270 = 0x0000000000000014;
	public static final long H264_PSP_640x480 = 0x0000000000000015;
	public static final long H264_DIVX = 0x0000000000000016;
	public static final long H264_FLASH_LOWRES = 0x0000000000000017;
	public static final long H264_FLASH_HIGHRES = 0x0000000000000018;
	public static final long H264_3GP = 0x0000000000000019;
	public static final long H264_SILVERLIGHT = 0x000000000000001A;
	/**
	 * One past the highest consecutive preset (0x1A + 1), usable as an exclusive upper bound when
	 * looping over or checking the range 0..0x1A.
	 */
	public static final long H264_LAST_H264_TYPE = 0x000000000000001B;
	/**
	 * Sits at 0x40, outside the consecutive range, so a bound check against H264_LAST_H264_TYPE
	 * does not cover it.
	 */
	public static final long H264_HD_DVD_BD_MV = 0x0000000000000040;


	/**
	 * True means the one-time setup has not yet run; the block clears it before doing any work, so
	 * the setup is attempted at most once even if a later step fails.
	 */
	private static boolean initialized = true;
	/**
	 * Static lock object guarding the check and clearing of initialized.
	 */
	private static Object initLock = new Object();

	static
	{
		synchronized(initLock)
		{
			if (initialized)
			{
				initialized = false;

				// The dependency file name and every relative library entry are appended to this
				// path by plain concatenation; no separator is inserted here.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				// Declared outside the try so the close step below can reach it whether or not
				// reading failed.
				BufferedReader dependencies = null;

				try
				{
					// list of native libraries to load, one per line
					File dependenciesFile = new File(nativeLibPath+FileChunk.valueOf(0x7E, ""));
					if (!dependenciesFile.exists())
					{
						// With no dependency file, nothing is loaded, yet execution still falls
						// through to nativeInitialize below.
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.insert("",0x14c/0x50)+nativeLibPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.valueOf(-0x42, "")+nativeLibPath+FileChunk.valueOf(-0x40, ""));

						// Read as plain text with FileReader, which uses the platform default
						// charset.
						dependencies = new BufferedReader(new FileReader(dependenciesFile));
						String dependencyName;
						// readLine returns null at end of file, ending the loop; each trimmed line
						// is treated as one entry.
						while ((dependencyName = dependencies.readLine()) != null)
						{
							// Trimming turns whitespace-only lines into empty strings, which the
							// length check on the next line then skips.
							dependencyName = dependencyName.trim();

							if (dependencyName.startsWith("") || dependencyName.length() == 0)
								continue;

							String libName = dependencyName.startsWith("") ? dependencyName : nativeLibPath+""+dependencyName;
							// The full path is logged at debug level before each load attempt, so
							// a failing library can be identified from the logs.
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.valueOf(-0x19, "")+libName);

							try
							{
								// System.load expects an absolute file name, unlike
								// System.loadLibrary, which maps a bare name to a platform file.
								System.load(libName);
							}
							catch (Exception e)
							{
								// An Exception from one load is logged with the path and entry,
								// and the loop carries on with the next line.
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.insert("",0x1a4/0x44)+nativeLibPath+""+dependencyName);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Any Exception from opening or reading the file is logged with the path and
					// swallowed, so class loading continues to the close step and
					// nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.insert("",0x3b*0x7)+nativeLibPath);
				}

				// Reached both after a normal read and after the catch above, because that catch
				// does not rethrow.
				try {
					if (dependencies != null)
						dependencies.close();
					dependencies = null;
				}
				catch(Exception e) {
					// A failure to close is only logged; it does not stop initialization.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.insert("",0x318/0x96)+e.toString());
				}

				// Runs whether or not the loading above succeeded, on an instance that is not
				// kept; the returned long is not checked.
				TranscoderSessionNative nativeInit = new TranscoderSessionNative();
				nativeInit.nativeInitialize();
			}
		}
	}

	public native long nativeInitialize();
	/**
	 * Returns the handle that the remaining methods take as tsInstance.
	 */
	public native long createInstance();
	/**
	 * Receives only the handle from createInstance.
	 */
	public native long destroyInstance(long tsInstance);

	/**
	 * The challenge size comes back through the by-reference holder; the return value is a
	 * separate long.
	 */
	public native long getLicenseChallenge(long tsInstance, TranscoderLongByReference challengeSize);
	public native long setLicenseResponse(long tsInstance, long licenseResponseSize);

	/**
	 * Source packets arrive as an array and results are written into the caller's list, so dest
	 * must be a mutable List.
	 */
	public native long vodTranscodeFrames(long tsInstance, TranscoderNativeVODTranscoderSettings vts, TranscoderPacket[] src, List<TranscoderPacket> dest);

	// video decoder methods
	public native long videoDecoderCreate(long tsInstance, long codecType, long width, long height);
	/**
	 * Overload that identifies the decoder by decoderID instead of frame width and height.
	 */
	public native long videoDecoderCreate(long tsInstance, long codecType, long decoderID);
	public native long videoDecoderBuffersCreate(long tsInstance, long bufferCount);
	public native long videoDecoderBufferGetVideoFrame(long tsInstance, long bufferID, TranscoderNativeVideoFrame vf);
	public native long videoDecoderBufferSetOverlayVideoFrame(long tsInstance, long bufferID, TranscoderNativeVideoFrame vf);
	public native long videoDecoderSetGPUID(long tsInstance, long gpuID);
	public native long videoDecoderSetParameterValues(long tsInstance, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long tsInstance, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderInitialize(long tsInstance);
	/**
	 * The offset and length select a slice of byteBuffer, so the caller can pass a larger shared
	 * array without copying.
	 */
	public native long videoDecoderDecodeCodecConfig(long tsInstance, byte[] byteBuffer, long byteBufferOffset, long bytesUsed);
	/**
	 * Carries flags and a timestamp for each compressed frame, separately from the decode call
	 * that follows.
	 */
	public native long videoDecoderAddFrame(long tsInstance, byte[] byteBuffer, long byteBufferOffset, long byteBufferSize, long infoFlags, long timeStamp);
	/**
	 * Status comes back through decodeStatus, which is the kind of value the DECODERESULT bit
	 * flags above can be tested against.
	 */
	public native long videoDecoderDecode(long tsInstance, long decoderParameters, TranscoderLongByReference decodeStatus);
	public native long videoDecoderTransferFrame(long tsInstance, long bufferID, long streamID);


	// video encoder methods
	public native long videoEncoderBufferSetsCreate(long tsInstance, long bufferSetCount);

	/**
	 * In this overload streamIndex is an output holder, whereas in the next it is an input and
	 * bufferID is the output.
	 */
	public native long videoEncoderBufferAdd(long tsInstance, long encoderSettings, long bufferSetID, long bufferID, long encoderID, TranscoderLongByReference streamIndex);
	public native long videoEncoderBufferAdd(long tsInstance, long encoderSettings, long bufferSetID, long streamIndex, TranscoderLongByReference bufferID);
	public native long videoEncoderBufferGetVideoFrame(long tsInstance, long bufferSetID, long bufferID, TranscoderNativeVideoFrame vf);
	public native long videoEncoderBufferSetOverlayVideoFrame(long tsInstance, long bufferSetID, long bufferID, TranscoderNativeVideoFrame vf);

	/**
	 * The crop, source, padding and destination rectangles are passed as long arrays for one
	 * buffer set.
	 */
	public native long videoEncoderBufferSetCrop(long tsInstance, long bufferSetID, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long tsInstance, long bufferSetID, long[] sourceRect);
	public native long videoEncoderBufferSetPadding(long tsInstance, long bufferSetID, long[] padding);
	public native long videoEncoderBufferSetDestinationRect(long tsInstance, long bufferSetID, long[] destinationRect);

	public native long videoEncoderAdd(long tsInstance, long codecType, long encoderID, TranscoderLongByReference streamIndex);
	public native long videoEncoderSetDefaults(long tsInstance, long bufferSetID, long streamIndex, long encoderID);
	public native long videoEncoderSetBitrate(long tsInstance, long bufferSetID, long videoBitrate);
	public native long videoEncoderSetFrameSize(long tsInstance, long bufferSetID, long videoWidth, long videoHeight);
	public native long videoEncoderSetKeyFrameFollow(long tsInstance, long bufferSetID, long keyFrameFollow);
	/**
	 * The only video encoder setter that takes a double, so fractional frame rates can be passed.
	 */
	public native long videoEncoderSetFrameRate(long tsInstance, long bufferSetID, double videoFrameRate);
	public native long videoEncoderSetGPUID(long tsInstance, long bufferSetID, long gpuID);
	public native long videoEncoderGetParameterValues(long tsInstance, long bufferSetID, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long tsInstance, long bufferSetID, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderInitialize(long tsInstance, long bufferSetID);
	public native long videoEncoderAddFrame(long tsInstance, long bufferSetID, long bufferID, long timeStamp, long currentStatus);
	/**
	 * Encoded output is appended to the caller's list for the given index.
	 */
	public native long videoEncoderGetEncodedFrames(long tsInstance, long index, List<TranscoderPacket> dstBuffers);

	// audio encoder & decoder methods
	public native long audioDecoderCreate(long tsInstance, long codecType, long sampleRate, long channels);
	/**
	 * Overload that identifies the decoder by decoderID instead of sample rate and channel count.
	 */
	public native long audioDecoderCreate(long tsInstance, long codecType, long decoderID);
	public native long audioDecoderSetParameterValues(long tsInstance, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long tsInstance, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderInitialize(long tsInstance);
	public native long audioDecoderDecodeCodecConfig(long tsInstance, byte[] byteBuffer, long byteBufferOffset, long bytesUsed);
	public native long audioDecoderIsFirstFrameDecoded(long tsInstance);
	public native long audioDecoderDecodeFirstFrame(long tsInstance, byte[] decodedFrames, long sizeOfDecodedFrames, long bytesUsed);
	public native long audioDecoderDecodeFrame(long tsInstance, byte[] buffer, long size, long bufferUsed, long millisecondsDecoded, long decodingFlags);
	public native long audioDecoderResetDecodedFrameState(long tsInstance);
	/**
	 * Sample rate and channel count are read back through by-reference holders rather than the
	 * return value.
	 */
	public native long audioDecoderGetSampleRate(long tsInstance, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long tsInstance, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long tsInstance, long sizeOfBuffers);
	public native long audioDecoderBuffersAllocate(long tsInstance, long bufferID, long sizeOfBuffer, long initialOffset);

	public native long audioEncoderAdd(long tsInstance, long codecType, long encoderID, TranscoderLongByReference streamIndex);
	public native long audioEncoderSetSampleRate(long tsInstance, long bufferSetID, long sampleRate);
	public native long audioEncoderSetChannels(long tsInstance, long bufferSetID, long channels);
	/**
	 * Quality is a double, unlike the integer bitrate setter on the next line.
	 */
	public native long audioEncoderSetQuality(long tsInstance, long bufferSetID, double quality);
	public native long audioEncoderSetBitrate(long tsInstance, long bufferSetID, long audioBitrate);
	public native long audioEncoderSetParameterValues(long tsInstance, long bufferSetID, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long tsInstance, long bufferSetID, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderInitialize(long tsInstance, long bufferSetID);
	/**
	 * Headers and encoded sample buffers are delivered into caller-supplied lists.
	 */
	public native long audioEncoderGetHeaders(long tsInstance, long bufferSetID, List<TranscoderPacket> dstBuffers);
	public native long audioEncoderAddSampleBuffer(long tsInstance, long bufferSetID, long bufferID, List<TranscoderPacket> dstBuffers);

	/**
	 * Log statements are collected into the caller's list of TranscoderLogStatement.
	 */
	public native long getLogStatements(long tsInstance, List<TranscoderLogStatement> dstBuffers);
}
