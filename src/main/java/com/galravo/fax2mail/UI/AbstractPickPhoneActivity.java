/*
 * Lets the user pick a fax number from two lists and return it to the caller. The first list holds
 * contacts' home and work fax numbers, filtered by contact name. The second holds the app's
 * historical numbers. A tap on either list puts the number in EXTRA_PHONE_NUMBER, sets RESULT_OK
 * and finishes. Subclasses must inflate mPhoneBookPage and mLatestPhonePage before calling
 * prepareContent, because it looks up every view inside those pages.
 */
package com.galravo.fax2mail.UI;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.fax2mail.Data.HistoricFaxNumber;
import com.galravo.fax2mail.R;

public abstract class AbstractPickPhoneActivity extends DecoratorActivity {
	protected View mPhoneBookPage = null;
	protected ListView mPhoneBookList = null;
	
	protected View mLatestPhonePage = null;
	protected ListView mLatestPhoneList = null;
	protected ContactAdapter mContactAdapter = null;
	protected ArrayAdapter<HistoricFaxNumber> mHistoricAdapter = null;	
	
	public static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";
	
	/**
	 * Both page fields must be set first. Each page must contain pp_list and pp_et_search.
	 */
	protected void prepareContent() {
		mPhoneBookList = (ListView) mPhoneBookPage.findViewById(R.id.pp_list);
		// The adapter is stored in the same expression, so the click and text listeners below can
		// reach it through mContactAdapter.
		mPhoneBookList.setAdapter(mContactAdapter = new ContactAdapter(this));
		mPhoneBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// ContactAdapter.getItem returns the NUMBER column as a String, not a Cursor,
				// which is why this cast works.
				String phoneNumber = (String) mContactAdapter.getItem(position);
				final Intent result = new Intent();
				result.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
				setResult(RESULT_OK, result);
				finish();
			}
			
		});
		((EditText) mPhoneBookPage.findViewById(R.id.pp_et_search))
		.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter calls the FilterQueryProvider set in ContactAdapter, which runs a new
				// contacts query for the typed text.
				mContactAdapter.getFilter().filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mLatestPhoneList = (ListView) mLatestPhonePage.findViewById(R.id.pp_list);
		// ArrayAdapter shows each HistoricFaxNumber's toString() in pp_phone_number and filters on
		// that same text.
		mLatestPhoneList.setAdapter(
				mHistoricAdapter = 
						new ArrayAdapter<HistoricFaxNumber>(
								AbstractPickPhoneActivity.this, 
								R.layout.pick_phone_record, 
								R.id.pp_phone_number, 
								getMyApplication().getHistoricalList().getRawList())
				);
		
		((EditText) mLatestPhonePage.findViewById(R.id.pp_et_search))
				.setInputType(InputType.TYPE_CLASS_NUMBER |
				InputType.TYPE_CLASS_PHONE);
		
		((EditText) mLatestPhonePage.findViewById(R.id.pp_et_search))
				.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mHistoricAdapter.getFilter()
					.filter(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		mLatestPhoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Intent result = new Intent();
				// getItem works on the filtered list, so the position matches the row the user
				// sees after filtering.
				final HistoricFaxNumber hn = mHistoricAdapter.getItem(position);
				result.putExtra(EXTRA_PHONE_NUMBER, hn.number);
				setResult(RESULT_OK, result);
				finish();

			}
			
		});
	}
	
	protected static class ContactAdapter extends CursorAdapter {

		private static Cursor createOrUpdateCursor(Context context, CharSequence constraint) {
			final ContentResolver cr = context.getContentResolver();
			// The projection fixes the column indexes used elsewhere: 0 is _ID, 1 is NUMBER, 2 is
			// DISPLAY_NAME. Rows are sorted by NUMBER.
			return cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] {
					ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.Contacts.DISPLAY_NAME
			}, 
			
			// only fax numbers, optionally filtered by contact name
			"(" + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME + " OR " +
			ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK + ")" +
			(TextUtils.isEmpty(constraint) ? "" :  
			" AND " + ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?"),
			TextUtils.isEmpty(constraint) ? null : new String[] { "%" + constraint + "%" },
			ContactsContract.CommonDataKinds.Phone.NUMBER);
		}

		protected ContactAdapter(final Context context) {
			// The first cursor uses an empty constraint, so it lists every home and work fax
			// number. The true flag asks CursorAdapter to requery automatically.
			super(context, createOrUpdateCursor(context, ""), true);
			
			setFilterQueryProvider(new FilterQueryProvider() {
				
				@Override
				public Cursor runQuery(CharSequence constraint) {
					// Each filter pass gets a fresh cursor, which CursorAdapter swaps in for the
					// previous one.
					return createOrUpdateCursor(context, constraint);
				}
			});
		}
		
		@Override
		public Object getItem(int position) {
			final Cursor cur = (Cursor) super.getItem(position);
			// Column 1 is the phone number in the projection.
			return cur.getString(1);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(R.layout.pick_phone_record, null);
		}

		/**
		 * The name comes from column 2 and the number from column 1, matching the projection
		 * order.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.pp_contact_name))
				.setText(cursor.getString(2));
			((TextView) view.findViewById(R.id.pp_phone_number))
				.setText(cursor.getString(1));
		}
		
	}
}
