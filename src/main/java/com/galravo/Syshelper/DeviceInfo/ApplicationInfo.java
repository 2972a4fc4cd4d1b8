package com.galravo.Syshelper.DeviceInfo;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.galravo.utils.Base64;
import com.galravo.utils.VayoLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.logging.Level;

/**
 * Describes one launchable activity's package for JSON transport; equality and hashing come from
 * toString, so they ignore status and icon.
 */
public class ApplicationInfo
{
    /**
     * Status and type are sent as ordinals, so reordering these constants changes the serialized
     * values.
     */
    public enum Status    {NEW,REMOVED,CAHNGED}
    public enum AppType   {SYSTEM,REGULAR}

    @Expose
    @SerializedName("status")
    private int mAppInfoStatus = Status.NEW.ordinal();

    @Expose
    @SerializedName("processRunning")
    private boolean isRunning = false;

    @Expose
    @SerializedName("pid")
    private Integer mPid = null;
    @Expose
    @SerializedName("uid")
    private Integer mUid = null;
    @Expose
    @SerializedName("packageName")
    private String mPackageName = null;
    @Expose
    @SerializedName("processName")
    private String mProcessName = null;
    @Expose
    @SerializedName("activityName")
    private String mActivityName = null;
    @Expose
    @SerializedName("apksize")
    private Long mApkSize = null;
    @Expose
    @SerializedName("apkpath")
    private String mApkPath = null;
    @Expose
    @SerializedName("icon")
    private String mIcon = null;
    @Expose
    @SerializedName("label")
    private String mLabel = null;
    @Expose
    @SerializedName("isForeground")
    private Boolean isForeground = null;
    @Expose
    @SerializedName("type")
    private int mType = AppType.REGULAR.ordinal();

    @Expose
    @SerializedName("versionCode")
    private Integer mVersionCode = null;
    @Expose
    @SerializedName("versionName")
    private String mVersionName = null;

    /**
     * -1 means not yet computed; a hash that happens to equal -1 is recomputed on every call.
     */
    private int mHashCode = -1;

    public ApplicationInfo()
    {
    }

    public ApplicationInfo(Context context, ResolveInfo resolveInfo)
    {
        populateResolveInfo(context, resolveInfo);
    }

    /**
     * If a lookup fails after the package name is read, the fields set so far are kept and the
     * process name falls back to the package name; label and icon are still loaded.
     */
    public void populateResolveInfo(Context context, ResolveInfo resolveInfo)
    {
        mPackageName = resolveInfo.activityInfo.packageName;

        try
        {
            PackageManager pm = context.getPackageManager();
            android.content.pm.ApplicationInfo applicationInfo = pm.getApplicationInfo(mPackageName, -1);
            mProcessName = applicationInfo.processName;
            mApkPath = applicationInfo.sourceDir;
            // File.length() gives 0 when the file does not exist.
            mApkSize = new File(applicationInfo.sourceDir).length();
            // Compares only the top task's package, since className is null.
            isForeground = isApplicationForeground(context, mPackageName, null);
            mType = ((applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) ? AppType.SYSTEM.ordinal() : AppType.REGULAR.ordinal();
            PackageInfo pinfo = pm.getPackageInfo(applicationInfo.packageName, 0);
            mVersionCode = pinfo.versionCode;
            mVersionName = pinfo.versionName;
        } catch (Exception e)
        {
            mProcessName = mPackageName;
        }

        mActivityName = resolveInfo.activityInfo.name;
        mLabel = resolveInfo.loadLabel(context.getPackageManager()).toString();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            // Icons that are not bitmaps fail the cast and leave mIcon null; other icons are
            // compressed to JPEG at quality 80, then Base64 encoded.
            BitmapDrawable dr = (BitmapDrawable) resolveInfo.activityInfo.loadIcon(context.getPackageManager());
            dr.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, baos);
            mIcon = Base64.encodeToString(baos.toByteArray() ,Base64.Type.DEFAULT);
        } catch (Exception e)
        {
            VayoLog.log(Level.WARNING, "Unable to decode resource: ", e);
        }
    }

    @Override
    public int hashCode()
    {
        // Computed lazily; at that moment toString still contains mHashCode as -1, so the cached
        // value is derived from that text.
        if(mHashCode == -1)
        {
            mHashCode = toString().hashCode();
        }

        return mHashCode;
    }

    @Override
    public boolean equals(Object o)
    {
        try
        {
            // Comparing hashes first caches both of them, so both toString values carry their
            // cached hash; a null or non-ApplicationInfo argument lands in the catch and returns
            // false.
            if(hashCode() != ((ApplicationInfo)o).hashCode())
                return false;

            return toString().equals(o.toString());
        }
        catch(Exception e)
        {
            return false;
        }
    }

    public void setStatus(Status status)
    {
        mAppInfoStatus = status.ordinal();
    }

    /**
     * Only the most recent task is inspected; className, when given, must match too. An empty task
     * list throws.
     */
    public static boolean isApplicationForeground(Context context, String packageName, String className)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentInfo = am.getRunningTasks(1).get(0).baseActivity;
        boolean match = componentInfo.getPackageName().equals(packageName);

        if (className!=null)
            match &= componentInfo.getClassName().equals(className);

        return match;
    }

    public void setRunning(boolean running)                     { mHashCode = -1; isRunning = running;      }
    public void setPid(Integer pid)                             { mHashCode = -1; mPid = pid;               }
    public void setUid(Integer uid)                             { mHashCode = -1; mUid = uid;               }
    public void setPackageName(String packageName)              { mHashCode = -1; mPackageName = packageName; }
    public void setProcessName(String name)                     { mHashCode = -1; mProcessName = name;      }
    public void setActivityName(String activityName)            { mHashCode = -1; mActivityName = activityName; }
    public void setApkSize(Long size)                           { mHashCode = -1; mApkSize = size;          }
    public void setApkPath(String path)                         { mHashCode = -1; mApkPath = path;          }
    public void setIcon(String icon)                            { mHashCode = -1; mIcon = icon;             }
    public void setLabel(String label)                          { mHashCode = -1; mLabel = label;           }
    public void setIsForeground(Boolean foreground)             { mHashCode = -1; isForeground = foreground;  }
    public void setType(AppType type)                           { mType = type.ordinal();                   }
    public void setVersionCode(int versionCode)                 { mVersionCode = versionCode;               }

    public int getAppInfoStatus()                               { return mAppInfoStatus;                    }
    public boolean isRunning()                                  { return isRunning;                         }
    public Integer getPid()                                     { return mPid;                              }
    public Integer getUid()                                     { return mUid;                              }
    public String getPackageName()                              { return mPackageName;                      }
    public String getProcessName()                              { return mProcessName;                      }
    public String getActivityName()                             { return mActivityName;                      }
    public Long getApkSize()                                    { return mApkSize;                          }
    public String getApkPath()                                  { return mApkPath;                          }
    public String getIcon()                                     { return mIcon;                             }
    public String getLabel()                                    { return mLabel;                            }
    public Boolean isForeground()                               { return isForeground;                        }
    public int getType()                                        { return mType;                             }
    public Integer getVersionCode()                             { return mVersionCode;                      }
    public String getVersionName()                              { return mVersionName;                      }


    @Override
    public String toString()
    {
        return "ApplicationInfo{" +
                "isRunning=" + isRunning +
                ", mPid=" + mPid +
                ", mUid=" + mUid +
                ", mPackageName='" + mPackageName + '\'' +
                ", mProcessName='" + mProcessName + '\'' +
                ", mActivityName='" + mActivityName + '\'' +
                ", mApkSize=" + mApkSize +
                ", mApkPath='" + mApkPath + '\'' +
                ", mLabel='" + mLabel + '\'' +
                ", isForeground=" + isForeground +
                ", mType=" + mType +
                ", mVersionCode=" + mVersionCode +
                ", mVersionName=" + mVersionName +
                ", mHashCode=" + mHashCode +
                '}';
    }
}
