/*
 * A configurable modal dialog with an icon, a title, a scrolling body text, an optional checkbox
 * row, up to three buttons, a progress bar with counters and a slot for an extra view. Settings
 * are collected in a fluent Builder, and the dialog keeps that Builder as its only store of
 * settings: every dialog setter writes into it first and touches views only if they already exist.
 * Views exist only after onCreate inflates the layout and initializeDialog replays the stored
 * values onto them. Setters called before that just record values. Button clicks go to one
 * DialogInterface.OnClickListener, or dismiss the dialog when no listener is set.
 */
package com.galravo.UI.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galravo.R;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.util.logging.Level;

public class CustomDialog extends Dialog implements DialogInterface, View.OnClickListener {
	private static final String LOG_MODULE_TAG = "CUSTOM_DIALOG";
	/**
	 * Filled by setProgressCounters with current progress and then max, e.g. 3 and 8 give "3/8".
	 */
	private static final String DEFAULT_PROGRESS_ITEM_COUNT_FORMAT = "%d/%d";
	/**
	 * Filled with a single rounded percentage; "%%" prints a literal percent sign.
	 */
	private static final String DEFAULT_PROGRESS_PERCENT_FORMAT = "%d%%";

	/**
	 * A static flag shared by all instances. initializeDialog reads it only once, so changing it
	 * affects only dialogs created afterwards, not ones already on screen.
	 */
	private static boolean invertButtonsForRTL = true;
	
	public static boolean isInvertButtonsForRTL() {
		return invertButtonsForRTL;
	}

	public static void setInvertButtonsForRTL(boolean invertButtonsForRTL) {
		CustomDialog.invertButtonsForRTL = invertButtonsForRTL;
	}

	/**
	 * Most text and icon properties have two fields: a resource ID, where -1 (or 0 for the body)
	 * means unset, and a literal value. Each getter that takes a Context returns the resource when
	 * the ID is positive and the context is non-null, and otherwise returns the literal.
	 */
	public static class Builder {
		private int dialogID = -1; 
		private int iconResourceID = -1;
		private Drawable iconData = null; 
		private int titleResourceID = -1; 
		private CharSequence titleTextViewData = null; 
		private CompoundButton.OnCheckedChangeListener chbCheckListener = null;
		/**
		 * This is tri-state. null hides the checkbox row, while TRUE or FALSE shows the row with
		 * that check state.
		 */
		private Boolean chbSaveChangesData = null;
		private int tbSaveChangesResourceID = -1; 
		private CharSequence tbSaveChangesData = null; 
		private int bodyTextResourceID;
		/**
		 * Starts as "" rather than null, so calcAndSetScrollingBodyText can size its width array
		 * and run its search even when no body was set.
		 */
		private CharSequence bodyTextViewData = ""; 
		private int positiveButtonResourceID = -1; 
		private CharSequence positiveButtonData = null; 
		private int neutralButtonResourceID = -1; 
		private CharSequence neutralButtonData = null; 
		private int negativeButtonResourceID = -1; 
		private CharSequence negativeButtonData = null; 
		private boolean indeterminateProgressType = true;
		private DialogInterface.OnClickListener clickListener;
		private DialogInterface.OnCancelListener cancelListener;
		private DialogType dialogType = DialogType.NDEF;
		private boolean isCancelable = true;
		private View additionalView = null;
		/**
		 * Both format strings are consulted only when the counters are refreshed, so changing them
		 * takes effect on the next setProgress, incrementProgressBy or setMax call.
		 */
		private String progressItemCountFormat = DEFAULT_PROGRESS_ITEM_COUNT_FORMAT;
		private String progressPercentCountFormat = DEFAULT_PROGRESS_PERCENT_FORMAT;

		/**
		 * When set, setContentView inflates the dialog layout through this inflater instead of the
		 * window's own.
		 */
		private LayoutInflater customLayoutInflater = null;

		public Builder () {}
		public Builder (int dialogId) { setDialogID(dialogId); }

		/**
		 * The dialog holds this builder by reference and writes later changes back into it. A
		 * builder reused for a second dialog therefore carries the first dialog's titles, buttons
		 * and listeners.
		 */
		public CustomDialog build(Context context) { return new CustomDialog(context, this);}

		public int getDialogID () {
			return dialogID;
		}

		public Builder setDialogID (int dialogID) {
			this.dialogID = dialogID;
			return this;
		}

		/**
		 * A positive resource ID wins over a drawable set with the other overload. With a null
		 * context, the drawable field is returned even if an ID was set.
		 */
		public Drawable getIconData (Context context) {
			if (context != null && iconResourceID > 0)
            	return context.getResources().getDrawable(iconResourceID);
            else
            	return iconData;
		}

		public Builder setIconData(int iconResourceID) {
			this.iconResourceID = iconResourceID;
			return this;
		}

		public Builder setIconData(Drawable iconData) {
			this.iconData = iconData;
			return this;
		}

		public CharSequence getTitleTextViewData(Context context) {
            if (context != null && titleResourceID > 0)
            	return context.getString(titleResourceID);
            else
            	return titleTextViewData;
		}

		public Builder setTitleTextViewData(int titleResourceID) {
			this.titleResourceID = titleResourceID;
			return this;
		}

		public Builder setTitleTextViewData(CharSequence titleTextViewData) {
            this.titleTextViewData = titleTextViewData;
			return this;
		}

		public CompoundButton.OnCheckedChangeListener getChbCheckListener() {
			return chbCheckListener;
		}

		public Builder setChbCheckListener(CompoundButton.OnCheckedChangeListener chbCheckListener) {
			this.chbCheckListener = chbCheckListener;
			return this;
		}

		public CharSequence getBodyTextViewData(Context context) {
            if (context != null && bodyTextResourceID > 0)
            	return context.getString(bodyTextResourceID);
            else
            	return bodyTextViewData;
		}

		public Builder setBodyTextViewData(int bodyTextResourceID) {
			this.bodyTextResourceID = bodyTextResourceID;
			return this;
		}

		public Builder setBodyTextViewData(CharSequence bodyTextViewData) {
            this.bodyTextViewData = bodyTextViewData;
			return this;
		}

		public Boolean getChbSaveChangesData() {
			return chbSaveChangesData;
		}

		public Builder setChbSaveChangesData(Boolean chbSaveChangesData) {
			this.chbSaveChangesData = chbSaveChangesData;
			return this;
		}

		public CharSequence getTbSaveChangesData(Context context) {
            if (context != null && tbSaveChangesResourceID > 0)
            	return context.getString(tbSaveChangesResourceID);
            else
            	return tbSaveChangesData;
		}

		public Builder setTbSaveChangesData(int tbSaveChangesResourceID) {
			this.tbSaveChangesResourceID = tbSaveChangesResourceID;
			return this;
		}

		public Builder setTbSaveChangesData(CharSequence tbSaveChangesData) {
            this.tbSaveChangesData = tbSaveChangesData;
			return this;
		}

		public CharSequence getPositiveButtonData(Context context) {
            if (context != null && positiveButtonResourceID > 0)
            	return context.getString(positiveButtonResourceID);
            else
            	return positiveButtonData;
		}

		public Builder setPositiveButtonData(int positiveButtonResourceID) {
			this.positiveButtonResourceID = positiveButtonResourceID;
			return this;
		}

		public Builder setPositiveButtonData(CharSequence positiveButtonData) {
            this.positiveButtonData = positiveButtonData;
			return this;
		}

		public CharSequence getNeutralButtonData(Context context) {
            if (context != null && neutralButtonResourceID > 0)
            	return context.getString(neutralButtonResourceID);
            else
            	return neutralButtonData;
		}

		public Builder setNeutralButtonData(int neutralButtonResourceID) {
			this.neutralButtonResourceID = neutralButtonResourceID;
			return this;
		}

		public Builder setNeutralButtonData(CharSequence neutralButtonData) {
            this.neutralButtonData = neutralButtonData;
			return this;
		}

		public CharSequence getNegativeButtonData(Context context) {
            if (context != null && negativeButtonResourceID > 0)
            	return context.getString(negativeButtonResourceID);
            else
            	return negativeButtonData;
		}

		public Builder setNegativeButtonData(int negativeButtonResourceID) {
			this.negativeButtonResourceID = negativeButtonResourceID;
			return this;
		}

		public Builder setNegativeButtonData(CharSequence negativeButtonData) {
            this.negativeButtonData = negativeButtonData;
			return this;
		}

		public boolean isIndeterminateProgressType() {
			return indeterminateProgressType;
		}

		public Builder setIndeterminateProgressType(boolean indeterminateProgressType) {
			this.indeterminateProgressType = indeterminateProgressType;
			return this;
		}

		public DialogInterface.OnClickListener getClickListener() {
			return clickListener;
		}

		public Builder setClickListener (DialogInterface.OnClickListener clickListener) {
			this.clickListener = clickListener;
			return this;
		}

		public DialogInterface.OnCancelListener getCancelListener () {
			return cancelListener;
		}

		public Builder setCancelListener (DialogInterface.OnCancelListener cancelListener) {
			this.cancelListener = cancelListener;
			return this;
		}
		
		public Builder setCancelable (boolean cancelable) {
			this.isCancelable = cancelable;
			return this;
		}
		public boolean isCancelable () { return isCancelable; }

        public Builder setAdditionalView (View view) {
            this.additionalView = view;
            return this;
        }

		public View getAdditionalView () {
			return additionalView;
		}

		public DialogType getDialogType() {
			return dialogType;
		}

		public Builder setDialogType(DialogType dialogType) {
			this.dialogType = dialogType;
			return this;
		}

		public Builder setProgressItemCountFormat (String progressItemCountFormat) {
			this.progressItemCountFormat = progressItemCountFormat;
			return this;
		}

		public Builder setProgressPercentCountFormat (String progressPercentCountFormat) {
			this.progressPercentCountFormat = progressPercentCountFormat;
			return this;
		}

		public Builder setLayoutInflater (LayoutInflater inflater) {
			customLayoutInflater = inflater;
			return this;
		}
	}

	/**
	 * NDEF is the builder default and gets no defaults in setDialogType. The two PROGRESS types
	 * only reveal progress widgets and supply no button text.
	 */
	public enum DialogType { 
		NDEF, 
		CRITICAL, 
		WARNING, 
		INFO, 
		CONFIRM_CRITICAL, 
		CONFIRM, 
		PROGRESS_DETERMINATE, 
		PROGRESS_INDETERMINATE }
	
	private ImageView icon;
	private TextView titleTextView;
	private View chbLayout;
	private CheckBox chbSaveChanges;
	private TextView tbSaveChanges;
	private TextView bodyTextView;
	private ScrollView bodyTextScroller;
	private Button positiveButton;
	private Button neutralButton;
	private Button negativeButton;
	private ProgressBar dialogProgressBar;
	private TextView dialogProgressItemCounter;
	private TextView dialogProgressPercentCounter;
	private FrameLayout additionalLayout;
	private View buttonContainer;
	private ImageView dialogSeparator;

	/**
	 * Never null after construction; the private constructor substitutes an empty Builder when
	 * given none.
	 */
	private Builder mBuilder = null; 

	/**
	 * Share of the screen width taken as one line of body text before the text view's horizontal
	 * padding is subtracted.
	 */
	private final float BODY_TEXT_WIDTH_RATIO = 0.83F;
	/**
	 * Share of the screen height above which the body stops growing and becomes scrollable.
	 */
	private final float BODY_TEXT_HEIGHT_RATIO = 0.62F;
	/**
	 * Multiplier applied to the estimated line count to allow for line spacing.
	 */
	private final float LINE_SPACING_RATIO	= 1.5F;
	
	private Context parentContext;
	private final DisplayMetrics displayMetrics;
	
	private CustomDialog (Context context, Builder builder) {
		super(context, R.style.DialogStyleBody);
		parentContext = context;

		displayMetrics = context.getResources().getDisplayMetrics();

		// Taking the caller's builder directly, without copying it, is what lets the dialog's
		// setters and the builder's getters see the same values.
		mBuilder  = (builder == null ? new Builder() : builder);
	}

	public CustomDialog (Context context) { this(context, null); }
	
	/**
	 * These convenience constructors write builder fields directly, because the builder is the
	 * only place initializeDialog reads from once onCreate runs.
	 */
	public CustomDialog (Context context, DialogType dialogType, DialogInterface.OnClickListener clickListener) {
		this(context);
		mBuilder.dialogType = dialogType;
		mBuilder.clickListener = clickListener;
	}
	
	public CustomDialog (Context context, DialogType dialogType, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		this(context, dialogType, clickListener);
		mBuilder.cancelListener = cancelListener;
	}
	
	/**
	 * Estimates how tall the wrapped body text will be and caps the scroller at a share of the
	 * screen. Example: width 1080 px with 40 px of padding gives 0.83*1080-40 = 856.4 px per line.
	 * A body 2000 px wide containing one "\n\n" gives floor(2000/856.4)=2 plus newLines 2. That is
	 * 4*1.5 = 6, then 6+1 = 7 lines, and at text size 40 about 280 px plus padding. The cap on a
	 * 1920 px screen is 0.62*1920 = 1190.4, less 45*density if the checkbox row is visible. Since
	 * 280 px is under the cap, the scroller gets MATCH_PARENT and no scrollbar.
	 */
	private void calcAndSetScrollingBodyText () {

		boolean scrollBarEnabled = false;

		try {
			DisplayMetrics metrics = parentContext.getResources().getDisplayMetrics();
			float dialogBodyTextLineSpace = BODY_TEXT_WIDTH_RATIO * metrics.widthPixels;
			dialogBodyTextLineSpace -= (bodyTextView.getPaddingRight() + bodyTextView.getPaddingLeft());
			float dialogBodyHeighValue = BODY_TEXT_HEIGHT_RATIO * metrics.heightPixels;
			// On screens with density below 1 the cap shrinks further by that factor; at density 1
			// or above it is left unchanged.
			dialogBodyHeighValue *= (metrics.density < 1F ? metrics.density : 1F);
			// Reserves room for the checkbox row, so this must run after the row's visibility has
			// been settled.
			dialogBodyHeighValue -= (chbLayout.getVisibility() == View.VISIBLE ? 45 * metrics.density : 0);

			Paint paint = new Paint();
			paint.setTextSize(bodyTextView.getTextSize());
			paint.setTypeface(bodyTextView.getTypeface());
			// One width per character. Summing them gives the whole text as a single unwrapped
			// line, which is then divided into screen-wide lines.
			float[] pWidths = new float[mBuilder.bodyTextViewData.length()];
			paint.getTextWidths(mBuilder.bodyTextViewData.toString(), pWidths);

			int newLines = 1;

			// The cast requires the body to be a String. Any other CharSequence throws here, the
			// catch below logs it, and the scroller keeps its layout from the XML.
			String bodyText = (String) mBuilder.bodyTextViewData;
			int index = 0;
			while (true) {

				// Each "\n\n" adds one line on top of the base line. index advances by one, so a run
				// of three newlines counts twice.
				if ((index = bodyText.indexOf("\n\n", index)) == -1)
					break;

				newLines++;
				index++;
			}

			float totalWidth = 0;
			for (float num: pWidths)
				totalWidth += num;

			// Rounds the line count down to a whole number after scaling, adds one spare line, and
			// converts lines to pixels using the text size, then adds vertical padding.
			float scrollHeight = ((int) ((Math.floor(totalWidth / dialogBodyTextLineSpace) + newLines) * LINE_SPACING_RATIO) + 1) * paint.getTextSize()
					+ bodyTextView.getPaddingTop() + bodyTextView.getPaddingBottom();
			// Text that fits lets the scroller match its parent. Longer text pins it to the
			// floored cap so it scrolls inside that height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					scrollHeight < dialogBodyHeighValue ? LinearLayout.LayoutParams.MATCH_PARENT : (int) Math.floor(dialogBodyHeighValue));
			bodyTextScroller.setLayoutParams(params);
			View scroller = bodyTextScroller.findViewById(R.id.dialog_body_scroller);

			// The scrollbar is shown only when the estimate exceeds the cap, matching the
			// fixed-height branch above.
			scrollBarEnabled = (scrollHeight > dialogBodyHeighValue ? true : false);
			scroller.setVerticalScrollBarEnabled(scrollBarEnabled);
		}
		catch (Exception e) {
			VayoLog.log(Level.SEVERE, this.getClass(), "calcAndSetScrollingBodyText", "Unable to calc and set BackupDialog size", LOG_MODULE_TAG);
		}
	}
	
	/**
	 * The order of these steps matters. The separator is looked up before setIcon and setTitle,
	 * which change its visibility, and the checkbox row is configured before the size calculation
	 * reads it. The progress bar and button container are found before setDialogType and
	 * setButtonText use them. Because the setters run with views present, each resolved resource
	 * string is written back into the builder's literal fields.
	 */
	private void initializeDialog() {
		dialogSeparator	= (ImageView) findViewById(R.id.dialog_separator);
		
		icon = (ImageView) findViewById(R.id.dialog_title_image);
		setIcon(mBuilder.getIconData(parentContext));
		
		titleTextView = (TextView) findViewById(R.id.dialog_title_text);
		setTitle(mBuilder.getTitleTextViewData(parentContext));

		bodyTextScroller = (ScrollView) findViewById(R.id.dialog_body_scroller);
		bodyTextView = (TextView) findViewById(R.id.dialog_body_text);
		setMessage(mBuilder.getBodyTextViewData(parentContext));

		chbLayout = findViewById(R.id.checkbox_layout);
		chbSaveChanges = (CheckBox) findViewById(R.id.chb_save_changes);
		// The checkbox row's visibility is set by each of these three calls in turn, so the last
		// one wins. In practice the row is shown only when a checkbox message was given.
		setChecked(mBuilder.chbSaveChangesData);
		setCheckBoxCheckListener(mBuilder.getChbCheckListener());
		tbSaveChanges = (TextView) findViewById(R.id.tb_save_changes);
		setCheckBoxMessage(mBuilder.getTbSaveChangesData(parentContext));
		
		// Calculate the size of the scroller view according to actual body text size.
		calcAndSetScrollingBodyText();

		// Setup the progress bar
		dialogProgressBar = mBuilder.dialogType == DialogType.PROGRESS_INDETERMINATE 
				? (ProgressBar) findViewById(R.id.dialog_progressBar_indeterminate) 
				: (ProgressBar) findViewById(R.id.dialog_progressBar_determinate);
		dialogProgressItemCounter = (TextView) findViewById(R.id.dialog_progress_item_counter);
		dialogProgressPercentCounter = (TextView) findViewById(R.id.dialog_progress_percent_counter);

		additionalLayout = (FrameLayout) findViewById(R.id.dialog_additionalLayout);
		setAdditionalView(mBuilder.getAdditionalView());
		
		// Edit buttons.
		buttonContainer = findViewById(R.id.dialog_button_container);
		// Exchange the positions of the '+' and '-' for users working in right to left languages 
		if (isInvertButtonsForRTL() && Utils.isLanguageRTL(parentContext)) {
			positiveButton = (Button) findViewById(R.id.dialog_rightButton);
			negativeButton = (Button) findViewById(R.id.dialog_leftButton);
		}
		else {
			positiveButton = (Button) findViewById(R.id.dialog_leftButton);
			negativeButton = (Button) findViewById(R.id.dialog_rightButton);
		}
		neutralButton = (Button) findViewById(R.id.dialog_middleButton);
			
		// Assign a click listener to the buttons
		positiveButton.setOnClickListener(this);
		// Registering the dialog as each button's click listener funnels every click into onClick.
		// A null text hides that button.
		setButtonText(BUTTON_POSITIVE, mBuilder.getPositiveButtonData(parentContext));

		negativeButton.setOnClickListener(this);
		setButtonText(BUTTON_NEGATIVE, mBuilder.getNegativeButtonData(parentContext));

		neutralButton.setOnClickListener(this);
		setButtonText(BUTTON_NEUTRAL, mBuilder.getNeutralButtonData(parentContext));

        // Runs after all text has been resolved, so its null checks fill in defaults only for
        // items the caller left empty.
        setDialogType(mBuilder.dialogType);
		
		setOnClickListener(mBuilder.clickListener);
		setOnCancelListener(mBuilder.cancelListener);
		setCancelable(mBuilder.isCancelable);
	}
	
	@Override
	public void setCancelable (boolean cancelable) {
		// Mirrors the value into the builder so that the value reapplied during initialization
		// matches what the dialog was last given.
		super.setCancelable(cancelable);
		mBuilder.setCancelable(cancelable);
	}

	/**
	 * Fills in default button text, icon and title only where the builder holds null. For example,
	 * CONFIRM with only a positive text set keeps that text and adds Cancel, a help icon and a
	 * confirm title.
	 */
	private void setDialogType (DialogType type) {

		// Return if type is null
		if (type == null)
			return;

		switch (type) {
			case CRITICAL:
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.OK);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_error);
				if (mBuilder.titleTextViewData == null)
					setTitle(R.string.DIALOG_TITLE_CRITICAL_ERROR);
				break;
			case INFO:
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.OK);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_info);
				if (mBuilder.titleTextViewData == null)
					setTitle(R.string.DIALOG_TITLE_INFO);
				break;
			case WARNING:
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.OK);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_alert);
				if (mBuilder.titleTextViewData == null)
					setTitle(R.string.DIALOG_TITLE_WARNING);
				break;
			case CONFIRM:
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.OK);
				if (mBuilder.negativeButtonData == null)
					setButtonText(BUTTON_NEGATIVE, R.string.Cancel);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_help);
				if (mBuilder.titleTextViewData == null)
					setTitle(R.string.DIALOG_TITLE_CONFIRM);
				break;
			case CONFIRM_CRITICAL:
				if (mBuilder.positiveButtonData == null)
					setButtonText(BUTTON_POSITIVE, R.string.Accept);
				if (mBuilder.negativeButtonData == null)
					setButtonText(BUTTON_NEGATIVE, R.string.Decline);
				if (mBuilder.iconData == null)
					setIcon(R.drawable.ico_dialog_warning);
				if (mBuilder.titleTextViewData == null)
					setTitle(R.string.DIALOG_TITLE_CONFIRM);
				break;
			case PROGRESS_DETERMINATE:
				// A resource flag can show the indeterminate bar alongside the determinate one.
				if (getContext().getResources().getBoolean(R.bool.DIALOG_PROGRESS_DETERMINATE_DOUBLED_BY_INDETERMINATE))
					findViewById(R.id.dialog_progressBar_indeterminate).setVisibility(View.VISIBLE);
				dialogProgressBar.setIndeterminate(false);
				dialogProgressBar.setVisibility(View.VISIBLE);
				dialogProgressItemCounter.setVisibility(View.VISIBLE);
				dialogProgressPercentCounter.setVisibility(View.VISIBLE);
				break;
			case PROGRESS_INDETERMINATE:
				dialogProgressBar.setIndeterminate(true);
				dialogProgressBar.setVisibility(View.VISIBLE);
				break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The dim amount comes from a fraction resource with base 1, so 50% yields 0.5. A value of
		// 0 or less leaves the window's default dimming untouched.
		float percentDim = getContext().getResources().getFraction(R.fraction.DIALOG_DIM_PERCENT, 1, 1);
		if (percentDim > 0.0f){
			getWindow().getAttributes().dimAmount = percentDim;
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		// The layout must be set before initializeDialog, since every findViewById there depends
		// on it.
		setContentView(R.layout.dialog);

		initializeDialog();
    }

	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		// The null check on mBuilder covers a call before the constructor has assigned the
		// builder. Inflating with a null parent returns the layout's root view, which is then
		// handed to the window.
		if (mBuilder != null && mBuilder.customLayoutInflater != null)
			getWindow().setContentView(mBuilder.customLayoutInflater.inflate(layoutResID, null));
		else
			getWindow().setContentView(layoutResID);
	}

	@Override
	public void setTitle (CharSequence title) {
		// The literal is stored first, so setDialogType later sees a title as present even when it
		// is hidden here for being blank.
		mBuilder.titleTextViewData = title;

		if (titleTextView != null) {
			// The title is hidden when it is null or blank. The check uses the resolving getter,
			// so a title resource ID recorded earlier takes part in the decision, while the text
			// shown is the literal just passed. The separator stays visible if an icon exists.
			if (mBuilder.getTitleTextViewData(parentContext) == null || mBuilder.getTitleTextViewData(parentContext).toString().trim().equals("")) {
				titleTextView.setVisibility(View.GONE);

				// Hide separator only if no Icon was set.
				if (mBuilder.iconData == null)
					dialogSeparator.setVisibility(View.GONE);

			} else {
				titleTextView.setText(mBuilder.titleTextViewData);
				titleTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setTitle (int titleResourceID) {
		mBuilder.titleResourceID = titleResourceID;
		// Resolving immediately stores the actual string as the literal, so later null checks
		// treat the title as set.
		String resourceValue = parentContext.getResources().getString(titleResourceID);
		setTitle(resourceValue);
	}

	public void setMessage(CharSequence message) {
		mBuilder.bodyTextViewData = message;

		if (bodyTextView != null) {
			// A blank or null body hides only the text view. The scroller keeps its current
			// visibility.
			if (mBuilder.getBodyTextViewData(parentContext) == null || mBuilder.getBodyTextViewData(parentContext).toString().trim().equals("")) {
				bodyTextView.setVisibility(View.GONE);
			} else {
				bodyTextView.setText(mBuilder.bodyTextViewData);
				bodyTextView.setVisibility(View.VISIBLE);
				bodyTextScroller.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setMessage(int messageResourceID) {
		// The resource ID is recorded as well as its text, so the builder's getter returns the
		// resource string from then on.
		mBuilder.bodyTextResourceID = messageResourceID;
		String resourceValue = parentContext.getResources().getString(messageResourceID);
		setMessage(resourceValue);
	}

	/**
	 * null hides the whole checkbox row; a value shows the row and applies the check state.
	 */
	public void setChecked(Boolean isChecked) {
		mBuilder.chbSaveChangesData = isChecked;

		if (chbSaveChanges != null) {
			if (isChecked != null) {
				chbSaveChanges.setChecked(mBuilder.chbSaveChangesData);
				chbLayout.setVisibility(View.VISIBLE);
			} else {
				chbLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null listener hides the checkbox row, not just detaches the listener. Before onCreate the
	 * listener is only stored.
	 */
	public void setCheckBoxCheckListener(CompoundButton.OnCheckedChangeListener checkListener) {
		mBuilder.chbCheckListener = checkListener;

		if (chbSaveChanges != null) {
			if (checkListener != null) {
				chbSaveChanges.setOnCheckedChangeListener(checkListener);
				chbLayout.setVisibility(View.VISIBLE);
			} else {
				chbLayout.setVisibility(View.GONE);
			}
		}		
	}

	public void setCheckBoxMessage (int resourceID) {
		setCheckBoxMessage(parentContext.getText(resourceID));
	}
	
	public void setCheckBoxMessage (CharSequence data) {
		mBuilder.tbSaveChangesData = data;
		
		// The guard checks the checkbox, but the label view is written. Both are assigned together
		// in initializeDialog, so they are present or absent together. The label shown prefers a
		// resource ID set on the builder.
		if (chbSaveChanges != null) {
			if (data != null) {
				tbSaveChanges.setText(mBuilder.getTbSaveChangesData(parentContext));
				chbLayout.setVisibility(View.VISIBLE);
			} else
				chbLayout.setVisibility(View.GONE);
		}
	}

	public void setIcon (int resourceID) {
		// The drawable is stored as a literal, which setDialogType's null checks then treat as an
		// icon being set.
		setIcon(parentContext.getResources().getDrawable(resourceID));
	}

	public void setIcon (Drawable data) {
		// The icon and the separator are shown together. A null icon hides the separator only when
		// no title literal exists.
		mBuilder.iconData = data;

		if (icon != null) {
			if (mBuilder.iconData != null) {
				icon.setImageDrawable(mBuilder.getIconData(parentContext));
				icon.setVisibility(View.VISIBLE);
				dialogSeparator.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
				// Hide separator only if no title was set.
				if (mBuilder.titleTextViewData == null)
					dialogSeparator.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only stored. onClick reads the field at click time, so the listener can be replaced while
	 * the dialog is showing.
	 */
	public void setOnClickListener (DialogInterface.OnClickListener listener) {
		mBuilder.clickListener = listener;
	}
	
	@Override
	public void setOnCancelListener (DialogInterface.OnCancelListener listener) {
		// Kept on both the Dialog and the builder so the listener survives initializeDialog, which
		// reapplies the builder's value.
		super.setOnCancelListener(listener);
		mBuilder.cancelListener = listener;		
	}

	/**
	 * With no listener, any button dismisses the dialog. With a listener, nothing dismisses it
	 * automatically, and the listener receives this dialog plus the matching BUTTON_* constant so
	 * it can dismiss.
	 */
	@Override
	public void onClick(View view) {
		if (mBuilder.clickListener == null) {
			dismiss();
		} else if (view == positiveButton) {
			mBuilder.clickListener.onClick(this, BUTTON_POSITIVE);
		} else if (view == negativeButton) {
			mBuilder.clickListener.onClick(this, BUTTON_NEGATIVE);
		} else if (view == neutralButton) {
			mBuilder.clickListener.onClick(this, BUTTON_NEUTRAL);
		}
	}

	/**
	 * Shows the button and reattaches the click handler without changing its text or the builder.
	 * It also leaves the button container as it is, so it needs the views from onCreate.
	 */
	public void addButton (int whichButton) {
		switch (whichButton) {
			case BUTTON_POSITIVE:
				positiveButton.setVisibility(View.VISIBLE);
				positiveButton.setOnClickListener(this);
				break;
			case BUTTON_NEGATIVE:
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setOnClickListener(this);
				break;
			case BUTTON_NEUTRAL:
				neutralButton.setVisibility(View.VISIBLE);
				neutralButton.setOnClickListener(this);
				break;
		}
	}
	
	public void setButtonText (int whichButton, int resourceID) {
		setButtonText (whichButton, parentContext.getText(resourceID));
	}
	
	/**
	 * Records the text, then shows or hides the button when views exist. Non-null text also forces
	 * the container visible. A whichButton other than the three constants changes nothing but
	 * still runs the container check below.
	 */
	public void setButtonText (int whichButton, CharSequence data) {
		
		switch (whichButton) {
			case BUTTON_POSITIVE: 
				mBuilder.positiveButtonData = data;
				if (positiveButton != null) {
					if (mBuilder.positiveButtonData != null) {
						positiveButton.setText(mBuilder.getPositiveButtonData(parentContext));
						positiveButton.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.VISIBLE);
						positiveButton.setOnClickListener(this);
					}
					else {
						positiveButton.setVisibility(View.GONE);
					}
				}
				break;
			case BUTTON_NEGATIVE:
				mBuilder.negativeButtonData = data;
				if (negativeButton != null) {
					if (mBuilder.negativeButtonData != null) {
						negativeButton.setText(mBuilder.getNegativeButtonData(parentContext));
						negativeButton.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.VISIBLE);
						negativeButton.setOnClickListener(this);
					}
					else {
						negativeButton.setVisibility(View.GONE);
					}
				}
				break;
			case BUTTON_NEUTRAL: 
				mBuilder.neutralButtonData = data;
				if (neutralButton != null) {
					if (mBuilder.neutralButtonData != null) {
						neutralButton.setText(mBuilder.getNeutralButtonData(parentContext));
						neutralButton.setVisibility(View.VISIBLE);
						buttonContainer.setVisibility(View.VISIBLE);
						neutralButton.setOnClickListener(this);
					}
					else {
						neutralButton.setVisibility(View.GONE);
					}
				}
				break;
		}

		// Hide button container when no button has text
		if (buttonContainer != null
				&& mBuilder.positiveButtonData == null
				&& mBuilder.neutralButtonData == null
				&& mBuilder.negativeButtonData == null)
			buttonContainer.setVisibility(View.GONE);
	}
	
	public void removeButton (int whichButton) {
		// Removing a button also clears its stored text, so setDialogType defaults and later
		// reinitialization treat it as never set.
		setButtonText (whichButton, null);
	}
	
	/**
	 * All progress methods use the bar chosen in initializeDialog, so they require the dialog to
	 * have been created first.
	 */
	public void incrementSecondaryProgressBy (int secondaryProgress) {		
		dialogProgressBar.incrementSecondaryProgressBy(secondaryProgress);
	}
	
	public void incrementProgressBy (int progress) {		
		// Refreshes both counter texts from the bar's resulting value. Secondary progress changes
		// do not touch the counters.
		dialogProgressBar.incrementProgressBy(progress);
		setProgressCounters();
	}
	
	public void setMax(int max) {
		dialogProgressBar.setMax(max);
		setProgressCounters();
	}
	
	public int getMax () {
		return dialogProgressBar.getMax();
	}
	
	public int getSecondaryProgress () {
		return dialogProgressBar.getSecondaryProgress();
	}
	
	public int getProgress () {
		return dialogProgressBar.getProgress();
	}
	
	public void setSecondaryProgress (int progress) {
		dialogProgressBar.setSecondaryProgress(progress);
	}
	
	public void setProgress (int progress) {
		dialogProgressBar.setProgress(progress);
		setProgressCounters();
	}
	
	/**
	 * Overwrites the item counter directly. The next setProgress, incrementProgressBy or setMax
	 * replaces it with the formatted value.
	 */
	public void setFormattedProgress (String progressString) {
		dialogProgressItemCounter.setText(progressString);
	}

	public void setFormattedPercent (String progressString) {
		dialogProgressPercentCounter.setText(progressString);
	}

    public void setAdditionalView (int resourceID) {
        setAdditionalView(View.inflate(parentContext, resourceID, null));
    }

    /**
     * The view is always recorded in the builder. A null view leaves any content already in the
     * slot and the slot's visibility unchanged.
     */
    public void setAdditionalView (View view) {
        mBuilder.setAdditionalView(view);

		try {
			if (additionalLayout != null && view != null) {
				additionalLayout.setVisibility(View.VISIBLE);
				// Clearing first keeps at most one extra view in the slot when this is called
				// repeatedly.
				additionalLayout.removeAllViews();
				additionalLayout.addView(view);
			}
		}
		catch (Exception e) {
			VayoLog.log(Level.SEVERE, this.getClass(), "setAdditionalView", "Unable to remove views", LOG_MODULE_TAG);
		}
    }
	
	public boolean isIndeterminate () {
		return dialogProgressBar.isIndeterminate();
	}
	
	/**
	 * Example: progress 3 of 8 gives "3/8", and 3/8*100 = 37.5 rounds to 38, shown as "38%". With
	 * progress 0 and max 0, the float division yields NaN and Math.round returns 0, so the counter
	 * shows "0%".
	 */
	private void setProgressCounters () {
		int currentProgress = dialogProgressBar.getProgress();
		int maxProgress = dialogProgressBar.getMax();
		dialogProgressItemCounter.setText(String.format(mBuilder.progressItemCountFormat, currentProgress, maxProgress));
		int percentProgress = Math.round((float)(currentProgress) / maxProgress * 100);
		dialogProgressPercentCounter.setText(String.format(mBuilder.progressPercentCountFormat, percentProgress));
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        final int keyCode = event.getKeyCode();

		// Disable search and menu keys
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

	/**
	 * Takes effect at the next counter refresh; text already displayed is not reformatted.
	 */
	public void setProgressPercentCountFormat(String format) {
		mBuilder.progressPercentCountFormat = format;
	}

	public void setProgressItemCountFormat(String format) {
		mBuilder.progressItemCountFormat = format;
	}
}
