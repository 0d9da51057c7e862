// Stand-in of the Twitter service for running and testing the app: the in-memory state (users,
// follows, blocks, mutes, tweets, favorites, lists, direct messages, media, short links) and the
// REST calls Twitter4J 4.0.4 makes for the app, answered in the JSON Twitter4J parses.
package twitterservice;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Store {
    static final class U {
        long id, created; String sn, name, desc, loc, url, token, secret;
        final LinkedHashMap<Long, Long> friends = new LinkedHashMap<>(), favs = new LinkedHashMap<>(); // id -> order
        final Set<Long> blocks = new HashSet<>(), mutes = new HashSet<>();
    }
    static final class T { long id, uid, created, replyTo, replyUid, rtOf, quoted; String text, raw, source, mediaCode; List<Long> media = List.of(); }
    static final class L { long id, owner, created; String name, slug, desc; List<Long> members = new ArrayList<>(); }
    static final class D { long id, from, to, created; String text; }
    static final class M { long id, owner; byte[] data; String type; int w, h; }
    static final class Sub { final U user; final LinkedBlockingQueue<String> q = new LinkedBlockingQueue<>(); Sub(U u) { user = u; } }
    @SuppressWarnings("serial") static final class ApiError extends RuntimeException {
        final int status, code;
        ApiError(int status, int code, String msg) { super(msg); this.status = status; this.code = code; }
    }
    @SuppressWarnings("serial") static final class P extends HashMap<String, String> {
        long l(String k, long d) { String v = get(k); try { return v == null || v.isEmpty() ? d : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return d; } }
    }

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
    static final Pattern URL = Pattern.compile("https?://[^\\s\u3000]+"),
            MENTION = Pattern.compile("(?<![A-Za-z0-9_@＠])[@＠]([A-Za-z0-9_]{1,15})"),
            HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_&#＃])[#＃]([\\p{L}\\p{N}_]*\\p{L}[\\p{L}\\p{N}_]*)"),
            STATUS_URL = Pattern.compile("https?://(?:www\\.|mobile\\.)?twitter\\.com/\\w+/status(?:es)?/(\\d+)/?");

    final String base;
    final Pattern shortLink;
    final Map<Long, U> users = new LinkedHashMap<>();
    final TreeMap<Long, T> tweets = new TreeMap<>();
    final Map<Long, L> lists = new LinkedHashMap<>();
    final List<D> dms = new ArrayList<>();
    final Map<Long, M> media = new HashMap<>();
    final Map<String, String> links = new HashMap<>(), codes = new HashMap<>();
    final Map<String, long[]> requestTokens = new HashMap<>(); // token -> {userId, verifier}
    final Map<String, String> callbacks = new HashMap<>();
    final List<Sub> subs = new ArrayList<>();
    final String apiSource;
    long nextId, order;

    Store(String base, Map<String, Object> seed) {
        this.base = base;
        shortLink = Pattern.compile(Pattern.quote(base + "/t/") + "([0-9a-z]{7})");
        long now = now(), max = 0;
        apiSource = src((String) seed.getOrDefault("api_source", "Twitter4J client"));
        for (Map<String, Object> o : objs(seed, "users")) {
            U u = new U();
            u.id = num(o.get("id")); u.sn = str(o, "screen_name"); u.name = str(o, "name"); u.loc = str(o, "location");
            u.desc = wrap(str(o, "description")); u.url = profileUrl(str(o, "url")); u.token = str(o, "token"); u.secret = str(o, "secret");
            u.created = now - num(o.getOrDefault("days_ago", 365)) * 86400000L;
            users.put(u.id, u);
        }
        for (String rel : List.of("follows", "blocks", "mutes", "favorites"))
            for (Object o : objs(seed, rel)) {
                List<?> f = (List<?>) o; U u = user(num(f.get(0))); long x = num(f.get(1));
                if (rel.equals("blocks")) u.blocks.add(x); else if (rel.equals("mutes")) u.mutes.add(x); else (rel.equals("follows") ? u.friends : u.favs).put(x, ++order);
            }
        for (Map<String, Object> o : objs(seed, "lists")) {
            L l = new L();
            l.id = num(o.get("id")); l.owner = num(o.get("owner")); l.name = str(o, "name"); l.slug = str(o, "slug"); l.desc = str(o, "description");
            l.created = now - 86400000L * 30;
            for (Object m : (List<?>) o.get("members")) l.members.add(num(m));
            lists.put(l.id, l);
        }
        for (String k : List.of("users", "lists", "tweets", "direct_messages")) for (Map<String, Object> o : objs(seed, k)) max = Math.max(max, num(o.get("id")));
        nextId = max + 1;
        for (Map<String, Object> o : objs(seed, "tweets")) {
            long at = now - num(o.getOrDefault("minutes_ago", 0)) * 60000L, id = num(o.get("id"));
            U u = user(num(o.get("user")));
            List<Long> ms = new ArrayList<>();
            for (int i = 0; i < num(o.getOrDefault("media", 0)); i++) {
                M m = new M(); m.id = nextId++; m.owner = u.id; m.data = TwitterService.placeholder(); m.type = "image/png"; m.w = m.h = 64;
                media.put(m.id, m); ms.add(m.id);
            }
            (o.containsKey("retweet_of") ? retweet(u, tweets.get(num(o.get("retweet_of"))), id, at) : make(u, str(o, "text"), id, at, num(o.getOrDefault("reply_to", 0)), ms))
                    .source = src((String) o.getOrDefault("source", "Twitter Web Client"));
        }
        for (Map<String, Object> o : objs(seed, "direct_messages")) {
            D d = new D(); d.id = num(o.get("id")); d.from = num(o.get("from")); d.to = num(o.get("to")); d.text = wrap(str(o, "text"));
            d.created = now - num(o.getOrDefault("minutes_ago", 0)) * 60000L; dms.add(d);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objs(Map<String, Object> seed, String k) { return (List<Map<String, Object>>) seed.getOrDefault(k, List.of()); }
    static long now() { return Instant.now().toEpochMilli(); } // not System.currentTimeMillis: Robolectric rewrites that call
    static long num(Object o) { return o instanceof Number n ? n.longValue() : Long.parseLong(o.toString()); }
    String str(Map<String, Object> o, String k) { Object v = o.get(k); return v == null ? "" : v.toString().replace("{base}", base); }
    String src(String name) { return "<a href=\"" + base + "/\" rel=\"nofollow\">" + name + "</a>"; }
    static ApiError err(int status, int code, String msg) { return new ApiError(status, code, msg); }
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
    U user(long id) { return users.get(id); }
    U byToken(String token) { for (U u : users.values()) if (u.token.equals(token)) return u; return null; }
    U bySn(String sn) { for (U u : users.values()) if (u.sn.equalsIgnoreCase(sn)) return u; return null; }
    boolean blocked(U a, long b) { U ub = user(b); return a.blocks.contains(b) || ub != null && ub.blocks.contains(a.id); }

    // ---- short links, entities, rendering ----

    String shorten(String url) {
        return base + "/t/" + codes.computeIfAbsent(url, k -> { String c = code(); links.put(c, k); return c; });
    }
    /**
     * Short-link codes are the link count plus one in base 36, padded with zeros to seven
     * characters. The first is 0000001, the 37th is 0000011, so codes follow each other. Real t.co
     * codes are not sequential and sit under the t.co domain, not under base + "/t/".
     */
    String code() { return String.format("%7s", Long.toString(links.size() + 1, 36)).replace(' ', '0'); }
    String wrap(String text) {
        Matcher mt = URL.matcher(text); StringBuilder sb = new StringBuilder();
        while (mt.find()) mt.appendReplacement(sb, Matcher.quoteReplacement(shortLink.matcher(mt.group()).matches() ? mt.group() : shorten(mt.group())));
        return mt.appendTail(sb).toString();
    }
    String profileUrl(String url) {
        url = url.trim();
        if (url.isEmpty()) return "";
        return shorten(url.matches("(?i)https?://.*") ? url : "http://" + url);
    }
    static String display(String url) {
        String d = url.replaceFirst("^(?i)https?://(www\\.)?", "");
        return d.length() > 26 ? d.substring(0, 25) + "\u2026" : d;
    }
    static List<Integer> idx(String text, int start, int end) { return List.of(text.codePointCount(0, start), text.codePointCount(0, end)); }
    List<Object> urlEntities(String text, String skipCode) {
        List<Object> r = new ArrayList<>(); Matcher mt = shortLink.matcher(text);
        while (mt.find()) {
            String exp = links.get(mt.group(1));
            if (exp != null && !mt.group(1).equals(skipCode))
                r.add(m("url", mt.group(), "expanded_url", exp, "display_url", display(exp), "indices", idx(text, mt.start(), mt.end())));
        }
        return r;
    }
    List<U> mentioned(String text) {
        List<U> r = new ArrayList<>(); Matcher mt = MENTION.matcher(text);
        while (mt.find()) { U u = bySn(mt.group(1)); if (u != null && !r.contains(u)) r.add(u); }
        return r;
    }
    Map<String, Object> entities(String text, T mt, List<Object> mediaOut) {
        List<Object> tags = new ArrayList<>(), ments = new ArrayList<>();
        Matcher h = HASHTAG.matcher(text);
        while (h.find()) tags.add(m("text", h.group(1), "indices", idx(text, h.start(), h.end())));
        Matcher mm = MENTION.matcher(text);
        while (mm.find()) {
            U u = bySn(mm.group(1));
            if (u != null) ments.add(m("screen_name", u.sn, "name", u.name, "id", u.id, "indices", idx(text, mm.start(), mm.end())));
        }
        // "symbols" is always an empty list here. The real API lists the $cashtags found in the
        // text.
        Map<String, Object> e = m("hashtags", tags, "symbols", List.of(), "user_mentions", ments, "urls", urlEntities(text, mt == null ? null : mt.mediaCode));
        if (mt != null && !mt.media.isEmpty()) {
            String link = base + "/t/" + mt.mediaCode; int at = text.lastIndexOf(link);
            List<Integer> ind = at < 0 ? List.of(0, 0) : idx(text, at, at + link.length());
            for (long id : mt.media) {
                M md = media.get(id);
                String ext = md.type.substring(6).replace("jpeg", "jpg"), mu = base + "/media/" + id + "." + ext;
                // Small, medium and large all carry the stored width and height with resize "fit",
                // and thumb is a fixed 150x150 crop. The real API caps each named size at its own
                // bound, so a large image gets smaller dimensions for small and medium.
                Map<String, Object> size = m("w", md.w, "h", md.h, "resize", "fit");
                mediaOut.add(m("id", id, "indices", ind, "media_url", mu, "media_url_https", mu, "url", link,
                        "display_url", "pic.twitter.com/" + mt.mediaCode, "expanded_url", links.get(mt.mediaCode), "type", "photo",
                        "sizes", m("thumb", m("w", 150, "h", 150, "resize", "crop"), "small", size, "medium", size, "large", size)));
            }
            e.put("media", List.of(mediaOut.get(0)));
        }
        return e;
    }
    static String date(long t) { return DATE.format(Instant.ofEpochMilli(t)); }
    /**
     * Language is "ja" whenever any code point falls in one fixed range and "en" otherwise. The
     * real service detects many languages and can also answer "und".
     */
    static String lang(String s) { return s.codePoints().anyMatch(c -> c >= 0x3040 && c <= 0x9fff) ? "ja" : "en"; }
    int statuses(U u) { return (int) tweets.values().stream().filter(t -> t.uid == u.id).count(); }
    List<U> followers(U u) {
        return users.values().stream().filter(f -> f.friends.containsKey(u.id))
                .sorted(Comparator.comparing((U f) -> -f.friends.get(u.id))).toList();
    }
    List<U> friends(U u) { List<U> r = new ArrayList<>(); for (long id : u.friends.keySet()) r.add(0, user(id)); return r; }
    T latest(U u) { for (T t : tweets.descendingMap().values()) if (t.uid == u.id) return t; return null; }

    Map<String, Object> user(U u, U v, boolean withStatus) {
        String img = base + "/img/profile/" + u.id + "_normal.png";
        // Several user fields are fixed here. "lang" is always "ja"; protected, verified,
        // follow_request_sent and notifications are always false; and no id_str is written. The
        // real API reports each account's own settings and gives every id as id_str too.
        Map<String, Object> r = m("id", u.id, "name", u.name, "screen_name", u.sn, "location", u.loc,
                "description", u.desc, "url", u.url.isEmpty() ? null : u.url,
                "entities", m("url", m("urls", urlEntities(u.url, null)), "description", m("urls", urlEntities(u.desc, null))),
                "protected", false, "followers_count", followers(u).size(), "friends_count", u.friends.size(),
                "listed_count", lists.values().stream().filter(l -> l.members.contains(u.id)).count(),
                "created_at", date(u.created), "favourites_count", u.favs.size(), "verified", false,
                "statuses_count", statuses(u), "lang", "ja", "profile_image_url", img, "profile_image_url_https", img,
                "profile_banner_url", base + "/img/banner/" + u.id, "following", v.friends.containsKey(u.id),
                "follow_request_sent", false, "notifications", false, "muting", v.mutes.contains(u.id), "blocking", v.blocks.contains(u.id));
        T last = withStatus ? latest(u) : null;
        if (last != null) r.put("status", tweet(last, v, false, true));
        return r;
    }

    Map<String, Object> tweet(T t, U v) { return tweet(t, v, true, true); }
    Map<String, Object> tweet(T t, U v, boolean withUser, boolean nest) {
        T b = t.rtOf != 0 ? tweets.get(t.rtOf) : t, mt = b != null ? b : t;
        long myRt = myRetweet(v, mt.id);
        List<Object> mediaOut = new ArrayList<>();
        U reply = user(t.replyUid);
        Map<String, Object> r = m("created_at", date(t.created), "id", t.id, "text", t.text,
                "source", t.source, "truncated", false,
                "in_reply_to_status_id", t.replyTo == 0 ? null : t.replyTo,
                "in_reply_to_user_id", reply == null ? null : reply.id,
                "in_reply_to_screen_name", reply == null ? null : reply.sn, "is_quote_status", t.quoted != 0,
                "retweet_count", tweets.values().stream().filter(x -> x.rtOf == mt.id).count(),
                "favorite_count", t.rtOf != 0 ? 0 : users.values().stream().filter(x -> x.favs.containsKey(t.id)).count(),
                "entities", entities(t.text, mt, mediaOut), "favorited", v.favs.containsKey(mt.id), "retweeted", myRt != 0,
                "lang", lang(t.text));
        if (withUser) r.put("user", user(user(t.uid), v, false));
        if (!mediaOut.isEmpty()) { r.put("extended_entities", m("media", mediaOut)); r.put("possibly_sensitive", false); }
        if (t.rtOf != 0 && b != null) r.put("retweeted_status", tweet(b, v, true, true));
        T q = tweets.get(t.quoted);
        if (q != null) {
            r.put("quoted_status_id", q.id);
            if (nest) r.put("quoted_status", tweet(q, v, true, false));
        }
        if (myRt != 0 && myRt != t.id) r.put("current_user_retweet", m("id", myRt));
        return r;
    }
    long myRetweet(U v, long id) { for (T x : tweets.values()) if (x.rtOf == id && x.uid == v.id) return x.id; return 0; }

    Map<String, Object> dm(D d, U v) {
        U s = user(d.from), t = user(d.to);
        return m("id", d.id, "text", d.text, "sender", user(s, v, false), "sender_id", s.id,
                "sender_screen_name", s.sn, "recipient", user(t, v, false), "recipient_id", t.id,
                "recipient_screen_name", t.sn, "created_at", date(d.created), "entities", entities(d.text, null, null));
    }
    Map<String, Object> list(L l, U v) {
        U o = user(l.owner);
        // Mode is always "public", subscriber_count is 0 and following is false. The real API
        // reports private lists, actual subscriber counts and whether the requester follows the
        // list.
        return m("id", l.id, "name", l.name, "slug", l.slug, "full_name", "@" + o.sn + "/" + l.slug,
                "uri", "/" + o.sn + "/lists/" + l.slug, "description", l.desc, "mode", "public", "member_count", l.members.size(),
                "subscriber_count", 0, "created_at", date(l.created), "following", false, "user", user(o, v, false));
    }

    // ---- state changes ----

    T make(U u, String raw, long id, long at, long replyTo, List<Long> ms) {
        T t = new T(); t.id = id; t.uid = u.id; t.created = at; t.raw = raw; t.text = wrap(raw); t.source = apiSource;
        T to = tweets.get(replyTo);
        if (to != null && mentioned(raw).stream().anyMatch(x -> x.id == to.uid)) { t.replyTo = to.id; t.replyUid = to.uid; }
        Matcher mt = URL.matcher(raw); String last = null; int end = 0;
        while (mt.find()) { last = mt.group(); end = mt.end(); }
        if (last != null && raw.substring(end).isBlank()) {
            Matcher s = STATUS_URL.matcher(last);
            T q = s.matches() ? tweets.get(Long.parseLong(s.group(1))) : null;
            if (q != null) t.quoted = q.rtOf != 0 ? q.rtOf : q.id;
        }
        if (!ms.isEmpty()) {
            t.media = ms;
            t.mediaCode = code(); links.put(t.mediaCode, "https://twitter.com/" + u.sn + "/status/" + id + "/photo/1");
            t.text = (t.text.isEmpty() ? "" : t.text + " ") + base + "/t/" + t.mediaCode;
        }
        tweets.put(id, t);
        return t;
    }
    T retweet(U u, T b, long id, long at) {
        T r = new T(); r.id = id; r.uid = u.id; r.created = at; r.rtOf = b.id; r.source = apiSource;
        r.text = r.raw = "RT @" + user(b.uid).sn + ": " + b.text;
        tweets.put(id, r);
        return r;
    }

    /** Sends a message to each open user stream whose user matches. */
    void emit(Predicate<U> to, java.util.function.Function<U, Object> msg) {
        for (Sub s : subs) if (to.test(s.user)) s.q.offer(TwitterService.json(msg.apply(s.user)));
    }
    /** An event goes to both users' streams; the app keeps those whose target is its user (History). */
    void event(String name, U source, U target, T obj) {
        emit(v -> v == source || v == target, v -> {
            Map<String, Object> e = m("event", name, "created_at", date(now()), "source", user(source, v, false), "target", user(target, v, false));
            if (obj != null) e.put("target_object", tweet(obj, v));
            return e;
        });
    }
    /** Whether a status belongs on v's user stream. */
    boolean sees(U v, T t) {
        T b = t.rtOf != 0 ? tweets.get(t.rtOf) : null;
        if (blocked(v, t.uid) || b != null && blocked(v, b.uid)) return false;
        if (t.uid == v.id || b != null && b.uid == v.id) return true;
        if (v.mutes.contains(t.uid)) return false;
        return v.friends.containsKey(t.uid) || b == null && mentioned(t.text).stream().anyMatch(x -> x.id == v.id);
    }
    T status(long id) { T t = tweets.get(id); if (t == null) throw err(404, 144, "No status found with that ID."); return t; }
    /** The user named by user_id / screen_name (or source_id, target_id, owner_id ... with a prefix); the requester if optional and absent. */
    U target(P p, String prefix, U dflt) {
        String idKey = prefix.isEmpty() ? "user_id" : prefix + "id", snKey = prefix + "screen_name";
        if (!p.containsKey(idKey) && !p.containsKey(snKey)) {
            if (dflt != null) return dflt;
            throw err(400, 38, idKey + " or " + snKey + " parameter is missing.");
        }
        U u = p.containsKey(idKey) ? user(p.l(idKey, -1)) : bySn(p.get(snKey));
        if (u == null) throw err(404, 50, "User not found.");
        return u;
    }
    static int weighted(String s) { String x = URL.matcher(s).replaceAll("x".repeat(23)); return x.codePointCount(0, x.length()); }

    List<Map<String, Object>> page(List<T> desc, P p, int def, U v) {
        long since = p.l("since_id", 0), max = p.l("max_id", Long.MAX_VALUE);
        int count = (int) Math.min(200, Math.max(1, p.l("count", def))), pg = (int) Math.max(1, p.l("page", 1));
        return desc.stream().filter(t -> t.id > since && t.id <= max).skip((long) (pg - 1) * count).limit(count)
                .map(t -> tweet(t, v)).toList();
    }
    List<T> all(Predicate<T> f) {
        return tweets.descendingMap().values().stream().filter(f).toList();
    }
    /** Cursor -1 is the first page; 0, the next_cursor of the last page, is past the end. */
    Map<String, Object> cursor(List<U> all, P p, U v) {
        long c = p.l("cursor", -1); int count = (int) Math.min(200, Math.max(1, p.l("count", 20)));
        // Cursors here are plain offsets into the whole list, while real cursors are opaque
        // numbers. With 45 users and count 20: cursor -1 gives offset 0, next_cursor 20 and
        // previous_cursor 0. Cursor 40 gives the last 5 users, next_cursor 0 and previous_cursor
        // -20, and cursor -20 then reads from offset 20 again.
        int off = (int) Math.min(all.size(), c > 0 ? c : c < -1 ? -c : c == 0 ? all.size() : 0), prev = Math.max(0, off - count);
        List<?> us = all.subList(off, Math.min(all.size(), off + count)).stream().map(u -> user(u, v, true)).toList();
        long next = off + count < all.size() ? off + count : 0, previous = off == 0 ? 0 : prev == 0 ? -1 : -prev;
        return m("users", us, "next_cursor", next, "previous_cursor", previous);
    }

    /** One REST call; path is relative to /1.1/ without ".json". */
    Object api(String path, P p, Map<String, byte[]> files, U me) {
        long now = now();
        String[] seg = path.split("/");
        if (seg.length == 3 && seg[0].equals("statuses") && seg[2].matches("\\d+")) {
            p.put("id", seg[2]); path = seg[0] + "/" + seg[1];
        }
        switch (path) {
            case "account/verify_credentials": return user(me, me, true);
            case "account/update_profile": {
                if (p.containsKey("name")) me.name = p.get("name");
                if (p.containsKey("location")) me.loc = p.get("location");
                if (p.containsKey("description")) me.desc = wrap(p.get("description"));
                if (p.containsKey("url")) me.url = profileUrl(p.get("url"));
                return user(me, me, true);
            }
            case "statuses/home_timeline":
                return page(all(t -> (t.uid == me.id || me.friends.containsKey(t.uid)) && sees(me, t)), p, 20, me);
            case "statuses/mentions_timeline":
                return page(all(t -> t.rtOf == 0 && t.uid != me.id && sees(me, t) && mentioned(t.text).contains(me)), p, 20, me);
            case "statuses/user_timeline": {
                // include_rts and exclude_replies are never read, so retweets and replies always
                // come back. The real call can leave them out.
                U u = target(p, "", me);
                return page(all(t -> t.uid == u.id), p, 20, me);
            }
            case "statuses/show": return tweet(status(p.l("id", -1)), me);
            case "statuses/update": {
                String text = p.get("status");
                List<Long> ms = new ArrayList<>();
                String ids = p.getOrDefault("media_ids", "");
                for (String s : ids.isBlank() ? new String[0] : ids.split(",")) {
                    M md = s.trim().matches("\\d{1,18}") ? media.get(Long.parseLong(s.trim())) : null;
                    if (md == null || md.owner != me.id || ms.size() == 4) throw err(400, 324, "The validation of media ids failed.");
                    ms.add(md.id);
                }
                if (text == null || text.isBlank() && ms.isEmpty()) throw err(403, 170, "Missing required parameter: status.");
                if (weighted(text) > 140) throw err(403, 186, "Status is over 140 characters.");
                if (tweets.values().stream().anyMatch(t -> t.uid == me.id && t.rtOf == 0 && t.raw.equals(text) && !text.isEmpty()))
                    throw err(403, 187, "Status is a duplicate.");
                T t = make(me, text, nextId++, now, p.l("in_reply_to_status_id", 0), ms);
                emit(v -> sees(v, t), v -> tweet(t, v));
                T q = tweets.get(t.quoted);
                if (q != null && q.uid != me.id && !blocked(me, q.uid)) event("quoted_tweet", me, user(q.uid), t);
                return tweet(t, me);
            }
            case "statuses/destroy": {
                T t = status(p.l("id", -1));
                if (t.uid != me.id) throw err(403, 183, "You may not delete another user's status.");
                Map<String, Object> r = tweet(t, me);
                for (T x : all(y -> y == t || y.rtOf == t.id)) {
                    emit(v -> sees(v, x), v -> m("delete", m("status", m("id", x.id, "user_id", x.uid))));
                    tweets.remove(x.id);
                }
                return r;
            }
            case "statuses/retweet": {
                T t = status(p.l("id", -1)), b = t.rtOf != 0 ? status(t.rtOf) : t;
                if (blocked(me, b.uid)) throw err(403, 136, "You have been blocked from the author of this tweet.");
                if (myRetweet(me, b.id) != 0) throw err(403, 327, "You have already retweeted this Tweet.");
                T r = retweet(me, b, nextId++, now);
                emit(v -> sees(v, r), v -> tweet(r, v));
                return tweet(r, me);
            }
            case "favorites/create": case "favorites/destroy": {
                T t = status(p.l("id", -1)), b = t.rtOf != 0 ? status(t.rtOf) : t;
                boolean create = path.endsWith("create");
                if (blocked(me, b.uid)) throw err(403, 136, "You have been blocked from the author of this tweet.");
                if (create == me.favs.containsKey(b.id))
                    throw create ? err(403, 139, "You have already favorited this status.") : err(404, 144, "No status found with that ID.");
                if (create) me.favs.put(b.id, ++order); else me.favs.remove(b.id);
                event(create ? "favorite" : "unfavorite", me, user(b.uid), b);
                return tweet(b, me);
            }
            case "favorites/list": {
                U u = target(p, "", me);
                List<T> fs = u.favs.entrySet().stream().sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                        .map(e -> tweets.get(e.getKey())).filter(Objects::nonNull).toList();
                return page(fs, p, 20, me);
            }
            case "users/show": return user(target(p, "", null), me, true);
            case "users/report_spam": case "blocks/create": case "blocks/destroy": {
                U u = target(p, "", null);
                if (path.endsWith("destroy")) { if (me.blocks.remove(u.id)) event("unblock", me, u, null); }
                else if (me.blocks.add(u.id)) {
                    me.friends.remove(u.id); u.friends.remove(me.id);
                    event("block", me, u, null);
                }
                return user(u, me, false);
            }
            case "mutes/users/create": case "mutes/users/destroy": {
                U u = target(p, "", null);
                if (path.endsWith("create")) me.mutes.add(u.id); else me.mutes.remove(u.id);
                return user(u, me, false);
            }
            case "friendships/show": {
                U s = target(p, "source_", null), t = target(p, "target_", null);
                return m("relationship", m(
                        "source", m("id", s.id, "screen_name", s.sn, "following", s.friends.containsKey(t.id),
                                "followed_by", t.friends.containsKey(s.id), "notifications_enabled", false, "can_dm", t.friends.containsKey(s.id), "blocking", s.blocks.contains(t.id),
                                "muting", s.mutes.contains(t.id), "want_retweets", true),
                        "target", m("id", t.id, "screen_name", t.sn, "following", t.friends.containsKey(s.id),
                                "followed_by", s.friends.containsKey(t.id))));
            }
            case "friendships/create": {
                U u = target(p, "", null);
                if (u == me) throw err(403, 158, "You can't follow yourself.");
                if (u.blocks.contains(me.id)) throw err(403, 162, "You have been blocked from following this account at the request of the user.");
                me.blocks.remove(u.id);
                if (!me.friends.containsKey(u.id)) { me.friends.put(u.id, ++order); event("follow", me, u, null); }
                return user(u, me, false);
            }
            case "friendships/destroy": {
                U u = target(p, "", null);
                if (me.friends.remove(u.id) != null) event("unfollow", me, u, null);
                return user(u, me, false);
            }
            case "friends/list": return cursor(friends(target(p, "", me)), p, me);
            case "followers/list": return cursor(followers(target(p, "", me)), p, me);
            case "lists/list": {
                U u = target(p, "", me);
                return lists.values().stream().filter(l -> l.owner == u.id).map(l -> list(l, me)).toList();
            }
            case "lists/statuses": {
                // Lists are found only by list_id. The real call also accepts slug with
                // owner_screen_name or owner_id, which here ends in a 404 with code 34.
                L l = lists.get(p.l("list_id", -1));
                if (l == null) throw err(404, 34, "Sorry, that page does not exist.");
                List<Long> mem = l.members;
                return page(all(t -> mem.contains(t.uid) && !blocked(me, t.uid)), p, 20, me);
            }
            case "search/tweets": {
                String q = p.getOrDefault("q", "").trim();
                if (q.isEmpty()) throw err(400, 25, "Query parameters are missing.");
                // Search runs over every stored tweet with no age limit. Standard search on the
                // real service reaches only recent days.
                List<T> found = all(t -> !blocked(me, t.uid) && matches(t, q));
                int count = (int) Math.min(100, Math.max(1, p.l("count", 15)));
                long since = p.l("since_id", 0), max = p.l("max_id", Long.MAX_VALUE);
                List<T> hits = found.stream().filter(t -> t.id > since && t.id <= max).toList();
                List<T> pageHits = hits.subList(0, Math.min(count, hits.size()));
                String eq = URLEncoder.encode(q, StandardCharsets.UTF_8);
                long maxId = pageHits.isEmpty() ? 0 : pageHits.get(0).id;
                // completed_in is a fixed 0.01 instead of the time the search took.
                Map<String, Object> meta = m("completed_in", 0.01, "max_id", maxId, "query", eq,
                        "refresh_url", "?since_id=" + maxId + "&q=" + eq + "&include_entities=1", "count", count,
                        "since_id", since);
                if (hits.size() > count)
                    meta.put("next_results", "?max_id=" + (pageHits.get(count - 1).id - 1) + "&q=" + eq + "&count=" + count + "&include_entities=1");
                return m("statuses", pageHits.stream().map(t -> tweet(t, me)).toList(), "search_metadata", meta);
            }
            case "direct_messages": {
                long since = p.l("since_id", 0), max = p.l("max_id", Long.MAX_VALUE);
                int count = (int) Math.min(200, Math.max(1, p.l("count", 20))), pg = (int) Math.max(1, p.l("page", 1));
                return dms.stream().filter(d -> d.to == me.id && d.id > since && d.id <= max)
                        .sorted(Comparator.comparingLong((D d) -> -d.id)).skip((long) (pg - 1) * count).limit(count)
                        .map(d -> dm(d, me)).toList();
            }
            case "direct_messages/new": {
                U to = p.containsKey("user_id") || p.containsKey("screen_name") ? users.get(p.l("user_id", -1)) : null;
                if (to == null && p.containsKey("screen_name")) to = bySn(p.get("screen_name"));
                if (to == null) throw err(404, 108, "Cannot find specified user.");
                String text = p.getOrDefault("text", "");
                if (text.isBlank()) throw err(400, 38, "text parameter is missing.");
                if (text.codePointCount(0, text.length()) > 10000) throw err(403, 354, "The text of your direct message is over the max character limit.");
                if (blocked(me, to.id)) throw err(403, 349, "You cannot send messages to this user.");
                D d = new D(); d.id = nextId++; d.from = me.id; d.to = to.id; d.text = wrap(text); d.created = now;
                dms.add(d);
                U rcpt = to;
                emit(v -> v == me || v == rcpt, v -> m("direct_message", dm(d, v)));
                return dm(d, me);
            }
            case "media/upload": {
                byte[] data = files.get("media");
                if (data == null) throw err(400, 38, "media parameter is missing.");
                M md = new M(); md.id = nextId++; md.owner = me.id; md.data = data;
                md.type = TwitterService.imageType(data);
                if (md.type == null) throw err(400, 324, "Unsupported media type.");
                if (data.length > 5 * 1024 * 1024) throw err(400, 324, "Image file size must be <= 5242880 bytes.");
                int[] wh = TwitterService.imageSize(data); md.w = wh[0]; md.h = wh[1];
                media.put(md.id, md);
                // The answer holds only media_id, size and image. The real endpoint also returns
                // media_id_string and expires_after_secs.
                return m("media_id", md.id, "size", data.length,
                        "image", m("image_type", md.type, "w", md.w, "h", md.h));
            }
            default: throw err(404, 34, "Sorry, that page does not exist.");
        }
    }

    /** Search: every term must match; from:, to:, -term are understood; case-insensitive. */
    boolean matches(T t, String q) {
        String text = t.text.toLowerCase(Locale.ROOT) + " " + urlEntities(t.text, null).stream()
                .map(e -> (String) ((Map<?, ?>) e).get("expanded_url")).collect(Collectors.joining(" ")).toLowerCase(Locale.ROOT);
        // Terms are split on whitespace only, and each must match. OR, quoted phrases and any
        // operator other than from:, to: and a leading minus are therefore looked for as plain
        // text, whereas the real search treats them as operators.
        for (String term : q.toLowerCase(Locale.ROOT).split("\\s+")) {
            boolean neg = term.startsWith("-") && term.length() > 1;
            if (neg) term = term.substring(1);
            boolean hit = term.startsWith("from:") ? user(t.uid).sn.equalsIgnoreCase(term.substring(5))
                    : term.startsWith("to:") ? user(t.replyUid) != null && user(t.replyUid).sn.equalsIgnoreCase(term.substring(3))
                    : text.contains(term.replace('＃', '#'));
            if (hit == neg) return false;
        }
        return true;
    }
}
