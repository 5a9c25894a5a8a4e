// Stands in for every server the app calls: its own servers (settings, articles, images, videos, news,
// tweets, article lists, ScaleImage, chat, the house banner, AT&T direct billing), the public APIs of
// apihandler/ (opensearch, geonames, infochimps) and the images their answers point at, all worked out
// from the request and data.txt beside this file.
package com.calvolin.stubserver;

import com.calvolin.android_wiki2_library.local.Language;
import com.calvolin.android_wiki2_library.util.Utilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.ToDoubleFunction;
import java.util.function.ToLongFunction;
import java.util.stream.IntStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers HTTP and HTTPS requests on loopback ports with content built from the request and from
 * key=value lines of data.txt, which the static block reads before building the article list.
 * start() must run first: it opens the servers and a CONNECT tunnel once, then routes the JVM's
 * http and https traffic to them through proxy properties. handle() works under the class lock and
 * merges the query and the body into one parameter map. It passes that map to answer(), which
 * picks a reply by host, then by path, then by Command. Most Command replies are binary: a status
 * byte of 0 followed by the fields, or 9 followed by two strings. Views, chat rooms and profiles
 * are kept in static collections and last as long as the JVM.
 */
public class StubServer implements HttpHandler
{
	public record Article(String title, String lang, String summary, String lat, String lon, int views, int trend, int w, int h, String colour, boolean adult) {}
	public record View(String title, String lang, long time) {}
	public record Post(long id, String uid, String name, String topic, int lang, String text, String connector, int bot, long created) {}

	static final String IMG = "http://images.stub.example/img/";
	static final Map<String, List<String>> DATA = new HashMap<>();
	public static final List<Article> ARTICLES = new ArrayList<>();
	/** The article views the article server recorded, oldest first (the live feed). */
	public static final List<View> VIEWS = new ArrayList<>();
	/** The chat rooms by topic, oldest post first. */
	public static final Map<String, List<Post>> ROOMS = new HashMap<>();
	/** Chat profiles by topic + "\n" + user id: profile message, picture URL. */
	public static final Map<String, String[]> PROFILES = new HashMap<>();
	static long sLastPostId = 0;
	static int sPort = -1, sTunnelPort;
	static final Random RANDOM = new Random();

	static
	{
		try
		{
			for (String line : Files.readAllLines(Path.of(System.getProperty("user.dir"), "stubs/server/com/calvolin/stubserver/data.txt"), UTF_8))
			{
				int i = line.indexOf('=');
				if (i > 0 && !line.startsWith("#"))
					DATA.computeIfAbsent(line.substring(0, i), k -> new ArrayList<>()).add(line.substring(i + 1));
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		for (String s : list("article"))
		{
			String[] f = s.split("\\|", -1), wh = f[7].split("x");
			ARTICLES.add(new Article(f[0], f[1], f[2], f[3], f[4], num(f[5]), num(f[6]), num(wh[0]), num(wh[1]), f[8], f[9].equals("1")));
		}
	}

	/** Starts the server once on free loopback ports, points the JVM's http and https at it and returns the http port. */
	public static synchronized int start()
	{
		String stores = System.getProperty("user.dir") + "/target/stub-";
		if (sPort < 0)
			try
			{
				listen(stores);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + sPort);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + sTunnelPort);
		System.setProperty("javax.net.ssl.trustStore", stores + "truststore.jks");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		return sPort;
	}

	static void listen(String stores) throws Exception
	{
		InetAddress lo = InetAddress.getLoopbackAddress();
		char[] pw = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(stores + "keystore.jks"), pw), pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(KeyStore.getInstance(new File(stores + "truststore.jks"), pw));
		SSLContext server = SSLContext.getInstance("TLS"), client = SSLContext.getInstance("TLS");
		server.init(kmf.getKeyManagers(), null, null);
		client.init(null, tmf.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(server));
		https.createContext("/", new StubServer());
		https.start();
		HttpServer http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		http.createContext("/", new StubServer());
		http.start();
		// https goes through a CONNECT tunnel to the local https server, whatever the host
		ServerSocket tunnel = new ServerSocket(0, 50, lo);
		daemon(() -> {
			try
			{
				while (true)
				{
					Socket c = tunnel.accept();
					daemon(() -> tunnel(c, https.getAddress().getPort()));
				}
			}
			catch (IOException e)
			{
			}
		});
		// in case the JVM's default SSL context was made before the trust store was set
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
		sPort = http.getAddress().getPort();
		sTunnelPort = tunnel.getLocalPort();
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void tunnel(Socket c, int port)
	{
		try (c; Socket s = new Socket(InetAddress.getLoopbackAddress(), port))
		{
			InputStream in = c.getInputStream();
			// skip the CONNECT request up to its blank line
			for (int n = 0, b; n < 4 && (b = in.read()) != -1; )
				n = (b == '\r' || b == '\n') ? n + 1 : 0;
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
			daemon(() -> {
				try
				{
					in.transferTo(s.getOutputStream());
				}
				catch (IOException e)
				{
				}
			});
			s.getInputStream().transferTo(c.getOutputStream());
		}
		catch (IOException e)
		{
		}
	}

	public void handle(HttpExchange x) throws IOException
	{
		synchronized (StubServer.class)
		{
			String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
			URI u = x.getRequestURI();
			String q = u.getRawQuery() == null ? "" : u.getRawQuery();
			String host = x.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			if (u.getPath().endsWith("/CP"))
				body = Utilities.DB64AD(body);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			String type;
			try
			{
				type = answer(host, u.getPath(), params(q + "&" + body), new DataOutputStream(bytes));
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
				throw e;
			}
			x.getResponseHeaders().set("Content-Type", type == null ? "text/plain" : type);
			x.sendResponseHeaders(type == null ? 404 : 200, bytes.size() == 0 ? -1 : bytes.size());
			bytes.writeTo(x.getResponseBody());
			x.close();
		}
	}

	static Map<String, String> params(String q)
	{
		Map<String, String> p = new HashMap<>();
		for (String kv : q.split("&"))
		{
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(kv.substring(0, i), decode(kv.substring(i + 1)));
		}
		return p;
	}

	/** Writes the answer and gives its content type, or null for none. */
	static String answer(String host, String path, Map<String, String> p, DataOutputStream o) throws IOException
	{
		long now = System.currentTimeMillis();
		String lang = Language.getTwoLetterLangauageAbbreviation(num(p.get("l"))), q = p.getOrDefault("q", "");
		int l = num(p.get("l")), max = p.containsKey("num") ? num(p.get("num")) : 100;
		List<Article> readable = ARTICLES.stream().filter(a -> a.lang.equals(lang) && !(a.adult && "0".equals(p.get("vulgar")))).toList();
		List<Article> about = readable.stream().filter(a -> about(a, q)).sorted(Comparator.comparingInt(a -> -pop(a))).limit(max).toList();
		if (path.startsWith("/img/"))
			return image(o, p, path.substring(path.lastIndexOf('.') + 1));
		if (host.endsWith(".wikipedia.org") && path.equals("/w/api.php"))
		{
			String code = host.substring(0, host.indexOf('.')), s = p.getOrDefault("search", "").toLowerCase();
			if (ARTICLES.stream().noneMatch(a -> a.lang.equals(code)))
				return null; // no such wiki: 404
			if (s.isBlank())
			{
				String info = "The search parameter must be set.";
				text(o, "json".equals(p.get("format")) ? "{\"error\":{\"code\":\"nosearch\",\"info\":\"" + info + "\"}}" : "<?xml version=\"1.0\"?><api><error code=\"nosearch\" info=\"" + info + "\"/></api>");
				return "json".equals(p.get("format")) ? "application/json" : "text/xml";
			}
			// A request without a limit parameter gets limit 0 here, because num(null) is 0, so no
			// titles come back; MediaWiki's opensearch uses 10 when limit is unset.
			List<Article> found = ARTICLES.stream().filter(a -> a.lang.equals(code) && a.title.toLowerCase().startsWith(s)).limit(num(p.get("limit"))).toList();
			if ("json".equals(p.get("format")))
			{
				// the titles, then their descriptions and links, each in its own array
				text(o, "[\"" + p.get("search") + "\",[" + String.join(",", found.stream().map(a -> "\"" + a.title + "\"").toList()) + "],["
					+ String.join(",", found.stream().map(a -> "\"" + a.summary + "\"").toList()) + "],["
					+ String.join(",", found.stream().map(a -> "\"http://" + host + "/wiki/" + slug(a) + "\"").toList()) + "]]");
				return "application/json";
			}
			text(o, "<?xml version=\"1.0\"?><SearchSuggestion xmlns=\"http://opensearch.org/searchsuggest2\" version=\"2.0\"><Query>" + xml(p.get("search")) + "</Query><Section>");
			for (Article a : found)
				text(o, "<Item><Text>" + xml(a.title) + "</Text><Description>" + xml(a.summary) + "</Description><Url>http://" + host + "/wiki/" + slug(a) + "</Url><Image source=\"" + xml(pic(a, 50)) + "\" width=\"50\" height=\"" + 50 * a.h / a.w + "\"/></Item>");
			text(o, "</Section></SearchSuggestion>");
			return "text/xml";
		}
		if (host.equals("api.geonames.org"))
		{
			text(o, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><geonames>");
			if (p.getOrDefault("title", "").isBlank())
				text(o, "<status message=\"missing parameter title\" value=\"14\"/>");
			// When maxRows is missing this takes 0 rows, where GeoNames returns up to 10 by
			// default. The username parameter is ignored here, while the real GeoNames service
			// answers a request without a username with an error status.
			ARTICLES.stream().filter(a -> a.lang.equals(p.get("lang")) && !a.lat.isEmpty() && about(a, p.get("title"))).limit(num(p.get("maxRows"))).forEach(a -> text(o,
				"<entry><lang>" + a.lang + "</lang><title>" + xml(a.title) + "</title><summary>" + xml(a.summary) + "</summary><lat>" + a.lat + "</lat><lng>" + a.lon
				+ "</lng><wikipediaUrl>" + a.lang + ".wikipedia.org/wiki/" + slug(a) + "</wikipediaUrl><thumbnailImg>" + xml(pic(a, 100)) + "</thumbnailImg><rank>" + pop(a) + "</rank></entry>"));
			text(o, "</geonames>");
			return "text/xml";
		}
		if (host.equals("api.infochimps.com"))
		{
			if (p.getOrDefault("prefix", "").isBlank())
			{
				text(o, "{\"error\":\"prefix is required\"}");
				return "application/json";
			}
			text(o, "{\"completions\":[" + String.join(",", ARTICLES.stream().filter(a -> a.lang.equals("en") && a.title.toLowerCase().startsWith(p.get("prefix").toLowerCase())).map(a -> "[\"" + URLEncoder.encode(a.title, UTF_8) + "\",\"" + a.summary + "\"]").toList()) + "]}");
			return "application/json";
		}
		if (!path.startsWith("/es/s/"))
		{
			text(o, "<html><head><title>" + host + "</title></head><body><h1>" + host + "</h1></body></html>");
			return "text/html";
		}
		String cmd = p.getOrDefault("Command", "");
		if (q.isBlank() && cmd.matches("Wiki2_Get(GoogleImageURLs|(YouTube|News|Twitter)SearchResults)"))
		{
			// the images screen reads the title, then the message; the other lists the message, then the title
			boolean images = cmd.contains("Image");
			error(o, images ? "No query" : "Search for something first.", images ? "Search for something first." : "No query");
			return "application/octet-stream";
		}
		switch (cmd)
		{
		case "Wiki2_GetSettings":
		{
			if (!list("site").contains(p.get("si")))
			{
				// the main menu reads the message, then the title
				error(o, "This app's site " + p.get("si") + " is not known to the server.", "Unknown site");
				break;
			}
			o.writeByte(0);
			int nav = num(p.get("nav"));
			o.writeBoolean(nav >= num(one("milestone")));
			if (nav >= num(one("milestone")))
			{
				o.writeUTF("Thank you for reading " + nav + " articles with us! Would you rate the app?");
				o.writeUTF("Thank you");
				ByteArrayOutputStream icon = new ByteArrayOutputStream();
				image(new DataOutputStream(icon), Map.of("w", "48", "h", "48", "c", "f1c40f"), "png");
				o.writeInt(icon.size());
				icon.writeTo(o);
				o.writeUTF("android.intent.action.VIEW");
				o.writeUTF("market://details?id=" + one("package"));
				o.writeBoolean(false);
			}
			String[] ads = one("ads").split(",");
			o.writeByte(num(ads[0]));
			for (int i = 1; i < ads.length; i++)
				o.writeInt(num(ads[i]));
			o.writeBoolean(Boolean.parseBoolean(one("billing")));
			for (String n : one("feedback").split(","))
				o.writeInt(num(n));
			o.writeUTF(one("topic"));
			o.writeInt(list("tab").size());
			for (String t : list("tab"))
			{
				String[] f = t.split("\\|");
				o.writeUTF(f[0]);
				o.writeInt(num(f[1]));
				o.writeUTF(f[2]);
			}
			o.writeInt(num(one("freeLimit")));
			o.writeInt(num(one("price")));
			o.writeUTF(one("package"));
			o.writeUTF(one("account"));
			o.writeUTF(one("billingKey"));
			o.writeUTF(one("fbPermissions"));
			o.writeInt(num(one("houseAd")));
			o.writeBoolean(false); // nobody has paid through AT&T
			o.writeLong(now);
			for (String k : one("adKeys").split(","))
				o.writeUTF(k);
			break;
		}
		case "Wikimobile_GetArticle":
		{
			String ti = p.getOrDefault("ti", "").replace('_', ' ').trim();
			List<Article> pick = "1".equals(p.get("random")) ? (readable.isEmpty() ? readable : List.of(readable.get(RANDOM.nextInt(readable.size()))))
				: ARTICLES.stream().filter(a -> a.lang.equals(lang) && a.title.equalsIgnoreCase(ti)).toList();
			String link = "http://" + host + "/es/s/Ctrl?Command=Wikimobile_GetArticle&ot=1&q=1&l=" + l + "&vulgar=" + p.getOrDefault("vulgar", "1") + "&ti=", page, code;
			if (pick.isEmpty())
			{
				List<Article> found = readable.stream().filter(a -> about(a, ti)).toList();
				page = "<h1>" + ti + "</h1><p>" + found.size() + " articles found</p><ul>";
				for (Article a : found)
					page += "<li><a href=\"" + link + URLEncoder.encode(a.title, UTF_8) + "\">" + a.title + "</a></li>";
				page += "</ul>";
				code = String.join("|||", ti, "0", "true", "" + found.size(), "0", "0", "" + l, "-");
			}
			else
			{
				Article a = pick.get(0);
				boolean blocked = a.adult && "0".equals(p.get("vulgar"));
				String summary = a.summary;
				for (Article b : ARTICLES)
					if (b != a)
						summary = summary.replaceFirst(Pattern.quote(b.title), Matcher.quoteReplacement("<a href=\"" + link + URLEncoder.encode(b.title, UTF_8) + "\">" + b.title + "</a>"));
				page = "<h1>" + a.title + "</h1><img src=\"" + pic(a, a.w) + "\" width=\"" + a.w + "\" height=\"" + a.h + "\"/><p>" + (blocked ? "" : summary)
					+ "</p><p><a href=\"http://" + a.lang + ".wikipedia.org/wiki/" + slug(a) + "\">" + a.lang + ".wikipedia.org</a></p>";
				code = String.join("|||", a.title, "1", "false", "" + page.length(), "0", blocked ? "1" : "0", "" + l, pic(a, a.w));
				if (!blocked)
					VIEWS.add(new View(a.title, a.lang, now));
			}
			text(o, "<html><head><title>" + code + "</title></head><body>" + page + "</body></html>");
			return "text/html; charset=utf-8";
		}
		case "Wiki2_GetPopularArticleList":
			minis(o, readable, a -> -pop(a), max, l, a -> pop(a), a -> 0);
			break;
		case "Wiki2_GetTrendingArticleList":
		{
			int days = new int[] {1, 7, 30}[num(p.get("tf"))];
			ToDoubleFunction<Article> score = a -> a.trend * days / 7 + VIEWS.stream().filter(v -> v.title.equals(a.title) && v.time > now - days * 86400000L).count();
			minis(o, readable, a -> -score.applyAsDouble(a), max, l, score, a -> 0);
			break;
		}
		case "Wiki2_GetRecentlyViewedArticleList":
		{
			List<View> seen = VIEWS.stream().filter(v -> readable.stream().anyMatch(a -> a.title.equals(v.title) && a.lang.equals(v.lang))).toList();
			seen = seen.subList(Math.max(0, seen.size() - max), seen.size());
			o.writeByte(0);
			o.writeInt(seen.size());
			for (int i = seen.size() - 1; i >= 0; i--)
			{
				String t = seen.get(i).title;
				Article a = readable.stream().filter(b -> b.title.equals(t)).findFirst().get();
				mini(o, a, l, pop(a), seen.get(i).time, 0);
			}
			o.writeLong(now);
			break;
		}
		case "Wiki2_GetNearMeArticleList":
		{
			String[] at = p.containsKey("z") ? list("zip").stream().filter(z -> z.startsWith(p.get("z") + "|")).map(z -> z.split("\\|")).findFirst().orElse(null)
				: p.containsKey("lat") ? new String[] {"", p.get("lat"), p.get("lon")} : null;
			if (at == null)
			{
				error(o, p.containsKey("z") ? "The postal code " + p.get("z") + " is not known." : "No location was given.", "Near me");
				break;
			}
			ToDoubleFunction<Article> km = a -> km(dbl(at[1]), dbl(at[2]), dbl(a.lat), dbl(a.lon));
			minis(o, readable.stream().filter(a -> !a.lat.isEmpty()).toList(), km, max, l, a -> pop(a), km);
			break;
		}
		case "Wiki2_GetGoogleImageURLs":
		{
			List<String[]> images = new ArrayList<>();
			for (Article a : about)
				for (int k = 0; k < 3; k++)
				{
					String name = slug(a) + "-" + (k + 1), c = String.format("%06x", (Integer.parseInt(a.colour, 16) + k * 0x203040) & 0xffffff);
					images.add(new String[] {img(name, a.w * (k + 2) / 2, a.h * (k + 2) / 2, c), img(name, 150, 150 * a.h / a.w, c), a.title + " (" + (k + 1) + ")"});
				}
			images = images.subList(0, Math.min(max, images.size()));
			o.writeByte(0);
			o.writeInt(images.size());
			for (String[] i : images)
				for (String s : i)
					o.writeUTF(s);
			break;
		}
		case "Wiki2_GetYouTubeSearchResults":
			o.writeByte(0);
			o.writeInt(about.size());
			for (int i = 0; i < about.size(); i++)
			{
				Article a = about.get(i);
				for (String s : new String[] {"http://www.youtube.com/watch?v=" + slug(a), a.title + " video", a.summary, "stubtube", "Entertainment", img(slug(a) + "-video", 120, 90, a.colour)})
					o.writeUTF(s);
				o.writeInt(60 + a.views % 240);
				o.writeLong(a.views * 10L);
				o.writeDouble(3 + a.views % 20 / 10.0);
				o.writeLong(now - (i + 1) * 86400000L);
			}
			o.writeLong(now);
			break;
		case "Wiki2_GetNewsSearchResults":
			o.writeByte(0);
			o.writeInt(about.size());
			for (int i = 0; i < about.size(); i++)
			{
				Article a = about.get(i);
				for (String s : new String[] {"news-" + slug(a), a.title + " in the news", a.summary, "Stub News", "http://news.stub.example/", "http://news.stub.example/" + slug(a), img(slug(a) + "-news", 150, 100, a.colour)})
					o.writeUTF(s);
				o.writeLong(now - (i + 1) * 3600000L);
			}
			o.writeLong(now);
			break;
		case "Wiki2_GetTwitterSearchResults":
			o.writeByte(0);
			o.writeInt(about.size());
			for (int i = 0; i < about.size(); i++)
			{
				Article a = about.get(i);
				String link = "https://" + a.lang + ".wikipedia.org/wiki/" + slug(a), text = "Reading about " + a.title + " " + link;
				for (String s : new String[] {"tweet-" + slug(a), text, "<p>" + text + "</p>", "reader" + (i + 1), img("reader" + (i + 1), 48, 48, a.colour), link})
					o.writeUTF(s);
				o.writeLong(now - (i + 1) * 600000L);
			}
			o.writeLong(now);
			break;
		case "ScaleImage":
		{
			String url = p.getOrDefault("imgurl", "");
			Map<String, String> of = params(url.substring(url.indexOf('?') + 1));
			if (!url.startsWith(IMG) || !of.containsKey("w"))
				return null;
			double w = num(of.get("w")), h = num(of.get("h")), s = Math.min(1, Math.min(num(p.get("maxw")) / w, num(p.get("maxh")) / h));
			return image(o, Map.of("w", "" + Math.round(w * s), "h", "" + Math.round(h * s), "c", of.get("c")), p.getOrDefault("if", "png"));
		}
		case "Wiki2_GetChatMsgs":
		{
			List<Post> room = room(p.getOrDefault("top", ""), l, now), newer = room.stream().filter(m -> m.id > num(p.get("omid"))).toList();
			int from = Math.max(0, newer.size() - Math.max(1, num(p.get("bs"))));
			o.writeByte(0);
			o.writeInt(newer.size() - from);
			for (Post m : newer.subList(from, newer.size()))
			{
				String[] pr = PROFILES.getOrDefault(m.topic + "\n" + m.uid, new String[] {"", ""});
				o.writeLong(m.id);
				for (String s : new String[] {m.uid, m.name, pr[0], pr[1], m.topic})
					o.writeUTF(s);
				o.writeInt(m.lang);
				o.writeUTF(m.text);
				o.writeUTF(m.connector);
				o.writeInt(m.bot);
				o.writeLong(m.created);
			}
			o.writeInt(from); // older posts left out
			break;
		}
		case "Wiki2_SendChatMsg":
		{
			String m = p.getOrDefault("m", "").trim(), uid = p.getOrDefault("uid", "");
			if (m.isEmpty() || m.length() > 250 || uid.isEmpty())
			{
				error(o, "Chat", uid.isEmpty() ? "Choose a chat name first." : "A message has 1 to 250 characters.");
				break;
			}
			String top = p.getOrDefault("top", "");
			room(top, l, now).add(new Post(++sLastPostId, uid, p.getOrDefault("udis", uid), top, l, m, "1".equals(p.get("fb")) ? "facebook" : "", 0, now));
			if (p.containsKey("upic"))
				PROFILES.computeIfAbsent(top + "\n" + uid, k -> new String[] {"", ""})[1] = p.get("upic");
			o.writeByte(0);
			break;
		}
		case "Wiki2_SaveChatSettings":
		{
			String uid = p.getOrDefault("uid", "");
			if (uid.isEmpty() || uid.length() > 20)
			{
				error(o, "Your chat name is not valid.", "A chat name has 1 to 20 characters.");
				break;
			}
			PROFILES.put(p.getOrDefault("top", "") + "\n" + uid, new String[] {p.getOrDefault("pmsg", ""), p.getOrDefault("upic", "")});
			o.writeByte(0);
			break;
		}
		case "Wiki2_GetBannerAd":
		{
			// the house ad sharing the most words with the keywords; error 9 when none shares one
			String[] kws = p.getOrDefault("kws", "").toLowerCase().split("\\s+");
			List<String> ads = list("housead");
			ToLongFunction<Integer> shared = j -> Arrays.stream(kws).filter(k -> k.length() > 2 && ads.get(j).toLowerCase().contains(k)).count();
			int i = IntStream.range(0, ads.size()).boxed().max(Comparator.comparingLong(shared)).get();
			if (shared.applyAsLong(i) == 0)
			{
				error(o, "No house ad matches these keywords.", "House ad");
				break;
			}
			String[] ad = ads.get(i).split("\\|");
			o.writeByte(0);
			o.writeUTF(ad[0]);
			o.writeUTF(ad[1]);
			o.writeUTF(img("ad-" + (i + 1), 48, 48, "e67e22"));
			o.writeUTF(ad[2]);
			o.writeInt(num(one("houseAd")));
			break;
		}
		case "ATTDirectBill":
			error(o, num(p.get("a")) == 2 ? "There is no AT&T subscription to cancel." : "Direct billing is not available for this line.", "AT&T billing");
			break;
		default:
			error(o, "Unknown command", "The server has no command " + p.get("Command") + ".");
		}
		return "application/octet-stream";
	}

	static void minis(DataOutputStream o, List<Article> from, ToDoubleFunction<Article> order, int max, int l, ToDoubleFunction<Article> pop, ToDoubleFunction<Article> km) throws IOException
	{
		List<Article> list = from.stream().sorted(Comparator.comparingDouble(order)).limit(max).toList();
		o.writeByte(0);
		o.writeInt(list.size());
		for (Article a : list)
			mini(o, a, l, (int) pop.applyAsDouble(a), VIEWS.stream().filter(v -> v.title.equals(a.title)).mapToLong(v -> v.time).max().orElse(0), km.applyAsDouble(a));
		o.writeLong(System.currentTimeMillis());
	}

	static void mini(DataOutputStream o, Article a, int l, int pop, long lastViewed, double km) throws IOException
	{
		o.writeUTF(a.title);
		o.writeUTF(a.summary);
		o.writeUTF(pic(a, a.w));
		o.writeFloat((float) a.w / a.h);
		o.writeInt(l);
		o.writeBoolean(a.adult);
		o.writeInt(pop);
		o.writeLong(lastViewed);
		o.writeDouble(km);
	}

	static void error(DataOutputStream o, String first, String second) throws IOException
	{
		o.writeByte(9);
		o.writeUTF(first);
		o.writeUTF(second);
	}

	/** A plain solid image of w x h in colour c (hex RGB). */
	static String image(DataOutputStream o, Map<String, String> p, String format) throws IOException
	{
		BufferedImage i = new BufferedImage(Math.max(1, num(p.get("w"))), Math.max(1, num(p.get("h"))), BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) i.getRaster().getDataBuffer()).getData(), Integer.parseInt(p.getOrDefault("c", "808080"), 16));
		String f = format.equalsIgnoreCase("png") ? "png" : "jpg";
		ImageIO.write(i, f, (OutputStream) o);
		return f.equals("png") ? "image/png" : "image/jpeg";
	}

	static List<Post> room(String topic, int l, long now)
	{
		return ROOMS.computeIfAbsent(topic, t -> {
			PROFILES.put(t + "\n" + "roombot", new String[] {"I keep the " + t + " room.", img("roombot", 48, 48, "34495e")});
			return new ArrayList<>(List.of(new Post(++sLastPostId, "roombot", "Room bot", t, l, "Welcome to the " + t + " chat room!", "", 1, now)));
		});
	}

	static int pop(Article a)
	{
		return a.views + (int) VIEWS.stream().filter(v -> v.title.equals(a.title)).count();
	}

	static boolean about(Article a, String q)
	{
		String t = (a.title + " " + a.summary).toLowerCase(), s = q == null ? "" : q.toLowerCase().trim();
		return !s.isEmpty() && (t.contains(s) || Arrays.stream(s.split(" ")).anyMatch(w -> w.length() > 3 && t.contains(w)));
	}

	static double km(double lat1, double lon1, double lat2, double lon2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	static String slug(Article a)
	{
		return URLEncoder.encode(a.title.replace(' ', '_'), UTF_8);
	}

	static String pic(Article a, int w)
	{
		return img(slug(a), w, w * a.h / a.w, a.colour);
	}

	static String img(String name, int w, int h, String colour)
	{
		return IMG + name + ".png?w=" + w + "&h=" + h + "&c=" + colour;
	}

	static String xml(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static void text(DataOutputStream o, String s)
	{
		try
		{
			o.write(s.getBytes(UTF_8));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	static String decode(String s)
	{
		try
		{
			return URLDecoder.decode(s, UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return s;
		}
	}

	static List<String> list(String key)
	{
		return DATA.getOrDefault(key, List.of());
	}

	static String one(String key)
	{
		return list(key).get(0);
	}

	static int num(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	static double dbl(String s)
	{
		return Double.parseDouble(s);
	}
}
