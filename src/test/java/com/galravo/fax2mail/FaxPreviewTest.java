/*
 * Tests the preview and page-editing flow. A fax sent with Preview ticked opens
 * FaxPreviewActivity, whose pages load from the service, and Edit opens FaxEditActivity on one
 * page. NATIVE graphics mode gives bitmaps real pixels. ShadowScreenSurfaceView gives the editor's
 * SurfaceView a holder that draws into an offscreen bitmap and counts posted frames, so tests can
 * wait for drawing and then check pixels of what was saved. Helpers ask the service directly for a
 * fax's status or page, point the app at a closed port to make the service unreachable, and run a
 * one-shot HTTP server to test header handling. mNewFax is set by sendWithPreview and read by the
 * tests that follow it.
 */
package com.galravo.fax2mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galravo.Network.HttpUrlConnectionWrapper;
import com.galravo.Network.NetSettings;
import com.galravo.StubbedApp;
import com.galravo.fax2mail.Data.CheckFaxResult;
import com.galravo.fax2mail.Protocol.CheckFaxStatusTransaction;
import com.galravo.fax2mail.Protocol.GetFaxPageTransaction;
import com.galravo.fax2mail.UI.FaxEditActivity;
import com.galravo.fax2mail.UI.FaxPreviewActivity;
import com.galravo.fax2mail.UI.NewFaxActivity;
import com.galravo.fax2mail.UI.PreviewBitmapWorkerTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FaxPreviewTest.ShadowScreenSurfaceView.class)
public class FaxPreviewTest extends StubbedApp {

	/** Stands in for the window's surface: frames are drawn into a bitmap instead of nowhere. */
	@Implements(SurfaceView.class)
	public static class ShadowScreenSurfaceView extends ShadowSurfaceView {
		/**
		 * Every lockCanvas wraps the same 480 x 640 bitmap, so successive frames draw over one
		 * another as on a real surface; unlockCanvasAndPost only counts the frame.
		 */
		private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
			private final Bitmap mScreen = Bitmap.createBitmap(480, 640, Bitmap.Config.RGB_565);

			@Override
			public Canvas lockCanvas() {
				return new Canvas(mScreen);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				mFrames++;
			}
		};
		/**
		 * Written by whichever thread posts frames and read by waitFor on the test thread;
		 * volatile makes each new count visible there.
		 */
		volatile int mFrames;

		/**
		 * Replaces SurfaceView.getHolder, so the editor registers its callbacks on this holder and
		 * draws through it.
		 */
		@Implementation
		protected SurfaceHolder getHolder() {
			return mHolder;
		}

		/** Creates the surface, as the window does once the view is shown, and waits for its first frame. */
		void create() {
			// Because getHolder always returns this holder, these are exactly the callbacks the
			// editor added.
			for (SurfaceHolder.Callback callback : mHolder.getCallbacks())
				callback.surfaceCreated(mHolder);
			waitFor(() -> mFrames > 0);
		}
	}

	private NewFaxActivity mNewFax;

	/** From the home screen, composes a text fax to bob with Preview ticked and sends it. */
	private void sendWithPreview(String message) {
		mNewFax = openNewFax();
		((EditText) mNewFax.findViewById(R.id.new_fax_et_fax_number)).setText("97235550202");
		((EditText) mNewFax.findViewById(R.id.new_fax_et_fax_message)).setText(message);
		((CheckBox) mNewFax.findViewById(R.id.new_fax_chb_preview)).setChecked(true);
		// Returns right after the click; callers wait for the preview or for the failure
		// themselves.
		mNewFax.findViewById(R.id.new_fax_btn_send).performClick();
	}

	/** Sends a fax with Preview ticked and opens its preview once the service has it ready. */
	private FaxPreviewActivity sendForPreview(String message) {
		sendWithPreview(message);
		// peekNextStartedActivity leaves the intent in place, so next() can still take it once the
		// wait ends.
		waitFor(() -> shadowOf(mNewFax).peekNextStartedActivity() != null);
		return next(mNewFax, FaxPreviewActivity.class);
	}

	/** Points the app at a port nothing listens on, as when the service can't be reached. */
	private static void pointAppAtNoService() throws Exception {
		// Port 0 yields a free port, which is unbound again once the try closes the socket, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			NetSettings.setPort(Integer.toString(socket.getLocalPort()));
		}
	}

	/** The fax's status as the service now answers it. */
	private CheckFaxResult.Status statusAtService(String faxId) {
		// A fresh transaction with no callback, separate from the app's own, reads the state the
		// service holds at this moment.
		final CheckFaxStatusTransaction check = new CheckFaxStatusTransaction(app.getServiceStatus(), faxId,
				CheckFaxStatusTransaction.Action.WAIT_FOR_PREVIEW, null);
		check.connect(false);
		return check.getCheckResult().getStatus();
	}

	/** The image of a page of the fax as the service now holds it. */
	private static Bitmap pageAtService(String faxId, String code, int page) {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new GetFaxPageTransaction(false, faxId, code, page, bytes, null).connect(false);
		// The page arrives as encoded image bytes in the stream and is decoded here for pixel
		// checks.
		return BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
	}

	/** Points the app at a server that gives each answer to one connection; returns the requests' heads. */
	private static List<String> serve(String... answers) throws Exception {
		// One server socket gives the answers in order, one connection each, and the thread closes
		// it once all have been given.
		final ServerSocket server = new ServerSocket(0);
		// Copy-on-write, because the server thread appends while the test thread reads.
		final List<String> heads = new CopyOnWriteArrayList<>();
		final Thread thread = new Thread(() -> {
			try (ServerSocket s = server) {
				for (String answer : answers)
					try (Socket c = s.accept()) {
						// Header lines are read as ISO-8859-1 up to the blank line that ends them;
						// any request body is left unread.
						final BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
						final StringBuilder head = new StringBuilder();
						for (String line; !(line = in.readLine()).isEmpty();)
							head.append(line).append('\n');
						heads.add(head.toString());
						// The answer goes out byte for byte and the connection closes right after,
						// which is what ends a body that has no Content-Length.
						c.getOutputStream().write(answer.getBytes("ISO-8859-1"));
					}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Daemon, so a server still waiting in accept can't keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		// The socket is already bound, so connections made as soon as the port is set wait in its
		// backlog until the thread accepts them.
		NetSettings.setPort(Integer.toString(server.getLocalPort()));
		return heads;
	}

	@Test
	public void previewedFaxIsApprovedAndSent() {
		final FaxPreviewActivity preview = sendForPreview("Approve this previewed fax");
		final String faxId = app.getLastSentFaxResult().getFaxID();
		final ListView pages = (ListView) preview.findViewById(R.id.fp_list);
		// The one-page text fax gives the list a single entry.
		assertEquals(1, pages.getAdapter().getCount());
		final ImageView page = (ImageView) pages.getChildAt(0);
		// the service's page (210 x 297) replaces the 48 x 48 placeholder
		waitFor(() -> ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() == 210);
		// a view asked for a page the fax hasn't, then for its first page, shows the first page
		final ImageView other = new ImageView(preview);
		final String code = app.getLastCheckFaxResult().getCode();
		new PreviewBitmapWorkerTask.Builder(preview, other, faxId, code, 2).execute();
		new PreviewBitmapWorkerTask.Builder(preview, other, faxId, code, 1).execute();
		waitFor(() -> ((BitmapDrawable) other.getDrawable()).getBitmap().getWidth() == 210);

		// Sending approves the previewed fax; the success dialog's left button then closes the
		// preview with RESULT_OK.
		preview.findViewById(R.id.fp_btn_send).performClick();
		dialogShowing(preview.getString(R.string.fax_preview_success_sent)).findViewById(R.id.dialog_leftButton).performClick();
		assertTrue(preview.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertEquals(CheckFaxResult.Status.SENT, statusAtService(faxId));

		// receiveResult matches this intent against the one mNewFax started for a result, so it
		// targets FaxPreviewActivity for the OK to reach the new fax screen.
		shadowOf(mNewFax).receiveResult(new Intent(mNewFax, FaxPreviewActivity.class), Activity.RESULT_OK, null);
		// An accepted preview clears the message and unticks Preview, leaving the form ready for
		// another fax.
		assertEquals("", ((EditText) mNewFax.findViewById(R.id.new_fax_et_fax_message)).getText().toString());
		assertFalse(((CheckBox) mNewFax.findViewById(R.id.new_fax_chb_preview)).isChecked());
	}

	@Test
	public void canceledPreviewClosesAndTheFaxIsCanceled() {
		final FaxPreviewActivity preview = sendForPreview("Cancel this previewed fax");
		final String faxId = app.getLastSentFaxResult().getFaxID();
		// Cancel doesn't finish the screen at once, so the test waits; afterwards the service must
		// report the fax as CANCELED.
		preview.findViewById(R.id.fp_btn_cancel).performClick();
		waitFor(preview::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
		assertEquals(CheckFaxResult.Status.CANCELED, statusAtService(faxId));
	}

	@Test
	public void previewWithNoSentFaxCloses() {
		// With no sent fax to show, the preview finishes during setup.
		assertTrue(Robolectric.buildActivity(FaxPreviewActivity.class).setup().get().isFinishing());
	}

	private static void stroke(View surface, float fromX, float toX, float y) {
		// All events share one timestamp; for example, 20 to 190 gives a down at 20, moves at 30,
		// 40 and so on up to 190, and an up at 190.
		final long t = SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (float x = fromX + 10; x <= toX; x += 10)
			surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** A touch event of the given action with one pointer at each x, y pair. */
	private static MotionEvent touch(int action, float... xy) {
		// The pointer count is half the number of coordinates; pointer i gets id i and the pair at
		// 2i and 2i+1.
		final MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
		final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pointers.length; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		final long t = SystemClock.uptimeMillis();
		// The remaining arguments set meta and button state to 0, x and y precision to 1, and
		// device, edge flags, source and flags to 0.
		return MotionEvent.obtain(t, t, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static boolean isRed(int pixel) {
		// Thresholds rather than an exact red allow for colour rounding; for example, RGB_565
		// keeps 5 bits of red and 6 of green.
		return Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
	}

	/** Edit on the preview's focused page: the editor, once it has downloaded the page and its surface shows it. */
	private static FaxEditActivity editFocusedPage(FaxPreviewActivity preview) {
		final Dialog before = ShadowDialog.getLatestDialog();
		preview.findViewById(R.id.fp_btn_edit).performClick();
		final FaxEditActivity edit = next(preview, FaxEditActivity.class);
		waitForAnswer(edit, before);
		((ShadowScreenSurfaceView) Shadow.extract(edit.findViewById(R.id.fe_surface))).create();
		return edit;
	}

	@Test
	public void editedPageIsSavedAtTheServiceAndThePreviewReloads() {
		final FaxPreviewActivity preview = sendForPreview("Edit a page of this fax");
		final String faxId = app.getLastSentFaxResult().getFaxID(), code = app.getLastCheckFaxResult().getCode();
		final FaxEditActivity edit = editFocusedPage(preview);
		// The editor's data URI carries fax id, code and page number as path segments; the focused
		// page is page 1.
		assertEquals(Arrays.asList(faxId, code, "1"), edit.getIntent().getData().getPathSegments());
		final View surface = edit.findViewById(R.id.fe_surface);

		edit.findViewById(R.id.fe_tbtn_drag_draw).performClick(); // from moving to drawing
		stroke(surface, 20, 190, 60);
		// The check at y 60 below shows that delete removes the first stroke, so only the stroke
		// at y 150 is saved.
		edit.findViewById(R.id.fe_btn_delete).performClick();
		stroke(surface, 20, 190, 150);
		edit.findViewById(R.id.fe_btn_save).performClick();
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// x 100 lies inside both strokes (x 20 to 190), and the pixels are checked on the
		// service's copy, not on the screen.
		final Bitmap saved = pageAtService(faxId, code, 1);
		assertTrue(isRed(saved.getPixel(100, 150)));
		assertFalse(isRed(saved.getPixel(100, 60)));

		// Passing the editor's own intent lets receiveResult match the request the preview made.
		shadowOf(preview).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
		// After an edit comes back, the send button shows the fax_preview_send text.
		assertEquals(preview.getString(R.string.fax_preview_send), ((Button) preview.findViewById(R.id.fp_btn_send)).getText().toString());
		final ListView pages = (ListView) preview.findViewById(R.id.fp_list);
		// The list reloads the page, and the wait ends only when the shown bitmap has the
		// service's width and the new stroke.
		waitFor(() -> {
			final Bitmap shown = ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap();
			return shown.getWidth() == 210 && isRed(shown.getPixel(100, 150));
		});
	}

	@Test
	public void editedLocalImageIsSavedInPlace() throws Exception {
		// A white 210 x 297 PNG in the app's files, the size of a service page, is edited through
		// a file URI instead of a fax URI.
		final File file = new File(app.getFilesDir(), "local.png");
		final Bitmap white = Bitmap.createBitmap(210, 297, Bitmap.Config.RGB_565);
		white.eraseColor(Color.WHITE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			white.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final FaxEditActivity edit = Robolectric.buildActivity(FaxEditActivity.class,
				new Intent(Intent.ACTION_EDIT, Uri.fromFile(file))).setup().get();
		final View surface = edit.findViewById(R.id.fe_surface);
		((ShadowScreenSurfaceView) Shadow.extract(surface)).create();
		// two fingers down, one lifted: moving the other one doesn't zoom the image
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// Pointer index 1 is shifted into the action's index bits, so it is the second finger that
		// goes down here and up on the next event.
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
		surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200));
		// The remaining finger then moves from y 60 to 0 in steps of 30: 60, 30, 0.
		for (int y = 60; y >= 0; y -= 30)
			surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, y));
		edit.findViewById(R.id.fe_tbtn_drag_draw).performClick();
		stroke(surface, 20, 190, 150);
		edit.findViewById(R.id.fe_btn_save).performClick();
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The file itself is rewritten, so decoding it again shows the stroke.
		assertTrue(isRed(BitmapFactory.decodeFile(file.getPath()).getPixel(100, 150)));
	}

	@Test
	public void previewThatCannotBeFetchedShowsItsDialog() throws Exception {
		sendWithPreview("Preview that never comes");
		// the service takes the fax, then can't be reached while the app waits for its preview
		final long end = System.currentTimeMillis() + 15000;
		while (app.getLastSentFaxResult() == null && System.currentTimeMillis() < end)
			Thread.sleep(20);
		pointAppAtNoService();
		dialogShowing(mNewFax.getString(R.string.new_fax_getting_preview_failed));
		// No preview screen is started after the failure.
		assertEquals(null, shadowOf(mNewFax).peekNextStartedActivity());
	}

	@Test
	public void pageThatCannotBeLoadedOrSavedShowsItsDialog() throws Exception {
		final FaxEditActivity edit = editFocusedPage(sendForPreview("Save this page on the second try"));
		// The editor already has its page, so only the save meets the unreachable service.
		pointAppAtNoService();
		edit.findViewById(R.id.fe_btn_save).performClick();
		final Dialog failed = dialogShowing(edit.getString(R.string.fax_edit_failed_to_save_page));
		// The service is reachable again before Retry, so the second save attempt succeeds.
		pointAppAtStub();
		failed.findViewById(R.id.dialog_leftButton).performClick(); // Retry
		waitFor(edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		// Following the segment layout checked above, this names fax 0, code nocode, page 1, which
		// the service doesn't have.
		final FaxEditActivity missing = Robolectric.buildActivity(FaxEditActivity.class,
				new Intent(Intent.ACTION_EDIT, Uri.parse("fax:/0/nocode/1"))).setup().get();
		// The unavailable-page dialog's right button closes the editor.
		dialogShowing(missing.getString(R.string.fax_edit_dialog_fax_page_unavailable)).findViewById(R.id.dialog_rightButton).performClick();
		assertTrue(missing.isFinishing());
	}

	@Test
	public void pageAnsweredWithoutContentLengthIsRead() throws Exception {
		// With no Content-Length, the body ends only when the server closes the connection, and
		// all of it must still reach the stream.
		serve("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\npage bytes");
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new GetFaxPageTransaction(false, "1", "code", 1, bytes, null).connect(false);
		assertEquals("page bytes", bytes.toString("ISO-8859-1"));
	}

	@Test
	public void cookiesAreSentBackByTheirAttributes() throws Exception {
		final String empty = "Content-Length: 0\r\nConnection: close\r\n\r\n";
		// The first answer sets sid with Path=/ and tls marked Secure. The second is empty and
		// only captures the next request's head.
		final List<String> heads = serve("HTTP/1.1 200 OK\r\nSet-Cookie: sid=YWI=; Path=/\r\nSet-Cookie: tls=1; Secure\r\n" + empty,
				"HTTP/1.1 200 OK\r\n" + empty);
		new GetFaxPageTransaction(false, "1", "code", 1, new ByteArrayOutputStream(), null).connect(false);
		new GetFaxPageTransaction(false, "1", "code", 1, new ByteArrayOutputStream(), null).connect(false);
		// The cookie store is static, so it is cleared before asserting, keeping these cookies
		// from reaching later tests whatever the outcome.
		HttpUrlConnectionWrapper.cookies.clear();
		// The head must carry sid with its value whole and as the only cookie; the Secure one is
		// held back because the request is plain HTTP. The head doubles as the failure message.
		assertTrue(heads.get(1), heads.get(1).contains("\nCookie: sid=YWI=\n"));
	}
}
