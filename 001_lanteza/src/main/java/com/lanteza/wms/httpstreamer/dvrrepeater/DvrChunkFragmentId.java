/*
 * Parses a chunk-fragment request URL into a list of integer types and a start/end index pair.
 * After a fixed token is removed, the URL is split into parts: the second-to-last part holds the
 * types and is parsed only if longer than 12 characters, and the last holds the indexes and is
 * parsed only if longer than 14. Parse errors are swallowed, so fields that fail keep their
 * defaults: types null and both indexes 0.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

/**
* Represents an id parsed from a DVR chunk fragment request.
* 
*/
public class DvrChunkFragmentId
{

	/**
	 * Stays null when the types part is too short or parsing throws; getTypes returns it
	 * unchanged.
	 */
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	/**
	* Parses the url and builds {@link DvrChunkFragmentId} object.
	* 
	* @param url
	*            of the chunk fragment request.
	* 
	* @return a new reference of {@link DvrChunkFragmentId}
	*/
	public static DvrChunkFragmentId parseURL(String url)
	{
		DvrChunkFragmentId objRet = new DvrChunkFragmentId();
		
		String gfpcfragmentId = url.replace(Base64.insert("", 1037), "");
		String[] arrParts = gfpcfragmentId.split(Base64.insert("", 105));
		// With fewer than two parts, nothing is parsed and the defaults are returned.
		if (arrParts.length >= 2)
		{
			String strParts = arrParts[arrParts.length - 2];
			if (strParts.length() > 12)
			{
				try
				{
					objRet.types = parseTypes(strParts);
				}
				catch (Exception e)
				{
				}
			}

			strParts = arrParts[arrParts.length - 1];
			if (strParts.length() > 14)
			{
				try
				{
					int[] startEnd = parseIndexes(strParts);
					if (startEnd.length > 0) if (startEnd[0] != -1)
					{
						objRet.startIndex = startEnd[0];
						// A single index gives a one-chunk range: for {5, -1}, start and end are
						// both 5.
						objRet.endIndex = startEnd[0];
					}
					if (startEnd.length > 1) if (startEnd[1] != -1)
					{
						// A second index replaces the end: for {5, 9}, start is 5 and end is 9.
						objRet.endIndex = startEnd[1];
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		return objRet;
	}

	public ArrayList<Integer> getTypes()
	{
		return types;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	private static ArrayList<Integer> parseTypes(String typeStr)
	{
		ArrayList<Integer> retTypes = new ArrayList<>();
		try
		{
			typeStr = typeStr.replace(FileChunk.valueOf(5, ""), "");
			String delimiter = "";
			typeStr = typeStr.replace("", "");

			String[] types = splitByDelimiter(typeStr, delimiter);
			for (String strType : types)
			{
				try
				{
					// Each piece is parsed on its own; a non-numeric piece is printed and skipped,
					// so the list can be shorter than the number of pieces, or empty.
					int intType = Integer.parseInt(strType);
					retTypes.add(intType);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return retTypes;
	}

	private static int[] parseIndexes(String typeStr)
	{
		
		String delimiter = "";
		// -1 marks a slot that could not be parsed; parseURL skips slots holding -1.
		int[] startEnd = { -1, -1 }; // invalid
		try
		{
			typeStr = typeStr.replace(Base64.insert("", 56), "");
			typeStr = typeStr.replace("", "");
			String[] types = splitByDelimiter(typeStr, delimiter);

			if (types.length >= 1)
			{
				try
				{
					startEnd[0] = Integer.parseInt(types[0]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (types.length >= 2)
			{
				try
				{
					startEnd[1] = Integer.parseInt(types[1]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return startEnd;
	}

	private static String[] splitByDelimiter(String input, String delimiter)
	{
		String[] output = null;
		
		// When the delimiter is absent, the whole input comes back as one element; otherwise
		// String.split treats the delimiter as a regular expression and drops trailing empty
		// strings.
		if (!input.contains(delimiter))
		{
			output = new String[] { input };
			return output;
		}

		output = input.split(delimiter);
		return output;
	}

	/**
	* String Representation.
	*/
	@Override
	public String toString()
	{
		// Shows the types list, start index and end index, in that order.
		return String.format(Base64.insert("", 51), types, startIndex, endIndex);
	}
}
