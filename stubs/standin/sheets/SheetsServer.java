// Stands in for Google's spreadsheets feed server (GData Atom, protocol version 3), which can't be
// had here. It keeps spreadsheets in memory and serves only the feeds the app's sheet tasks use:
// spreadsheets, worksheets (read, add), cells (read, set) and list rows (read, append, update).
// A test starts it on 127.0.0.1 and sets GoogleSheetsSyncSettings' feed URL to getFeedUrl().
package standin.sheets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SheetsServer {
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final String GS = "http://schemas.google.com/spreadsheets/2006";
	private static final String GSX = "http://schemas.google.com/spreadsheets/2006/extended";
	private static final String NS = " xmlns='" + ATOM + "' xmlns:gs='" + GS + "' xmlns:gsx='" + GSX
			+ "' xmlns:gd='http://schemas.google.com/g/2005'";
	private static final String FEED = "application/atom+xml";

	private static class Worksheet {
		String id, title;
		int rows, cols;
		/** row → column → value; row 1 holds the list feed's headers. */
		final TreeMap<Integer, TreeMap<Integer, String>> cells = new TreeMap<Integer, TreeMap<Integer, String>>();
		/** row → version, the row's etag. */
		final Map<Integer, Integer> versions = new HashMap<Integer, Integer>();
	}

	private static class Spreadsheet {
		String key, title;
		final List<Worksheet> worksheets = new ArrayList<Worksheet>();
	}

	private final List<Spreadsheet> mSheets = new ArrayList<Spreadsheet>();
	private int mIds = 0;
	private HttpServer mServer;
	private String mBase;

	/** Starts a server on a free port of 127.0.0.1. */
	public static SheetsServer start() throws IOException {
		SheetsServer s = new SheetsServer();
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.mServer.createContext("/feeds/", s::handle);
		s.mServer.start();
		s.mBase = "http://127.0.0.1:" + s.mServer.getAddress().getPort() + "/feeds/";
		return s;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The spreadsheets feed, the one URL the app is given. */
	public String getFeedUrl() {
		return mBase + "spreadsheets/private/full";
	}

	/** Adds a spreadsheet as its owner would create it: with one empty worksheet "Sheet1". */
	public synchronized void addSpreadsheet(String title) {
		Spreadsheet s = new Spreadsheet();
		s.key = "key" + (++mIds);
		s.title = title;
		mSheets.add(s);
		addWorksheet(s, "Sheet1", 1000, 26);
	}

	/** Writes the values into the first empty row of the worksheet (row 1 when it is empty). */
	public synchronized void addRow(String sheet, String worksheet, String... values) {
		Worksheet w = find(sheet, worksheet);
		int row = w.cells.isEmpty() ? 1 : firstEmptyRow(w);
		for (int c = 0; c < values.length; c++) {
			set(w, row, c + 1, values[c]);
		}
	}

	/** The worksheet's rows as the list feed sees them: header → value, from row 2 to the first empty row. */
	public synchronized List<Map<String, String>> getRows(String sheet, String worksheet) {
		Worksheet w = find(sheet, worksheet);
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (int r = 2; r < firstEmptyRow(w); r++) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (Map.Entry<Integer, String> h : headers(w).entrySet()) {
				row.put(h.getValue(), value(w, r, h.getKey()));
			}
			rows.add(row);
		}
		return rows;
	}

	/** The cell's value, "" when empty. */
	public synchronized String getCell(String sheet, String worksheet, int row, int col) {
		return value(find(sheet, worksheet), row, col);
	}

	private Worksheet find(String sheet, String worksheet) {
		for (Spreadsheet s : mSheets) {
			if (s.title.equals(sheet)) {
				for (Worksheet w : s.worksheets) {
					if (w.title.equals(worksheet)) {
						return w;
					}
				}
			}
		}
		throw new IllegalArgumentException("no worksheet " + sheet + "/" + worksheet);
	}

	private Worksheet addWorksheet(Spreadsheet s, String title, int rows, int cols) {
		Worksheet w = new Worksheet();
		w.id = "od" + (++mIds);
		w.title = title;
		w.rows = rows;
		w.cols = cols;
		s.worksheets.add(w);
		return w;
	}

	private static void set(Worksheet w, int row, int col, String value) {
		if (!w.cells.containsKey(row)) {
			w.cells.put(row, new TreeMap<Integer, String>());
		}
		if (value == null || value.isEmpty()) {
			w.cells.get(row).remove(col);
		} else {
			w.cells.get(row).put(col, value);
		}
		if (w.cells.get(row).isEmpty()) {
			w.cells.remove(row);
		}
		Integer v = w.versions.get(row);
		w.versions.put(row, v == null ? 1 : v + 1);
	}

	private static String value(Worksheet w, int row, int col) {
		TreeMap<Integer, String> r = w.cells.get(row);
		return r == null || !r.containsKey(col) ? "" : r.get(col);
	}

	/** The list feed ends before the first empty row after the header row. */
	private static int firstEmptyRow(Worksheet w) {
		int r = 2;
		while (w.cells.containsKey(r)) {
			r++;
		}
		return r;
	}

	/** Column → list feed key: the header text in lower case without spaces and punctuation. */
	private static Map<Integer, String> headers(Worksheet w) {
		Map<Integer, String> h = new TreeMap<Integer, String>();
		TreeMap<Integer, String> row = w.cells.get(1);
		if (row != null) {
			for (Map.Entry<Integer, String> e : row.entrySet()) {
				h.put(e.getKey(), e.getValue().toLowerCase().replaceAll("[^a-z0-9.-]", ""));
			}
		}
		return h;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Any Authorization header that starts with "Bearer " passes, and the token itself is
			// never checked, unlike Google's server, which answers 401 to a token that is invalid
			// or expired.
			if (auth == null || !auth.startsWith("Bearer ")) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"" + mBase + "\"");
				reply(ex, 401, "text/plain", "Authorization required");
				return;
			}
			// feeds/<kind>/<key>[/<worksheet>]/private/full[/<row>]
			String[] p = ex.getRequestURI().getPath().substring("/feeds/".length()).split("/");
			String method = ex.getRequestMethod();
			Spreadsheet s = null;
			Worksheet w = null;
			int at = p[0].equals("spreadsheets") ? 1 : p[0].equals("worksheets") ? 2 : 3;
			for (Spreadsheet x : mSheets) {
				if (p.length > 1 && x.key.equals(p[1])) {
					s = x;
					for (Worksheet y : x.worksheets) {
						if (at == 3 && p.length > 2 && y.id.equals(p[2])) {
							w = y;
						}
					}
				}
			}
			if (p.length < at + 2 || p.length > at + (p[0].equals("list") ? 3 : 2)
					|| !p[at].equals("private") || !p[at + 1].equals("full")
					|| (at > 1 && s == null) || (at == 3 && w == null)) {
				reply(ex, 404, "text/plain", "Not found");
			} else if (p[0].equals("spreadsheets") && method.equals("GET")) {
				StringBuilder sb = feedHead(getFeedUrl(), "Available Spreadsheets", false);
				// Every spreadsheet held is listed whatever the token, while Google's feed lists
				// only the spreadsheets the token's user can open.
				for (Spreadsheet x : mSheets) {
					sb.append(spreadsheetEntry(x));
				}
				reply(ex, 200, FEED, sb.append("</feed>").toString());
			} else if (p[0].equals("worksheets") && method.equals("GET")) {
				StringBuilder sb = feedHead(worksheetsUrl(s), s.title, true);
				for (Worksheet x : s.worksheets) {
					sb.append(worksheetEntry(s, x));
				}
				reply(ex, 200, FEED, sb.append("</feed>").toString());
			} else if (p[0].equals("worksheets") && method.equals("POST")) {
				Map<String, String> in = parse(ex);
				Worksheet x = addWorksheet(s, in.get("title"), Integer.parseInt(in.get("rowCount")),
						Integer.parseInt(in.get("colCount")));
				reply(ex, 201, FEED, worksheetEntry(s, x));
			} else if (p[0].equals("cells") && method.equals("GET")) {
				StringBuilder sb = feedHead(cellsUrl(s, w), w.title, true);
				for (Map.Entry<Integer, TreeMap<Integer, String>> r : w.cells.entrySet()) {
					for (Integer c : r.getValue().keySet()) {
						sb.append(cellEntry(s, w, r.getKey(), c));
					}
				}
				reply(ex, 200, FEED, sb.append("</feed>").toString());
			} else if (p[0].equals("cells") && method.equals("POST")) {
				Map<String, String> in = parse(ex);
				int row = Integer.parseInt(in.get("row"));
				int col = Integer.parseInt(in.get("col"));
				set(w, row, col, in.get("inputValue"));
				reply(ex, 201, FEED, cellEntry(s, w, row, col));
			} else if (p[0].equals("list") && p.length == 5 && method.equals("GET")) {
				StringBuilder sb = feedHead(listUrl(s, w), w.title, true);
				for (int r = 2; r < firstEmptyRow(w); r++) {
					sb.append(listEntry(s, w, r));
				}
				reply(ex, 200, FEED, sb.append("</feed>").toString());
			} else if (p[0].equals("list") && p.length == 5 && method.equals("POST")) {
				int row = firstEmptyRow(w);
				writeRow(w, row, parse(ex));
				reply(ex, 201, FEED, listEntry(s, w, row));
			} else if (p[0].equals("list") && p.length == 6 && method.equals("PUT")) {
				int row = Integer.parseInt(p[5]);
				String match = ex.getRequestHeaders().getFirst("If-Match");
				if (row < 2 || row >= firstEmptyRow(w)) {
					reply(ex, 404, "text/plain", "Row not found");
				} else if (match != null && !match.equals("*") && !match.equals(etag(w, row))) {
					reply(ex, 412, "text/plain", "Etags mismatch");
				} else {
					writeRow(w, row, parse(ex));
					reply(ex, 200, FEED, listEntry(s, w, row));
				}
			} else {
				// DELETE falls through to this 405 for rows and worksheets alike, whereas Google's
				// feeds delete an entry sent to its edit URL.
				reply(ex, 405, "text/plain", "Method not allowed");
			}
		} catch (Exception e) {
			reply(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	/** A list row takes the gsx values under their headers; headers not sent become empty. */
	private static void writeRow(Worksheet w, int row, Map<String, String> in) {
		for (Map.Entry<Integer, String> h : headers(w).entrySet()) {
			set(w, row, h.getKey(), in.get("gsx:" + h.getValue()));
		}
	}

	/** Reads an Atom entry: its title, gs:rowCount/colCount, gs:cell's attributes and gsx:* values. */
	private static Map<String, String> parse(HttpExchange ex) throws Exception {
		final Map<String, String> in = new HashMap<String, String>();
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.newSAXParser().parse(ex.getRequestBody(), new DefaultHandler() {
			final StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String local, String qName, Attributes a) {
				text.setLength(0);
				if (GS.equals(uri) && local.equals("cell")) {
					in.put("row", a.getValue("row"));
					in.put("col", a.getValue("col"));
					in.put("inputValue", a.getValue("inputValue"));
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String local, String qName) {
				if (GSX.equals(uri)) {
					in.put("gsx:" + local, text.toString());
				} else if (GS.equals(uri) && !local.equals("cell") || ATOM.equals(uri) && local.equals("title")) {
					in.put(local, text.toString());
				}
			}
		});
		return in;
	}

	private String worksheetsUrl(Spreadsheet s) {
		return mBase + "worksheets/" + s.key + "/private/full";
	}

	private String cellsUrl(Spreadsheet s, Worksheet w) {
		return mBase + "cells/" + s.key + "/" + w.id + "/private/full";
	}

	private String listUrl(Spreadsheet s, Worksheet w) {
		return mBase + "list/" + s.key + "/" + w.id + "/private/full";
	}

	private static String etag(Worksheet w, int row) {
		Integer v = w.versions.get(row);
		// Etags count a row's writes, so a row written three times gives "3" and an unwritten row
		// gives "0"; Google's etags are opaque strings, so code that compares them should test
		// only for equality.
		return "\"" + (v == null ? 0 : v) + "\"";
	}

	private static StringBuilder feedHead(String url, String title, boolean post) {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed" + NS + ">");
		// The updated time is the moment of the request, not of the last change as in Google's
		// feeds, so it cannot show whether a sheet was modified.
		sb.append("<id>").append(url).append("</id><updated>").append(now()).append("</updated>");
		sb.append("<title type='text'>").append(esc(title)).append("</title>");
		sb.append(link("http://schemas.google.com/g/2005#feed", url));
		if (post) {
			sb.append(link("http://schemas.google.com/g/2005#post", url));
		}
		return sb.append(link("self", url));
	}

	private static String entryHead(String id, String kind, String title, String etag) {
		return "<entry" + NS + (etag == null ? "" : " gd:etag='" + esc(etag) + "'") + "><id>" + id
				+ "</id><updated>" + now() + "</updated><category scheme='" + GS + "' term='" + GS + "#" + kind
				+ "'/><title type='text'>" + esc(title) + "</title>";
	}

	private String spreadsheetEntry(Spreadsheet s) {
		String id = getFeedUrl() + "/" + s.key;
		// version 3 clients take the worksheets feed from content's src
		return entryHead(id, "spreadsheet", s.title, null)
				+ "<content type='application/atom+xml;type=feed' src='" + worksheetsUrl(s) + "'/>"
				+ link(GS + "#worksheetsfeed", worksheetsUrl(s)) + link("self", id) + "</entry>";
	}

	private String worksheetEntry(Spreadsheet s, Worksheet w) {
		String id = worksheetsUrl(s) + "/" + w.id;
		// version 3 clients take the list feed from content's src
		return entryHead(id, "worksheet", w.title, null)
				+ "<content type='application/atom+xml;type=feed' src='" + listUrl(s, w) + "'/>"
				+ link(GS + "#listfeed", listUrl(s, w))
				+ link(GS + "#cellsfeed", cellsUrl(s, w)) + link("self", id)
				+ "<gs:rowCount>" + w.rows + "</gs:rowCount><gs:colCount>" + w.cols + "</gs:colCount></entry>";
	}

	private String cellEntry(Spreadsheet s, Worksheet w, int row, int col) {
		String id = cellsUrl(s, w) + "/R" + row + "C" + col;
		String v = esc(value(w, row, col));
		return entryHead(id, "cell", "R" + row + "C" + col, null) + "<content type='text'>" + v + "</content>"
				+ link("self", id) + link("edit", id) + "<gs:cell row='" + row + "' col='" + col
				+ "' inputValue='" + v + "'>" + v + "</gs:cell></entry>";
	}

	private String listEntry(Spreadsheet s, Worksheet w, int row) {
		String id = listUrl(s, w) + "/" + row;
		StringBuilder sb = new StringBuilder(entryHead(id, "list", value(w, row, 1), etag(w, row)));
		sb.append("<content type='text'></content>").append(link("self", id)).append(link("edit", id));
		for (Map.Entry<Integer, String> h : headers(w).entrySet()) {
			sb.append("<gsx:").append(h.getValue()).append('>').append(esc(value(w, row, h.getKey())))
					.append("</gsx:").append(h.getValue()).append('>');
		}
		return sb.append("</entry>").toString();
	}

	private static String link(String rel, String href) {
		return "<link rel='" + rel + "' type='application/atom+xml' href='" + href + "'/>";
	}

	private static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
				.replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
