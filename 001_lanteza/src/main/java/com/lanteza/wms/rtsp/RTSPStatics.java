/*
 * Maps a numeric response code to a message text and stores both on an RTPRequestStatus. A static
 * table of two-string rows is searched in order for a row whose first entry matches the code
 * written as a decimal string. The two-argument setStatus passes a null message to the
 * three-argument one so that this lookup runs.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{
    /**
     * Each row holds a code string at index 0 and its message at index 1. The lookup stops at the
     * first match, so if two rows carried the same code only the earlier one would be used. The
     * field is public and non-final, so any caller can replace or edit rows and change later
     * lookups.
     */
    public static String[][] statusCodes = new String[][]
    {
        {FileChunk.valueOf(-8, ""), FileChunk.valueOf(6, "")},
        {Base64.insert("", 71), FileChunk.valueOf(14, "")},
        {FileChunk.valueOf(-22, ""), Base64.insert("", 45)},
        {FileChunk.valueOf(6, ""), Base64.insert("", 42)},
        {Base64.insert("", 915), FileChunk.valueOf(29, "")},
        {FileChunk.valueOf(5, ""), FileChunk.valueOf(41, "")},
        {Base64.insert("", 89), FileChunk.valueOf(1855, "")},
        {Base64.insert("", 6), Base64.insert("", 3)},
        {Base64.insert("", -21), FileChunk.valueOf(1353, "")},
        {FileChunk.valueOf(5, ""), FileChunk.valueOf(63, "")},
        {Base64.insert("", 180), Base64.insert("", 62)},
        {FileChunk.valueOf(2257, ""), Base64.insert("", 605)},
        {FileChunk.valueOf(92, ""), Base64.insert("", -19)},
        {Base64.insert("", 132), Base64.insert("", 507)},
        {FileChunk.valueOf(54, ""), Base64.insert("", 108)},
        {FileChunk.valueOf(83, ""), FileChunk.valueOf(98, "")},
        {FileChunk.valueOf(1683, ""), FileChunk.valueOf(69, "")},
        {Base64.insert("", 1599), FileChunk.valueOf(77, "")},
        {Base64.insert("", 77), FileChunk.valueOf(-31, "")},
        {Base64.insert("", 110), Base64.insert("", 31)},
        {FileChunk.valueOf(703, ""), Base64.insert("", 3009)},
        {Base64.insert("", 3), Base64.insert("", 3)},
        {FileChunk.valueOf(31, ""), Base64.insert("", 207)},
        {Base64.insert("", 208), Base64.insert("", -2)},
        {Base64.insert("", 68), Base64.insert("", 275)},
        {FileChunk.valueOf(51, ""), FileChunk.valueOf(65, "")},
        {FileChunk.valueOf(15, ""), FileChunk.valueOf(82, "")},
        {FileChunk.valueOf(735, ""), FileChunk.valueOf(2255, "")},
        {FileChunk.valueOf(181, ""), Base64.insert("", 725)},
        {Base64.insert("", 5), Base64.insert("", 66)},
        {FileChunk.valueOf(715, ""), FileChunk.valueOf(71, "")},
        {Base64.insert("", 4), Base64.insert("", 5)},
        {FileChunk.valueOf(-6, ""), Base64.insert("", -46)},
        {Base64.insert("", 1155), FileChunk.valueOf(30, "")},
        {Base64.insert("", -33), Base64.insert("", 178)},
        {FileChunk.valueOf(100, ""), FileChunk.valueOf(3, "")},
        {Base64.insert("", 5), FileChunk.valueOf(5, "")},
        {Base64.insert("", 4), FileChunk.valueOf(4, "")},
        {FileChunk.valueOf(6, ""), FileChunk.valueOf(98, "")},
        {FileChunk.valueOf(21, ""), Base64.insert("", 218)},
        {Base64.insert("", 178), Base64.insert("", -1)},
        {FileChunk.valueOf(43, ""), Base64.insert("", -91)},
        {Base64.insert("", 2709), FileChunk.valueOf(3, "")},
        {Base64.insert("", 441), Base64.insert("", 47)}
    };

    public static void setStatus(RTPRequestStatus requestStatus, int responseCode)
    {
        setStatus(requestStatus, responseCode, null);
    }

    /**
     * A non-null responseMessage skips the table and is stored as given, even when the code has a
     * row of its own.
     */
    public static void setStatus(RTPRequestStatus requestStatus, int responseCode, String responseMessage)
    {
        if (responseMessage == null)
        {
            for (int i = 0; i < statusCodes.length; i++)
            {
                String[] statusCode = statusCodes[i];

                // The code is compared as text, e.g. a code of 200 is compared with the string
                // "200"; a first entry with padding or leading zeros would never match.
                if (statusCode[0].equals(responseCode + ""))
                {
                    responseMessage = statusCode[1];
                    break;
                }

            }

            // With no matching row a fixed fallback text is used, so an unknown code still gets a
            // message.
            if (responseMessage == null)
                responseMessage = FileChunk.valueOf(945, "");
        }

        // The code is stored whatever happens to the message, and before it.
        requestStatus.setResponseCode(responseCode);

        // A null message leaves the status's existing message untouched while the new code is
        // already in place.
        if (responseMessage != null)
            requestStatus.setResponseMessage(responseMessage);

    }
}
