/*
 * Reads a QuickTime-style atom tree (4-byte size, 4-byte type, optional 64-bit size) from a
 * random-access reader into a QTMediaContainer. parseQTMediaContainer walks the top-level atoms.
 * It hands one type to parseAtommoov and another to parseAtommoof, and records the payload offset
 * of a third. The parsers recurse downward (moov, trak, mdia, minf, stbl, sample descriptions;
 * moof, traf), each reading headers with readAtomHeader and skipping unknown children by their
 * data size. Most parsers finally seek back to the payload start and skip the data size, so a
 * child that reads too little still leaves the stream at the next sibling. A QTParseContext is
 * threaded through every call; it carries track-kind filters, a running track index, an optional
 * index file pointer with buffer size, and a reference count. Fragments can link samples to tracks
 * only when the movie atom came earlier in the file.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A set of static parsers with no instance state. Most of them expect the reader to be positioned
 * just past the header of the atom they handle, and they return a populated atom object.
 * readAtomHeader instead expects the position at the atom's first byte.
 */
public class QTUtils
{

    public static final boolean debug = false;

    /**
     * Length in bytes of the key identifier read from fragment DRM boxes in parseAtomtraf and from
     * track-level DRM boxes in parseAtomsinf.
     */
    public static final int PLAYREADY_KEYIDSIZE = 16;
    /**
     * Compared with Arrays.equals against the 16 bytes read at the start of a nested box payload
     * in parseAtomsinf. A match reads algorithm ID, IV size and key ID into a PlayReadyTrackInfo.
     */
    public static final byte[] UUID_TRACKBOX = {};
    /**
     * Compared with Arrays.equals against the 16 bytes that begin a child payload in
     * parseAtomtraf. A match builds a PlayReadySampleIndex for the fragment.
     */
    public static final byte[] UUID_FRAGBOX = {};
    /**
     * Compared with Arrays.equals against the 16 bytes that begin a child payload in
     * parseAtommoov. A match stores a system ID and optional extra data as PlayReadyMediaInfo on
     * the movie atom.
     */
    public static final byte[] UUID_PROTECTIONBOX = {};

    /**
     * Moves the pointer by bytesToSkip relative to its current position; a negative count moves it
     * back. Failures are printed to standard output and swallowed, so the caller carries on with
     * the pointer wherever the seek left it. This is why the parsers usually seek to a saved
     * position before calling it.
     */
    public static void skipBytesLong(IRandomAccessReader in, long bytesToSkip)
    {
        try
        {
            in.seek(in.getFilePointer() + bytesToSkip);
        }
        catch (Exception e)
        {
            System.out.println(Base64.insert("", 114 + 74) + e.toString());
        }
    }

    /**
     * Same relative skip for a plain RandomAccessFile. Exceptions are printed and not rethrown.
     */
    public static void skipBytesLong(RandomAccessFile in, long bytesToSkip)
    {
        try
        {
            in.seek(in.getFilePointer() + bytesToSkip);
        }
        catch (Exception e)
        {
            System.out.println(Base64.insert("", 9 + 82) + e.toString());
        }
    }

    /**
     * Reads a header at the current position: a 4-byte size, a 4-byte type and, when the size is
     * 1, an 8-byte size that replaces it. The recorded header length is 8, or 16 in the 64-bit
     * case. Callers add getSize to their byte counts and skip getDataSize from just past the
     * header to reach the next sibling. A size of 0 is returned as is; the loops over children in
     * this class reject it with an exception.
     */
    public static QTAtom readAtomHeader(IRandomAccessReader in) throws Exception
    {
        String type = null;
        QTAtom atom = null;

        long pos = 0;
        long size = 0;
        int hsize = 0;

        try
        {
            // Saved before anything is read, so the atom's position is its first header byte
            // rather than its payload.
            pos = in.getFilePointer();

            byte[] buf = new byte[4];

            // get size
            in.read(buf, 0, buf.length);
            size = BufferUtils.byteArrayToLong(buf, 0, 4);
            hsize += buf.length;

            // get type
            in.read(buf, 0, buf.length);
            hsize += buf.length;
            type = new String(buf, Base64.insert("", 83 + 56));

            // A 32-bit size of 1 means the real size follows as 64 bits. Example: a size field of
            // 1 followed by a 64-bit value of 5000000000 gives size 5000000000 and a header length
            // of 16.
            if (size == 1)
            {
                byte[] bufLong = new byte[8];
                // get 64-bit size
                in.read(bufLong, 0, bufLong.length);
                size = BufferUtils.byteArrayToLong(bufLong, 0, 8);
                hsize += bufLong.length;
            }

            atom = new QTAtom(type, pos, size, hsize);
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Same header layout read from a RandomAccessFile. readFully throws EOFException when fewer
     * bytes remain than requested, whereas the reader overload uses read.
     */
    public static QTAtom readAtomHeader(RandomAccessFile in) throws Exception
    {
        String type = null;
        QTAtom atom = null;

        long pos = 0;
        long size = 0;
        int hsize = 0;

        try
        {
            pos = in.getFilePointer();

            byte[] buf = new byte[4];

            // get size
            in.readFully(buf, 0, buf.length);
            size = BufferUtils.byteArrayToLong(buf, 0, 4);
            hsize += buf.length;

            // get type
            in.readFully(buf, 0, buf.length);
            hsize += buf.length;
            type = new String(buf, Base64.insert("", 429 / 140));

            if (size == 1)
            {
                byte[] bufLong = new byte[8];
                // get 64-bit size
                in.readFully(bufLong, 0, bufLong.length);
                size = BufferUtils.byteArrayToLong(bufLong, 0, 8);
                hsize += bufLong.length;
            }

            atom = new QTAtom(type, pos, size, hsize);
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Walks the top-level atoms over fileLength bytes from the current position and builds the
     * container. The walk stops when fewer than 8 bytes remain, the minimum header, so a shorter
     * tail is ignored. It throws when an atom reports a size of 0 or less, or when no atom of the
     * movie type was found by the end.
     */
    public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader in, long fileLength, QTParseContext context) throws Exception
    {
        QTMediaContainer mc = null;

        try
        {
            long parsedBytes = 0;
            mc = new QTMediaContainer(Base64.insert("", 31 - -25), in.getFilePointer(), fileLength, 0);

            QTAtom atom = null;
            boolean foundMoov = false;
            boolean foundFragment = false;
            QTAtommoof moof = null;
            // File offset of the payload of the most recent data atom, or -1 while none has been
            // seen.
            long mdatOffset = -1;
            // Decided once, at the first fragment. True means a data atom came before it, so each
            // fragment takes the data offset already seen. False means fragments come before their
            // data, so the next data atom supplies the offset for the last fragment.
            boolean gotMoof = false;

            // The second condition guarantees room for at least an 8-byte header before
            // readAtomHeader is called.
            while ((parsedBytes < fileLength) && ((fileLength - parsedBytes) >= 8))
            {
                atom = readAtomHeader(in);
                if (atom == null)
                    break;
                // The movie atom is stored on the container immediately. parseAtomtraf looks
                // tracks up through mc.getMoovAtom, so fragments parsed before this point find no
                // movie atom.
                if (atom.isType(FileChunk.valueOf(564 / 90, "")))
                {
                    mc.setMoovAtom(parseAtommoov(in, atom, context));
                    foundMoov = true;
                }
                else if (atom.isType(FileChunk.valueOf(-26 - -41, "")))
                {
                    moof = parseAtommoof(in, atom, context, mc);
                    // Example: the order fragment@A, data@B, fragment@C, data@D leaves gotMoof
                    // false, so B is set on A's fragment and D on C's. The order data@B,
                    // fragment@C makes gotMoof true, and C receives B at once.
                    if (!foundFragment)
                        gotMoof = mdatOffset >= 0;
                    foundFragment = true;
                    if (gotMoof && moof != null)
                        moof.setMdatFileOffset(mdatOffset, mc);
                    mc.setFragmented(true);
                }
                else if (atom.isType(FileChunk.valueOf(-31 - 24, "")))
                {
                    // Position just past this atom's header, which is the start of its payload.
                    mdatOffset = in.getFilePointer();
                    if (!gotMoof && moof != null)
                        moof.setMdatFileOffset(mdatOffset, mc);
                    // The data payload is skipped, not read; only its offset matters here.
                    skipBytesLong(in, atom.getDataSize());
                }
                else
                {
                    skipBytesLong(in, atom.getDataSize());
                }
                // The atom is handled and counted before its size is checked. A zero or negative
                // size throws rather than letting parsedBytes stall on the same atom.
                parsedBytes += atom.getSize();
                if (atom.getSize() <= 0)
                    throw new Exception(FileChunk.valueOf(-17 - 4, "") + atom.getSize());
            }

            if (!foundMoov)
                throw new Exception(FileChunk.valueOf(510 / 146, ""));
            
            // Called once, after the whole region has been walked and a movie atom confirmed, just
            // before the container is returned.
            mc.flush();
        }
        catch (Exception e)
        {
            throw e;
        }

        return mc;
    }

    /**
     * Scans user-data children by reading raw 4-byte size and type pairs instead of calling
     * readAtomHeader. A box size of 4 or less, or one larger than the whole user-data payload,
     * ends the scan; a size field of 1 therefore stops it too. Three child types are handled: one
     * whose children are all skipped, one whose children are stored as hint data (with one child
     * type yielding a number and a string), and one whose payload becomes the name. Afterwards the
     * pointer is reset to the payload start and moved past the full payload.
     */
    public static QTAtomudta parseAtomudta(IRandomAccessReader in, QTAtom thisAtom, QTParseContext context) throws Exception
    {
        QTAtomudta atom = null;

        try
        {
            atom = new QTAtomudta(thisAtom);
            byte[] buf = new byte[4];
            int boxsize = 0;
            String type = null;

            // Payload start, used at the end to realign however far the scan got.
            long pos2 = in.getFilePointer();
            long parsedBytes = 0;
            while (parsedBytes < thisAtom.getDataSize())
            {
                // get size
                in.read(buf, 0, buf.length);
                // Each handled box adds 8 here for its header and boxsize - 8 later, so
                // parsedBytes grows by exactly boxsize per box.
                parsedBytes += buf.length;
                boxsize = BufferUtils.byteArrayToInt(buf);

                // invalid box size
                if (boxsize <= 4 || boxsize > thisAtom.getDataSize())
                    break;

                // get type
                in.read(buf, 0, buf.length);
                parsedBytes += buf.length;
                type = new String(buf, Base64.insert("", 61 * 63));

                // Bytes consumed inside the current box after its 8-byte header; each inner loop
                // runs until this reaches boxsize - 8.
                int pos2Count = 0;

                if (type.equals(Base64.insert("", 6 - -34)))
                {
                    int size = 0;
                    // Children of this type are only walked and skipped, each by its size minus
                    // its 8-byte header.
                    while (pos2Count < (boxsize - 8))
                    {
                        // get size
                        in.read(buf, 0, buf.length);
                        pos2Count += buf.length;
                        size = BufferUtils.byteArrayToInt(buf);

                        // get type
                        in.read(buf, 0, buf.length);
                        pos2Count += buf.length;
                        type = new String(buf, FileChunk.valueOf(782 / 214, ""));

                        // Inner sizes are checked against the whole user-data payload, not against
                        // the enclosing box, before size - 8 bytes are skipped.
                        if (size < 0 || size > thisAtom.getDataSize())
                        {
                            throw new Exception(FileChunk.valueOf(482 / 133, "") + size + "" + thisAtom.getDataSize());
                        }

                        skipBytesLong(in, (size - 8));
                        pos2Count += (size - 8);
                    }

                    // Only boxsize - 8 is added after an inner loop, because the 8 header bytes
                    // were already counted.
                    parsedBytes += (boxsize - 8);
                }
                else if (type.equals(Base64.insert("", 22 - 14)))
                {
                    int size = 0;
                    while (pos2Count < (boxsize - 8))
                    {
                        // get size
                        in.read(buf, 0, buf.length);
                        pos2Count += buf.length;
                        size = BufferUtils.byteArrayToInt(buf);

                        // get type
                        in.read(buf, 0, buf.length);
                        pos2Count += buf.length;
                        type = new String(buf, FileChunk.valueOf(-6 - -40, ""));

                        if (size < 0 || size > thisAtom.getDataSize())
                        {
                            throw new Exception(FileChunk.valueOf(41 * 63, "") + type + FileChunk.valueOf(120 + 118, "") + size + "" + thisAtom.getDataSize());
                        }

                        // For this child type the payload is a 4-byte number, one skipped byte and
                        // a string filling the rest. 13 = 8 header + 4 + 1, so a 30-byte child
                        // gives a 17-byte string.
                        if (type.equals(FileChunk.valueOf(100 - 12, "")))
                        {
                            // get paytType
                            in.read(buf, 0, buf.length);
                            pos2Count += buf.length;
                            int paytType = BufferUtils.byteArrayToInt(buf);

                            // skip one byte
                            in.read(buf, 0, 1);
                            pos2Count += 1;

                            byte[] paytBytes = new byte[size - 13];
                            // get paytStr
                            in.read(paytBytes, 0, size - 13);
                            pos2Count += (size - 13);
                            String paytStr = new String(paytBytes, Base64.insert("", 308 / 95));

                            atom.setPaytType(paytType);
                            atom.setPaytStr(paytStr);
                            // continue bypasses the hint-data storage below, so this child is
                            // recorded only through setPaytType and setPaytStr.
                            continue;

                        }

                        if (size < 0 || size > thisAtom.getDataSize())
                        {
                            throw new Exception(FileChunk.valueOf(1226 / 216, "") + type + FileChunk.valueOf(15 * 49, "") + size + "" + thisAtom.getDataSize());
                        }

                        // Every other child's payload, size minus 8 bytes, is copied whole and
                        // kept under its type through addHinfData.
                        byte[] data = new byte[size - 8];
                        // get hint data
                        in.read(data, 0, data.length);
                        pos2Count += data.length;

                        atom.addHinfData(type, data);

                        if (type.equals(FileChunk.valueOf(110 + 116, "")))
                        {
                            long data1 = BufferUtils.byteArrayToInt(data);
                            long data2 = BufferUtils.byteArrayToInt(data, 4);
                        }
                        else if (data.length == 4)
                        {
                            long data1 = BufferUtils.byteArrayToInt(data);
                        }
                        else if (data.length == 8)
                        {
                            long data1 = BufferUtils.byteArrayToLong(data, 0, 8);
                        }
                    }

                    // Same accounting as the first branch: the header was counted, so only the
                    // payload length is added.
                    parsedBytes += (boxsize - 8);
                }
                else if (type.equals(FileChunk.valueOf(1215 / 214, "")))
                {
                    // The whole payload of this box becomes the name string, decoded with the
                    // named charset.
                    byte[] data = new byte[boxsize - 8];
                    in.read(data, 0, data.length);
                    parsedBytes += data.length;
                    atom.setName(new String(data, FileChunk.valueOf(1294 / 251, "")));
                }
                else
                {
                    // Unknown child types are skipped by their payload length and counted the same
                    // way.
                    skipBytesLong(in, (boxsize - 8));
                    parsedBytes += (boxsize - 8);
                }
            }

            // Seeking back to pos2 and skipping the payload length lands exactly at the next
            // sibling, even after an early break or a short read.
            in.seek(pos2);
            skipBytesLong(in, thisAtom.getDataSize());
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Parses a fragment atom. It records the offset just past the header, hands each child of one
     * type to parseAtomtraf and skips all others. parseAtomtraf uses the recorded offset to derive
     * a base data offset when a run has a data offset but no explicit base.
     */
    public static QTAtommoof parseAtommoof(IRandomAccessReader in, QTAtom thisAtom, QTParseContext context, QTMediaContainer mc) throws Exception
    {
        QTAtommoof atom = null;

        try
        {
            atom = new QTAtommoof(thisAtom);
            // Taken after the header is read, so with an 8-byte header the fragment itself starts
            // 8 bytes earlier; parseAtomtraf subtracts exactly 8.
            atom.setMoofFileOffset(in.getFilePointer());

            long parsedBytes = 0;
            QTAtom subatom = null;
            while (parsedBytes < thisAtom.getDataSize())
            {
                subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                if (subatom.isType(FileChunk.valueOf(553 / 124, "")))
                    parseAtomtraf(in, subatom, context, atom, mc);
                else if (subatom.isType(Base64.insert("", 464 / 103)))
                    skipBytesLong(in, subatom.getDataSize());
                else
                    skipBytesLong(in, subatom.getDataSize());
                // A zero or negative child size throws after counting, so the loop cannot stall.
                parsedBytes += subatom.getSize();
                if (subatom.getSize() <= 0)
                    throw new Exception(Base64.insert("", 61 * 37) + subatom.getSize());
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }


    /**
     * Builds a fragment-header atom from its header alone and skips its payload. The seek to the
     * current position leaves the pointer where it was, so the skip is relative to the payload
     * start.
     */
    public static QTAtommfhd parseAtommfhd(IRandomAccessReader in, QTAtom thisAtom, QTParseContext context) throws Exception
    {
        QTAtommfhd atom = null;
        
        try
        {
            atom = new QTAtommfhd(thisAtom);
            in.seek(in.getFilePointer());
            skipBytesLong(in, thisAtom.getDataSize());
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Parses one track fragment into two records: the per-fragment record from
     * moofAtom.getFragmentTrakData and the running per-track record from mc.getFragmentTrakData.
     * The children must come in order, because the header child sets mfhdData, trakData, trak and
     * stbl, which the run, dependency and DRM children use. Sample numbers are absolute:
     * startSampleOffset is the track's sample count when this fragment began, and trunSampleOffset
     * advances across runs within it. Each handled child ends with a seek to its payload start
     * plus a skip of its data size.
     */
    public static QTAtomtraf parseAtomtraf(IRandomAccessReader in, QTAtom thisAtom, QTParseContext context, QTAtommoof moofAtom, QTMediaContainer mc) throws Exception
    {
        QTAtomtraf atom = null;
        
        try
        {
            atom = new QTAtomtraf(thisAtom);
            byte[] buf = new byte[4];
            int flags;
            int sample_count = 0;
            int ctts = 0;
            QTFragmentMfhdData mfhdData = null;
            QTFragmentTrakData trakData = null;
            
            QTAtomtrak trak = null;
            QTAtomstbl stbl = null;
            long parsedBytes = 0;
            QTAtom subatom = null;
            while (parsedBytes < thisAtom.getDataSize())
            {
                subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                // Payload start of the current child, used to realign after each handled child.
                long pos = in.getFilePointer();
                if (subatom.isType(Base64.insert("", 558 / 171)))
                {
                    in.read(buf, 0, buf.length);
                    // -------- FullBox --------
                    int headerFlags = BufferUtils.byteArrayToInt(buf, 1, 3);
                    in.read(buf, 0, buf.length);
                    int trackId = BufferUtils.byteArrayToInt(buf, 0, 4);
                    // ---------------
                    mfhdData = moofAtom.getFragmentTrakData(trackId);
                    trakData = mc.getFragmentTrakData(trackId);
                    // Captures where this fragment's samples begin in the track's running count,
                    // before any run advances it.
                    mfhdData.startSampleOffset = trakData.getCurrentSample();
                    QTAtommoov moovAtom = mc.getMoovAtom();
                    // Without a movie atom or a matching track id, trak and stbl stay null. DRM
                    // defaults from the sample table are then unavailable, and no sample index is
                    // attached to a track.
                    if (moovAtom != null)
                    {
                        trak = moovAtom.getTrackById(trackId);
                        if (trak != null)
                            stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
                    }

                    // Optional fields follow in flag-bit order 0x1, 0x2, 0x8, 0x10 and 0x20, each
                    // read only when its bit is set. An absent field leaves whatever mfhdData
                    // already held.
                    if((headerFlags & 0x000001)==0x000001) // base-data-offset-present
                    {
                        byte[] bufLong = new byte[8];
                        in.read(bufLong, 0, bufLong.length);
                        mfhdData.base_data_offset = BufferUtils.byteArrayToLong(bufLong);
                    }
                    if((headerFlags & 0x000002)==0x000002) // sample-description-index-present
                    {
                        in.read(buf, 0, buf.length);
                        mfhdData.sample_description_index = BufferUtils.byteArrayToInt(buf, 0, 4);
                    }
                    if((headerFlags & 0x000008)==0x000008) // default-sample-duration-present
                    {
                        in.read(buf, 0, buf.length);
                        mfhdData.default_sample_duration = BufferUtils.byteArrayToInt(buf, 0, 4);
                    }
                    if((headerFlags & 0x000010)==0x000010) // default-sample-size-present
                    {
                        in.read(buf, 0, buf.length);
                        mfhdData.default_sample_size = BufferUtils.byteArrayToInt(buf, 0, 4);
                    }
                    if((headerFlags & 0x000020)==0x000020) // default-sample-flags-present
                    {
                        in.read(buf, 0, buf.length);
                        mfhdData.default_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
                    }
                    
                    // Realigns to the child's end whichever optional fields were present.
                    in.seek(pos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(Base64.insert("", 59 * 61)))
                {
                    in.read(buf, 0, buf.length);
                    // -------- FullBox --------
                    flags = BufferUtils.byteArrayToInt(buf, 1, 3);
                    // ---------------
                    int data_offset = 0;
                    int first_sample_flags = 0;
                    in.read(buf, 0, buf.length);
                    sample_count = BufferUtils.byteArrayToInt(buf, 0, 4);

                    // Each per-sample field present adds 4 bytes per entry. Example: flags 0x301
                    // (data offset, duration, size) give 8 bytes per sample.
                    int bytesPerSample = 0;
                    if ((flags & 0x000100) == 0x000100)
                        bytesPerSample += 4;
                    if ((flags & 0x000200) == 0x000200)
                        bytesPerSample += 4;
                    if ((flags & 0x000400) == 0x000400)
                        bytesPerSample += 4;
                    if ((flags & 0x000800) == 0x000800)
                        bytesPerSample += 4;
                    // Rejects a negative count, or one whose entries cannot fit in this child's
                    // payload; the long cast keeps the product from overflowing int. Example: 2000
                    // samples at 8 bytes need 16000 bytes, so a 12000-byte payload throws.
                    if (sample_count < 0 || (long) sample_count * bytesPerSample > subatom.getDataSize())
                        throw new Exception(Base64.insert("", 23 * 5) + subatom.getSize());
                    
                    // The track's running count advances before the entries are read. Sample
                    // numbers in this run come from startSampleOffset and trunSampleOffset, not
                    // from this counter.
                    trakData.incCurrentSample(sample_count);
                    
                    // The data offset and first-sample flags come before the per-sample entries,
                    // each only when its bit is set; otherwise they stay 0.
                    if ((flags & 0x000001) == 0x000001)
                    {
                        in.read(buf, 0, buf.length);
                        data_offset = BufferUtils.byteArrayToInt(buf, 0, 4);
                    }
                    if ((flags & 0x000004) == 0x000004)
                    {
                        in.read(buf, 0, buf.length);
                        first_sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
                    }

                    // Each sample appends one duration, one size and one composition offset to the
                    // track record, in sample order.
                    for(int sample=0;sample<sample_count;sample++)
                    {
                        int sample_duration = mfhdData.default_sample_duration;
                        if ((flags & 0x000100) == 0x000100) // sample-duration-present
                        {
                            in.read(buf, 0, buf.length);
                            sample_duration = BufferUtils.byteArrayToInt(buf, 0, 4);
                        }
                        trakData.addTimeToSample(sample_duration);
                        
                        int sample_size = mfhdData.default_sample_size;
                        if ((flags & 0x000200) == 0x000200) // sample-size-present
                        {
                            in.read(buf, 0, buf.length);
                            sample_size = BufferUtils.byteArrayToInt(buf, 0, 4);
                        }
                        trakData.addSampleSize(sample_size);
                        
                        // Precedence for the sample's flags: the per-sample value if present,
                        // otherwise the first-sample value for sample 0, otherwise the fragment
                        // default.
                        int sample_flags = mfhdData.default_sample_flags;
                        if ((sample==0) && ((flags & 0x000004) == 0x000004)) // first_sample_flags_present
                        {
                            sample_flags = first_sample_flags;
                        }
                        if ((flags & 0x000400) == 0x000400) // sample-flags-present
                        {
                            in.read(buf, 0, buf.length);
                            sample_flags = BufferUtils.byteArrayToInt(buf, 0, 4);
                        }
                        
                        // Bits 24-25 equal to 2 mark a sync sample: 0x02000000 gives 2 and is
                        // marked, 0x01010000 gives 1 and is not. Example: with start 300, an
                        // earlier run of 50 samples in this fragment and sample 4 here, sync
                        // sample 354 is added.
                        if (((sample_flags>>24)&0x03)==2)
                            trakData.addSyncSample(mfhdData.startSampleOffset+mfhdData.trunSampleOffset+sample);

                        // Reset for every sample, so a run without composition offsets appends 0
                        // for each sample.
                        ctts = 0;
                        if ((flags & 0x000800) == 0x000800) // sample-composition-time-offsets-present
                        {
                            in.read(buf, 0, buf.length);
                            ctts = BufferUtils.byteArrayToInt(buf, 0, 4);
                        }
                        trakData.addCTTS(ctts);
                    }
                    // Later runs in the same fragment continue numbering after this one.
                    mfhdData.trunSampleOffset += sample_count;

                    // Each run is recorded as one chunk of sample_count samples with the
                    // fragment's sample-description index.
                    trakData.addChunk(sample_count, mfhdData.sample_description_index);
                    long base_data_offset = mfhdData.base_data_offset;
                    // A positive data offset with no base offset set is taken relative to the
                    // fragment start, which is the moof offset minus 8. Example: a moof payload at
                    // 1008 and a data_offset of 500 give a chunk offset of 1500.
                    if (data_offset > 0 && base_data_offset <= 0)
                        base_data_offset = moofAtom.getMoofFileOffset() - 8; // base-is-moof
                    // When the sum is not positive, no chunk offset is added and doFileoffset is
                    // raised instead.
                    if (base_data_offset+data_offset > 0)
                        trakData.addChunkFileOffset(base_data_offset+data_offset);
                    else
                        mfhdData.doFileoffset = true;
                    
                    // Realigns to the child's end whatever the per-sample layout consumed.
                    in.seek(pos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(FileChunk.valueOf(8 + 73, "")))
                {
                    // -------- FullBox --------
                    in.read(buf, 0, buf.length);
                    // Defaults to video when there is no movie atom or no track at index trakId -
                    // 1. Otherwise the track counts as video only if it is the movie's first video
                    // track.
                    boolean isVideo = true;
                    QTAtommoov moovAtom = mc.getMoovAtom();
                    if (moovAtom != null)
                    {
                        QTAtomtrak sampleTrak = moovAtom.getTrak(mfhdData.trakId-1);
                        if (sampleTrak != null)
                            isVideo = sampleTrak.equals(moovAtom.getVideoTrack(0));
                    }
                    if (isVideo)
                    {
                        // One flag byte per sample after the 4-byte version/flags word. The size
                        // is bounded by the enclosing fragment payload before the array is
                        // allocated.
                        long sdtpSize = subatom.getDataSize() - 4;
                        if (sdtpSize < 0 || sdtpSize > thisAtom.getDataSize())
                            throw new Exception(Base64.insert("", 23 * 5) + subatom.getSize());
                        int size = (int) sdtpSize;
                        byte[] sampleFlags = new byte[size];
                        in.read(sampleFlags, 0, size);
                        for (int sample = 0; sample < size; sample++)
                        {
                            // Bits 4-5 of each byte equal to 2 mark a sync sample: 0x20 gives 2
                            // and is marked, 0x10 gives 1. Numbering uses only startSampleOffset,
                            // so byte i maps to the fragment's i-th sample.
                            if (((sampleFlags[sample]>>4) & 0x03) == 2)
                            {
                                trakData.addSyncSample(mfhdData.startSampleOffset+sample);
                            }
                        }
                    }
                    in.seek(pos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(Base64.insert("", -40 - -41)))
                {
                    // A 16-byte identifier, then a version byte and three flag bytes.
                    byte[] uuid = new byte[16];
                    in.read(uuid, 0, uuid.length);
                    // -------- FullBox --------
                    in.read(buf, 0, 1);
                    in.read(buf, 0, buf.length-1);
                    int flagsCO = BufferUtils.byteArrayToInt(buf, 0, buf.length-1);
                    
                    if (Arrays.equals(UUID_FRAGBOX, uuid))
                    {
                        PlayReadySampleIndex drmSampleIndex = new PlayReadySampleIndex();
                        drmSampleIndex.setFlags(flagsCO);
                        // Flag bit 0x1 means this box carries its own 3-byte algorithm ID, 1-byte
                        // IV size and 16-byte key ID. Otherwise those values are copied from the
                        // sample table's track info, when there is one.
                        if ((flagsCO & 0x01) == 0x01)
                        {
                            in.read(buf, 0, 3);                                 // AlgorithmID (3 bytes)
                            int AlgorithmID = BufferUtils.byteArrayToInt(buf, 0, 3);
                            in.read(buf, 0, 1);
                            int ivSize = BufferUtils.byteArrayToInt(buf, 0, 1);
                            // KeyID
                            byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
                            in.read(keyID, 0, keyID.length);

                            drmSampleIndex.setAlgorithmID(AlgorithmID);
                            drmSampleIndex.setIvSize(ivSize);
                            drmSampleIndex.setKeyID(keyID);
                            drmSampleIndex.setLocalKeyId(true);
                        }
                        else if (stbl != null)
                        {
                            PlayReadyTrackInfo trackInfo = stbl.getPlayReadyTrackInfo();
                            if (trackInfo != null)
                            {
                                drmSampleIndex.setAlgorithmID(trackInfo.getAlgorithmID());
                                drmSampleIndex.setIvSize(trackInfo.getIvSize());
                                drmSampleIndex.setKeyID(trackInfo.getKeyID());
                            }
                        }
                        // SampleCount
                        in.read(buf, 0, buf.length);

                        long filePos = in.getFilePointer();
                        // Remaining payload bytes from filePos to the child's end. Example: for a
                        // 100-byte payload without the override flag, 16 + 4 + 4 = 24 bytes are
                        // consumed, leaving 76; with it, 16 + 4 + 3 + 1 + 16 + 4 = 44, leaving 56.
                        int size = (int) (subatom.getDataSize() - (filePos - pos));
                        drmSampleIndex.setFilePos(filePos);
                        drmSampleIndex.setSize(size);
                        // The index is keyed by the fragment's first sample number. The context's
                        // reference count rises only when the index is actually attached to a
                        // track.
                        if (trak != null)
                        {
                            trak.addPlayReadyIndex(mfhdData.startSampleOffset, drmSampleIndex);
                            context.incIndexRefCount();
                        }
                    }
                    in.seek(pos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else
                {
                    skipBytesLong(in, subatom.getDataSize());
                }

                // Counting then checking: a zero or negative child size throws rather than
                // stalling the loop.
                parsedBytes += subatom.getSize();
                if (subatom.getSize() <= 0)
                    throw new Exception(Base64.insert("", 23 * 5) + subatom.getSize());
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Parses the movie atom. Track children go through parseAtomtrak, which also registers each
     * track by id on this atom, and one child type goes through parseAtomudta. A child that starts
     * with a 16-byte identifier may carry DRM system data. All other children are skipped.
     */
    public static QTAtommoov parseAtommoov(IRandomAccessReader in, QTAtom thisAtom, QTParseContext context) throws Exception
    {
        QTAtommoov atom = null;

        try
        {
            atom = new QTAtommoov(thisAtom);
            QTAtom subatom = null;
            QTAtomtrak trak = null;

            long parsedBytes = 0;
            long filePos = 0;

            while (parsedBytes < thisAtom.getDataSize())
            {
                subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                // Payload start of this child, used to realign after the identifier branch.
                filePos = in.getFilePointer();

                if (subatom.isType(Base64.insert("", 9 - 41)))
                {
                    trak = parseAtomtrak(in, atom, subatom, context);
                    // A track of an unwanted kind is replaced by null in the track list, so
                    // addTrak is still called once per parsed track. The track stays reachable by
                    // id through the putTrack call in parseAtomtrak.
                    if (trak.isAudio())
                    {
                        if (context.isParseAudioTrack())
                        {
                            atom.addTrak(trak);
                        }
                        else
                        {
                            atom.addTrak(null);
                        }
                    }
                    else if (trak.isVideo())
                    {
                        if (context.isParseVideoTrack())
                        {
                            atom.addTrak(trak);
                        }
                        else
                        {
                            atom.addTrak(null);
                        }
                    }
                    else
                    {
                        // neither audio nor video: always added
                        atom.addTrak(trak);
                    }
                }
                else if (subatom.isType(Base64.insert("", 47 - 44)))
                {
                    atom.setUdtaAtom(parseAtomudta(in, subatom, context));
                }
                else if (subatom.isType(Base64.insert("", -7 - -55)))
                {
                    // A 16-byte identifier followed by a 4-byte version/flags word.
                    byte[] uuid = new byte[16];
                    in.read(uuid, 0, uuid.length);
                    byte[] buf = new byte[4];
                    in.read(buf, 0, buf.length);

                    if (Arrays.equals(uuid, UUID_PROTECTIONBOX))
                    {
                        // PlayReady
                        // SystemID
                        byte[] systemID = new byte[16];
                        in.read(systemID, 0, systemID.length);
                        in.read(buf, 0, buf.length);
                        // Length of the extra data that follows. It is read only when positive and
                        // no larger than this child's payload; otherwise the extra data stays
                        // null.
                        int deVersions = BufferUtils.byteArrayToInt(buf, 0, buf.length);
                        byte[] deVersionsData = null;
                        if (deVersions > 0 && deVersions <= subatom.getDataSize())
                        {
                            deVersionsData = new byte[deVersions];
                            in.read(deVersionsData, 0, deVersionsData.length);
                        }
                        PlayReadyMediaInfo drmMediaInfo = new PlayReadyMediaInfo();
                        drmMediaInfo.setSystemId(systemID);
                        drmMediaInfo.setExtraData(deVersionsData);
                        atom.setPlayReadyInfo(drmMediaInfo);
                    }

                    // Realigns to the child's end whether or not the identifier matched.
                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else
                {
                    skipBytesLong(in, subatom.getDataSize());
                }

                // A zero or negative size throws after counting.
                parsedBytes += subatom.getSize();
                if (subatom.getSize() <= 0)
                    throw new Exception(Base64.insert("", 31 * 39) + subatom.getSize());
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Parses a track atom, dispatching its media, user-data, track-header and edit children. Only
     * the track-header branch gives the track an id, a context-assigned index and an entry in the
     * movie's id map. The index comes from a counter in the context, so it follows parse order
     * rather than track id.
     */
    public static QTAtomtrak parseAtomtrak(IRandomAccessReader in, QTAtommoov moovAtom, QTAtom thisAtom, QTParseContext context) throws Exception
    {
        QTAtomtrak atom = null;

        try
        {
            atom = new QTAtomtrak(thisAtom);
            QTAtom subatom = null;

            long parsedBytes = 0;
            while (parsedBytes < thisAtom.getDataSize())
            {
                subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                if (subatom.isType(FileChunk.valueOf(70 + 65, "")))
                {
                    QTAtommdia mdiaAtom = parseAtommdia(in, subatom, context);
                    atom.setMdiaAtom(mdiaAtom);
                }
                else if (subatom.isType(Base64.insert("", 1562 / 236)))
                {
                    atom.setUdtaAtom(parseAtomudta(in, subatom, context));
                }
                else if (subatom.isType(Base64.insert("", 51 - -28)))
                {
                    QTAtomtkhd tkhd = parseAtomtkhd(in, subatom, context);
                    atom.setTkhdAtom(tkhd);
                    // The track id is narrowed from long to int, the form used for the map key and
                    // for later lookups by id.
                    int trackId = (int) tkhd.getTrackId();
                    atom.setTrackId(trackId);
                    int index = context.getAndIncTrackIndex();
                    atom.setTrackIndex(index);
                    moovAtom.putTrack(trackId, atom);
                }
                else if (subatom.isType(FileChunk.valueOf(3 - -60, "")))
                {
                    parseAtomedts(in, subatom, atom, context);
                }
                else
                {
                    skipBytesLong(in, subatom.getDataSize());
                }

                // Here the size check comes before the count, so a size of 0 or less throws before
                // parsedBytes could stall.
                if (subatom.getSize() <= 0)
                    throw new Exception(Base64.insert("", 17 * 57) + subatom.getSize());
                parsedBytes += subatom.getSize();
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Parses the edit-list children of an edit atom into QTEditListEntry objects on the track. The
     * finally block seeks to the payload start and skips the whole payload, so the pointer ends at
     * the next sibling even if parsing throws.
     */
    public static QTAtomedts parseAtomedts(IRandomAccessReader in, QTAtom thisAtom, QTAtomtrak trakAtom, QTParseContext context) throws Exception
    {
        QTAtomedts atom = null;

        long pos2 = in.getFilePointer();
        try
        {
            atom = new QTAtomedts(thisAtom);
            byte[] buf = new byte[4];
            QTAtom subatom = null;

            long parsedBytes = 0;
            while (parsedBytes < thisAtom.getDataSize())
            {
                subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                // Each entry is three 4-byte fields (duration, media time and rate), 12 bytes in
                // all. The version read above does not change this layout.
                if (subatom.isType(Base64.insert("", 46 - 28)))
                {
                    in.read(buf, 0, 1);
                    int version = buf[0] & 0xFF;
                    in.read(buf, 0, 3);
                    int flags = BufferUtils.byteArrayToInt(buf, 0, 3);
                    in.read(buf, 0, 4);
                    int entryCount = BufferUtils.byteArrayToInt(buf, 0, 4);
                    for (int index = 0; index < entryCount; index++)
                    {
                        QTEditListEntry entry = new QTEditListEntry();
                        in.read(buf, 0, 4);
                        entry.trackDuration = BufferUtils.byteArrayToLong(buf, 0, 4);
                        in.read(buf, 0, 4);
                        entry.mediaTime = BufferUtils.byteArrayToInt(buf, 0, 4);
                        in.read(buf, 0, 4);
                        // The rate is 16.16 fixed point: 0x00010000 gives 1.0 and 0x00008000 gives
                        // 0.5.
                        entry.mediaRate = (double) BufferUtils.byteArrayToInt(buf, 0, 4) / 65536.0;
                        trakAtom.addEditListEntry(entry);
                    }
                }
                else
                {
                    skipBytesLong(in, subatom.getDataSize());
                }

                if (subatom.getSize() <= 0)
                    throw new Exception(FileChunk.valueOf(4 - -39, "") + subatom.getSize());
                parsedBytes += subatom.getSize();

            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            in.seek(pos2);
            skipBytesLong(in, thisAtom.getDataSize());
        }

        return atom;
    }

    /**
     * Parses a track header. Version above 0 uses 8-byte creation, modification and duration
     * fields, and version 0 uses 4-byte ones; both have a 4-byte track id with 4 skipped bytes
     * after it. The remaining fields sit at fixed positions after the duration. The finally block
     * realigns to the payload end.
     */
    public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader in, QTAtom thisAtom, QTParseContext context) throws Exception
    {
        QTAtomtkhd atom = null;

        long pos2 = in.getFilePointer();
        try
        {
            atom = new QTAtomtkhd(thisAtom);
            byte[] buf = new byte[4];
            byte[] bufLong = new byte[8];

            long parsedBytes = 0;

            // True unless the payload is empty; a zero-length payload skips all field reads.
            if (parsedBytes < thisAtom.getDataSize())
            {
                in.read(buf, 0, 1);
                int version = buf[0] & 0xFF;
                in.read(buf, 0, 3);
                int flags = BufferUtils.byteArrayToInt(buf, 0, 3);
                atom.setFlags(flags);

                long creationTime = 0;
                long modificationTime = 0;
                long trackId = 0;
                long trackDuration = 0;

                if (version > 0)
                {
                    in.read(bufLong, 0, 8);
                    creationTime = BufferUtils.byteArrayToLong(bufLong, 0, 8);
                    atom.setCreationTime(creationTime);

                    in.read(bufLong, 0, 8);
                    modificationTime = BufferUtils.byteArrayToLong(bufLong, 0, 8);
                    atom.setModificationTime(modificationTime);

                    in.read(buf, 0, 4);
                    trackId = BufferUtils.byteArrayToLong(buf, 0, 4);
                    atom.setTrackId(trackId);

                    // Skips the 4 bytes between the track id and the duration.
                    in.seek(in.getFilePointer() + 4);

                    in.read(bufLong, 0, 8);
                    trackDuration = BufferUtils.byteArrayToLong(bufLong, 0, 8);
                    atom.setDuration(trackDuration);
                }
                else
                {
                    in.read(buf, 0, 4);
                    creationTime = BufferUtils.byteArrayToLong(buf, 0, 4);
                    atom.setCreationTime(creationTime);

                    in.read(buf, 0, 4);
                    modificationTime = BufferUtils.byteArrayToLong(buf, 0, 4);
                    atom.setModificationTime(modificationTime);

                    in.read(buf, 0, 4);
                    trackId = BufferUtils.byteArrayToLong(buf, 0, 4);
                    atom.setTrackId(trackId);

                    in.seek(in.getFilePointer() + 4);

                    in.read(buf, 0, 4);
                    trackDuration = BufferUtils.byteArrayToLong(buf, 0, 4);
                    atom.setDuration(trackDuration);
                }

                // Skips 8 bytes before the 2-byte layer, alternate group and volume.
                in.seek(in.getFilePointer() + 8);

                in.read(buf, 0, 2);
                atom.setLayer(BufferUtils.byteArrayToInt(buf, 0, 2));

                in.read(buf, 0, 2);
                atom.setAlternateGroup(BufferUtils.byteArrayToInt(buf, 0, 2));

                in.read(buf, 0, 2);
                atom.setVolume(BufferUtils.byteArrayToInt(buf, 0, 2));

                // Skips 2 bytes, then 36 bytes (nine 4-byte values), to reach the width and
                // height.
                in.seek(in.getFilePointer() + 2);

                in.seek(in.getFilePointer() + 36);

                in.read(buf, 0, 4);
                // Width and height are 16.16 fixed point; shifting right by 16 keeps the integer
                // part, so 0x02800000 gives 640.
                atom.setTrackWidth(BufferUtils.byteArrayToLong(buf, 0, 4) >> 16);

                in.read(buf, 0, 4);
                atom.setTrackHeight(BufferUtils.byteArrayToLong(buf, 0, 4) >> 16);
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            in.seek(pos2);
            skipBytesLong(in, thisAtom.getDataSize());
        }
        return atom;
    }

    /**
     * Parses a media atom. One child supplies timescale, duration and language, another a
     * four-character subtype, and a third is passed to parseAtomminf. Each of the first two
     * realigns from its saved payload start afterwards.
     */
    public static QTAtommdia parseAtommdia(IRandomAccessReader in, QTAtom thisAtom, QTParseContext context) throws Exception
    {
        QTAtommdia atom = null;

        try
        {
            atom = new QTAtommdia(thisAtom);
            byte[] buf = new byte[4];
            QTAtom subatom = null;
            long filePos = 0;

            long parsedBytes = 0;
            while (parsedBytes < thisAtom.getDataSize())
            {
                subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                if (subatom.isType(Base64.insert("", -32 - -22)))
                {
                    filePos = in.getFilePointer();
                    in.read(buf, 0, 1);
                    int version = buf[0] & 0xFF;
                    // Skips the three flag bytes that follow the version.
                    in.seek(in.getFilePointer() + 3);
                    long timescale = 0;
                    long duration = 0;

                    // Version 1 has two 8-byte timestamps before the timescale, other versions two
                    // 4-byte ones, and the duration width follows the same rule. Example: version
                    // 0 puts the timescale at payload offset 12 and the duration at 16; version 1
                    // puts them at 20 and 24.
                    if (version == 1)
                    {
                        in.seek(in.getFilePointer() + 16);
                    }
                    else
                    {
                        in.seek(in.getFilePointer() + 8);
                    }
                    in.read(buf, 0, 4);
                    timescale = BufferUtils.byteArrayToLong(buf, 0, 4);

                    if (version == 1)
                    {
                        byte[] bufLong = new byte[8];
                        in.read(bufLong, 0, 8);
                        duration = BufferUtils.byteArrayToLong(bufLong, 0, 8);
                    }
                    else
                    {
                        in.read(buf, 0, 4);
                        duration = BufferUtils.byteArrayToLong(buf, 0, 4);
                    }

                    atom.setTimescale(timescale);
                    atom.setDuration(duration);

                    in.read(buf, 0, 2);
                    int language = BufferUtils.byteArrayToInt(buf, 0, 2);
                    atom.setLanguage(language);

                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(Base64.insert("", 35 * 5)))
                {
                    filePos = in.getFilePointer();
                    // Skips 8 bytes after the header; the next 4 bytes are the subtype, decoded
                    // with the named charset.
                    in.seek(in.getFilePointer() + 8);
                    in.read(buf, 0, 4);
                    atom.setSubType(new String(buf, FileChunk.valueOf(-5 + 45, "")));
                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize()); // jump over this
                                                            // atom
                }
                else if (subatom.isType(Base64.insert("", 1276 / 189)))
                {
                    QTAtomminf minfAtom = parseAtomminf(in, subatom, context);
                    atom.setMinfAtom(minfAtom);
                }
                else
                {
                    skipBytesLong(in, subatom.getDataSize());
                }

                if (subatom.getSize() <= 0)
                    throw new Exception(FileChunk.valueOf(678 / 199, "") + subatom.getSize());
                parsedBytes += subatom.getSize();
            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Parses a media-information atom in two passes over the same payload, both starting at
     * filePos. The type found in the first pass is passed as mediaType to parseAtomstbl, where it
     * selects the sample-description parsing and prefixes each buffer's name.
     */
    public static QTAtomminf parseAtomminf(IRandomAccessReader in, QTAtom thisAtom, QTParseContext context) throws Exception
    {
        QTAtomminf atom = null;

        try
        {
            atom = new QTAtomminf(thisAtom);
            QTAtom subatom = null;
            // Payload start; the second pass seeks back here.
            long filePos = in.getFilePointer();

            long parsedBytes = 0;

            /*
             * Sub atoms can come in any order, so the first pass only
             * determines the media type, which the stbl parsing in the
             * second pass needs.
             */
            while (parsedBytes < thisAtom.getDataSize())
            {
                subatom = readAtomHeader(in);
                // When several of these child types appear, the last one wins, since each match
                // overwrites the previous type.
                if (subatom.isType(Base64.insert("", 1256 / 196)))
                {
                    atom.setMinfType(FileChunk.valueOf(321 / 65, ""));
                }
                else if (subatom.isType(Base64.insert("", -54 - -15)))
                {
                    atom.setMinfType(FileChunk.valueOf(114 + 25, ""));
                }
                else if (subatom.isType(Base64.insert("", 55 * 25)))
                {
                    atom.setMinfType(FileChunk.valueOf(57 * 17, ""));
                }
                else if (subatom.isType(FileChunk.valueOf(29 * 55, "")))
                {
                    atom.setMinfType(FileChunk.valueOf(20 - 19, ""));
                }
                else if (subatom.isType(Base64.insert("", 49 * 23)))
                {
                    atom.setMinfType(Base64.insert("", -23 - -48));
                }
                // Every child is skipped in the first pass, the sample table included.
                skipBytesLong(in, subatom.getDataSize());

                if (subatom.getSize() <= 0)
                    throw new Exception(FileChunk.valueOf(290 / 62, "") + subatom.getSize());
                parsedBytes += subatom.getSize();
            }

            // reset and check the stbl atom
            parsedBytes = 0; // reset
            in.seek(filePos);
            while (parsedBytes < thisAtom.getDataSize())
            {
                subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                if (subatom.isType(Base64.insert("", 38 + 102)))
                {
                    // The sample table is parsed only in this pass, once the media type is known.
                    QTAtomstbl stblAtom = parseAtomstbl(in, subatom, atom.getMinfType(), context);
                    atom.setStblAtom(stblAtom);
                }
                else
                {
                    skipBytesLong(in, subatom.getDataSize());
                }

                if (subatom.getSize() <= 0)
                    throw new Exception(FileChunk.valueOf(49 * 21, "") + subatom.getSize());
                parsedBytes += subatom.getSize();
            }

        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Parses a sample table. Each table child is read after skipping its 4-byte version/flags word
     * and sized as entry count times entry size. The size is checked against the table payload,
     * then the table is stored either in memory or as a file-backed buffer. The buffer is chosen
     * when the context provides an index file pointer and the table exceeds the context's buffer
     * size; it reads from that pointer at the table's file position, and the context's reference
     * count is incremented. Every branch realigns to its child's end.
     */
    public static QTAtomstbl parseAtomstbl(IRandomAccessReader in, QTAtom thisAtom, String mediaType, QTParseContext context) throws Exception
    {
        QTAtomstbl atom = null;

        try
        {
            atom = new QTAtomstbl(thisAtom);
            byte[] buf = new byte[4];
            byte[] bufLong = new byte[8];

            long parsedBytes = 0;
            while (parsedBytes < thisAtom.getDataSize())
            {
                QTAtom subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                if (subatom.isType(Base64.insert("", 927 / 177)))
                {
                    // Payload start of this child; the entries begin 8 bytes later, after the
                    // version/flags word and the count.
                    long filePos = in.getFilePointer();
                    in.seek(in.getFilePointer() + 4);
                    in.read(buf, 0, 4);
                    int entryCount = BufferUtils.byteArrayToInt(buf);

                    if (entryCount > 0)
                    {
                        // Two 4-byte fields per entry, so 5000 entries need 40000 bytes. A count
                        // that makes the product negative throws below.
                        int size = entryCount * 8;

                        if (size < 0 || size > thisAtom.getDataSize())
                        {
                            throw new Exception(Base64.insert("", 1024 / 214) + subatom + Base64.insert("", 339 / 68) + size + "" + thisAtom.getDataSize());
                        }

                        IRandomAccessReader ptr = context.getIndexFilePtr();
                        int cacheSize = context.getIndexBufferSize();
                        IFastIntBuffer timeToSample = null;
                        // Example: with an index pointer and a 32768-byte buffer size, a
                        // 40000-byte table is file-backed, while a 20000-byte one is read into
                        // memory.
                        if (ptr != null && size > cacheSize)
                        {
                            timeToSample = new FastIntBuffer();
                            timeToSample.setName(mediaType + Base64.insert("", 19 * 53));
                            timeToSample.setEntrySize(8);
                            timeToSample.setDataSize(4);
                            timeToSample.setBufferSize(cacheSize);
                            timeToSample.setRandomAccessReader(ptr);
                            // The start position is the current pointer, the first entry, because
                            // the count has already been read.
                            timeToSample.setRandomAccessReaderStartPos(in.getFilePointer());
                            timeToSample.setTotalSize(size);
                            timeToSample.allocateBuffer();
                            context.incIndexRefCount();
                        }
                        else
                        {
                            timeToSample = new FastIntDirect();
                            timeToSample.setName(mediaType + Base64.insert("", -29 - 8));
                            timeToSample.setEntrySize(8);
                            timeToSample.setDataSize(4);
                            byte[] data = new byte[size];
                            // get data
                            in.read(data, 0, data.length);
                            timeToSample.setData(data);
                        }

                        atom.setTimeToSample(timeToSample);
                    }

                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(Base64.insert("", 41 + 32)))
                {
                    long filePos = in.getFilePointer();
                    in.seek(in.getFilePointer() + 4);
                    in.read(buf, 0, 4);
                    int entryCount = BufferUtils.byteArrayToInt(buf);

                    // A count of 0 is replaced by the number of 4-byte entries that fit after the
                    // 8-byte version/flags word and count; a 48-byte payload gives 10.
                    if (entryCount == 0)
                    {
                        entryCount = (int) ((subatom.getDataSize() - 8) / 4);
                    }

                    if (entryCount > 0)
                    {
                        int size = entryCount * 4;
                        IRandomAccessReader ptr = context.getIndexFilePtr();
                        int cacheSize = context.getIndexBufferSize();

                        if (size < 0 || size > thisAtom.getDataSize())
                        {
                            throw new Exception(Base64.insert("", -61 - 52) + subatom + Base64.insert("", 92 + 29) + size + "" + thisAtom.getDataSize());
                        }

                        IFastLongBuffer bytes = null;
                        if (ptr != null && size > cacheSize)
                        {
                            bytes = new FastLongBuffer();
                            bytes.setName(mediaType + FileChunk.valueOf(56 + 16, ""));
                            bytes.setEntrySize(4);
                            bytes.setDataSize(4);
                            bytes.setBufferSize(cacheSize);
                            bytes.setRandomAccessReader(ptr);
                            bytes.setRandomAccessReaderStartPos(in.getFilePointer());
                            bytes.setTotalSize(size);
                            bytes.allocateBuffer();
                            // Only this file-backed buffer calls generateIndex before use.
                            bytes.generateIndex();
                            context.incIndexRefCount();
                        }
                        else
                        {
                            bytes = new FastLongDirect();
                            bytes.setName(mediaType + Base64.insert("", 710 / 192));
                            bytes.setEntrySize(4);
                            bytes.setDataSize(4);
                            byte[] data = new byte[size];
                            // get data
                            in.read(data, 0, data.length);
                            bytes.setData(data);
                        }

                        atom.setSyncSamples(bytes);
                    }

                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(FileChunk.valueOf(305 / 81, "")))
                {
                    long filePos = in.getFilePointer();

                    in.seek(in.getFilePointer() + 4);
                    in.read(buf, 0, 4);
                    int entryCount = BufferUtils.byteArrayToInt(buf);

                    if (entryCount > 0)
                    {
                        // Three 4-byte fields per entry, so 1000 entries need 12000 bytes.
                        int size = entryCount * 12;
                        IRandomAccessReader ptr = context.getIndexFilePtr();
                        int cacheSize = context.getIndexBufferSize();

                        if (size < 0 || size > thisAtom.getDataSize())
                        {
                            throw new Exception(Base64.insert("", 7 + 120) + subatom + FileChunk.valueOf(899 / 135, "") + size + "" + thisAtom.getDataSize());
                        }

                        IFastIntBuffer sampleToChunk = null;
                        if (ptr != null && size > cacheSize)
                        {
                            sampleToChunk = new FastIntBuffer();
                            sampleToChunk.setName(mediaType + FileChunk.valueOf(16 - 38, ""));
                            sampleToChunk.setEntrySize(12);
                            sampleToChunk.setDataSize(4);
                            sampleToChunk.setBufferSize(cacheSize);
                            sampleToChunk.setRandomAccessReader(ptr);
                            sampleToChunk.setRandomAccessReaderStartPos(in.getFilePointer());
                            sampleToChunk.setTotalSize(size);
                            sampleToChunk.allocateBuffer();
                            context.incIndexRefCount();
                        }
                        else
                        {
                            sampleToChunk = new FastIntDirect();
                            sampleToChunk.setName(mediaType + FileChunk.valueOf(29 - 24, ""));
                            sampleToChunk.setEntrySize(12);
                            sampleToChunk.setDataSize(4);
                            byte[] data = new byte[size];
                            // get data
                            in.read(data, 0, data.length);
                            sampleToChunk.setData(data);
                        }

                        atom.setSampleToChunk(sampleToChunk);
                    }

                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(FileChunk.valueOf(41 - -3, "")))
                {
                    long filePos = in.getFilePointer();

                    in.seek(in.getFilePointer() + 4);

                    in.read(buf, 0, 4);
                    int sampleSize = BufferUtils.byteArrayToInt(buf);

                    // A non-zero fixed size is shared by all samples, and no per-sample table is
                    // read. Only a 0 here is followed by an entry count and a table of 4-byte
                    // sizes.
                    if (sampleSize != 0)
                    {
                        atom.setSampleSize(sampleSize);
                    }
                    else
                    {
                        in.read(buf, 0, 4);
                        int entryCount = BufferUtils.byteArrayToInt(buf);

                        int size = entryCount * 4;

                        // This check runs even when the count is 0; the table itself is built only
                        // for a positive count.
                        if (size < 0 || size > thisAtom.getDataSize())
                        {
                            throw new Exception(Base64.insert("", 10 + 66) + subatom + Base64.insert("", -37 - 46) + size + "" + thisAtom.getDataSize());
                        }

                        if (entryCount > 0)
                        {
                            IRandomAccessReader ptr = context.getIndexFilePtr();
                            int cacheSize = context.getIndexBufferSize();

                            IFastIntBuffer sampleSizes = null;
                            if (ptr != null && size > cacheSize)
                            {
                                sampleSizes = new FastIntBuffer();
                                sampleSizes.setName(mediaType + Base64.insert("", 108 + 38));
                                sampleSizes.setEntrySize(4);
                                sampleSizes.setDataSize(4);
                                sampleSizes.setBufferSize(cacheSize);
                                sampleSizes.setRandomAccessReader(ptr);
                                sampleSizes.setRandomAccessReaderStartPos(in.getFilePointer());
                                sampleSizes.setTotalSize(size);
                                sampleSizes.allocateBuffer();
                                context.incIndexRefCount();
                            }
                            else
                            {
                                sampleSizes = new FastIntDirect();
                                sampleSizes.setName(mediaType + Base64.insert("", 47 * 31));
                                sampleSizes.setEntrySize(4);
                                sampleSizes.setDataSize(4);
                                byte[] data = new byte[size];
                                // get data
                                in.read(data, 0, data.length);
                                sampleSizes.setData(data);
                            }

                            atom.setSampleSizes(sampleSizes);
                        }
                    }

                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(FileChunk.valueOf(37 - -17, "")) || subatom.isType(FileChunk.valueOf(53 * 13, "")))
                {
                    long filePos = in.getFilePointer();
                    in.seek(in.getFilePointer() + 4);
                    in.read(buf, 0, 4);
                    int entryCount = BufferUtils.byteArrayToInt(buf);
                    // One of the two accepted types uses 8-byte offsets and the other 4-byte ones.
                    // The same width is used as entry and data size, so 100 entries give 800 or
                    // 400 bytes.
                    int entrySize = subatom.isType(FileChunk.valueOf(19 * 9, "")) ? 8 : 4;

                    if (entryCount > 0)
                    {
                        int size = entryCount * entrySize;
                        IRandomAccessReader ptr = context.getIndexFilePtr();
                        int cacheSize = context.getIndexBufferSize();

                        if (size < 0 || size > thisAtom.getDataSize())
                        {
                            throw new Exception(FileChunk.valueOf(335 / 99, "") + subatom + FileChunk.valueOf(30 - 50, "") + size + "" + thisAtom.getDataSize());
                        }

                        IFastLongBuffer chunkOffsets = null;
                        if (ptr != null && size > cacheSize)
                        {
                            chunkOffsets = new FastLongBuffer();
                            chunkOffsets.setName(mediaType + FileChunk.valueOf(214 / 40, ""));
                            chunkOffsets.setEntrySize(entrySize);
                            chunkOffsets.setDataSize(entrySize);
                            chunkOffsets.setBufferSize(cacheSize);
                            chunkOffsets.setRandomAccessReader(ptr);
                            chunkOffsets.setRandomAccessReaderStartPos(in.getFilePointer());
                            chunkOffsets.setTotalSize(size);
                            chunkOffsets.allocateBuffer();
                            context.incIndexRefCount();
                        }
                        else
                        {
                            chunkOffsets = new FastLongDirect();
                            chunkOffsets.setName(mediaType + FileChunk.valueOf(35 * 31, ""));
                            chunkOffsets.setEntrySize(entrySize);
                            chunkOffsets.setDataSize(entrySize);
                            byte[] data = new byte[size];
                            // get data
                            in.read(data, 0, data.length);
                            chunkOffsets.setData(data);
                        }

                        atom.setChunkOffsets(chunkOffsets);
                    }

                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(FileChunk.valueOf(626 / 195, "")))
                {
                    // Sample-description child. Each entry is walked with pos2count counting the
                    // bytes consumed from the entry start, header included. After each entry the
                    // pointer is set to the entry's end from filePos2.
                    long filePos = in.getFilePointer();
                    in.seek(in.getFilePointer() + 4);
                    in.read(buf, 0, 4);
                    int entryCount = BufferUtils.byteArrayToInt(buf);

                    for (int index = 0; index < entryCount; index++)
                    {
                        // bytes read from this entry so far
                        int pos2count = 0;

                        // get size
                        in.read(buf, 0, 4);
                        pos2count += 4;
                        long fsize = BufferUtils.byteArrayToInt(buf);

                        // get type
                        in.read(buf, 0, 4);
                        pos2count += 4;
                        String dataType = new String(buf, Base64.insert("", 709 / 136));
                        // Every entry's type is recorded, whatever kind of entry it is.
                        atom.addDataType(dataType);
                        // Position after the entry's 8-byte header, so the entry ends at filePos2
                        // + fsize - 8.
                        long filePos2 = in.getFilePointer();
                        AVCCData avcc = null;
                        ESDSData esds = null;
                        // For this entry type a fixed-layout text description is read field by
                        // field. This check is separate from the media-type checks below, so both
                        // can apply to one entry.
                        if (dataType.equals(Base64.insert("", 71 + 34)))
                        {
                            QTTX3GData tx3g = new QTTX3GData();

                            in.read(buf, 0, 4);
                            pos2count += 4;
                            tx3g.reserved1 = BufferUtils.byteArrayToInt(buf, 0, 4);

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            tx3g.reserved2 = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            tx3g.dataRefIndex = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 4);
                            pos2count += 4;
                            tx3g.displayFlags = BufferUtils.byteArrayToInt(buf, 0, 4);

                            in.read(buf, 0, 1);
                            pos2count++;
                            tx3g.justificationHoriz = BufferUtils.byteArrayToInt(buf, 0, 1);

                            in.read(buf, 0, 1);
                            pos2count++;
                            tx3g.justificationVert = BufferUtils.byteArrayToInt(buf, 0, 1);

                            in.read(buf, 0, 4);
                            pos2count += 4;
                            tx3g.backgroundColor = BufferUtils.byteArrayToLong(buf, 0, 4);

                            // The text box is read as 2-byte values, as many as the array created
                            // by QTTX3GData holds.
                            for (int index3 = 0; index3 < tx3g.textBox.length; index3++)
                            {
                                in.read(buf, 0, 2);
                                pos2count += 2;
                                tx3g.textBox[index3] = BufferUtils.byteArrayToInt(buf, 0, 2);
                            }

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            tx3g.startChar = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            tx3g.endChar = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            tx3g.fontId = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 1);
                            pos2count++;
                            tx3g.faceStyleFlags = BufferUtils.byteArrayToInt(buf, 0, 1);

                            in.read(buf, 0, 1);
                            pos2count++;
                            tx3g.fontSize = BufferUtils.byteArrayToInt(buf, 0, 1);

                            in.read(buf, 0, 4);
                            pos2count += 4;
                            tx3g.textColor = BufferUtils.byteArrayToLong(buf, 0, 4);

                            // A font table is read only when at least 8 bytes remain in the entry,
                            // enough for its size and type.
                            if ((fsize - pos2count) >= 8)
                            {
                                in.read(buf, 0, 4);
                                pos2count += 4;
                                int fontTableSize = BufferUtils.byteArrayToInt(buf);

                                in.read(buf, 0, 4);
                                pos2count += 4;
                                String fontTableType = new String(buf, Base64.insert("", -19 - -43));

                                in.read(buf, 0, 2);
                                pos2count += 2;
                                int numFonts = BufferUtils.byteArrayToInt(buf, 0, 2);

                                for (int index2 = 0; index2 < numFonts; index2++)
                                {
                                    // A failure reading one font is logged with the client id, and
                                    // the loop moves on to the next font.
                                    try
                                    {
                                        QTTX3GFont font = new QTTX3GFont();

                                        in.read(buf, 0, 2);
                                        pos2count += 2;
                                        font.fontId = BufferUtils.byteArrayToInt(buf, 0, 2);

                                        in.read(buf, 0, 1);
                                        pos2count++;
                                        int fontNameLen = BufferUtils.byteArrayToInt(buf, 0, 1);

                                        byte[] fontName = new byte[fontNameLen];
                                        in.read(fontName, 0, fontNameLen);
                                        font.fontName = new String(fontName, FileChunk.valueOf(489 / 150, ""));

                                        // Fonts are keyed by id, so a repeated id replaces the
                                        // earlier entry.
                                        tx3g.fonts.put(new Integer(font.fontId), font);
                                    }
                                    catch (Exception e)
                                    {
                                        WMSLoggerFactory.getLogger(QTUtils.class).error(Base64.insert("", 37 * 9) + context.getClientId() + FileChunk.valueOf(113 / 33, "") + e.toString());
                                    }
                                }
                            }
                            atom.setTX3GData(tx3g);
                        }

                        // For this media type, fixed fields come first: 24 skipped bytes, width,
                        // height, two 16.16 resolutions (integer part kept), 4 skipped bytes and a
                        // 2-byte frame count, then 36 more skipped bytes. pos2count then stands at
                        // 86, so child boxes are read only when the entry size exceeds 86 by at
                        // least 8.
                        if (mediaType.equals(Base64.insert("", 93 + 79)))
                        {
                            in.seek(in.getFilePointer() + 24);
                            pos2count += 24;

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            int frameWidth = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            int frameHeight = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 4);
                            pos2count += 4;
                            int horizontalResolution = BufferUtils.byteArrayToInt(buf, 0, 4);
                            horizontalResolution = horizontalResolution >> 16;

                            in.read(buf, 0, 4);
                            pos2count += 4;
                            int verticalResolution = BufferUtils.byteArrayToInt(buf, 0, 4);
                            verticalResolution = verticalResolution >> 16;

                            in.seek(in.getFilePointer() + 4);
                            pos2count += 4;

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            int framesPerSample = BufferUtils.byteArrayToInt(buf, 0, 2);

                            atom.setFrameWidth(frameWidth);
                            atom.setFrameHeight(frameHeight);
                            // The display size starts equal to the frame size. It is replaced only
                            // when the decoded codec configuration gives a positive width and
                            // height.
                            atom.setDisplayWidth(frameWidth);
                            atom.setDisplayHeight(frameHeight);
                            atom.setHorizontalResolution(horizontalResolution);
                            atom.setVerticalResolution(verticalResolution);
                            atom.setFramesPerSample(framesPerSample);

                            in.seek(in.getFilePointer() + 32);
                            pos2count += 32;

                            in.seek(in.getFilePointer() + 4);
                            pos2count += 4;
                            int count2 = 0;
                            // Each child is read as a raw 4-byte size and type. After handling,
                            // the pointer is set to the child's end from pos2, so a child parser
                            // that reads more or less does not disturb the next child.
                            while ((fsize - pos2count) >= 8)
                            {
                                in.read(buf, 0, 4);
                                pos2count += 4;
                                int fsize2 = BufferUtils.byteArrayToInt(buf);

                                in.read(buf, 0, 4);
                                pos2count += 4;
                                String type2 = new String(buf, FileChunk.valueOf(1133 / 184, ""));

                                long pos2 = in.getFilePointer();

                                count2++;
                                // Logged once, when the hundredth child is reached; parsing
                                // continues.
                                if (count2 == 100)
                                {
                                    WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", -15 - 25) + in.getPath() + FileChunk.valueOf(24 + 86, "") + type2 + "" + count2 + FileChunk.valueOf(88 + 91, "") + mediaType);
                                }

                                if (type2.equals(FileChunk.valueOf(122 / 37, "")))
                                {
                                    long pos3 = in.getFilePointer();
                                    if (fsize2 < 0 || fsize2 > thisAtom.getDataSize())
                                    {
                                        throw new Exception(FileChunk.valueOf(49 * 55, "") + type2 + Base64.insert("", 803 / 228) + fsize2 + "" + thisAtom.getDataSize());
                                    }

                                    // The whole child payload is kept as bytes. The pointer then
                                    // returns to payload offset 1 to read the next three single
                                    // bytes as profile, profile compatibility and level.
                                    byte[] avccBytes = new byte[fsize2 - 8];
                                    in.read(avccBytes, 0, avccBytes.length);

                                    in.seek(pos3 + 1);

                                    in.read(buf, 0, 1);
                                    int avcProfile = BufferUtils.byteArrayToInt(buf, 0, 1);

                                    in.read(buf, 0, 1);
                                    int avcProfileCompat = BufferUtils.byteArrayToInt(buf, 0, 1);

                                    in.read(buf, 0, 1);
                                    int avcLevel = BufferUtils.byteArrayToInt(buf, 0, 1);

                                    avcc = new AVCCData();
                                    avcc.setAvccBytes(avccBytes);
                                    avcc.setAvcLevel(avcLevel);
                                    avcc.setAvcProfile(avcProfile);
                                    avcc.setAvcProfileCompat(avcProfileCompat);

                                    // Decode failures are ignored, leaving the frame size and any
                                    // earlier frame rate in place.
                                    try
                                    {
                                        if (avccBytes != null)
                                        {
                                            H264CodecConfigInfo info = H264Utils.decodeAVCC(avccBytes, 0);
                                            if (info != null)
                                            {
                                                if (info.frameRate > 0.0)
                                                    atom.setFrameRate(info.frameRate);

                                                if (info.displayWidth > 0 && info.displayHeight > 0)
                                                {
                                                    atom.setDisplayWidth(info.displayWidth);
                                                    atom.setDisplayHeight(info.displayHeight);
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                                else if (type2.equals(FileChunk.valueOf(47 * 57, "")))
                                {
                                    // The child is wrapped in a QTAtom positioned at its header
                                    // (current pointer minus 8) with an 8-byte header, so
                                    // parseAtomsinf sees an ordinary atom.
                                    QTAtomsinf sinf = parseAtomsinf(in, new QTAtom(type2, in.getFilePointer() - 8, fsize2, 8), mediaType, context);
                                    atom.setSinfAtom(sinf);
                                }
                                // skip unknown
                                in.seek(pos2 + fsize2 - 8);
                                pos2count += (fsize2 - 8);
                                // A child size of 8 or less cannot advance the pointer, so the
                                // loop logs and stops instead of rereading the same bytes.
                                if ((fsize2 - 8) <= 0)
                                {
                                    WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", -24 - 50) + in.getPath() + Base64.insert("", 117 + 109) + mediaType + "" + type2);
                                    break;
                                }
                            }
                        }
                        else if (mediaType.equals(FileChunk.valueOf(27 * 7, "")))
                        {
                            // Audio-style entry: 8 skipped bytes, a 2-byte version, 6 skipped
                            // bytes, channels, sample size, compression id, packet size and a
                            // 4-byte sample rate bring pos2count to 36. Version 1 adds 16 bytes
                            // (to 52). Version 2 reads a 64-bit double and a 4-byte channel count
                            // that replaces the earlier one, then skips the rest of a 36-byte
                            // extension (to 72).
                            in.seek(in.getFilePointer() + 8);
                            pos2count += 8;

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            int version = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.seek(in.getFilePointer() + 6);
                            pos2count += 6;

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            int numChannels = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            int sampleSize = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            int compressionID = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 2);
                            pos2count += 2;
                            int packetSize = BufferUtils.byteArrayToInt(buf, 0, 2);

                            in.read(buf, 0, 4);
                            pos2count += 4;
                            // Stored as read, without shifting out a fractional part.
                            int sampleRate = BufferUtils.byteArrayToInt(buf, 0, 4);

                            if (version == 1)
                            {
                                in.seek(in.getFilePointer() + 16);
                                pos2count += 16;
                            }
                            else if (version == 2)
                            {
                                int parsedSize = 0;
                                in.seek(in.getFilePointer() + 4);
                                parsedSize += 4;
                                pos2count += 4;

                                in.read(bufLong, 0, 8);
                                parsedSize += 8;
                                pos2count += 8;
                                double sampleRate2 = Double.longBitsToDouble(BufferUtils.byteArrayToLong(bufLong, 0, 8));

                                in.read(buf, 0, 4);
                                parsedSize += 4;
                                pos2count += 4;
                                // for version 2 this value overrides the version 0/1 channel count
                                int numChannels2 = BufferUtils.byteArrayToInt(buf, 0, 4);
                                numChannels = numChannels2;
                                // 36 - parsedSize skips the remainder of the 36-byte version 2
                                // extension; parsedSize is 16 here, so 20 bytes are skipped.
                                in.seek(in.getFilePointer() + 36 - parsedSize);
                                pos2count += 36 - parsedSize;
                            }

                            atom.setAudioChannels(numChannels);
                            atom.setSampleRate(sampleRate);

                            int count2 = 0;
                            while ((fsize - pos2count) >= 8)
                            {
                                in.read(buf, 0, 4);
                                pos2count += 4;
                                int fsize2 = BufferUtils.byteArrayToInt(buf);

                                in.read(buf, 0, 4);
                                pos2count += 4;
                                String type2 = new String(buf, Base64.insert("", 58 + 117));

                                long pos2 = in.getFilePointer();
                                count2++;
                                if (count2 == 100)
                                {
                                    WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.valueOf(127 - 103, "") + in.getPath() + FileChunk.valueOf(5 - 23, "") + type2 + "" + count2 + FileChunk.valueOf(1298 / 210, "") + mediaType);
                                }

                                if (type2.equals(FileChunk.valueOf(41 * 55, "")))
                                {
                                    esds = MP4Utils.parseESDS(in);
                                }
                                else if (type2.equals(FileChunk.valueOf(-51 - 12, "")))
                                {
                                    // This child's payload is scanned for nested boxes. One nested
                                    // type is passed to MP4Utils.parseESDS, and each nested box is
                                    // skipped to its end from pos3; a nested size of 8 or less
                                    // ends the scan.
                                    int boxReadCount = 0;
                                    while ((fsize2 - boxReadCount) >= 8)
                                    {
                                        in.read(buf, 0, 4);
                                        boxReadCount += 4;
                                        int fsize3 = BufferUtils.byteArrayToInt(buf);

                                        in.read(buf, 0, 4);
                                        boxReadCount += 4;
                                        String type3 = new String(buf, FileChunk.valueOf(70 + 99, ""));

                                        long pos3 = in.getFilePointer();

                                        if (type3.equals(Base64.insert("", 59 * 25)))
                                        {
                                            esds = MP4Utils.parseESDS(in);
                                        }
                                        // skip data
                                        in.seek(pos3 + fsize3 - 8);
                                        boxReadCount += (fsize3 - 8);
                                        if ((fsize3 - 8) <= 0)
                                            break;
                                    }
                                }
                                else if (type2.equals(Base64.insert("", -29 - -5)))
                                {
                                    // Wrapped like the other branch: a QTAtom at the child's
                                    // header position with an 8-byte header.
                                    QTAtomsinf sinf = parseAtomsinf(in, new QTAtom(type2, in.getFilePointer() - 8, fsize2, 8), mediaType, context);
                                    atom.setSinfAtom(sinf);
                                }
                                // skip data
                                in.seek(pos2 + fsize2 - 8);
                                pos2count += (fsize2 - 8);
                                if ((fsize2 - 8) <= 0)
                                {
                                    WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", 15 * 61) + in.getPath() + Base64.insert("", 58 + 8) + mediaType + "" + type2);
                                    break;
                                }
                            }
                        }
                        // AVCC data is added for one media type and ESDS data for another, even
                        // when null because no matching child was found. Each entry of that type
                        // therefore contributes one item, in entry order.
                        if (mediaType.equals(FileChunk.valueOf(1610 / 246, "")))
                            atom.addAVCCData(avcc);
                        if (mediaType.equals(Base64.insert("", 64 + 70)))
                            atom.addESDSData(esds);

                        // Moves to the end of this entry however much was read. An entry size of 8
                        // or less logs and stops the entry loop.
                        in.seek(filePos2 + fsize - 8);
                        if ((fsize - 8) <= 0)
                        {
                            WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.insert("", 699 / 154) + in.getPath() + Base64.insert("", 122 + 38));
                            break;
                        }

                    }

                    // Realigns to the end of the whole description child after all entries.
                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else if (subatom.isType(Base64.insert("", -44 - 5)))
                {
                    // Composition offsets: the whole payload after the version/flags word and the
                    // count (data size - 8 bytes) is read into memory as 8-byte entries of two
                    // 4-byte fields. This table is never file-backed. Example: an 808-byte payload
                    // gives 800 bytes, or 100 entries.
                    long filePos = in.getFilePointer();
                    int fsize = (int) subatom.getDataSize() - 8;
                    if (fsize < 0 || fsize > thisAtom.getDataSize())
                    {
                        throw new Exception(Base64.insert("", 47 - -62) + subatom + FileChunk.valueOf(1023 / 179, "") + fsize + "" + thisAtom.getDataSize());
                    }
                    byte[] data = new byte[fsize];
                    // get data
                    in.seek(filePos + 8);
                    in.read(data, 0, data.length);
                    IFastIntBuffer compositeOffsets = new FastIntDirect();
                    compositeOffsets.setData(data);
                    compositeOffsets.setEntrySize(8);
                    compositeOffsets.setDataSize(4);
                    atom.setCttsValues(compositeOffsets);

                    in.seek(filePos);
                    skipBytesLong(in, subatom.getDataSize());
                }
                else
                {
                    skipBytesLong(in, subatom.getDataSize());
                }

                // A zero or negative child size throws before parsedBytes could stall.
                if (subatom.getSize() <= 0)
                    throw new Exception(FileChunk.valueOf(15 + 44, "") + subatom.getSize());
                parsedBytes += subatom.getSize();

            }
        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

    /**
     * Parses a protection-information atom into one PlayReadyTrackInfo. It collects a short
     * data-type string and, from a nested box whose 16-byte identifier matches UUID_TRACKBOX, an
     * algorithm ID, IV size and key ID. The track info is set on the atom only if at least one of
     * these was found. parseAtomstbl calls it with a QTAtom built from a sample-description child.
     */
    public static QTAtomsinf parseAtomsinf(IRandomAccessReader in, QTAtom thisAtom, String mediaType, QTParseContext context) throws Exception
    {
        QTAtomsinf atom = null;

        try
        {
            atom = new QTAtomsinf(thisAtom);
            QTAtom subatom = null;

            long filePos = in.getFilePointer();

            long parsedBytes = 0;
            byte[] buf = new byte[4];
            PlayReadyTrackInfo trackInfo = null;
            while (parsedBytes < thisAtom.getDataSize())
            {
                // Position before this child's header; the realignment below skips the full size,
                // header included, from here.
                filePos = in.getFilePointer();
                subatom = readAtomHeader(in);
                if (subatom == null)
                    break;
                // Here the size is checked before any handling of the child.
                if (subatom.getSize() <= 0)
                    throw new Exception(Base64.insert("", -25 - -46) + subatom.getSize());

                if (subatom.isType(FileChunk.valueOf(98 + 101, "")))
                {
                    // Payloads of at most 4 bytes fit buf and are read as a string in the platform
                    // default charset; larger ones are ignored.
                    if (subatom.getDataSize() <= 4)
                    {
                        in.read(buf, 0, (int) subatom.getDataSize());
                        String dataType = null;
                        try
                        {
                            dataType = new String(buf, 0, (int) subatom.getDataSize());
                        }
                        catch (Exception e)
                        {
                        }
                        if (dataType != null)
                        {
                            if (trackInfo == null)
                                trackInfo = new PlayReadyTrackInfo();
                            trackInfo.setDataType(dataType);
                        }
                    }
                }
                else if (!subatom.isType(Base64.insert("", 51 * 55)) && subatom.isType(FileChunk.valueOf(122 + 83, "")))
                {
                    QTAtom subatom2 = readAtomHeader(in);
                    if (subatom2 == null)
                        break;
                    if (subatom2.isType(FileChunk.valueOf(33 * 35, "")))
                    {
                        // -------- FullBox --------
                        byte[] uuid = new byte[16];
                        in.read(uuid, 0, uuid.length);
                        in.read(buf, 0, buf.length);
                        // ---------------

                        if (Arrays.equals(UUID_TRACKBOX, uuid))
                        {
                            // AlgorithmID (3 bytes)
                            in.read(buf, 0, buf.length - 1);
                            // The algorithm ID occupies three bytes, read by passing buf.length -
                            // 1.
                            int AlgorithmID = BufferUtils.byteArrayToInt(buf, 0, buf.length - 1);
                            // ivSize
                            in.read(buf, 0, 1);
                            int ivSize = BufferUtils.byteArrayToInt(buf, 0, 1);
                            // keyID
                            byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
                            in.read(keyID, 0, keyID.length);

                            if (trackInfo == null)
                                trackInfo = new PlayReadyTrackInfo();

                            trackInfo.setAlgorithmID(AlgorithmID);
                            trackInfo.setIvSize(ivSize);
                            trackInfo.setKeyID(keyID);
                        }

                    }
                }

                parsedBytes += subatom.getSize();
                // Seeking to the child's header and skipping its full size lands at the next
                // sibling whatever the branches read.
                in.seek(filePos);
                skipBytesLong(in, subatom.getSize());

            }

            // Left unset when no data-type string or matching identifier was found.
            if (trackInfo != null)
                atom.setPlayReadyTrackInfo(trackInfo);

        }
        catch (Exception e)
        {
            throw e;
        }

        return atom;
    }

}
