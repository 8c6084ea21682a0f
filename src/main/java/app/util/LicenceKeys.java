package app.util;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Base64;
import java.util.BitSet;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LicenceKeys {

	private LicenceKeys(){}

	public static final int MAJOR_VERSION = 4;
	public static final int MINOR_VERSION = 1;
	public static final int BUILD_VERSION = 16;
	public static final boolean DEBUG = false;
	public static final String RELEASE_DATE = "April 2019";
	public static final int SHORT_KEY_LENGTH = 11;
	public static final int MAX_KEY_ATTEMPTS = 50;
	public static final int ALPHABET_LENGTH = 26;
	public static final int KEY_BYTE_LENGTH = 16;

	public static final String CIPHER_ALGORITHM = "AES";
	public static final String KEY_ALGORITHM = CIPHER_ALGORITHM;
	public static final String DIGEST_ALGORITHM = "MD5";

	public static final String SUPPORT_EMAIL = "help@vendor.example";

	private static final char[] KEY_ALPHABET = "ABCDEFGHIJKLMNPQRSTUVWXYZ2345678".toCharArray();
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private static String encodedSecret() {
		try {
			return Base64.getEncoder().encodeToString("CHANGE_ME_LICENCE_SECRET".getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			return "Invalid";
		}
	}

	/**
	 * Returns the version number of this software as a
	 * <Major>.<Minor>.<Build> string.
	 * @return The version string
	 */

	public static String getVersionString() {
		return String.format("%d.%d.%d", MAJOR_VERSION, MINOR_VERSION, BUILD_VERSION);
	}

	/**
	 * Converts a string of hex digits (padded with zeros to 12 digits) into a
	 * 6 byte MAC address.
	 * @param mac
	 * @return
	 */
	public static byte[] macStringToBytes(String mac) {
		while (mac.length() < 12) {
			mac += "0";
		}
		byte[] bytes = new byte[6];
		bytes[0] = (byte) Integer.parseInt(mac.substring(0, 2), 16);
		bytes[1] = (byte) Integer.parseInt(mac.substring(2, 4), 16);
		bytes[2] = (byte) Integer.parseInt(mac.substring(4, 6), 16);
		bytes[3] = (byte) Integer.parseInt(mac.substring(6, 8), 16);
		bytes[4] = (byte) Integer.parseInt(mac.substring(8, 10), 16);
		bytes[5] = (byte) Integer.parseInt(mac.substring(10, 12), 16);
		return bytes;
	}

	/**
	 * Gets the MAC address represents the Local host as a String of Hexadecimal
	 * digits.
	 * @return The MAC address (as a String of Hex digits) for the Local Area
	 *         Connection
	 * @throws SocketException
	 * @throws UnknownHostException
	 */
	public static String getLocalMacAddress() throws Exception {
		byte[] mac = getLocalHardwareAddress();
		return macBytesToHex(mac);
	}

	/**
	 * Gets the hardware address of the local host, falling back to the first
	 * usable non-virtual network interface.
	 * @return
	 * @throws Exception
	 */
	public static byte[] getLocalHardwareAddress() throws Exception {
		/* First try to get the MAC Address for the Local Host */
		InetAddress ip = InetAddress.getLocalHost();
		NetworkInterface network = NetworkInterface.getByInetAddress(ip);
		byte[] mac = network.getHardwareAddress();
		/* If the MAC address is invalid, try looking at each of the MAC address
		 * on this machine... */
		if (mac == null || mac.length < 3) {
			Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
			/* Don't pick a Virtual Network */
			while (networks.hasMoreElements()) {
				network = networks.nextElement();
				mac = network.getHardwareAddress();
				if (mac != null && mac.length >= 3 && !network.isVirtual()) {
					break;
				}
			}
		}
		return mac;
	}

	/**
	 * Takes a 6 byte array (a MAC address) and returns a string wusing
	 * Hexadecimal digits
	 * @param macBytes
	 * @return The Hex-digit String representation of the given MAC address
	 */
	public static String macBytesToHex(byte[] macBytes) {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < macBytes.length; i++) {
			sb.append(String.format("%02X", macBytes[i]));
		}
		return sb.toString();
	}

	public static String formatMacAddress(byte[] macBytes) {
		String mac = macBytesToHex(macBytes);
		return padMacAddress(mac);
	}

	public static String padMacAddress(String mac) {
		while (mac.length() < 12) {
			mac += "0";
		}
		return mac;
	}

	/**
	 * Looks for a non-virtual network interface whose MAC address matches the
	 * given one.
	 * @param macAddress
	 * @return The matching MAC address as hex digits, or null if none matches
	 * @throws Exception
	 */

	public static String findMatchingMac(String macAddress) throws Exception {
		/* Pad with zeros to 12 digits */
		String paddedMac = padMacAddress(macAddress);
		Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
		while (networks.hasMoreElements()) {
			NetworkInterface network = networks.nextElement();
			byte[] mac = network.getHardwareAddress();
			if (mac != null && !network.isVirtual() && paddedMac.equals(formatMacAddress(mac))) {
				return macBytesToHex(mac);
			}
		}
		return null;
	}

	/**
	 * Converts an arbitrary byte[] into a Alphanumeric like string. The number
	 * of characters returned depends on the length of the input byte array
	 * @param bytes
	 * @return
	 */
	public static String encodeKey(byte[] bytes) {
		BitSet bits = BitSet.valueOf(bytes);
		StringBuilder str = new StringBuilder();
		/* Loop at 5 bits at a time */
		for (int i = 0; i < bytes.length * 8; i += 5) {
			/* get the next 5 bits */
			BitSet part = bits.get(i, i + 5);
			/* Convert the 5 bits into a letter in the Alphabet */
			str.append(fiveBitsToChar(part));
		}
		return str.toString();
	}

	private static char fiveBitsToChar(BitSet fiveBits) {
		if (fiveBits.isEmpty()) {
			return KEY_ALPHABET[0];
		} else {
			return KEY_ALPHABET[fiveBits.toByteArray()[0]];
		}
	}

	/**
	 * Converts a key string back into bytes, 5 bits per character.
	 * @param str
	 * @return
	 */

	public static byte[] decodeKey(String str) {
		BitSet bits = new BitSet();
		char[] chars = str.toCharArray();
		for (byte i = 0; i < chars.length; i++) {
			BitSet fiveBits = charToFiveBits(chars[i]);
			bits.set(i * 5, fiveBits.get(0));
			bits.set((i * 5) + 1, fiveBits.get(1));
			bits.set((i * 5) + 2, fiveBits.get(2));
			bits.set((i * 5) + 3, fiveBits.get(3));
			bits.set((i * 5) + 4, fiveBits.get(4));
		}
		return bits.toByteArray();
	}

	private static BitSet charToFiveBits(char element) {
		for (byte i = 0; i < KEY_ALPHABET.length; i++) {
			if (element == KEY_ALPHABET[i]) {
				BitSet s = new BitSet();
				s.set(0, (i & 0b00001) > 0);
				s.set(1, (i & 0b00010) > 0);
				s.set(2, (i & 0b00100) > 0);
				s.set(3, (i & 0b01000) > 0);
				s.set(4, (i & 0b10000) > 0);
				return s;
			}
		}
		return null;
	}

	/**
	 * Checks that every character of the key is part of the key alphabet.
	 * @param key
	 * @throws ParseException
	 */
	public static void validateKeyCharacters(String key) throws ParseException {
		char[] chars = key.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			boolean valid = false;
			for (char c : KEY_ALPHABET) {
				if (c == chars[i]) {
					valid = true;
				}
			}
			if (!valid) {
				throw new ParseException(String.format("Invalid Character '%c' at position %d in the Licence Key",
						chars[i], i + 1), i);
			}
		}
	}

	private static Key deriveKey(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digester = MessageDigest.getInstance("MD5");
		digester.update(String.valueOf(password).getBytes("UTF-8"));
		byte[] key = digester.digest();
		SecretKeySpec spec = new SecretKeySpec(key, "AES");
		return spec;
	}

	public static Cipher createCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, UnsupportedEncodingException {
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		Key key = deriveKey(encodedSecret().toCharArray());
		cipher.init(mode, key);
		return cipher;
	}

	public static boolean isValidHex(String mac) {

		char[] chars = mac.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			boolean valid = false;
			for (char c : HEX_DIGITS) {
				if (c == chars[i]) {
					valid = true;
				}
			}
			if (!valid) {
				return false;
			}
		}
		return true;
	}

	public static String getVersionNumber() {
		return String.format("%d.%d.%d", MAJOR_VERSION, MINOR_VERSION, BUILD_VERSION);
	}
	
	/**
	 * @param versionString    Version string to parse
	 * @param part             which part is needed (1 = Major, 2 = Minor, 3 =
	 *                         build)
	 * @return                 returns the requested part of the version number
	 * @throws Exception
	 */
	public static int getVersionPart(String versionString, int part) throws Exception {
		try {
			String[] strParts = versionString.split("\\.");
			switch (part) {
			case 1:
				return Integer.parseInt(strParts[0]);
			case 2:
				return Integer.parseInt(strParts[1]);
			case 3:
				return Integer.parseInt(strParts[2]);
			default:
				throw new Exception(String.format("Invalid Version part identifier [%d]", part));
			}
		} catch (Exception ex) {
			throw new Exception(String.format("Unable to identify part %d of the version string %s%n[%s]", part,
					versionString, ex.getMessage() == null ? ex.getClass() : ex.getMessage()));
		}
	}
	
	/**
	 * Determines if the supplied version string is after the current software
	 * version string.
	 * @param versionString String containing a version representation as a three
	 *                      tiered <Major>.<Minor>.<Build> value
	 * @param includeBuildVersion When true, build values are also compared
	 * @return              True when the supplied version string is newer than the
	 *                      version of this software
	 * @throws Exception    When an error occurs parsing the version string
	 */
	public static boolean isVersionAfter(String versionString, boolean includeBuildVersion) throws Exception {
		/* lower case comparison - do not allow UNKNOWN to pass test... */
		if (versionString.equalsIgnoreCase("UNKNOWN")) {
			return false;
		}
		int vPart = getVersionPart(versionString,1);
		if(vPart > MAJOR_VERSION) {
			return true;
		}else if(vPart == MAJOR_VERSION) {
			vPart = getVersionPart(versionString,2);
			if(vPart > MINOR_VERSION) {
				return true;
			}else if(vPart ==  MINOR_VERSION) {
				if(includeBuildVersion) {
					vPart = getVersionPart(versionString,3);
					if(vPart > BUILD_VERSION){
						return true;
					}
				}
			}			
		}
		return false;
	}
	
	/**
	 * Determines if the supplied version string is before the current software
	 * version string.
	 * @param versionString String containing a version representation as a three
	 *                      tiered <Major>.<Minor>.<Build> value
	 * @param includeBuildVersion When true, build values are also compared
	 * @return              True when the supplied version string is older than the
	 *                      version of this software
	 * @throws Exception    When an error occurs parsing the version string
	 */
	public static boolean isVersionBefore(String versionString, boolean includeBuildVersion) throws Exception {
		int vPart = getVersionPart(versionString,1);
		if(vPart < MAJOR_VERSION) {
			return true;
		}else if(vPart == MAJOR_VERSION) {
			vPart = getVersionPart(versionString,2);
			if(vPart < MINOR_VERSION) {
				return true;
			}else if(vPart ==  MINOR_VERSION) {
				if(includeBuildVersion) {
					vPart = getVersionPart(versionString,3);
					if(vPart < BUILD_VERSION){
						return true;
					}
				}
			}			
		}
		return false;
	}
		
}
