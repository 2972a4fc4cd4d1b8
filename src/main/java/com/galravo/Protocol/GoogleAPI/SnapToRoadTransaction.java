package com.galravo.Protocol.GoogleAPI;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Protocol.AbstractJsonTransaction;
import com.galravo.Protocol.BaseResponseError;
import com.galravo.Protocol.IConnection;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.Protocol.IResponseContainer;
import com.galravo.Protocol.ProtocolException;
import com.galravo.utils.VayoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Snaps a path to roads by splitting it into groups of at most MAX_ITEMS_IN_GROUP points, sending
 * one request per group; the object is also its own parsed response.
 */
public class SnapToRoadTransaction
	extends AbstractJsonTransaction<BaseResponseError, IRequestContainer, SnapToRoadTransaction>
	implements IResponseContainer
{

	private static final String CON_URL = "https://roads.googleapis.com/v1/snapToRoads";

	/**
	 * Groups stay below the 100-point limit that onPrepareConnection checks.
	 */
	private static final int MAX_ITEMS_IN_GROUP = 99;

	private IConnection<BaseResponseError, SnapToRoadTransaction> iConnection = null;
	private static final String  LOG_TAG = "SnapToRoadTransaction";
	public static final int LOCAL_ERROR_CODE_INVALID_POSITION_SIZE = -100;

	private String mGoogleApiId = null;
	private boolean mIsInterpolated = false;

	private ILocationType[] mCurrentPositionsList = null;
	private ILocationType[][] mGlobalPositionList = null;
	private int             mCurrentGroupIndex = 0;

	@Expose
	@SerializedName("snappedPoints")
	private ArrayList<SnappedPoint> mSnappedPoints = new ArrayList<>();
	@Expose
	@SerializedName("warningMessage")
	private String mWarningMessage = "";

	private ArrayList<SnappedPoint> mSnappedPointList = new ArrayList<>();

	private StringBuilder mStringBuilderWarnings = new StringBuilder();


	/**
	 * The id is appended as the key query parameter; the empty URL passed up is replaced for each
	 * request in onPrepareConnection.
	 */
	public SnapToRoadTransaction(String id, IConnection<BaseResponseError, SnapToRoadTransaction> listener)
	{
		super("", null, new TypeToken<SnapToRoadTransaction>(){});
		iConnection = listener;
		mGoogleApiId = id;
	}


	@Override
	public IRequestContainer composeRequest()
	{
		return null;
	}

	@Override
	public void onPrepareHeaders(HttpUrlConnectionWrapper httpURLConnectionWrapper){}

	@Override
	public void onPrepareConnection(HttpUrlConnectionWrapper httpURLConnectionWrapper)
	{
		// Runs before each group request; it records the local error and throws, so a group of 0
		// or 100+ points is never sent.
		if(mCurrentPositionsList==null || mCurrentPositionsList.length < 1 || mCurrentPositionsList.length >= 100)
		{
			mResponseError = composeLocalError(-2);
			throw new RuntimeException("The position list must be between 0 and  100 items");
		}
		try {
			httpURLConnectionWrapper.setURL(new URL(composeURLString()));
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	private String composeURLString()
	{
		// Builds path=lat,lng|lat,lng&interpolate=true|false&key=id, for example
		// path=1.5,2.0|1.6,2.1 for two points.
		StringBuilder str = new StringBuilder(CON_URL);
		str.append("?");
		str.append("path=");
		positionsToString(str, mCurrentPositionsList);
		str.append("&").append("interpolate=").append(mIsInterpolated);
		str.append("&").append("key=").append(mGoogleApiId);

		return str.toString();
	}

	private StringBuilder positionsToString( StringBuilder sbLocations, ILocationType... locations)
	{
		if(sbLocations==null)
			sbLocations = new StringBuilder();

		boolean firstElement = true;
		// Points are joined with '|' and each is written as latitude,longitude; an empty array
		// leaves the builder unchanged.
		for(ILocationType item: locations)
		{
			if(!firstElement)
				sbLocations.append("|");

			sbLocations.append(item.getLatitude());
			sbLocations.append(",");
			sbLocations.append(item.getLongitude());

			firstElement = false;
		}

		return sbLocations;
	}


	@Override
	public boolean onProcessResponse(HttpUrlConnectionWrapper httpURLConnectionWrapper, SnapToRoadTransaction snapToRoadTransaction)
		throws ProtocolException
	{
		// Points from every group accumulate here, so getSnappedPoints holds the whole path after
		// the last group.
		mSnappedPointList.addAll(snapToRoadTransaction.mSnappedPoints);

		if(!TextUtils.isEmpty(mWarningMessage))
		{
			String errorMessage = "[" + mCurrentGroupIndex + "]: " + snapToRoadTransaction.mWarningMessage;
			mStringBuilderWarnings.append(errorMessage).append("\n");

			VayoLog.log(Level.WARNING, "Snapped to road result with warning: " + errorMessage, LOG_TAG);
		}

		// Returning true marks the last group.
		return mCurrentGroupIndex == mGlobalPositionList.length-1;
	}

	@Override
	public BaseResponseError composeLocalError(int errorCode, String errorMessage)
	{
		return new BaseResponseError(errorCode);
	}


	/**
	 * Splits the path first; the sync path runs all groups on the caller's thread, while the async
	 * path reports through the listener on the main thread.
	 */
	public void connect(boolean async, boolean isInterpolated, ILocationType... positionList)
	{
		mIsInterpolated = isInterpolated;
		mGlobalPositionList = splitToGroups(positionList);

		if(!async)
			getSnappedLocations(mGlobalPositionList);
		else
		{
			new AsyncTask<ILocationType[][], Void, BaseResponseError>()
			{
				@Override
				protected void onPreExecute()
				{
					// Results and warnings are reset only on the async path.
					mSnappedPointList = new ArrayList<SnappedPoint>();
					mStringBuilderWarnings = new StringBuilder();

					if (iConnection!=null)
						iConnection.onConnectionStart(SnapToRoadTransaction.this);
				}

				@Override
				protected BaseResponseError doInBackground(ILocationType[][]... params)
				{
					BaseResponseError responseError = getSnappedLocations(mGlobalPositionList);

					// cancel(true) sends completion to onCancelled, which reports an abort instead
					// of calling onPostExecute.
					if(isAborted())
						cancel(true);

					return responseError;
				}

				@Override
				protected void onCancelled()
				{
					if (iConnection!=null)
						iConnection.onConnectionAborted(SnapToRoadTransaction.this);
				}

				@Override
				protected void onCancelled(BaseResponseError baseResponseError)
				{
					onCancelled();
				}

				@Override
				protected void onPostExecute(BaseResponseError responseError)
				{
					if (iConnection!=null)
					{
						if(isAborted())
							iConnection.onConnectionAborted(SnapToRoadTransaction.this);
						else
						{
							if (responseError == null)
								iConnection.onConnectionEnd(SnapToRoadTransaction.this);
							else
								iConnection.onConnectionError(SnapToRoadTransaction.this, responseError, new Exception("Snap to road returned error"));
						}
					}
				}

			}.execute(mGlobalPositionList);
		}
	}

	/**
	 * Sends groups one at a time and stops at the first error or abort; returns null on success or
	 * when there are no groups.
	 */
	private BaseResponseError getSnappedLocations(ILocationType[][] listPositions)
	{
		for(int i=0; i<listPositions.length; i++)
		{
			mCurrentPositionsList = listPositions[i];
			super.connect(false);

			if(getResponseError()!=null)
				return getResponseError();

			if(isAborted())
				return null;
		}

		return null;
	}

	private ILocationType[][] splitToGroups(ILocationType[] list)
	{
		// A null path yields no groups, so nothing is sent.
		if (list==null)
			return new ILocationType[0][0];

		final int itemsSize = list.length;
		// Ceiling division: 250 points give 2 + 1 = 3 groups, covering [0,99), [99,198) and
		// [198,250).
		final int groupSize = itemsSize / MAX_ITEMS_IN_GROUP + ((itemsSize % MAX_ITEMS_IN_GROUP) > 0 ? 1 : 0);

		ILocationType[][] subItems = new ILocationType[groupSize][];
		for (int i=0; i<subItems.length; i++)
		{
			final int first = i*MAX_ITEMS_IN_GROUP;
			int last = 0;
			if(groupSize==1)
				last = list.length;
			else
				last = i<groupSize-1 ? first + MAX_ITEMS_IN_GROUP : first + itemsSize % MAX_ITEMS_IN_GROUP;

			subItems[i] = Arrays.copyOfRange(list, first, last);
		}

		return subItems;
	}

	/**
	 * Callers must use connect(async, isInterpolated, positions).
	 */
	@Override
	public void connect(boolean async)	{throw new RuntimeException("connect without arguments is not supported for this connection");}


	public ArrayList<SnappedPoint> getSnappedPoints()		{ return mSnappedPointList;		}
	public String                  getWarningMessage()		{ return mWarningMessage;		}

	@Override
	public SnapToRoadTransaction getResponse()				{ return this;					}

}
