/*
 * Converts between decimal degrees and degree-minute-second text, and on a sphere of EARTH_RADIUS
 * computes the initial bearing between two points and the point reached from a start, bearing and
 * distance in metres. Points are arrays of latitude then longitude in degrees.
 */
package com.galravo.utils;

import java.util.Scanner;
import java.util.regex.MatchResult;

public class LatLonUtils {

    /**
     * Metres; getLocation divides a distance by it to get an angle in radians.
     */
    public static final int EARTH_RADIUS = 6371 * 1000;

    public static String convertToDegrees(double degrees)
    {
        return convertToDegrees(degrees, null);
    }

	/**
	 * Works on the absolute value. Rounding the seconds can give 60, which carries into minutes,
	 * and 60 minutes carry into degrees. Example: 12.5125 gives minutes 30.75 and seconds 45, so
	 * "12°30′45″". Zero is not positive, so it gets W or S.
	 */
	public static String convertToDegrees(double degrees, Boolean isLon)
	{
        String sign = null;
        if(isLon == null) {
            sign = null;
        } else if(isLon) {
            sign = degrees > 0 ? "E" : "W";
        } else {
            sign = degrees > 0 ? "N" : "S";
         }
        degrees = Math.abs(degrees);
	    double minutes = ((degrees % 1f)* 60f);
	    double seconds = ((minutes % 1f)* 60f);
	    degrees = (int)degrees;
	    minutes = (int)minutes;
	    int roundedSeconds = (int)Math.round(seconds);
	    if (roundedSeconds == 60) {
	        roundedSeconds = 0;
	        minutes++;
	    }
	    if (minutes == 60) {
	        minutes = 0;
	        degrees++;
	    }

        StringBuilder sb = new StringBuilder();
        sb.append((int)degrees)
                .append("°")
                .append((int)minutes)
                .append("′")
                .append(roundedSeconds)
                .append("″")
                .append(sign == null ? "" : sign);

	    return sb.toString();
	}

    /**
     * Only whole-number fields match, and if nothing matches, match() throws
     * IllegalStateException. Example: "12°30′45″S" sums -(12 + 30/60 + 45/3600) = -12.5125.
     */
    public static double convertFromDegrees(String degreesStr) throws IllegalStateException {
        Scanner sc = new Scanner(degreesStr);
        sc.findInLine("(\\d+)°(\\d+)′(\\d+)″([NSWE]?)");
        MatchResult res = sc.match();

        // the direction letter is optional; without it the value is taken as north/east
        char sign = res.groupCount() > 3 && !res.group(4).isEmpty() ? res.group(4).charAt(0) : 'N';

        int mult = (sign == 'N' || sign == 'E') ? 1 : -1;

        double result = 0;
        for (int i = 0; i < Math.min(res.groupCount(), 3); i++) {
            result += (double)Integer.parseInt(res.group(i + 1)) * mult / Math.pow(60f, i);
        }
        return result;
    }

    public static double getBearing(double[] source, double[] dest) {
        double srcLat = source[0] * Math.PI / 180;
        double srcLon = source[1] * Math.PI / 180;
        double dstLat = dest[0] * Math.PI / 180;
        double dstLon = dest[1] * Math.PI / 180;

        double y = Math.sin(dstLon - srcLon) * Math.cos(dstLat);
        double x = Math.cos(srcLat) * Math.sin(dstLat) - Math.sin(srcLat) * Math.cos(dstLat) * Math.cos(dstLon-srcLon);
        double dir = Math.atan2(y, x);
        // atan2 yields -180 to 180 degrees, and adding 360 then taking % 360 maps that to [0,
        // 360). Example: from (0,0) to (0,1), y > 0 and x = 0, so the result is 90.
        return (180 * dir / Math.PI + 360) % 360;
    }

    public static double[] getLocation(double[] source, double bearing, int distance) {
        double lat1 = source[0] * Math.PI / 180;
        double lon1 = source[1] * Math.PI / 180;
        double brng = bearing * Math.PI / 180;

        // distance / (float) EARTH_RADIUS is a float division. Example: from (0,0) at bearing 90
        // for 111195 m, the angle is about 1°, which gives about (0, 1). The longitude is not
        // wrapped to ±180.
        double lat2 = Math.asin( Math.sin(lat1)*Math.cos(distance/(float)EARTH_RADIUS) +
                Math.cos(lat1)*Math.sin(distance/(float)EARTH_RADIUS)*Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng)*Math.sin(distance/(float)EARTH_RADIUS)*Math.cos(lat1),
                Math.cos(distance/(float)EARTH_RADIUS)-Math.sin(lat1)*Math.sin(lat2));

        lat2 = lat2 * 180 / Math.PI;
        lon2 = lon2 * 180 / Math.PI;

        return new double[]{lat2, lon2};
    }
}
