/*
 * Serves as the process-wide application object that loads layered XML configuration at startup,
 * keeps the parsed settings and properties objects, and writes user properties back to storage.
 * onCreate runs _init, which creates a partial wake lock, builds the subclass settings and
 * properties through the abstract compose methods, and then lets readConfig fill them from up to
 * four XML sources in order, so later sources override earlier ones. After that the locale is
 * applied from the properties, the package version is read and a platform config is chosen, with
 * DefConfig as the fallback. The static mInstance is published only after initialization succeeds,
 * and getInstance polls until it is set.
 */
package com.galravo;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Xml;

import com.galravo.Data.Language;
import com.galravo.Data.Porting.DefConfig;
import com.galravo.Data.Porting.IConfig;
import com.galravo.Data.Porting.PSC_Factory;
import com.galravo.Network.NetSettings;
import com.galravo.utils.VayoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.Locale;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class CommonApp<App extends CommonApp, Settings extends CommonSettings, Properties extends CommonProperties> extends Application{

	/**
	 * Set at the end of onCreate and cleared in onTerminate; getInstance waits for it to become
	 * non-null.
	 */
	private static            CommonApp mInstance;
    protected static String LOG_MODULE_TAG = "CommonApp";
	
	public static final String SHARED_PREFS_FAX2MAIL = "fax2mail_prefs";
	
	/**
	 * Key under which reinitializeWithProfile stores the asset config file name that readConfig
	 * opens first.
	 */
	public static final String SHARED_PREFS_CONFIG_FILENAME = "config_fileName";

	private static final String XmlTAG = "appConfig";
	private static final String configFileName = "config.xml";
	private static final String propertiesFileName = "properties.xml";
    
    /**
     * Partial wake lock created in _init and held only while writeProperties runs, so the CPU
     * stays awake until the file is written and renamed.
     */
    private PowerManager.WakeLock savePropertiesLock = null;
    
    private IConfig mPlatformConfig = null;
    private Settings mSettings = null;
    private Properties mProperties = null;

    private String mApplicationVersion = "0.0.0";
    
    /**
     * Polls every 100 ms and checks before each sleep: tryCount goes 0 through 10 with a sleep
     * each time, and at 11 it throws, so it gives up after about 1.1 seconds.
     */
    public static CommonApp getInstance(){
    	int tryCount = 0;
    	while(null==mInstance){
    		if(tryCount>10)
    			throw new RuntimeException("Application initialization error {Check if Common settings defined as application class in manifest}");
    		SystemClock.sleep(100);
    		tryCount++;
    	}
       return mInstance;
    }
    
    
    private static void setUncaughtExceptionHandler(Thread thread){
    	if(thread==null)
    		thread = Thread.currentThread();
    	// The installed handler logs the throwable with the thread and rethrows it wrapped in a
    	// RuntimeException.
    	thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				VayoLog.log(Level.SEVERE, "Uncaught exception at thread: "+thread, ex, LOG_MODULE_TAG);
				throw new RuntimeException(ex);
				
			}
		});
    }
    
    private static void clearUncaughtExceptionHandler(Thread thread){
    	if(thread==null)
    		thread = Thread.currentThread();
    	thread.setUncaughtExceptionHandler(null);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
		// Any failure here, such as a failed package info lookup, is rethrown as a
		// RuntimeException, so mInstance stays null and getInstance eventually throws.
		try{
			_init(this);
		}catch(Exception ex){
			throw new RuntimeException("Unable to initialize application", ex);
		}
		// Assigned after _init completes, so getInstance only returns an initialized app.
		mInstance = this;
	}

	@Override
	public void onTerminate() {
		mInstance = null;
		clearUncaughtExceptionHandler(null);
		super.onTerminate();
	}


	protected void _init(Context context) throws Exception{
		final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The wake lock must exist before _initSettings, because readConfig calls writeProperties
		// when no stored properties file can be read.
		savePropertiesLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "savePropertiesLock");
		_initSettings();

        VayoLog.log(Level.WARNING, "Application initialization", LOG_MODULE_TAG);
        // The component name serves only to obtain this app's package name for the version lookup.
        ComponentName comp = new ComponentName(context, CommonApp.class);
        PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);

        mApplicationVersion = pinfo.versionName;
		VayoLog.log(Level.INFO,"Application version: "+mApplicationVersion);

        try{
			// Any failure while selecting the device-specific config falls back to DefConfig,
			// including a null result whose getToken call throws.
			mPlatformConfig = PSC_Factory.getConfiguration(Build.VERSION.SDK, Build.BRAND, Build.MODEL);
			VayoLog.log(Level.INFO, "Loading platform config: "+mPlatformConfig.getToken(), LOG_MODULE_TAG);
        	
        }catch(Exception ex){
        	VayoLog.log(Level.SEVERE, "Unable to initialize platform Config - Loading default", ex, LOG_MODULE_TAG);
			mPlatformConfig = new DefConfig();
        }
	}

	/**
	 * Order matters: the settings and properties objects must exist before readConfig deserializes
	 * into them, and the locale is applied from the loaded language afterwards.
	 * reinitializeWithProfile calls this again, which replaces both objects with fresh ones.
	 */
	private void _initSettings(){


        mSettings = composeCommonSettings();

        mProperties = composeCommonProperties();
		
		readConfig(this);
		
		updateConfiguration(this);
    }
	


    /* setLanguage
    *	@param language
    *	@return void
    *	@description sets overall language for project
    *		(i.e. for all resources, reports and so on )
    */
    public void setLanguage(Language language) {
        getProperties().setLanguage(language);
        // Persists the new language before applying it, so the choice survives a restart.
        writeProperties();
        updateConfiguration(this);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the stored language whenever the system configuration changes.
		updateConfiguration(this);
		super.onConfigurationChanged(newConfig);
	}



	protected void updateConfiguration(Context context){
		try {
			Configuration config = context.getResources().getConfiguration();
			// Changes the locale only when the stored language does not match the current locale's
			// language code. Language.System maps to Locale.getDefault() and any other value maps
			// to a Locale built from its name. Errors are only logged.
			if (null != mProperties.language && null != config.locale && (!mProperties.language.isMe(config.locale.getLanguage()))) 
			{
				config.locale = (mProperties.language == Language.System) ? Locale.getDefault() : new Locale(mProperties.language.getName());
				context.getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			}
		}catch(Exception ex){
			VayoLog.log(Level.SEVERE, "Error on configuration validation", ex);
		
		}
	}
	
	/**
	 * Returns null instead of throwing when the file cannot be opened or external storage is
	 * unavailable.
	 */
	protected FileInputStream getApplicationExternalFileInStream(String fileName){
		try {
            return new FileInputStream(composeApplicationExternalFile(fileName));
        } catch (Exception e) {
            return null;
        }
	}
	
	/**
	 * Unlike the input variant, this one lets failures reach the caller.
	 */
	protected FileOutputStream getApplicationExternalFileOutStream(String fileName) throws Exception {
		try {
            return new FileOutputStream(composeApplicationExternalFile(fileName));
        } catch (Exception e) {
            throw e;
        }
	}
	   
	/**
	 * Resolves a file under the app's directory on external storage and creates that directory if
	 * needed. For example, config.xml resolves to the external root plus
	 * /Android/data/<package>/files/config.xml. Returns null when storage is neither mounted nor
	 * mounted read-only, or when the directory cannot be created.
	 */
	protected File composeApplicationExternalFile(String fileName)
	{
		if (!(TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED) || 
				TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED_READ_ONLY)))
			return null;
			
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+ getPackageName() + "/files");
        
        if (!file.exists())
        {
        	if (!file.mkdirs())
        		return null;
        }
        return new File(file, fileName);
	}
	
    /**
     * Reads four XML sources into the same objects, so later ones override earlier values: the
     * asset config (named in shared preferences, default config.xml), an external config.xml, the
     * internal properties.xml, then an external properties.xml.
     */
    protected synchronized boolean readConfig(Context context) 
    { 
        InputStream[] streams = new InputStream[4];
    	try {
    		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FAX2MAIL, MODE_PRIVATE);
    		// This local shadows the class constant; the external lookup below uses the constant,
    		// not this preference value.
    		String configFileName = sharedPreferences.getString(SHARED_PREFS_CONFIG_FILENAME, CommonApp.configFileName); 			
            try 
            {
            	streams[0] = context.getResources().getAssets().open(configFileName);
            	readConfig(streams[0]);
            }
            catch(Exception ex)
            {
            	VayoLog.log(Level.SEVERE, "Unable to extract default application configuration", ex, LOG_MODULE_TAG);
            }

			try {
				// Failures while reading the external override are ignored without logging.
				streams[1] = getApplicationExternalFileInStream(CommonApp.configFileName);
				readConfig(streams[1]);
			} catch (Exception ex) {
			}

            try 
            {
            	streams[2] = context.openFileInput(propertiesFileName);
            	readConfig(streams[2]);
            } 
            catch(Exception ex)
            {
            	VayoLog.log(Level.WARNING, "Unable to extract application properties", LOG_MODULE_TAG);
                // When the internal properties file cannot be read, the current in-memory
                // properties are written out so the file exists on the next start.
                writeProperties();
            }

			try {
				streams[3] = getApplicationExternalFileInStream(propertiesFileName);
				readConfig(streams[3]);
			} catch (Exception ex) {
			}
            return true;
		} 
    	catch (Exception ex) 
    	{
    		VayoLog.log(Level.SEVERE, "Unable to read properties", ex, LOG_MODULE_TAG);
    		return false;
    	}
    	finally{
    		 // Closes every stream that was opened, whichever step failed.
    		 for(InputStream stream : streams){
    			 try{
             		if(stream!=null)
             			stream.close();
             		}catch(Exception ex){ }
    		}
    	}
    }
 
    /**
     * Scans the whole document and hands each recognized start tag to its owner, which consumes
     * its own subtree; unrecognized tags are skipped.
     */
    protected synchronized void readConfig(InputStream stream) throws Exception
    {
    	XmlPullParser xpp = Xml.newPullParser();
        xpp.setInput(stream, "UTF-8");
        while (xpp.next() != XmlPullParser.END_DOCUMENT)
        {
        	if (xpp.getEventType() == XmlPullParser.START_TAG)
            {
        		if (xpp.getName().equals(CommonSettings.XmlTAG))
        			mSettings.XDeSerialize(xpp);
        		else if(xpp.getName().equals(CommonProperties.XmlTAG))
        			mProperties.XDeSerialize(xpp);
        		else if(xpp.getName().equals(NetSettings.XmlTAG))
        			NetSettings.XDeSerialize(xpp);
            }
        }
    }
  
    /**
     * Writes only the properties, wrapped in an appConfig root element; settings and network
     * settings are not written.
     */
    public synchronized void XSerialize(XmlSerializer serializer) throws Exception
    {
    	serializer.startDocument("UTF-8", true);
        serializer.startTag("", XmlTAG);
        mProperties.XSerialize(serializer);
        serializer.endTag("", XmlTAG);
        serializer.endDocument();
    }

    /**
     * Writes to a temporary file prefixed with ~ and then renames it over properties.xml, so a
     * failed write does not touch the existing file. The external location is used only when an
     * external config.xml already exists.
     */
    public synchronized void writeProperties() {
    	FileOutputStream outputStream = null;
    	try 
        {
            savePropertiesLock.acquire();
            File configFile = composeApplicationExternalFile(configFileName);
            boolean isExternal = ((configFile!=null) && (configFile.exists())) ? true : false;
            try
            {
            	if (isExternal)
            	{
            		outputStream = getApplicationExternalFileOutStream("/~" + propertiesFileName);
            	}
            	else
            	{
            		outputStream = openFileOutput("~" + propertiesFileName, MODE_PRIVATE);
            	}
            }
            catch(Exception ex)
            {
            	if (isExternal)
            		VayoLog.log(Level.WARNING, "Unable to write properties file", ex);
            	else
            		VayoLog.log(Level.SEVERE, "Unable to write properties file", ex);            		
            	outputStream = null;
            }
        	XmlSerializer serializer = Xml.newSerializer();
        	serializer.setOutput(outputStream, "UTF-8");
        	XSerialize(serializer);
        	if(outputStream!=null)
            {
            	outputStream.close();
            	outputStream = null;
            }
        	if(isExternal)
        	{
            	if(!composeApplicationExternalFile("~" + propertiesFileName).renameTo(composeApplicationExternalFile(propertiesFileName)))
            		throw new Exception("Unable to rename temporary property file");
        	}
        	else
        	{
            	if(!new File(getFilesDir()+"/~" + propertiesFileName).renameTo(new File(getFilesDir()+"/" + propertiesFileName)))
            		throw new Exception("Unable to rename temporary property file");
        	}
        }
        catch(Exception ex) 
        { 
        	// All errors, including a failed rename, are only logged, and the caller gets no
        	// indication of failure.
        	VayoLog.log(Level.SEVERE, "writing properties error", ex); 
        }
        finally
        {
			try {
				// Released in finally so the wake lock is not left held after an exception.
				if (null!=savePropertiesLock && savePropertiesLock.isHeld()){
					savePropertiesLock.release();
				}
				if(outputStream!=null)
					outputStream.close();
			} catch (Exception ex) { }
        }
	}
    
    private FileReader getDataFileReader(String fileName) throws Exception {
	    return new FileReader(getFileStreamPath(fileName));
	}
    
    private File getDataFile(String fileName) {
	    return getFileStreamPath(fileName);
	}

    private FileOutputStream getDataFileOutPutStream(String fileName) throws Exception {
	    return openFileOutput(fileName, MODE_PRIVATE);
	}

    /* Configuration stuff */
    protected abstract Settings composeCommonSettings();

    protected abstract Properties composeCommonProperties();

	public IConfig getPlatformConfig() {
		return mPlatformConfig;
	}

	public String getApplicationVersion() {
		return mApplicationVersion;
	}

	public Settings getSettings() {
		return mSettings;
	}
	
	public Properties getProperties(){
		return mProperties;		
	}
	/**
	 * Returns false without any change when the profile is already active. Otherwise it stores the
	 * profile's asset config name in shared preferences and rebuilds settings and properties from
	 * scratch, so readConfig opens the new file first.
	 */
	public boolean reinitializeWithProfile(NetSettings.ProfileName _profile){

		if(NetSettings.profile == _profile)
			return false;
		
		String configFileName = CommonApp.configFileName;
		
		switch(_profile)
		{
			// Only SMILE_012 has its own asset file; every other profile uses the default
			// config.xml.
			case SMILE_012: 
				configFileName = "config_smile_012.xml";
			break;
			default:
				break;
				
		}
			
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FAX2MAIL, MODE_PRIVATE);
		
		sharedPreferences.edit().putString(SHARED_PREFS_CONFIG_FILENAME, configFileName).commit();
		
		_initSettings();
		
		return true;
		
	}
}
