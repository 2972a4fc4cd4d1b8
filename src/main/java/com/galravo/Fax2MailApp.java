/*
 * Application object that keeps the fax client's session-wide state: current credentials, service
 * status, login flag, terms URL, last send and check results, and managers for temporary fax
 * files, fax records and phone history. A static block sets logging options when the class loads.
 * onCreate moves stored credentials into the session, clears the temporary fax folder and builds
 * the managers, and any failure stops startup. isToUseSecureConnection decides per network whether
 * a secure channel is required.
 */
package com.galravo;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.galravo.fax2mail.Data.CheckFaxResult;
import com.galravo.fax2mail.Data.Credentials;
import com.galravo.fax2mail.Data.FaxFileList;
import com.galravo.fax2mail.Data.FaxScenarioManager;
import com.galravo.fax2mail.Data.HistoricFaxPhoneList;
import com.galravo.fax2mail.Data.SendFaxResult;
import com.galravo.fax2mail.Data.ServiceStatus;
import com.galravo.fax2mail.UI.LoginActivity;
import com.galravo.utils.FileUtils;
import com.galravo.utils.VayoLog;
import com.galravo.utils.VayoLogSettings;

import java.util.logging.Level;

public class Fax2MailApp extends CommonApp<Fax2MailApp, Fax2MailSettings, Fax2MailProperties>
{
	/**
	 * setSessionCredentials also stores this object in the properties, so both refer to the same
	 * instance.
	 */
	private Credentials mCurrentCredentials = new Credentials();
	private ServiceStatus mServiceStatus = new ServiceStatus();

	public static final String TMP_FAX_DIR_NAME = "tmpFaxes";
	private static final String FAX_RECORDS_DIR_NAME = "faxRecords";

	private FaxFileList mFaxFileList = null;
	private FaxScenarioManager mRecordManager = null;

	private SendFaxResult mLastSentFaxResult = null; 
	private CheckFaxResult mLastCheckFaxResult = null; 
	
	private boolean isLoggedIn = false;
	HistoricFaxPhoneList mHistoricalList = null;
	private String mTermsUrl = "";

	/**
	 * Runs when the class loads, before any instance method, so logging is set up from the start.
	 */
	static
	{
		CommonApp.LOG_MODULE_TAG = "Fax2MailApp";
		VayoLogSettings.setIS_TO_USE_LOG_FILE(true);
		VayoLogSettings.setLOGGER_TAG("VL FAX");

		VayoLogSettings.setLogRootPath(".fax2mail/tmp");
	}

	/**
	 * Easy way to get an instance of the applications
	 */
	public static Fax2MailApp getInstance()
	{
		// The cast holds only while this class is the running application; otherwise it throws
		// ClassCastException.
		return (Fax2MailApp) CommonApp.getInstance();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Wraps the stored credentials in a new Credentials and makes it the session one, which
		// also writes it back to the properties.
		setSessionCredentials(new Credentials(getProperties().getCredentials()));
		try
		{
			// Leftover temporary faxes from earlier runs are removed; the getDir call that follows
			// creates the folder again, empty.
			FileUtils.deleteDirectory(getDir(TMP_FAX_DIR_NAME, Context.MODE_PRIVATE));
			mFaxFileList = new FaxFileList(getDir(TMP_FAX_DIR_NAME, Context.MODE_PRIVATE));
			mRecordManager = new FaxScenarioManager(getDir(FAX_RECORDS_DIR_NAME, Context.MODE_PRIVATE));

			mHistoricalList = new HistoricFaxPhoneList(this);
		}
		catch (Exception e)
		{
			VayoLog.log(Level.SEVERE, "Unable to create folder for temporary fax files", e);
			// Rethrown so the app does not run with null file, record or history managers.
			throw new RuntimeException(e);
		}
	}


	public Credentials getSessionCredentials()
	{
		return mCurrentCredentials;
	}

	public void setSessionCredentials(Credentials aCrd)
	{
		mCurrentCredentials = aCrd;
		// A null argument is replaced by empty credentials, so getSessionCredentials never returns
		// null.
		if (mCurrentCredentials == null)
		{
			mCurrentCredentials = new Credentials(null, null, null);
		}
		getProperties().setCredentials(mCurrentCredentials);
	}

	public ServiceStatus getServiceStatus()
	{
		return mServiceStatus;
	}
	
	public String getTermsUrl()
	{
		return mTermsUrl;
	}

	public void setTermsUrl(String aStr)
	{
		mTermsUrl = aStr;
	}
	
	public void setServiceStatus(ServiceStatus aServiceStatus)
	{
		mServiceStatus = aServiceStatus;
	}

	public void setLoggedIn(boolean aIsLoggedIn)
	{
		isLoggedIn = aIsLoggedIn;
	}
	public boolean isLoggedIn()
	{
		return isLoggedIn;
	}

	@Override
	protected Fax2MailProperties composeCommonProperties()
	{
		return new Fax2MailProperties(); 
	}

	@Override
	protected Fax2MailSettings composeCommonSettings()
	{
		return new Fax2MailSettings(); 
	}

	public FaxFileList getFaxFileList()
	{
		return mFaxFileList;
	}

	public SendFaxResult getLastSentFaxResult()
	{
		return mLastSentFaxResult;
	}
	public void setLastSentFaxResult(SendFaxResult aLastSentFaxResult)
	{
		mLastSentFaxResult = aLastSentFaxResult;
	}
	
	public CheckFaxResult getLastCheckFaxResult()
	{
		return mLastCheckFaxResult;
	}
	public void setLastCheckFaxResult(CheckFaxResult aLastCheckFaxResult)
	{
		mLastCheckFaxResult = aLastCheckFaxResult;
	}
	
	public HistoricFaxPhoneList getHistoricalList()
	{
		return mHistoricalList; 
	}
	
	public FaxScenarioManager getRecordManager()
	{
		return mRecordManager;
	}

	/**
	 * With the setting off, the caller's default is returned. Otherwise a non-mobile network gives
	 * true. A mobile network gives false only when its operator code equals the configured one.
	 * Other operators, a null configured operator, or an exception such as no active network give
	 * true. Example: setting on and Wi-Fi active gives true.
	 */
	public boolean isToUseSecureConnection(boolean aDefaultValue)
	{
		if (!getSettings().isEncryptNonHeaderInsertionChannels()) return aDefaultValue; 

		try
		{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 

			String allowedNetworkOperator = getSettings().getRestrictedToOperator();
			switch (cm.getActiveNetworkInfo().getType())
			{
			case ConnectivityManager.TYPE_MOBILE: 
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				{
					// only the allowed mobile operator may skip the secure connection
					if (tm.getNetworkOperator().equals(allowedNetworkOperator)) return false;
					VayoLog.log(Level.INFO, "Mobile network identity is not recovered, will proceed with secure connection: " + tm.getNetworkOperator());
					break;
				}
			default:
				return true;
			}
		}
		catch (Exception e)
		{
			VayoLog.log(Level.WARNING, "Unsupported exception, will proceed with secure connection", e);
		}

		return true;
	}
	
	public Intent composeLoginFromIntent()
	{ 
		// Intent that opens LoginActivity from the application context.
		return new Intent(this, LoginActivity.class);
	}
}
