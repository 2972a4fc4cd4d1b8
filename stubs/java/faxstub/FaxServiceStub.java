/*
 * A small working stand-in for the fax-to-mail service the app reaches over HTTP, for local runs and
 * tests. One process, state in memory, listening on 127.0.0.1. It answers the pages the app's
 * transactions (com.galravo.fax2mail.Protocol) request, each answer computed from the request:
 * login, agreement, file upload and sendfax, fax status with preview approve/cancel, page images,
 * page replacement, the in/out fax lists and the settings. A request of an unknown or expired
 * session is answered ##LOGIN##; page images and page replacement are reached by the fax's code.
 * Accounts come from accounts.txt ("username password faxnumber state", state one of active,
 * blocked, noservice, unavailable) and the agreement from agreement.txt, both in the data folder.
 * Run: java faxstub.FaxServiceStub <port, 0 picks a free one> [dataDir, default "stubs"]
 */
package faxstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class FaxServiceStub {
	/** Account states; the index of a refused one plus one is its LoginTransaction error code. */
	private static final List<String> STATES = List.of("active", "blocked", "noservice", "unavailable");
	/** CheckFaxResult status names in FaxStatus ordinal order; PREVIEW (held) lists as READY. */
	private static final List<String> LIST_STATES = List.of("READY", "SENDING", "SENT", "FAILED", "CANCELED");
	private static final int STATUS_RECEIVED = 5;
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static class Account {
		final String user, password, fax, state;
		final String[] emails = {"", "", ""};
		int pdf = 0, sms = 0;
		boolean canUpdate = true;
		final Map<String, byte[]> uploads = new HashMap<>();
		final List<Fax> out = new ArrayList<>(), in = new ArrayList<>();

		Account(String[] f) {
			user = f[0]; password = f[1]; fax = f[2]; state = f[3];
		}
	}

	private static class Fax {
		final String id, code, to;
		final Account from;
		final Date date = new Date();
		/** One entry a page: the uploaded bytes, or null for a generated page. */
		final List<byte[]> pages;
		final int preview;
		String status;

		Fax(String id, String code, Account from, String to, List<byte[]> pages, int preview) {
			this.id = id; this.code = code; this.from = from; this.to = to; this.pages = pages; this.preview = preview;
			status = preview == 1 ? "PREVIEW" : "SENT";
		}
	}

	private record Session(Account account, String key) {}

	private final Map<String, Account> mAccounts = new LinkedHashMap<>();
	private final String mAgreement;
	private final Map<String, Session> mSessions = new HashMap<>();
	private final Map<String, Fax> mFaxes = new HashMap<>();
	private final SecureRandom mRandom = new SecureRandom();
	private int mNextId = 1;
	private HttpServer mServer;
	private ExecutorService mExecutor;

	public FaxServiceStub(File dataDir) {
		try {
			for (String line : Files.readAllLines(new File(dataDir, "accounts.txt").toPath())) {
				String[] f = line.trim().split("\\s+");
				if (f.length < 4 || f[0].startsWith("#"))
					continue;
				if (!STATES.contains(f[3]))
					throw new IllegalArgumentException("Unknown account state in accounts.txt: " + line);
				mAccounts.put(f[0], new Account(f));
			}
			mAgreement = Files.readString(new File(dataDir, "agreement.txt").toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Binds 127.0.0.1 on port (0 picks a free one) and returns the port. */
	public int start(int port) {
		try {
			mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor = Executors.newCachedThreadPool());
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdown();
	}

	/** Every current session becomes unknown, so the app's next request gets ##LOGIN##. */
	public synchronized void expireSessions() {
		mSessions.clear();
	}

	public static void main(String[] args) {
		System.setProperty("java.awt.headless", "true");
		System.out.println(new FaxServiceStub(new File(args.length > 1 ? args[1] : "stubs")).start(Integer.parseInt(args[0])));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			final byte[] body = ex.getRequestBody().readAllBytes();
			final String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			final Map<String, String> p = new HashMap<>();
			decode(ex.getRequestURI().getRawQuery(), p);
			if (type.startsWith("application/x-www-form-urlencoded"))
				decode(new String(body, StandardCharsets.UTF_8), p);
			final String page = ex.getRequestURI().getPath().substring(1);
			switch (page) {
			case "mobileapp/getagreement.asp":
				answer(ex, 200, "text/plain; charset=UTF-8", mAgreement.getBytes(StandardCharsets.UTF_8));
				return;
			case "mobileapp/mobilelogin.asp":
				json(ex, login(p));
				return;
			case "mobileapp/getfaxth.asp":
			case "mobileapp/getfaxpg.asp":
			case "mobileapp/updfaxpg.asp":
				final Fax fax = mFaxes.get(p.get("faxid"));
				final int n = Integer.parseInt(p.getOrDefault("page", "0"));
				if (fax == null || !fax.code.equals(p.get("code")) || n < 1 || n > fax.pages.size()) {
					answer(ex, 404, "text/plain", ("No such fax page: " + p).getBytes(StandardCharsets.UTF_8));
				} else if (page.endsWith("updfaxpg.asp")) {
					fax.pages.set(n - 1, part(body, type));
					json(ex, map("Result", "OK"));
				} else {
					final byte[] image = fax.pages.get(n - 1);
					answer(ex, 200, image == null ? "image/png" : "application/octet-stream", image == null ? blankPage() : image);
				}
				return;
			case "mobileapp/uploadf.asp":
			case "sendfax":
			case "mobileapp/faxstatus.asp":
			case "mobileapp/faxeslist.asp":
			case "mobileapp/settings.asp":
				final Session s = mSessions.get(p.get("ssid"));
				if (s == null || !s.key().equals(p.get("SessKey")))
					answer(ex, 200, "text/plain", "##LOGIN##".getBytes(StandardCharsets.UTF_8));
				else
					sessionPage(ex, page, p, body, type, s.account());
				return;
			default:
				answer(ex, 404, "text/plain", ("Unknown page: " + page).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			answer(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void sessionPage(HttpExchange ex, String page, Map<String, String> p, byte[] body, String type, Account a) throws Exception {
		switch (page) {
		case "mobileapp/uploadf.asp":
			// SendFaxTransaction's TEST request carries test=1; each following one is a file.
			if ("1".equals(p.get("test"))) {
				answer(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
			} else {
				final String id = Integer.toString(mNextId++);
				a.uploads.put(id, part(body, type));
				answer(ex, 200, "text/plain", ("ok=" + id).getBytes(StandardCharsets.UTF_8));
			}
			return;
		case "sendfax":
			final List<byte[]> pages = new ArrayList<>();
			boolean known = true;
			for (String id : p.getOrDefault("fileids", "").split(","))
				if (!id.isEmpty()) {
					final byte[] file = a.uploads.remove(id);
					known &= file != null;
					pages.add(file);
				}
			if (!p.getOrDefault("textMessage", "").isBlank())
				pages.add(null);
			final String to = p.getOrDefault("to", "");
			if (!known || pages.isEmpty() || digits(to).isEmpty()) {
				json(ex, map("Result", "NOT_OK"));
				return;
			}
			final Fax fax = new Fax(Integer.toString(mNextId++), token(), a, to, pages, "1".equals(p.get("preview")) ? 1 : 0);
			mFaxes.put(fax.id, fax);
			a.out.add(fax);
			if (fax.preview == 0)
				deliver(fax);
			json(ex, map("Result", "OK", "id", fax.id));
			return;
		case "mobileapp/faxstatus.asp":
			final Fax f = mFaxes.get(p.get("faxid"));
			if (f == null || f.from != a) {
				answer(ex, 404, "text/plain", ("No such fax: " + p.get("faxid")).getBytes(StandardCharsets.UTF_8));
				return;
			}
			if ("PREVIEW".equals(f.status) && "Approve".equals(p.get("act")))
				deliver(f);
			else if ("PREVIEW".equals(f.status) && "Cancel".equals(p.get("act")))
				f.status = "CANCELED";
			json(ex, map("Status", f.status, "Preview", f.preview, "PreviewReady", f.preview == 1, "Code", f.code, "Pages", f.pages.size()));
			return;
		case "mobileapp/faxeslist.asp":
			final boolean in = "in".equals(p.get("type"));
			final SimpleDateFormat query = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), shown = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			final Date from = query.parse(p.get("from")), until = query.parse(p.get("to"));
			final List<Object> records = new ArrayList<>();
			final List<Fax> list = in ? a.in : a.out;
			for (int i = list.size() - 1; i >= 0; i--) {
				final Fax r = list.get(i);
				if (r.date.before(from) || r.date.after(until))
					continue;
				final boolean sent = in || "SENT".equals(r.status);
				records.add(map("Date", shown.format(r.date), "Fax", in ? r.from.fax : r.to, "Pages", r.pages.size(),
						"PgSent", sent ? r.pages.size() : 0, "Status", in ? STATUS_RECEIVED : Math.max(0, LIST_STATES.indexOf(r.status))));
			}
			json(ex, map("Records", records.size(), "Pages", records.isEmpty() ? 0 : 1, "Faxes", records));
			return;
		case "mobileapp/settings.asp":
			if ("1".equals(p.get("doupd"))) {
				for (int i = 0; i < 3; i++)
					a.emails[i] = p.getOrDefault("Email" + (i + 1), a.emails[i]);
				a.pdf = Integer.parseInt(p.getOrDefault("PDF", Integer.toString(a.pdf)));
				a.sms = Integer.parseInt(p.getOrDefault("SMS", Integer.toString(a.sms)));
				a.canUpdate = Boolean.parseBoolean(p.getOrDefault("CanUpdate", Boolean.toString(a.canUpdate)));
			}
			json(ex, map("MaxEmails", 3, "Email1", a.emails[0], "Email2", a.emails[1], "Email3", a.emails[2],
					"PDF", a.pdf, "SMS", a.sms, "CanUpdate", a.canUpdate));
			return;
		}
	}

	private Map<String, Object> login(Map<String, String> p) {
		final Account a = mAccounts.get(p.get("username"));
		final int state = a == null || !a.password.equals(p.get("password")) ? -1 : STATES.indexOf(a.state);
		if (state != 0)
			return map("Error", state < 0 ? 1 : state + 1);
		final String sid = token(), key = token();
		mSessions.put(sid, new Session(a, key));
		return map("Result", "OK", "SID", sid, "SessKey", key, "Services", map("FaxIn", true, "FaxOut", true));
	}

	/** Sends the fax; a fax to another account's number also lands in that account's incoming list. */
	private void deliver(Fax fax) {
		fax.status = "SENT";
		for (Account a : mAccounts.values())
			if (line(a.fax).equals(line(fax.to)))
				a.in.add(fax);
	}

	/** The line a number reaches: its digits in the local form, a leading 972 dialled as 0. */
	private static String line(String number) {
		return digits(number).replaceFirst("^972", "0");
	}

	private String token() {
		return String.format("%016x", mRandom.nextLong());
	}

	private static String digits(String s) {
		return s.replaceAll("\\D", "");
	}

	private static Map<String, Object> map(Object... kv) {
		final Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static void decode(String query, Map<String, String> p) {
		if (query == null)
			return;
		for (String kv : query.split("&")) {
			final int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	/** The content of the first part of a multipart body (the app sends one part, which ends at the closing boundary). */
	private static byte[] part(byte[] body, String type) {
		final int b = type.indexOf("boundary=");
		final String s = new String(body, StandardCharsets.ISO_8859_1);
		final int start = s.indexOf("\r\n\r\n") + 4;
		if (b < 0 || start < 4)
			throw new IllegalArgumentException("Not a multipart body");
		int end = s.indexOf("\r\n--" + type.substring(b + 9), start);
		if (end < 0)
			end = s.endsWith("\r\n") ? s.length() - 2 : s.length();
		return Arrays.copyOfRange(body, start, end);
	}

	/** A plain white page with a grey frame, standing in for a page the service would render. */
	private static byte[] blankPage() throws IOException {
		final BufferedImage image = new BufferedImage(210, 297, BufferedImage.TYPE_BYTE_GRAY);
		final Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 210, 297);
		g.setColor(Color.GRAY);
		g.drawRect(4, 4, 201, 288);
		g.dispose();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, Object value) throws IOException {
		answer(ex, 200, "application/json; charset=UTF-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
	}

	/** Every answer carries Content-Length (an empty one is sent as length 0, not chunked). */
	private static void answer(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
