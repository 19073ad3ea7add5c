/*
 * Extends the H.264 reader with PlayReady decryption of a batch of audio and video packets.
 * decryptPlayReady looks up each packet's IV and subsample data on the matching track of the movie
 * atom. It then runs one decryptor, set up from a single key, over each packet's buffer range. The
 * two encryption flags choose which media kinds are processed, and the third limits the
 * missing-key warning.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.List;

public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Cleared after the first missing-key warning, so later calls stay quiet unless something sets
	 * it back to true.
	 */
	protected boolean playReadyReportKeyMissing = true;

	protected void decryptPlayReady(List<IHTTPCryptoHolder> packets)
	{
		QTAtommoov moov = this.container.getMoovAtom();
		QTAtomtrak atomAudioTrak = moov.getAudioTrack(this.trackIndexAudio);
		QTAtomtrak atomVideoTrak = moov.getVideoTrack(this.trackIndexVideo);

		// With no keys the method logs at most once and returns, leaving every packet as it was.
		if (this.playReadyDecryptorKeys.size() <= 0)
		{
			if (playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn(FileChunk.valueOf(-19 - 59, "") + this.stream.getContextStr()
						+ Base64.insert("", 25 * 9));
			
			playReadyReportKeyMissing = false;
			return;
		}

		// Only the first key the map's values iterator yields is used, for every packet.
		PlayReadyKeyInfo decryptKeyInfo = this.playReadyDecryptorKeys.values().iterator().next();

		PlayReadyEncryptor decryptor = new PlayReadyEncryptor();
		decryptor.initDecrypt(decryptKeyInfo);

		for (IHTTPCryptoHolder packet : packets)
		{
			int type = packet.getPacketType();
			long ts = packet.getSample();

			// Packets whose sample number is negative are left untouched.
			if (ts < 0)
				continue;

			byte[] data = packet.getBuffer();
			int ioffset = packet.getOffset();
			int isize = packet.getSize();

			// packet type 8 is audio, 9 is video
			if (type == 8)
			{
				if (isPlayReadyEncryptedAudio && atomAudioTrak != null)
				{
					PlayReadySampleInfo sampleInfo = atomAudioTrak.getPlayReadySampleInfo(this.metaFileStream, ts);
					// A sample with no info or no IV is left as is. Otherwise start, chunk and
					// stop run together, so each sample is decrypted under its own IV.
					if (sampleInfo == null || sampleInfo.iv == null)
						continue;

					decryptor.startDecrypt(sampleInfo.iv);
					decryptor.decryptChunk(data, ioffset, isize, sampleInfo.subSample);
					decryptor.stopDecrypt();
				}
			}
			else if (type == 9)
			{
				if (isPlayReadyEncryptedVideo && atomVideoTrak != null)
				{
					PlayReadySampleInfo sampleInfo = atomVideoTrak.getPlayReadySampleInfo(this.metaFileStream, ts);
					if (sampleInfo == null || sampleInfo.iv == null)
						continue;

					decryptor.startDecrypt(sampleInfo.iv);
					decryptor.decryptChunk(data, ioffset, isize, sampleInfo.subSample);
					decryptor.stopDecrypt();
				}
			}
		}
	}

}
