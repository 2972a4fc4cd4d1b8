/*
 * Wraps every subclass screen in a common frame. setContentView loads decorator_layout, which
 * holds a header (title text, three buttons, two delimiters) and a footer (three buttons), then
 * inflates the requested layout into its body frame. The header and footer views are protected
 * fields, filled only once setContentView has run, so subclasses configure them after that call.
 * onCreate removes the window title before the base class runs. restart relaunches the current
 * intent without transition animation.
 */
package com.galravo.UI.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.CommonApp;
import com.galravo.R;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public abstract class DecoratorActivity<App extends CommonApp> extends AbstractActivity<App>{

	protected View mHeader;
	protected TextView mHeaderText;
	
	protected Button mHeaderButton0;
	protected Button mHeaderButton1;
	protected Button mHeaderButton2;
	
	protected ImageView mDelimiter1;
	protected ImageView mDelimiter2;

	protected View mFooter;
	protected Button mFooterLeftButton;
	protected Button mFooterMiddleButton;
	protected Button mFooterRightButton;
	
	protected FrameLayout mFrameLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{			
			// requestFeature must be called before any content is added, so it runs ahead of
			// super.onCreate and ahead of the subclass's own setContentView call.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);			
		} catch (Exception e) {
			VayoLog.log(Level.SEVERE,"onCreate",e, LOG_MODULE_TAG);
			// Rethrowing after logging keeps a failed creation fatal, rather than leaving a
			// half-built activity.
			throw e;
		}		
	}
	
	/**
	 * Sets the activity header text.
	 * @param text The text to set as header.
	 */
	public void setHeaderText(CharSequence text) {
		// mHeaderText stays null until setContentView has run, so calls made earlier are ignored.
		// Once the text is set, the view is also made visible.
		if (mHeaderText!=null) {
			mHeaderText.setText(text);
			mHeaderText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the activity header text.
	 * @param resId The string resource identifier to be set as header.
	 */
	public void setHeaderText(int resId) {
		setHeaderText(getResources().getText(resId));
	}

	@Override
	public void setContentView(int layoutResID) {
		try{
			// layoutResID is not set as the content directly: the decorator layout becomes the
			// content, and layoutResID is inflated into its body further down.
			super.setContentView(R.layout.decorator_layout);
			mHeader = findViewById(R.id.layout_header);
			mHeaderText = (TextView)findViewById(R.id.txt_header);
			
			mHeaderButton0 = (Button)findViewById(R.id.btn_header0);
			mHeaderButton0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Header buttons 0 and 2 both close the activity.
					DecoratorActivity.this.finish();
				}
			});
			mHeaderButton1 = (Button)findViewById(R.id.btn_header1);
			mHeaderButton1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mDelimiter1 = (ImageView)findViewById(R.id.ico_delimiter1);
			mHeaderButton2 = (Button)findViewById(R.id.btn_header2);
			mHeaderButton2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DecoratorActivity.this.finish();
				}
			});
			mDelimiter2 = (ImageView)findViewById(R.id.ico_delimiter2);
			
			mFooter = findViewById(R.id.layout_footer);
			// No listeners are attached to the footer buttons here, so subclasses must wire them
			// through these fields.
			mFooterLeftButton = (Button)findViewById(R.id.btn_left);
			mFooterRightButton = (Button)findViewById(R.id.btn_right);
            mFooterMiddleButton = (Button)findViewById(R.id.btn_middle);
			
			mFrameLayout = (FrameLayout)findViewById(R.id.layout_body);
            // Inflating with mFrameLayout as the root attaches the subclass layout as its child,
            // so its layout params are resolved against the frame.
            LayoutInflater.from(this).inflate(layoutResID, mFrameLayout);
		}catch (Exception e) {
			VayoLog.log(Level.SEVERE,"Unable to set content view",e, LOG_MODULE_TAG);
			throw e;
		}	 
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	protected void restart(){
	       // Reusing the same intent keeps its extras for the new instance. The NO_ANIMATION flag
	       // and the overridePendingTransition(0, 0) calls on both sides of finish suppress the
	       // exit and enter animations.
	       final Intent intent = getIntent();
	       overridePendingTransition(0, 0);
	       intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	       finish();
	       overridePendingTransition(0, 0);
	       startActivity(intent);
	}
}
