/*
 * Stand-in for la.pic's server: one small HTTP server that is both the REST server ("the API",
 * under /api, as ApiConnector calls it) and the image server ("the CDN", /Assets/Profile/{file}
 * and /Assets/Picla/{file}, as the os/*BitmapTask classes call it). It keeps users, piclas, votes,
 * comments, friendships, blocks, reports, ignores and uploaded files in memory and computes every
 * answer from them. Answers are gzip-compressed for callers that send Accept-Encoding: gzip.
 *
 * Run alone: java stubs/api/ApiServer.java PORT, then point the app at it with the system
 * properties la.pic.api=http://127.0.0.1:PORT/api and la.pic.cdn=http://127.0.0.1:PORT.
 * Tests: ApiServer.start(0), port(), stop(), the seeding hooks addUser, addFile, addPicla, and
 * the readers location and reporters (who reported a picla).
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public class ApiServer {

	/** Items per list page, as the app's paging expects. */
	static final int PAGE = 10;
	/** Dates are URL-safe (the app puts them in the query unencoded) and sort as strings. */
	static final DateTimeFormatter DATES = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

	static class Account {
		String id, username, password, email, displayName, avatar;
		boolean autoAccept;
		final Set<Account> friends = new LinkedHashSet<>(), asked = new LinkedHashSet<>(),
				blocked = new HashSet<>(), reported = new HashSet<>();
	}

	static class Poll {
		String id, title, image1, image2, datePublished, latitude, longitude;
		Account author;
		boolean isPrivate;
		final Map<Account, Vote> votes = new LinkedHashMap<>();
		final List<Note> comments = new ArrayList<>();
		final Set<Account> ignoredBy = new HashSet<>(), reportedBy = new HashSet<>();
	}

	static class Vote {
		int choice;
		String date, latitude, longitude;
	}

	static class Note {
		String message, date;
		Account author;
	}

	static class Upload {
		String filename;
		byte[] data;
	}

	/** Ends a call with an error status. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final HttpServer server;
	private final Map<String, Account> usersByName = new LinkedHashMap<>(), usersById = new HashMap<>();
	private final Map<String, Poll> polls = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long lastStamp, piclaCount, fileCount;

	private ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** Starts a server on the port (0 picks a free one). */
	public static ApiServer start(int port) throws IOException {
		ApiServer s = new ApiServer(port);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("la.pic stand-in: API http://127.0.0.1:" + s.port() + "/api, CDN http://127.0.0.1:" + s.port());
	}

	// ---- test hooks -------------------------------------------------------------------------

	/** Registers a user (avatar: a file name from addFile("Profile", ...) or null); returns the Auth id. */
	public synchronized String addUser(String username, String password, String email, String avatar) {
		return register(username, username, email, password, avatar).id;
	}

	/** Stores a file under folder "Profile" or "Picla"; returns its file name. */
	public synchronized String addFile(String folder, byte[] data) {
		Upload u = new Upload();
		u.data = data;
		return save(folder, u);
	}

	/** Publishes a picla (images: file names from addFile("Picla", ...) or "yes"/"no"); returns its id. */
	public synchronized String addPicla(String username, String title, String image1, String image2, boolean isPrivate) {
		return create(account(username), title, image1, image2, isPrivate, null, null).id;
	}

	/** The Latitude and Longitude a picla was posted with (each null when none was sent). */
	public synchronized String[] location(String piclaId) {
		Poll p = polls.get(piclaId);
		return new String[] { p.latitude, p.longitude };
	}

	/** Usernames of those who reported the picla (the API itself never tells). */
	public synchronized Set<String> reporters(String pollId) {
		return polls.get(pollId).reportedBy.stream().map(a -> a.username).collect(Collectors.toSet());
	}

	// ---- HTTP -------------------------------------------------------------------------------

	private synchronized void handle(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/Assets/Profile/") || path.startsWith("/Assets/Picla/")) {
				out = files.get(decode(path.substring("/Assets/".length())));
				if (out == null || !ex.getRequestMethod().equals("GET"))
					throw new Fail(404, "No such file");
				type = out.length > 3 && out[0] == (byte) 0x89 && out[1] == 'P' ? "image/png" : "image/jpeg";
			} else if (path.startsWith("/api/")) {
				List<String> parts = new ArrayList<>();
				for (String p : path.substring(5).split("/"))
					parts.add(decode(p));
				Map<String, String> fields = new HashMap<>();
				Map<String, Upload> uploads = new HashMap<>();
				readBody(ex, fields, uploads);
				Object answer = api(ex.getRequestMethod(), parts, query(ex.getRequestURI().getRawQuery()),
						fields, uploads, ex.getRequestHeaders().getFirst("Auth"));
				out = json(new StringBuilder(), answer).toString().getBytes(StandardCharsets.UTF_8);
			} else {
				throw new Fail(404, "Not found");
			}
		} catch (Fail f) {
			status = f.status;
			out = json(new StringBuilder(), obj("Message", f.getMessage())).toString().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			out = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		String accepts = ex.getRequestHeaders().getFirst("Accept-Encoding");
		if (accepts != null && accepts.contains("gzip") && out.length > 0) {
			// compressed when the caller allows it, as a web server does
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream zip = new GZIPOutputStream(packed)) {
				zip.write(out);
			}
			out = packed.toByteArray();
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object api(String method, List<String> p, Map<String, String> q, Map<String, String> f,
			Map<String, Upload> up, String auth) {
		if (p.size() > 2)
			throw new Fail(404, "Not found");
		String a = p.get(0), b = p.size() > 1 ? p.get(1) : null, e = q.get("e");
		switch (method + " " + a + (b == null ? "" : "/")) {
		case "GET featured":
			return featured(usersById.get(auth));
		case "POST users":
			return signIn(f.get("Username"), f.get("Password"));
		case "POST users/":
			if (b.equals("register")) {
				String avatar = up.containsKey("Image") ? save("Profile", up.get("Image")) : null;
				return profile(register(f.get("Username"), f.get("DisplayName"), f.get("Email"), f.get("Password"), avatar));
			}
			if (b.equals("reset"))
				return reset(f.get("Email"));
			if (b.equals("update"))
				return update(me(auth), f, up);
			break;
		case "GET me":
			return profile(me(auth));
		case "GET polls": {
			Account me = me(auth);
			return page(me, polls.values().stream().filter(x -> (!x.isPrivate || me.friends.contains(x.author))
					&& !me.blocked.contains(x.author) && !x.votes.containsKey(me) && !x.ignoredBy.contains(me)),
					x -> x.datePublished, e);
		}
		case "POST polls":
			return vote(me(auth), poll(f.get("PollId"), auth), f);
		case "GET polls/":
			return picla(poll(b, auth), me(auth));
		case "GET search": {
			Account me = me(auth);
			return page(me, polls.values().stream().filter(x -> canSee(x, me) && !me.blocked.contains(x.author)
					&& tagged(x, q.get("tags"))), x -> x.datePublished, e);
		}
		case "GET search/":
			if (b.equals("picd")) {
				Account me = me(auth);
				return page(me, polls.values().stream().filter(x -> x.votes.containsKey(me) && tagged(x, q.get("tags"))),
						x -> x.datePublished, e);
			}
			break;
		case "POST mypolls": {
			Account me = me(auth);
			return picla(create(me, f.get("Title"), image(f, up, "Image1"), image(f, up, "Image2"),
					"Private".equalsIgnoreCase(f.get("Privacy")), f.get("Latitude"), f.get("Longitude")), me);
		}
		case "GET mypolls/":
			if (b.equals("picd")) {
				Account me = me(auth);
				return page(me, polls.values().stream().filter(x -> x.votes.containsKey(me)), x -> x.votes.get(me).date, e);
			}
			break;
		case "POST comments": {
			Account me = me(auth);
			Poll x = poll(f.get("PollId"), auth);
			Note n = new Note();
			n.message = f.getOrDefault("Message", "");
			n.date = stamp();
			n.author = me;
			x.comments.add(n);
			return picla(x, me);
		}
		case "POST ignore": {
			Account me = me(auth);
			Poll x = poll(f.get("PollId"), auth);
			x.ignoredBy.add(me);
			return picla(x, me);
		}
		case "POST report/": {
			Account me = me(auth);
			if (polls.containsKey(b)) {
				Poll x = poll(b, auth);
				x.reportedBy.add(me);
				return picla(x, me);
			}
			Account u = account(b);
			me.reported.add(u);
			return user(u, me);
		}
		case "POST block/":
		case "DELETE block/": {
			Account me = me(auth), u = other(me, b);
			if (method.equals("POST"))
				me.blocked.add(u);
			else
				me.blocked.remove(u);
			return user(u, me);
		}
		case "GET friends": {
			Account me = me(auth);
			return users(me, me.friends.stream(), Comparator.comparing(u -> u.username.toLowerCase(Locale.ROOT)));
		}
		case "GET friends/":
			if (b.equals("requests")) {
				Account me = me(auth);
				return users(me, usersByName.values().stream().filter(u -> u.asked.contains(me)), null);
			}
			if (b.equals("suggested")) {
				Account me = me(auth);
				Comparator<Account> mutualFirst = Comparator.comparingLong(u -> -u.friends.stream().filter(me.friends::contains).count());
				return users(me, usersByName.values().stream().filter(u -> u != me && !me.friends.contains(u) && !me.asked.contains(u)
						&& !u.asked.contains(me) && !me.blocked.contains(u)).sorted(mutualFirst.thenComparing(u -> u.username.toLowerCase(Locale.ROOT)))
						.limit(PAGE), null);
			}
			break;
		case "POST friends/":
		case "DELETE friends/": {
			Account me = me(auth), u = other(me, b);
			if (method.equals("DELETE")) {
				me.friends.remove(u);
				u.friends.remove(me);
				me.asked.remove(u);
				u.asked.remove(me);
			} else if (!me.friends.contains(u)) {
				if (u.autoAccept || u.asked.contains(me)) {
					me.friends.add(u);
					u.friends.add(me);
					me.asked.remove(u);
					u.asked.remove(me);
				} else {
					me.asked.add(u);
				}
			}
			return user(u, me);
		}
		case "GET users/": {
			Account me = me(auth);
			if (b.equals("search") && q.containsKey("query")) {
				String s = q.get("query").trim().toLowerCase(Locale.ROOT);
				return users(me, usersByName.values().stream().filter(u -> u != me && !s.isEmpty()
						&& (u.username.toLowerCase(Locale.ROOT).contains(s) || u.displayName.toLowerCase(Locale.ROOT).contains(s))),
						Comparator.comparing(u -> u.username.toLowerCase(Locale.ROOT)));
			}
			Account u = account(b);
			return page(me, polls.values().stream().filter(x -> x.author == u && canSee(x, me) && !me.blocked.contains(u)),
					x -> x.datePublished, e);
		}
		}
		throw new Fail(404, "Not found");
	}

	// ---- accounts ---------------------------------------------------------------------------

	private Account register(String username, String displayName, String email, String password, String avatar) {
		if (blank(username) || blank(displayName) || blank(email) || blank(password))
			throw new Fail(400, "Username, DisplayName, Email and Password are required");
		if (usersByName.containsKey(username.toLowerCase(Locale.ROOT)))
			throw new Fail(409, "Username is already in use");
		if (byEmail(email) != null)
			throw new Fail(403, "Email address is already in use");
		Account a = new Account();
		a.id = UUID.randomUUID().toString();
		a.username = username;
		a.displayName = displayName;
		a.email = email;
		a.password = password;
		a.avatar = avatar;
		usersByName.put(username.toLowerCase(Locale.ROOT), a);
		usersById.put(a.id, a);
		return a;
	}

	private Object signIn(String username, String password) {
		Account a = username == null ? null : usersByName.get(username.toLowerCase(Locale.ROOT));
		if (a == null || !a.password.equals(password))
			throw new Fail(401, "Invalid username/password");
		return profile(a);
	}

	/** Sets a new password and prints it, standing in for the mail. The answer leaves out the Id (the Auth). */
	private Object reset(String email) {
		Account a = byEmail(email);
		if (a == null)
			throw new Fail(409, "Invalid email address");
		StringBuilder pw = new StringBuilder();
		for (int i = 0; i < 8; i++)
			pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
		a.password = pw.toString();
		System.out.println("la.pic stand-in mail to " + a.email + ": the new password of " + a.username + " is " + a.password);
		Map<String, Object> o = profile(a);
		o.put("Id", "");
		return o;
	}

	private Object update(Account me, Map<String, String> f, Map<String, Upload> up) {
		if (f.containsKey("NewPassword")) {
			if (!me.password.equals(f.get("OldPassword")))
				throw new Fail(403, "Old password is incorrect");
			if (blank(f.get("NewPassword")))
				throw new Fail(400, "NewPassword is empty");
		}
		String email = f.get("Email");
		if (email != null && (blank(email) || byEmail(email) != null && byEmail(email) != me))
			throw new Fail(400, "Email address is empty or in use");
		if (f.containsKey("NewPassword"))
			me.password = f.get("NewPassword");
		if (email != null)
			me.email = email;
		if (!blank(f.get("DisplayName")))
			me.displayName = f.get("DisplayName");
		if (f.containsKey("AutoAccept"))
			me.autoAccept = Boolean.parseBoolean(f.get("AutoAccept"));
		if (up.containsKey("Image"))
			me.avatar = save("Profile", up.get("Image"));
		return profile(me);
	}

	private Account byEmail(String email) {
		for (Account a : usersByName.values())
			if (a.email.equalsIgnoreCase(email == null ? "" : email.trim()))
				return a;
		return null;
	}

	/** The caller named by the Auth header; 401 when it is missing or unknown. */
	private Account me(String auth) {
		Account a = auth == null ? null : usersById.get(auth);
		if (a == null)
			throw new Fail(401, "Sign in first");
		return a;
	}

	private Account account(String username) {
		Account a = username == null ? null : usersByName.get(username.toLowerCase(Locale.ROOT));
		if (a == null)
			throw new Fail(404, "No such user");
		return a;
	}

	private Account other(Account me, String username) {
		Account a = account(username);
		if (a == me)
			throw new Fail(400, "That is you");
		return a;
	}

	/** VotesTotal, VotesPopularPercentage, VotesRebelPercentage, PiclasTotal, votes received (Reputation). */
	private int[] stats(Account u) {
		int votes = 0, popular = 0, piclas = 0, received = 0;
		for (Poll p : polls.values()) {
			Vote v = p.votes.get(u);
			if (v != null) {
				votes++;
				int mine = count(p, v.choice), theirs = count(p, 3 - v.choice);
				if (mine >= theirs)
					popular++;
			}
			if (p.author == u) {
				piclas++;
				received += p.votes.size();
			}
		}
		int popularPercentage = votes == 0 ? 0 : Math.round(popular * 100f / votes);
		return new int[] { votes, popularPercentage, votes == 0 ? 0 : 100 - popularPercentage, piclas, received };
	}

	private Map<String, Object> profile(Account a) {
		int[] s = stats(a);
		return obj("Id", a.id, "Username", a.username, "Avatar", a.avatar, "Reputation", s[4], "DisplayName", a.displayName,
				"Email", a.email, "VotesTotal", s[0], "PiclasTotal", s[3], "VotesPopularPercentage", s[1],
				"VotesRebelPercentage", s[2], "AutoAccept", a.autoAccept);
	}

	/** A user as the caller (null when signed out) sees them. */
	private Map<String, Object> user(Account u, Account me) {
		int[] s = stats(u);
		boolean asked = me != null && (me.asked.contains(u) || u.asked.contains(me));
		return obj("Username", u.username, "Avatar", u.avatar, "Reputation", s[4], "DisplayName", u.displayName,
				"IsFriend", me != null && me.friends.contains(u), "IsFriendRequest", asked,
				"IsBlocked", me != null && me.blocked.contains(u), "IsReported", me != null && me.reported.contains(u),
				"PiclasTotal", s[3], "VotesPopularPercentage", s[1], "VotesRebelPercentage", s[2]);
	}

	private List<Object> users(Account me, Stream<Account> users, Comparator<Account> order) {
		return (order == null ? users : users.sorted(order)).map(u -> user(u, me)).collect(Collectors.toList());
	}

	// ---- piclas -----------------------------------------------------------------------------

	private Poll create(Account author, String title, String image1, String image2, boolean isPrivate, String latitude,
			String longitude) {
		if (blank(title) || blank(image1) || blank(image2))
			throw new Fail(400, "Title, Image1 and Image2 are required");
		Poll p = new Poll();
		p.id = String.valueOf(++piclaCount);
		p.title = title;
		p.image1 = image1;
		p.image2 = image2;
		p.isPrivate = isPrivate;
		p.latitude = latitude;
		p.longitude = longitude;
		p.author = author;
		p.datePublished = stamp();
		polls.put(p.id, p);
		return p;
	}

	/** A picla the caller may see: public, their own, or a friend's. */
	private Poll poll(String id, String auth) {
		Account me = me(auth);
		Poll p = id == null ? null : polls.get(id);
		if (p == null || !canSee(p, me))
			throw new Fail(404, "No such picla");
		return p;
	}

	private static boolean canSee(Poll p, Account me) {
		return !p.isPrivate || p.author == me || me.friends.contains(p.author);
	}

	/** A vote counts once: a second vote leaves the first in place. */
	private Object vote(Account me, Poll p, Map<String, String> f) {
		if (!"1".equals(f.get("Choice")) && !"2".equals(f.get("Choice")))
			throw new Fail(400, "Choice must be 1 or 2");
		if (!p.votes.containsKey(me)) {
			Vote v = new Vote();
			v.choice = Integer.parseInt(f.get("Choice"));
			v.date = stamp();
			v.latitude = f.get("Latitude");
			v.longitude = f.get("Longitude");
			p.votes.put(me, v);
		}
		return picla(p, me);
	}

	/** Title words match every tag of the comma separated list (case and a leading # aside). */
	private static boolean tagged(Poll p, String tags) {
		Set<String> words = new HashSet<>(Arrays.asList(p.title.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
		List<String> wanted = new ArrayList<>();
		for (String t : (tags == null ? "" : tags).toLowerCase(Locale.ROOT).split(","))
			if (!t.trim().replaceFirst("^#", "").isEmpty())
				wanted.add(t.trim().replaceFirst("^#", ""));
		return !wanted.isEmpty() && words.containsAll(wanted);
	}

	private static int count(Poll p, int choice) {
		return (int) p.votes.values().stream().filter(v -> v.choice == choice).count();
	}

	/** A picla as the caller (null when signed out) sees it. */
	private Map<String, Object> picla(Poll p, Account me) {
		Vote v = me == null ? null : p.votes.get(me);
		List<Object> comments = new ArrayList<>();
		for (Note n : p.comments)
			comments.add(obj("Message", n.message, "DateSent", n.date, "User", user(n.author, me)));
		Map<String, Object> o = obj("Id", p.id, "Title", p.title, "Image1", p.image1, "Image2", p.image2,
				"DatePublished", p.datePublished, "Votes1", count(p, 1), "Votes2", count(p, 2), "UserVote", v == null ? 0 : v.choice);
		if (v != null)
			o.put("DateVoted", v.date);
		o.putAll(obj("User", user(p.author, me), "Comments", comments, "CommentCount", comments.size(), "Privacy", p.isPrivate));
		return o;
	}

	/** Ten piclas, newest first by the given date, older than e when e is given. */
	private List<Object> page(Account me, Stream<Poll> s, Function<Poll, String> date, String e) {
		Predicate<Poll> older = x -> e == null || date.apply(x).compareTo(e) < 0;
		return s.filter(older).sorted(Comparator.comparing(date).reversed()).limit(PAGE).map(x -> picla(x, me))
				.collect(Collectors.toList());
	}

	/** The most-voted public piclas. */
	private List<Object> featured(Account me) {
		return polls.values().stream().filter(x -> !x.isPrivate)
				.sorted(Comparator.comparingInt((Poll x) -> -x.votes.size()).thenComparing(x -> x.datePublished, Comparator.reverseOrder()))
				.limit(PAGE).map(x -> picla(x, me)).collect(Collectors.toList());
	}

	// ---- files, dates, bodies, JSON ---------------------------------------------------------

	/** An Image part: an uploaded file (stored), or the posted text such as "yes"/"no". */
	private String image(Map<String, String> f, Map<String, Upload> up, String name) {
		return up.containsKey(name) ? save("Picla", up.get(name)) : f.get(name);
	}

	private String save(String folder, Upload u) {
		Matcher m = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(u.filename == null ? "" : u.filename);
		String name = (folder.equals("Profile") ? "a" : "p") + (++fileCount) + (m.find() ? "." + m.group(1).toLowerCase(Locale.ROOT) : "");
		files.put(folder + "/" + name, u.data);
		return name;
	}

	/** Unique and increasing: a date that would repeat the last one moves on by a millisecond. */
	private String stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return DATES.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(lastStamp), ZoneOffset.UTC));
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String raw) {
		return form(raw, StandardCharsets.UTF_8);
	}

	private static Map<String, String> form(String raw, Charset cs) {
		Map<String, String> m = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					int i = pair.indexOf('=');
					m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), cs), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), cs));
				}
		return m;
	}

	/** Form bodies are read in the charset that their Content-Type names, else ISO-8859-1; multipart text is read as UTF-8. */
	private static void readBody(HttpExchange ex, Map<String, String> fields, Map<String, Upload> uploads) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || body.length == 0)
			return;
		Matcher cs = Pattern.compile("(?i)charset=\"?([^\";]+)").matcher(type);
		Matcher bd = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(type);
		if (type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			Charset charset = cs.find() ? Charset.forName(cs.group(1).trim()) : StandardCharsets.ISO_8859_1;
			fields.putAll(form(new String(body, StandardCharsets.ISO_8859_1), charset));
		} else if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && bd.find()) {
			byte[] delim = ("\r\n--" + bd.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
			byte[] data = new byte[body.length + 2];
			data[0] = '\r';
			data[1] = '\n';
			System.arraycopy(body, 0, data, 2, body.length);
			int at = indexOf(data, delim, 0);
			while (at >= 0) {
				int start = at + delim.length + 2, next = indexOf(data, delim, start);
				int head = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				if (next < 0 || head < 0 || head > next)
					break;
				String headers = new String(data, start, head - start, StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
				Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
				byte[] value = Arrays.copyOfRange(data, head + 4, next);
				if (name.find()) {
					if (file.find()) {
						Upload u = new Upload();
						u.filename = file.group(1);
						u.data = value;
						uploads.put(name.group(1), u);
					} else {
						fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
					}
				}
				at = next;
			}
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static StringBuilder json(StringBuilder sb, Object v) {
		if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		} else if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				json(sb.append(sep), e.getKey()).append(':');
				json(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object o : (Collection<?>) v) {
				json(sb.append(sep), o);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append(v); // numbers, booleans, null
		}
		return sb;
	}
}
