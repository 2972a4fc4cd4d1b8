package com.galravo.Protocol.GoogleAPI;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Object holding a result point of google snap to road.
 */
public class SnappedPoint
{
	public static class Location
	{
		@Expose
		@SerializedName("latitude")
		public double latitude;

		@Expose
		@SerializedName("longitude")
		public double longitude;
	}

	/**
	 * Index into the path of the single request that produced this point, so it restarts at 0 for
	 * each group.
	 */
	@Expose
	@SerializedName("originalIndex")
	public int originalIndex;

	@Expose
	@SerializedName("location")
	public Location location;

	@Expose
	@SerializedName("placeId")
	public String placeId;
}
