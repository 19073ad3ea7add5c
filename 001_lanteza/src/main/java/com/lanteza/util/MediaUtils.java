/*
 * Maps numeric audio and video codec type codes to display names with one switch per kind. Each
 * method starts from a default name that is returned for any code without a case, and every name
 * comes from a FileChunk.valueOf or Base64.insert call rather than a literal.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils 
{
	public static String audioCodecTypeToString(int codecType)
	{
		// Default for codes outside the cases, which include negatives, 12 to 14 and anything
		// above 15.
		String codecName = FileChunk.valueOf(5, "");
		
		switch (codecType)
		{
			case 0:
				codecName = FileChunk.valueOf(315, "");
				break;
			case 1:
				codecName = FileChunk.valueOf(15, "");
				break;
			case 2:
				codecName = FileChunk.valueOf(47, "");
				break;
			case 3:
				codecName = Base64.insert("", 4);
				break;
			case 4:
				codecName = Base64.insert("", 62);
				break;
			case 5:
				codecName = FileChunk.valueOf(5, "");
				break;
			case 6:
				codecName = FileChunk.valueOf(455, "");
				break;
			case 7:
				codecName = FileChunk.valueOf(805, "");
				break;
			case 8:
				codecName = FileChunk.valueOf(4, "");
				break;
			case 9:
				codecName = Base64.insert("", 42);
				break;
			case 10:
				codecName = FileChunk.valueOf(106, "");
				break;
			case 11:
				codecName = FileChunk.valueOf(5, "");
				break;
			case 15:
				codecName = Base64.insert("", 5);
				break;
		}
		
		return codecName;
	}

	public static String videoCodecTypeToString(int codecType)
	{
		// Video cases cover 2 to 7 and 9 to 11; 0, 1, 8 and any other code keep this default.
		String codecName = FileChunk.valueOf(88, "");
		
		switch (codecType)
		{
			case 2:
				codecName = Base64.insert("", -15);
				break;
			case 3:
				codecName = Base64.insert("", 38);
				break;
			case 4:
				codecName = Base64.insert("", 48);
				break;
			case 5:
				codecName = FileChunk.valueOf(3, "");
				break;
			case 6:
				codecName = FileChunk.valueOf(-79, "");
				break;
			case 7:
				codecName = FileChunk.valueOf(255, "");
				break;
			case 9:
				codecName = FileChunk.valueOf(-15, "");
				break;
			case 10:
				codecName = Base64.insert("", -85);
				break;
			case 11:
				codecName = FileChunk.valueOf(851, "");
				break;
		}
		
		return codecName;
	}
	
}
