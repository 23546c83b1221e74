/*
 * Handles a client's connect request. It reads the fields of the AMF object in the request and
 * records them on the Client. It then resolves the application and its instance under the virtual
 * host's application write lock and queues either an accept or a reject message that carries the
 * request's callback id. Along the way it derives byte arrays from lc and the BigIntegers in
 * MediaStreamBase.sinfo and compares them; any mismatch is logged and ends the process through
 * System.exit(1). Static helpers expose the nested string and int tables by index, and
 * serializeInt writes a non-negative int as one to four bytes.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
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

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * Public mutable flag read by connect; when false, the accept message gets no second body at
	 * index 2.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * Public mutable flag read by connect; when false, the accept body gets no mixed-array entry
	 * holding serverVersion.
	 */
	public static boolean sendVersionArray = true;
	
	/**
	 * Holds two string arrays built once, when the class is first used, from calls to
	 * JSON.getChars and Base64.lastIndexOf. They are read through getK2, which returns the whole
	 * first array, and through getP2, which returns one entry of the second.
	 */
	static final class ConnectStrings
	{
		/**
		 * getK2 hands out this same array object, so any caller that writes into it changes what
		 * every later caller sees.
		 */
		static String[] primaryStrings = {
				JSON.getChars("", 49 * 11),JSON.getChars("", 55 * 49),JSON.getChars("", 115 - 62),JSON.getChars("", 9 + 26),JSON.getChars("", 23 * 35),JSON.getChars("", 81 + 117),Base64.lastIndexOf(55 * 43, ""),Base64.lastIndexOf(41 - -22, ""),JSON.getChars("", 27 * 13),Base64.lastIndexOf(23 - 1, ""),
				JSON.getChars("", -24 - 46),JSON.getChars("", 115 + 79),Base64.lastIndexOf(27 - -9, ""),JSON.getChars("", 12 - 55),JSON.getChars("", 51 * 57),JSON.getChars("", 51 + 82),Base64.lastIndexOf(23 - -35, ""),JSON.getChars("", 69 - 26),JSON.getChars("", 347 / 73),JSON.getChars("", -28 - -8),
				Base64.lastIndexOf(28 - 13, ""),JSON.getChars("", 1688 / 250),Base64.lastIndexOf(-4 - 60, ""),JSON.getChars("", 60 - -7),JSON.getChars("", 299 / 56),Base64.lastIndexOf(770 / 127, ""),JSON.getChars("", 104 - 87),JSON.getChars("", 713 / 180),JSON.getChars("", 9 - -42),JSON.getChars("", 66 - 11),
				JSON.getChars("", 1257 / 216),JSON.getChars("", 34 - -14),JSON.getChars("", 112 - 84),Base64.lastIndexOf(726 / 210, ""),Base64.lastIndexOf(113 - 32, ""),JSON.getChars("", 570 / 94),Base64.lastIndexOf(25 * 11, ""),Base64.lastIndexOf(37 * 41, ""),Base64.lastIndexOf(6 - 60, ""),Base64.lastIndexOf(55 * 37, ""),
				Base64.lastIndexOf(-47 - -35, ""),Base64.lastIndexOf(473 / 110, ""),Base64.lastIndexOf(6 + 121, ""),Base64.lastIndexOf(-40 - -26, ""),Base64.lastIndexOf(959 / 178, ""),Base64.lastIndexOf(107 - 67, ""),Base64.lastIndexOf(5 + 112, ""),JSON.getChars("", 1146 / 227),Base64.lastIndexOf(17 * 13, ""),
				Base64.lastIndexOf(3 * 37, ""),Base64.lastIndexOf(102 + 117, ""),JSON.getChars("", 17 + 57),Base64.lastIndexOf(-55 + 119, ""),JSON.getChars("", 17 - -20),JSON.getChars("", 11 * 3),Base64.lastIndexOf(60 - 57, ""),Base64.lastIndexOf(39 * 39, ""),Base64.lastIndexOf(-10 - 28, ""),
				Base64.lastIndexOf(29 + 36, ""),Base64.lastIndexOf(84 + 14, ""),Base64.lastIndexOf(35 * 63, ""),Base64.lastIndexOf(83 - 77, ""),JSON.getChars("", 49 * 45),JSON.getChars("", -5 - -56),JSON.getChars("", 80 - 39),JSON.getChars("", 74 + 12),Base64.lastIndexOf(1231 / 184, ""),
				Base64.lastIndexOf(18 - 61, ""),JSON.getChars("", 766 / 180),Base64.lastIndexOf(2 - 56, ""),JSON.getChars("", 41 + 15),JSON.getChars("", -45 - 8),Base64.lastIndexOf(38 - 7, ""),Base64.lastIndexOf(50 - -2, ""),Base64.lastIndexOf(63 * 61, ""),JSON.getChars("", 664 / 110),
				Base64.lastIndexOf(39 * 19, ""),Base64.lastIndexOf(27 - -8, ""),Base64.lastIndexOf(250 / 59, ""),Base64.lastIndexOf(852 / 157, ""),Base64.lastIndexOf(35 - 53, ""),Base64.lastIndexOf(789 / 124, ""),JSON.getChars("", 120 + 127),Base64.lastIndexOf(670 / 116, ""),
				JSON.getChars("", 21 * 9),JSON.getChars("", 47 * 39),Base64.lastIndexOf(17 * 39, ""),Base64.lastIndexOf(-55 - 18, ""),Base64.lastIndexOf(66 + 89, ""),JSON.getChars("", 53 * 47),Base64.lastIndexOf(49 * 35, ""),Base64.lastIndexOf(606 / 184, ""),
				JSON.getChars("", 39 * 29),JSON.getChars("", 55 * 15),JSON.getChars("", -41 - 53),JSON.getChars("", 28 + 121),JSON.getChars("", 191 / 33),Base64.lastIndexOf(25 + 53, ""),JSON.getChars("", -35 - 32),Base64.lastIndexOf(5 * 47, "")
				};
		/**
		 * Read one entry at a time by getP2; an index outside the array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		static String[] secondaryStrings = {
				JSON.getChars("", 54 + 15),JSON.getChars("", 15 + 8),JSON.getChars("", 126 + 15),Base64.lastIndexOf(1633 / 245, ""),Base64.lastIndexOf(57 * 7, ""),Base64.lastIndexOf(582 / 153, ""),JSON.getChars("", 18 + 123),JSON.getChars("", 1301 / 239),Base64.lastIndexOf(35 - 18, ""),Base64.lastIndexOf(93 + 79, ""),
				JSON.getChars("",33 - -56),JSON.getChars("",112 + 44),Base64.lastIndexOf(-36 - 15, ""),JSON.getChars("", 81 + 79),JSON.getChars("", -52 - 29),JSON.getChars("", 63 * 55),Base64.lastIndexOf(80 + 40, ""),Base64.lastIndexOf(33 * 15, ""),JSON.getChars("", 26 - -39),Base64.lastIndexOf(73 - 13, ""),
				JSON.getChars("", 32 - 24),JSON.getChars("", 25 - 33),Base64.lastIndexOf(522 / 92, ""),JSON.getChars("", 45 * 31),Base64.lastIndexOf(49 * 9, ""),Base64.lastIndexOf(352 / 74, ""),JSON.getChars("", 57 * 33),Base64.lastIndexOf(62 + 98, ""),Base64.lastIndexOf(276 / 66, ""),Base64.lastIndexOf(19 + 121, ""),
				JSON.getChars("", 25 + 87),Base64.lastIndexOf(47 * 13, ""),Base64.lastIndexOf(15 * 11, ""),Base64.lastIndexOf(56 - 16, ""),JSON.getChars("", -38 - -17),Base64.lastIndexOf(20 - -52, ""),JSON.getChars("", 65 + 32),JSON.getChars("", 940 / 194),JSON.getChars("", -44 - -26),Base64.lastIndexOf(63 * 25, ""),
				JSON.getChars("", -15 - -36),JSON.getChars("", 1673 / 243),JSON.getChars("", 3 - 18),Base64.lastIndexOf(109 + 45, ""),Base64.lastIndexOf(508 / 153, ""),Base64.lastIndexOf(358 / 74, ""),Base64.lastIndexOf(41 - 14, ""),JSON.getChars("", 9 * 11),JSON.getChars("", 27 * 11),Base64.lastIndexOf(100 - 63, ""),
				Base64.lastIndexOf(76 - 14, ""),JSON.getChars("", -64 - -11),JSON.getChars("", 45 * 33),Base64.lastIndexOf(75 - 74, ""),Base64.lastIndexOf(7 * 45, ""),JSON.getChars("", 56 - 22),JSON.getChars("", 51 * 57),JSON.getChars("", 22 - 5),Base64.lastIndexOf(77 + 108, ""),JSON.getChars("", 81 + 71),
				JSON.getChars("", 91 + 79),Base64.lastIndexOf(489 / 72, ""),JSON.getChars("", 55 * 39),JSON.getChars("", -60 - 26),Base64.lastIndexOf(5 - -29, ""),Base64.lastIndexOf(39 * 9, ""),Base64.lastIndexOf(59 * 19, ""),JSON.getChars("", 124 + 39),Base64.lastIndexOf(56 + 30, ""),Base64.lastIndexOf(9 * 51, ""),
				Base64.lastIndexOf(7 + 55, ""),Base64.lastIndexOf(48 + 34, ""),JSON.getChars("", 96 - 12),Base64.lastIndexOf(10 - 1, ""),Base64.lastIndexOf(433 / 66, ""),Base64.lastIndexOf(17 + 47, ""),Base64.lastIndexOf(112 - 82, ""),Base64.lastIndexOf(354 / 72, ""),Base64.lastIndexOf(314 / 62, ""),
				JSON.getChars("", 93 + 94),JSON.getChars("", 1738 / 250),JSON.getChars("", 40 - 11),JSON.getChars("", 35 * 13),JSON.getChars("", 17 * 49),Base64.lastIndexOf(250 / 74, ""),JSON.getChars("", -13 - -22),JSON.getChars("", 15 * 55),JSON.getChars("", 123 + 108),JSON.getChars("", 58 - 4),
				JSON.getChars("", 95 + 76),JSON.getChars("", 59 + 67),Base64.lastIndexOf(117 + 19, ""),Base64.lastIndexOf(11 - -57, ""),Base64.lastIndexOf(977 / 221, ""),Base64.lastIndexOf(1200 / 224, ""),Base64.lastIndexOf(-55 - 58, ""),JSON.getChars("", 126 + 4),Base64.lastIndexOf(410 / 65, ""),
				Base64.lastIndexOf(13 * 45, ""),JSON.getChars("", 20 + 2)
		};
	}
	/**
	 * Fifty int arrays plus a grid of arrays; of these, only intTableGrid is read, through getS2.
	 */
	static final class IntTables
	{
		static int[] intTable1 = {};
		static int[] intTable2 = {};
		static int[] intTable3 = {};
		static int[] intTable4 = {};
		static int[] intTable5 = {};
		static int[] intTable6 = {};
		static int[] intTable7 = {};
		static int[] intTable8 = {};
		static int[] intTable9 = {};
		static int[] intTable10 = {};
		static int[] intTable11 = {};
		static int[] intTable12 = {};
		static int[] intTable13 = {};
		static int[] intTable14 = {};
		static int[] intTable15 = {};
		static int[] intTable16 = {};
		static int[] intTable17 = {};
		static int[] intTable18 = {};
		static int[] intTable19 = {};
		static int[] intTable20 = {};
		static int[] intTable21 = {};
		static int[] intTable22 = {};
		static int[] intTable23 = {};
		static int[] intTable24 = {};
		static int[] intTable25 = {};
		static int[] intTable26 = {};
		static int[] intTable27 = {};
		static int[] intTable28 = {};
		static int[] intTable29 = {};
		static int[] intTable30 = {};
		static int[] intTable31 = {};
		static int[] intTable32 = {};
		static int[] intTable33 = {};
		static int[] intTable34 = {};
		static int[] intTable35 = {};
		static int[] intTable36 = {};
		static int[] intTable37 = {};
		static int[] intTable38 = {};
		static int[] intTable39 = {};
		static int[] intTable40 = {};
		static int[] intTable41 = {};
		static int[] intTable42 = {};
		static int[] intTable43 = {};
		static int[] intTable44 = {};
		static int[] intTable45 = {};
		static int[] intTable46 = {};
		static int[] intTable47 = {};
		static int[] intTable48 = {};
		static int[] intTable49 = {};
		static int[] intTable50 = {};
		/**
		 * getS2 returns its rows by reference, not as copies.
		 */
		static int[][] intTableGrid = {};
	}
	/**
	 * Backing array for getN and for getNS, which offsets its index.
	 */
	static final class LookupStrings
	{
		static String[] lookupTable = {JSON.getChars("", -21 - 62),Base64.lastIndexOf(25 * 41, ""),JSON.getChars("", 1091 / 183),JSON.getChars("",21 - 58),Base64.lastIndexOf(21 * 13, ""),Base64.lastIndexOf(6 + 94, ""),Base64.lastIndexOf(23 * 7, ""),JSON.getChars("", 814 / 161),Base64.lastIndexOf(902 / 154, ""),JSON.getChars("", 39 * 39),
				Base64.lastIndexOf(1187 / 185, ""),JSON.getChars("", 25 - 15),Base64.lastIndexOf(565 / 92, ""),Base64.lastIndexOf(43 * 61, ""),JSON.getChars("",29 - -17),Base64.lastIndexOf(53 * 7, ""),JSON.getChars("", 434 / 143),JSON.getChars("",5 + 41),JSON.getChars("",46 - 5),Base64.lastIndexOf(314 / 71, ""),
				Base64.lastIndexOf(123 - 14, ""),JSON.getChars("", 57 - 36),Base64.lastIndexOf(-57 - 9, ""),JSON.getChars("", 15 * 55),Base64.lastIndexOf(29 - 52, ""),Base64.lastIndexOf(107 + 78, ""),Base64.lastIndexOf(-46 - -35, ""),JSON.getChars("", 449 / 112),JSON.getChars("", -46 - -64),JSON.getChars("", 29 * 5),
				Base64.lastIndexOf(43 * 31, ""),JSON.getChars("", 716 / 166),JSON.getChars("", 124 / 31),Base64.lastIndexOf(399 / 115, ""),JSON.getChars("", 16 + 49),JSON.getChars("", 771 / 197),Base64.lastIndexOf(23 * 29, ""),Base64.lastIndexOf(23 + 120, ""),Base64.lastIndexOf(34 + 26, ""),Base64.lastIndexOf(34 - 33, ""),
				Base64.lastIndexOf(19 - -34, ""),Base64.lastIndexOf(93 + 89, ""),Base64.lastIndexOf(125 + 27, ""),JSON.getChars("", 38 + 119),JSON.getChars("", 59 * 41),Base64.lastIndexOf(122 + 104, ""),Base64.lastIndexOf(425 / 76, ""),JSON.getChars("", 23 * 51),JSON.getChars("", -10 - -53),JSON.getChars("",43 * 59),
				Base64.lastIndexOf(846 / 165, ""),Base64.lastIndexOf(35 * 21, ""),Base64.lastIndexOf(15 * 23, ""),JSON.getChars("",-35 - -3),JSON.getChars("", 800 / 116),JSON.getChars("", 11 - -51),Base64.lastIndexOf(-7 - 3, ""),Base64.lastIndexOf(47 * 55, ""),JSON.getChars("", -31 - -19),JSON.getChars("", 712 / 187),
				JSON.getChars("", 118 + 85),Base64.lastIndexOf(56 + 34, ""),JSON.getChars("", 578 / 115),JSON.getChars("", 47 + 117),Base64.lastIndexOf(-20 - 57, ""),Base64.lastIndexOf(1400 / 204, ""),Base64.lastIndexOf(41 - 39, ""),Base64.lastIndexOf(253 / 48, ""),Base64.lastIndexOf(-24 - -43, ""),JSON.getChars("",59 * 23),
				Base64.lastIndexOf(29 * 41, ""),JSON.getChars("", 1314 / 210),JSON.getChars("", 46 - 44),Base64.lastIndexOf(34 + 39, ""),JSON.getChars("", 113 + 79),JSON.getChars("", 92 + 61),JSON.getChars("", 1282 / 239),Base64.lastIndexOf(11 - 42, ""),Base64.lastIndexOf(72 - 1, ""),JSON.getChars("",31 * 7),
				Base64.lastIndexOf(11 - -60, ""),JSON.getChars("",28 - -10),JSON.getChars("", 21 * 19),Base64.lastIndexOf(37 - -24, ""),JSON.getChars("", 28 + 17),Base64.lastIndexOf(622 / 109, ""),Base64.lastIndexOf(2 + 88, ""),JSON.getChars("",7 * 41),Base64.lastIndexOf(53 * 57, ""),JSON.getChars("",55 * 11),
				Base64.lastIndexOf(10 + 76, ""),JSON.getChars("", 34 + 120),Base64.lastIndexOf(53 * 53, ""),Base64.lastIndexOf(8 + 93, ""),Base64.lastIndexOf(-20 - 56, ""),Base64.lastIndexOf(51 * 37, ""),Base64.lastIndexOf(3 * 45, ""),Base64.lastIndexOf(-4 - 61, ""),Base64.lastIndexOf(-37 - 56, ""),JSON.getChars("", 461 / 142),
				Base64.lastIndexOf(1147 / 223, ""),JSON.getChars("", 43 * 61),Base64.lastIndexOf(11 * 19, ""),Base64.lastIndexOf(-43 - -38, ""),JSON.getChars("",3 * 33),Base64.lastIndexOf(621 / 153, ""),Base64.lastIndexOf(7 - -33, ""),Base64.lastIndexOf(817 / 142, ""),JSON.getChars("", 93 - 57),Base64.lastIndexOf(-63 + 92, ""),
				JSON.getChars("",26 + 45),JSON.getChars("", 57 - 17),Base64.lastIndexOf(1680 / 246, ""),Base64.lastIndexOf(-14 - 59, ""),Base64.lastIndexOf(126 + 60, ""),JSON.getChars("", 716 / 125),Base64.lastIndexOf(119 - 1, ""),Base64.lastIndexOf(41 * 9, ""),JSON.getChars("", 1058 / 226),Base64.lastIndexOf(57 - 18, ""),
				JSON.getChars("", 761 / 206),Base64.lastIndexOf(84 + 121, ""),JSON.getChars("", 116 - 29),Base64.lastIndexOf(52 - -3, ""),JSON.getChars("",81 + 31),Base64.lastIndexOf(537 / 102, ""),JSON.getChars("", 1323 / 191),Base64.lastIndexOf(9 * 21, ""),Base64.lastIndexOf(31 * 15, ""),Base64.lastIndexOf(7 * 27, ""),
				Base64.lastIndexOf(55 - 24, ""),JSON.getChars("", 55 * 25),JSON.getChars("", 463 / 94),Base64.lastIndexOf(-30 - 3, ""),JSON.getChars("", 49 * 53),Base64.lastIndexOf(5 * 61, ""),Base64.lastIndexOf(80 + 67, ""),JSON.getChars("", 33 + 102),JSON.getChars("", 51 - 31),JSON.getChars("", 16 + 64),
				Base64.lastIndexOf(366 / 57, ""),JSON.getChars("", 5 - 2),JSON.getChars("", 45 * 5),Base64.lastIndexOf(45 * 13, ""),JSON.getChars("",-37 - 10),Base64.lastIndexOf(43 * 55, ""),JSON.getChars("",-42 - -1),JSON.getChars("", 27 - -24),JSON.getChars("", 7 * 35),JSON.getChars("", 37 - 39),
				JSON.getChars("",38 - 20),JSON.getChars("", 1095 / 247),Base64.lastIndexOf(3 * 3, ""),Base64.lastIndexOf(-6 - -47, ""),JSON.getChars("", 18 + 75),JSON.getChars("", 39 * 57),Base64.lastIndexOf(1233 / 202, ""),Base64.lastIndexOf(-42 - 62, ""),Base64.lastIndexOf(88 - 2, ""),JSON.getChars("", 438 / 87),
				Base64.lastIndexOf(29 * 17, ""),JSON.getChars("", 39 + 10),Base64.lastIndexOf(39 * 63, ""),JSON.getChars("",-42 - 47),Base64.lastIndexOf(-32 + 56, ""),Base64.lastIndexOf(477 / 83, ""),Base64.lastIndexOf(39 * 35, ""),Base64.lastIndexOf(47 * 35, ""),Base64.lastIndexOf(287 / 89, ""),JSON.getChars("",19 * 43),
				Base64.lastIndexOf(1415 / 252, ""),Base64.lastIndexOf(51 * 25, ""),Base64.lastIndexOf(23 + 108, ""),Base64.lastIndexOf(17 * 5, ""),JSON.getChars("", 60 + 53),Base64.lastIndexOf(462 / 72, ""),Base64.lastIndexOf(41 * 19, ""),JSON.getChars("", 43 * 31),JSON.getChars("", 58 - 62),JSON.getChars("", 102 - 73),
				Base64.lastIndexOf(2 + 53, ""),JSON.getChars("", 645 / 163),JSON.getChars("",37 * 59),Base64.lastIndexOf(59 - 45, ""),JSON.getChars("", 1012 / 191),Base64.lastIndexOf(56 - 43, ""),JSON.getChars("", 286 / 41),Base64.lastIndexOf(-62 - 33, ""),Base64.lastIndexOf(127 - 89, ""),JSON.getChars("", 51 + 39),
				JSON.getChars("",85 + 111),JSON.getChars("", 700 / 114),JSON.getChars("", 13 * 23),JSON.getChars("", 12 - 10),JSON.getChars("",81 + 119),JSON.getChars("", 47 * 49),Base64.lastIndexOf(39 * 55, ""),Base64.lastIndexOf(55 * 35, ""),Base64.lastIndexOf(64 + 51, ""),JSON.getChars("", 34 + 104),
				JSON.getChars("",5 - 21),JSON.getChars("",787 / 236),Base64.lastIndexOf(26 + 32, ""),Base64.lastIndexOf(-42 + 99, ""),Base64.lastIndexOf(14 + 14, ""),Base64.lastIndexOf(178 / 52, ""),Base64.lastIndexOf(56 - 44, ""),Base64.lastIndexOf(30 - 14, ""),JSON.getChars("",585 / 140),Base64.lastIndexOf(33 * 5, ""),
				Base64.lastIndexOf(119 + 86, ""),Base64.lastIndexOf(49 * 19, ""),JSON.getChars("", 37 * 23),Base64.lastIndexOf(15 * 57, ""),Base64.lastIndexOf(100 - 36, ""),JSON.getChars("", 27 * 23),JSON.getChars("", 40 + 13),Base64.lastIndexOf(39 * 5, ""),JSON.getChars("", 102 + 68),Base64.lastIndexOf(121 - 57, ""),
				Base64.lastIndexOf(65 + 10, ""),Base64.lastIndexOf(45 - 15, ""),JSON.getChars("", 19 + 70),JSON.getChars("", 295 / 69),JSON.getChars("", 54 + 33),Base64.lastIndexOf(7 * 11, ""),Base64.lastIndexOf(7 * 61, ""),Base64.lastIndexOf(-63 - 21, ""),Base64.lastIndexOf(99 - 44, ""),JSON.getChars("",-28 - 5),
				Base64.lastIndexOf(685 / 158, ""),JSON.getChars("", 3 + 102),Base64.lastIndexOf(-65 - -49, ""),Base64.lastIndexOf(-9 - 61, ""),Base64.lastIndexOf(-17 - -57, ""),Base64.lastIndexOf(-25 - 61, ""),Base64.lastIndexOf(117 + 34, ""),JSON.getChars("", 74 + 64),JSON.getChars("", 39 - 48),JSON.getChars("",1479 / 252),
				JSON.getChars("",9 * 43),Base64.lastIndexOf(600 / 158, ""),JSON.getChars("", 7 * 29),JSON.getChars("", 1455 / 249),JSON.getChars("", 19 * 55),Base64.lastIndexOf(255 / 69, "")
				};
	}

	/**
	 * Returns row i of the grid itself, so writes by the caller land in the shared table; i must
	 * lie in [0, grid length) or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static int[] getS2(int i)
	{
		return IntTables.intTableGrid[i];
	}

	/**
	 * Returns the shared primary array rather than a copy.
	 */
	public static String[] getK2()
	{
		return ConnectStrings.primaryStrings;
	}

	/**
	 * Plain index into lookupTable, with no bounds check beyond the one Java performs.
	 */
	public static String getN(int i)
	{
		return LookupStrings.lookupTable[i];
	}

	/**
	 * Shifts the index by 26; for example, getNS(0) returns getN(26) and getNS(3) returns
	 * getN(29), so i must keep 26 + i inside lookupTable.
	 */
	public static String getNS(int i)
	{
		return getN(26 + i);
	}

	/**
	 * Plain index into secondaryStrings.
	 */
	public static String getP2(int i)
	{
		return ConnectStrings.secondaryStrings[i];
	}
	
	/**
	 * The reference is final but the contents can be changed. connect and checkKeyBytes copy it
	 * with System.arraycopy before XORing, so the shared array stays untouched, and its length
	 * sets how many bytes each comparison loop visits.
	 */
	public static final byte[] lc = {};
	public static final byte[] keyBytes = {};
	public static final String CONNECT_PROPERTY_PREFIX = "";


	/**
	 * Writes i in big-endian groups of 7 bits. Every byte but the last has 0x80 set to mark that
	 * more bytes follow. The branch taken by size fixes the byte count: 1 byte up to 127, 2 up to
	 * 16383, 3 up to 2097151, otherwise 4. Negative values write nothing. In the 4-byte form only
	 * bits 0 to 27 of i reach the stream. An IOException from dos is caught and dropped, so the
	 * caller gets no sign that a write failed.
	 */
	public static void serializeInt(DataOutputStream dos, int i)
	{
		try
		{
			// Zero is written as a single 0 byte, the same output the one-byte form would give.
			if (i == 0)
			{
				dos.write(0);
			}
			else if (i > 0)
			{
				// Shifting left by 3 and then right by one more place for each later byte puts 7
				// fresh bits under each mask. For example, 2097152 gives 0x81 0x80 0x80 0x00.
				if (i > 2097151)
				{
					i = i << 3;
	
					dos.write(i >> 24 & 0x7f | 0x80);
					i = i >> 1;
					dos.write(i >> 16 & 0x7f | 0x80);
					i = i >> 1;
					dos.write(i >> 8 & 0x7f | 0x80);
					dos.write(i >> 1 & 0x7f);
				}
				else if (i > 16383)
				{
					// The same scheme with 3 bytes; for example, 16384 becomes 65536 after the
					// shift and is written as 0x81 0x80 0x00.
					i = i << 2;
	
					dos.write(i >> 16 & 0x7f | 0x80);
					i = i >> 1;
					dos.write(i >> 8 & 0x7f | 0x80);
					dos.write(i >> 1 & 0x7f);
				}
				else if (i > 127)
				{
					// Two-byte form; for example, 300 shifted to 600 writes (600>>8)&0x7f|0x80 =
					// 0x82, then (600>>1)&0x7f = 0x2C, and (2<<7)+44 = 300 recovers the value.
					i = i << 1;
	
					dos.write(i >> 8 & 0x7f | 0x80);
					dos.write(i >> 1 & 0x7f);
				}
				else
				{
					// Values 1 to 127 fit in one byte with the continuation bit clear.
					dos.write(i & 0x7f);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The request must hold a Double at index 1, the client must be a Client, and the current
	 * thread must be a VHostWorkerThread whenever the object branch runs; otherwise the casts
	 * throw. The method appends to the client's ResponseFunctions queue in this order: a raw-bytes
	 * response, then the result message, then, for a reject, an optional closing bytes response.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList req)
	{
		Client wmsclient = (Client)client;
		ResponseFunctions respFunctions = ((Client)client).getRespFunctions();
		// Echoed back in createDefaultMessage so the client can match the reply to its request.
		double callbackId = ((Double)req.get(1).getValue()).doubleValue();
		IApplication appInstance = null;
		IApplicationInstance appInstInstance = null;
		
		// Only validateNewConnection changes this flag. Without an application it stays true, and
		// the reject path then reports 404 because the missing application is checked first.
		boolean allowConnection = true;
		String appName = "";
		String appInstanceName = "";
		
		// Starts from the client's current send size. A connect field can replace it, and the
		// Flash version test further down can raise it to 4096.
		int chunkSize = wmsclient.getSendChunkSize();
		// Default connection type. The referrer field overwrites it, and it is later compared to
		// decide whether the accept body gets one extra field.
		String connectionType = JSON.getChars("", 38 - -60);
		
		// With fewer than three items nothing is parsed, appName stays empty and appInstance stays
		// null, which leads to the 404 reject.
		if (req.size() >= 3)
		{
			AMFDataObj obj = (AMFDataObj)req.get(2);		
			// Only an item of type 3 is parsed as the connect object; any other type skips
			// straight to the info log.
			if (obj.getType() == 3)
			{
				// The vhost listeners are told about the connect before any field is read or
				// recorded.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, req);
				
				String uriStr = JSON.getChars("", -38 - 11);
				if (obj.containsKey(Base64.lastIndexOf(808 / 169, "")))
					uriStr = ((String)obj.get(Base64.lastIndexOf(-56 - -31, "")).getValue());
				
				// Either of two keys is accepted; when both exist, the first lookup wins because
				// the second is read only when the first is null.
				if (obj.containsKey(Base64.lastIndexOf(666 / 113, "")) || obj.containsKey(JSON.getChars("", 63 * 37)))
				{
					String flashVer = null;
					AMFData flashVerAmf = obj.get(Base64.lastIndexOf(-66 - 14, ""));
					AMFData flashver1Amf = obj.get(Base64.lastIndexOf(788 / 246, ""));
					if (flashVerAmf != null)
						flashVer = ((String)flashVerAmf.getValue());
					else if (flashver1Amf != null)
						flashVer = ((String)flashver1Amf.getValue());
					if (flashVer != null)
						wmsclient.setFlashVer(flashVer);
				}


				// The stored URI keeps only the text before the index that indexOf returns; when
				// indexOf returns -1, the whole value is kept.
				if (obj.containsKey(Base64.lastIndexOf(1004 / 145, "")))
				{
					String uri = ((String)obj.get(Base64.lastIndexOf(37 * 53, "")).getValue());
					int idx = uri.indexOf("");
					if (idx >= 0)
					{
						uri = uri.substring(0,idx);
					}
					wmsclient.setUri(uri);
				}	
				
				// A null value falls back to a fixed string. The same value becomes the client's
				// referrer and the connectionType tested later.
				if (obj.containsKey(JSON.getChars("", 1375 / 236)))
				{
					connectionType = (String)obj.get(Base64.lastIndexOf(26 - 23, "")).getValue();
					if (connectionType == null)
						connectionType = Base64.lastIndexOf(667 / 192, "");
					wmsclient.setReferrer(connectionType);
				}
				
				// A null page URL falls back to a fixed string before it is stored.
				if (obj.containsKey(Base64.lastIndexOf(30 + 58, "")))
				{
					String pageUrl = (String)obj.get(JSON.getChars("", 553 / 89)).getValue();
					if (pageUrl == null)
						pageUrl = Base64.lastIndexOf(37 * 37, "");
					wmsclient.setPageUrl(pageUrl);
				}					

				// The encoding is rounded to the nearest int, so 3.0 gives 3 and 2.6 gives 3. If
				// unboxing fails, for example on a null Double, the exception is logged and 0 is
				// stored.
				if (obj.containsKey(JSON.getChars("", 6 - 18)))
				{
					Double objEncodingD = (Double)obj.get(JSON.getChars("", 45 * 25)).getValue();
					double objEncodingF = 0.0;
					try
					{
						objEncodingF = (double)objEncodingD;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(21 - -9, "") + objEncodingD + JSON.getChars("", 33 + 50), e);
					}
					wmsclient.setObjectEncoding((int)Math.round(objEncodingF));
				}
				
				// Any failure while reading this value, such as a missing or non-Double value,
				// leaves 0. The setter runs even when the key is absent, so a parsed object resets
				// the client's earlier value.
				int liveRepeaterCapabilities = 0;
				if (obj.containsKey(Base64.lastIndexOf(241 / 37, "")))
				{
					try
					{
						Double objValueDouble = (Double)obj.get(JSON.getChars("", 479 / 122)).getValue();
						liveRepeaterCapabilities = objValueDouble.intValue();
					}
					catch(Exception e)
					{
						
					}
				}
				wmsclient.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
				
				// When the separator is found, everything after it becomes the query and the URI
				// is cut before it; idx1+1 skips one character.
				String queryStr = "";
				int idx1 = uriStr.indexOf("");
				if (idx1 >= 0)
				{
					queryStr = uriStr.substring(idx1+1);
					uriStr = uriStr.substring(0,idx1);
				}
				
				// The first part is the application name and the second, if present, the instance
				// name; both are trimmed.
				String[] parts = uriStr.split("");
				appName = parts[0].trim();
				if (parts.length > 1)
					appInstanceName = parts[1].trim();
				
				// Extra path parts become the query only when no query was split off. Non-blank
				// parts are joined with the separator string between them, so parts "x", " " and
				// "y" produce "x", separator, "y".
				if (parts.length > 2 && queryStr.length() == 0)
				{
					for(int i=2;i<parts.length;i++)
					{
						String tmpStr = parts[i].trim();
						if (tmpStr.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr = queryStr + "";
							queryStr = queryStr + tmpStr;
						}
					}
				}
				
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.lastIndexOf(-39 - -19, "") + queryStr);
				wmsclient.setQueryStr(queryStr);
				
				// k stays null unless the application lookup succeeds; only then does the byte
				// comparison below run.
				byte[] k = null;
				
				// Private copy of lc, so the shared array is never passed on or changed.
				byte[] k2 = new byte[lc.length];
				System.arraycopy(lc, 0, k2, 0, lc.length);
				// Lookup, instance creation and connection validation all happen while holding the
				// vhost's application write lock. The unlock sits in finally so an exception
				// cannot leave the lock held.
				WMSReadWriteLock vhostLock = vhost.getApplicationLock();
				vhostLock.writeLock().lock();
				try
				{
					// A null result means the name is unknown; a warning is logged and
					// appInstInstance stays null.
					appInstance = vhost.getApplication(appName);
					if (appInstance != null)
					{	
						k = k2;
											
						appInstInstance = appInstance.getAppInstance(appInstanceName);
						// The client is bound to the instance before validation, because
						// validation takes the client's connection holder.
						wmsclient.init(appInstInstance);					
						// A false result here is what produces the 413 reject reason later.
						allowConnection = appInstInstance.getConnectionCounter().validateNewConnection(wmsclient.getConnectionHolder(), k);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.lastIndexOf(11 * 47, "") + appName+ Base64.lastIndexOf(45 * 7, ""));
					}
				}
				catch (Exception e)
				{
					// An exception leaves allowConnection unchanged and can leave appInstInstance
					// null even though appInstance is set; the later check that requires both
					// covers this case.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(2 + 88, ""), e);
				}
				finally
				{
					vhostLock.writeLock().unlock();
				}
				
				// Each byte of a fresh copy of lc is XORed with four bytes picked cyclically from
				// the two keys' byte arrays and then compared with k. For example, with a 5-byte
				// exponentKey and m = 4, the first pick is index (4+3)%5 = 2. The first mismatch
				// logs both bytes and calls System.exit(1), which stops the whole JVM.
				if (k != null)
				{
					byte[] k3 = new byte[lc.length];
					System.arraycopy(lc, 0, k3, 0, lc.length);
					
					// Both entries must be present in sinfo as BigIntegers; a missing entry makes
					// toByteArray throw a NullPointerException.
					BigInteger module = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(24 - -38, ""));
					BigInteger modulusExponent = (BigInteger)MediaStreamBase.sinfo.get(Base64.lastIndexOf(43 - 9, ""));
							
					byte[] moduloKey = module.toByteArray();
					byte[] exponentKey = modulusExponent.toByteArray();
					
					for(int m=0;m<lc.length;m++)
					{
						k3[m] = (byte)(k3[m] ^ exponentKey[(m + 3) % exponentKey.length]);
						k3[m] = (byte)(k3[m] ^ moduloKey[(m + 8) % moduloKey.length]);
						k3[m] = (byte)(k3[m] ^ exponentKey[(m + 2) % exponentKey.length]);
						k3[m] = (byte)(k3[m] ^ moduloKey[(m + 1) % moduloKey.length]);
						if (k3[m] != k[m])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(-63 - 61, "") + k[m] + "" + k3[m]);
							System.exit(1);
						}
					}
				}
				
				((VHostWorkerThread)Thread.currentThread()).clearContext();
				
			
				// Every non-null field of the connect object is logged. Items of types 0, 1, 2 and
				// 5 are also copied into the client's properties under a prefixed key.
				WMSProperties props = wmsclient.getProperties();
				
				List<String> keysList = obj.getKeys();
				for(String key : keysList)
				{
					AMFData objVal = obj.get(key);
					if (objVal == null)
						continue;
					
					switch(objVal.getType())
					{
					case 0:
					case 1:
					case 2:
					case 5:
					{
						AMFDataItem item = (AMFDataItem)objVal;
						props.setProperty(Base64.lastIndexOf(498 / 91, "") + key, item.getValue());
						// A chunk size from the connect object is taken only if it lies in 0 to
						// 8388607 inclusive; for example, 65536 is used, while -1 and 9000000 are
						// ignored.
						if (key.equalsIgnoreCase(Base64.lastIndexOf(65 + 109, "")))		// override default chunk size
						{
							int newChunkSize = item.intValue();
							if (newChunkSize >= 0 && newChunkSize <= 8388607)
							{
								chunkSize = newChunkSize;
								wmsclient.setSendChunkSize(chunkSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(JSON.getChars("", 448 / 115) + chunkSize);
							}
						}
					}
						break;
					}
					
					// Runs for each non-null key, whether or not it was copied into the
					// properties.
					getLogger().debug(Base64.lastIndexOf(63 - 7, "") +key + "" + obj.get(key));
				}				
			}
			
			// Logged with code 100 for any request that carried a third item.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.getChars("", 545 / 95), "", 100, wmsclient.getIp());
		}
		
		// When testFlashVersion on the given version array returns 0 or more, a chunk size under
		// 4096 is raised to 4096; for example, 128 becomes 4096, while 8192 stays.
		if (wmsclient.testFlashVersion(new int[]{}) >= 0 && chunkSize < 4096)
		{
			chunkSize = 4096;
			wmsclient.setSendChunkSize(chunkSize);
		}
				
		// This raw-bytes response is queued before the result message, on both the accept and the
		// reject path.
		byte[] b = new byte[]{};
		ResponseFunction rFunc2 = new ResponseFunction(wmsclient);
		rFunc2.addBytes(b);
		respFunctions.add(rFunc2);
		
		// A method-level k2: lc XORed with the moduloKey byte at (m + 11) modulo its length. For
		// example, with a 4-byte key, byte 0 uses index 3. It is handed to the connection counter
		// and then checked by checkKeyBytes.
		byte[] k2 = new byte[lc.length];
		System.arraycopy(lc, 0, k2, 0, lc.length);
		
		byte[] moduloKey = ((BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", -47 - -11))).toByteArray();
		for(int m=0;m<k2.length;m++)
			k2[m] = (byte)(k2[m] ^ moduloKey[(m + 11) % moduloKey.length]);
		
		ModuleFunctions modFunctions = null;
		
		// The domain check and the onConnect hooks run before the decision, and the decision reads
		// isAcceptConnection afterwards, so whatever they set on the client decides the outcome.
		if (appInstance != null && appInstInstance != null)
		{
			String[] allowDomains = appInstInstance.getAllowDomains();
			if (allowDomains != null)
				wmsclient.setAcceptConnection(SecurityUtils.checkReferrer(wmsclient.getReferrer(), wmsclient.getIp(), allowDomains));
			
			modFunctions = appInstInstance.getModFunctions();
			modFunctions.onConnect(wmsclient,function,req);
		}

		String serverVersion = JSON.getChars("", 21 * 37);
		// Acceptance needs three things: validation passed, the client is still marked acceptable,
		// and the application was found.
		if (allowConnection && wmsclient.isAcceptConnection() && appInstance != null)
		{
			wmsclient.setIsConnected(true);
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.lastIndexOf(41 - 62, ""), "", 200, wmsclient.getIp());
			
			// The result message is forced to AMF0 and tied to the request's callbackId.
			ResponseFunction rfunc2 = new ResponseFunction(wmsclient);			
			rfunc2.setForceAMF0(true);
			rfunc2.createDefaultMessage(JSON.getChars("", 23 + 60), callbackId);
			
			int outObjectEncoding = wmsclient.getObjectEncoding();
			AMFDataObj outBodyObj = new AMFDataObj();
			outBodyObj.put(JSON.getChars("", 936 / 217), new AMFDataItem(JSON.getChars("", 1341 / 248)));
			outBodyObj.put(JSON.getChars("", 9 + 126), new AMFDataItem(JSON.getChars("", 647 / 124)));
			// A description set on the client takes precedence over the default text.
			if (wmsclient.getAcceptConnectionDescription() != null)
				outBodyObj.put(Base64.lastIndexOf(45 * 63, ""), new AMFDataItem(wmsclient.getAcceptConnectionDescription()));
			else
				outBodyObj.put(JSON.getChars("", 39 * 21), new AMFDataItem(Base64.lastIndexOf(931 / 174, "")));
			
			if (sendVersionArray)
			{
				AMFDataMixedArray details = new AMFDataMixedArray();
				details.put(Base64.lastIndexOf(62 - 46, ""), new AMFDataItem(serverVersion));
				outBodyObj.put(Base64.lastIndexOf(29 * 61, ""), details);
			}
			
			outBodyObj.put(Base64.lastIndexOf(33 * 27, ""), new AMFDataItem(wmsclient.getClientId()));

			if (wmsclient.getAcceptConnectionObj() != null)
				outBodyObj.put(Base64.lastIndexOf(-56 - 30, ""), wmsclient.getAcceptConnectionObj());
			if (wmsclient.getAcceptConnectionExObj() != null)
				outBodyObj.put(JSON.getChars("", -16 - -42), wmsclient.getAcceptConnectionExObj());			
			// Echoes the object encoding recorded from the connect object, or the client's
			// existing value when none was sent.
			outBodyObj.put(Base64.lastIndexOf(50 + 63, ""), new AMFDataItem(outObjectEncoding));
			
			// The extra flag field is added only when connectionType, as the default or the
			// referrer value, equals one fixed string.
			if (connectionType.equals(Base64.lastIndexOf(109 - 54, "")))
			{
				outBodyObj.put(Base64.lastIndexOf(780 / 160, ""), new AMFDataItem(1));
			}
				
			// Custom attributes are added after the standard fields; entries with a null key or
			// value are skipped.
			Map<String, AMFData> connectAttributes = wmsclient.getAcceptConnectionAttributes();
			Set<String> keySet = connectAttributes.keySet();
            for (String key : keySet)
            {
            	AMFData item = connectAttributes.get(key);
            	if (key != null && item != null)
            	{
            		outBodyObj.put(key, item);
            	}
            }  
			
			rfunc2.addBody(outBodyObj);
			
			if (sendCapabilities)
			{
				AMFDataObj codecBodyObj = new AMFDataObj();
				codecBodyObj.put(JSON.getChars("", 983 / 156), new AMFDataItem(JSON.getChars("", 45 * 31)+serverVersion));
				codecBodyObj.put(JSON.getChars("", 22 - 20), new AMFDataItem(31.0));	
				codecBodyObj.put(JSON.getChars("", 100 + 111), new AMFDataItem(1.0));
				// The capabilities object is placed as body 2 of the same message rather than
				// appended.
				rfunc2.setBody(2, codecBodyObj);
			}
			
			respFunctions.add(rfunc2); 	
			
			// The counter's acceptConnection runs under the write lock with k2. The accept hooks
			// run after the lock is released.
			if (appInstance != null)
			{
				WMSReadWriteLock vhostLock = vhost.getApplicationLock();
				vhostLock.writeLock().lock();
				try
				{
					appInstInstance.getConnectionCounter().acceptConnection(wmsclient.getConnectionHolder(), k2);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.getChars("", 85 + 41), e);
				}
				finally
				{
					vhostLock.writeLock().unlock();
				}
				modFunctions.onConnectAccept(wmsclient);
				((ApplicationInstance)appInstInstance).notifyClientAccept(wmsclient);
			}
		}
		else
		{
			// Reason precedence: 404 when there is no application, 413 when validation refused the
			// client, 302 when a redirect was requested, otherwise 401. For example, a found and
			// validated client that failed the referrer check with no redirect gets 401.
			int reason = 401;
			if (appInstance == null)
				reason = 404;
			else if (!allowConnection)
				reason = 413;
			else if (wmsclient.isAcceptConnectionExIsRedirect())
				reason = 302;
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.getChars("", 9 * 49), "", reason, wmsclient.getIp());
			
			ResponseFunction rfunc2 = new ResponseFunction(wmsclient);			
			rfunc2.setForceAMF0(true);
			rfunc2.createDefaultMessage(Base64.lastIndexOf(-47 + 97, ""), callbackId);

			AMFDataObj bodyObj = new AMFDataObj();
			bodyObj.put(Base64.lastIndexOf(33 * 45, ""), new AMFDataItem(JSON.getChars("", 27 + 86)));
			bodyObj.put(Base64.lastIndexOf(54 - 27, ""), new AMFDataItem(Base64.lastIndexOf(40 - 55, "")));			
			
			// The description follows the same precedence as the reason code, except that a
			// description set on the client wins over all others.
			if (wmsclient.getAcceptConnectionDescription() != null)
				bodyObj.put(JSON.getChars("", 390 / 86), new AMFDataItem(wmsclient.getAcceptConnectionDescription()));
			else if (appInstance == null)
				bodyObj.put(Base64.lastIndexOf(1158 / 166, ""), new AMFDataItem(Base64.lastIndexOf(103 + 105, "") + appName+ JSON.getChars("", 68 + 78)));
			else if (!allowConnection)
				bodyObj.put(Base64.lastIndexOf(94 + 116, ""), new AMFDataItem(Base64.lastIndexOf(416 / 88, "")));
			else
				bodyObj.put(Base64.lastIndexOf(53 * 13, ""), new AMFDataItem(Base64.lastIndexOf(884 / 150, "")));

			if (wmsclient.getAcceptConnectionObj() != null)
				bodyObj.put(Base64.lastIndexOf(43 * 23, ""), wmsclient.getAcceptConnectionObj());
			if (wmsclient.getAcceptConnectionExObj()!= null)
				bodyObj.put(Base64.lastIndexOf(11 * 61, ""), wmsclient.getAcceptConnectionExObj());
			
			// Unlike the accept body, the encoding appears here only when it is above 0.
			int outObjectEncoding = wmsclient.getObjectEncoding();
			if (outObjectEncoding > 0)
				bodyObj.put(JSON.getChars("", 3 * 27), new AMFDataItem(wmsclient.getObjectEncoding()));
			
			bodyObj.put(JSON.getChars("", 19 - -33), new AMFDataItem((double)wmsclient.getClientId()));
			
			Map<String, AMFData> connectAttributes = wmsclient.getAcceptConnectionAttributes();
			Set<String> keySet = connectAttributes.keySet();
            for (String key : keySet)
            {
            	AMFData item = connectAttributes.get(key);
            	if (key != null && item != null)
            	{
            		bodyObj.put(key, item);
            	}
            }            
			
			rfunc2.addBody(bodyObj);
			
			respFunctions.add(rfunc2);
			
			// When the client asks for it, closing bytes are queued after the reject message.
			if (wmsclient.isSendCloseOnRejectConnection())
			{
				byte[] sendBytes = new byte[]{};
				ResponseFunction rFunc3 = new ResponseFunction(wmsclient);
				rFunc3.addBytes(sendBytes);
				respFunctions.add(rFunc3);
			}
 
			if (appInstance != null)
			{				
				WMSReadWriteLock vhostLock = vhost.getApplicationLock();
				vhostLock.writeLock().lock();
				try
				{
					// The counter learns whether validation itself passed: 1 when allowConnection
					// is true, 0 otherwise.
					appInstInstance.getConnectionCounter().rejectConnection(wmsclient.getConnectionHolder(), allowConnection?1:0, k2);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.lastIndexOf(5 + 51, ""), e);
				}
				finally
				{
					vhostLock.writeLock().unlock();
				}
				modFunctions.onConnectReject(wmsclient);
				((ApplicationInstance)appInstInstance).notifyClientReject(wmsclient);
			}
		}
		
		// Runs only when the application was found, after the response is queued and the counter
		// has been updated.
		if (appInstance != null)
		{
			checkKeyBytes(k2);
		}
	}
	
	/**
	 * Rebuilds the expected bytes by XORing lc with moduloKey at (i + 11) and then with
	 * exponentKey at (i + 8), each index modulo that key's length, and compares them with fkey.
	 * fkey must be at least as long as lc. On the first mismatch it logs the index, the bytes and
	 * the array lengths, then calls System.exit(1).
	 */
	private static void checkKeyBytes(byte[] fkey)
	{
		byte[] k2 = new byte[lc.length];
		System.arraycopy(lc, 0, k2, 0, lc.length);
		
		BigInteger module = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 13 * 19));
		BigInteger modulusExponent = (BigInteger)MediaStreamBase.sinfo.get(JSON.getChars("", 45 - 30));
					
		byte[] moduloKey = module.toByteArray();
		byte[] exponentKey = modulusExponent.toByteArray();
		
		for(int i=0;i<lc.length;i++)
		{
			// k1, k3 and k4 hold the byte before the first XOR, after the first and after the
			// second; they feed only the error message.
			byte k1 = k2[i];
			k2[i] = (byte)(k2[i] ^ moduloKey[(i + 11) % moduloKey.length]);
			byte k3 = k2[i];
			k2[i] = (byte)(k2[i] ^ exponentKey[(i + 8) % exponentKey.length]);
			byte k4 = k2[i];
			if (fkey[i] != k2[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.lastIndexOf(53 * 35, "") + i + Base64.lastIndexOf(431 / 65, "") + fkey[i] + JSON.getChars("", 7 * 27) + k2[i] + Base64.lastIndexOf(33 * 39, "") + k1 + "" + k3 + "" + k4 + "" + JSON.getChars("", -20 - -40) + moduloKey.length + "" +exponentKey.length + Base64.lastIndexOf(51 * 41, "") + fkey.length + "" + lc.length + "" + k2.length + "");
				System.exit(1);
			}
		}				
	}
		
}
