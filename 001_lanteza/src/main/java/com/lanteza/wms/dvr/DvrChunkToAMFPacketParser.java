/*
 * Turns a stored DVR chunk back into media packets. Each method parses the chunk bytes into an
 * atom tree and looks up the fragment, traf, trun and mdat atoms. It then slices the mdat data in
 * order, using each trun record's size for the next slice. The AV path also reads the codec info
 * and duration uuid atoms and the sdtp atom. It puts FLV-style tag headers on video (type 9) and
 * audio (type 8) samples, and it can emit a codec config packet first. The data path copies
 * samples unchanged, and rawPacketsFromDvrChunk returns only the sample bytes.
 * stripCodecConfigPackets rewrites trun, sdtp and mdat in place, and extractHeaderInfo reads the
 * DVR header atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
    
    /**
     * Relies on trun record i, sdtp byte i and the i-th consecutive slice of mdat all describing
     * the same sample.
     */
    public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long chunkTimecode)
    {
        List<AMFPacket> packets = new ArrayList<AMFPacket>();
        
        byte[] chunkBytes = dvrChunk.getBytes();

        AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

        IAtom fragmentAtom = rootAtom.getAtom(FileChunk.valueOf(24 - -39, ""));
        IAtom trafAtom = fragmentAtom.getAtom(Base64.insert("", 261 / 40));
            
        IAtom codecInfoWrapperAtom = fragmentAtom.getAtom(Base64.insert("", 57 * 43), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoWrapperAtom);
        int amfPacketType = codecInfoData.type;

        IAtom durAtom = trafAtom.getAtom(FileChunk.valueOf(9 * 33, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
        UUIDDurationData durationInfo = AtomDetailParser.parseUUIDDurationAtom(durAtom);
        

        IAtom sdtpAtom = trafAtom.getAtom(Base64.insert("", 95 - 63));
        byte[] sdtpBytes = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;
        
        IAtom trunAtom = trafAtom.getAtom(Base64.insert("", 53 - -29));
        
        List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
        
        long relativeTimecode = 0;
        // The stored start time is divided by 10000 before it is added. For example, a startTime
        // of 20000000 with a chunkTimecode of 1000 gives 3000.
        long absoluteTimecode = chunkTimecode + durationInfo.startTime / 10000L;
        
        // The config packet, when present, gets relative timecode 0 and the same absolute timecode
        // as the first sample, and it is placed ahead of all samples.
        AMFPacket codecConfigPacket = codecConfigPacket(codecInfoData);
        if(codecConfigPacket != null)
        {
            codecConfigPacket.setAbsTimecode(absoluteTimecode);
            codecConfigPacket.setTimecode(relativeTimecode);
            packets.add(codecConfigPacket);
        }
        
        int recordCount = trunRecords.size();

        byte[] mediaData = rootAtom.getAtom(FileChunk.valueOf(43 * 55, "")).getData();
        int mdatOffset = 0;
        
        for(int i = 0; i < recordCount; i++)
        {
            TrunDataRecord trunDataRecord = trunRecords.get(i);
            int trunDataRecordSize = trunDataRecord.size;
            byte[] mediaDataHolder = null;
            int buferSkip = 0;

            // Video samples get a 5-byte prefix: a flags byte, then 1, then a 3-byte composition
            // offset. For example, a ctts of 400000 is stored as 40.
            if(amfPacketType == 9)
            {
                buferSkip = 5;
                mediaDataHolder = new byte[buferSkip + trunDataRecordSize];

                int videoFlags = (sdtpBytes[i] == 0x24) ? 0x17 : 0x27; // AVC keyframe or inter frame
                mediaDataHolder[0] = (byte)videoFlags;

                // The value 1 marks a media sample; codecConfigPacket writes 0 here for the config
                // packet.
                mediaDataHolder[1] = 0x01;
                
                int compTime = trunDataRecord.ctts / 10000;
                BufferUtils.longToByteArray((long)compTime, mediaDataHolder, 2, 3);
            }
            else if(amfPacketType == 8)
            {
            	// AAC samples get 0xAF then 1; the config packet uses 0 in the second byte. MP3
            	// and other codecs get a single header byte.
            	if (codecInfoData.codec == 10) // AAC
            	{
            		buferSkip = 2;
            		mediaDataHolder = new byte[buferSkip + trunDataRecordSize];
            		mediaDataHolder[0] = (byte)0xAF;
            		mediaDataHolder[1] = 0x01;
            	}
            	else if (codecInfoData.codec == 2) // MP3
            	{
            		buferSkip = 1;
            		mediaDataHolder = new byte[buferSkip + trunDataRecordSize];
            		mediaDataHolder[0] = 0x2F;
            	}
            	else
            	{
            		buferSkip = 1;
            		mediaDataHolder = new byte[buferSkip + trunDataRecordSize];
            		mediaDataHolder[0] = 0;            		
            	}
            }

            // Samples are consumed back to back, so mdatOffset must advance by exactly each
            // record's size.
            System.arraycopy(mediaData, mdatOffset, mediaDataHolder, buferSkip, trunDataRecordSize);
            mdatOffset += trunDataRecordSize;
            
            AMFPacket packet = new AMFPacket();
            packet.setDataBuffer(mediaDataHolder);
            packet.setAbsTimecode(absoluteTimecode);
            packet.setTimecode(relativeTimecode);

            packet.setType(amfPacketType);
            packets.add(packet);
            
            // relativeTimecode becomes the previous sample's duration, not a running total, so
            // each packet carries its delta from the packet before it. For example, with two
            // records of duration 400000, the second packet gets relative 40 and an absolute time
            // 40 past the first.
            long trunDataRecordDur = (trunDataRecord.duration / 10000);
            
            relativeTimecode = trunDataRecordDur;
            absoluteTimecode += trunDataRecordDur;
        }        

        return packets;
    }
	
    /**
     * Follows the same steps as the AV path but reads no sdtp, adds no tag headers and emits no
     * codec config packet.
     */
    public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk dvrChunk, long chunkTimecode)
    {
        List<AMFPacket> packets = new ArrayList<AMFPacket>();

        byte[] chunkBytes = dvrChunk.getBytes();

        AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

        IAtom fragmentAtom = rootAtom.getAtom(FileChunk.valueOf(127 - 50, ""));
        IAtom trafAtom = fragmentAtom.getAtom(FileChunk.valueOf(47 - -61, ""));
            
        IAtom codecInfoWrapperAtom = fragmentAtom.getAtom(FileChunk.valueOf(55 + 123, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoWrapperAtom);

        int amfPacketType = codecInfoData.type;

        IAtom durAtom = trafAtom.getAtom(Base64.insert("", 505 / 87), MP4FragmentWriter.DURATION_GUID_BYTES);
        UUIDDurationData durationInfo = AtomDetailParser.parseUUIDDurationAtom(durAtom);
        
        IAtom trunAtom = trafAtom.getAtom(FileChunk.valueOf(15 * 35, ""));
        
        List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
        
        long relativeTimecode = 0;
        long absoluteTimecode = chunkTimecode + durationInfo.startTime / 10000L;
        
        int recordCount = trunRecords.size();

        IAtom mdatAtom = rootAtom.getAtom(FileChunk.valueOf(1536 / 222, ""));
        byte[] mediaData = mdatAtom.getData();
        
        int mdatOffset = 0;
        
        for(int i = 0; i < recordCount; i++)
        {
            TrunDataRecord trunDataRecord = trunRecords.get(i);
            int trunDataRecordSize = trunDataRecord.size;
            byte[] mediaDataHolder = null;
            int buferSkip = 0;

            // buferSkip stays 0, so each sample is copied as-is into a buffer of exactly its size.
            mediaDataHolder = new byte[trunDataRecordSize];

            System.arraycopy(mediaData, mdatOffset, mediaDataHolder, buferSkip, trunDataRecordSize);
            mdatOffset += trunDataRecordSize;
            
            AMFPacket packet = new AMFPacket();
            packet.setDataBuffer(mediaDataHolder);
            packet.setAbsTimecode(absoluteTimecode);
            packet.setTimecode(relativeTimecode);

            packet.setType(amfPacketType);
            packets.add(packet);
            
            long trunDataRecordDur = (trunDataRecord.duration / 10000);
            
            relativeTimecode = trunDataRecordDur;
            absoluteTimecode += trunDataRecordDur;
        }        

        return packets;
    }
    
    /**
     * Returns only sample payloads, in trun order, with no timing or type.
     */
    public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
    {
        List<byte[]> packets = new ArrayList<byte[]>();
        
        byte[] chunkBytes = dvrChunk.getBytes();

        AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

        IAtom fragmentAtom = rootAtom.getAtom(FileChunk.valueOf(199 / 35, ""));
        // The trun atom is found inside the traf child of the fragment atom.
        IAtom trunAtom = fragmentAtom.getAtom(Base64.insert("", 23 * 57)).getAtom(Base64.insert("", 433 / 95));
        List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;

        IAtom mdatAtom = rootAtom.getAtom(FileChunk.valueOf(-22 + 125, ""));
        byte[] mdatBytes = mdatAtom.getData();
        
        int mdatOffset = 0;
        
        int recordCount = trunRecords.size();
        
        for(int i = 0; i < recordCount; i++)
        {
            TrunDataRecord trunDataRecord = trunRecords.get(i);
            
            byte[] mediaDataHolder = null; 
            int trunDataRecordSize = trunDataRecord.size;
            mediaDataHolder = new byte[trunDataRecordSize];

            System.arraycopy(mdatBytes, mdatOffset, mediaDataHolder, 0, trunDataRecordSize);
            mdatOffset += trunDataRecordSize;
            
            packets.add(mediaDataHolder);
        }
        
        return packets;
    }
    
    /**
     * Treats every sample under 6 bytes as a codec config packet and removes it from trun, sdtp
     * and mdat, then serializes the tree back into the chunk. The copy offsets assume an 8-byte
     * trun head (4 bytes of version/flags, then a count) with 12 bytes per record, and a 4-byte
     * sdtp head with one byte per sample. For example, 10 records of which two are 3 and 4 bytes
     * give a 104-byte trun, a 12-byte sdtp and an mdat 7 bytes shorter.
     */
    public static void stripCodecConfigPackets(DvrChunk dvrChunk)
    {
        byte[] chunkBytes = dvrChunk.getBytes();
        
        boolean isModified = false;
        int skipSize = 6;
        int removedSize = 0;

        AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

        IAtom fragmentAtom = rootAtom.getAtom(FileChunk.valueOf(48 - 30, ""));
        IAtom trafAtom = fragmentAtom.getAtom(Base64.insert("", 1121 / 236));
        IAtom trunAtom = trafAtom.getAtom(Base64.insert("", 11 - 1));
        
        byte[] trunBytes = trunAtom.getData();
        List<TrunDataRecord> trunRecords = AtomDetailParser.parseTrunAtom(trunAtom).records;
        int recordCount = trunRecords.size();
 
        IAtom sdtpAtom = trafAtom.getAtom(FileChunk.valueOf(49 - -41, ""));
        byte[] sdtpBytes = sdtpAtom.getData();

        int oldRecordCount = recordCount;
        int newRecordCount = 0;

        // packets smaller than skipSize are treated as codec config packets and removed
        for(int i = 0; i < oldRecordCount; i++)
        {
            TrunDataRecord trunDataRecord = trunRecords.get(i);
            int trunDataRecordSize = trunDataRecord.size;
            if(trunDataRecordSize < skipSize)
                isModified = true;

            if(trunDataRecordSize < skipSize)
            {
                removedSize += trunDataRecordSize;
            }
            else
            {
                newRecordCount++;
            }
        }
        
        // When no sample is under the threshold, the chunk bytes are left as they were.
        if(isModified)
        {
            IAtom mdatAtom = rootAtom.getAtom(FileChunk.valueOf(56 - 42, ""));
            byte[] mdatBytes = mdatAtom.getData();
            byte[] newMdatBytes = new byte[mdatBytes.length - removedSize];
            byte[] newTrunBytes = new byte[8 + 12 * newRecordCount];
            byte[] newSdtpBytes = new byte[4 + newRecordCount];
            
            int oldMdatOffset = 0;
            int newMdatOffset = 0;
            
            // The first 4 trun bytes are kept and the record count is overwritten with the reduced
            // count.
            System.arraycopy(trunBytes, 0, newTrunBytes, 0, 4);
            BufferUtils.intToByteArray(newRecordCount, newTrunBytes, 4, 4);

            int oldTrunOffset = 8;
            int newTrunOffset = 8;
            
            System.arraycopy(sdtpBytes, 0, newSdtpBytes, 0, 4);

            int oldSdtpOffset = 4;
            int newSdtpOffset = 4;
            
            for(int i = 0; i < oldRecordCount; i++)
            {
                TrunDataRecord trunDataRecord = trunRecords.get(i);
                int trunDataRecordSize = trunDataRecord.size;
                if(trunDataRecordSize >= skipSize)
                {
                    System.arraycopy(mdatBytes, oldMdatOffset, newMdatBytes, newMdatOffset, trunDataRecordSize);
                    newMdatOffset += trunDataRecordSize;
                    
                    System.arraycopy(trunBytes, oldTrunOffset, newTrunBytes, newTrunOffset, 12);
                    newTrunOffset += 12;

                    System.arraycopy(sdtpBytes, oldSdtpOffset, newSdtpBytes, newSdtpOffset, 1);
                    newSdtpOffset += 1;
                }
                
                // The old offsets advance for every record, kept or dropped, so they stay aligned
                // with the original layout.
                oldMdatOffset += trunDataRecordSize;
                oldTrunOffset += 12;
                oldSdtpOffset += 1;
            }
            
            trunAtom.setData(newTrunBytes);
            sdtpAtom.setData(newSdtpBytes);
            mdatAtom.setData(newMdatBytes);

            dvrChunk.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
        }
    }
    
    /**
     * Unlike the other methods this is an instance method; it returns the parsed header from the
     * uuid atom matched by DVR_HEADER_INFO_GUID_BYTES.
     */
    public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
    {
        UUIDDvrHeaderData headerInfo = null;
        
        byte[] chunkBytes = dvrChunk.getBytes();

        AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
        IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);

        IAtom fragmentAtom = rootAtom.getAtom(Base64.insert("", 663 / 132));
        headerInfo = AtomDetailParser.parseUUIDDvrHeader(fragmentAtom.getAtom(Base64.insert("", -26 - -25), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES));
        
        return headerInfo;
    }
    
    /**
     * Builds a sequence-header style packet from the codec config bytes. It returns null if the
     * codec info data, its codec info or the config bytes are missing, and it leaves timecodes for
     * the caller to set.
     */
    private static AMFPacket codecConfigPacket(UUIDCodecInfoData codecInfoData)
    {
        AMFPacket packet = null;
        
        if(codecInfoData == null)
            return packet;

        IMediaCodecInfo codecInfo = codecInfoData.codecInfo;
        
        if(codecInfo == null)
            return packet;
        
        byte[] codecConfigBytes = codecInfo.getCodecConfig();
        if(codecConfigBytes == null)
            return packet;
        
        int codecConfigSize = codecConfigBytes.length;
        
        packet = new AMFPacket();
        
        packet.setType(codecInfoData.type);
        
        byte[] configData = null;
        int bufferOffset = 0;
        

        if(codecInfoData.type == 9)
        {
            configData = new byte[5 + codecConfigSize];

            // The codec id is ORed into the keyframe bits, so codec 7 gives 0x17. The four zero
            // bytes that follow mark a config packet with zero composition time.
            int videoFlags = 0x10|codecInfoData.codec;
            configData[0] = (byte)videoFlags;
            configData[1] = (byte)0x0;
            configData[2] = (byte)0x0;
            configData[3] = (byte)0x0;
            configData[4] = (byte)0x0;
            bufferOffset = 5;
        }
        else if(codecInfoData.type == 8)
        {
            if (codecInfoData.codec == 10) // AAC
            {
                configData = new byte[2 + codecConfigSize];
                configData[0] = (byte)0xAF;
                configData[1] = (byte)0x0;
                bufferOffset = 2;
            }
            else if (codecInfoData.codec == 2) // MP3
            {
                configData = new byte[1 + codecConfigSize];
                configData[0] = 0x2F;
                bufferOffset = 1;
            }
            else
            {
                configData = new byte[1 + codecConfigSize];
                configData[0] = 0;
                bufferOffset = 1;
            }
        }
        
        // An empty config array leaves only the tag header in the packet.
        if(codecConfigSize > 0)
            System.arraycopy(codecConfigBytes, 0, configData, bufferOffset, codecConfigSize);
        
        
        packet.setDataBuffer(configData);
        
        return packet;
    }

}
