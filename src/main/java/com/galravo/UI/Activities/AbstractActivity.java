/*
 * Provides a portrait-locked base activity that subclasses extend with a concrete application
 * type. onStart and onStop report to the tracker. The dialog helpers go through the platform's
 * managed-dialog mechanism: showCustomDialog calls showDialog, which builds a dialog through
 * onCreateDialog the first time an id is shown and reuses it until removeCustomDialog discards it.
 * Failures while building, showing or removing dialogs are logged rather than thrown. The class
 * also offers a foreground check against the top running task and a way to switch the JVM default
 * locale.
 */
package com.galravo.UI.Activities;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.galravo.CommonApp;
import com.galravo.Data.Language;
import com.galravo.R;
import com.galravo.Syshelper.GoogleAnalytics.TrackerFactory;
import com.galravo.utils.VayoLog;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

public abstract class AbstractActivity<App extends CommonApp> extends FragmentActivity implements IActivity<App> {

    /**
     * The same value is returned by getLogModuleTag and passed to VayoLog by this class and by
     * DecoratorActivity.
     */
    public final String LOG_MODULE_TAG = "ACTIVITY";

	/**
	 * Dialog ids for showCustomDialog. This class builds only ids 0, 8 and 99; the others fall
	 * through to super.onCreateDialog unless a subclass handles them.
	 */
	public final int DIALOG_TEST_DIALOG = 99;

	//Base Dialogs
	public final int DIALOG_PLEASE_WAIT = 0;
	public final int DIALOG_AIRPLANE_MODE = 1;
	public final int DIALOG_OPERATOR_RESTRICTED = 2;
	public final int DIALOG_IN_ROAMING = 3;
	public final int DIALOG_MOBILE_DATA_DISABLED = 4;
	public final int DIALOG_ABOUT = 5;
	public final int DIALOG_EULA_NOT_APPROVED = 6;
	public final int DIALOG_AUTHENTICATION_FAILURE = 7;
	public final int DIALOG_UNKNOWN_ERROR = 8;
	public final int DIALOG_MOBILE_NOT_REGISTERED = 9;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Applies to every subclass, since each one reaches this through super.onCreate.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with activityStop in onStop, so the tracker sees each visible period of this
        // activity.
        TrackerFactory.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerFactory.getInstance(this).activityStop(this);
    }

    @Override
	protected Dialog onCreateDialog(final int id) {
        try {
            // Ids with no case here leave the switch and reach the super call below. So do ids
            // whose builder threw, after the error is logged.
            switch(id) {

                case DIALOG_PLEASE_WAIT:
                    // Not cancelable, so the user cannot dismiss it with Back; the caller must
                    // close it with removeCustomDialog.
                    return new CustomDialog.Builder(id)
                            .setDialogType(CustomDialog.DialogType.PROGRESS_INDETERMINATE)
                            .setCancelable(false)
                            .setBodyTextViewData(R.string.please_wait)
                            .build(this);

                case DIALOG_UNKNOWN_ERROR:
                    return new CustomDialog.Builder(id)
                            .setDialogType(CustomDialog.DialogType.NDEF)
                            .setTitleTextViewData(R.string.DIALOG_TITLE_CRITICAL_ERROR)
                            .setBodyTextViewData(R.string.DIALOG_MESSAGE_UNKNOWN_ERROR)
                            .build(this);

                case DIALOG_TEST_DIALOG:
                    return new CustomDialog.Builder(id)
                            .setTitleTextViewData(R.string.DIALOG_TITLE_WARNING)
                            .setBodyTextViewData("Test")
                            .setPositiveButtonData(R.string.OK)
                            .setNegativeButtonData(R.string.Cancel)
                            .setNeutralButtonData(R.string.Back)
                            .setTbSaveChangesData("Check box")
                            .setChbCheckListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                }
                            })
                            .build(this);

            }
        }catch (Exception e){
            VayoLog.log(Level.SEVERE,"Unknown critical error", e, LOG_MODULE_TAG);
        }
		// For ids this class does not build, this defers to a subclass override or to the platform
		// default.
		return super.onCreateDialog(id);
	}

    @SuppressWarnings("unchecked")
    public App getMyApplication(){
        // The cast is unchecked. Because of generic erasure, a mismatched App type shows up as a
        // ClassCastException where the caller uses the result, not here.
        return (App)CommonApp.getInstance();
    }

	@Override
    public void updateLanguageConfiguration(final Language language) {
		// The locale is built from the language name alone. Only the JVM default changes; the
		// activity's resource configuration is left as it is.
		Locale loc  = new Locale(language.getName());
		Locale.setDefault(loc);
	}

	private void customizeView() {
		// Advances the parser to the first MenuView element of menu_view and leaves it positioned
		// there, so the factory below reuses that element's attributes for every matching view.
		final XmlResourceParser parser = getResources().getLayout(R.layout.menu_view);          

		try {  
			while (parser.getEventType()!=XmlResourceParser.END_DOCUMENT){
				if ("MenuView".equals(parser.getName())){
					break;
				}
				parser.next();
			}                        
		} catch (Exception e) { 
            VayoLog.log(Level.SEVERE,"Unable to customize menu", e, LOG_MODULE_TAG);
            return;
		} 

		// The factory returns null for all other names, which lets the inflater create those views
		// the normal way.
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, final Context context, final AttributeSet attrs) {
				// getAttributeCount returns -1 when the parser is not on a start tag. If the scan
				// reached END_DOCUMENT without finding a MenuView, no view is replaced.
				if (parser.getAttributeCount()!=-1){
					View v=null;
					if ("com.android.internal.view.menu.IconMenuItemView".equals(name)||
							"com.android.internal.view.menu.ListMenuItemView".equals(name)||
							"com.android.internal.view.menu.IconMenuView".equals(name)||
							"com.android.internal.view.menu.ExpandedMenuView".equals(name)||
							"com.android.internal.app.AlertController$RecycleListView".equals(name))
					{
						try {
							// The null prefix works because the listed names are fully qualified.
							// The attributes come from the MenuView element rather than from the
							// attrs passed in.
							v = LayoutInflater.from(context).createView(name, null, parser);
						} catch (ClassNotFoundException e) {
                            VayoLog.log(Level.SEVERE,"Unable to customize menu", e, LOG_MODULE_TAG);
						}
					}
					return v;
				}
				return null;
			}
		});
	}

	public boolean isApplicationInBackground() {
		// Starts as true and becomes false only when the top activity of the most recent task
		// belongs to this package. get(0) expects at least one task to be returned.
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
		if (taskList.get(0).topActivity.getPackageName().equals(this.getPackageName())) {
			isInBackground = false;
		}
		return isInBackground;
	}

	public void exit() {
		this.finish();
	}

    @Override
    public void showCustomDialog(final int dialogId) {
        try {
            // showDialog calls onCreateDialog only the first time an id is shown; after that it
            // shows the cached dialog.
            this.showDialog(dialogId);
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "unable to show dialog: " + dialogId, e);
        }
    }

    @Override
    public void removeCustomDialog(final int dialogId) {
        try {
            // Dropping the cached instance means the next showCustomDialog for this id builds the
            // dialog again through onCreateDialog.
            this.removeDialog(dialogId);
        } catch (Exception e) {
            VayoLog.log(Level.WARNING, "unable to remove dialog: " + dialogId, e);
        }
    }

    @Override
    public String getLogModuleTag() {
        return LOG_MODULE_TAG;
    }

}
