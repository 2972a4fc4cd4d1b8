package com.galravo.Syshelper.DeviceInfo;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Launchable apps keyed by process name; a later app with the same process name replaces the
 * earlier one.
 */
public class ApplicationInfos
	implements IDynamicInfo<ApplicationInfos>
{

	/**
	 * Only the first context ever passed is kept; getChanges and update reuse it.
	 */
	private static Context context = null;
	
    @Expose
    @SerializedName("map")
    private HashMap<String, ApplicationInfo> mMap = null;

    public ApplicationInfos(Context ctx)
    {
        mMap = new HashMap<String, ApplicationInfo>();
        
        if (context==null)
        	context = ctx;
    }

    private static List<ResolveInfo> getIntents(Context context)
    {
    	// Matches launcher entries: activities handling MAIN with the LAUNCHER category.
    	Intent mainIntent = new Intent();
		mainIntent.setAction("android.intent.action.MAIN");
		mainIntent.addCategory("android.intent.category.LAUNCHER");

		PackageManager pm = context.getPackageManager();
		int intent_flags = 96;
		
		return pm.queryIntentActivities(mainIntent, intent_flags);
    }
    
    /**
     * Returns a list rather than a map, so entries sharing a process name are all kept; running
     * state is matched by process name.
     */
    public static ArrayList<ApplicationInfo> prepareApplicationInformationTransport(Context context)
    {
    	List<RunningAppProcessInfo> aps = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();

		ArrayList<ApplicationInfo> applicationInfos = new ArrayList<ApplicationInfo>();
		for (ResolveInfo resolveInfo : getIntents(context))
		{
			if (!resolveInfo.activityInfo.exported)
				continue;

			ApplicationInfo ai = new ApplicationInfo(context, resolveInfo);
			applicationInfos.add(ai);

			for (RunningAppProcessInfo r: aps)
            {
				if(ai.getProcessName().equals(r.processName))
                {
					ai.setRunning(true);
					ai.setPid(r.pid);
					ai.setUid(r.uid);
				}
			}
		}
		
		return applicationInfos;
    }
    
    /**
     * A running process is matched only if its name equals a map key, i.e. a launcher app's
     * process name.
     */
    public static ApplicationInfos prepareApplicationInformation(Context context) 
    {
		List<ResolveInfo> intents = getIntents(context);

		ApplicationInfos applicationInfos = new ApplicationInfos(context);
		for (ResolveInfo resolveInfo: intents)
        {
			if (!resolveInfo.activityInfo.exported)
				continue;
		
			applicationInfos.add(new ApplicationInfo(context, resolveInfo));
		}
        
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> aps = am.getRunningAppProcesses();
		for (RunningAppProcessInfo r : aps)
        {
			ApplicationInfo ai = applicationInfos.getMap().get(r.processName);
			if(ai != null)
            {
				ai.setRunning(true);
				ai.setPid(r.pid);
				ai.setUid(r.uid);
			}
		}
        
		return applicationInfos;
    }

    /**
     * Marks current entries missing from prev as NEW and differing ones as CAHNGED, and prev
     * entries missing from current as REMOVED; status is set on the passed-in objects themselves.
     */
    public static ApplicationInfos getChanges(ApplicationInfos prev, ApplicationInfos current)
    {
        ApplicationInfos changes = new ApplicationInfos(context);

        for (Map.Entry<String, ApplicationInfo> entry : current.getMap().entrySet())
        {
            if (!prev.getMap().containsKey(entry.getKey()))
            {
                entry.getValue().setStatus(ApplicationInfo.Status.NEW);
                changes.add(entry.getValue());
            }
            else if(!prev.getMap().get(entry.getKey()).equals(entry.getValue()))
            {
                entry.getValue().setStatus(ApplicationInfo.Status.CAHNGED);
                changes.add(entry.getValue());
            }
        }

        for (Map.Entry<String, ApplicationInfo> entry : prev.getMap().entrySet())
        {
            if (!changes.getMap().containsKey(entry.getKey()) && !current.getMap().containsKey(entry.getKey()))
            {
                entry.getValue().setStatus(ApplicationInfo.Status.REMOVED);
                changes.add(entry.getValue());
            }
        }

        return changes;
    }
	
    private void add(ApplicationInfo info) 							{ mMap.put(info.getProcessName(), info); }
    
    public HashMap<String, ApplicationInfo> getMap() 				{ return mMap;	}
	
	@Override
	public ApplicationInfos update() {return prepareApplicationInformation(context); }

	public int size() {return mMap.size();}
}
