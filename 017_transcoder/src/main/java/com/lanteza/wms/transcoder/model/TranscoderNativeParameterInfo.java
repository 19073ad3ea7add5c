/*
 * Builds, once at class load, static tables that describe native codec parameters, then answers
 * lookups against them and turns caller-supplied name/value pairs into parameter values. The
 * static initializer reads four positional row tables (name, data type text, native type,
 * description) and turns each row into a TranscoderNativeParameterHolder keyed by its lowercased
 * name. Each holder is tagged with a group name and a setting index, and each inner map is
 * registered under one or more namespace keys in the video-encode, video-decode and audio-encode
 * maps. Lookups split an optional group prefix off the key, pick a default namespace from an
 * implementation id, and search the default map before the prefixed one. The resolve methods run
 * every entry of an input map through those lookups and collect the converted values; within this
 * class the maps are written only by the static initializer.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static and callers reach them through the class name. The lookup and resolve
 * methods depend on the maps already being filled, which Java guarantees by running the static
 * initializer before the first static method call returns.
 */
public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * Audio AAC rows, read by position in the static initializer: column 0 is the parameter name,
	 * column 1 the data type text with an optional array-length suffix, column 2 the native type
	 * and column 3 the description. Row position p becomes settingIndex 40000 + p, so inserting or
	 * reordering rows shifts the index of every later row.
	 */
	public static final String MAINCONCEPT_AUDIOAACENCODING_PARAMETERS[][] = {
			{ Base64.insert("", 369 / 110), FileChunk.valueOf(95 + 99, ""), Base64.insert("", -5 - -17), Base64.insert("", 16 + 39) },
			{ Base64.insert("", 106 + 28), FileChunk.valueOf(1251 / 225, ""), Base64.insert("", 522 / 164), Base64.insert("", 541 / 101) },
			{ FileChunk.valueOf(39 * 57, ""), Base64.insert("", 49 + 34), FileChunk.valueOf(-46 - -50, ""), Base64.insert("", 79 + 39) },
			{ FileChunk.valueOf(96 + 20, ""), Base64.insert("", 55 * 61), Base64.insert("", 51 * 45), FileChunk.valueOf(1572 / 253, "") },
			{ Base64.insert("", 29 - 3), FileChunk.valueOf(356 / 88, ""), FileChunk.valueOf(44 - 4, ""), Base64.insert("", 11 * 31) },
			{ Base64.insert("", 39 * 55), FileChunk.valueOf(804 / 213, ""), Base64.insert("", 24 - 63), FileChunk.valueOf(54 - -13, "") },
			{ Base64.insert("", 208 / 50), Base64.insert("", 1087 / 186), Base64.insert("", 1217 / 221), Base64.insert("", 119 + 30) }
	};

	/**
	 * MainConcept video-encode rows, in the same four-column layout as the audio table. Row p gets
	 * settingIndex 10000 + p. The resulting holders go into one inner map that is registered under
	 * two namespace keys in paramaterMapVideoEncode.
	 */
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = {
			{ Base64.insert("", 799 / 153), FileChunk.valueOf(218 / 69, ""), Base64.insert("", -55 - -18), Base64.insert("", 59 * 13) },
			{ Base64.insert("", 5 * 35), Base64.insert("", 825 / 208), Base64.insert("", 30 - 27), Base64.insert("", 83 + 113) },
			{ Base64.insert("", 599 / 120), Base64.insert("", 1644 / 242), FileChunk.valueOf(6 + 91, ""), FileChunk.valueOf(-32 - 49, "") },
			{ FileChunk.valueOf(83 + 47, ""), Base64.insert("", 55 - 11), FileChunk.valueOf(-27 - -43, ""), FileChunk.valueOf(105 - 15, "") },
			{ FileChunk.valueOf(97 - 65, ""), Base64.insert("", 457 / 128), FileChunk.valueOf(-8 - -1, ""), Base64.insert("", 247 / 47) },
			{ Base64.insert("", 57 - 52), FileChunk.valueOf(7 + 106, ""), Base64.insert("", 49 * 33), FileChunk.valueOf(15 - -2, "") },
			{ FileChunk.valueOf(1002 / 198, ""), Base64.insert("", 125 + 83), Base64.insert("", 25 * 21), Base64.insert("", 1419 / 217) },
			{ Base64.insert("", -31 - 62), Base64.insert("", 25 + 13), Base64.insert("", 41 - -44), FileChunk.valueOf(-23 - 53, "") },
			{ Base64.insert("", 49 * 19), Base64.insert("", 53 * 17), FileChunk.valueOf(34 - 36, ""), FileChunk.valueOf(-11 - 14, "") },
			{ FileChunk.valueOf(8 - 55, ""), Base64.insert("", 353 / 112), Base64.insert("", 24 - 63), FileChunk.valueOf(16 - -5, "") },
			{ FileChunk.valueOf(824 / 162, ""), Base64.insert("", 10 + 83), FileChunk.valueOf(33 + 54, ""), FileChunk.valueOf(51 * 19, "") },
			{ FileChunk.valueOf(37 * 53, ""), Base64.insert("", 63 * 55), FileChunk.valueOf(47 - 13, ""), Base64.insert("", 31 + 95) },
			{ Base64.insert("", -28 - 62), Base64.insert("", 37 + 13), FileChunk.valueOf(-53 - -45, ""), FileChunk.valueOf(35 * 47, "") },
			{ Base64.insert("", 81 + 121), FileChunk.valueOf(19 - -8, ""), Base64.insert("", 37 * 11), Base64.insert("", 40 - 62) },
			{ FileChunk.valueOf(753 / 146, ""), FileChunk.valueOf(675 / 213, ""), Base64.insert("", 122 - 43), Base64.insert("", 15 * 55) },
			{ FileChunk.valueOf(99 + 43, ""), Base64.insert("", 578 / 169), FileChunk.valueOf(87 - 52, ""), Base64.insert("", -52 - 32) },
			{ Base64.insert("", 21 * 61), FileChunk.valueOf(88 - 2, ""), FileChunk.valueOf(405 / 61, ""), Base64.insert("", -18 + 95) },
			{ Base64.insert("", -10 - 4), Base64.insert("", 23 * 7), Base64.insert("", 9 * 47), Base64.insert("", 32 - -51) },
			{ Base64.insert("", 33 + 73), Base64.insert("", -17 + 42), Base64.insert("", 895 / 248), Base64.insert("", 554 / 108) },
			{ Base64.insert("", 61 + 29), FileChunk.valueOf(70 - 40, ""), Base64.insert("", 5 - -29), Base64.insert("", 22 + 18) },
			{ Base64.insert("", 303 / 80), Base64.insert("", 398 / 65), FileChunk.valueOf(491 / 75, ""), FileChunk.valueOf(-3 - -31, "") },
			{ Base64.insert("", 36 - -38), FileChunk.valueOf(1479 / 249, ""), FileChunk.valueOf(72 + 34, ""), FileChunk.valueOf(4 - -35, "") },
			{ FileChunk.valueOf(118 - 47, ""), FileChunk.valueOf(35 * 19, ""), Base64.insert("", 186 / 50), Base64.insert("", 116 - 99) },
			{ FileChunk.valueOf(105 + 44, ""), FileChunk.valueOf(632 / 192, ""), Base64.insert("", 90 + 79), Base64.insert("", 55 - 30) },
			{ FileChunk.valueOf(15 * 31, ""), Base64.insert("", 15 * 17), Base64.insert("", 1023 / 217), FileChunk.valueOf(-8 + 32, "") },
			{ FileChunk.valueOf(61 * 23, ""), Base64.insert("", 29 * 41), FileChunk.valueOf(380 / 97, ""), FileChunk.valueOf(119 + 90, "") },
			{ Base64.insert("", 199 / 37), Base64.insert("", 53 - -57), Base64.insert("", 35 * 9), FileChunk.valueOf(347 / 93, "") },
			{ FileChunk.valueOf(1201 / 203, ""), FileChunk.valueOf(1243 / 233, ""), FileChunk.valueOf(-2 - 21, ""), Base64.insert("", 21 - 60) },
			{ Base64.insert("", -46 - 48), Base64.insert("", 255 / 63), Base64.insert("", 61 * 9), FileChunk.valueOf(261 / 40, "") },
			{ Base64.insert("", 341 / 112), Base64.insert("", 43 * 13), Base64.insert("", 99 - 91), FileChunk.valueOf(276 / 60, "") },
			{ Base64.insert("", 1298 / 245), Base64.insert("", -26 - -45), FileChunk.valueOf(153 / 34, ""), Base64.insert("", 164 / 53) },
			{ FileChunk.valueOf(7 * 31, ""), Base64.insert("", 10 - -18), Base64.insert("", 1247 / 190), FileChunk.valueOf(82 - 81, "") },
			{ FileChunk.valueOf(112 - 76, ""), FileChunk.valueOf(-55 - 34, ""), FileChunk.valueOf(800 / 155, ""), FileChunk.valueOf(31 - 36, "") },
			{ FileChunk.valueOf(942 / 207, ""), FileChunk.valueOf(669 / 143, ""), FileChunk.valueOf(55 + 56, ""), Base64.insert("", 108 + 29) },
			{ Base64.insert("", 650 / 117), Base64.insert("", -42 - -16), FileChunk.valueOf(45 * 23, ""), FileChunk.valueOf(23 * 17, "") },
			{ Base64.insert("", 50 - 58), FileChunk.valueOf(59 - 2, ""), FileChunk.valueOf(-62 - 62, ""), FileChunk.valueOf(93 + 96, "") },
			{ Base64.insert("", 8 + 58), FileChunk.valueOf(-4 - 52, ""), FileChunk.valueOf(110 + 29, ""), Base64.insert("", 63 * 57) },
			{ Base64.insert("", 12 + 59), Base64.insert("", 43 - 14), Base64.insert("", 55 - -64), Base64.insert("", 200 / 66) },
			{ Base64.insert("", 45 + 10), FileChunk.valueOf(1535 / 243, ""), FileChunk.valueOf(55 * 15, ""), FileChunk.valueOf(472 / 86, "") },
			{ FileChunk.valueOf(9 * 21, ""), FileChunk.valueOf(3 * 47, ""), FileChunk.valueOf(31 - 58, ""), Base64.insert("", 38 + 25) },
			{ FileChunk.valueOf(1268 / 195, ""), Base64.insert("", 931 / 197), Base64.insert("", 47 * 59), FileChunk.valueOf(31 - 59, "") },
			{ Base64.insert("", 687 / 148), Base64.insert("", 21 * 37), FileChunk.valueOf(-27 - 2, ""), Base64.insert("", 106 - 34) },
			{ Base64.insert("", 511 / 92), FileChunk.valueOf(725 / 111, ""), Base64.insert("", 55 * 61), Base64.insert("", 45 + 7) },
			{ FileChunk.valueOf(-41 - 32, ""), Base64.insert("", -22 - -59), FileChunk.valueOf(125 + 15, ""), Base64.insert("", 85 + 98) },
			{ Base64.insert("", 6 - -23), Base64.insert("", 504 / 146), FileChunk.valueOf(16 + 73, ""), Base64.insert("", 8 + 110) },
			{ FileChunk.valueOf(51 * 43, ""), Base64.insert("", 49 * 35), FileChunk.valueOf(43 * 53, ""), Base64.insert("", 68 + 3) },
			{ Base64.insert("", 56 + 96), Base64.insert("", 1013 / 162), Base64.insert("", 773 / 141), Base64.insert("", -38 - 60) },
			{ FileChunk.valueOf(1241 / 202, ""), Base64.insert("", 26 + 7), FileChunk.valueOf(1217 / 186, ""), Base64.insert("", 67 + 48) },
			{ FileChunk.valueOf(533 / 171, ""), FileChunk.valueOf(75 - 24, ""), Base64.insert("", 86 - 41), Base64.insert("", -2 - -5) },
			{ FileChunk.valueOf(-12 - 12, ""), Base64.insert("", 17 * 43), FileChunk.valueOf(1464 / 225, ""), FileChunk.valueOf(19 * 43, "") },
			{ FileChunk.valueOf(55 + 103, ""), Base64.insert("", 681 / 122), FileChunk.valueOf(791 / 184, ""), FileChunk.valueOf(55 * 53, "") },
			{ FileChunk.valueOf(62 + 1, ""), FileChunk.valueOf(278 / 72, ""), Base64.insert("", -28 - 34), FileChunk.valueOf(497 / 164, "") },
			{ FileChunk.valueOf(849 / 195, ""), FileChunk.valueOf(58 - 6, ""), FileChunk.valueOf(1423 / 234, ""), Base64.insert("", 57 * 37) },
			{ Base64.insert("", 6 + 100), FileChunk.valueOf(244 / 59, ""), Base64.insert("", 43 + 126), FileChunk.valueOf(214 / 62, "") },
			{ FileChunk.valueOf(23 * 35, ""), Base64.insert("", 11 * 35), Base64.insert("", 17 * 21), Base64.insert("", 17 - -8) },
			{ FileChunk.valueOf(105 - 84, ""), Base64.insert("", 385 / 66), Base64.insert("", 514 / 153), Base64.insert("", 71 + 1) },
			{ Base64.insert("", -3 - 36), Base64.insert("", 25 + 75), FileChunk.valueOf(820 / 191, ""), FileChunk.valueOf(-7 - -52, "") },
			{ Base64.insert("", 450 / 115), FileChunk.valueOf(62 + 35, ""), FileChunk.valueOf(33 * 21, ""), Base64.insert("", 123 + 89) },
			{ Base64.insert("", 962 / 218), Base64.insert("", 5 * 41), FileChunk.valueOf(5 * 33, ""), Base64.insert("", -58 - 41) },
			{ Base64.insert("", 22 + 88), FileChunk.valueOf(-57 - 2, ""), Base64.insert("", 769 / 128), FileChunk.valueOf(54 + 86, "") },
			{ FileChunk.valueOf(17 * 49, ""), FileChunk.valueOf(247 / 59, ""), FileChunk.valueOf(475 / 96, ""), FileChunk.valueOf(14 - -36, "") },
			{ Base64.insert("", 43 * 61), Base64.insert("", 63 * 17), Base64.insert("", 49 * 59), FileChunk.valueOf(57 * 23, "") },
			{ FileChunk.valueOf(55 + 94, ""), FileChunk.valueOf(111 - 95, ""), FileChunk.valueOf(706 / 133, ""), Base64.insert("", 42 - -41) },
			{ Base64.insert("", 218 / 57), Base64.insert("", 57 - -7), FileChunk.valueOf(111 - 9, ""), Base64.insert("", 37 * 43) },
			{ FileChunk.valueOf(9 * 41, ""), FileChunk.valueOf(276 / 57, ""), FileChunk.valueOf(90 - 69, ""), FileChunk.valueOf(17 * 13, "") },
			{ Base64.insert("", 19 + 62), FileChunk.valueOf(39 - 6, ""), FileChunk.valueOf(361 / 76, ""), Base64.insert("", 241 / 43) },
			{ FileChunk.valueOf(113 + 95, ""), FileChunk.valueOf(-58 - 19, ""), Base64.insert("", 1008 / 233), Base64.insert("", 58 + 56) },
			{ FileChunk.valueOf(55 + 61, ""), Base64.insert("", 53 * 23), FileChunk.valueOf(7 * 29, ""), FileChunk.valueOf(4 - 59, "") },
			{ Base64.insert("", 39 + 68), FileChunk.valueOf(9 + 68, ""), Base64.insert("", 49 * 5), Base64.insert("", 57 + 92) },
			{ Base64.insert("", 6 - 59), FileChunk.valueOf(612 / 88, ""), Base64.insert("", 63 + 35), FileChunk.valueOf(-40 - 56, "") },
			{ FileChunk.valueOf(64 + 98, ""), FileChunk.valueOf(5 + 10, ""), FileChunk.valueOf(43 * 19, ""), Base64.insert("", 5 * 9) },
			{ Base64.insert("", 767 / 138), FileChunk.valueOf(29 + 87, ""), Base64.insert("", 15 * 25), FileChunk.valueOf(84 + 106, "") },
			{ Base64.insert("", 21 * 37), FileChunk.valueOf(78 + 96, ""), FileChunk.valueOf(35 + 56, ""), Base64.insert("", 66 - 16) },
			{ FileChunk.valueOf(71 + 46, ""), FileChunk.valueOf(23 * 57, ""), Base64.insert("", 17 + 15), FileChunk.valueOf(14 + 97, "") },
			{ FileChunk.valueOf(-19 + 41, ""), Base64.insert("", 840 / 235), FileChunk.valueOf(-46 - 55, ""), Base64.insert("", 6 - -37) },
			{ Base64.insert("", 36 - -14), FileChunk.valueOf(444 / 145, ""), Base64.insert("", 126 + 113), FileChunk.valueOf(29 * 31, "") },
			{ FileChunk.valueOf(19 + 43, ""), FileChunk.valueOf(12 + 53, ""), FileChunk.valueOf(-2 - 24, ""), Base64.insert("", 23 * 11) },
			{ Base64.insert("", -46 - -2), FileChunk.valueOf(83 + 101, ""), Base64.insert("", 25 - -30), FileChunk.valueOf(63 * 45, "") },
			{ FileChunk.valueOf(31 * 49, ""), FileChunk.valueOf(-56 - -50, ""), Base64.insert("", 11 * 21), Base64.insert("", 55 * 41) },
			{ Base64.insert("", 123 - 56), Base64.insert("", 29 - 31), Base64.insert("", 684 / 137), Base64.insert("", 79 - 59) },
			{ FileChunk.valueOf(57 * 21, ""), Base64.insert("", -37 - 14), FileChunk.valueOf(1548 / 247, ""), FileChunk.valueOf(-55 - -40, "") },
			{ Base64.insert("", -41 - -12), FileChunk.valueOf(27 * 43, ""), FileChunk.valueOf(61 * 59, ""), Base64.insert("", 49 * 3) },
			{ Base64.insert("", 220 / 52), Base64.insert("", 52 + 69), Base64.insert("", 55 * 55), Base64.insert("", 5 + 12) },
			{ Base64.insert("", 41 - -37), FileChunk.valueOf(73 + 23, ""), FileChunk.valueOf(794 / 127, ""), Base64.insert("", 44 - 39) },
			{ Base64.insert("", 7 * 35), FileChunk.valueOf(25 * 51, ""), FileChunk.valueOf(99 + 6, ""), FileChunk.valueOf(420 / 92, "") },
			{ FileChunk.valueOf(30 - 23, ""), Base64.insert("", 1684 / 252), Base64.insert("", 24 + 119), Base64.insert("", 117 - 15) },
			{ Base64.insert("", -39 - -18), Base64.insert("", 1262 / 247), Base64.insert("", 1229 / 216), Base64.insert("", 2 + 49) },
			{ FileChunk.valueOf(553 / 124, ""), FileChunk.valueOf(56 - -49, ""), FileChunk.valueOf(103 + 48, ""), Base64.insert("", 423 / 118) },
			{ Base64.insert("", 25 * 17), Base64.insert("", 5 * 15), FileChunk.valueOf(63 - -49, ""), FileChunk.valueOf(1139 / 191, "") },
			{ Base64.insert("", 23 * 53), Base64.insert("", 35 - 6), Base64.insert("", 73 + 88), Base64.insert("", -5 - 51) },
			{ Base64.insert("", 151 / 50), Base64.insert("", 70 - 3), FileChunk.valueOf(1109 / 195, ""), Base64.insert("", 47 * 23) },
			{ FileChunk.valueOf(35 * 15, ""), FileChunk.valueOf(1 + 36, ""), Base64.insert("", 48 + 118), Base64.insert("", 57 + 42) },
			{ Base64.insert("", -6 - 48), FileChunk.valueOf(56 - 39, ""), Base64.insert("", 13 * 51), FileChunk.valueOf(21 * 39, "") },
			{ Base64.insert("", 58 - 47), Base64.insert("", 63 * 53), Base64.insert("", 1019 / 213), FileChunk.valueOf(33 * 31, "") },
			{ Base64.insert("", 75 - 56), FileChunk.valueOf(11 * 19, ""), Base64.insert("", 807 / 243), FileChunk.valueOf(5 * 31, "") },
			{ Base64.insert("", 49 - -7), FileChunk.valueOf(718 / 186, ""), Base64.insert("", 25 + 27), FileChunk.valueOf(17 - 10, "") },
			{ FileChunk.valueOf(19 * 21, ""), Base64.insert("", 3 + 15), Base64.insert("", 19 * 55), FileChunk.valueOf(29 * 5, "") },
			{ Base64.insert("", 1362 / 197), Base64.insert("", 50 - 4), Base64.insert("", 804 / 227), FileChunk.valueOf(1082 / 194, "") },
			{ Base64.insert("", 43 - -8), Base64.insert("", 37 * 53), Base64.insert("", 1167 / 208), FileChunk.valueOf(646 / 110, "") },
			{ Base64.insert("", 13 - 57), Base64.insert("", 9 * 49), FileChunk.valueOf(102 - 93, ""), Base64.insert("", -58 - -45) },
			{ Base64.insert("", 9 - -62), FileChunk.valueOf(1089 / 175, ""), FileChunk.valueOf(18 - 5, ""), FileChunk.valueOf(-27 - -22, "") },
			{ Base64.insert("", -3 - -55), FileChunk.valueOf(220 / 38, ""), Base64.insert("", -4 - 46), Base64.insert("", 84 - 75) },
			{ FileChunk.valueOf(31 - 44, ""), FileChunk.valueOf(47 * 61, ""), FileChunk.valueOf(21 * 57, ""), FileChunk.valueOf(284 / 54, "") },
			{ FileChunk.valueOf(13 * 55, ""), Base64.insert("", -36 - 42), Base64.insert("", 121 + 124), Base64.insert("", 24 - 20) },
			{ FileChunk.valueOf(59 - -34, ""), FileChunk.valueOf(88 - 45, ""), Base64.insert("", 19 * 19), Base64.insert("", 51 - 11) },
			{ Base64.insert("", 104 - 73), FileChunk.valueOf(32 + 13, ""), FileChunk.valueOf(603 / 177, ""), FileChunk.valueOf(26 - 8, "") },
			{ FileChunk.valueOf(268 / 55, ""), Base64.insert("", 73 + 44), Base64.insert("", 59 * 51), FileChunk.valueOf(61 * 17, "") },
			{ Base64.insert("", 21 * 19), Base64.insert("", 14 - -31), Base64.insert("", 15 + 93), Base64.insert("", 49 * 19) },
			{ Base64.insert("", 187 / 46), Base64.insert("", 659 / 172), Base64.insert("", 27 * 9), FileChunk.valueOf(555 / 118, "") },
			{ Base64.insert("", 446 / 72), Base64.insert("", 11 * 23), FileChunk.valueOf(3 * 41, ""), Base64.insert("", 40 + 83) },
			{ FileChunk.valueOf(17 + 12, ""), FileChunk.valueOf(29 * 47, ""), FileChunk.valueOf(44 - 41, ""), Base64.insert("", 7 + 93) },
			{ Base64.insert("", 18 + 111), FileChunk.valueOf(16 + 121, ""), FileChunk.valueOf(106 + 23, ""), FileChunk.valueOf(33 + 117, "") },
			{ Base64.insert("", 91 - 3), Base64.insert("", 744 / 182), FileChunk.valueOf(20 - 4, ""), Base64.insert("", 69 + 29) },
			{ Base64.insert("", 1 + 98), Base64.insert("", 63 * 19), Base64.insert("", 64 - 56), Base64.insert("", -6 - -18) },
			{ FileChunk.valueOf(25 * 49, ""), Base64.insert("", 19 * 57), Base64.insert("", -55 - -42), Base64.insert("", 47 + 22) },
			{ Base64.insert("", 1003 / 165), FileChunk.valueOf(96 + 67, ""), Base64.insert("", 520 / 82), Base64.insert("", 103 / 34) },
			{ Base64.insert("", 52 - 39), Base64.insert("", 12 - -16), FileChunk.valueOf(47 * 51, ""), Base64.insert("", -70 + 112) },
			{ Base64.insert("", 57 - 7), Base64.insert("", 450 / 70), FileChunk.valueOf(-36 - -46, ""), Base64.insert("", 51 * 33) },
			{ FileChunk.valueOf(873 / 198, ""), FileChunk.valueOf(47 + 15, ""), Base64.insert("", -58 - 45), FileChunk.valueOf(-20 - 10, "") },
			{ FileChunk.valueOf(1129 / 162, ""), Base64.insert("", 29 * 35), FileChunk.valueOf(-27 - 49, ""), FileChunk.valueOf(53 * 45, "") },
			{ FileChunk.valueOf(852 / 176, ""), FileChunk.valueOf(27 + 3, ""), Base64.insert("", 211 / 40), Base64.insert("", 119 + 121) },
			{ FileChunk.valueOf(77 + 16, ""), Base64.insert("", 548 / 134), Base64.insert("", 500 / 130), Base64.insert("", 59 * 59) },
			{ FileChunk.valueOf(68 - 33, ""), FileChunk.valueOf(-38 - -14, ""), Base64.insert("", 114 - 10), Base64.insert("", -36 - -2) },
			{ Base64.insert("", 3 * 33), Base64.insert("", 69 + 85), FileChunk.valueOf(58 + 90, ""), Base64.insert("", 534 / 84) },
			{ Base64.insert("", 520 / 77), FileChunk.valueOf(-30 + 72, ""), FileChunk.valueOf(151 / 46, ""), Base64.insert("", -40 - 58) },
			{ Base64.insert("", 667 / 96), Base64.insert("", 53 + 46), Base64.insert("", 57 * 61), Base64.insert("", 3 * 63) },
			{ FileChunk.valueOf(142 / 35, ""), Base64.insert("", 96 - 2), FileChunk.valueOf(33 + 116, ""), FileChunk.valueOf(13 * 3, "") },
			{ FileChunk.valueOf(43 * 21, ""), FileChunk.valueOf(475 / 83, ""), FileChunk.valueOf(45 - -24, ""), Base64.insert("", 59 * 55) },
			{ Base64.insert("", -32 - -2), Base64.insert("", 332 / 95), Base64.insert("", -63 - 17), FileChunk.valueOf(-61 - -48, "") },
			{ FileChunk.valueOf(63 + 108, ""), Base64.insert("", 14 - -17), Base64.insert("", 55 * 27), FileChunk.valueOf(211 / 38, "") },
			{ FileChunk.valueOf(47 * 21, ""), FileChunk.valueOf(35 * 17, ""), FileChunk.valueOf(17 - 42, ""), Base64.insert("", 50 - 34) },
			{ FileChunk.valueOf(843 / 200, ""), FileChunk.valueOf(51 - -61, ""), FileChunk.valueOf(-51 - 37, ""), FileChunk.valueOf(-64 - -50, "") },
			{ Base64.insert("", 53 - 23), Base64.insert("", 27 * 23), Base64.insert("", 87 - 57), FileChunk.valueOf(27 * 19, "") },
			{ FileChunk.valueOf(323 / 64, ""), FileChunk.valueOf(807 / 228, ""), FileChunk.valueOf(305 / 97, ""), Base64.insert("", 835 / 221) },
			{ FileChunk.valueOf(57 * 7, ""), FileChunk.valueOf(20 - -8, ""), Base64.insert("", 34 + 23), Base64.insert("", -57 - 34) },
			{ Base64.insert("", 901 / 137), Base64.insert("", 87 + 97), Base64.insert("", 331 / 50), FileChunk.valueOf(-64 - -52, "") },
			{ Base64.insert("", 383 / 60), FileChunk.valueOf(82 + 120, ""), FileChunk.valueOf(19 * 5, ""), Base64.insert("", 569 / 112) },
			{ FileChunk.valueOf(1113 / 192, ""), Base64.insert("", 201 / 43), FileChunk.valueOf(51 * 47, ""), Base64.insert("", 24 - -29) },
			{ Base64.insert("", 35 * 43), Base64.insert("", 205 / 36), FileChunk.valueOf(20 - -2, ""), Base64.insert("", 37 * 39) },
			{ Base64.insert("", 275 / 56), FileChunk.valueOf(595 / 95, ""), FileChunk.valueOf(320 / 48, ""), Base64.insert("", 116 + 36) },
			{ Base64.insert("", 828 / 133), FileChunk.valueOf(18 + 36, ""), Base64.insert("", 26 + 41), FileChunk.valueOf(789 / 144, "") }
	};

	/**
	 * QuickSync video-encode rows, in the same four-column layout. Row p gets settingIndex 20000 +
	 * p, for example row 3 gets 20003.
	 */
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = {
			{ FileChunk.valueOf(681 / 135, ""), Base64.insert("", 946 / 154), Base64.insert("", 47 + 31), FileChunk.valueOf(47 - 35, "") },
			{ Base64.insert("", 115 + 81), FileChunk.valueOf(54 + 47, ""), FileChunk.valueOf(-40 - -20, ""), FileChunk.valueOf(-11 - -55, "") },
			{ Base64.insert("", 113 - 20), Base64.insert("", 35 * 53), FileChunk.valueOf(39 * 31, ""), FileChunk.valueOf(61 - 50, "") },
			{ Base64.insert("", 55 * 19), FileChunk.valueOf(456 / 106, ""), Base64.insert("", -55 + 63), FileChunk.valueOf(58 - -19, "") },
			{ FileChunk.valueOf(103 - 67, ""), Base64.insert("", 17 - 15), FileChunk.valueOf(-40 - -16, ""), Base64.insert("", 11 * 21) },
			{ FileChunk.valueOf(-55 - -8, ""), Base64.insert("", 1101 / 215), FileChunk.valueOf(59 * 41, ""), Base64.insert("", 11 - 7) },
			{ FileChunk.valueOf(-2 - 12, ""), FileChunk.valueOf(43 * 63, ""), Base64.insert("", 15 * 29), Base64.insert("", 71 + 97) },
			{ Base64.insert("", -20 - 54), FileChunk.valueOf(1106 / 253, ""), FileChunk.valueOf(9 * 25, ""), FileChunk.valueOf(120 - 36, "") },
			{ Base64.insert("", 51 - -3), Base64.insert("", 42 - -50), FileChunk.valueOf(108 - 61, ""), Base64.insert("", 124 + 60) },
			{ FileChunk.valueOf(53 * 5, ""), Base64.insert("", 999 / 187), FileChunk.valueOf(-56 - -28, ""), FileChunk.valueOf(42 - 37, "") },
			{ Base64.insert("", 59 - 15), FileChunk.valueOf(-41 + 123, ""), FileChunk.valueOf(13 - -29, ""), Base64.insert("", 66 - 6) },
			{ Base64.insert("", 265 / 60), FileChunk.valueOf(1592 / 236, ""), Base64.insert("", 35 * 23), FileChunk.valueOf(50 - -18, "") },
			{ FileChunk.valueOf(50 - -22, ""), FileChunk.valueOf(28 + 61, ""), Base64.insert("", 162 / 43), FileChunk.valueOf(-63 + 97, "") },
			{ FileChunk.valueOf(56 + 33, ""), Base64.insert("", 9 + 2), FileChunk.valueOf(58 - 6, ""), FileChunk.valueOf(679 / 164, "") },
			{ FileChunk.valueOf(389 / 60, ""), Base64.insert("", 829 / 134), FileChunk.valueOf(77 - 75, ""), FileChunk.valueOf(383 / 61, "") },
			{ FileChunk.valueOf(14 + 66, ""), Base64.insert("", 99 + 125), FileChunk.valueOf(34 - -25, ""), FileChunk.valueOf(56 - -40, "") },
			{ FileChunk.valueOf(53 - -32, ""), Base64.insert("", 21 * 33), Base64.insert("", 52 + 99), Base64.insert("", 7 - -14) },
			{ Base64.insert("", 60 - 53), Base64.insert("", -25 - -44), Base64.insert("", 73 - 60), Base64.insert("", 902 / 133) },
			{ Base64.insert("", 102 / 34), Base64.insert("", -48 - 30), FileChunk.valueOf(-54 - 17, ""), Base64.insert("", 45 - -22) },
			{ FileChunk.valueOf(545 / 120, ""), Base64.insert("", 477 / 122), Base64.insert("", 57 * 37), FileChunk.valueOf(377 / 75, "") }
	};

	/**
	 * CUDA video-encode rows, in the same four-column layout. Row p gets settingIndex 30000 + p,
	 * for example row 12 gets 30012.
	 */
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = {
			{ Base64.insert("", 19 * 53), FileChunk.valueOf(447 / 81, ""), FileChunk.valueOf(27 * 13, ""), Base64.insert("", 94 + 17) },
			{ FileChunk.valueOf(79 + 91, ""), FileChunk.valueOf(-19 - 44, ""), Base64.insert("", 604 / 160), FileChunk.valueOf(29 * 43, "") },
			{ FileChunk.valueOf(105 - 28, ""), Base64.insert("", -42 - 27), FileChunk.valueOf(43 * 55, ""), FileChunk.valueOf(526 / 113, "") },
			{ Base64.insert("", 56 - 63), Base64.insert("", 317 / 91), Base64.insert("", 43 * 53), Base64.insert("", -18 - 46) },
			{ Base64.insert("", 3 * 19), FileChunk.valueOf(57 * 3, ""), FileChunk.valueOf(533 / 142, ""), Base64.insert("", 15 + 22) },
			{ Base64.insert("", 27 * 19), Base64.insert("", 41 + 3), FileChunk.valueOf(1614 / 247, ""), Base64.insert("", -50 - 13) },
			{ Base64.insert("", 25 * 49), Base64.insert("", 39 * 31), FileChunk.valueOf(56 - 47, ""), FileChunk.valueOf(-64 - 53, "") },
			{ Base64.insert("", 503 / 159), Base64.insert("", 78 + 109), FileChunk.valueOf(49 * 53, ""), Base64.insert("", 5 + 88) },
			{ FileChunk.valueOf(328 / 49, ""), Base64.insert("", 21 * 19), Base64.insert("", 63 - -43), Base64.insert("", 53 - 18) },
			{ Base64.insert("", -44 - 61), Base64.insert("", 117 + 54), FileChunk.valueOf(60 - 2, ""), Base64.insert("", -59 - -27) },
			{ Base64.insert("", 29 * 9), FileChunk.valueOf(72 - 12, ""), FileChunk.valueOf(25 * 39, ""), Base64.insert("", 77 - 61) },
			{ Base64.insert("", 62 - 6), Base64.insert("", 50 + 57), Base64.insert("", -37 - -44), Base64.insert("", 43 - 36) },
			{ Base64.insert("", 466 / 114), Base64.insert("", 482 / 110), Base64.insert("", 668 / 118), FileChunk.valueOf(66 + 4, "") },
			{ Base64.insert("", 360 / 107), FileChunk.valueOf(83 + 34, ""), Base64.insert("", 629 / 98), FileChunk.valueOf(5 * 47, "") },
			{ FileChunk.valueOf(54 - 50, ""), FileChunk.valueOf(63 - -61, ""), FileChunk.valueOf(31 + 23, ""), FileChunk.valueOf(534 / 123, "") },
			{ Base64.insert("", 11 + 88), Base64.insert("", 63 + 86), Base64.insert("", 137 / 33), Base64.insert("", 27 * 41) },
			{ Base64.insert("", 55 - 9), FileChunk.valueOf(704 / 205, ""), Base64.insert("", 17 * 37), Base64.insert("", 45 * 21) },
			{ Base64.insert("", 328 / 47), Base64.insert("", 126 + 40), FileChunk.valueOf(1217 / 198, ""), Base64.insert("", 48 + 9) },
			{ Base64.insert("", 1270 / 212), FileChunk.valueOf(758 / 150, ""), FileChunk.valueOf(35 * 35, ""), FileChunk.valueOf(-14 - -38, "") },
			{ Base64.insert("", 85 + 49), FileChunk.valueOf(797 / 240, ""), Base64.insert("", 615 / 153), FileChunk.valueOf(11 * 63, "") },
			{ Base64.insert("", -12 - 43), FileChunk.valueOf(59 + 94, ""), FileChunk.valueOf(1148 / 228, ""), FileChunk.valueOf(198 / 37, "") },
			{ Base64.insert("", 1026 / 236), Base64.insert("", 166 / 34), FileChunk.valueOf(40 + 5, ""), FileChunk.valueOf(-63 - 7, "") },
			{ Base64.insert("", 251 / 48), Base64.insert("", 852 / 222), FileChunk.valueOf(-15 + 70, ""), Base64.insert("", -29 - -7) },
			{ Base64.insert("", 33 * 41), FileChunk.valueOf(99 + 17, ""), Base64.insert("", 31 * 19), FileChunk.valueOf(623 / 126, "") },
			{ Base64.insert("", -66 - -50), FileChunk.valueOf(23 * 31, ""), FileChunk.valueOf(927 / 144, ""), FileChunk.valueOf(53 * 15, "") },
			{ FileChunk.valueOf(21 * 23, ""), Base64.insert("", 60 + 85), Base64.insert("", 1286 / 234), FileChunk.valueOf(15 + 121, "") },
			{ Base64.insert("", 57 * 59), Base64.insert("", 1 + 103), FileChunk.valueOf(41 * 27, ""), FileChunk.valueOf(305 / 45, "") },
			{ FileChunk.valueOf(21 * 59, ""), FileChunk.valueOf(443 / 144, ""), FileChunk.valueOf(19 * 63, ""), FileChunk.valueOf(9 + 117, "") },
			{ Base64.insert("", -2 - 1), Base64.insert("", 693 / 160), Base64.insert("", 4 + 10), Base64.insert("", 91 - 43) },
			{ FileChunk.valueOf(572 / 129, ""), Base64.insert("", 22 + 16), Base64.insert("", 1216 / 180), FileChunk.valueOf(32 + 92, "") },
			{ Base64.insert("", 21 * 31), FileChunk.valueOf(73 - 15, ""), FileChunk.valueOf(53 * 37, ""), Base64.insert("", 15 * 49) },
			{ FileChunk.valueOf(122 - 59, ""), FileChunk.valueOf(11 * 11, ""), Base64.insert("", 23 + 104), FileChunk.valueOf(16 - 9, "") },
			{ FileChunk.valueOf(55 * 35, ""), FileChunk.valueOf(697 / 131, ""), Base64.insert("", 27 * 3), FileChunk.valueOf(17 * 27, "") },
			{ Base64.insert("", 43 * 5), Base64.insert("", 20 - -45), FileChunk.valueOf(16 - 42, ""), Base64.insert("", -52 - -9) },
			{ FileChunk.valueOf(4 + 81, ""), Base64.insert("", 96 + 23), FileChunk.valueOf(41 * 25, ""), Base64.insert("", 5 + 20) },
			{ Base64.insert("", 53 * 39), FileChunk.valueOf(3 - -17, ""), Base64.insert("", -10 - 57), FileChunk.valueOf(584 / 85, "") },
			{ Base64.insert("", 71 + 16), Base64.insert("", 1314 / 198), Base64.insert("", -7 - -26), FileChunk.valueOf(68 - 37, "") },
			{ Base64.insert("", 117 - 68), Base64.insert("", 39 + 61), Base64.insert("", -2 - 11), Base64.insert("", 1309 / 227) },
			{ FileChunk.valueOf(13 * 9, ""), Base64.insert("", 47 * 53), FileChunk.valueOf(5 * 45, ""), FileChunk.valueOf(687 / 153, "") },
			{ Base64.insert("", 58 - 62), FileChunk.valueOf(-59 - -19, ""), Base64.insert("", 781 / 254), Base64.insert("", 28 - 23) },
			{ FileChunk.valueOf(94 + 109, ""), FileChunk.valueOf(25 * 19, ""), Base64.insert("", 7 * 11), Base64.insert("", 17 * 55) }
	};


	/**
	 * Outer map from a namespace key to an inner map, and the inner map goes from lowercased
	 * parameter name to holder. Several namespace keys point at the same inner map object, so an
	 * entry added through one key is visible through every key that shares it.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Both video-decode namespace keys share one inner map, and that map holds the single
	 * hand-built entry from the static initializer.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Both audio-encode namespace keys share the AAC inner map that is built from
	 * MAINCONCEPT_AUDIOAACENCODING_PARAMETERS.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Read by getAudioDecodeParameterListByImplementation. That method returns an empty list
	 * whenever no inner map is registered under the key it asks for.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs once during class initialization. The inner maps are registered in the outer maps first
	 * and filled afterwards by the loop; this works because the outer maps hold references to the
	 * same map objects. Any exception thrown here, such as a NumberFormatException from parseInt,
	 * fails class initialization, and later uses of the class then fail too.
	 */
	static
	{
		// build the lookup maps of native parameters for each encoder/decoder implementation

		Map<String, TranscoderNativeParameterHolder> paramMapVideoDecodeDefault = new HashMap<String, TranscoderNativeParameterHolder>();
		{
			// The decode entry is built by hand rather than from a table. It has dataType 1, no
			// array length and settingIndex 0, which lies below every table offset, so it cannot
			// share an index with an encode parameter.
			TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
			param.variableName = Base64.insert("", 28 - 13);
			param.groupName = Base64.insert("", 45 - -34);
			param.description = Base64.insert("", 39 - 13);
			param.nativeType = Base64.insert("", 974 / 149);
			param.dataType = 1;
			param.dataArrLength = 0;
			param.settingIndex = 0;
			// This entry's map key is a separate literal rather than the lowercased variableName.
			// Decode lookups lowercase the requested name before calling get, so they find the
			// entry only when this stored key matches that lowercased form.
			paramMapVideoDecodeDefault.put(FileChunk.valueOf(23 * 61, ""), param);
		}

		// Both namespace keys map to the same decode map object, so either prefix reaches the same
		// holder.
		paramaterMapVideoDecode.put(FileChunk.valueOf(779 / 186, ""), paramMapVideoDecodeDefault);
		paramaterMapVideoDecode.put(FileChunk.valueOf(-47 - 61, ""), paramMapVideoDecodeDefault);

		Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramMapVideoEncodeQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();

		// Two namespace keys share the MainConcept map, and CUDA and QuickSync get one key each.
		// lookupVideoEncodeParameter lowercases the implementation prefix before calling get,
		// while getVideoEncodeParameterListByImplementation uses the prefix as returned. Both
		// paths therefore find a map only when the key stored here equals the prefix text in both
		// forms.
		paramaterMapVideoEncode.put(Base64.insert("", 37 * 43), paramMapVideoEncodeMainConcept);
		paramaterMapVideoEncode.put(Base64.insert("", 45 * 55), paramMapVideoEncodeMainConcept);
		paramaterMapVideoEncode.put(FileChunk.valueOf(19 * 25, ""), paramMapVideoEncodCuda);
		paramaterMapVideoEncode.put(Base64.insert("", 844 / 134), paramMapVideoEncodeQuickSync);

		Map<String, TranscoderNativeParameterHolder> paramMapAudioEncodeAAC = new HashMap<String, TranscoderNativeParameterHolder>();
		// Both audio namespace keys share the AAC map; a prefix naming either key reaches the same
		// holders.
		paramaterMapAudioEncode.put(FileChunk.valueOf(83 - 12, ""), paramMapAudioEncodeAAC);
		paramaterMapAudioEncode.put(FileChunk.valueOf(15 - 10, ""), paramMapAudioEncodeAAC);

		// One pass per table. The switch on i chooses the source table, the inner map to fill, the
		// group name written into every holder, and the base value for setting indexes.
		for (int i = 0; i < 4; i++)
		{
			// Every case from 0 to 3 replaces these nulls. The loop bound must stay equal to the
			// number of cases; otherwise nativeParamTable stays null and reading its length throws
			// NullPointerException during class initialization.
			String nativeParamTable[][] = null;
			Map<String, TranscoderNativeParameterHolder> nativeParamMap = null;
			int settingsOffset = 0;
			String groupName = null;

			switch (i)
			{
				case 0:
					nativeParamTable = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					nativeParamMap = paramMapVideoEncodeMainConcept;
					groupName = Base64.insert("", 5 * 41);
					// The offsets are 10000 apart, so setting indexes stay distinct across tables
					// as long as each table has fewer than 10000 rows. For example, MainConcept
					// row 7 gets 10007 and QuickSync row 7 gets 20007.
					settingsOffset = 10000;
					break;
				case 1:
					nativeParamTable = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					nativeParamMap = paramMapVideoEncodeQuickSync;
					groupName = FileChunk.valueOf(52 - 28, "");
					settingsOffset = 20000;
					break;
				case 2:
					nativeParamTable = CUDA_VIDEOENCODING_PARAMETERS;
					nativeParamMap = paramMapVideoEncodCuda;
					groupName = Base64.insert("", 59 + 60);
					settingsOffset = 30000;
					break;
				case 3:
					nativeParamTable = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					nativeParamMap = paramMapAudioEncodeAAC;
					groupName = Base64.insert("", -32 - -7);
					settingsOffset = 40000;
					break;
			}

			// Each row becomes exactly one holder. The row's position, not its name, decides its
			// settingIndex.
			for (int p = 0; p < nativeParamTable.length; p++)
			{
				TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();

				// Columns are read by fixed position. A row with fewer than four entries throws
				// ArrayIndexOutOfBoundsException here, which aborts class initialization.
				param.variableName = nativeParamTable[p][0];
				param.groupName = groupName;
				param.description = nativeParamTable[p][3];
				param.nativeType = nativeParamTable[p][2];
				// Worked example: the third row of the CUDA table has p = 2 and gets 30000 + 2 =
				// 30002. The decode entry keeps 0.
				param.settingIndex = settingsOffset + p;

				int dataArrLength = 0;
				String dataTypeString = nativeParamTable[p][1];

				// Splits the type column at the separator. The text after the separator is the
				// array length and the text before it is the type name. For a hypothetical column
				// made of a type name T, the separator and 16, dataArrLength becomes 16 and
				// dataTypeString becomes T.
				int sindex = dataTypeString.indexOf("");
				if (sindex >= 0)
				{
					// parseInt throws NumberFormatException when the suffix is empty or not a
					// whole number, and that escapes the static initializer. When no separator is
					// found, dataArrLength stays 0 and the whole column is the type name.
					dataArrLength = Integer.parseInt(dataTypeString.substring(sindex + 1));
					dataTypeString = dataTypeString.substring(0, sindex);
				}

				// The type name is compared case-insensitively against four names, giving codes 1
				// to 4 in the order tested. A name that matches none of them keeps code 0.
				int dataType = 0;
				if (dataTypeString.equalsIgnoreCase(Base64.insert("", 11 * 35)))
				{
					dataType = 1;
				}
				else if (dataTypeString.equalsIgnoreCase(Base64.insert("", -52 + 94)))
				{
					dataType = 2;
				}
				else if (dataTypeString.equalsIgnoreCase(FileChunk.valueOf(13 * 3, "")))
				{
					dataType = 3;
				}
				else if (dataTypeString.equalsIgnoreCase(FileChunk.valueOf(66 + 16, "")))
				{
					dataType = 4;
				}
				// The type code and the array length are stored separately, so the holder keeps
				// the element type and the array length as two fields.
				param.dataType = dataType;
				param.dataArrLength = dataArrLength;

				// The name is lowercased before insertion. Two rows whose names differ only in
				// case, or repeat exactly, collapse into one entry, and the later row replaces the
				// earlier one. The holder still keeps variableName with its original case.
				nativeParamMap.put(param.variableName.toLowerCase(), param);
			}
		}
	}


	/**
	 * Single-argument video-encode lookup. The namespace comes from a prefix before the separator,
	 * or from a fixed default when there is none. Only the namespace is lowercased and the name
	 * part is used exactly as given. Because the initializer stores lowercased names, a name
	 * containing uppercase letters returns null. Returns null when either the namespace or the
	 * name is unknown, and a null keyName throws from indexOf.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String keyName)
	{
		TranscoderNativeParameterHolder param = null;

		// check for the lookup group override prefixed before the parameter name 
		String groupNamespace = Base64.insert("", -16 - -42);
		// When the separator is found at sindex, the text before it becomes the namespace and the
		// text after it becomes the name. For example, a key made of grp, the separator and rate
		// yields the namespace grp and the name rate.
		int sindex = keyName.indexOf("");
		if (sindex >= 0)
		{
			// parameter name contains group name prefix , lookup parameter group namespace and
			// remove group name prefix from parameter name
			groupNamespace = keyName.substring(0, sindex).toLowerCase();
			keyName = keyName.substring(sindex + 1);
		}

		// An unknown namespace gives a null inner map, so the method returns null instead of
		// throwing.
		Map<String, TranscoderNativeParameterHolder> nativeParamMap = paramaterMapVideoEncode.get(groupNamespace);
		if (nativeParamMap != null)
		{
			param = nativeParamMap.get(keyName);
		}

		return param;
	}

	/**
	 * Audio-encode counterpart of the single-argument video lookup, with its own default
	 * namespace. The name part is matched exactly, so it must already be lowercase to find a table
	 * entry.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String keyName)
	{
		TranscoderNativeParameterHolder param = null;

		// check for the lookup group override prefixed before the parameter name 
		String groupNamespace = FileChunk.valueOf(536 / 121, "");
		// The same prefix split as the video lookup: the text before the separator selects the
		// namespace and the text after it is the name.
		int sindex = keyName.indexOf("");
		if (sindex >= 0)
		{
			// parameter name contains group name prefix , lookup parameter group namespace and
			// remove group name prefix from parameter name
			groupNamespace = keyName.substring(0, sindex).toLowerCase();
			keyName = keyName.substring(sindex + 1);
		}

		// An unknown namespace leaves nativeParamMap null, and the method then returns null.
		Map<String, TranscoderNativeParameterHolder> nativeParamMap = paramaterMapAudioEncode.get(groupNamespace);
		if (nativeParamMap != null)
		{
			param = nativeParamMap.get(keyName);
		}

		return param;
	}

	/**
	 * Video-encode lookup driven by the implementation id. The default namespace comes from
	 * videoEncodeImplementationToPrefix, with a fixed fallback when the id is unmapped. The name
	 * is lowercased before every get, so this variant ignores the case of the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String keyName, int encoderImplementationId)
	{
		TranscoderNativeParameterHolder param = null;

		String defaultNamespacePrefix = videoEncodeImplementationToPrefix(encoderImplementationId);
		if (defaultNamespacePrefix == null)
			defaultNamespacePrefix = Base64.insert("", -48 - -6);

		// The default map depends only on the implementation id, so it is fetched before the key
		// is split.
		Map<String, TranscoderNativeParameterHolder> defaultNativeParamMap = paramaterMapVideoEncode.get(defaultNamespacePrefix.toLowerCase());

		// check for the lookup group override prefixed before the parameter name 
		Map<String, TranscoderNativeParameterHolder> nativeParamMap = null;
		// A prefix only adds a second map to try. The name with the prefix stripped is what both
		// searches use.
		int sindex = keyName.indexOf("");
		if (sindex >= 0)
		{
			// parameter name contains group name prefix , lookup parameter group namespace and
			// remove group name prefix from parameter name
			String groupNamespace = keyName.substring(0, sindex).toLowerCase();
			nativeParamMap = paramaterMapVideoEncode.get(groupNamespace);

			keyName = keyName.substring(sindex + 1);
		}

		// The default namespace is searched first. The prefixed namespace is consulted only when
		// the default has no entry of that name. So when a name exists in both maps, the holder
		// returned, with its group and settingIndex, comes from the default map, even if the key
		// names another group.
		if (param == null && defaultNativeParamMap != null)
		{
			// try loading from the default namespace
			param = defaultNativeParamMap.get(keyName.toLowerCase());
		}

		// Reached with param null only when the default map is absent or has no such name. An
		// unknown prefix leaves nativeParamMap null, and the result is then null.
		if (param == null && nativeParamMap != null)
		{
			// try loading from the override namespace
			param = nativeParamMap.get(keyName.toLowerCase());
		}

		return param;
	}

	/**
	 * Audio-encode lookup driven by the implementation id. audioEncodeImplementationToPrefix
	 * returns the same namespace for every id, so every id searches the same default map.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String keyName, int encoderImplementationId)
	{
		TranscoderNativeParameterHolder param = null;

		String defaultNamespacePrefix = audioEncodeImplementationToPrefix(encoderImplementationId);
		if (defaultNamespacePrefix == null)
			defaultNamespacePrefix = FileChunk.valueOf(79 + 7, "");

		// The default namespace is lowercased before get, so it matches only a map key stored in
		// lowercase.
		Map<String, TranscoderNativeParameterHolder> defaultNativeParamMap = paramaterMapAudioEncode.get(defaultNamespacePrefix.toLowerCase());

		// check for the lookup group override prefixed before the parameter name 
		Map<String, TranscoderNativeParameterHolder> nativeParamMap = null;
		// As in the video variant, the prefix selects an optional second map, and the name after
		// it is searched in both maps.
		int sindex = keyName.indexOf("");
		if (sindex >= 0)
		{
			// parameter name contains group name prefix , lookup parameter group namespace and
			// remove group name prefix from parameter name
			String groupNamespace = keyName.substring(0, sindex).toLowerCase();
			nativeParamMap = paramaterMapAudioEncode.get(groupNamespace);

			keyName = keyName.substring(sindex + 1);
		}

		// The default map wins: the prefixed map is tried only when the default map has no entry
		// for the lowercased name.
		if (param == null && defaultNativeParamMap != null)
		{
			// try loading from the default namespace
			param = defaultNativeParamMap.get(keyName.toLowerCase());
		}

		// Returns null when neither map has the name or when neither map exists.
		if (param == null && nativeParamMap != null)
		{
			// try loading from the override namespace
			param = nativeParamMap.get(keyName.toLowerCase());
		}

		return param;
	}

	/**
	 * Video-decode lookup. The implementation id is not read, so every id uses the same fixed
	 * default namespace, and that namespace is passed to get without lowercasing.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String keyName, int encoderImplementationId)
	{
		TranscoderNativeParameterHolder param = null;

		String defaultNamespacePrefix = FileChunk.valueOf(292 / 95, "");

		Map<String, TranscoderNativeParameterHolder> defaultNativeParamMap = paramaterMapVideoDecode.get(defaultNamespacePrefix);

		// check for the lookup group override prefixed before the parameter name 
		Map<String, TranscoderNativeParameterHolder> nativeParamMap = null;
		// A prefix selects an optional second decode map, and its name part is what both searches
		// use.
		int sindex = keyName.indexOf("");
		if (sindex >= 0)
		{
			// parameter name contains group name prefix , lookup parameter group namespace and
			// remove group name prefix from parameter name
			String groupNamespace = keyName.substring(0, sindex).toLowerCase();
			nativeParamMap = paramaterMapVideoDecode.get(groupNamespace);

			keyName = keyName.substring(sindex + 1);
		}

		// The shared decode default map is searched first with the lowercased name. The prefixed
		// map is a fallback for names the default map does not hold.
		if (param == null && defaultNativeParamMap != null)
		{
			// try loading from the default namespace
			param = defaultNativeParamMap.get(keyName.toLowerCase());
		}

		// Returns null when the name is in neither map.
		if (param == null && nativeParamMap != null)
		{
			// try loading from the override namespace
			param = nativeParamMap.get(keyName.toLowerCase());
		}

		return param;
	}

	/**
	 * Maps implementation ids to namespace keys. Id 0 has its own key, ids 1 and 4 share one, and
	 * ids 2 and 5 share another. Every other id returns null, which lookupVideoEncodeParameter
	 * replaces with a fixed fallback and getVideoEncodeParameterListByImplementation treats as
	 * having no parameters.
	 */
	public static String videoEncodeImplementationToPrefix(int encoderImplementationId)
	{
		String prefix = null;

		switch (encoderImplementationId)
		{
			case 0:
				prefix = Base64.insert("", 11 * 53);
				break;
			case 1:
			case 4:
				prefix = Base64.insert("", 127 / 31);
				break;
			case 2:
			case 5:
				prefix = Base64.insert("", 76 + 49);
				break;
		}

		return prefix;
	}
	
	/**
	 * The id is not examined, so the same namespace text comes back for every value, including
	 * negative ones.
	 */
	public static String audioEncodeImplementationToPrefix(int encoderImplementationId)
	{
		return Base64.insert("", 1 - -6);
	}

	/**
	 * Returns the holders of the id's default namespace in the inner map's iteration order, which
	 * HashMap does not define. The list is new on each call, so changing it does not touch the
	 * map. The holders in it are the same objects stored in the map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encoderImplementationId, boolean sort)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		String defaultNamespacePrefix = videoEncodeImplementationToPrefix(encoderImplementationId);

		Map<String, TranscoderNativeParameterHolder> defaultNativeParamMap = null;
		
		// An id with no prefix leaves the map null and yields an empty list. The prefix is used
		// without lowercasing here, unlike in the lookup.
		if(defaultNamespacePrefix != null)
			defaultNativeParamMap = paramaterMapVideoEncode.get(defaultNamespacePrefix);

		if (defaultNativeParamMap != null)
			paramList.addAll(defaultNativeParamMap.values());

		return paramList;
	}
	
	/**
	 * Audio counterpart. Because the audio prefix does not depend on the id, every id returns the
	 * holders of the same map, or an empty list when no map is stored under that exact text.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int encoderImplementationId, boolean sort)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		String defaultNamespacePrefix = audioEncodeImplementationToPrefix(encoderImplementationId);

		Map<String, TranscoderNativeParameterHolder> defaultNativeParamMap = null;
		
		// The prefix is used as returned, without lowercasing, when reading
		// paramaterMapAudioEncode.
		if(defaultNamespacePrefix != null)
			defaultNativeParamMap = paramaterMapAudioEncode.get(defaultNamespacePrefix);

		if (defaultNativeParamMap != null)
			paramList.addAll(defaultNativeParamMap.values());

		return paramList;
	}

	/**
	 * The implementation id is not read. Every call lists the same decode map under a fixed key,
	 * or returns an empty list when that key is absent.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int encoderImplementationId, boolean sort)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> defaultNativeParamMap = paramaterMapVideoDecode.get(FileChunk.valueOf(783 / 119, ""));
		if (defaultNativeParamMap != null)
			paramList.addAll(defaultNativeParamMap.values());

		return paramList;
	}

	/**
	 * Reads paramaterMapAudioDecode under a fixed key and returns an empty list when no inner map
	 * is stored there.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int encoderImplementationId, boolean sort)
	{
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> defaultNativeParamMap = paramaterMapAudioDecode.get(Base64.insert("", 835 / 254));
		if (defaultNativeParamMap != null)
			paramList.addAll(defaultNativeParamMap.values());

		return paramList;
	}

	/**
	 * Converts an input map of decode names to value strings. Each key goes through
	 * lookupVideoDecodeParameter, unknown keys are logged as warnings and skipped, and known ones
	 * are converted with the holder's toParamValue. Returns null, not an empty list, when nothing
	 * is kept, which includes an empty input map, so callers must check for null. Kept values
	 * follow the input map's key iteration order.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> nativeParamsString, int encoderImplementationId)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		
		int nparams = nativeParamsString.size();
		if(nparams >= 0)
		{
			for(String keyName : nativeParamsString.keySet())
			{
				// The value is fetched by key, so a null value stored in the input map reaches
				// toParamValue as null.
				String valueString = nativeParamsString.get(keyName);

				TranscoderNativeParameterHolder nativeParamTag = TranscoderNativeParameterInfo.lookupVideoDecodeParameter(keyName, encoderImplementationId);
				if (nativeParamTag == null)
				{
					// The warning names the unresolved key twice, and processing continues with
					// the next key, so one bad name does not drop the others.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.valueOf(16 - -15, "") + keyName + Base64.insert("", -36 - -28) + keyName);
					continue;
				}

				// Converting the string into a typed value is left to the holder. A null result,
				// or a value whose dataType is 0, is dropped.
				TranscoderNativeParameterValue nativeParam = nativeParamTag.toParamValue(valueString);
				if (nativeParam != null && nativeParam.dataType != 0)
				{
					// The list is created only when the first value is kept, which is why the
					// method can return null.
					if (nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();

					nativeParams.add(nativeParam);
				}
			}
		}
		
		return nativeParams;
	}

	/**
	 * Video-encode counterpart of the decode resolver. Each key goes through the id-based lookup,
	 * so names are matched without regard to case, and the id's default namespace takes precedence
	 * over a group prefix in the key. As before, the result is null when no value is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> nativeParamsString, int encoderImplementationId)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		
		int nparams = nativeParamsString.size();
		if(nparams >= 0)
		{
			for(String keyName : nativeParamsString.keySet())
			{
				String valueString = nativeParamsString.get(keyName);

				TranscoderNativeParameterHolder nativeParamTag = TranscoderNativeParameterInfo.lookupVideoEncodeParameter(keyName, encoderImplementationId);
				if (nativeParamTag == null)
				{
					// Unknown keys produce a warning and are skipped, so the result can hold fewer
					// values than the input has keys.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.valueOf(-10 - -60, "") + keyName + Base64.insert("", 44 - 26) + keyName);
					continue;
				}

				// Values are kept only when the conversion returns a non-null result with a
				// nonzero dataType.
				TranscoderNativeParameterValue nativeParam = nativeParamTag.toParamValue(valueString);
				if (nativeParam != null && nativeParam.dataType != 0)
				{
					if (nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();

					nativeParams.add(nativeParam);
				}
			}
		}
		
		return nativeParams;
	}

	/**
	 * Audio-encode counterpart. Because the audio default namespace is the same for every id, the
	 * implementation id does not change which holders are found. The result is null when nothing
	 * resolves.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> nativeParamsString, int encoderImplementationId)
	{
		List<TranscoderNativeParameterValue> nativeParams = null;
		
		int nparams = nativeParamsString.size();
		if(nparams >= 0)
		{
			for(String keyName : nativeParamsString.keySet())
			{
				String valueString = nativeParamsString.get(keyName);

				TranscoderNativeParameterHolder nativeParamTag = TranscoderNativeParameterInfo.lookupAudioEncodeParameter(keyName, encoderImplementationId);
				if (nativeParamTag == null)
				{
					// Logs the unresolved key and moves on to the next entry rather than failing
					// the whole call.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.insert("", 61 * 5) + keyName + FileChunk.valueOf(43 * 37, "") + keyName);
					continue;
				}

				// Same filter as the video resolvers: null results and values with dataType 0 are
				// left out of the list.
				TranscoderNativeParameterValue nativeParam = nativeParamTag.toParamValue(valueString);
				if (nativeParam != null && nativeParam.dataType != 0)
				{
					if (nativeParams == null)
						nativeParams = new ArrayList<TranscoderNativeParameterValue>();

					nativeParams.add(nativeParam);
				}
			}
		}
		
		// Returns null when nothing was kept; otherwise it returns the values in input-key order.
		return nativeParams;
	}
}
