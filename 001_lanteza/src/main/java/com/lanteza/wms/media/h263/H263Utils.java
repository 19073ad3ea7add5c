package com.lanteza.wms.media.h263;

import com.lanteza.util.BitReaderFast;

/**
 * H.263 picture headers (ITU-T H.263 5.1).
 */
public class H263Utils
{
	// sizes of the source formats 1 to 5 (sub-QCIF, QCIF, CIF, 4CIF, 16CIF)
	private static final int[][] SOURCE_FORMAT_SIZES = {{0,0}, {128,96}, {176,144}, {352,288}, {704,576}, {1408,1152}};

	/**
	 * Decodes the picture header at offset; null when the bytes don't start with a picture start code.
	 */
	public static H263Frame decodeH263Header(byte[] data, int offset, int len)
	{
		if (data == null || len < 5)
			return null;
		BitReaderFast br = new BitReaderFast(data, offset, len);
		if (br.getInt(22) != 0x20) // picture start code 0000 0000 0000 0000 1000 00
			return null;
		H263Frame frame = new H263Frame();
		frame.temporalReference = br.getInt(8);
		if (br.getInt(1) != 1 || br.getInt(1) != 0)
			return null;
		br.skip(3); // split screen, document camera, freeze picture release
		frame.sourceFormat = br.getInt(3);
		if (frame.sourceFormat == 7) // extended PTYPE (PLUSPTYPE)
		{
			int ufep = br.getInt(3);
			if (ufep == 1)
			{
				int format = br.getInt(3);
				if (format > 0 && format < SOURCE_FORMAT_SIZES.length)
				{
					frame.width = SOURCE_FORMAT_SIZES[format][0];
					frame.height = SOURCE_FORMAT_SIZES[format][1];
				}
				br.skip(15); // rest of OPPTYPE
			}
			frame.pictureCodingType = br.getInt(3);
			switch(frame.pictureCodingType)
			{
			case 0: // I
			case 4: // EI
				frame.frameType = 1;
				break;
			case 3: // B
				frame.frameType = 3;
				break;
			default:
				frame.frameType = 2;
			}
		}
		else
		{
			if (frame.sourceFormat > 0 && frame.sourceFormat < SOURCE_FORMAT_SIZES.length)
			{
				frame.width = SOURCE_FORMAT_SIZES[frame.sourceFormat][0];
				frame.height = SOURCE_FORMAT_SIZES[frame.sourceFormat][1];
			}
			frame.pictureCodingType = br.getInt(1);
			frame.frameType = frame.pictureCodingType == 0 ? 1 : 2;
		}
		return frame;
	}
}
