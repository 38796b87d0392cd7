// Stand-in server for tests and the start: answers the app's WFS, WMS, tile, hydrograph and PDF
// requests from a small data file on 127.0.0.1. Not the real services; nothing here is canned.
//
// Data file (UTF-8, one entry a line; '#' comments and blank lines skipped; coordinates in degrees):
//   feature <layer> point <lat> <lon> key=value;key=value
//   feature <layer> line <lat> <lon> <lat> <lon> ... | key=value;key=value
//   feature <layer> box <minLat> <minLon> <maxLat> <maxLon> key=value;key=value
//   gage <id> <action> <flood> <moderate> <major> <current>
//   address <lat> <lon> <postal code> | <address line>;<address line>...
// An address is a place that the geocoder knows (see ShadowGeocoder); its lines are split on ';'.
// Attributes are split on ';' then at the first '=' (values may hold ',' and spaces, not ';')
// and keep the file's order. Any kind may put '|' before its attributes; lines need it.
// A box is an area (hit by WMS GetFeatureInfo, filled on tiles); points and lines have no area.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.Files;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.*;

public final class StandInServer {

	// one feature; c holds lat,lon pairs (a box holds its two corners)
	private static final class Feature {
		final String layer, kind;
		final double[] c;
		final List<String[]> attrs;
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;

		Feature(String layer, String kind, double[] c, List<String[]> attrs) {
			this.layer = layer; this.kind = kind; this.c = c; this.attrs = attrs;
			for (int i = 0; i < c.length; i += 2) {
				minLat = Math.min(minLat, c[i]); maxLat = Math.max(maxLat, c[i]);
				minLon = Math.min(minLon, c[i + 1]); maxLon = Math.max(maxLon, c[i + 1]);
			}
		}

		// inside or touching b = {minLon, minLat, maxLon, maxLat}; lines test each segment
		boolean touches(double[] b) {
			if (maxLon < b[0] || minLon > b[2] || maxLat < b[1] || minLat > b[3]) return false;
			if (!kind.equals("line") || b[2] <= b[0] || b[3] <= b[1]) return true;
			Rectangle2D r = new Rectangle2D.Double(b[0], b[1], b[2] - b[0], b[3] - b[1]);
			for (int i = 2; i < c.length; i += 2) {
				if (r.intersectsLine(c[i - 1], c[i - 2], c[i + 1], c[i])) return true;
			}
			return false;
		}

		// only areas hold a point
		boolean holds(double lat, double lon) {
			return kind.equals("box") && lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
		}
	}

	// one address that the geocoder shadow knows
	static final class Place {
		final double lat, lon;
		final String postalCode;
		final List<String> lines = new ArrayList<>();

		Place(double lat, double lon, String postalCode) {
			this.lat = lat; this.lon = lon; this.postalCode = postalCode;
		}
	}

	private final List<Feature> features = new ArrayList<>();
	private final Map<String, double[]> gages = new HashMap<>();
	// the known addresses
	final List<Place> places = new ArrayList<>();
	// the server started last and not stopped, for the geocoder shadow
	static volatile StandInServer running;
	private final List<String> log = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private ExecutorService pool;
	private int port;

	public StandInServer(File dataFile) throws IOException {
		for (String raw : Files.readAllLines(dataFile.toPath(), UTF_8)) {
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			try {
				String[] t = line.split("\\s+");
				if (t[0].equals("gage") && t.length == 7) {
					gages.put(t[1].toUpperCase(Locale.ROOT), numbers(t, 2, 7));
				} else if (t[0].equals("feature") && t.length >= 3) {
					features.add(feature(line, t[2]));
				} else if (t[0].equals("address") && line.indexOf('|') > 0) {
					String[] head = line.substring(0, line.indexOf('|')).trim().split("\\s+");
					if (head.length != 4) throw new IllegalArgumentException("wrong address");
					Place place = new Place(Double.parseDouble(head[1]), Double.parseDouble(head[2]), head[3]);
					for (String l : line.substring(line.indexOf('|') + 1).split(";")) if (!l.isBlank()) place.lines.add(l.trim());
					places.add(place);
				} else {
					throw new IllegalArgumentException("unknown entry");
				}
			} catch (RuntimeException e) {
				throw new IOException(dataFile + ": bad line \"" + raw + "\": " + e.getMessage(), e);
			}
		}
	}

	private static Feature feature(String line, String kind) {
		String attrs = "";
		String[] t;
		int bar = line.indexOf('|');
		if (bar >= 0) {
			attrs = line.substring(bar + 1);
			t = line.substring(0, bar).trim().split("\\s+");
		} else {
			// points and boxes have a fixed count of words before the attributes
			int n = kind.equals("point") ? 5 : kind.equals("box") ? 7 : 0;
			t = line.split("\\s+", n == 0 ? 0 : n + 1);
			if (n > 0 && t.length > n) {
				attrs = t[n];
				t = Arrays.copyOf(t, n);
			}
		}
		double[] c = numbers(t, 3, t.length);
		boolean ok = kind.equals("point") ? c.length == 2 : kind.equals("box") ? c.length == 4
				: kind.equals("line") && c.length >= 4 && c.length % 2 == 0;
		if (!ok) throw new IllegalArgumentException("wrong coordinates for " + kind);
		List<String[]> list = new ArrayList<>();
		for (String kv : attrs.split(";")) {
			if (kv.isBlank()) continue;
			int eq = kv.indexOf('=');
			if (eq < 0) throw new IllegalArgumentException("attribute without '=': " + kv);
			list.add(new String[] {kv.substring(0, eq).trim(), kv.substring(eq + 1).trim()});
		}
		return new Feature(t[1], kind, c, list);
	}

	private static double[] numbers(String[] t, int from, int to) {
		double[] d = new double[to - from];
		for (int i = from; i < to; i++) d[i - from] = Double.parseDouble(t[i]);
		return d;
	}

	// starts on a free port and points the JVM's http proxy at it
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool(r -> { Thread th = new Thread(r, "standin-http"); th.setDaemon(true); return th; });
		server.setExecutor(pool);
		server.start();
		port = server.getAddress().getPort();
		running = this;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	public void stop() {
		if (server == null) return;
		server.stop(0);
		pool.shutdownNow();
		server = null;
		if (running == this) running = null;
		// drop the proxy only if it is still ours
		if (String.valueOf(port).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	// every request URI so far, oldest first (thread-safe and live)
	public List<String> requests() {
		return log;
	}

	// routes by the path's last segment and the query, never by host
	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		log.add(uri.toString());
		try {
			String path = uri.getPath() == null ? "" : uri.getPath();
			String last = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
			Map<String, String> q = query(uri);
			String request = q.getOrDefault("request", "");
			if (last.equals("hydrograph_to_xml.php")) {
				double[] g = gages.get(q.getOrDefault("gage", "").toUpperCase(Locale.ROOT));
				send(ex, g == null ? 404 : 200, "text/xml", g == null ? "no such gage\n" : hydrograph(g));
			} else if (last.equals("ifloodquery.aspx")) {
				send(ex, 200, "application/pdf", pdf("Flood report for " + q.getOrDefault("address", "")
						+ " at " + q.getOrDefault("y", "") + ", " + q.getOrDefault("x", "")));
			} else if (last.equals("productview")) {
				send(ex, 200, "application/pdf", pdf("LOMA case " + q.getOrDefault("id", "")));
			} else if (request.equalsIgnoreCase("GetFeature")) {
				send(ex, 200, "text/xml; subtype=gml/3.1.1", getFeature(q));
			} else if (request.equalsIgnoreCase("GetFeatureInfo")) {
				send(ex, 200, "text/plain", getFeatureInfo(q));
			} else if (q.keySet().containsAll(List.of("layers", "zoom", "x", "y"))) {
				send(ex, 200, "image/png", tile(q));
			} else {
				send(ex, 404, "text/plain", "not found\n");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain", "bad request: " + e + "\n");
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// parameter names lower-cased; the first of a repeated name wins
	private static Map<String, String> query(URI uri) {
		Map<String, String> q = new HashMap<>();
		if (uri.getRawQuery() == null) return q;
		for (String p : uri.getRawQuery().split("&")) {
			int eq = p.indexOf('=');
			String k = eq < 0 ? p : p.substring(0, eq);
			String v = eq < 0 ? "" : p.substring(eq + 1);
			q.putIfAbsent(URLDecoder.decode(k, UTF_8).toLowerCase(Locale.ROOT), URLDecoder.decode(v, UTF_8));
		}
		return q;
	}

	// "x1,y1,x2,y2[,crs]" as {minLon, minLat, maxLon, maxLat}, corners in either order
	private static double[] bbox(Map<String, String> q) {
		double[] d = numbers(q.getOrDefault("bbox", "").split(","), 0, 4);
		return new double[] {Math.min(d[0], d[2]), Math.min(d[1], d[3]), Math.max(d[0], d[2]), Math.max(d[1], d[3])};
	}

	// WFS 1.1.0 GML, one feature a line; EPSG:4326 coordinates are written "lat lon"
	private String getFeature(Map<String, String> q) {
		// Only TYPENAME and BBOX shape the answer; MAXFEATURES, FILTER, PROPERTYNAME and SRSNAME
		// are ignored, where a WFS 1.1.0 server honours them. A request without BBOX fails to
		// parse and gets a 400, where WFS would return every feature.
		double[] b = bbox(q);
		Set<String> types = new LinkedHashSet<>();
		StringBuilder ns = new StringBuilder(" xmlns:nfhl=\"urn:standin:nfhl\"");
		for (String t : q.getOrDefault("typename", "").split(",")) {
			if (t.isBlank()) continue;
			types.add(t.trim());
			String p = prefix(t.trim());
			if (!p.matches("nfhl|gml|wfs") && ns.indexOf(" xmlns:" + p + "=") < 0) {
				ns.append(" xmlns:").append(p).append("=\"urn:standin:").append(p).append('"');
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wfs:FeatureCollection"
				+ " xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\"" + ns + ">\n");
		for (String type : types) {
			for (Feature f : features) {
				if (!f.layer.equalsIgnoreCase(type) || !f.touches(b)) continue;
				sb.append("<gml:featureMember><").append(type).append('>');
				for (String[] a : f.attrs) {
					String el = prefix(type) + ":" + a[0];
					sb.append('<').append(el).append('>').append(esc(a[1])).append("</").append(el).append('>');
				}
				sb.append(geometry(f)).append("</").append(type).append("></gml:featureMember>\n");
			}
		}
		return sb.append("</wfs:FeatureCollection>\n").toString();
	}

	private static String prefix(String type) {
		int colon = type.indexOf(':');
		return colon > 0 ? type.substring(0, colon) : "nfhl";
	}

	private static String geometry(Feature f) {
		double[] c = f.c;
		if (f.kind.equals("point")) return "<gml:Point><gml:pos>" + num(c[0]) + " " + num(c[1]) + "</gml:pos></gml:Point>";
		if (f.kind.equals("box")) c = new double[] {c[0], c[1], c[0], c[3], c[2], c[3], c[2], c[1], c[0], c[1]};
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.length; i++) sb.append(i == 0 ? "" : " ").append(num(c[i]));
		String list = "<gml:posList>" + sb + "</gml:posList>";
		return f.kind.equals("line") ? "<gml:LineString>" + list + "</gml:LineString>"
				: "<gml:Polygon><gml:exterior><gml:LinearRing>" + list + "</gml:LinearRing></gml:exterior></gml:Polygon>";
	}

	private static String num(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	// WMS: "table:<name>" then "key = value" for each area holding the centre of BBOX
	private String getFeatureInfo(Map<String, String> q) {
		// The point asked about is always the centre of BBOX, and X, Y (or I, J), WIDTH, HEIGHT
		// and INFO_FORMAT are ignored. WMS GetFeatureInfo instead picks pixel X, Y of a WIDTH by
		// HEIGHT map and answers in INFO_FORMAT.
		double[] b = bbox(q);
		double lon = (b[0] + b[2]) / 2, lat = (b[1] + b[3]) / 2;
		StringBuilder sb = new StringBuilder();
		for (String layer : q.getOrDefault("query_layers", "").split(",")) {
			layer = layer.trim();
			if (layer.isEmpty()) continue;
			sb.append("table:").append(layer.substring(layer.indexOf(':') + 1)).append('\n');
			for (Feature f : features) {
				if (!f.layer.equalsIgnoreCase(layer) || !f.holds(lat, lon)) continue;
				for (String[] a : f.attrs) sb.append(a[0]).append(" = ").append(a[1]).append('\n');
			}
		}
		return sb.toString();
	}

	// 256 px web-Mercator tile (2^zoom tiles a side, x east, y south); transparent where nothing lies
	private byte[] tile(Map<String, String> q) throws IOException {
		double world = 256 * Math.pow(2, Integer.parseInt(q.get("zoom").trim()));
		double ox = Long.parseLong(q.get("x").trim()) * 256.0, oy = Long.parseLong(q.get("y").trim()) * 256.0;
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (String layer : q.get("layers").split(",")) {
			// translucent colour picked from the layer name
			Color hue = Color.getHSBColor((layer.trim().hashCode() & 0xffff) / 65536f, 0.85f, 0.9f);
			g.setColor(new Color(hue.getRed(), hue.getGreen(), hue.getBlue(), 160));
			for (Feature f : features) {
				if (!f.layer.equalsIgnoreCase(layer.trim())) continue;
				// pixels from the tile's top-left corner
				double[] p = new double[f.c.length];
				double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
				for (int i = 0; i < p.length; i += 2) {
					double lat = Math.toRadians(f.c[i]);
					p[i] = (f.c[i + 1] + 180) / 360 * world - ox;
					p[i + 1] = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world - oy;
					minX = Math.min(minX, p[i]); maxX = Math.max(maxX, p[i]);
					minY = Math.min(minY, p[i + 1]); maxY = Math.max(maxY, p[i + 1]);
				}
				if (maxX < -8 || minX > 264 || maxY < -8 || minY > 264) continue;
				if (f.kind.equals("point")) {
					g.fill(new Ellipse2D.Double(p[0] - 4, p[1] - 4, 8, 8));
				} else if (f.kind.equals("box")) {
					g.fill(new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY));
				} else {
					Path2D path = new Path2D.Double();
					path.moveTo(p[0], p[1]);
					for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
					g.draw(path);
				}
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static String hydrograph(double[] s) {
		String now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MINUTES).toString();
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<site><sigstages><action>" + num(s[0]) + "</action><flood>"
				+ num(s[1]) + "</flood><moderate>" + num(s[2]) + "</moderate><major>" + num(s[3])
				+ "</major></sigstages><observed><datum><valid>" + now + "</valid><primary>" + num(s[4])
				+ "</primary></datum></observed></site>\n";
	}

	// one-page PDF with one line of Helvetica text; ASCII only, so offsets are char counts
	private static byte[] pdf(String text) {
		StringBuilder t = new StringBuilder();
		for (char ch : text.toCharArray()) {
			t.append(ch == '\\' || ch == '(' || ch == ')' ? "\\" + ch : ch < 32 || ch > 126 ? "?" : String.valueOf(ch));
		}
		String stream = "BT /F1 14 Tf 72 720 Td (" + t + ") Tj ET";
		String[] objs = {
			"<< /Type /Catalog /Pages 2 0 R >>",
			"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
			"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
			"<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
			"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
		};
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets) sb.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return sb.toString().getBytes(US_ASCII);
	}
}
