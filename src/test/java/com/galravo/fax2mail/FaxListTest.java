/*
 * Checks the fax list screens against faxes the tests first put on the service. Faxes are sent
 * either straight through SendFaxTransaction with a do-nothing callback or through the new fax
 * screen. The home drawer then opens the incoming list (row 1) or the outgoing list (row 2).
 * Helpers read the list's header and its table cells by row and column, and pickDate drives the
 * date-range pickers. Each list open and each date change waits for the screen's answer before the
 * table is read.
 */
package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galravo.StubbedApp;
import com.galravo.fax2mail.Data.SendFaxFinalize;
import com.galravo.fax2mail.Protocol.SendFaxTransaction;
import com.galravo.fax2mail.UI.FaxListActivity;
import com.galravo.fax2mail.UI.MainActivity;
import com.galravo.fax2mail.UI.NewFaxActivity;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FaxListTest extends StubbedApp {

	/** Sends, as the logged-in account, a text-only fax to bob through the app's own transaction. */
	private void sendFaxToBob() {
		// A dynamic proxy implements the callback interface with every method returning null, so
		// the transaction's reports go nowhere.
		final SendFaxTransaction.ISendFaxConnection ignored = (SendFaxTransaction.ISendFaxConnection) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {SendFaxTransaction.ISendFaxConnection.class}, (proxy, method, args) -> null);
		// The result is checked right after connect(false), so the test relies on the send being
		// complete when that call returns.
		new SendFaxTransaction(app.getFaxFileList(),
				new SendFaxFinalize(app.getServiceStatus().getSid(), "97235550202", "Fax list test", 0), ignored).connect(false);
		assertTrue(app.getLastSentFaxResult().isSucceeded());
	}

	/** Clicks the home screen's row and waits for the list it opens to be filled. */
	private static FaxListActivity openList(MainActivity main, int row) {
		// This dialog is recorded before the click, so waitForAnswer gets the one that was current
		// before the list opened.
		final Dialog before = ShadowDialog.getLatestDialog();
		((ListView) main.findViewById(R.id.home_list_drawer)).performItemClick(null, row, row);
		final FaxListActivity list = next(main, FaxListActivity.class);
		waitForAnswer(list, before);
		return list;
	}

	private static TableLayout body(FaxListActivity list) {
		return (TableLayout) list.findViewById(R.id.fl_tb_body);
	}

	private static String header(FaxListActivity list) {
		return ((TextView) list.findViewById(R.id.txt_header)).getText().toString();
	}

	/**
	 * Each body row is a TableRow of TextViews: column 0 is the date, 1 the number, 2 the pages
	 * and, for outgoing faxes only, 3 the status.
	 */
	private static String cell(FaxListActivity list, int row, int column) {
		return ((TextView) ((TableRow) body(list).getChildAt(row)).getChildAt(column)).getText().toString();
	}

	@Test
	public void sentFaxesAreListedAsOutgoingWithTheirStatus() {
		final MainActivity main = loginToMain("alice", "alice123");
		sendFaxToBob();
		// Two faxes give the table at least two rows, so both the even and the odd row colour can
		// be checked.
		sendFaxToBob();
		final FaxListActivity list = openList(main, 2);

		assertEquals(list.getString(R.string.fax_list_title_fax_out), header(list));
		// Only the date with its trailing space is compared; whatever follows it isn't.
		assertTrue(cell(list, 0, 0).startsWith(new SimpleDateFormat("dd/MM/yy ").format(new Date())));
		assertEquals("97235550202", cell(list, 0, 1));
		// The pages cell is matched with its padding spaces.
		assertEquals(" 1/1 ", cell(list, 0, 2));
		assertEquals(list.getString(R.string.fax_list_fax_status_sent), cell(list, 0, 3));
		// Row 0 takes the even colour and row 1 the odd one, so the colouring counts rows from
		// zero.
		assertEquals(list.getColor(R.color.table_even_row_background_color), ((ColorDrawable) body(list).getChildAt(0).getBackground()).getColor());
		assertEquals(list.getColor(R.color.table_odd_row_background_color), ((ColorDrawable) body(list).getChildAt(1).getBackground()).getColor());
	}

	@Test
	public void faxFromAnotherAccountIsListedAsIncoming() {
		// Bob sends through the new fax screen, the way a user would, and the fax then shows in
		// alice's incoming list.
		final NewFaxActivity newFax = openNewFax("bob", "bob123");
		send(newFax, "+972-3-555-0101", "Hello Alice, from the new fax screen");
		// The success dialog is closed with its left button before the test switches accounts.
		dialogShowing(newFax.getString(R.string.new_fax_sending_success)).findViewById(R.id.dialog_leftButton).performClick();
		final FaxListActivity list = openList(loginToMain("alice", "alice123"), 1);

		assertEquals(list.getString(R.string.fax_list_title_fax_in), header(list));
		assertEquals("97235550202", cell(list, 0, 1));
		// Incoming rows have three cells, one fewer than outgoing rows, and their pages cell holds
		// a single count.
		assertEquals(" 1 ", cell(list, 0, 2));
		assertEquals(3, ((TableRow) body(list).getChildAt(0)).getChildCount());
	}

	@Test
	public void dateRangeBeforeTheFaxesLeavesTheTableEmpty() {
		final MainActivity main = loginToMain("alice", "alice123");
		sendFaxToBob();
		final FaxListActivity list = openList(main, 2);
		// The fax must show before the range is narrowed; otherwise an empty table later would
		// prove nothing.
		assertTrue(body(list).getChildCount() > 0);

		// A start 30 days back and an end 10 days back put today's fax outside the range.
		pickDate(list, R.id.fl_arrow_sdate, -30);
		pickDate(list, R.id.fl_arrow_edate, -10);
		assertEquals(0, body(list).getChildCount());
		final Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, -10);
		// The end field shows the picked day as dd/MM/yyyy, with a four-digit year, unlike the
		// table's dd/MM/yy.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(end.getTime()),
				((TextView) list.findViewById(R.id.fl_tv_edate)).getText().toString());
	}

	/** Opens the date field's picker, sets the day that many days from today and confirms it. */
	private static void pickDate(FaxListActivity list, int arrow, int days) {
		final Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		list.findViewById(arrow).performClick();
		// The picker opened by the arrow is the latest dialog. Calendar.MONTH is zero-based, as
		// updateDate expects, so the fields pass straight through.
		final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The picker itself is the dialog that waitForAnswer waits past.
		waitForAnswer(list, picker);
	}
}
