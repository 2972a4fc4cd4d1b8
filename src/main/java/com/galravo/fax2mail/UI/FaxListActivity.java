/*
 * Shows a table of incoming or outgoing faxes for a date range, the direction coming from an
 * intent extra. onCreate sets a default range of the last seven days and wires two date pickers,
 * each of which starts a new GetFaxListTransaction when a date is chosen; it also starts the first
 * request. The activity is that transaction's callback and shows a wait dialog while a request
 * runs. On success, populateTable rebuilds the body rows with composeFaxTableRow, then resizes the
 * header cells to match the body columns.
 */
package com.galravo.fax2mail.UI;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galravo.fax2mail.Data.FaxStatusListType;
import com.galravo.fax2mail.Data.FaxStatusRecord;
import com.galravo.fax2mail.Protocol.AbstractTransaction;
import com.galravo.fax2mail.Protocol.GetFaxListTransaction;
import com.galravo.fax2mail.Protocol.ResponseError;
import com.galravo.fax2mail.R;
import com.galravo.utils.Utils;
import com.galravo.utils.VayoLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;

public class FaxListActivity extends DecoratorActivity implements AbstractTransaction.IConnection<GetFaxListTransaction>{

	public final static String EXTRA_FAX_STATUS_LIST_TYPE = "EXTRA_FAX_STATUS_LIST_TYPE";
	/**
	 * Format for the date column of each table row.
	 */
	private final static SimpleDateFormat TABLE_DATE_FORMAT_REPRESENTATION = new SimpleDateFormat("dd/MM/yy HH:mm");
	/**
	 * Format for the two range labels above the table.
	 */
	private final static SimpleDateFormat INPUT_DATE_FORMAT_REPRESENTATION = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Start of the range; mTotDate is its end. Both are passed to every list request and are
	 * changed in place by the pickers.
	 */
	private Calendar mFromDate = new GregorianCalendar();
	private Calendar mTotDate = new GregorianCalendar();
	private FaxStatusListType mFaxListType = null;

	private TextView tv_sDate = null; 
	private View arrow_sDate = null;
	private TextView tv_eDate = null;
	private View arrow_eDate = null;
	
	private TableLayout tbl_header = null;
	private TableLayout tbl_body = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// A missing extra gives null and a wrong type throws ClassCastException. Switching on
			// null also throws, so both cases end in finish().
			mFaxListType = (FaxStatusListType)getIntent().getSerializableExtra(EXTRA_FAX_STATUS_LIST_TYPE);
			switch(mFaxListType) {
			case IN:
				setTitle(R.string.fax_list_description_in);
				break;
			case OUT:
				setTitle(R.string.fax_list_description_out);
				break;
			}
		} catch(Exception eX) {
			VayoLog.log(Level.SEVERE, "Unable to get EXTRA_FAX_STATUS_LIST_TYPE", eX);
			finish();
			return;
		}
			
		//Set default from date to last week and to date now
		mFromDate.setTimeInMillis(System.currentTimeMillis() - 7*24*60*60*1000);
		// The start date above is set 7*24*60*60*1000 = 604,800,000 ms earlier, which still fits
		// in an int; the end date is now.
		mTotDate.setTimeInMillis(System.currentTimeMillis());
		setContentView(R.layout.fax_list);
		mHeaderText.setText(mFaxListType.titleResourceID);
        
		tv_sDate = (TextView)findViewById(R.id.fl_tv_sdate);
		arrow_sDate = findViewById(R.id.fl_arrow_sdate);
		tv_sDate.setText(INPUT_DATE_FORMAT_REPRESENTATION.format(mFromDate.getTime()));
		arrow_sDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				DatePickerDialog dateDialog = new DatePickerDialog(FaxListActivity.this, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    	// Only the date fields change, so the time of day taken at creation is
                    	// kept.
                    	mFromDate.set(Calendar.YEAR, year);
                    	mFromDate.set(Calendar.MONTH, monthOfYear);
                    	mFromDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    	tv_sDate.setText(INPUT_DATE_FORMAT_REPRESENTATION.format(mFromDate.getTime()));
                    	// Each new start date refreshes the list with the current range.
                    	new GetFaxListTransaction(mFaxListType, mFromDate, mTotDate, FaxListActivity.this).connect();
                    }
                }, mFromDate.get(Calendar.YEAR), mFromDate.get(Calendar.MONTH), mFromDate.get(Calendar.DAY_OF_MONTH));
				dateDialog.show();
			}
		});

		tv_eDate = (TextView)findViewById(R.id.fl_tv_edate);
		arrow_eDate = findViewById(R.id.fl_arrow_edate);
		tv_eDate.setText(INPUT_DATE_FORMAT_REPRESENTATION.format(mTotDate.getTime()));
		arrow_eDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				DatePickerDialog dateDialog = new DatePickerDialog(FaxListActivity.this, new DatePickerDialog.OnDateSetListener() {
                  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                  	// Mirrors the start picker: updates the end date, its label, and the list.
                  	mTotDate.set(Calendar.YEAR, year);
                  	mTotDate.set(Calendar.MONTH, monthOfYear);
                  	mTotDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                  	tv_eDate.setText(INPUT_DATE_FORMAT_REPRESENTATION.format(mTotDate.getTime()));
                  	//Get new data
                  	new GetFaxListTransaction(mFaxListType, mFromDate, mTotDate, FaxListActivity.this).connect();
                  }
              }, mTotDate.get(Calendar.YEAR), mTotDate.get(Calendar.MONTH), mTotDate.get(Calendar.DAY_OF_MONTH));
				dateDialog.show();
			}
		});

		tbl_header = (TableLayout) findViewById(R.id.fl_tb_header);
		tbl_body = (TableLayout) findViewById(R.id.fl_tb_body);
		// First load, using the default range.
		new GetFaxListTransaction(mFaxListType, mFromDate, mTotDate, this).connect();
	}

	@Override
	public void onConnectionStart(GetFaxListTransaction transaction) {
		showCustomDialog(DIALOG_PLEASE_WAIT);
	}

	@Override
	public void onConnectionEnd(GetFaxListTransaction transaction) {
		removeCustomDialog(DIALOG_PLEASE_WAIT);
		// A successful request replaces every body row.
		populateTable(transaction.getFaxStatusList().getFaxStatusList());
	}
	
	@Override
	public void onConnectionError(GetFaxListTransaction transaction, ResponseError errorData, Exception ex) {
		removeCustomDialog(DIALOG_PLEASE_WAIT);
		showDialogForResponse(errorData);
	}

	@Override
	public void onConnectionAborted(GetFaxListTransaction transaction) {
		removeCustomDialog(DIALOG_PLEASE_WAIT);
	}

	/**
	 * Rebuilds the body from the records; an empty array leaves the body empty and the header
	 * untouched.
	 */
	private void populateTable(FaxStatusRecord[] statusRecords) {
		tbl_body.removeAllViews();
		for(int i=0; i<statusRecords.length; i++) {
			TableRow faxTableRow = composeFaxTableRow(statusRecords[i]);
			// Rows alternate backgrounds: rows 0, 2 and 4 get the even color.
			faxTableRow.setBackgroundResource((i%2 == 0)?R.color.table_even_row_background_color:R.color.table_odd_row_background_color);
			tbl_body.addView(faxTableRow);
		}
		// Posted so it runs after the new rows are laid out, when getMeasuredWidth and
		// getMeasuredHeight return real sizes.
		tbl_body.post(new Runnable() {
			public void run() {
				TableRow tbl_row_header = (TableRow) tbl_header.getChildAt(0);
				TableRow tbl_row_body = (TableRow) tbl_body.getChildAt(0);

				if (null != tbl_row_body) {
					// If RTL language chosen as a default language
					if (Utils.isLanguageRTL(FaxListActivity.this)) {
						// Header cells are removed while the header has more cells than the first
						// body row. For example, IN rows lose their status cell, giving 4 header
						// cells against 3 body cells. In RTL the status header is first, so child
						// 0 is removed.
						for (int i = 0; 
								(tbl_row_header.getChildCount() > tbl_row_body
										.getChildCount())
										&& i < tbl_row_header.getChildCount();
								i++) {
							tbl_row_header.removeView(tbl_row_header.getChildAt(i));
						}
					} else { // If LTR language chosen
						// In LTR the status header is last, so this walks back from the final cell
						// and never removes index 0.
						for (int i = tbl_row_header.getChildCount() - 1; 
								(tbl_row_header.getChildCount() > tbl_row_body
										.getChildCount()) && i > 0;
								i--) {
							tbl_row_header.removeView(tbl_row_header.getChildAt(i));
						}
					}
					// Gives each header cell the measured width of its body column while keeping
					// its own height, so the separate header table lines up with the body.
					for (int i = 0; i < tbl_row_body.getChildCount(); i++) {
						TableRow.LayoutParams layoutParam = new TableRow.LayoutParams(
								tbl_row_body.getChildAt(i).getMeasuredWidth(),
								tbl_row_header.getChildAt(i).getMeasuredHeight());
						tbl_row_header.getChildAt(i).setLayoutParams(layoutParam);
					}
				}
			}
		});
	}
	
	/**
	 * Fills one inflated row. In LTR statusColumn is 3, so the cells run date, number, pages,
	 * status (indexes 0 to 3); in RTL it is 0, so Math.abs reverses them to date at 3, number at
	 * 2, pages at 1 and status at 0. The pages cell shows "sent/total" for OUT and only the total
	 * for IN.
	 */
	private TableRow composeFaxTableRow(FaxStatusRecord statusRecord) {
		int statusColumn = (Utils.isLanguageRTL(this)) ? 0 : 3; 
		TableRow tr = (TableRow)LayoutInflater.from(this).inflate(R.layout.fax_table_row, null);
		((TextView)tr.getChildAt(Math.abs(statusColumn-3))).setText(TABLE_DATE_FORMAT_REPRESENTATION.format(statusRecord.getDate()));
		// An incoming fax with no number shows the blocked-number text instead.
		if((mFaxListType == FaxStatusListType.IN) && TextUtils.isEmpty(statusRecord.getFaxNumber())) {
			((TextView)tr.getChildAt(Math.abs(statusColumn-2))).setText(getResources().getString(R.string.fax_list_blocked_number));
		}
		else {
			((TextView)tr.getChildAt(Math.abs(statusColumn-2))).setText(statusRecord.getFaxNumber());
		}
		((TextView)tr.getChildAt(Math.abs(statusColumn-1))).setText(
			(mFaxListType == FaxStatusListType.OUT)?
				" " + statusRecord.getPagesSent() +"/" + statusRecord.getPagesTotal() + " ":" " + statusRecord.getPagesTotal() + " ");
		// Only outgoing faxes have a status; for incoming ones the status cell is removed, leaving
		// three cells.
		if (FaxStatusListType.OUT == mFaxListType) {
			((TextView) tr.getChildAt(statusColumn)).setText(statusRecord.getStatus().resourceID);
		} else {
			tr.removeView(tr.getChildAt(statusColumn));
		}

		return tr;
	}

}
