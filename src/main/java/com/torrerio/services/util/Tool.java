/*
 * Collects static helpers used across the services: lenient string-to-number parsing with sentinel
 * results, local host and IP discovery, home and configuration path resolution, recursive
 * directory deletion, deep JSON comparison and containment, dotted version comparison, URL
 * component encoding, a raw HttpURLConnection call, classpath resource listing, annotation lookup
 * and an MD5 digest of a serialized object. The local IP and the non-loopback address are kept in
 * static fields once determined, so later calls return the first answer. The home and
 * configuration folders are static fields filled from a system property, then an environment
 * variable. initIserverHome must run before getApplicationPath, getOutputPath or initConfigPath,
 * because these resolve against the home folder. The JSON helpers recurse through one private
 * comparison routine, and the URL encoder passes every path segment and query name or value
 * through one per-character encoder.
 */
package com.torrerio.services.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.data.Language;
import org.restlet.data.Preference;
import org.restlet.data.Status;

/**
 * <p>
 * 通用工具类。
 * </p>
 */
public final class Tool {

	/**
	 * Looks up, by key, the message texts that this class prints to standard error or puts into
	 * thrown exceptions.
	 */
	private static ResourceManager resourceManager = new ResourceManager(
			"com.torrerio.services.commons");

	/**
	 * Cache for getLocalNetAddress; it is set only when a non-loopback IPv4 address is found, so a
	 * fallback result is recomputed on the next call.
	 */
	private static InetAddress localNetAddress;
	/**
	 * Absolute tolerance for equal(double, double): values closer than 1e-10 count as equal,
	 * whatever their magnitude.
	 */
	private static final double EQUAL_TOLERANCE = 0.0000000001;

	private Tool() {
		// 屏蔽构造方法，防止外部实例化
	}

	/**
	 * <p>
	 * 判断两个字符串是否相等。
	 * </p>
	 * <p>
	 * 实际使用字符串比较，和Object类的equals方法相同；和String类的equals方法不同，当两个字符串都为null时，返回true，一个为null一个非null时，返回false
	 * </p>
	 *
	 * @param one
	 *            一个字符串
	 * @param another
	 *            另一个字符串
	 * @return 两个字符串相等，返回true，否则false。避免直接字符串比较是因为待比较字符串有可能为null
	 */
	public static boolean equal(String one, String another) {
		// Traced: (null, null) stays true; (null, "a") reaches the else branch and gives false;
		// ("a", null) gives false because String.equals(null) is false.
		boolean result = true;
		if (one != null) {
			if (!one.equals(another)) {
				result = false;
			}
		} else if (another != null) {
			result = false;
		}
		return result;
	}

	/**
	 * Builds one text block: the caller's message, a colon, the exception message (a null message
	 * is appended as the text "null"), one stack frame per line, then each cause in turn. ex must
	 * not be null.
	 */
	public static String getExceptionMsg(String msg, Throwable ex) {
		StringBuffer exBuff = new StringBuffer();
		StackTraceElement[] stes = ex.getStackTrace();
		for (int i = 0; i < stes.length; i++) {
			exBuff.append("\n");
			exBuff.append(stes[i].toString());
		}

		if (ex.getCause() != null) {
			// Records the identity hash of every throwable already printed, seeded with ex itself,
			// so a cause chain that loops back stops instead of recursing forever.
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(System.identityHashCode(ex));
			appendCause(exBuff, ids, ex.getCause());
		}

		return msg + ":" + ex.getMessage() + exBuff;
	}

	/**
	 * Appends one "Caused by:" section with the class name, the optional message and the frames,
	 * then recurses into the next cause; the shared ids list is the stop condition.
	 */
	private static void appendCause(StringBuffer exBuff, List<Integer> ids,
			Throwable ex) {
		if (ids.contains(System.identityHashCode(ex))) {
			return;
		}

		ids.add(System.identityHashCode(ex));
		exBuff.append("\nCaused by:").append(ex.getClass().getName());
		if (ex.getMessage() != null) {
			exBuff.append(":").append(ex.getMessage()).append("\n");
		} else {
			exBuff.append("\n");
		}

		StackTraceElement[] stes = ex.getStackTrace();
		for (int i = 0; i < stes.length; i++) {
			exBuff.append("\n");
			exBuff.append(stes[i].toString());
		}

		if (ex.getCause() != null) {
			appendCause(exBuff, ids, ex.getCause());
		}
	}

	/**
	 * <p>
	 * 判断字符串是否包含在字符串数组中。
	 * </p>
	 *
	 * @param target
	 *            待判断的字符串
	 * @param strs
	 *            字符串数组
	 * @return 当输入字符串为null或字符串数组为null时，返回false，否则字符串是数组中一元素时，返回true；否则返回false
	 */
	public static boolean isStrContainedInArray(String target, String[] strs) {
		boolean result = false;
		// A null target or array gives false rather than throwing; null elements inside the array
		// never match, because target.equals(null) is false.
		if (strs == null || target == null) {
			return result;
		}
		for (int i = 0; i < strs.length; i++) {
			if (target.equals(strs[i])) {
				return true;
			}
		}
		return result;
	}

	/**
	 * <p>
	 * 字符串转换boolean类型。
	 * </p>
	 *
	 * @param value
	 *            字符串
	 * @return 不能正确转换时，返回false
	 */
	public static boolean parseBoolean(String value) {
		boolean result = false;
		if (value != null && value.length() > 0) {
			try {
				// Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or "
				// true" all give false.
				result = Boolean.valueOf(value);
			} catch (Exception exp) {
				// 异常忽略
			}
		}
		return result;
	}

	/**
	 * <p>
	 * 字符串转换double类型。
	 * </p>
	 *
	 * @param value
	 *            字符串
	 * @return 不能正确转换时，返回-1
	 */
	public static double parseDouble(String value) {
		// -1 doubles as the failure marker, so the input "-1" and unparseable input such as "abc"
		// return the same value; a caller that accepts negatives cannot tell them apart.
		double result = -1;
		if (null != value && value.length() > 0) {
			try {
				result = Double.parseDouble(value);
			} catch (Exception e) {
				// do nothing
			}
		}
		return result;
	}

	/**
	 * <p>
	 * 字符串转换int类型。
	 * </p>
	 *
	 * @param value
	 *            字符串
	 * @return 不能正确转换时，返回-1
	 */
	public static int parseInt(String value) {
		// Uses the same -1 failure marker as parseDouble: "12" gives 12, while "12.5", "" or the
		// out-of-range "3000000000" give -1.
		int result = -1;
		if (null != value && value.length() > 0) {
			try {
				result = Integer.parseInt(value);
			} catch (Exception e) {
				// do nothing
			}
		}
		return result;
	}

	/**
	 * <p>
	 * double值转换成String。
	 * </p>
	 * 如果输入参数小于0时，返回""
	 *
	 * @param doubleValue
	 *            double值
	 * @return 转换后的字符串
	 */
	public static String valueOf(double doubleValue) {
		String result = "";
		// Negative input, including the -1 that parseDouble returns on failure, becomes the empty
		// string; 2.5 gives "2.5" and 0.0 gives "0.0".
		if (doubleValue >= 0) {
			result = String.valueOf(doubleValue);
		}
		return result;
	}

	/**
	 * <p>
	 * int转换成String。
	 * </p>
	 * 输入参数小于0时，返回""
	 *
	 * @param intValue
	 *            int值
	 * @return intValue值的String，当输入小于0时，返回""
	 */
	public static String valueOf(int intValue) {
		String result = "";
		// Same rule as the double overload: -1 becomes "" and 7 becomes "7".
		if (intValue >= 0) {
			result = String.valueOf(intValue);
		}
		return result;
	}

	/**
	 * <p>
	 * 获取本机非环回的IPv4地址。
	 * </p>
	 *
	 * @return 本机非环回的IPv4地址，找不到时返回本机地址
	 */
	public static InetAddress getLocalNetAddress() {
		// Returns the cached address without scanning the interfaces again once a non-loopback
		// IPv4 address has been found.
		if (localNetAddress != null) {
			return localNetAddress;
		}
		InetAddress inetAddress = null;
		try {
			// Fallback result for when no interface qualifies; a failure here is only printed and
			// leaves the fallback null.
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		try {
			Enumeration<?> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) en.nextElement();
				Enumeration<?> ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress ia = (InetAddress) ee.nextElement();
					String ip = ia.getHostAddress();
					// Keeps the first address whose text does not start with "127" and contains no
					// colon, which skips loopback and IPv6; the enumeration order decides the
					// winner when several qualify.
					if (!ip.startsWith("127") && ip.indexOf(':') == -1) {
						inetAddress = ia;
						localNetAddress = inetAddress;
						return inetAddress;
					}
				}
			}
		} catch (Exception e) {
		}
		// Reached when the scan found nothing or threw; the getLocalHost result, possibly loopback
		// or null, is returned but not cached.
		return inetAddress;
	}

	private static String localHostIp = null;
	/**
	 * iserver home的路径
	 */
	private static volatile String iserverHome;
	/**
	 * Configuration folder set by setConfigPath or initConfigPath; it stays null until one of them
	 * runs.
	 */
	private static volatile String configPath;

	/**
	 * iserver home的java系统属性名
	 */
	public static final String TAG_PROPERTY_ISERVER_HOME = "iserver.home";
	/**
	 * iserver home的环境变量名
	 */
	public static final String TAG_ENV_ISERVER_HOME = "iserver_home";

	/**
	 * 配置文件路径的java系统属性名
	 */
	public static final String TAG_PROPERTY_ISERVER_CONFIG = "iserver.config";
	/**
	 * 配置文件路径的环境变量名
	 */
	public static final String TAG_ENV_ISERVER_CONFIG = "iserver_config";

	// 服务器 IP 的系统属性名及环境变量名
	private static final String ISERVER_IP_KEY = "iserver_ip";
	public static final String ISERVER_CONTEXTPATH = "iserver.contextpath";
	/**
	 * System property read by replaceIPPart to substitute {ip} in scripts.
	 */
	public static final String ISERVER_SERVERNAME = "iserver.servername";
	public static final String ISERVER_STARTUPTIME = "iserver.startuptime";

	/**
	 * <p>
	 * 获取本机IP。
	 * </p>
	 *
	 * @return 本机IP，如：192.168.1.15，获取失败时，返回127.0.0.1
	 */
	public static String getLocalHostIP() {
		// Once any value has been chosen it is reused, so changes to the property or the
		// interfaces after the first call have no effect.
		if (null != localHostIp) {
			return localHostIp;
		}

		// 调用jvm参数
		String ipValue = System.getProperty(ISERVER_IP_KEY, null);
		if (ipValue == null) {
			// 调用系统环境变量
			ipValue = System.getenv(ISERVER_IP_KEY);
		}

		// A configured IP is accepted only if some local interface carries exactly that address
		// text; otherwise discovery continues as if none were set.
		if (ipValue != null && hasInterfaceAddress(ipValue)) {
			localHostIp = ipValue;
			return ipValue;
		}

		String ip = null;
		InetAddress address = null;

		// Prefers the first non-loopback IPv4 address; this is null only when both the interface
		// scan and getLocalHost failed.
		address = getLocalNetAddress();

		if (address != null) {
			ip = address.getHostAddress();
		} else {
			try {
				// Second attempt at the local host address; a failure is printed with its full
				// stack and cause chain.
				ip = InetAddress.getLocalHost().getHostAddress();
			} catch (Exception e) {
				String msg = getExceptionMsg(
						resourceManager
								.getMessage("Tool.getLocalHostIP.failed"), e);
				System.err.println(msg);
			}
		}

		if (null == ip) {
			// Last resort, so the method never returns null.
			ip = "127.0.0.1";
			System.err.println(resourceManager
					.getMessage("Tool.getLocalHostIP.failed") + " " + ip);
		}

		localHostIp = ip;
		return ip;
	}

	/**
	 * <p>
	 * 获取本机HostName。
	 * </p>
	 *
	 * @return 本机HostName，如：cache01，获取失败时，返回null
	 */
	public static String getHostName() {
		try {
			// Resolves the local host name; UnknownHostException maps to null and other exceptions
			// propagate.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * <p>
	 * 字符串分割转换为int
	 * </p>
	 * 只取前2个分割子项。
	 *
	 * @param originStr
	 *            输出的待分割字符串
	 * @param delimiter
	 *            分隔符
	 * @return 整型数组，包含2个元素，如果传入的字符串为，如“10x0”，返回的int[0]为10，int[1]返回为0；
	 *         如果分割后不足2项，返回空数组
	 */
	public static int[] getSplittedIntValue(String originStr, char delimiter) {
		// Null or empty input gives an empty array rather than {-1, -1}.
		if (null == originStr || 0 == originStr.length()) {
			return new int[0];
		}
		int[] splittedIntValue = new int[2];
		// The delimiter is passed to String.split as a regular expression; for "10x0" with 'x'
		// this yields ["10", "0"], and any parts after the second are ignored.
		String[] splittedStrs = originStr.split(String.valueOf(delimiter));
		if (splittedStrs == null || splittedStrs.length < 2) {
			return new int[0];
		}
		// Each part goes through the lenient parseInt, so "10xab" gives {10, -1} instead of an
		// error.
		splittedIntValue[0] = parseInt(splittedStrs[0]);
		splittedIntValue[1] = parseInt(splittedStrs[1]);
		return splittedIntValue;
	}

	/**
	 * <p>
	 * 字符串分割转换为hex int, 比如 5E:1E。
	 * </p>
	 * 只取前2个分割子项。
	 *
	 * @param originStr
	 *            输出的待分割字符串
	 * @param delimiter
	 *            分隔符
	 * @return 整型数组，包含2个元素，如果传入的字符串为，如“5E:1E”，返回的int[0]为94，int[1]返回为30；
	 *         如果分割后不足2项，返回空数组
	 */
	public static int[] getSplittedHexIntValue(String originStr, char delimiter) {
		if (null == originStr || 0 == originStr.length()) {
			return new int[0];
		}
		int[] splittedIntValue = new int[2];
		String[] splittedStrs = originStr.split(String.valueOf(delimiter));
		if (splittedStrs == null || splittedStrs.length < 2) {
			return new int[0];
		}
		// Parsed in base 16 without the lenient wrapper: "5E:1E" gives {94, 30}, while a non-hex
		// part such as in "5E:zz" throws NumberFormatException.
		splittedIntValue[0] = Integer.parseInt(splittedStrs[0], 16);
		splittedIntValue[1] = Integer.parseInt(splittedStrs[1], 16);
		return splittedIntValue;
	}

	/**
	 * <p>
	 * 删除文件夹。
	 * </p>
	 *
	 * @param dir
	 *            待删除的文件夹
	 * @return 删除成功，返回true；否则，返回false；dir不存在时，返回true
	 */
	public static boolean deleteDir(File dir) {
		// Nothing to delete counts as success, and that includes a null argument.
		if (dir == null || !dir.exists()) {
			return true;
		}
		boolean res = true;
		// listFiles returns null for a plain file or an unreadable directory; the loop is then
		// skipped and dir.delete() below still runs, so passing a file deletes it.
		File[] files = dir.listFiles();
		if (files != null) {
			// 遍历目录下面的所有文件
			for (int i = 0; i < files.length; i++) {
				// 若是文件夹则递归删除文件夹
				if (files[i].isDirectory()) {
					// 递归删除文件夹
					res &= deleteDir(files[i]);
				} else if (files[i].isFile()) {
					// 删除文件
					res &= files[i].delete();
				} else {
					// An entry that is neither a file nor a directory is left in place and marks
					// the whole result as failed.
					res = false;
				}
			}
		}
		// The non-short-circuit &= attempts every entry even after a failure; the directory itself
		// is deleted last because File.delete fails on a non-empty directory.
		res &= dir.delete();
		return res;
	}

	/**
	 * <p>
	 * double类型的数值比较是否相等。
	 * </p>
	 *
	 * @param d1
	 *            double值
	 * @param d2
	 *            double值
	 * @return 判断d1和d2相等，返回true；否则返回false
	 */
	public static boolean equal(double d1, double d2) {
		// Absolute difference test: 0.1 + 0.2 and 0.3 differ by about 5.6e-17 and count as equal,
		// while two values 1e-9 apart do not.
		return Math.abs(d1 - d2) < EQUAL_TOLERANCE;
	}

	/**
	 * <p>
	 * 获得文件路径，使用IServer管理工程文件，将相对路径转换为完整路径.
	 * </p>
	 *
	 * @param relativePath
	 *            相对路径
	 * @return 完整路径
	 */
	public static String getApplicationPath(String relativePath) {
		// Null and empty input are returned unchanged.
		if (relativePath == null || "".equals(relativePath)) {
			return relativePath;
		}
		String path = relativePath;
		// Absolute paths are returned exactly as given, without canonicalization.
		if (!new File(path).isAbsolute()) {
			String iserverHome = getIserverHome();
			// Resolves against the home folder, so "conf/a.xml" with home "/opt/is" becomes
			// "/opt/is/conf/a.xml"; with a null home, java.io.File treats the child as a plain
			// relative path and the result lands under the working directory.
			File absoluteFolder = new File(iserverHome, relativePath);
			try {
				// The canonical form collapses "." and ".." and resolves symbolic links; if that
				// fails with IOException, the merely absolute form is used.
				path = absoluteFolder.getCanonicalPath();
			} catch (IOException e) {
				path = absoluteFolder.getAbsolutePath();
			}
		}
		return path;
	}

	/**
	 * 获取 iserver home 路径
	 */
	public static String getIserverHome() {
		return iserverHome;
	}

	/**
	 * 设置 iserver home 路径
	 */
	public static void setIserverHome(String iHome) {
		iserverHome = iHome;
	}

	/**
	 * 初始化 iserver home 路径
	 */
	public static String initIserverHome() {
		// JVM 参数
		String home = System.getProperty(TAG_PROPERTY_ISERVER_HOME, null);
		// 系统环境变量
		if (home == null) {
			// The JVM property takes precedence over the environment variable; if neither is set,
			// the home becomes null.
			home = System.getenv(TAG_ENV_ISERVER_HOME);
		}
		// Stores the result even when it is null, replacing any value set earlier through
		// setIserverHome.
		setIserverHome(home);
		return home;
	}

	/**
	 * <p>
	 * 获得文件路径，使用IServer管理输出文件，将相对路径转换为完整路径.
	 * </p>
	 *
	 * @param relativePath
	 *            相对路径
	 * @return 完整路径
	 */
	public static String getOutputPath(String relativePath) {
		// Resolves exactly like getApplicationPath, against the same home folder.
		if (relativePath == null || "".equals(relativePath)) {
			return relativePath;
		}
		String path = relativePath;
		if (!new File(path).isAbsolute()) {
			String iserverHome = getIserverHome();
			File absoluteFolder = new File(iserverHome, relativePath);
			try {
				path = absoluteFolder.getCanonicalPath();
			} catch (IOException e) {
				path = absoluteFolder.getAbsolutePath();
			}
		}
		return path;
	}

	/**
	 * 获取一个随机长整数
	 */
	public static long getRandom() {
		// Creates a fresh generator on each call and reseeds it with one of its own outputs; the
		// next value is the result and can be any long, negatives included.
		Random random = new Random();
		random.setSeed(random.nextLong());
		return random.nextLong();
	}

	/**
	 * Eight characters drawn from lowercase letters and digits, generated once when the class is
	 * initialized and then shared by every caller; the field is public and not final.
	 */
	public static String SERVER_SIGN = RandomStringUtils.random(8,
			"abcdefghijklmnopqrstuvwxyz0123456789");

	private static boolean jsonValueEquals(Object ma, Object mb) {
		// Two nulls are equal; one null alone is not.
		if (null == ma || null == mb) {
			return null == ma && null == mb;
		}

		Class<?> maClazz = ma.getClass();
		Class<?> mbClazz = mb.getClass();

		// Runtime classes must match exactly, so Integer 1 and Long 1 compare unequal.
		if (!maClazz.equals(mbClazz)) {
			return false;
		}

		// Nested arrays and objects are compared structurally through the public equals overloads,
		// which call back here for their members.
		if (maClazz.equals(JSONArray.class)) {
			return equals((JSONArray) ma, (JSONArray) mb);
		} else if (maClazz.equals(JSONObject.class)) {
			return equals((JSONObject) ma, (JSONObject) mb);
		} else {
			return ma.equals(mb);
		}
	}

	/**
	 * 判断json 对象是否存在指定的 key
	 *
	 * @param key
	 *            key 值
	 * @param jsonObj
	 *            jsonObject 对象
	 * @return 存在 key, 则 返回true, 否则 返回false
	 */
	private static boolean hasJsonKey(String key, JSONObject jsonObj) {
		// Relies on JSONObject.get throwing JSONException for an absent key; only the existence
		// check matters and the value is discarded.
		try {
			jsonObj.get(key);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/**
	 * <p>
	 * 判断两个JSONArray是否相等。
	 * </p>
	 *
	 * @param ma
	 *            一个JSONArray
	 * @param mb
	 *            另一个JSONArray
	 * @return 当输入都是null时，返回true，否则，当两个JSONArray相同时，返回true，否则返回false
	 */
	public static boolean equals(JSONArray ma, JSONArray mb) {

		if (ma == null || mb == null) {
			return ma == null && mb == null;
		}

		// Different lengths fail fast; equal-length arrays are then compared position by position,
		// so [1,2] and [2,1] are not equal.
		if (ma.length() != mb.length()) {
			return false;
		}

		int maLength = ma.length();

		for (int index = 0; index < maLength; index++) {
			try {
				if (!jsonValueEquals(ma.get(index), mb.get(index))) {
					return false;
				}
			} catch (JSONException e) {
				// this won't happen
			}
		}

		return true;
	}

	/**
	 * <p>
	 * 判断两个JSONObject是否相等。
	 * </p>
	 *
	 * @param ma
	 *            JSONObject
	 * @param mb
	 *            另一个JSONObject
	 * @return 当输入都是null时，返回true，否则，当两个JSONObject的属性和值都相同时，返回true，否则返回false
	 */
	public static boolean equals(JSONObject ma, JSONObject mb) {

		if (ma == null || mb == null) {
			return ma == null && mb == null;
		}

		// Walks only ma's keys, each of which must exist in mb with an equal value.
		Iterator<?> maIter = ma.keys();
		while (maIter.hasNext()) {
			String key = (String) maIter.next();

			if (!hasJsonKey(key, mb)) {
				return false;
			}

			try {
				if (!jsonValueEquals(ma.get(key), mb.get(key))) {
					return false;
				}
				continue;
			} catch (JSONException e) {
				// A JSONException while reading a key already known to exist skips that key
				// instead of failing the comparison.
				continue;
			}
		}

		// Checked after the key walk, because matching every key of ma only proves that ma is a
		// subset; equal sizes then rule out extra keys in mb, so {a:1} against {a:1,b:2} fails
		// here.
		if (ma.length() != mb.length()) {
			return false;
		}

		return true;
	}

	/**
	 * <p>
	 * 判断JSONObject ma是否包含JSONObject mb对象。
	 * </p>
	 *
	 * @param ma
	 *            JSONObject对象
	 * @param mb
	 *            JSONObject对象
	 * @return 当指定的两个JSONObject都是null时返回true；当ma包含mb，返回true；否则，返回false
	 */
	public static boolean contains(JSONObject ma, JSONObject mb) {

		if (ma == null || mb == null) {
			return ma == null && mb == null;
		}

		// Subset test in which every key of mb must be in ma with an equal value; extra keys in ma
		// are allowed, so ma {a:1,b:2} contains mb {a:1}.
		Iterator<?> mbIter = mb.keys();
		while (mbIter.hasNext()) {
			String key = (String) mbIter.next();

			if (!hasJsonKey(key, ma)) {
				return false;
			}

			try {
				// Values are compared with full equality, not containment, so a nested object in
				// mb must match ma's nested object exactly.
				if (!jsonValueEquals(ma.get(key), mb.get(key))) {
					return false;
				}
				continue;
			} catch (JSONException e) {
				continue;
			}
		}

		return true;
	}

	/**
	 * <p>
	 * 判断JSONArray ma是否包含JSONArray mb。
	 * </p>
	 *
	 * @param ma
	 *            JSONArray对象
	 * @param mb
	 *            JSONArray对象
	 * @return 当指定的两个JSONArray都是null，或者长度都是0时，返回true；当ma包含mb，返回true；否则，返回false
	 */
	public static boolean contains(JSONArray ma, JSONArray mb) {
		if (ma == null || mb == null) {
			return ma == null && mb == null;
		}
		int maLength = ma.length();
		int mbLength = mb.length();

		// A shorter ma can never contain mb, even though matching below ignores order and lets
		// several elements of mb match the same element of ma.
		if (maLength < mbLength) {
			return false;
		}

		// For each element of mb, all of ma is searched: nested arrays and objects match by
		// containment, anything else by equality. Example: ma [1,[2,3]] contains mb [[3],1].
		for (int index = 0; index < mbLength; index++) {
			boolean isEquals = false;
			try {
				Object mbElement = mb.get(index);
				for (int i = 0; i < maLength; i++) {
					Object maElement = ma.get(i);
					if (mbElement instanceof JSONArray
							&& maElement instanceof JSONArray
							&& contains((JSONArray) maElement,
									(JSONArray) mbElement)) {
						isEquals = true;
						break;
					}
					if (mbElement instanceof JSONObject
							&& maElement instanceof JSONObject
							&& contains((JSONObject) maElement,
									(JSONObject) mbElement)) {
						isEquals = true;
						break;
					}
					if (jsonValueEquals(mbElement, maElement)) {
						isEquals = true;
						break;
					}

				}
			} catch (JSONException e) {
				// this won't happen
			}

			// One unmatched element of mb is enough to fail.
			if (!isEquals) {
				return false;
			}

		}
		return true;
	}

	/**
	 * 比较 目标java版本 字符串是否不小于当前java版本 字符串； 可以比较 1.7.0_60 和1.7.0_100
	 *
	 * @param objectJavaVersion
	 *            目标java版本 字符串
	 * @param currentJavaVersion
	 *            当前java版本 字符串
	 *
	 * @return 不小于时为true 否则为false
	 */
	public static boolean isGreaterJavaVersion(String objectJavaVersion,
			String currentJavaVersion) {
		String superCJV = null;
		String superJV = null;
		int jv1 = 0;
		int jv2 = 0;
		int jv3 = 0;
		int jv4 = 0;
		int jv5 = 0;
		int jv6 = 0;
		int jv7 = 0;
		int jv8 = 0;

		superCJV = objectJavaVersion;
		superJV = currentJavaVersion;
		// Everything from the first '-' onward is dropped, so "1.8.0_45-ea" is compared as
		// "1.8.0_45".
		if (objectJavaVersion.indexOf('-') >= 0) {
			superCJV = objectJavaVersion.substring(0,
					objectJavaVersion.indexOf('-'));
		}
		if (currentJavaVersion.indexOf('-') >= 0) {
			superJV = currentJavaVersion.substring(0,
					currentJavaVersion.indexOf('-'));
		}
		// The first number must be followed by '.'; a bare "9" or "11" throws
		// IllegalArgumentException.
		int main_version_end_index = superCJV.indexOf('.');
		if (main_version_end_index >= 0) {
			jv1 = Integer.parseInt(superCJV.substring(0,
					main_version_end_index));
			superCJV = superCJV.substring(main_version_end_index + 1,
					superCJV.length());
		} else {
			throw new IllegalArgumentException(
					resourceManager.getMessage(
							"Tool.isGreaterJavaVersion.javaVersion.error",
							objectJavaVersion));
		}

		main_version_end_index = superCJV.indexOf('.');
		if (main_version_end_index < 0) {
			// A missing minor part is padded, so "1.8" is read as 1, 8, 0, 0.
			superCJV = superCJV + ".0_00";
			main_version_end_index = superCJV.indexOf('.');
		}

		if (main_version_end_index >= 0 && superCJV.length() > 1) {
			jv2 = Integer.parseInt(superCJV.substring(0, main_version_end_index));
			superCJV = superCJV.substring(main_version_end_index + 1,
					superCJV.length());
		}

		main_version_end_index = superCJV.indexOf('_');
		if (main_version_end_index < 0) {
			// A missing '_' update part is padded the same way.
			superCJV = superCJV + "_00";
			main_version_end_index = superCJV.indexOf('_');
		}

		if (main_version_end_index >= 0 && superCJV.length() > 1) {
			jv3 = Integer.parseInt(superCJV.substring(0, main_version_end_index));
			superCJV = superCJV.substring(main_version_end_index + 1,
					superCJV.length());
		}
		// Whatever follows the '_' must be a plain integer; "1.7.0_60" yields 1, 7, 0, 60.
		jv4 = Integer.parseInt(superCJV.substring(0, superCJV.length()));

		main_version_end_index = superJV.indexOf('.');
		if (main_version_end_index >= 0) {
			jv5 = Integer.parseInt(superJV.substring(0, main_version_end_index));
			superJV = superJV.substring(main_version_end_index + 1,
					superJV.length());
		} else {
			throw new IllegalArgumentException(
					resourceManager.getMessage(
							"Tool.isGreaterJavaVersion.javaVersion.error",
							currentJavaVersion));
		}

		main_version_end_index = superJV.indexOf('.');
		if (main_version_end_index < 0) {
			superJV = superJV + ".0_00";
			main_version_end_index = superJV.indexOf('.');
		}

		if (main_version_end_index >= 0 && superJV.length() > 1) {
			jv6 = Integer.parseInt(superJV.substring(0, main_version_end_index));
			superJV = superJV.substring(main_version_end_index + 1,
					superJV.length());
		}

		main_version_end_index = superJV.indexOf('_');
		if (main_version_end_index < 0) {
			superJV = superJV + "_00";
			main_version_end_index = superJV.indexOf('_');
		}

		if (main_version_end_index >= 0 && superJV.length() > 1) {
			jv7 = Integer.parseInt(superJV.substring(0, main_version_end_index));
			superJV = superJV.substring(main_version_end_index + 1,
					superJV.length());
		}
		jv8 = Integer.parseInt(superJV.substring(0, superJV.length()));

		// 从1-4 位比较如果大于直接返回true 如果小于直接返回false
		if (jv1 < jv5) {
			return false;
		} else if (jv1 > jv5) {
			return true;
		}
		if (jv2 < jv6) {
			return false;
		} else if (jv2 > jv6) {
			return true;
		}

		if (jv3 < jv7) {
			return false;
		} else if (jv3 > jv7) {
			return true;
		}

		if (jv4 < jv8) {
			return false;
		} else if (jv4 > jv8) {
			return true;
		}

		// All four fields equal counts as not smaller, so equal versions give true.
		return true;
	}

	/**
	 * 比较 目标UGO版本 字符串是否不小于当前UGO版本 字符串 可以比较 5.3.0.0001、5.3、5.2.0.002 等
	 *
	 * @param objectUGOVersion
	 *            目标UGO版本 字符串
	 * @param currentUGOVersion
	 *            当前UGO版本 字符串
	 * @param isLinux
	 * 			  为true时，前三位相同则不再比较第四位
	 * @return 不小于时为true 否则为false
	 */
	public static boolean isGreatUGOVersion(String objectUGOVersion,
			String currentUGOVersion, boolean isLinux) {
		String superCJV = null;
		String superJV = null;
		int jv1 = 0;
		int jv2 = 0;
		int jv3 = 0;
		int jv4 = 0;
		int jv5 = 0;
		int jv6 = 0;
		int jv7 = 0;
		int jv8 = 0;

		superCJV = objectUGOVersion;
		superJV = currentUGOVersion;

		// Unlike the Java variant, no '-' suffix is stripped; the text must start with a number
		// followed by '.', or IllegalArgumentException is thrown.
		int main_version_end_index = superCJV.indexOf('.');
		if (main_version_end_index >= 0) {
			jv1 = Integer.parseInt(superCJV.substring(0,
					main_version_end_index));
			superCJV = superCJV.substring(main_version_end_index + 1,
					superCJV.length());
		} else {
			throw new IllegalArgumentException(
					resourceManager.getMessage(
							"Tool.isGreatUGOVersion.ObjectsJavaVersion.error",
							objectUGOVersion));
		}

		main_version_end_index = superCJV.indexOf('.');
		if (main_version_end_index < 0) {
			// Padding makes "5.3" read as 5, 3, 0, 1; "5.3.0" gets only ".0001" below and also
			// reads as 5, 3, 0, 1.
			superCJV = superCJV + ".0.0001";
			main_version_end_index = superCJV.indexOf('.');
		}

		if (main_version_end_index >= 0 && superCJV.length() > 1) {
			jv2 = Integer.parseInt(superCJV.substring(0, main_version_end_index));
			superCJV = superCJV.substring(main_version_end_index + 1,
					superCJV.length());
		}

		main_version_end_index = superCJV.indexOf('.');
		if (main_version_end_index < 0) {
			superCJV = superCJV + ".0001";
			main_version_end_index = superCJV.indexOf('.');
		}

		if (main_version_end_index >= 0 && superCJV.length() > 1) {
			jv3 = Integer.parseInt(superCJV.substring(0, main_version_end_index));
			superCJV = superCJV.substring(main_version_end_index + 1,
					superCJV.length());
		}
		jv4 = Integer.parseInt(superCJV.substring(0, superCJV.length()));

		main_version_end_index = superJV.indexOf('.');
		if (main_version_end_index >= 0) {
			jv5 = Integer.parseInt(superJV.substring(0, main_version_end_index));
			superJV = superJV.substring(main_version_end_index + 1,
					superJV.length());
		} else {
			throw new IllegalArgumentException(
					resourceManager.getMessage(
							"Tool.isGreatUGOVersion.ObjectsJavaVersion.error",
							currentUGOVersion));
		}

		main_version_end_index = superJV.indexOf('.');
		if (main_version_end_index < 0) {
			superJV = superJV + ".0.0001";
			main_version_end_index = superJV.indexOf('.');
		}

		if (main_version_end_index >= 0 && superJV.length() > 1) {
			jv6 = Integer.parseInt(superJV.substring(0, main_version_end_index));
			superJV = superJV.substring(main_version_end_index + 1,
					superJV.length());
		}

		main_version_end_index = superJV.indexOf('.');
		if (main_version_end_index < 0) {
			superJV = superJV + ".0001";
			main_version_end_index = superJV.indexOf('.');
		}

		if (main_version_end_index >= 0 && superJV.length() > 1) {
			jv7 = Integer.parseInt(superJV.substring(0, main_version_end_index));
			superJV = superJV.substring(main_version_end_index + 1,
					superJV.length());
		}
		jv8 = Integer.parseInt(superJV.substring(0, superJV.length()));

		// 从1-4 位比较如果大于直接返回true 如果小于直接返回false
		if (jv1 < jv5) {
			return false;
		} else if (jv1 > jv5) {
			return true;
		}
		if (jv2 < jv6) {
			return false;
		} else if (jv2 > jv6) {
			return true;
		}

		if (jv3 < jv7) {
			return false;
		} else if (jv3 > jv7) {
			return true;
		}

		// Only the fourth part depends on isLinux: with the first three parts equal, an older
		// fourth part still returns true when isLinux is set. Example: the object "5.3.0.0001"
		// against the current "5.3.0.0002" returns isLinux.
		if (jv4 < jv8) {
			return isLinux;
		} else if (jv4 > jv8){
			return true;
		}else{
			return true;
		}
	}

	/**
	 * Picks the native library search variable for the platform: Path split on ';' when os.name
	 * contains "windows", otherwise LIBPATH on AIX or LD_LIBRARY_PATH elsewhere, split on ':'.
	 */
	private static String[] getLibrarySearchPaths() {
		String pathSplitter = ";";
		// On Windows, System.getenv matches names without regard to case, so this also finds PATH.
		String paths = System.getenv("Path");
		String osName = ((String) System.getProperties().get("os.name"))
				.toLowerCase();
		if (!osName.contains("windows")) {

			// 处理 aix 平台
			if (osName.contains("aix")) {
				paths = System.getenv("LIBPATH");
			} else {
				paths = System.getenv("LD_LIBRARY_PATH");
			}

			pathSplitter = ":";
		}
		// If the variable is not set, there is no directory to search.
		return paths == null ? new String[0] : paths.split(pathSplitter);
	}

	/**
	 * 获取系统libary path下的UGO路径
	 */
	public static String getSystemUGOPath() {
		// Stays the empty string, not null, when no directory holds the jar or no search variable
		// is set.
		String systemUGOPath = "";
		String[] paths = getLibrarySearchPaths();

		for (int i = 0; i < paths.length; i++) {
			// Checks each search directory in order; the first one holding com.torrerio.data.jar
			// wins.
			String jarPath = paths[i] + "/com.torrerio.data.jar";
			File f = new File(jarPath);

			if (f.exists()) {
				systemUGOPath = paths[i];
				break;
			}
		}

		return systemUGOPath;
	}

	/**
	 * 获取系统libary path下的UGO的版本号
	 *
	 * @throws IOException
	 */
	public static String getSystemUGOVersion() throws IOException {
		String ugoVersion = "";
		String[] paths = getLibrarySearchPaths();

		for (int i = 0; i < paths.length; i++) {
			String jarPath = paths[i] + "/com.torrerio.data.jar";
			File f = new File(jarPath);

			if (f.exists()) {
				// The version is read from the manifest of the first directory holding
				// com.torrerio.data.jar; an empty string is returned when none has it.
				JarFile jar = new JarFile(jarPath);

				// The value is the manifest's Manifest-Version main attribute; a manifest without
				// that attribute yields null.
				ugoVersion = jar.getManifest().getMainAttributes()
						.getValue("Manifest-Version");
				jar.close();
				break;

			}
		}

		return ugoVersion;
	}

	/**
	 * <p>
	 * 根据像素与地理尺寸，屏幕分辨率，计算DPI.
	 * </p>
	 *
	 * @param distanceInPixels
	 *            像素
	 * @param distanceInMeters
	 *            地理尺寸，米
	 * @param dpi
	 *            屏幕分辨率
	 * @return 输出DIP
	 */
	public static double getDPI(double distanceInPixels,
			double distanceInMeters, double dpi) {
		// Guards the division: a distance at or below 1e-20 metres, including 0 and negatives,
		// returns the fixed 96.
		if (distanceInMeters > 1e-20) {
			double inchInMeters = 0.0254;
			// Converts metres to inches via 0.0254 and divides by dpi; 96 pixels over 0.0254 m at
			// dpi 96 gives 0.0254 * 96 / (0.0254 * 96) = 1.
			return inchInMeters * distanceInPixels / (distanceInMeters * dpi);
		}
		// 1e-20为很小的值，可以认为是0
		return 96;
	}


	/**
	 * <p>
	 * 根据像素距离与DPI计算尺寸（毫米）；DPI过小时按96计算。
	 * </p>
	 * @param distanceInPixels
	 *            像素距离
	 * @param dpi
	 *            屏幕分辨率
	 */
	public static double getGeoSize(double distanceInPixels, double dpi) {
		double mmPerInch = 25.4;
		if (dpi > 1e-20) {
			// Pixels divided by dots per inch give inches, and times 25.4 give millimetres: 96
			// pixels at 96 dpi is 25.4 mm.
			return mmPerInch * distanceInPixels / dpi;
		}
		return mmPerInch * distanceInPixels / 96;
	}




	/**
	 * <p>
	 * 判断是否包含该项目的方法。
	 * </p>
	 * 判定一个字符串是否包含在 "," 分割的字符串内。比如判断 south 是否包含 west，south，east;都知道结果为true了。
	 *
	 * @param abstractfunctions
	 *            包含 "," 的字符串
	 * @param singlefunction
	 *            一个单独的字符值
	 * @return "," 分割的字符串中若包含 singlefunction 则返回true,否则返回false;
	 */
	public static boolean abstractContains(String abstractfunctions,
			String singlefunction) {
		// Splits on a bare "," without trimming, so "west, south" does not contain "south" because
		// that element is " south"; a null list throws NullPointerException.
		String singlefuns[] = abstractfunctions.split(",");
		return Arrays.asList(singlefuns).contains(singlefunction);
	}

	/**
	 * <p>
	 * 根据编码格式，读取文件字符串。
	 * </p>
	 *
	 * @param sourcestream
	 *            字节流。
	 * @param charset
	 *            编码格式。
	 * @return 指定编码的字符串。
	 * @throws IOException
	 */
	public static String getTextFromStream(InputStream sourcestream, String charset) throws IOException{
		// Reads the whole stream into memory before decoding, so multi-byte characters split
		// across read buffers still decode correctly; the caller's stream is closed here.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[2014];
		int read = -1;
		while((read = sourcestream.read(buffer)) != -1){
			baos.write(buffer, 0, read);
		}
		sourcestream.close();
		byte[] data = baos.toByteArray();
		sourcestream.close();
		baos.close();
		// An unknown charset name throws UnsupportedEncodingException, which is an IOException.
		return new String(data, charset);
	}


	/**
	 * Compares the text exactly with each interface address in its getHostAddress form; any
	 * failure while enumerating is swallowed and reported as not found.
	 */
	private static boolean hasInterfaceAddress(String ipAddr) {

		boolean containAddr = false;
		try {
			Enumeration<?> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) en.nextElement();
				Enumeration<?> ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress ia = (InetAddress) ee.nextElement();
					String ip = ia.getHostAddress();
					if (ip.equals(ipAddr)) {
						containAddr = true;
						return containAddr;
					}
				}
			}
		} catch (Exception e) {
		}

		return containAddr;
	}

	/**
	 *
	 * 从Servlet上下文中取路径.
	 *
	 * @param servletContext
	 *            Servlet上下文
	 * @param inParam
	 *            传进来的相对路径字符串
	 * @return 得到相对路径解析后实际路径
	 */
	public static String getRealPathFromServletContext(
			ServletContext servletContext, String inParam) {
		String realPath = "";
		String message = null;
		try {

			// getRealPath may return null, for example when the application is not unpacked on
			// disk; the path of the resource URL is then canonicalized instead.
			realPath = servletContext.getRealPath(inParam);
			if (null == realPath) {
				// If neither lookup succeeds, the result is null rather than the input.
				if(servletContext.getResource(inParam) != null){
					realPath = servletContext.getResource(inParam).getPath();
					realPath = new File(realPath).getCanonicalPath();
				}
			}
		} catch (MalformedURLException e) {
			// MalformedURLException is an IOException, so it must be caught first; it comes only
			// from getResource, so realPath is still null here.
			message = getExceptionMsg(resourceManager.getMessage(
					"Tool.getRealPathFromServletContext.exception", inParam), e);
			System.err.println(message);
		} catch (IOException e) {
			message = getExceptionMsg(resourceManager.getMessage(
					"Tool.getRealPathFromServletContext.exception", inParam), e);
			System.err.println(message);
			// A failed canonicalization falls back to the raw input path.
			realPath = inParam;
		}
		return realPath;

	}

	/**
	 * 获取配置文件路径
	 */
	public static String getConfigPath() {
		return configPath;
	}

	/**
	 * 设置 iserver 配置路径
	 *
	 * @param configFolderPath
	 *            配置文件夹路径
	 */
	public static void setConfigPath(String configFolderPath) {
		configPath = configFolderPath;
	}

	/**
	 * 初始化 iserver 配置路径
	 */
	public static void initConfigPath() {
		// JVM 参数
		String cPath = System.getProperty(TAG_PROPERTY_ISERVER_CONFIG,
				null);
		// 系统环境变量
		if (cPath == null) {
			// Property first, then environment variable, then the default below.
			cPath = System.getenv(TAG_ENV_ISERVER_CONFIG);
		}
		// 都未指定时采用默认的路径
		if (cPath == null) {
			// 默认为 iserver/WEB-INF 文件夹
			String home = getIserverHome();
			// The default is home/WEB-INF, so initIserverHome must have run first; with a null
			// home this becomes WEB-INF under the working directory.
			cPath = new File(home, "WEB-INF").getAbsolutePath();
		}
		setConfigPath(cPath);
	}

	/**
	 * 将脚本中包含的{ip} 占位替换为系统属性iserver.servername中的值，未设置时使用本机IP
	 *
	 * @param script
	 *            脚本
	 * @return 替换后的脚本
	 */
	public static String replaceIPPart(String script) {
		// Every "{ip}" occurrence is replaced, and the iserver.servername property wins over the
		// detected local IP; a null script throws NullPointerException.
		if(script.contains("{ip}")){
			if(System.getProperty(Tool.ISERVER_SERVERNAME) != null){
				return script.replace("{ip}", System.getProperty(Tool.ISERVER_SERVERNAME));
			}
			return script.replace("{ip}", Tool.getLocalHostIP());
		}
		return script;
	}

	/**
	 * Sends one request over a connection the caller opened and returns a map with "status", a
	 * Restlet Status for the response code, and "entity" when a body stream exists; the caller
	 * owns that stream. On IOException the trace is printed and the map may lack either key.
	 */
	public static Map<String, Object> sendRequestByHttpURLConnection(
			HttpURLConnection connection, String method, InputStream entity) {
		OutputStream os = null;
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			connection.setRequestMethod(method);
			// Only POST and PUT enable output, so an entity passed with any other method is never
			// written.
			if (method.equals("POST") || method.equals("PUT")) {
				connection.setDoOutput(true);
			}
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// The 20 s connect timeout is always imposed; the 60 s read timeout only replaces the
			// default 0, which means waiting forever, so a read timeout the caller set is kept.
			connection.setConnectTimeout(20000);
			if (connection.getReadTimeout() == 0) {
				connection.setReadTimeout(60000);
			}
			// All request settings above must precede connect(), since the method, properties and
			// output mode can no longer be changed afterwards.
			connection.connect();
			if (entity != null && connection.getDoOutput()) {
				os = connection.getOutputStream();
				IOUtils.copy(entity, os);
				os.flush();
				os.close();
				// The body stream is closed here only when it has been written.
				entity.close();
			}

			int responseCode = connection.getResponseCode();
			resultMap.put("status", new Status(responseCode));
			InputStream resultStream = null;
			// For 4xx and 5xx codes getInputStream would throw, so the error stream is used; it
			// can be null when the server sent no body, and "entity" is then left out.
			if (responseCode >= 400) {
				resultStream = connection.getErrorStream();
			} else {
				resultStream = connection.getInputStream();
			}
			if (resultStream != null) {
				resultMap.put("entity", resultStream);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return resultMap;
	}

	/**
	 * Lists files under a classpath folder from every loader location that has it: for a jar,
	 * every non-directory entry whose name contains pathname anywhere; for a directory, its direct
	 * children only. Locations inside .zip files are skipped.
	 */
	public static List<URL> listResource(String pathname) throws IOException {
		List<URL> urls = new ArrayList<URL>();
		Enumeration<URL> resources = getResourceLoader()
				.getResources(pathname);
		while ((resources != null)
				&& (resources.hasMoreElements())) {
			URL url = resources.nextElement();
			// Decodes percent escapes and strips the scheme; for a jar URL such as
			// jar:file:/lib/x.jar!/conf, the path becomes /lib/x.jar!/conf.
			String filePath = URI.create(url.getPath()).getPath();
			int prefixLen = filePath.indexOf(".jar");
			if (prefixLen != -1) {
				// Keeps the text through ".jar", giving /lib/x.jar as the file to open.
				prefixLen = prefixLen + 4;

				String jarPath = filePath.substring(0, prefixLen);
				File jarFile = new File(jarPath);

				JarFile jar = new JarFile(jarFile);

				Enumeration<JarEntry> entries = jar.entries();

				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();
					if ((entry.getName().contains(pathname))
							&& (!entry.getName().endsWith("/"))) {
						// Each matching entry is turned back into a URL through the loader, which
						// returns the first location holding that name, not necessarily this jar.
						urls.add(getResourceLoader().getResource(
								entry.getName()));
					}
				}
				jar.close();
			} else if (filePath.indexOf(".zip") == -1) {
				File file = new File(filePath);
				File[] childFiles = file.listFiles();
				if (childFiles != null) {
					for (File childFile : childFiles) {
						URL childUrl = getResourceLoader()
								.getResource(
										pathname + "/" + childFile.getName());

						urls.add(childUrl);
					}
				}
			}
		}
		return urls;
	}

	/**
	 * Context class loader of the calling thread, so the results depend on which thread calls.
	 */
	private static ClassLoader getResourceLoader() {
		return Thread.currentThread().getContextClassLoader();
	}

	public static <T extends Annotation> T getAnnotation(
			Class<?> annotatedClass, Class<T> annotationType) {
		// Search order is the class itself, then its directly implemented interfaces in
		// declaration order, then the superclass chain recursively; interfaces extended by those
		// interfaces are not searched.
		T found = annotatedClass.getAnnotation(annotationType);
		if (found == null) {
			Class<?>[] interfaces = annotatedClass.getInterfaces();
			for (Class<?> iface : interfaces) {
				found = iface.getAnnotation(annotationType);
				if (found != null) {
					break;
				}
			}
		}
		if (found == null) {
			Class<?> superClass = annotatedClass.getSuperclass();
			if (superClass != null
					&& !Object.class.getName().equals(superClass.getName())) {
				found = getAnnotation(superClass, annotationType);
			}
		}
		return found;
	}

	public static String computeObjectDigest(Serializable object)
			throws NotSerializableException {
		String digest = null;
		if (object == null) {
			// A null object yields the literal text "null" instead of a hash.
			digest = "null";
		} else {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);

			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(buffer);
				// Serializes the whole object graph with Java serialization; a non-serializable
				// member fails with NotSerializableException, which is rethrown as it is, while
				// other I/O failures become IllegalStateException.
				oos.writeObject(object);
			} catch (IOException e) {
				if (e instanceof NotSerializableException) {
					throw (NotSerializableException) e;
				}
				throw new IllegalStateException("IOExpeption ," + e.getMessage());
			}
			byte[] byteArray = buffer.toByteArray();
			// The result is 32 lowercase hex characters of the MD5 of the serialized bytes.
			digest = md5Hex(byteArray);
		}
		return digest;
	}

	private static String md5Hex(byte[] arr) {
		char[] hexDigits = "0123456789abcdef".toCharArray();
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");

			byte[] digest = md.digest(arr);

			int resLen = digest.length * 2;

			char[] hexChars = new char[resLen];
			int index = 0;

			for (byte b : digest) {

				// Shift binds tighter than &, so this is (b >> 4) & 0xF, which masks off the sign
				// extension of negative bytes: byte 0xAB (-85) gives high nibble 0xA and low
				// nibble 0xB, written as "ab".
				int highNibble = b >> 4 & 0xF;
				hexChars[(index++)] = hexDigits[highNibble];

				int lowNibble = b & 0xF;
				hexChars[(index++)] = hexDigits[lowNibble];
			}
			return new String(hexChars);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No MD5 algorithm, unable to compute MD5");
		}
	}

	/**
	 * 编码url，UTF-8
	 */
	public static String encodeURLWithUTF_8(String url) {
		String domain = null;
		String path = null;
		String query = null;
		// Only the first '?' splits off the query; any later '?' is encoded inside it.
		int queryStartIndex = url.indexOf('?');
		String remain = null;
		if (queryStartIndex == -1) {
			remain = url;
		} else {
			remain = url.substring(0, queryStartIndex);
			query = url.substring(queryStartIndex + 1);
		}

		int httpProtocolStartIndex = 0;
		// Skipping the scheme keeps its "//" from being taken as the start of the path; without a
		// scheme the search starts at index 0, so "host/x" gives the domain "host" and a URL
		// starting with '/' gives an empty domain.
		if (remain.startsWith("http://")) {
			httpProtocolStartIndex = "http://".length();
		} else if (remain.startsWith("https://")) {
			httpProtocolStartIndex = "https://".length();
		}
		int pathStartIndex = remain.indexOf('/', httpProtocolStartIndex);

		if (pathStartIndex == -1) {
			domain = remain;
		} else {
			domain = remain.substring(0, pathStartIndex);
			path = remain.substring(pathStartIndex + 1);
		}

		// The domain part, scheme included, is copied without any encoding.
		StringBuilder sb = new StringBuilder(domain);

		if (path != null) {
			sb.append('/');
			// split drops trailing empty segments, so a trailing '/' is restored by the check
			// below; empty segments in the middle, as in "a//b", survive as empty strings.
			String[] pathSegments = path.split("/");
			if (pathSegments != null && pathSegments.length > 0) {
				sb.append(encodeUrlComponent(pathSegments[0]));
				for (int i = 1; i < pathSegments.length; i++) {
					sb.append('/').append(encodeUrlComponent(pathSegments[i]));
				}
			}

			if (path.endsWith("/")) {
				sb.append('/');
			}
		}

		if (query != null) {
			sb.append('?');
			String[] querys = query.split("&");
			if (querys != null && querys.length > 0) {
				appendEncodedParam(sb, querys[0]);

				for (int i = 1; i < querys.length; i++) {
					sb.append('&');
					appendEncodedParam(sb, querys[i]);
				}
			}

			// Restores a trailing '&' that split dropped, in the same way as the trailing '/'
			// above.
			if (query.endsWith("&")) {
				sb.append('&');
			}
		}

		return sb.toString();
	}

	private static void appendEncodedParam(StringBuilder sb, String param) {
		// Only the first '=' separates the name from the value; later ones are encoded, so "a=b=c"
		// becomes "a=b%3Dc".
		int index = param.indexOf('=');
		if (index == -1) {
			sb.append(encodeUrlComponent(param));
		} else {
			sb.append(encodeUrlComponent(param.substring(0, index)));
			sb.append('=').append(encodeUrlComponent(param.substring(index + 1)));
		}
	}

	private static Object encodeUrlComponent(String source) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			// Letters, digits and ".*-_" stay literal; every other character, including '/', '?',
			// '&' and '=', is encoded on its own through UTF-8, a surrogate pair as one.
			if (isUnreservedChar(ch)) {
				builder.append(ch);
			} else {
				// A '%' followed by two letters or digits is taken as an existing escape and
				// copied untouched, so "%20" stays "%20"; otherwise the '%' itself is encoded to
				// "%25".
				if (ch == '%') {
					int tripletEnd = i + 3 > source.length() ? source.length()
							: i + 3;
					String triplet = source.substring(i, tripletEnd);
					if (isEncodedTriplet(triplet)) {
						// Skips the two characters after the '%', because the triplet is copied
						// whole.
						i += 2;
						builder.append(triplet);
					} else {
						builder.append(encodeChar(String.valueOf(ch)));
					}
				} else {
					// Advances i past the low surrogate of a pair, so the loop's i++ does not
					// visit it again.
					String codePoint = source.substring(i, source.offsetByCodePoints(i, 1));
					i += codePoint.length() - 1;
					builder.append(encodeChar(codePoint));
				}
			}
		}

		return builder.toString();
	}

	/**
	 * Checks for length 3, a leading '%' and two ASCII letters or digits; letters beyond A-F also
	 * pass, so "%zz" is copied as it is.
	 */
	private static boolean isEncodedTriplet(String triplet) {
		String alphanumerics = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		if (triplet.length() != 3) {
			return false;
		}
		if (triplet.charAt(0) != '%') {
			return false;
		}
		if (alphanumerics.indexOf(triplet.charAt(1)) == -1) {
			return false;
		}
		if (alphanumerics.indexOf(triplet.charAt(2)) == -1) {
			return false;
		}

		return true;
	}

	private static String encodeChar(String ch) {
		try {
			// URLEncoder writes a space as '+' rather than "%20" and writes escapes in uppercase
			// hex, so "é" becomes "%C3%A9".
			return URLEncoder.encode(ch, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return ch;
		}
	}

	private static boolean isUnreservedChar(char ch) {
		String unReserved = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.*-_";
		if (unReserved.indexOf(ch) != -1) {
			return true;
		}

		return false;
	}

	/**
	 * 返回请求的首选语言，以 String 类型返回。
	 *
	 * @param request
	 *            请求
	 * @return 首选语言名称，没有时返回""
	 */
	public static String getExpecedLanguage(Request request) {
		String localeName = "";
		// Takes the first entry of the accepted-languages list in the order Restlet returns it; an
		// empty list yields "".
		List<Preference<Language>> preferenceList = request.getClientInfo()
				.getAcceptedLanguages();
		if (preferenceList != null && preferenceList.size() > 0) {
			Preference<Language> preference = preferenceList.get(0);
			Language language = preference.getMetadata();
			localeName = language.getName();
		}

		return localeName;
	}

	/**
	 * 根据传入的路径获取文件。
	 *
	 * @param filePath
	 *            文件路径
	 * @return 找到的文件，找不到时返回null
	 */
	public static File getEncodedFile(String filePath) {
		// Finds a file in the parent folder whose name, with its GBK bytes reread as UTF-8, equals
		// the last path segment; only '/' is recognized as a separator, and a path without one
		// returns null.
		File result = null;
		int lastIndex = filePath.lastIndexOf("/");
		if (lastIndex == -1) {
			return null;
		}
		String folder = filePath.substring(0, lastIndex);
		String fileName = filePath.substring(lastIndex + 1);

		File parentDir = new File(folder);
		// This is null when the folder does not exist or is not a directory.
		File[] allFiles = parentDir.listFiles();
		if (allFiles == null) {
			return result;
		}
		for (File f : allFiles) {
			try {
				// 跳过为 null 的元素
				if (f == null) {
					continue;
				}
				if (new String(f.getName().getBytes("GBK"), "UTF8")
						.equals(fileName)) {
					result = f;
					break;
				}
			} catch (UnsupportedEncodingException e) {
				// Raised only if the JVM does not support one of the two charsets.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * 加载指定的类
	 *
	 * @param className
	 *            类的名字。
	 * @return 加载的类。如果加载失败，就返回 null 。
	 */
	public static Class<?> loadClass(String className) {
		Class<?> clasz = null;
		try {
			// Uses the thread's context class loader, which loads the class without running its
			// static initializers; a missing class or a failed dependency gives null.
			ClassLoader loader = getClassLoaderForLoad();
			clasz = loader.loadClass(className);
		} catch (ClassNotFoundException e) {

		}
		catch (NoClassDefFoundError e) {

		}
		return clasz;
	}

	private static ClassLoader getClassLoaderForLoad() {
		return Thread.currentThread().getContextClassLoader();
	}


	public static  Class<?> safeClassForName(String className) {
		Class<?> cls = null;
		try {
			// Class.forName(String) uses the loader that defined Tool rather than the context
			// loader, and it initializes the class, so static initializers run here.
			cls = Class.forName(className);
		} catch (ClassNotFoundException e) {
		}
		catch (NoClassDefFoundError e) {
		}
		return cls;
	}

	public static  <T> T safeNewInstance(Class<T> cls) {
		// A null class is a caller error and throws, unlike the failures below, which give null.
		if (cls==null) {
			throw new IllegalArgumentException();
		}
		T instance = null;
		try {
			// Needs an accessible no-argument constructor: abstract classes, interfaces and
			// inaccessible constructors give null, while an exception thrown by the constructor
			// itself propagates unchanged.
			instance = cls.newInstance();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}

		return instance;
	}

	public static String getMbtilesNameFromMetadata(String mapname,
			String format, int tileWidth, int tileHeight, String encode,
			boolean append) {
		// Example: ("world", "png", 256, 256, "utf8", true) gives
		// "world_png_256X256_utf8_T.mbtiles"; a null format leaves two adjacent underscores and a
		// null encode prints "null".
		return String.format("%s_%s_%dX%d_%s%s.mbtiles", mapname,
				(format == null) ? "" : format, tileWidth, tileHeight, encode,
				append ? "_T" : "");
	}
}
