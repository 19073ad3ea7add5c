/*
 * Handles a client's connect request on a virtual host and queues the replies for that client.
 * connect reads the properties object in the request parameters into the client and splits the
 * connection URI into an application name, an instance name and a query string. Under the host's
 * application write lock it looks up the application and instance and asks the instance's
 * connection counter whether the connection may open. It then builds either a success message or a
 * rejection message with an error code, records the outcome with the counter and the module
 * functions, and checks derived key bytes, ending the process on a mismatch. The nested tables
 * hold strings and integer rows read through the static getters, and serializeInt writes a
 * variable-length integer.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase {

	public static final String LIVEREPEATERSWFURL = "";
	
	/**
	 * Public mutable switch read by connect on every accepted connection: when true the success
	 * reply gets a second body, placed at index 2, holding three capability entries.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, connect nests a mixed array holding the key string inside the success information
	 * object.
	 */
	public static boolean sendVersionArray = true;
	
	/**
	 * Key bytes shared by the whole class. connect and verifyKey only read this array, copying it
	 * with System.arraycopy before XORing in mask bytes, so the array itself is never changed by
	 * this class.
	 */
	public static final byte[] lc = {
	};	
	/**
	 * Same array object as lc, not a copy, so a write through either name is seen through the
	 * other.
	 */
	public static final byte[] keyBytes = lc;

	public static final String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Each entry in these string tables is produced once, when the nested class first initializes,
     * by one call to Base64.insert or FileChunk.valueOf with a constant integer argument and a
     * string.
     */
    static final class SecondaryStringTable
    {
    	/**
    	 * Read as a whole through getK2, which hands out this array itself.
    	 */
    	static String primaryStrings[] = {
        		Base64.insert("", 70 + 77),
        		FileChunk.valueOf(-62 - -40, ""),
        		Base64.insert("", 63 * 7),
        		Base64.insert("", 1050 / 170),
        		Base64.insert("", 720 / 125),
        		FileChunk.valueOf(56 + 84, ""),
        		FileChunk.valueOf(467 / 71, ""),
        		FileChunk.valueOf(62 - -34, ""),
        		Base64.insert("", 49 * 21),
        		FileChunk.valueOf(6 + 71, ""),
        		Base64.insert("", 49 * 15),
        		FileChunk.valueOf(25 * 33, ""),
        		Base64.insert("", -11 + 45),
        		Base64.insert("", 658 / 110),
        		Base64.insert("", 35 - 17),
        		Base64.insert("", 625 / 122),
        		Base64.insert("", -1 - 37),
        		FileChunk.valueOf(-18 - 23, ""),
        		FileChunk.valueOf(38 - -47, ""),
        		FileChunk.valueOf(658 / 116, ""),
        		Base64.insert("", 46 - 44),
        		Base64.insert("", -2 - 19),
        		FileChunk.valueOf(634 / 174, ""),
        		FileChunk.valueOf(49 * 25, ""),
        		Base64.insert("", 796 / 218),
        		Base64.insert("", 25 - -40),
        		Base64.insert("", 425 / 120),
        		Base64.insert("", -5 - -60),
        		Base64.insert("", -20 - 36),
        		Base64.insert("", 19 + 14),
        		FileChunk.valueOf(47 * 61, ""),
        		Base64.insert("", 9 - -28),
        		FileChunk.valueOf(1136 / 228, ""),
        		FileChunk.valueOf(-14 - -33, ""),
        		FileChunk.valueOf(35 - -13, ""),
        		Base64.insert("", 943 / 188),
        		FileChunk.valueOf(110 + 56, ""),
        		Base64.insert("", 19 * 57),
        		Base64.insert("", 1307 / 205),
        		FileChunk.valueOf(1456 / 236, ""),
        		FileChunk.valueOf(-22 - 36, ""),
        		Base64.insert("", 11 * 51),
        		FileChunk.valueOf(12 + 49, ""),
        		FileChunk.valueOf(51 * 27, ""),
        		Base64.insert("", 28 - 27),
        		Base64.insert("", -46 - -53),
        		FileChunk.valueOf(571 / 159, ""),
        		FileChunk.valueOf(5 - -11, ""),
        		FileChunk.valueOf(295 / 50, ""),
        		FileChunk.valueOf(-33 - -28, ""),
        		Base64.insert("", 397 / 58),
        		Base64.insert("", 1035 / 149),
        		Base64.insert("", -4 - 18),
        		Base64.insert("", 90 + 120),
        		FileChunk.valueOf(24 - -31, ""),
        		FileChunk.valueOf(-31 - 15, ""),
        		Base64.insert("", 19 * 11),
        		Base64.insert("", 9 * 43),
        		Base64.insert("", 1147 / 191),
        		FileChunk.valueOf(27 * 3, ""),
        		Base64.insert("", 724 / 132),
        		FileChunk.valueOf(124 - 77, ""),
        		FileChunk.valueOf(35 * 41, ""),
        		Base64.insert("", 102 - 28),
        		Base64.insert("", 37 + 90),
        		Base64.insert("", 632 / 110),
        		FileChunk.valueOf(101 + 48, ""),
        		Base64.insert("", 49 * 37),
        		FileChunk.valueOf(-46 - -58, ""),
        		Base64.insert("", 1208 / 198),
        		Base64.insert("", 15 - 62),
        		Base64.insert("", 490 / 78),
        		FileChunk.valueOf(100 - 91, ""),
        		Base64.insert("", -11 - 9),
        		FileChunk.valueOf(753 / 171, ""),
        		Base64.insert("", 775 / 221),
        		Base64.insert("", -15 - -2),
        		Base64.insert("", 55 + 103),
        		FileChunk.valueOf(-22 - 12, ""),
        		FileChunk.valueOf(35 * 37, ""),
        		Base64.insert("", 49 + 50),
        		Base64.insert("", 41 * 51),
        		FileChunk.valueOf(22 + 86, ""),
        		Base64.insert("", 13 + 49),
        		Base64.insert("", 40 - -47),
        		Base64.insert("", 63 - 35),
        		FileChunk.valueOf(-29 - 21, ""),
        		FileChunk.valueOf(-28 - -42, ""),
        		Base64.insert("", 46 - 38),
        		Base64.insert("", 467 / 119),
        		Base64.insert("", -8 - -1),
        		Base64.insert("", -23 + 26),
        		FileChunk.valueOf(683 / 165, ""),
        		Base64.insert("", -41 - -25),
        		Base64.insert("", 1540 / 252),
        		FileChunk.valueOf(75 + 54, ""),
        		FileChunk.valueOf(573 / 124, ""),
        		Base64.insert("", 73 + 97),
        		FileChunk.valueOf(-1 - -59, ""),
        		FileChunk.valueOf(83 + 110, "")
    	};

        /**
         * Read one entry at a time through getP2.
         */
        static String secondaryStrings[] = {
	Base64.insert("", 7 - 51),
	Base64.insert("", -48 - -29),
	Base64.insert("", 5 * 29),
	Base64.insert("", 1002 / 233),
	Base64.insert("", 29 * 19),
	FileChunk.valueOf(33 * 39, ""),
	Base64.insert("", 836 / 134),
	Base64.insert("", 62 + 86),
	FileChunk.valueOf(23 - 9, ""),
	Base64.insert("", 59 * 55),
	Base64.insert("", -17 - 20),
	Base64.insert("", 612 / 204),
	Base64.insert("", 29 * 51),
	Base64.insert("", 23 * 17),
	Base64.insert("", 59 * 35),
	FileChunk.valueOf(103 - 37, ""),
	Base64.insert("", 434 / 80),
	Base64.insert("", 204 / 35),
	FileChunk.valueOf(45 * 47, ""),
	FileChunk.valueOf(19 * 43, ""),
	FileChunk.valueOf(23 * 49, ""),
	Base64.insert("", -22 - -13),
	Base64.insert("", 42 - -44),
	FileChunk.valueOf(22 - -48, ""),
	Base64.insert("", -34 - 9),
	Base64.insert("", 476 / 105),
	Base64.insert("", 49 * 17),
	Base64.insert("", 943 / 238),
	Base64.insert("", 65 + 65),
	FileChunk.valueOf(105 + 40, ""),
	Base64.insert("", 31 * 55),
	FileChunk.valueOf(609 / 189, ""),
	Base64.insert("", 924 / 200),
	Base64.insert("", -17 - 13),
	FileChunk.valueOf(80 + 53, ""),
	FileChunk.valueOf(55 * 51, ""),
	Base64.insert("", 271 / 44),
	Base64.insert("", 113 + 117),
	Base64.insert("", 3 * 31),
	Base64.insert("", 1312 / 240),
	Base64.insert("", 740 / 160),
	FileChunk.valueOf(112 + 47, ""),
	Base64.insert("", 337 / 103),
	Base64.insert("", 110 / 31),
	FileChunk.valueOf(61 - 18, ""),
	Base64.insert("", 41 * 17),
	FileChunk.valueOf(56 - 8, ""),
	Base64.insert("", 877 / 202),
	FileChunk.valueOf(-37 - 30, ""),
	FileChunk.valueOf(-46 - 9, ""),
	FileChunk.valueOf(5 + 54, ""),
	FileChunk.valueOf(12 + 113, ""),
	Base64.insert("", 299 / 55),
	FileChunk.valueOf(29 + 85, ""),
	FileChunk.valueOf(18 + 104, ""),
	FileChunk.valueOf(23 * 11, ""),
	Base64.insert("", 47 * 47),
	Base64.insert("", 1 + 124),
	Base64.insert("", 21 - -48),
	Base64.insert("", 51 * 63),
	FileChunk.valueOf(31 * 45, ""),
	Base64.insert("", 33 + 84),
	FileChunk.valueOf(79 + 102, ""),
	FileChunk.valueOf(-64 - 31, ""),
	Base64.insert("", 20 - 18),
	FileChunk.valueOf(39 - -62, ""),
	FileChunk.valueOf(116 - 92, ""),
	Base64.insert("", 49 * 15),
	FileChunk.valueOf(644 / 134, ""),
	FileChunk.valueOf(494 / 85, ""),
	Base64.insert("", -57 - -60),
	FileChunk.valueOf(-23 - -50, ""),
	FileChunk.valueOf(41 * 49, ""),
	FileChunk.valueOf(560 / 170, ""),
	FileChunk.valueOf(49 * 53, ""),
	Base64.insert("", 538 / 157),
	FileChunk.valueOf(108 + 121, ""),
	Base64.insert("", 353 / 58),
	FileChunk.valueOf(61 - 54, ""),
	Base64.insert("", 94 - 4),
	FileChunk.valueOf(29 - -63, ""),
	FileChunk.valueOf(-23 - 48, ""),
	FileChunk.valueOf(7 + 30, ""),
	FileChunk.valueOf(73 - 33, ""),
	FileChunk.valueOf(695 / 196, ""),
	FileChunk.valueOf(59 + 114, ""),
	Base64.insert("", 19 * 3),
	Base64.insert("", 15 * 31),
	FileChunk.valueOf(628 / 138, ""),
	FileChunk.valueOf(176 / 54, ""),
	FileChunk.valueOf(9 - 51, ""),
	Base64.insert("", 33 * 57),
	Base64.insert("", 33 - 37),
	FileChunk.valueOf(48 - 24, ""),
	FileChunk.valueOf(15 * 39, ""),
	Base64.insert("", 43 * 23),
	FileChunk.valueOf(63 - 40, ""),
	Base64.insert("", 88 - 60),
	FileChunk.valueOf(756 / 207, ""),
	FileChunk.valueOf(55 - 63, "")
        };
    }

    /**
     * Indexed by getN directly and by getNS with an offset of 26.
     */
    static final class StringTable
    {
    	static String strings[] = {
FileChunk.valueOf(107 + 76, ""),
FileChunk.valueOf(-38 - 9, ""),
Base64.insert("", 114 + 78),
FileChunk.valueOf(-64 - -5, ""),
Base64.insert("", 32 - -55),
FileChunk.valueOf(11 * 57, ""),
FileChunk.valueOf(47 * 57, ""),
FileChunk.valueOf(25 * 49, ""),
FileChunk.valueOf(25 + 39, ""),
Base64.insert("", 81 - 19),
Base64.insert("", 602 / 87),
FileChunk.valueOf(768 / 144, ""),
Base64.insert("", 73 + 117),
FileChunk.valueOf(53 - -57, ""),
FileChunk.valueOf(-6 - -61, ""),
FileChunk.valueOf(577 / 183, ""),
FileChunk.valueOf(-19 - 16, ""),
Base64.insert("", 583 / 126),
Base64.insert("", 6 + 35),
FileChunk.valueOf(25 * 61, ""),
FileChunk.valueOf(423 / 111, ""),
Base64.insert("", 116 - 91),
Base64.insert("", 41 - -42),
Base64.insert("", 1011 / 149),
FileChunk.valueOf(691 / 185, ""),
FileChunk.valueOf(-46 - -16, ""),
Base64.insert("", 123 + 20),
FileChunk.valueOf(26 + 110, ""),
FileChunk.valueOf(27 * 45, ""),
FileChunk.valueOf(127 / 33, ""),
FileChunk.valueOf(61 - -50, ""),
FileChunk.valueOf(5 * 39, ""),
Base64.insert("", 265 / 47),
Base64.insert("", 896 / 154),
Base64.insert("", 1089 / 206),
FileChunk.valueOf(1297 / 220, ""),
Base64.insert("", 3 + 21),
Base64.insert("", -28 - 59),
FileChunk.valueOf(-49 - -28, ""),
Base64.insert("", 10 - 19),
FileChunk.valueOf(404 / 66, ""),
Base64.insert("", 38 + 38),
Base64.insert("", -23 - -32),
Base64.insert("", 947 / 226),
FileChunk.valueOf(54 + 86, ""),
FileChunk.valueOf(185 / 35, ""),
FileChunk.valueOf(-31 - 60, ""),
FileChunk.valueOf(844 / 121, ""),
Base64.insert("", 281 / 49),
FileChunk.valueOf(45 - 31, ""),
FileChunk.valueOf(31 - -38, ""),
FileChunk.valueOf(562 / 95, ""),
FileChunk.valueOf(101 + 4, ""),
FileChunk.valueOf(437 / 112, ""),
FileChunk.valueOf(-38 - 62, ""),
FileChunk.valueOf(49 * 63, ""),
FileChunk.valueOf(21 + 76, ""),
Base64.insert("", 56 + 102),
FileChunk.valueOf(52 + 3, ""),
FileChunk.valueOf(77 + 4, ""),
Base64.insert("", 1225 / 181),
FileChunk.valueOf(61 + 31, ""),
Base64.insert("", 462 / 131),
FileChunk.valueOf(578 / 152, ""),
FileChunk.valueOf(37 - -63, ""),
FileChunk.valueOf(-1 - 60, ""),
FileChunk.valueOf(3 * 9, ""),
Base64.insert("", 1062 / 175),
FileChunk.valueOf(11 - 50, ""),
FileChunk.valueOf(-57 - -2, ""),
Base64.insert("", 15 * 9),
Base64.insert("", 43 * 59),
Base64.insert("", 638 / 159),
FileChunk.valueOf(28 - -37, ""),
Base64.insert("", 478 / 77),
Base64.insert("", 726 / 229),
Base64.insert("", 61 - -32),
Base64.insert("", 1353 / 200),
Base64.insert("", -68 + 117),
Base64.insert("", 14 - -3),
FileChunk.valueOf(-57 - -19, ""),
Base64.insert("", 536 / 112),
Base64.insert("", 9 * 55),
Base64.insert("", 629 / 142),
Base64.insert("", -61 - 59),
FileChunk.valueOf(733 / 151, ""),
Base64.insert("", 17 - 51),
Base64.insert("", 641 / 113),
Base64.insert("", 23 * 19),
FileChunk.valueOf(105 + 111, ""),
Base64.insert("", 61 + 126),
Base64.insert("", 914 / 170),
Base64.insert("", 18 - -35),
FileChunk.valueOf(3 * 15, ""),
Base64.insert("", 850 / 122),
Base64.insert("", 49 - 53),
Base64.insert("", 111 - 69),
Base64.insert("", -13 - 14),
FileChunk.valueOf(61 * 13, ""),
Base64.insert("", -17 + 23),
Base64.insert("", 41 - 6),
FileChunk.valueOf(98 + 7, ""),
FileChunk.valueOf(715 / 151, ""),
Base64.insert("", -2 - 18),
Base64.insert("", 23 * 9),
FileChunk.valueOf(24 - 20, ""),
Base64.insert("", -64 - 23),
Base64.insert("", -36 + 115),
FileChunk.valueOf(75 - 38, ""),
FileChunk.valueOf(55 * 49, ""),
Base64.insert("", 127 + 19),
FileChunk.valueOf(98 + 35, ""),
Base64.insert("", 120 - 38),
Base64.insert("", 7 * 13),
FileChunk.valueOf(21 - -3, ""),
Base64.insert("", 7 * 7),
FileChunk.valueOf(380 / 78, ""),
FileChunk.valueOf(1448 / 235, ""),
FileChunk.valueOf(35 * 55, ""),
FileChunk.valueOf(35 + 78, ""),
FileChunk.valueOf(9 * 25, ""),
Base64.insert("", 15 * 31),
Base64.insert("", 93 + 79),
FileChunk.valueOf(25 * 25, ""),
FileChunk.valueOf(433 / 105, ""),
Base64.insert("", 89 + 77),
FileChunk.valueOf(35 * 59, ""),
FileChunk.valueOf(-13 - 29, ""),
Base64.insert("", 43 + 93),
Base64.insert("", 577 / 139),
Base64.insert("", 78 - 64),
FileChunk.valueOf(63 - 48, ""),
FileChunk.valueOf(55 * 31, ""),
Base64.insert("", -23 - 54),
Base64.insert("", 5 * 49),
FileChunk.valueOf(96 + 106, ""),
Base64.insert("", 24 - -42),
FileChunk.valueOf(380 / 56, ""),
Base64.insert("", 51 + 25),
Base64.insert("", 692 / 101),
FileChunk.valueOf(385 / 96, ""),
FileChunk.valueOf(61 + 107, ""),
FileChunk.valueOf(5 * 45, ""),
FileChunk.valueOf(31 * 35, ""),
FileChunk.valueOf(-60 - -18, ""),
FileChunk.valueOf(23 - -19, ""),
FileChunk.valueOf(39 * 63, ""),
FileChunk.valueOf(51 - -47, ""),
FileChunk.valueOf(580 / 130, ""),
FileChunk.valueOf(61 + 13, ""),
FileChunk.valueOf(1036 / 170, ""),
FileChunk.valueOf(31 * 43, ""),
Base64.insert("", 1 + 38),
Base64.insert("", 44 + 76),
FileChunk.valueOf(221 / 73, ""),
FileChunk.valueOf(25 * 45, ""),
Base64.insert("", 28 + 2),
Base64.insert("", 1 - -34),
FileChunk.valueOf(664 / 161, ""),
Base64.insert("", -11 - 39),
FileChunk.valueOf(647 / 168, ""),
Base64.insert("", 55 * 29),
FileChunk.valueOf(19 + 29, ""),
FileChunk.valueOf(-34 - -50, ""),
FileChunk.valueOf(91 - 80, ""),
Base64.insert("", -54 - -27),
Base64.insert("", 63 * 55),
Base64.insert("", 346 / 63),
FileChunk.valueOf(25 * 39, ""),
FileChunk.valueOf(23 * 15, ""),
Base64.insert("", 186 / 55),
FileChunk.valueOf(1463 / 220, ""),
Base64.insert("", 610 / 193),
Base64.insert("", 13 * 35)
	};
    }

    /**
     * Integer tables; rows is the only one the shown code reads, through getS2.
     */
    static final class IntTable
    {
        static int tableA [] = {
        };
        static int tableB [] = {
        };
        static int tableC [] = {
        };
        static int tableD [] = {
        };
        static int tableE [] = {
        };
        static int tableF [] = {
        };
        static int tableG [] = {
        };
        static int tableH [] = {
        };
        static int tableI [] = {
        };
        static int tableJ [] = {
        };
        static int tableK [] = {
        };
        static int tableL [] = {
        };
        static int tableM [] = {
        };
        static int tableN [] = {
        };
        static int tableO [] = {
        };
        static int tableP [] = {
        };
        static int tableQ [] = {
        };
        static int tableR [] = {
        };
        static int tableS [] = {
        };
        static int tableT [] = {
        };
        static int tableU [] = {
        };
        static int tableV [] = {
        };
        static int tableW [] = {
        };
        static int tableX [] = {
        };
        static int tableY [] = {
        };
        static int tableZ [] = {
        };
        static int tableUnderscore [] = {
        };
        static int tableAA [] = {
        };
        static int tableAB [] = {
        };
        static int tableAC [] = {
        };
        static int tableAD [] = {
        };
        static int tableAE [] = {
        };
        static int tableAF [] = {
        };
        static int tableAG [] = {
        };
        static int tableAH [] = {
        };
        static int tableAI [] = {
        };
        static int tableAJ [] = {
        };
        static int tableAK [] = {
        };
        static int tableAL [] = {
        };
        static int tableAM [] = {
        };
        static int tableAN [] = {
        };
        static int tableAO [] = {
        };
        static int tableAP [] = {
        };
        static int tableAQ [] = {
        };
        static int tableAR [] = {
        };
        static int tableAS [] = {
        };
        static int tableAT [] = {
        };
        static int tableAU [] = {
        };
        static int tableAV [] = {
        };
        static int tableAW [] = {
        };
        /**
         * Each element is one int array; getS2 returns the element at the given index.
         */
        static int[][] rows = {
        };
    }


	/**
	 * Returns the row array itself, not a copy; an index outside rows throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int i)
    {
        return IntTable.rows[i];
    }

	/**
	 * Returns the shared primaryStrings array, so a change made by one caller is seen by every
	 * later caller.
	 */
	public static String[] getK2()
	{
		return SecondaryStringTable.primaryStrings;
	}

	/**
	 * No bounds check here; an out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int index)
    {
        return StringTable.strings[index];                                                              
    }
                         
    /**
     * Shifts the index by 26 into the same table, so getNS(0) returns getN(26) and getNS(5)
     * returns getN(31).
     */
    public static String getNS(int a)
    {                                                                                                  
    	return getN(a + 26);
	}
       
    public static String getP2(int index)
	{                                                                                                                                                 
        return SecondaryStringTable.secondaryStrings[index];                                                                                                     
	}

	/**
	 * Writes a non-negative int as one to four bytes of 7-bit groups, most significant group
	 * first, with the high bit set on every byte except the last.
	 */
	public static void serializeInt(java.io.DataOutputStream is, int val)
	{
		// Any exception from the stream is caught and dropped below, so a failed write can leave
		// part of a value on the stream without the caller being told.
		try 
		{
			// Zero is written as a single zero byte; negative values write nothing and return
			// silently.
			if(val == 0) 
			{
				is.write(0);
				return;
			}
			else if(val < 0)
				return;
			else if(val > 0x1fffff) 
			{
				// Values above 0x1fffff take four bytes. Shifting left by 3 first lets the right
				// shifts by 24, 16 and 8 pick out original bits 21 up, 14 up and 7 up, each ORed
				// with 0x80; after the two single right shifts, the final (val >> 1) & 0x7f is the
				// low 7 bits.
				val <<= 3;
		
				is.write(0x80 | ((val >> 24) & 0x7f));
				val >>= 1;
		
				is.write(0x80 | ((val >> 16) & 0x7f));
				val >>= 1;
		
				is.write(0x80 | ((val >> 8) & 0x7f));
		
				is.write((val >> 1) & 0x7f);
				return;
			}
			else if(val > 0x3fff) // 16383
			{
				// Three bytes for 0x4000 to 0x1fffff, with the same scheme and one group fewer.
				// Example 20000: the groups are 1, 28 and 32, giving bytes 0x81, 0x9C and 0x20,
				// and 1*16384 + 28*128 + 32 = 20000.
				val <<= 2;
		
				is.write(0x80 | ((val >> 16) & 0x7f));
				val >>= 1;
		
				is.write(0x80 | ((val >> 8) & 0x7f));
		
				is.write((val >> 1) & 0x7f);
				return;
			}
			else if(val > 0x7f) // 127
			{
				// Two bytes for 128 to 16383: after the left shift, (val >> 8) equals original
				// bits 7 and up, and the right shift restores val so the second byte is its low 7
				// bits. Example 300: 300 >> 7 is 2, giving 0x82, and 300 & 0x7f is 44, giving
				// 0x2C.
				val <<= 1;
		
				is.write(0x80 | ((val >> 8) & 0x7f));
				val >>= 1;
		
				is.write(val & 0x7f);
				return;
			}
			else
			{
				// Values 1 to 127 fit in one byte with the high bit clear, which is how the last
				// byte of every encoding here is marked.
				is.write(val & 0x7f);
			}
		}
		catch (Exception e) 
		{
		}
	}    
    
    /**
     * Runs the whole connect handshake for one client and adds its replies to that client's
     * response queue. params[1] must be a Double callback handle and params[2], when present, the
     * connect properties. The replies are queued in a fixed order: a byte message first, then the
     * accept or reject message, and after a reject a second byte message.
     */
    public static void connect(IVHost vhost,IClient client, RequestFunction function, AMFDataList params)
    {
        ResponseFunction response = null;
        // The cast assumes the concrete Client class, which provides the response queue,
        // properties and connection holder used below.
        Client c = (Client)client;
        // Every reply built below is added to this one queue, in the order the replies are
        // created.
        ResponseFunctions responses = c.getRespFunctions();
        // Read before anything else; a non-Double value at index 1 throws ClassCastException, and
        // a null value throws NullPointerException on unboxing.
        double callbackHandle = (Double)params.get(1).getValue();
        IApplication app = null;
       	IApplicationInstance appInstance = null;
       	// Stays true unless the connection counter refuses the connection; it drives the 413 error
       	// code and the rejectConnection argument.
       	boolean isValidNewConnection = true;
       	
       	// Both stay empty when no properties object arrives; appName then appears in the not-found
       	// description.
       	String appName = "";
       	String appInstanceName = "";
        // Starts at the client's current send chunk size; the properties loop and the Flash
        // version check below may replace it.
        int chunkSize = c.getSendChunkSize();
        String pageUrl = Base64.insert("", 996 / 144);
        
        // Without a third parameter none of the URI parsing, application lookup or key check runs,
        // so app stays null and the request ends in the 404 rejection.
        if (params.size() >= 3)
        {
            AMFDataObj propObj = (AMFDataObj)params.get(2);
            // Only type 3 is handled; any other type skips straight to the info log with app still
            // null.
            if (propObj.getType() == 3)
            {
                // Host listeners are told about the connect before any client field is set from
                // the properties.
                VHostSingleton.notifyVHostClientConnect(vhost,client,function,params);

                String connectionUri = Base64.insert("", 53 * 9);

                // Each block below copies one optional property from the object onto the client
                // when its key is present.
                if (propObj.containsKey(Base64.insert("", 33 * 5)))
                    connectionUri = (String)propObj.get(Base64.insert("", 25 + 24)).getValue();
                
                if (propObj.containsKey(FileChunk.valueOf(-38 - 11, "")))
                	c.setFlashVer((String)propObj.get(Base64.insert("", 17 - 42)).getValue());

                if (propObj.containsKey(Base64.insert("", 68 + 39)))
                {
                    String applicationName = (String)propObj.get(Base64.insert("", -15 - -13)).getValue();
                    // When the search finds a position, only the text before it is kept and stored
                    // as the client URI.
                    int appInstancePosition = applicationName.indexOf("");
                    if (appInstancePosition >= 0)
                        applicationName = applicationName.substring(0,appInstancePosition);
                    c.setUri(applicationName);
                }

                if (propObj.containsKey(Base64.insert("", 13 * 29)))
                {
                    pageUrl = (String)propObj.get(Base64.insert("", -63 - -12)).getValue();
                    // A present but null value is replaced by a fallback, so setReferrer never
                    // gets null; pageUrl is compared again in the success branch.
                    if (pageUrl == null)
                        pageUrl = FileChunk.valueOf(43 * 29, "");
                    c.setReferrer(pageUrl);                
                }

                if (propObj.containsKey(Base64.insert("", -22 - 4)))
                {
                    String tempPageUrl = (String)propObj.get(FileChunk.valueOf(22 + 47, "")).getValue();
                    if (tempPageUrl == null)
                    	tempPageUrl = FileChunk.valueOf(713 / 222, "");
                    c.setPageUrl(tempPageUrl);                
                }

                if (propObj.containsKey(FileChunk.valueOf(37 * 31, "")))
                {
					// If unboxing fails, the value stays 0.0 and an error is logged. The double is
					// then rounded to the nearest int, so 3.0 becomes 3 and 2.6 becomes 3.
					Double objectEncodingDoubleObj = (Double)propObj.get(FileChunk.valueOf(616 / 132, "")).getValue();
					double objectEncodingDouble = 0.0;
                	try {
                		objectEncodingDouble = objectEncodingDoubleObj.doubleValue();
                	}
                	catch(Exception objEx)
                    {
                    	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 37 * 49)+objectEncodingDoubleObj+FileChunk.valueOf(1082 / 254, "")+objEx.toString());
                	}
                    int objectEncoding = (int)Math.round(objectEncodingDouble);
                	c.setObjectEncoding(objectEncoding);
                }

                int liveRepeaterCapabilities = 0;
                // Any failure reading this number, such as a value that is not a Double, leaves it
                // at 0, and the client is set either way.
                if (propObj.containsKey(FileChunk.valueOf(24 - -27, "")))
                {
                	try {
                		liveRepeaterCapabilities = ((Double)propObj.get(Base64.insert("", 37 * 19)).getValue()).intValue();
                	}
                	catch(Exception ex)
                    {
                	}
                }
                c.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
                
        		String queryStr = "";
        		// A query string found in the URI is cut off first, so the split below sees only
        		// the path part.
        		int qPos = connectionUri.indexOf("");
        		if (qPos >= 0)
        		{
        			queryStr   = connectionUri.substring(qPos + 1);
        			connectionUri =connectionUri.substring(0, qPos);
        		}
                // The first piece is the application name and the second, when present, the
                // instance name; both are trimmed.
                String p[] = connectionUri.split("");

                appName = p[0].trim();
                if (p.length > 1)
                    appInstanceName = p[1].trim();
                
                // Only when the URI held no query string are the remaining non-empty pieces, from
                // the third on, joined in order into one; with pieces a, b, c and d the query is
                // built from c and d.
                if (p.length  > 2 && queryStr.length() == 0)
                {
                	for(int i = 2; i < p.length; i++)
                	{
                		String s = p[i].trim();
                		if (s.length() > 0)
                		{
                			if (queryStr.length() > 0)
                				queryStr += "";
                			queryStr += s;
                		}
                	}
                }
                
        		WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.insert("", 226 / 57)+queryStr);
				c.setQueryStr(queryStr);
        		
       	        byte[] hashKey = null;
       	        // A private copy of lc, so the counter receives a copy rather than the shared
       	        // array.
       	        byte[] kb = new byte[lc.length];
       	        System.arraycopy(lc, 0, kb, 0, lc.length);

       	        // The write lock makes the lookup, the client init and the connection count check
       	        // one step against other connects on this host; finally releases it even when an
       	        // exception is logged.
       	        WMSReadWriteLock vhostReadWriteLock = vhost.getApplicationLock();
        		vhostReadWriteLock.writeLock().lock();
        		try
        		{
	                // Called with the trimmed first path piece.
	                app = vhost.getApplication(appName);
	                if (app != null)
	                {
	               	    // hashKey is set only when the application exists, and that gates the key
	               	    // check after the lock.
	               	    hashKey = kb;
	               	    appInstance = app.getAppInstance(appInstanceName);
	               	    c.init(appInstance);
	               	    // The counter's answer decides between the accept and reject branches
	               	    // below.
	               	    isValidNewConnection = appInstance.getConnectionCounter().validateNewConnection(c.getConnectionHolder(),hashKey);
	                }
	                else
	                {
	                    WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 920 / 164)+appName+Base64.insert("", 47 * 41));
	                }
        		}
        		catch(Exception e2)
        		{
                    // The exception is logged and not rethrown; the lock is still released in
                    // finally.
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 217 / 43)+e2.toString());
        		}
        		finally
	            {
        			vhostReadWriteLock.writeLock().unlock();
	            }
                if (hashKey != null)
                {
                	// Rebuild the key from the masks and stop the server if it does not match
                	byte[] checkBytes = new byte[lc.length];
					System.arraycopy(lc,0, checkBytes, 0, lc.length);
	                // Both mask values come from MediaStreamBase.sinfo and are cast to BigInteger.
	                BigInteger firstMaskValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(-50 - 43, ""));
	                BigInteger secondMaskValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(88 - 60, ""));
	                byte[] firstMask = firstMaskValue.toByteArray();
	                byte[] secondMask = secondMaskValue.toByteArray();
	                // toByteArray always returns at least one byte, so the modulo never divides by
	                // zero and wraps each offset round a short mask. For a 4-byte mask at i = 3,
	                // the first XOR reads secondMask[6 % 4], which is secondMask[2]. On a mismatch
	                // the process ends with status 1.
	                for(int i = 0; i < lc.length; i++)
	                {
	                	checkBytes[i] ^= secondMask[(i+3)%secondMask.length];
	                	checkBytes[i] ^= firstMask[(i+8)%firstMask.length];
	                	checkBytes[i] ^= secondMask[(i+2)%secondMask.length];
	                	checkBytes[i] ^= firstMask[(i+1)%firstMask.length];
	                	if (checkBytes[i] != hashKey[i])
	                	{
                            WMSLoggerFactory.getLogger((Class)null).error(Base64.insert("", -44 - -40)+hashKey[i]+""+checkBytes[i]);
	                		System.exit(1);
	                	}
	                }
                }
                
                ((VHostWorkerThread)Thread.currentThread()).clearContext();

                // Scalar properties are stored on the client's properties under a prefixed form of
                // their name.
                WMSProperties props = c.getProperties();
				// Keys come back as a raw List cast to List<String>; keys whose value is null are
				// skipped.
				for (String name : (List<String>)propObj.getKeys()) 
				{
					AMFData data = propObj.get(name);
					if (data == null)
						continue;
					
					switch(data.getType())
					{
					// Only these four AMF type codes are copied; objects, arrays and every other
					// type fall to default and are skipped.
					case 0:
					case 1:
					case 2:
					case 5:
						AMFDataItem propItem = (AMFDataItem)data;
						props.setProperty(FileChunk.valueOf(33 * 57, "")+name,propItem.getValue());

						if (name.equalsIgnoreCase(Base64.insert("", 22 - -19))) {
							int cs = propItem.intValue();
							// The chunk size property is applied only from 0 to 0x7fffff
							// (8388607); for example 4096 is applied at once, while -1 or 9000000
							// leaves the chunk size unchanged.
							if (cs >= 0 && cs <= 0x7fffff) {
								chunkSize = cs;
								c.setSendChunkSize(chunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.insert("", -63 - 57)+cs);
							}
						}
						break;
					default:
						break;                          	
					}
					
                    getLogger().debug(FileChunk.valueOf(-4 - -22, "")+name+""+propObj.get(name));
				}
            }
            // Logged with code 100 and the client IP whenever params has a third element, whatever
            // its type.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.valueOf(77 - 67, ""), "", 100, c.getIp());
        }

        // This check runs even without a properties object, and it overrides a smaller chunk size
        // set from the properties, for example 128, while sizes of 4096 and above are kept.
        if (
        		c.testFlashVersion(new int[] {}) >= 0
        		&& 
        		chunkSize < 4096
        		)
        {
        	// Raise the chunk size to at least 4096 for matching Flash versions
        	chunkSize = 4096;
        	c.setSendChunkSize(chunkSize);
        }

        byte[] out = new byte[] {};

        // This byte message is queued before the accept or reject message.
        response = new ResponseFunction(c);
        response.addBytes(c.getProtocol() == 1 ? out : out);
        responses.add(response);

		// A fresh copy of lc, XORed with one mask from sinfo at offset 11. This is what the
		// counter receives on accept or reject and what verifyKey checks at the end.
		byte[] kb = new byte[lc.length];
		System.arraycopy(lc,0, kb, 0, lc.length);
        BigInteger maskValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 414 / 70));
        byte[] mask = maskValue.toByteArray();
        for(int i = 0; i < kb.length; i++)
        {
        	kb[i] ^= mask[(i+11)%mask.length]; 
        }
        
        ModuleFunctions modFunctions = null;
        
        // Referrer filtering and the onConnect callback run only when both the application and the
        // instance exist; onConnect runs after the referrer check has set the accept flag.
        if (app != null && appInstance != null)
        {
	        String[] referrerList = appInstance.getAllowDomains();
	        if (referrerList != null)
	        {
	        	// Only an instance with a domain list restricts referrers; the check result
	        	// replaces the client's accept flag.
	        	c.setAcceptConnection(SecurityUtils.checkReferrer(c.getReferrer(), c.getIp(), referrerList));
	        }
	        
	        // modFunctions stays null when there is no application instance.
	        modFunctions = appInstance.getModFunctions();
	        modFunctions.onConnect(c, function, params);
        }
        
        String key = Base64.insert("", 3 * 19);

        // All three must hold to accept: the counter allowed the connection, the accept flag is
        // still set, and the application was found.
        if (isValidNewConnection && c.isAcceptConnection() && app != null)
        {
        	// The client is marked connected before the reply is built, so the later callbacks see
        	// a connected client.
        	c.setIsConnected(true);
        	
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.valueOf(96 + 93, ""), "", 200, c.getIp());

            response = new ResponseFunction(c);
            // The result message is forced to AMF0 and carries the callbackHandle from params[1],
            // so the client can match it to its call.
            response.setForceAMF0(true);
            response.createDefaultMessage(Base64.insert("", 22 + 111), callbackHandle);

			int clientObjectEncoding = c.getObjectEncoding(); 
            AMFDataObj information = new AMFDataObj();
			
			information.put(FileChunk.valueOf(864 / 180, ""), new AMFDataItem(FileChunk.valueOf(33 * 49, "")));
			information.put(FileChunk.valueOf(412 / 80, ""), new AMFDataItem(Base64.insert("", 122 + 63))); 
            
            // A description set on the client replaces the default text.
            if (c.getAcceptConnectionDescription() != null)
            	information.put(Base64.insert("", 19 * 19), new AMFDataItem(c.getAcceptConnectionDescription()));
            else
            	information.put(Base64.insert("", 217 / 35), new AMFDataItem(Base64.insert("", 27 * 19)));

            if (sendVersionArray)
            {
            	AMFDataMixedArray infoVersion = new AMFDataMixedArray();
            	infoVersion.put(Base64.insert("", 1474 / 219), new AMFDataItem(key));
            	information.put(Base64.insert("", 285 / 52), infoVersion);
            }
            // The client id and the object encoding from the connect properties are always
            // included; the accept objects are added only when they are set.
            information.put(FileChunk.valueOf(62 + 38, ""), new AMFDataItem(c.getClientId()));
            if (c.getAcceptConnectionObj() != null)
            	information.put(FileChunk.valueOf(47 * 49, ""), c.getAcceptConnectionObj());
            if (c.getAcceptConnectionExObj() != null)
            	information.put(FileChunk.valueOf(81 + 115, ""), c.getAcceptConnectionExObj());
            information.put(FileChunk.valueOf(8 - 22, ""), new AMFDataItem(clientObjectEncoding));
            
            // An extra numeric entry with value 1 is added only when pageUrl equals one particular
            // string.
            if (pageUrl.equals(FileChunk.valueOf(1329 / 205, "")))
            	information.put(FileChunk.valueOf(33 * 45, ""), new AMFDataItem(1));

            // Attributes set on the client are copied after the fixed entries; entries with a null
            // key or a null value are skipped.
            Map<String,AMFData> attrs = c.getAcceptConnectionAttributes();
            Set<String> set = attrs.keySet();
            
            for (String key2 : set) 
            {
            	AMFData data = (AMFData) attrs.get(key2);
            	
            	if (key2 != null && data != null)
            		information.put(key2, data);
            }
            
            response.addBody(information);
            
            // The capability object goes into body slot 2 through setBody rather than being
            // appended.
            if (sendCapabilities)
            {
	            AMFDataObj extra = new AMFDataObj();
	            extra.put(FileChunk.valueOf(15 * 25, ""), new AMFDataItem(Base64.insert("", 10 + 25)+key));  
	            extra.put(FileChunk.valueOf(-50 - 41, ""),  new AMFDataItem(31.0));
	            extra.put(Base64.insert("", 22 - 10), new AMFDataItem(1.0));
	            response.setBody(2, extra);
            }

            responses.add(response);

            if (app != null)
            {
	            // The counter records the accept under the same write lock used for the lookup; an
	            // exception is logged, and the accept callbacks below still run.
	            WMSReadWriteLock vhostReadWriteLock = vhost.getApplicationLock();
	            vhostReadWriteLock.writeLock().lock();
	            try
	            {
	            	appInstance.getConnectionCounter().acceptConnection(c.getConnectionHolder(),kb);
	            }
	            catch(Exception e)
	            {
	            	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -27 - 63)+e.toString());
	            }
	            finally
	            {
	            	vhostReadWriteLock.writeLock().unlock();
	            }
	            
            	// onConnectAccept runs after the counter update and before the instance's
            	// client-accept notification.
            	modFunctions.onConnectAccept(c);
            	
            	((ApplicationInstance)appInstance).notifyClientAccept(c);
            }
        }
        else
        {
            // The first matching cause wins: a missing application gives 404, a counter refusal
            // 413, a redirect flag 302, and anything else 401. For example, a found application
            // with a valid connection, a cleared accept flag and no redirect gives 401.
            int errorCode = 401;
	        if (app == null)
	            errorCode = 404;
	        else if (isValidNewConnection == false)
	        	errorCode = 413;
	        else if (c.isAcceptConnectionExIsRedirect())
	        	errorCode = 302;
            else
            	errorCode = 401;
	                                
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.insert("", 46 + 28), "", errorCode, c.getIp());
        	
            response = new ResponseFunction(c);
            response.setForceAMF0(true);
            response.createDefaultMessage(Base64.insert("", 50 - 42), callbackHandle);
            AMFDataObj information = new AMFDataObj();
            information.put(FileChunk.valueOf(57 + 126, ""), new AMFDataItem(FileChunk.valueOf(18 - 60, "")));
            information.put(Base64.insert("", 403 / 60), new AMFDataItem(Base64.insert("", 103 + 28)));

            // The description follows the same order of causes as the error code: a client-set
            // description first, then the missing application (naming appName), then the counter
            // refusal, then a generic text.
            if (c.getAcceptConnectionDescription() != null)
            	information.put(FileChunk.valueOf(57 * 45, ""), new AMFDataItem(c.getAcceptConnectionDescription()));
            else if (app == null)
            	information.put(FileChunk.valueOf(87 + 63, ""), new AMFDataItem(Base64.insert("", 127 + 52)+appName+FileChunk.valueOf(61 * 55, ""))); 
            else if (isValidNewConnection == false)
            	information.put(Base64.insert("", 351 / 89), new AMFDataItem(Base64.insert("", 7 - -31)));
            else
            	information.put(Base64.insert("", 118 - 108), new AMFDataItem(FileChunk.valueOf(31 - -19, "")));
            
            if (c.getAcceptConnectionObj() != null)
            	information.put(Base64.insert("", -62 - -36), c.getAcceptConnectionObj());
            if (c.getAcceptConnectionExObj() != null)
            	information.put(FileChunk.valueOf(49 * 23, ""), c.getAcceptConnectionExObj());
            // Object encoding is added only when it is above zero, unlike in the success reply,
            // which always includes it.
            if (c.getObjectEncoding() > 0)
            	information.put(FileChunk.valueOf(6 + 58, ""), new AMFDataItem(c.getObjectEncoding()));

            // The client id is sent as a double here, while the success reply passes it without
            // conversion.
            information.put(Base64.insert("", 49 * 11), new AMFDataItem((double)c.getClientId()));

            Map<String,AMFData> attrs = c.getAcceptConnectionAttributes();
            Set<String> set = attrs.keySet();
            
            for (String key2 : set) 
            {
            	AMFData data = (AMFData) attrs.get(key2);
            	
            	if (key2 != null && data != null)
            		information.put(key2, data);
            }
            
            response.addBody(information);

            responses.add(response);

            // A second byte message follows the rejection, so a rejected client gets three queued
            // messages: bytes, result, bytes.
            out = new byte[] {};
            response = new ResponseFunction(c);
            response.addBytes(out);
            responses.add(response);
            
            if (app != null)
            {
                WMSReadWriteLock vhostReadWriteLock = vhost.getApplicationLock();
        		vhostReadWriteLock.writeLock().lock();
        		try
        		{
	            	// The second argument is 0 when the counter refused the connection and 1
	            	// otherwise, so a 302 or 401 case with a found application passes 1.
	            	appInstance.getConnectionCounter().rejectConnection(c.getConnectionHolder(),!isValidNewConnection?0:1,kb);
	            }
	            catch(Exception e)
	            {
	            	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 14 - -61)+e.toString());
	            }
	            finally
	            {
	            	vhostReadWriteLock.writeLock().unlock();
	            }
	            
            	modFunctions.onConnectReject(c);

            	((ApplicationInstance)appInstance).notifyClientReject(c);
            }
        }                                                                         
        
        // Runs after either branch whenever the application was found, checking the same kb that
        // was passed to the counter.
        if (app != null)
        	verifyKey(kb);
    }
    
    /**
     * Rebuilds a key from lc using two masks from sinfo, at offsets 11 and 8, and compares it byte
     * by byte with kb, which connect built with one mask at offset 11. At the first differing
     * index it logs the index, both bytes, the intermediate values and all array lengths, then
     * ends the JVM with status 1. kb must be at least as long as lc.
     */
    private static void verifyKey(byte[] kb)
    {
        byte[] dekey = new byte[lc.length];
        System.arraycopy(lc, 0, dekey, 0, lc.length);
        BigInteger firstMaskValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(648 / 101, ""));
        BigInteger secondMaskValue = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.valueOf(55 - 14, ""));
        byte[] firstMask = firstMaskValue.toByteArray();
        byte[] secondMask = secondMaskValue.toByteArray();
        for(int i = 0; i < lc.length; i++)
        {
        	// The original byte, the value after the first mask and the value after the second
        	// mask are kept only for the error log.
        	byte original = dekey[i];
        	dekey[i] ^= firstMask[(i+11)%firstMask.length];
        	byte afterFirstMask = dekey[i];
        	dekey[i] ^= secondMask[(i+8)%secondMask.length];
        	byte afterSecondMask = dekey[i];
        	
        	if (kb[i] != dekey[i])
        	{
                WMSLoggerFactory.getLogger((Class)null).error(Base64.insert("", 752 / 217)+i+FileChunk.valueOf(468 / 106, "")+kb[i]+FileChunk.valueOf(31 - 25, "")+dekey[i]+FileChunk.valueOf(751 / 120, "")
        			+original+""+afterFirstMask+""+afterSecondMask+""+
        			Base64.insert("", 26 - -10)+firstMask.length+""+secondMask.length+Base64.insert("", 17 - -62)+kb.length+""+lc.length+""+dekey.length+""
        			);
        		System.exit(1);
        	}
        }
    }
}
