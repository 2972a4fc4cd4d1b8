package com.galravo.Protocol.GoogleAPI;

/**
 * A point sent to the snap-to-road service as latitude,longitude.
 */
public interface ILocationType
{
	double getLatitude();
	double getLongitude();
}
