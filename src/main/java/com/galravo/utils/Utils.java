/*
 * Collects independent static helpers: hex and byte-order conversions, cellular signal and cell-id
 * arithmetic, time-zone shifting, right-to-left text detection, human-readable size strings, and
 * Android conveniences for views, pending intents, intents and bundles, accounts, packages, files
 * and ending a call. Most overload chains funnel into one full method, as bytesToHexString and
 * bytesConverter do, and getSignalStrength, intentToString and readFully reuse other helpers here.
 * The only shared state is TIME_FORMATTER, whose time zone toLocalMillis changes on each call.
 * Several Android helpers log failures through VayoLog and return null or false instead, while
 * hexStringToBytes and swapIntEndian report bad input by throwing.
 */
package com.galravo.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

public class Utils {
    /**
     * Chunk size for the read loop in readFully: 8 × 1024 = 8192 bytes per read call.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;
	/**
	 * The pattern keeps milliseconds, so the format-then-parse round trip in toLocalMillis keeps
	 * millisecond precision; its time zone is reset on every call, which makes it shared mutable
	 * state.
	 */
	private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS", Locale.getDefault());
	
	/**
	 * Lower-case hex without delimiters, e.g. {0x1A, (byte) 0xF0} gives "1af0".
	 */
	public static String bytesToHexString(byte[] bytes) {
		return bytesToHexString(bytes, false);
	}
	
	/**
	 * Overload with no delimiter; capital selects upper-case letters for the digits 10 to 15.
	 */
	public static String bytesToHexString(byte[] bytes, boolean capital) {
		return bytesToHexString(bytes, null, 0, capital);
	}
	
	/**
	 * Lower-case variant with grouping; the four-argument overload decides where the delimiter
	 * goes.
	 */
	public static String bytesToHexString(byte[] bytes, String delimiter, int groupSize) {
		return bytesToHexString(bytes, delimiter, groupSize, false);
	}
	
    /**
     * Converts bytes to a hex string, in lower or upper case, optionally
     * inserting the delimiter after every groupSize bytes.
     */
	public static String bytesToHexString(byte[] bytes, String delimiter, int groupSize, boolean capital) {
        // Each byte is split into its high and low nibble, and each nibble becomes an ASCII code:
        // 0 to 9 add 48 ('0'), 10 to 15 add 65 ('A') or 97 ('a') minus 10. The delimiter goes
        // after every groupSize-th byte except the last, so {0x1A, 0xF0, 0x0F} with " " and
        // groupSize 2 gives "1af0 0f". A null delimiter or a groupSize of 0 or less adds no
        // delimiters; bytes must not be null.
        int i, low, high;
        // The capacity holds two characters per byte; delimiters grow the builder beyond that as
        // needed.
        StringBuilder sb = new StringBuilder(bytes.length << 1);

        for (i = 0; i < bytes.length; i++) {
            low = (bytes[i] & 0xf);
            // Masking with 0xf0 before the shift drops the sign bits the byte gets when widened to
            // int, so (byte) 0xF0 yields 15, not a negative value.
            high = (bytes[i] & 0xf0) >> 4;

            if (low < 10) {
                low += 48;
            } else {
                low += (capital ? 65 : 97) - 10;
            }

            if (high < 10) {
                high += 48;
            } else {
                high += (capital ? 65 : 97) - 10;
            }
            sb.append((char) high);
            sb.append((char) low);

            if (delimiter != null) {
            	if (groupSize > 0) {
	            	if ((i < bytes.length - 1) && ((i + 1) % groupSize == 0))
	            		sb.append(delimiter);
            	}
            }
        }

        return sb.toString();
    }
    
    /*
     * Converts a hex string into the corresponding byte array,
     * removing all whitespace first.
     */
    public static byte[] hexStringToBytes(String hex) throws Exception {
    	// A null delimiter makes the two-argument overload strip whitespace.
    	return hexStringToBytes(hex, null);
    }
    
    /**
     * Converts a hex string into the corresponding byte array after removing
     * every match of the delimiter pattern (whitespace when null).
     */
    public static byte[] hexStringToBytes(String hex, String delimiter) throws Exception {
    	// The delimiter is used as a regular expression, so characters such as '|' or '.' must be
    	// escaped by the caller. The length check runs after removal, so "1A f" fails with an odd
    	// count of 3 before any character is examined.
    	String str = hex.replaceAll((delimiter == null ? "\\s*" : delimiter), "");
    	if (str.length() % 2 != 0) {
    		throw new Exception("hex string conversion error number of characters must be even");
    	}

        // Two hex digits make one byte, so "1Af0" yields {0x1A, (byte) 0xF0}; j advances twice per
        // pass and highIndex keeps the index of the high digit.
        byte[] bytes = new byte[str.length() >> 1];
        for (int i = 0, j = 0; j < str.length(); i++) {
            int low, high, highIndex = j++;
            low = str.charAt(j++);
            high = str.charAt(highIndex);
            if (low >= 65 && low <= 70) {
                low -= 65;
                low += 10;
            } else if (low >= 97 && low <= 102) {
                low -= 97;
                low += 10;
            } else if (low >= 48 && low <= 57) {
                low -= 48;
            } else {
                // Positions in the error messages are indices into the string after delimiter
                // removal, not into the caller's original input.
                throw new Exception("Invalid character found at position " + (j - 1));
            }
            if (high >= 65 && high <= 70) {
                high -= 65;
                high += 10;
            } else if (high >= 97 && high <= 102) {
                high -= 97;
                high += 10;
            } else if (high >= 48 && high <= 57) {
                high -= 48;
            } else {
                throw new Exception("Invalid character found at position " + highIndex);
            }
            // low is the second character of the pair (low nibble) and high the first (high
            // nibble).
            bytes[i] = (byte) ((low & 0xf) | (high & 0xf) << 4);
        }

        return bytes;
    }
    
	/**
	 * GSM maps ASU to dBm as 2 × asu − 113, so asu 31 gives −51. UMTS uses asu − 116, so asu 10
	 * gives −106. Any other network type, including null, yields 0.
	 */
	public static int convertFromAsuTo_dBM(String networkType, int asu) {
		int gsmSignalStrength = 0;
		if ("GSM".equalsIgnoreCase(networkType))
			gsmSignalStrength = (2 * asu) - 113;
		else if ("UMTS".equalsIgnoreCase(networkType))
			gsmSignalStrength = asu - 116;
		
		return gsmSignalStrength;
	}
	
	/**
	 * Inverse of convertFromAsuTo_dBM. The GSM branch uses integer division, so −51 gives 31 and
	 * −52 gives 30 (61 / 2). Other network types yield 0.
	 */
	public static int convertFrom_dBmToAsu(String networkType, int dBm) {
		int gsmSignalStrength = 0;
		if ("GSM".equalsIgnoreCase(networkType))
			gsmSignalStrength = (dBm + 113) / 2;
		else if ("UMTS".equalsIgnoreCase(networkType))
			gsmSignalStrength = dBm + 116;
		
		return gsmSignalStrength;
	}
	
	/**
	 * Shifts by the offset of the device's default time zone.
	 */
	public static long toLocalMillis(long millis) {
		return toLocalMillis(millis, TimeZone.getDefault());
	}
	
	/**
	 * Formats the instant as wall-clock time in the given zone, then reads that text back as if it
	 * were UTC, so the result is millis plus the zone's offset at that instant. With a zone at
	 * UTC+2, millis 0 formats as 01/01/70 02:00:00.000 and parses back as 7 200 000. The shared
	 * formatter is left set to UTC afterwards.
	 */
	public static long toLocalMillis(long millis, TimeZone timeZone) {
		try {
			TIME_FORMATTER.setTimeZone(timeZone);
			String sdate = TIME_FORMATTER.format(Long.valueOf(millis));
			TIME_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC"));
			return TIME_FORMATTER.parse(sdate).getTime();
		} catch (ParseException e) {
			// Parsing text the same formatter has just produced is expected to succeed, so a
			// ParseException is rethrown unchecked rather than declared.
			throw new RuntimeException("This must not be thrown ever!!!", e);
		}
	}
	
	/**
	 * Round-trips a sample hex string: the eight bytes 1A F0 0F E1 AA FF 10 01 print in upper case
	 * with " | " after the fifth byte, as 1AF00FE1AA | FF1001.
	 */
	public static void main(String[] argv) {
		try {
			String hexString = "1Af0 0fE1 aaff 1001";
			hexString = bytesToHexString(hexStringToBytes(hexString), " | ", 5, true);
			System.out.print(hexString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Checks only the language code of the configuration's locale against both Hebrew codes and
     * Arabic; region and script are ignored.
     */
    public static boolean isLanguageRTL(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();

        return (language.equals("iw") ||
                language.equals("he") ||
                language.equals("ar"));
    }

    /**
     * Scans at most the first 10 characters and returns true at the first one inside any of three
     * fixed code-point ranges. An empty message, or one whose matching text starts after the tenth
     * character, gives false.
     */
    public static boolean isLanguageRTL(CharSequence message) {
        char[] arrayMessage = message.toString().toCharArray();

        for (int i = 0; i < Math.min(arrayMessage.length, 10); i++)
            if (((arrayMessage[i] >= 0x05d0) && (arrayMessage[i] <= 0x05ea)) ||
                    ((arrayMessage[i] >= 0x0621) && (arrayMessage[i] <= 0x063a)) ||
                    ((arrayMessage[i] >= 0x0641) && (arrayMessage[i] <= 0x064a)))
                return true;

        return false;
    }

    public static boolean isNullOrEmpty(String text) {
        return ((text == null) || (text.length() == 0));
    }

    /**
     * Copies the view's drawing cache into a bitmap, enabling the cache only for the copy and
     * restoring the earlier setting in finally. A null view, or any exception while building the
     * copy, returns null.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = null;
        if (view != null) {
            boolean cacheState = view.isDrawingCacheEnabled();

            try {
                view.setDrawingCacheEnabled(true);
                bitmap = Bitmap.createBitmap(view.getDrawingCache());
            } catch (Exception ignore) {}
                finally { view.setDrawingCacheEnabled(cacheState);
            }
        }

        return bitmap;
    }

    /**
     * FLAG_NO_CREATE makes each lookup return null instead of creating a PendingIntent, so the
     * result is true only when a matching one already exists for this request code and intent.
     * Types other than INTENT_TYPE_SERVICE and INTENT_TYPE_BROADCAST always give false.
     */
    public static boolean isIntentPended(Context context, int requestCode, Intent intent, int type) {
        PendingIntent pendingIntent = null;

        switch (type) {
            case INTENT_TYPE_SERVICE:
                pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
                break;
            case INTENT_TYPE_BROADCAST:
                pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
                break;
        }

        return (pendingIntent != null);
    }

    /**
     * Values for the type argument of isIntentPended.
     */
    public static final int INTENT_TYPE_SERVICE = 0x00;
    public static final int INTENT_TYPE_BROADCAST = 0x01;

	/**
	 * Duplicates collapse, so getAsHashSet(3, 3, 5) holds two entries; a null array returns null
	 * rather than an empty set.
	 */
	public static HashSet<Integer> getAsHashSet(int... intValues) {
		HashSet<Integer> hashSet = null;
		if (intValues != null) {
			hashSet = new HashSet<Integer>(intValues.length);
			for (int value : intValues) 
				hashSet.add(value);
		}
		
		return hashSet;
	}

	/**
	 * Joins entries with commas in the set's iteration order, a form parseHashSetFromString reads
	 * back; an empty set gives an empty string.
	 */
	public static String getHashSetsAsString(HashSet<Integer> hashSet) {
		StringBuilder sb = new StringBuilder();
		for (Integer item : hashSet) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(item);
		}
		
		return sb.toString();
	}
	
	/**
	 * Adds to the caller's set without clearing it. Empty items are skipped, and items that are
	 * not plain integers are logged and skipped, so "1,,x,3" adds 1 and 3 and logs one warning. A
	 * null string adds nothing.
	 */
	public static void parseHashSetFromString(HashSet<Integer> hashSet, String values) {
		if (values != null) {
			for (String item : values.split(",")) {
                try {
                    if (!item.equals("")) hashSet.add(Integer.parseInt(item));
                } catch (NumberFormatException err) {
                    VayoLog.log(Level.WARNING, "Unable to parse hashSet");
                }
			}
		}
	}

	/**
	 * Keeps the low 16 bits of the cell id, e.g. 0x0001A2B3 gives 0xA2B3; a null location gives
	 * −1.
	 */
	public static int getCid(GsmCellLocation location) {
		return (location != null ? (location.getCid() & 0xffff) : -1);
	}
	
	/**
	 * Takes the upper 16 bits of the same cell id, so 0x0001A2B3 gives 1; a null location gives 0,
	 * unlike the −1 from getCid.
	 */
	public static int getRNC(GsmCellLocation location) {
		return (location != null ? ((location.getCid() & 0xffff0000) >> 16) : 0);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	public static int getSignalStrength(SignalStrength signalStrength) {
		// A null SignalStrength, or the unknown ASU value 99, returns 99 unconverted; otherwise the
		// GSM ASU value is turned into dBm.
		return (signalStrength == null || signalStrength.getGsmSignalStrength() == 99 ? 99 : convertFromAsuTo_dBM("GSM", signalStrength.getGsmSignalStrength()));
	}

	/**
	 * Maps ConnectivityManager type constants to their names; any other value comes back as
	 * "Unknown(n)".
	 */
	public static String getNetworkTypeString(int type) {
		String netTypeString;
		switch (type) {
			case ConnectivityManager.TYPE_BLUETOOTH:
				netTypeString = "TYPE_BLUETOOTH";
				break;
			case ConnectivityManager.TYPE_DUMMY:
				netTypeString = "TYPE_DUMMY";
				break;
			case ConnectivityManager.TYPE_ETHERNET:
				netTypeString = "TYPE_ETHERNET";
				break;
			case ConnectivityManager.TYPE_MOBILE:
				netTypeString = "TYPE_MOBILE";
				break;
			case ConnectivityManager.TYPE_MOBILE_DUN:
				netTypeString = "TYPE_MOBILE_DUN";
				break;
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				netTypeString = "TYPE_MOBILE_HIPRI";
				break;
			case ConnectivityManager.TYPE_MOBILE_MMS:
				netTypeString = "TYPE_MOBILE_MMS";
				break;
			case ConnectivityManager.TYPE_MOBILE_SUPL:
				netTypeString = "TYPE_MOBILE_SUPL";
				break;
			case ConnectivityManager.TYPE_WIFI:
				netTypeString = "TYPE_WIFI";
				break;
			case ConnectivityManager.TYPE_WIMAX:
				netTypeString = "TYPE_WIMAX";
				break;
			default:
				netTypeString = "Unknown(" + type + ")";
		}
		
		return netTypeString;
	}
	
	/**
	 * Options must already hold the image's outHeight and outWidth. The factor stays 1 unless the
	 * image exceeds the rect in either direction; it then doubles while half the image divided by
	 * the factor is still larger than the rect in both directions. A 4000×3000 image for a
	 * 1000×750 rect gives 2: with halves 2000 and 1500, factor 1 passes, and factor 2 stops
	 * because 1500 / 2 = 750 is not above 750.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, Rect rect) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > rect.height() || width > rect.width()) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > rect.height()
					&& (halfWidth / inSampleSize) > rect.width()) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	/**
	 * Reads four bytes from index as a little-endian int, e.g. {0x01, 0x02, 0x03, 0x04} gives
	 * 0x04030201. Fewer than four bytes after index throws ArrayIndexOutOfBoundsException.
	 */
	public static int swapIntEndian(byte[] buffer, int index) throws Exception {
		if (index + 4 > buffer.length)
			throw new ArrayIndexOutOfBoundsException("Unsufficient Buffer");
		// Little-endian: the first byte is the lowest
		return  buffer[index  ] & 0x000000FF |
				(buffer[++index] & 0xFF) << 8 |
				(buffer[++index] & 0xFF) << 16 |
				(buffer[++index] & 0xFF) << 24;
	}

	/**
	 * Reverses the byte order, so 0x12345678 becomes 0x78563412. Each mask keeps only the byte
	 * moved into that position, which also drops the sign bits that >> copies in for negative
	 * values.
	 */
	public static int swapIntEndian(int value) {
		return  value << 24 & 0xFF000000 |
				value >> 24 & 0x000000FF |
				value >> 8  & 0x0000FF00 |
				value << 8  & 0x00FF0000;
	}
	
    /**
     * @return a string identifying the device and its build
     */
    public static String getFingerPrint() {
        // Joins the build fields as MANUFACTURER/MODEL/PRODUCT/DEVICE:SDK_INT/ID/INCREMENTAL.
        return Build.MANUFACTURER + "/" + 
                Build.MODEL + "/" + 
                Build.PRODUCT + "/" + 
                Build.DEVICE + ":" + 
                Build.VERSION.SDK_INT + "/" + 
                Build.ID + "/" +
                Build.VERSION.INCREMENTAL;
    }

    /**
     * Compact form with no space before the unit, e.g. 1536 gives "1.5KB" and 0 gives "0B".
     */
    public static String formatSize(long docSize) {
        return bytesConverter(docSize, false);
    }

    /**
     * Puts a space before the unit, e.g. 1024 gives "1 KB".
     */
    public static String bytesConverter(long documentBytesLength) {
        return bytesConverter(documentBytesLength, true);
    }

    public static String bytesConverter(long documentBytesLength, boolean spaceBetweenValueAndUnit) {
        return bytesConverter(documentBytesLength, (spaceBetweenValueAndUnit ? "%.2f " : "%.2f"));
    }

    public static String bytesConverter(long documentBytesLength, String valueFormat) {
        return bytesConverter(documentBytesLength, valueFormat, true);
    }

    /**
     * Starts at the largest unit, 1024^5 for PB, and divides by 1024 until the value reaches the
     * unit or the unit is 1 byte, which leaves i indexing the suffix to use. The value is
     * formatted with valueFormat, and trailing zeros are stripped when enhance is set. A negative
     * input is made positive and gets a leading minus.
     */
    public static String bytesConverter(long documentBytesLength, String valueFormat, boolean enhance) {
        String[] suffixes =
            {"B", "KB", "MB", "GB", "TB", "PB"};
        String sNeg = "";
        if (documentBytesLength < 0) {
            sNeg = "-";
            documentBytesLength = -documentBytesLength;
        }
        int i = suffixes.length;
        // 1024^5 is exactly representable as a double, so the cast to long loses nothing.
        long bytes = (long) Math.pow(1024, i - 1);
        String numStr = "";
        // The unit of 1 byte always satisfies the test, so the loop breaks with i at 0 or above
        // and numStr set.
        while (--i >= 0) {
            if (documentBytesLength >= bytes || bytes == 1) {
                numStr = String.format(valueFormat, ((double) (documentBytesLength) / (double) bytes));
                break;
            }
            bytes /= 1024;
        }

        // The first pattern drops an all-zero fraction ("1.00 " becomes "1 "); the second trims
        // zeros at the very end ("1.50" becomes "1.5"). With the spaced "%.2f " format the string
        // ends in a space, so the second pattern never matches and 1536 shows as "1.50 KB". Both
        // patterns look for a dot, so a locale that formats with a comma keeps all digits.
        if (enhance) {
            numStr = numStr.replaceFirst("\\.0+(?!\\d)", "");
            numStr = numStr.replaceFirst("(\\d+\\.\\d+)0+$", "$1");
        }

        return sNeg + numStr + suffixes[i];
    }

    /**
     * Converts bytes into kbs and mbs
     * adds a white space between the number and unit unless compact is true
     */
    public static String toKBMB(long size, boolean compact) {
        // Picks the largest of GB (2^30), MB (2^20) or KB (1024) that fits, prints the whole part,
        // then one truncated decimal digit taken from the remainder in hundredths. 1536 leaves
        // 512, and 512 × 100 / 1024 = 50 gives "1.5 KB"; 1100 leaves 76, and 76 × 100 / 1024 = 7
        // is below 10, so it prints "1 KB". Below 1024 the byte count is printed with "B".
        String negPrefix = "";
        if (size < 0) {
            negPrefix = "-";
            size = -size;
        }
        String fundamentalUnit;
        String result;
        String dot;
        long dec;

        String space = (compact ? "" : " ");

        if (size >= 0x40000000) {
            fundamentalUnit = "GB";
            dec = ((size % 0x40000000) * 100 / 0x40000000);

            dot = "";
            if (dec > 9) {
                // Only the first digit of dec is kept, so 50 becomes ".5"; the dec > 9 guard stops
                // a value such as 7 hundredths from printing as ".7".
                dot = "." + (dec + "").substring(0, 1);
            }

            result = negPrefix + (size / 0x40000000) + dot + space + fundamentalUnit;
        } else if (size >= 0x100000) {
            fundamentalUnit = "MB";
            dec = ((size % 0x100000) * 100 / 0x100000);

            dot = "";
            if (dec > 9) {
                dot = "." + (dec + "").substring(0, 1);
            }
            result = negPrefix + (size / 0x100000) + dot + space + fundamentalUnit;
        } else if (size >= 0x400) {
            fundamentalUnit = "KB";
            dec = ((size % 0x400) * 100 / 0x400);

            dot = "";
            if (dec > 9) {
                dot = "." + (dec + "").substring(0, 1);
            }
            result = negPrefix + (size / 0x400) + dot + space + fundamentalUnit;
        } else {
            result = negPrefix + size + space + "B";
        }


        return result;
    }

    /**
     * Ends the current call through the hidden ITelephony interface
     *
     * @param context
     * @return whether the call is killed or not
     */
    public static boolean killCall(Context context) {
        // Returns true only when both reflective invocations complete; the value endCall returns
        // is not examined. Every exception, including a method that cannot be found, is logged and
        // gives false.
        boolean killed = false;
        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Ignore that the method is supposed to be private
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class telephonyInterfaceClass = Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);
            killed = true;
        } catch (Exception e) { // Many things can go wrong with reflection calls
            VayoLog.log(Level.SEVERE, "Unable to execute call hung up.", e);
        }

        return killed;
    }

    /**
     * Quietly consumes {@link java.lang.Exception}
     */
    public static void close(Closeable closeable) {
        // A null argument is ignored, and any exception from close, checked or unchecked, is
        // discarded.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Produces "action: A data: D extras: k=v ..." with a null action or data shown as "null"; a
     * null intent gives an empty string rather than null.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder("action: ");
            sb.append(intent.getAction());
            sb.append(" data: ");
            sb.append(intent.getDataString());
            sb.append(" extras: ");
            return bundleToString(intent.getExtras(), sb).toString();
        }
    }

    public static String bundleToString(Bundle bundle) {
        return bundleToString(bundle, null).toString();
    }

    /**
     * Appends to the builder passed in, or to a new one when it is null, and returns that builder
     * so intentToString can continue its own text. Each entry becomes "key=value " with a trailing
     * space; a null bundle adds nothing.
     */
    public static StringBuilder bundleToString(Bundle bundle, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sb.append(key).append("=").append(bundle.get(key)).append(" ");
            }
        }

        return sb;
    }

    /**
     * Classifies an interface name by prefix, with "lo" grouped under Mobile; names matching no
     * prefix come back unchanged.
     */
    public static String getNetworkInterface(String networkInterface) {
        if (networkInterface.startsWith("wlan")) {
            return "Wifi";
        } else if (networkInterface.startsWith("rmnet") || networkInterface.startsWith("lo")) {
            return "Mobile";
        } else if (networkInterface.startsWith("bnep")) {
            return "Bluetooth";
        }
        return networkInterface;
    }

    /**
     * Reverses char by char through string concatenation; a null input returns null.
     */
    public static String reverseString(String str) {
        if (str == null) return null;

        String result = "";
        for (int i = str.length() - 1; i >= 0; i--) result += str.charAt(i);
        return result;
    }

    /**
     * The outer range test rejects anything below 0x05BE first. Values up to 0x085E are then
     * checked against the first table, and higher values against the right-to-left mark and the
     * second table. A null Character throws when unboxed.
     */
    public static boolean isRTLCharacter(Character c) {
        return c >= 0x05BE && c <= 0x10B7F &&
                (c <= 0x085E ?
                        (c == 0x05BE || c == 0x05C0 || c == 0x05C3 || c == 0x05C6 ||
                                (0x05D0 <= c && c <= 0x05EA) || (0x05F0 <= c && c <= 0x05F4) || c ==
                                0x0608 ||
                                c == 0x060B || c == 0x060D || c == 0x061B || (0x061E <= c && c <=
                                0x064A) ||
                                (0x066D <= c && c <= 0x066F) || (0x0671 <= c && c <= 0x06D5) || (
                                0x06E5 <= c && c <= 0x06E6) ||
                                (0x06EE <= c && c <= 0x06EF) || (0x06FA <= c && c <= 0x070D) || c
                                == 0x0710 ||
                                (0x0712 <= c && c <= 0x072F) || (0x074D <= c && c <= 0x07A5) || c
                                == 0x07B1 ||
                                (0x07C0 <= c && c <= 0x07EA) || (0x07F4 <= c && c <= 0x07F5) || c
                                == 0x07FA ||
                                (0x0800 <= c && c <= 0x0815) || c == 0x081A || c == 0x0824 || c ==
                                0x0828 ||
                                (0x0830 <= c && c <= 0x083E) || (0x0840 <= c && c <= 0x0858) || c
                                == 0x085E)
                        :
                        (
                                (c == 0x200F) ||  // RTL Mark
                                        (c >= 0xFB1D && // Alphabetic presentation forms
                                                (c == 0xFB1D ||
                                                        (0xFB1F <= c && c <= 0xFB28) ||
                                                        (0xFB2A <= c && c <= 0xFB36) ||
                                                        (0xFB38 <= c && c <= 0xFB3C) ||
                                                        c == 0xFB3E ||
                                                        (0xfb40 <= c && c <= 0xfb41) ||
                                                        (0xfb43 <= c && c <= 0xfb44) ||
                                                        (0xfb46 <= c && c <= 0xfbc1) ||
                                                        (0xfbd3 <= c && c <= 0xfd3d) ||
                                                        (0xfd50 <= c && c <= 0xfd8f) ||
                                                        (0xfd92 <= c && c <= 0xfdc7) ||
                                                        (0xfdf0 <= c && c <= 0xfdfc) ||
                                                        (0xfe70 <= c && c <= 0xfe74) ||
                                                        (0xfe76 <= c && c <= 0xfefc) ||
                                                        (0x10800 <= c && c <= 0x10805) ||
                                                        c == 0x10808 ||
                                                        (0x1080A <= c && c <= 0x10835) ||
                                                        (0x10837 <= c && c <= 0x10838) ||
                                                        c == 0x1083C ||
                                                        (0x1083F <= c && c <= 0x10855) ||
                                                        (0x10857 <= c && c <= 0x1085F) ||
                                                        (0x10900 <= c && c <= 0x1091B) ||
                                                        (0x10920 <= c && c <= 0x10939) ||
                                                        c == 0x1093F ||
                                                        c == 0x10A00 ||
                                                        (0x10A10 <= c && c <= 0x10A13) ||
                                                        (0x10A15 <= c && c <= 0x10A17) ||
                                                        (0x10A19 <= c && c <= 0x10A33) ||
                                                        (0x10A40 <= c && c <= 0x10A47) ||
                                                        (0x10A50 <= c && c <= 0x10A58) ||
                                                        (0x10A60 <= c && c <= 0x10A7F) ||
                                                        (0x10B00 <= c && c <= 0x10B35) ||
                                                        (0x10B40 <= c && c <= 0x10B55) ||
                                                        (0x10B58 <= c && c <= 0x10B72) ||
                                                        (0x10B78 <= c && c <= 0x10B7F)
                                                        )
                                        )
                        )
                );
    }

    /**
     * Reads the ANDROID_ID value from the secure settings through the context's content resolver.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Looks the package up with no extra flags; any failure, such as a package that is not
     * installed, is logged and returns null.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        PackageInfo packageInfo = null;
        try {
           packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            VayoLog.log(Level.SEVERE, "Failed to get app info for: " + packageName, e);
        }

        return packageInfo;
    }

    /**
     * Sizes the output to the file's length, then copies 8 KB chunks until read returns −1. The
     * stream is closed even when a read fails, and the IOException still reaches the caller.
     */
    public static byte[] readFully(File file) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());
        FileInputStream in = null;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int bytesCount = 0;
        try {
            in = new FileInputStream(file);
            while (-1 != (bytesCount = in.read(buffer))) {
                baos.write(buffer, 0, bytesCount);
            }
        } finally {
            Utils.close(in);
        }
        return baos.toByteArray();
    }

    /**
     * An empty type asks AccountManager for accounts of every type, and an empty name matches
     * every account; otherwise names compare ignoring case. Each matching account gets a manual,
     * expedited sync request for the authority and is added to the result, so an empty list means
     * no sync was requested.
     */
    public static ArrayList<Account> syncAccounts(Context context, String type, String name, String authority) throws Exception {
        ArrayList<Account> syncedAccounts = new ArrayList<Account>();

        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType((TextUtils.isEmpty(type) ? null : type));

        if (accounts != null) {
            for (Account account : accounts) {
                if (TextUtils.isEmpty(name) || account.name.equalsIgnoreCase(name)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                    ContentResolver.requestSync(account, authority, bundle);
                    syncedAccounts.add(account);
                }
            }
        }

        return syncedAccounts;
    }

    /**
     * Halves px, scales it by a factor chosen from the density bucket (at or below 120, 160, 240
     * or 320, or above), then truncates and halves again. For px 100 at density 160: 50 × 1.88 =
     * 94, giving 47.0; at 320: 50 × 2 = 100, giving 50.0.
     */
    public static float convertPx2dp(float px, float density) {
        float newDensity = (px / 2);
        float outputDensityLow = newDensity * (0.75f);
        float outputDensityMedium = newDensity * 1f;
        float outputDensityHigh = newDensity * (1.5f);
        float outputDensityxHigh = newDensity * 2;
        float outputDensityxxHigh = newDensity * 3;

        float outDensity;
        if (density <= 120) { // Lowest density
            outDensity = outputDensityLow + (1.50f * outputDensityLow);
        } else if (density <= 160) { // Low density
            outDensity = outputDensityMedium + (88f * outputDensityMedium) / 100;
        } else if (density <= 240) { // Medium density
            outDensity = outputDensityHigh + (20f * outputDensityHigh) / 100;
        } else if (density <= 320) { // High density
            outDensity = outputDensityxHigh;
        } else { // x-high displays
            outDensity = outputDensityxxHigh - (30f * outputDensityxxHigh) / 100;
        }

        return ((int) outDensity) / 2f;
    }


    /**
     * Return general network class name based on networkType
     *
     * @param networkType according to {@link android.telephony.TelephonyManager}
     * @return a String representation of the general network class.
     */
    public static String getNetworkClass(int networkType) {
        // Groups TelephonyManager network types into 2G, 3G or 4G; NETWORK_TYPE_UNKNOWN and any
        // value not listed give "Unknown".
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "Unknown";
            default:
                return "Unknown";
        }
    }
}
