// Stand-in for the game's real server: used by the tests and by the README start command.
// Plain JDK HTTPS server on 127.0.0.1:443 answering POST /player/<name>.php with JSON; all state is in memory.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Game rules: a game has 9 questions in 3 rounds of 3; both players answer the same questions.
 * Round r (0-based) is opened by player r % 2 (creator opens rounds 1 and 3, the invited player round 2);
 * a player may play a round they open, or one the other player has already opened. After a round a
 * player goes straight on when they may play the next one (new_round = its number), otherwise the
 * turn is over (new_round 0). A solo game has one player who plays all nine in one go.
 */
public final class GameServer {

    static final String ZERO_DATE = "0000-00-00 00:00:00";
    static final int PAGE = 20;
    private static final String PROPERTY = "stubserver.started";
    private static final Object LOCK = new Object();
    /** A test sets this system property to "true" to play the device being offline. */
    public static final String UNREACHABLE = "stubserver.unreachable";
    private static final Random RND = new SecureRandom();
    private static HttpsServer server;

    // ---------------------------------------------------------------- state
    static final class Question { long id; int level, correct; String text; String[] answers = new String[4]; }
    static final class Player {
        long id, created; String username, email, pwd, deviceId = "", gcm = ""; int languageId, imageIndex; boolean hidden;
        final Set<Long> favorites = new LinkedHashSet<>(), ignores = new LinkedHashSet<>();
    }
    static final class Rq { long id, roundId; Question q; int[] pos; int correctPos; }
    static final class Answer { Rq rq; int pos = -1, timeRemaining; long answered; }
    static final class Gp { long id; Player p; Game game; int status; final List<Answer> answers = new ArrayList<>(); }
    static final class Game { long id, updated; int languageId, level; boolean canceled; final List<Gp> gps = new ArrayList<>(); final List<Rq> rqs = new ArrayList<>(); }
    static final class Msg { long id, playerId, created; String text, ref; }
    static final class Chat { long id, created, updated; Player a, b; boolean used; final List<Msg> msgs = new ArrayList<>(); final Map<Long, Long> lastActive = new HashMap<>(); }

    static final List<Question> questions = new ArrayList<>();
    static final List<Object> languages = new ArrayList<>();
    static final Map<Long, Player> players = new LinkedHashMap<>();
    static final Map<String, Long> sessions = new HashMap<>();
    static final Map<Long, Game> games = new LinkedHashMap<>();
    static final Map<Long, Gp> gps = new HashMap<>();
    static final List<Chat> chats = new ArrayList<>();
    static final List<Map<String, Object>> reports = new ArrayList<>();
    static long nextId = 1;

    private GameServer() {
    }

    // ---------------------------------------------------------------- start

    /** Starts the HTTPS server once per JVM (key store ${test.tls.dir}/server.p12, password changeit). */
    public static synchronized void start() {
        if (server != null || System.getProperty(PROPERTY) != null) return;
        try {
            loadData();
            SSLContext ctx = sslContext(new File(System.getProperty("test.tls.dir", "target/test-tls"), "server.p12"));
            final HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            } catch (BindException e) {
                if (String.valueOf(e.getMessage()).contains("in use")) return; // an earlier copy (other class loader) serves
                throw e;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            s.createContext("/", GameServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver-worker");
                t.setDaemon(true);
                return t;
            }));
            // the dispatcher thread inherits daemon status from the thread that starts the server
            Thread starter = new Thread(s::start, "stubserver-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            System.setProperty(PROPERTY, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stub game server failed to start", e);
        }
    }

    /** The JDK's own key store and TLS providers are asked for first, in case another provider (e.g. Conscrypt) was put in front. */
    private static SSLContext sslContext(File p12) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks;
        KeyManagerFactory kmf;
        SSLContext ctx;
        try {
            ks = KeyStore.getInstance("PKCS12", "SUN");
            kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            ctx = SSLContext.getInstance("TLS", "SunJSSE");
        } catch (java.security.GeneralSecurityException e) {
            ks = KeyStore.getInstance("PKCS12");
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ctx = SSLContext.getInstance("TLS");
        }
        try (InputStream in = new FileInputStream(p12)) {
            ks.load(in, pw);
        }
        kmf.init(ks, pw);
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stub game server on https://127.0.0.1:443/player/ (key store in "
                + System.getProperty("test.tls.dir", "target/test-tls") + ")");
        new CountDownLatch(1).await();
    }

    @SuppressWarnings("unchecked")
    private static void loadData() throws IOException {
        if (!questions.isEmpty()) return;
        for (Object o : (List<Object>) Json.parse(resource("/stubserver/questions.json"))) {
            Map<String, Object> m = (Map<String, Object>) o;
            Question q = new Question();
            q.id = lng(m, "question_id", 0);
            q.level = (int) lng(m, "level_id", 1);
            q.text = str(m, "question");
            q.correct = (int) lng(m, "correct", 0);
            q.answers = ((List<Object>) m.get("answers")).toArray(new String[0]);
            questions.add(q);
        }
        languages.addAll((List<Object>) Json.parse(resource("/stubserver/languages.json")));
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("missing resource " + name + " (put stubs/server/data on the class path)");
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- HTTP

    private static final Set<String> ENDPOINTS = new LinkedHashSet<>(Arrays.asList("login2", "signup", "languages",
            "player", "search", "games", "game_test", "game_single", "score", "game_player", "question",
            "fix_questions", "favorites", "ignores", "chat", "stats", "leaderboard"));

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (Boolean.getBoolean(UNREACHABLE)) return; // closed with no answer, as a lost connection
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/player/") && path.endsWith(".php") ? path.substring(8, path.length() - 4) : "";
            Map<String, Object> res;
            int code = 200;
            if (!ENDPOINTS.contains(name)) {
                code = 404;
                res = fail(-1);
            } else {
                Map<String, Object> req;
                try {
                    String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
                    Object o = Json.parse(text.isEmpty() ? "{}" : text);
                    req = o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
                } catch (IllegalArgumentException e) {
                    req = new HashMap<>();
                }
                synchronized (LOCK) {
                    res = dispatch(name, req, session(ex.getRequestHeaders().getFirst("Cookie")), ex.getResponseHeaders());
                }
            }
            byte[] body = Json.write(res).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Player session(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("SESSID") && sessions.containsKey(kv[1])) return players.get(sessions.get(kv[1]));
        }
        return null;
    }

    private static Map<String, Object> dispatch(String ep, Map<String, Object> rq, Player me, Headers out) {
        String action = str(rq, "action");
        switch (ep) {
            case "login2": return login(rq, out);
            case "signup": return signup(rq);
            case "languages": return ok("languages", languages);
            default: break;
        }
        if (me == null) return fail(0); // sends the app through its re-login path
        switch (ep) {
            case "player": return player(me, action, rq);
            case "search": return search(me, rq);
            case "games": return gameList(me);
            case "game_test": case "game_single": return game(me, ep.equals("game_single"), action, rq);
            case "score": return score(me, rq);
            case "game_player": return gamePlayer(me, action, rq);
            case "question": return question(me, rq);
            case "fix_questions":
                reports.add(map("player_id", me.id, "question_id", lng(rq, "question_id", 0), "notes", str(rq, "notes")));
                return ok();
            case "favorites": return playerList(me, me.favorites, "favorite_id", action, rq);
            case "ignores": return playerList(me, me.ignores, "ignore_id", action, rq);
            case "chat": return chat(me, action, rq);
            case "stats": return stats(me);
            case "leaderboard": return leaderboard(me);
            default: return fail(-1);
        }
    }

    // ---------------------------------------------------------------- players

    private static Map<String, Object> login(Map<String, Object> rq, Headers out) {
        Player p = byEmail(str(rq, "email"));
        if (p == null || !p.pwd.equals(str(rq, "pwd"))) return fail(-1);
        byte[] raw = new byte[16];
        RND.nextBytes(raw);
        StringBuilder sid = new StringBuilder();
        for (byte b : raw) sid.append(String.format("%02x", b));
        sessions.put(sid.toString(), p.id);
        out.add("Set-Cookie", "SESSID=" + sid + "; Path=/");
        int newGames = 0, unread = 0;
        for (Game g : games.values()) {
            Gp gp = gpOf(g, p);
            if (gp != null && status(g, gp) == 1) newGames++;
        }
        for (Chat c : chats) {
            if (member(c, p)) unread += unread(c, p);
        }
        return ok("player_id", p.id, "username", p.username, "email", p.email, "language_id", p.languageId,
                "image_index", p.imageIndex, "hidden", p.hidden ? 1 : 0, "new_games", newGames, "unread_messages", unread,
                "server_date", fmt(now()), "chat_date_updated", fmt(chatDateUpdated(p)));
    }

    private static Map<String, Object> signup(Map<String, Object> rq) {
        String usr = str(rq, "usr").trim(), email = str(rq, "email").trim(), pwd = str(rq, "pwd");
        int lang = (int) lng(rq, "language_id", 0);
        if (usr.isEmpty() || pwd.isEmpty() || !email.contains("@") || language(lang) == null) return fail(0);
        if (byUsername(usr) != null) return fail(-10);
        if (byEmail(email) != null) return fail(-20);
        Player p = new Player();
        p.id = nextId++;
        p.created = now();
        p.username = usr;
        p.email = email;
        p.pwd = pwd;
        p.deviceId = str(rq, "device_id");
        p.languageId = lang;
        p.imageIndex = (int) Math.max(0, lng(rq, "image_index", 0));
        players.put(p.id, p);
        return ok("player_id", p.id);
    }

    private static Map<String, Object> player(Player me, String action, Map<String, Object> rq) {
        if (action.equals("get")) {
            if (str(rq, "field").equals("chat_date_updated")) return ok("chat_date_updated", fmt(chatDateUpdated(me)));
            return fail(-1);
        }
        if (!action.equals("update")) return fail(-1);
        boolean any = false;
        if (rq.containsKey("language_id")) {
            int lang = (int) lng(rq, "language_id", 0);
            if (language(lang) == null) return fail(-1);
            if (lang != me.languageId) {
                for (Game g : games.values()) {
                    if (gpOf(g, me) != null && !g.canceled && !finished(g)) return fail(-5);
                }
            }
            me.languageId = lang;
            any = true;
        }
        if (rq.containsKey("image_index")) {
            long v = lng(rq, "image_index", -1);
            if (v < 0) return fail(-1);
            me.imageIndex = (int) v;
            any = true;
        }
        if (rq.containsKey("hidden")) {
            me.hidden = lng(rq, "hidden", 0) != 0;
            any = true;
        }
        if (rq.containsKey("gcm_register_id")) {
            me.gcm = str(rq, "gcm_register_id");
            any = true;
        }
        return any ? ok() : fail(-1);
    }

    /** By username: exact (case-insensitive) match, never yourself. Random: a visible player, ignores respected. */
    private static Map<String, Object> search(Player me, Map<String, Object> rq) {
        Player found = null;
        if (lng(rq, "random", 0) > 0) {
            List<Player> all = new ArrayList<>(), atLevel = new ArrayList<>();
            int level = (int) lng(rq, "level_id", 0);
            for (Player p : players.values()) {
                if (p == me || p.hidden || me.ignores.contains(p.id) || p.ignores.contains(me.id)) continue;
                all.add(p);
                if (level > 0 && skillLevel(p) == level) atLevel.add(p);
            }
            List<Player> from = atLevel.isEmpty() ? all : atLevel; // no player at that level: anyone
            if (!from.isEmpty()) found = from.get(RND.nextInt(from.size()));
        } else {
            Player p = byUsername(str(rq, "username").trim());
            if (p != me) found = p;
        }
        if (found == null) return ok("player_id", 0, "username", "");
        return ok("player_id", found.id, "username", found.username, "image_index", found.imageIndex,
                "language", languageName(found.languageId));
    }

    /** favorites.php / ignores.php: list, add, remove, is_favorite. The id field is the listed player's own id. */
    private static Map<String, Object> playerList(Player me, Set<Long> set, String idField, String action, Map<String, Object> rq) {
        if (action.equals("list")) {
            List<Object> list = new ArrayList<>();
            for (Long id : set) {
                Player p = players.get(id);
                list.add(map(idField, p.id, "player_id", p.id, "username", p.username,
                        "language", languageName(p.languageId), "language_id", p.languageId, "image_index", p.imageIndex));
            }
            return ok("players", list);
        }
        Player p = players.get(lng(rq, "player_id", 0));
        if (p == null || p == me) return fail(-1);
        switch (action) {
            case "add": set.add(p.id); return ok();
            case "remove": return set.remove(p.id) ? ok() : fail(-1);
            case "is_favorite": return set.contains(p.id) ? ok() : fail(-1);
            default: return fail(-1);
        }
    }

    // ---------------------------------------------------------------- games

    private static Map<String, Object> game(Player me, boolean single, String action, Map<String, Object> rq) {
        if (action.equals("new_game")) {
            Player opp = single ? me : players.get(lng(rq, "player_id", 0));
            if (opp == null || (!single && opp == me)) return fail(-1);
            Game g = newGame(me, single ? null : opp, (int) Math.max(0, Math.min(3, lng(rq, "level_id", 0))));
            return ok("game_id", g.id, "new_round", 1, "question", questionJson(serve(g.gps.get(0))));
        }
        Gp gp = myGp(me, rq);
        if (gp == null || !canPlay(gp)) return fail(-1); // not this player's turn, finished or canceled
        int n = answered(gp);
        if (action.equals("load_game")) {
            Map<String, Object> res = ok("game_id", gp.game.id, "question", questionJson(serve(gp)));
            if (n % 3 == 0) res.put("new_round", n / 3 + 1); // round start: the app announces it first
            return res;
        }
        if (!action.equals("update_answer")) return fail(-1);
        Rq current = serve(gp);
        if (current.id != lng(rq, "rq_id", -1)) return fail(-1);
        Answer a = gp.answers.get(n);
        a.pos = (int) Math.max(-1, Math.min(3, lng(rq, "answer_pos", -1)));
        a.timeRemaining = (int) Math.max(0, Math.min(20, lng(rq, "time_remaining", 0)));
        a.answered = now();
        gp.game.updated = a.answered;
        n++;
        Map<String, Object> res = ok("game_id", gp.game.id);
        if (n == 9) {
            gp.status = 1;
            res.put("new_round", 0);
        } else if (!canPlay(gp)) {
            res.put("new_round", 0); // turn over: the other player opens the next round
        } else {
            res.put("question", questionJson(serve(gp)));
            if (n % 3 == 0) res.put("new_round", n / 3 + 1);
        }
        return res;
    }

    private static Game newGame(Player me, Player opp, int level) {
        Game g = new Game();
        g.id = nextId++;
        g.updated = now();
        g.languageId = me.languageId;
        g.level = level;
        for (Player p : opp == null ? Collections.singletonList(me) : Arrays.asList(me, opp)) {
            Gp gp = new Gp();
            gp.id = nextId++;
            gp.p = p;
            gp.game = g;
            g.gps.add(gp);
            gps.put(gp.id, gp);
        }
        List<Question> pool = new ArrayList<>(), rest = new ArrayList<>();
        for (Question q : questions) (level == 0 || q.level == level ? pool : rest).add(q);
        Collections.shuffle(pool, RND);
        Collections.shuffle(rest, RND);
        pool.addAll(rest); // only if a level has fewer than nine questions
        long[] roundIds = {nextId++, nextId++, nextId++};
        for (int i = 0; i < 9; i++) {
            Rq r = new Rq();
            r.id = nextId++;
            r.roundId = roundIds[i / 3];
            r.q = pool.get(i % pool.size());
            List<Integer> order = new ArrayList<>(Arrays.asList(0, 1, 2, 3));
            Collections.shuffle(order, RND);
            r.pos = new int[4];
            for (int s = 0; s < 4; s++) {
                r.pos[s] = order.get(s); // answer shown in slot s
                if (r.pos[s] == r.q.correct) r.correctPos = s;
            }
            g.rqs.add(r);
        }
        games.put(g.id, g);
        return g;
    }

    private static Map<String, Object> questionJson(Rq r) {
        Question q = r.q;
        return map("rq_id", r.id, "round_id", r.roundId, "question_id", q.id, "question", q.text,
                "answer1", q.answers[0], "answer2", q.answers[1], "answer3", q.answers[2], "answer4", q.answers[3],
                "correct_pos", r.correctPos, "answer1_pos", r.pos[0], "answer2_pos", r.pos[1],
                "answer3_pos", r.pos[2], "answer4_pos", r.pos[3], "level_id", q.level);
    }

    private static int answered(Gp gp) {
        int n = gp.answers.size();
        return n > 0 && gp.answers.get(n - 1).answered == 0 ? n - 1 : n;
    }

    /** Marks the player's next question as served (once) and returns it. */
    private static Rq serve(Gp gp) {
        int n = answered(gp);
        if (gp.answers.size() == n) {
            Answer a = new Answer();
            a.rq = gp.game.rqs.get(n);
            gp.answers.add(a);
        }
        return gp.answers.get(n).rq;
    }

    static boolean canPlay(Gp gp) {
        Game g = gp.game;
        int n = answered(gp);
        if (g.canceled || n >= 9) return false;
        int round = n / 3, me = g.gps.indexOf(gp);
        if (g.gps.size() == 1 || round % 2 == me) return true;
        return g.gps.get(1 - me).answers.size() > round * 3; // the other player has opened this round
    }

    static boolean finished(Game g) {
        for (Gp gp : g.gps) if (answered(gp) < 9) return false;
        return true;
    }

    /** Game status as seen by one player: 0 waiting on the other (solo: unfinished), 1 your turn, 2 completed, 3 canceled, 4 draw. */
    static int status(Game g, Gp viewer) {
        if (g.canceled) return 3;
        if (finished(g)) return g.gps.size() == 2 && compare(g.gps.get(0), g.gps.get(1)) == 0 ? 4 : 2;
        if (g.gps.size() == 1) return 0;
        return canPlay(viewer) ? 1 : 0;
    }

    /** Compares as the app does: correct answers first, then seconds left on correct answers. */
    static int compare(Gp a, Gp b) {
        int[] x = points(a), y = points(b);
        return x[0] != y[0] ? Integer.compare(x[0], y[0]) : Integer.compare(x[1], y[1]);
    }

    private static int[] points(Gp gp) {
        int[] r = new int[2];
        for (Answer a : gp.answers) {
            if (a.answered > 0 && a.pos == a.rq.correctPos) {
                r[0]++;
                r[1] += a.timeRemaining;
            }
        }
        return r;
    }

    private static Gp gpOf(Game g, Player p) {
        for (Gp gp : g.gps) if (gp.p == p) return gp;
        return null;
    }

    private static Gp myGp(Player me, Map<String, Object> rq) {
        Game g = games.get(lng(rq, "game_id", 0));
        return g == null ? null : gpOf(g, me);
    }

    private static Gp other(Gp gp) {
        for (Gp o : gp.game.gps) if (o != gp) return o;
        return null;
    }

    private static Map<String, Object> gameList(Player me) {
        List<Game> mine = new ArrayList<>();
        for (Game g : games.values()) if (gpOf(g, me) != null) mine.add(g);
        mine.sort(Comparator.comparingLong((Game g) -> g.updated).reversed());
        List<Object> list = new ArrayList<>();
        for (Game g : mine) {
            Gp gp = gpOf(g, me), o = other(gp);
            Player opp = o == null ? me : o.p; // solo: yourself
            int st = status(g, gp);
            long pid = opp.id;
            if (o != null && st < 2) { // the app reads player_id by status: 0 (request) names the invited player, 1 the one who waits
                Gp invited = g.gps.get(1);
                st = answered(g.gps.get(0)) >= 3 && invited.answers.isEmpty() ? 0 : 1;
                pid = st == 0 ? invited.p.id : canPlay(gp) ? opp.id : me.id;
            }
            list.add(map("game_id", g.id, "player_id", pid, "username", opp.username, "image_index", opp.imageIndex,
                    "status", st, "language_id", g.languageId, "language", languageName(g.languageId),
                    "level_id", g.level, "date_updated", fmt(g.updated)));
        }
        return ok("games", list);
    }

    private static Map<String, Object> score(Player me, Map<String, Object> rq) {
        Gp mine = myGp(me, rq);
        if (mine == null) return fail(-1);
        Gp o = other(mine);
        List<Object> ps = new ArrayList<>(), qs = new ArrayList<>();
        for (Gp gp : o == null ? Collections.singletonList(mine) : Arrays.asList(mine, o)) {
            ps.add(map("gp_id", gp.id, "player_id", gp.p.id, "username", gp.p.username, "status", gp.status,
                    "image_index", gp.p.imageIndex));
            List<Object> list = new ArrayList<>();
            // the other player's answers show from their finished turns only: the app counts rounds from the list to show "Wait"
            for (Answer a : gp == mine ? gp.answers : gp.answers.subList(0, Math.min(gp.answers.size(), turnsDone(gp)))) {
                list.add(map("rq_id", a.rq.id, "round_id", a.rq.roundId, "answer_pos", a.pos, "correct_pos", a.rq.correctPos,
                        "date_answered", a.answered == 0 ? ZERO_DATE : fmt(a.answered), "time_remaining", a.timeRemaining));
            }
            qs.add(list);
        }
        return ok("game_id", mine.game.id, "status", status(mine.game, mine),
                "is_favorite", o != null && me.favorites.contains(o.p.id) ? 1 : 0, "players", ps, "questions", qs);
    }

    /** Answers given by the end of the player's last finished turn (creator: 3 and 9, invited player: 6 and 9). */
    private static int turnsDone(Gp gp) {
        int n = answered(gp), first = gp.game.gps.indexOf(gp) == 0 ? 3 : 6;
        return n >= 9 ? 9 : n >= first ? first : 0;
    }

    private static Map<String, Object> gamePlayer(Player me, String action, Map<String, Object> rq) {
        Gp gp = myGp(me, rq);
        if (gp == null) return fail(-1);
        int st = (int) lng(rq, "status", -1);
        if (action.equals("update_status")) { // 2: the player has seen the result of the finished game
            if ((st != 1 && st != 2) || answered(gp) < 9) return fail(-1);
            gp.status = Math.max(gp.status, st);
            return ok();
        }
        if (action.equals("update_game_status") && st == 3) {
            if (finished(gp.game)) return fail(-1);
            if (!gp.game.canceled) gp.game.updated = now();
            gp.game.canceled = true;
            return ok();
        }
        return fail(-1);
    }

    /** gp_id is the other player's game-player id; "question" is the grid owner's answer, "other_question" gp_id's. */
    private static Map<String, Object> question(Player me, Map<String, Object> rq) {
        Gp gp = gps.get(lng(rq, "gp_id", 0));
        if (gp == null || gpOf(gp.game, me) == null) return fail(-1);
        Gp owner = other(gp) == null ? gp : other(gp);
        Answer mine = answerTo(owner, lng(rq, "rq_id", 0)), theirs = owner == gp ? null : answerTo(gp, lng(rq, "rq_id", 0));
        if (mine == null) return fail(-1);
        Map<String, Object> q = questionJson(mine.rq);
        q.put("answer_pos", mine.pos);
        q.put("time_remaining", mine.timeRemaining);
        Map<String, Object> res = ok("question", q);
        if (theirs != null) {
            res.put("other_question", map("answer_pos", theirs.pos, "correct_pos", theirs.rq.correctPos,
                    "time_remaining", theirs.timeRemaining));
        }
        return res;
    }

    private static Answer answerTo(Gp gp, long rqId) {
        for (Answer a : gp.answers) if (a.rq.id == rqId && a.answered > 0) return a;
        return null;
    }

    // ---------------------------------------------------------------- stats

    /** [score, wins, losses, draws, correct L1..L3, wrong L1..L3] from finished, not canceled games. */
    private static int[] stats(Player p, int[] r) {
        for (Game g : games.values()) {
            Gp gp = gpOf(g, p);
            if (gp == null || g.canceled || !finished(g)) continue;
            for (Answer a : gp.answers) {
                int level = Math.max(1, Math.min(3, a.rq.q.level));
                if (a.pos == a.rq.correctPos) {
                    r[0] += 1 + a.timeRemaining / (4 - level); // a point plus the bonus the app shows
                    r[3 + level]++;
                } else {
                    r[6 + level]++;
                }
            }
            if (g.gps.size() == 2) {
                int c = compare(gp, other(gp));
                r[c > 0 ? 1 : c < 0 ? 2 : 3]++; // win, loss, draw
            }
        }
        return r;
    }

    private static int skillLevel(Player p) {
        int[] s = stats(p, new int[10]);
        int right = s[4] + s[5] + s[6], all = right + s[7] + s[8] + s[9];
        if (all == 0 || right * 100 < all * 50) return 1;
        return right * 100 < all * 75 ? 2 : 3;
    }

    private static Map<String, Object> stats(Player me) {
        int[] s = stats(me, new int[10]);
        List<Object> levels = new ArrayList<>();
        for (int l = 1; l <= 3; l++) levels.add(map("level_id", l, "correct", s[3 + l], "wrong", s[6 + l]));
        return ok("score", String.valueOf(s[0]), "games", map("wins", s[1], "losses", s[2], "draws", s[3],
                "total", s[1] + s[2] + s[3]), "levels", levels);
    }

    private static Map<String, Object> leaderboard(Player me) {
        List<Player> all = new ArrayList<>(players.values());
        Map<Long, Integer> score = new HashMap<>();
        for (Player p : all) score.put(p.id, stats(p, new int[10])[0]);
        all.sort((a, b) -> score.get(a.id).equals(score.get(b.id)) ? Long.compare(a.id, b.id) : Integer.compare(score.get(b.id), score.get(a.id)));
        List<Object> top = new ArrayList<>();
        for (int i = 0; i < Math.min(10, all.size()); i++) {
            Player p = all.get(i);
            top.add(map("position", i + 1, "player_id", p.id, "username", p.username, "image_index", p.imageIndex,
                    "score", String.valueOf(score.get(p.id))));
        }
        return ok("leaderboard", top, "my_score", map("position", all.indexOf(me) + 1, "score", String.valueOf(score.get(me.id))));
    }

    // ---------------------------------------------------------------- chat

    private static Map<String, Object> chat(Player me, String action, Map<String, Object> rq) {
        if (action.equals("list") || action.equals("list_full")) {
            List<Chat> mine = new ArrayList<>();
            for (Chat c : chats) if (member(c, me) && c.used) mine.add(c);
            mine.sort(Comparator.comparingLong((Chat c) -> c.updated).reversed());
            int pages = (mine.size() + PAGE - 1) / PAGE;
            if (action.equals("list")) {
                int page = (int) Math.max(1, lng(rq, "page_no", 1));
                mine = mine.subList(Math.min(mine.size(), (page - 1) * PAGE), Math.min(mine.size(), page * PAGE));
            }
            List<Object> list = new ArrayList<>();
            for (Chat c : mine) {
                Player o = c.a == me ? c.b : c.a;
                list.add(map("chat_id", c.id, "player_id", o.id, "title", o.username, "chat_image_index", o.imageIndex,
                        "username", me.username, "image_index", me.imageIndex, "date_updated", fmt(c.updated),
                        "last_active", fmt(lastActive(c, me)), "unread_messages", unread(c, me)));
            }
            return ok("chat", list, "total_pages", pages);
        }
        boolean create = action.equals("load") || action.equals("load_full") || action.equals("add");
        Chat c = findChat(me, rq, create);
        if (c == null) return fail(-1);
        long now = now();
        switch (action) {
            case "get":
                return str(rq, "field").equals("date_updated") ? ok("chat_id", c.id, "date_updated", fmt(c.updated)) : fail(-1);
            case "update_date":
                c.lastActive.put(me.id, now);
                return ok("chat_id", c.id, "date_updated", fmt(c.updated));
            case "load":
            case "load_full": {
                List<Msg> msgs = c.msgs;
                if (action.equals("load")) { // page 1 = newest 20, oldest first within the page
                    int page = (int) Math.max(1, lng(rq, "page_no", 1)), end = Math.max(0, msgs.size() - (page - 1) * PAGE);
                    msgs = msgs.subList(Math.max(0, end - PAGE), end);
                }
                List<Object> list = new ArrayList<>();
                for (Msg m : msgs) list.add(msgJson(m));
                c.lastActive.put(me.id, now);
                return ok("chat_id", c.id, "date_updated", fmt(c.updated), "chat_messages", list);
            }
            case "add": {
                String ref = str(rq, "reference_id"), text = str(rq, "message");
                if (text.trim().isEmpty()) return fail(-1);
                for (Msg m : c.msgs) {
                    if (!ref.isEmpty() && ref.equals(m.ref) && m.playerId == me.id) return ok(msgJson(m)); // resent
                }
                Msg m = new Msg();
                m.id = nextId++;
                m.playerId = me.id;
                m.created = now;
                m.text = text;
                m.ref = ref.isEmpty() ? "cm" + m.id : ref;
                c.msgs.add(m);
                c.updated = now;
                c.used = true;
                c.lastActive.put(me.id, now);
                return ok(msgJson(m));
            }
            case "remove":
                for (Msg m : c.msgs) {
                    if (m.id == lng(rq, "cm_id", 0) && m.playerId == me.id) {
                        c.msgs.remove(m);
                        c.updated = now;
                        return ok("cm_id", m.id);
                    }
                }
                return fail(-1);
            default:
                return fail(-1);
        }
    }

    /** By chat_id (if it is one of the player's chats), else by the other player's id; optionally created. */
    private static Chat findChat(Player me, Map<String, Object> rq, boolean create) {
        long id = lng(rq, "chat_id", 0);
        Player o = players.get(lng(rq, "player_id", 0));
        for (Chat c : chats) if (c.id == id && member(c, me)) return c;
        if (o == null || o == me) return null;
        for (Chat c : chats) if (member(c, me) && member(c, o)) return c;
        if (!create) return null;
        Chat c = new Chat();
        c.id = nextId++;
        c.created = c.updated = now();
        c.a = me;
        c.b = o;
        chats.add(c);
        return c;
    }

    private static Map<String, Object> msgJson(Msg m) {
        return map("cm_id", m.id, "player_id", m.playerId, "reference_id", m.ref, "message", m.text, "date_created", fmt(m.created));
    }

    private static boolean member(Chat c, Player p) {
        return c.a == p || c.b == p;
    }

    private static long lastActive(Chat c, Player p) {
        return c.lastActive.getOrDefault(p.id, c.created);
    }

    private static int unread(Chat c, Player p) {
        int n = 0;
        for (Msg m : c.msgs) if (m.playerId != p.id && m.created > lastActive(c, p)) n++;
        return n;
    }

    private static long chatDateUpdated(Player p) {
        long d = p.created;
        for (Chat c : chats) if (member(c, p)) d = Math.max(d, c.updated);
        return d;
    }

    // ---------------------------------------------------------------- helpers

    private static Player byEmail(String email) {
        for (Player p : players.values()) if (p.email.equalsIgnoreCase(email.trim())) return p;
        return null;
    }

    private static Player byUsername(String name) {
        for (Player p : players.values()) if (p.username.equalsIgnoreCase(name)) return p;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> language(int id) {
        for (Object o : languages) if (lng((Map<String, Object>) o, "language_id", -1) == id) return (Map<String, Object>) o;
        return null;
    }

    private static String languageName(int id) {
        Map<String, Object> l = language(id);
        return l == null ? "" : str(l, "name");
    }

    /** Real wall-clock time (new Date() keeps working when a test framework rewrites System.currentTimeMillis calls). */
    private static long now() {
        return new Date().getTime();
    }

    static String fmt(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Values arrive as JSON strings ("12") or numbers; anything else gives the default. */
    static long lng(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? def : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : v.toString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("success", 1);
        m.putAll(map(kv));
        return m;
    }

    private static Map<String, Object> ok(Map<String, Object> fields) {
        Map<String, Object> m = map("success", 1);
        m.putAll(fields);
        return m;
    }

    private static Map<String, Object> fail(int code) {
        return map("success", code);
    }
}
