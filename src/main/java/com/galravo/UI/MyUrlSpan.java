/*
 * Turns an HTML message into plain text whose links are bold and clickable, sending each click to
 * a caller's callback instead of URLSpan's default handling. getSpanned parses the HTML, copies
 * only its text, then puts back a bold span and a MyUrlSpan at each original link's offsets.
 */
package com.galravo.UI;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.galravo.utils.VayoLog;

import java.util.logging.Level;

/**
* Custom Span, you can call your action here...
*/
public class MyUrlSpan extends URLSpan {
	private final ICallBack iCallBack;

	public MyUrlSpan(String url, ICallBack iCallBack) {
		super(url);
		this.iCallBack = iCallBack;
		// Rejecting null here means onClick can always call the callback.
		if (this.iCallBack == null)
			throw new NullPointerException("Callback can't be null");
	}

	/**
	 *  Get MyUrlSpannded message...
	 */
	public static Spanned getSpanned (String message, ICallBack callBack) {
		Spanned mSpanned = Html.fromHtml(message);		
		// Add click handler...
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(mSpanned.toString());
		// Offsets from mSpanned apply to spannable because its text is mSpanned.toString(); if
		// anything throws, the error is logged and the text is returned with only the links set so
		// far.
		try {
			int startIndex = 0;
			int endIndex = spannable.length();
			URLSpan[] innerUrls = mSpanned.getSpans(startIndex, endIndex, URLSpan.class);
			for (URLSpan span : innerUrls) {
				int start = mSpanned.getSpanStart(span);
				int end = mSpanned.getSpanEnd(span);					
				MyUrlSpan mUrl = new MyUrlSpan(span.getURL(), callBack);
				spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(mUrl, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
				VayoLog.log(Level.WARNING, mUrl.getURL());
						
			}
		} catch (Exception e) {
			VayoLog.log(Level.WARNING, "Unable to get spanned", e);
		}
		return spannable;
	}
	
	@Override
	public void onClick(View widget) {
		iCallBack.onClickListener(widget, this);
	}	
	
	/**
	 * Implement this at MyUrlSpan caller
	 */
	public interface ICallBack {
		void onClickListener(View widget, MyUrlSpan span);
	}	
}
