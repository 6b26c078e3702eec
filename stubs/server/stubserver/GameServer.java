/*
 * STAND-IN of the app's game server (not the real server). A small HTTP server bound to
 * 127.0.0.1 that answers the client's form-encoded POSTs (any path) with JSON, computed from state
 * kept in memory per instance. Protocol: the client's Request*.java classes. JDK only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Every request reaches the state below only through dispatch, which handle calls under the
 * instance's lock, so the lists, maps and nextId are never changed by two requests at once.
 */
public class GameServer {
    /**
     * The port that StartApp starts the server on, and that main uses when it is given no
     * argument.
     */
    public static final int DEFAULT_PORT = 18473;
    /**
     * createTemporaryAccount maps "mi" to IMPERIAL and "km" to METRIC, and update_settings accepts
     * only 0 or 1 as measurement, so these are the only values a unit takes.
     */
    static final int METRIC = 0, IMPERIAL = 1; // the app's GeoMath codes
    /**
     * Inclusive bounds, sent to the client with a new guest account and checked by nameProblem,
     * emailProblem and updateSettings: a name of 3 or 16 characters passes, 2 or 17 fails.
     */
    static final int MIN_NAME = 3, MAX_NAME = 16, MIN_EMAIL = 5, MAX_EMAIL = 64, MIN_PW = 6, MAX_PW = 32;
    /**
     * START_HINTS per new account, MATCH_HINTS per side of each match, PACK_HINTS per redeemed
     * purchase, UPLOAD_CAP own uploads at most, ROUNDS per versus match.
     */
    static final int START_HINTS = 5, MATCH_HINTS = 3, PACK_HINTS = 10, UPLOAD_CAP = 10, ROUNDS = 15;
    /**
     * 86,400,000 ms; play resets the deadline to now plus this after every guess, so the limit
     * runs per turn, not per match.
     */
    static final long TURN_MILLIS = 24 * 3600 * 1000L; // time a player has for a versus turn
    static final int WIN_POINTS = 1, WIN_TIMEOUT = 2, WIN_RESIGNED = 3; // win_reason
    /**
     * Apart from the three actions dispatch handles first, only these are served, and each needs a
     * known session_id; any other action is refused as unknown before the session is looked up.
     */
    static final Set<String> WITH_SESSION = Set.of("log_out", "delete_account", "get_profile", "name_available",
            "update_settings", "new_singleplayer_game", "submit_guess", "get_hint", "get_ranking", "redeem_purchase",
            "get_uploaded_pictures", "get_uploaded_picture", "delete_uploaded_picture", "upload_picture_allowed",
            "upload_picture", "get_versus_games", "get_versus_opponents", "new_versus_game", "get_versus_game",
            "get_versus_game_turn", "resign_versus_game");

    /**
     * Accounts are compared by identity in sessions, places and matches, so a rename keeps the
     * same player. An empty password marks a guest: it cannot log in, and it deletes itself or
     * sets a password without giving a current one.
     */
    static class Account {
        String name, email = "", password = "", fcmToken = "";
        int unit = METRIC, emailNotifications = 1, appNotifications = 1, hints = START_HINTS, games, score;
        boolean seeded; // seeded opponents play their versus turns at once
        /**
         * game is the single-player place waiting for a guess and is cleared when it is scored;
         * lastGame stays set so the next game avoids repeating it.
         */
        Place game, lastGame;
    }

    /**
     * One place to guess: seeded places have no owner, uploads belong to an account and vanish
     * with it.
     */
    static class Place {
        int id;
        String city, country, image, originalImage;
        double lat, lon;
        Account owner; // null for the seeded places
        /**
         * Only guesses on uploads are recorded (see guess), for the owner's list of uploaded
         * pictures.
         */
        final List<double[]> guesses = new ArrayList<>(); // {lat, lon, km}
    }

    static class Match {
        /**
         * reason holds one of the WIN_ codes once the match is over and stays 0 while it is open.
         */
        int id, winner = -1, reason; // winner: index into players, -1 draw
        boolean over;
        long deadline;
        final Account[] players = new Account[2]; // [0] started the match
        final Place[] places = new Place[ROUNDS];
        /**
         * Each round has its own id, taken from nextId; the client must send it back as
         * versus_game_id to play or hint on that round.
         */
        final int[] roundIds = new int[ROUNDS];
        /**
         * Indexed [side][round]; a round is complete only when both entries are set.
         */
        final double[][][] guesses = new double[2][ROUNDS][]; // {lat, lon} or null
        /**
         * Per-side hints for this match, separate from the account's own hints.
         */
        final int[] hints = {MATCH_HINTS, MATCH_HINTS};
    }

    private final HttpServer http;
    private final Random rnd = new Random();
    /**
     * Session keys come from SecureRandom; rnd serves only game choices such as guest names,
     * places and seeded guesses.
     */
    private final SecureRandom keyRandom = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    /**
     * One account may hold several keys at once, since every log-in and account creation adds a
     * new one.
     */
    private final Map<String, Account> sessions = new HashMap<>();
    private final List<Place> places = new ArrayList<>();
    private final List<Match> matches = new ArrayList<>();
    /**
     * One counter for places, matches and rounds, so no two of them share an id.
     */
    private int nextId = 1;

    private GameServer(int port) throws IOException {
        // Ten seeded places that every player can be given; their images are generated, not
        // uploaded.
        Object[][] seeds = {
                {"Paris", "France", 48.8566, 2.3522}, {"Tokyo", "Japan", 35.6762, 139.6503},
                {"New York", "United States", 40.7128, -74.0060}, {"Sydney", "Australia", -33.8688, 151.2093},
                {"Cairo", "Egypt", 30.0444, 31.2357}, {"Rio de Janeiro", "Brazil", -22.9068, -43.1729},
                {"Reykjavik", "Iceland", 64.1466, -21.9426}, {"Cape Town", "South Africa", -33.9249, 18.4241},
                {"Mumbai", "India", 19.0760, 72.8777}, {"Vancouver", "Canada", 49.2827, -123.1207}};
        for (Object[] s : seeds) {
            Place p = new Place();
            p.id = nextId++;
            p.city = (String) s[0];
            p.country = (String) s[1];
            p.lat = (Double) s[2];
            p.lon = (Double) s[3];
            // The city's hash code is multiplied and masked to its low 24 bits to give an RGB
            // colour, so each city keeps the same colour on every start; image and originalImage
            // share one string.
            p.image = p.originalImage = solidPng((p.city.hashCode() * 0x9E3779B1) & 0xFFFFFF);
            places.add(p);
        }
        Object[][] opponents = {{"Amelie", 140}, {"Bruno", 95}, {"Chiara", 60}, {"Dmitri", 25}};
        for (Object[] o : opponents) {
            Account a = newAccount((String) o[0]);
            a.score = (Integer) o[1];
            // Seeded scores come with matching game counts, e.g. Amelie's 140 points give 28
            // games.
            a.games = a.score / 5;
            // seeded makes the account play its versus turns at once (seededMoves) and always
            // shows it as an opponent, even before any match.
            a.seeded = true;
        }
        // Bound to the loopback address only, so just clients on the same machine reach it;
        // backlog 0 leaves the queue length to the system default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A single context at the root, so a request on any path reaches handle.
        http.createContext("/", this::handle);
    }

    /** Starts a server with fresh state on 127.0.0.1:port (0 picks a free port, see port()). */
    public static GameServer start(int port) {
        try {
            GameServer s = new GameServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The port actually bound, which differs from the argument when start was given 0.
     */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for exchanges still in progress.
        http.stop(0);
    }

    /**
     * An optional first argument is the port; a non-number ends with NumberFormatException.
     */
    public static void main(String[] args) {
        GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in game server listening on http://127.0.0.1:" + s.port() + "/");
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        // The query string and the form body are merged into one map; the body is parsed second,
        // so its value wins when both carry the same key.
        String body;
        try {
            Map<String, String> q = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), q);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
            synchronized (this) {
                body = dispatch(q).toString();
            }
        } catch (RuntimeException e) {
            body = status(1, "Bad request: " + e.getMessage()).toString();
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The HTTP status is always 200; the client tells success from failure by the JSON status
        // field.
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Decodes form data as UTF-8 ('+' becomes a space); a pair without '=' gets an empty value and
     * a repeated key keeps its last value, so "a=1&b&a=2" gives a=2 and b="".
     */
    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Status codes used: 0 success, 1 refused or invalid, 2 no valid session, 3 no hints left;
     * error_message explains any non-zero one.
     */
    Json dispatch(Map<String, String> q) {
        String action = q.getOrDefault("action", "");
        switch (action) {
            case "create_temporary_account": return createTemporaryAccount(q);
            case "log_in": return logIn(q);
            case "forgot_password":
                // Only checks that the address belongs to an account and answers; no state
                // changes.
                return byEmail(q.getOrDefault("email", "")) != null ? ok()
                        : status(1, "No account is registered with this e-mail address.");
        }
        if (!WITH_SESSION.contains(action)) return status(1, "Unknown action: " + action);
        Account a = sessions.get(q.getOrDefault("session_id", ""));
        if (a == null) return status(2, "You are not logged in.");
        switch (action) {
            case "log_out":
                // Ends only the session named in the request; other sessions of the same account
                // keep working.
                sessions.remove(q.get("session_id"));
                return ok();
            case "delete_account": return deleteAccount(a, q);
            case "get_profile": return profile(a);
            case "name_available": {
                String problem = nameProblem(a, q.getOrDefault("name", "").trim());
                // Always status 0; error_message carries the reason the name can't be used, or is
                // empty when it can.
                return status(0, problem == null ? "" : problem);
            }
            case "update_settings": return updateSettings(a, q);
            case "new_singleplayer_game": return newSinglePlayerGame(a);
            case "submit_guess": return submitGuess(a, q);
            case "get_hint": return getHint(a, q);
            case "get_ranking": return ranking(a);
            case "redeem_purchase":
                // Any non-empty requestJSON adds PACK_HINTS, so 5 hints become 15; the purchase
                // data itself is not read.
                if (q.getOrDefault("requestJSON", "").isEmpty()) return status(1, "The purchase data is missing.");
                a.hints += PACK_HINTS;
                return ok().put("hints", a.hints);
            case "get_uploaded_pictures": return uploadedPictures(a);
            case "get_uploaded_picture": {
                // Only the caller's own uploads are searched, so another account's picture id
                // answers as unknown.
                Place p = ownPicture(a, q.get("pic_id"));
                return p == null ? status(1, "Unknown picture.") : ok().put("image", p.image);
            }
            case "delete_uploaded_picture": {
                Place p = ownPicture(a, q.get("pic_id"));
                if (p == null) return status(1, "Unknown picture.");
                // Matches that already hold this place keep it in their rounds; it only leaves the
                // pools for new games.
                places.remove(p);
                return ok();
            }
            // Allowed while the caller has fewer than UPLOAD_CAP uploads: 9 passes, 10 is refused.
            case "upload_picture_allowed": return uploads(a).size() >= UPLOAD_CAP ? capReached() : ok();
            case "upload_picture": return uploadPicture(a, q);
            case "get_versus_games": return versusGames(a);
            case "get_versus_opponents": return versusOpponents(a);
            case "new_versus_game": return newVersusGame(a, q);
            case "get_versus_game": return versusGame(a, q);
            case "get_versus_game_turn": return versusGameTurn(a, q);
            case "resign_versus_game": {
                Match m = match(a, q.get("versus_match_id"));
                if (m == null) return status(1, "Unknown match.");
                // The timeout is applied first, so a match whose deadline passed counts as already
                // over rather than resigned.
                checkTimeout(m);
                if (m.over) return status(1, "This match is already over.");
                // The other side wins: if side 0 resigns, winner becomes 1.
                finish(m, 1 - side(m, a), WIN_RESIGNED);
                return ok();
            }
            default: return status(1, "Unknown action: " + action);
        }
    }

    /**
     * Every answer carries these two fields; handlers add their own keys to it.
     */
    static Json status(int status, String message) {
        return new Json().put("status", status).put("error_message", message);
    }

    static Json ok() {
        return status(0, "");
    }

    // ---------------------------------------------------------------- accounts and settings

    private Account newAccount(String name) {
        // Appending keeps accounts in creation order, which ranked relies on to order equal
        // scores.
        Account a = new Account();
        a.name = name;
        accounts.add(a);
        return a;
    }

    /**
     * 16 random bytes as 32 lowercase hex characters.
     */
    private String newSession(Account a) {
        byte[] b = new byte[16];
        keyRandom.nextBytes(b);
        String key = HexFormat.of().formatHex(b);
        sessions.put(key, a);
        return key;
    }

    /**
     * Case-insensitive, so "amelie" finds Amelie and two names differing only in case count as the
     * same.
     */
    private Account byName(String name) {
        for (Account a : accounts) if (a.name.equalsIgnoreCase(name)) return a;
        return null;
    }

    /**
     * A blank address matches nothing, so guests, whose e-mail is empty, are never found by it;
     * the query is trimmed, as updateSettings trims stored addresses.
     */
    private Account byEmail(String email) {
        if (email.isBlank()) return null;
        for (Account a : accounts) if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private Json createTemporaryAccount(Map<String, String> q) {
        String unit = q.getOrDefault("distance_unit", "km");
        if (!unit.equals("km") && !unit.equals("mi")) return status(1, "Unknown distance unit: " + unit);
        String name;
        // Guest1000 to Guest9999, drawn again until no account has the name.
        do name = "Guest" + (1000 + rnd.nextInt(9000)); while (byName(name) != null);
        Account a = newAccount(name);
        a.unit = unit.equals("mi") ? IMPERIAL : METRIC;
        // The length limits go out with the session so the client can check registration input
        // itself.
        return ok().put("session_key", newSession(a))
                .put("min_name_length", MIN_NAME).put("max_name_length", MAX_NAME)
                .put("min_email_length", MIN_EMAIL).put("max_email_length", MAX_EMAIL)
                .put("min_pw_length", MIN_PW).put("max_pw_length", MAX_PW);
    }

    private Json logIn(Map<String, String> q) {
        Account a = byEmail(q.getOrDefault("email", ""));
        // A guest with no password can never log in; the password is compared exactly, case
        // included.
        if (a == null || a.password.isEmpty() || !a.password.equals(q.get("password")))
            return status(1, "Wrong e-mail address or password.");
        return ok().put("session_key", newSession(a));
    }

    /**
     * The password is asked for only once one is set; the account's sessions and uploads go with
     * it, while its matches stay in the list.
     */
    private Json deleteAccount(Account a, Map<String, String> q) {
        if (!a.password.isEmpty() && !a.password.equals(q.get("password"))) return status(1, "Wrong password.");
        accounts.remove(a);
        sessions.values().removeIf(x -> x == a);
        places.removeIf(p -> p.owner == a);
        return ok();
    }

    /**
     * The caller's own name doesn't count as taken, so sending the current name again, in any
     * case, passes.
     */
    private String nameProblem(Account a, String name) {
        if (name.length() < MIN_NAME || name.length() > MAX_NAME)
            return "A name needs " + MIN_NAME + " to " + MAX_NAME + " characters.";
        Account other = byName(name);
        return other != null && other != a ? "This name is already taken." : null;
    }

    private String emailProblem(Account a, String email) {
        int at = email.indexOf('@');
        if (email.length() < MIN_EMAIL || email.length() > MAX_EMAIL || at < 1 || at == email.length() - 1)
            return "This is not a valid e-mail address.";
        Account other = byEmail(email);
        return other != null && other != a ? "This e-mail address is already used." : null;
    }

    /**
     * Every check runs before anything is changed, so a refused request leaves the account exactly
     * as it was.
     */
    private Json updateSettings(Account a, Map<String, String> q) {
        String name = q.get("name"), email = q.get("email"), pw = q.get("password"), m = q.get("measurement"),
                en = q.get("email_notifications"), an = q.get("app_notifications");
        // Finishing a registration needs all three fields in the same request.
        if ("1".equals(q.get("finish_registration")) && (name == null || email == null || pw == null))
            return status(1, "Registering needs a name, an e-mail address and a password.");
        // Flags must be exactly "0" or "1", which is why the parseInt calls below can't fail.
        for (String flag : new String[]{m, en, an})
            if (flag != null && !flag.equals("0") && !flag.equals("1")) return status(1, "Invalid setting: " + flag);
        String problem = name == null ? null : nameProblem(a, name.trim());
        // The e-mail is checked only when the name passed, so just the first problem is reported.
        if (problem == null && email != null) problem = emailProblem(a, email.trim());
        if (problem != null) return status(1, problem);
        if (pw != null) {
            if (pw.length() < MIN_PW || pw.length() > MAX_PW)
                return status(1, "A password needs " + MIN_PW + " to " + MAX_PW + " characters.");
            // current_password is needed only when a password is already set; a guest sets its
            // first one without it.
            if (!a.password.isEmpty() && !a.password.equals(q.get("current_password")))
                return status(1, "The current password is wrong.");
        }
        Json r = ok();
        // A present key sets the token even when its value is empty.
        if (q.containsKey("fcm_token")) a.fcmToken = q.get("fcm_token");
        // Each changed value is echoed back in the answer.
        if (m != null) r.put("measurement", a.unit = Integer.parseInt(m));
        if (en != null) r.put("email_notifications", a.emailNotifications = Integer.parseInt(en));
        if (an != null) r.put("app_notifications", a.appNotifications = Integer.parseInt(an));
        if (name != null) r.put("name", a.name = name.trim());
        if (email != null) r.put("email", a.email = email.trim());
        if (pw != null) { // a new password ends every session of the account and opens a new one
            a.password = pw;
            sessions.values().removeIf(x -> x == a);
            // The client must switch to this key, since the one this request came with has just
            // been removed.
            r.put("session_key", newSession(a));
        }
        return r;
    }

    /**
     * password_set is 1 or 0 rather than the password; the short ranking around the player is
     * appended.
     */
    private Json profile(Account a) {
        Json r = ok().put("name", a.name).put("email", a.email).put("password_set", a.password.isEmpty() ? 0 : 1)
                .put("distance_unit", a.unit).put("email_notifications", a.emailNotifications)
                .put("app_notifications", a.appNotifications).put("hints", a.hints).put("games", a.games)
                .put("score", a.score).put("rank", rank(a)).put("uploads", uploads(a).size());
        return shortRanking(a, r);
    }

    // ---------------------------------------------------------------- ranking

    private List<Account> ranked() {
        // Sorts a copy by score, highest first, so the accounts list keeps its creation order.
        List<Account> l = new ArrayList<>(accounts);
        l.sort((x, y) -> Integer.compare(y.score, x.score)); // stable: older accounts first on a tie
        return l;
    }

    /**
     * 1-based: the top player gets 1.
     */
    private int rank(Account a) {
        return ranked().indexOf(a) + 1;
    }

    /** first = rank 1, next = the place above the player, last = the place below; "" when there is none. */
    private Json shortRanking(Account a, Json r) {
        // Example: at index 3 (rank 4) first is index 0, next index 2 (rank 3), last index 4 if it
        // exists; for the leader first and next are both empty.
        List<Account> l = ranked();
        int i = l.indexOf(a);
        Object[][] rows = {{"first", i > 0 ? 0 : -1}, {"next", i - 1}, {"last", i + 1}};
        for (Object[] row : rows) {
            int j = (Integer) row[1];
            boolean there = j >= 0 && j < l.size();
            // first gets no rank key, as it is always rank 1.
            if (!row[0].equals("first")) r.put("ranking_" + row[0] + "_rank", there ? (Object) (j + 1) : "");
            r.put("ranking_" + row[0] + "_name", there ? l.get(j).name : "");
            r.put("ranking_" + row[0] + "_score", there ? (Object) l.get(j).score : "");
        }
        return r;
    }

    private Json ranking(Account a) {
        List<Account> l = ranked();
        // Lists every account as name_N and score_N from N = 1, besides the caller's own rank.
        Json r = ok().put("player_rank", l.indexOf(a) + 1);
        for (int i = 0; i < l.size(); i++) r.put("name_" + (i + 1), l.get(i).name).put("score_" + (i + 1), l.get(i).score);
        return r;
    }

    // ---------------------------------------------------------------- single player, hints

    /** Places a player can be given: seeded ones and uploads of other accounts. */
    private List<Place> pool(Account a, Account b) {
        // For a single game b is null, so only the player's own uploads are left out; for a match
        // both players' uploads are.
        List<Place> l = new ArrayList<>();
        for (Place p : places) if (p.owner == null || (p.owner != a && p.owner != b)) l.add(p);
        return l;
    }

    private Json newSinglePlayerGame(Account a) {
        List<Place> pool = pool(a, null);
        Place p;
        // Drawn again while it is the previous game, unless the pool has a single place; a new
        // game replaces an unguessed current one.
        do p = pool.get(rnd.nextInt(pool.size())); while (pool.size() > 1 && p == a.lastGame);
        a.game = a.lastGame = p;
        return ok().put("image", p.image);
    }

    /**
     * Haversine distance on a sphere of radius 6371 km; min(1, ...) keeps asin's argument in range
     * against rounding. One degree of latitude gives about 111.2 km.
     */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** 10 points under 50 km, down to 0 from 5000 km on. */
    static int points(double km) {
        // One point for each limit the distance is under: 120 km is under 5000 down to 200, so 8
        // points; 49 km gives 10, 5000 km gives 0.
        int n = 0;
        for (int limit : new int[]{5000, 3000, 2000, 1500, 1000, 700, 400, 200, 100, 50}) if (km < limit) n++;
        return n;
    }

    /**
     * An empty, null or unparsable value gives NaN, which badCoordinates then rejects.
     */
    static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    static boolean badCoordinates(double lat, double lon) {
        // Latitude 90 and longitude -180 pass; 91 or 180.5 fail.
        return !(Math.abs(lat) <= 90 && Math.abs(lon) <= 180); // also true for NaN
    }

    /** Records a guess; guesses on uploads are what their owner sees. Returns the distance in km. */
    static double guess(Place p, double lat, double lon) {
        double d = km(lat, lon, p.lat, p.lon);
        // Only uploads keep the guess; the distance is returned either way.
        if (p.owner != null) p.guesses.add(new double[]{lat, lon, d});
        return d;
    }

    private Json submitGuess(Account a, Map<String, String> q) {
        double lat = number(q.getOrDefault("latitude", "")), lon = number(q.getOrDefault("longitude", ""));
        if (badCoordinates(lat, lon)) return status(1, "Invalid coordinates.");
        // A match id sends the guess to the versus path, which uses the match's round instead of
        // the account's game.
        if (q.containsKey("versus_match_id")) return versusGuess(a, q, lat, lon);
        Place p = a.game;
        if (p == null) return status(1, "There is no game to guess on.");
        // Cleared before scoring, so the same place can't be scored twice.
        a.game = null;
        // The rank is taken before the points are added; within 25 km a hint is won on top of the
        // 10 points, e.g. 20 km gives 10 points and 1 hint, 30 km 10 points only.
        int before = rank(a), score = points(guess(p, lat, lon)), bonus = km(lat, lon, p.lat, p.lon) < 25 ? 1 : 0;
        a.score += score;
        a.hints += bonus;
        a.games++;
        // rank_change is 1 only when the rank number got smaller.
        return guessResult(a, p, null, score, bonus, rank(a) < before ? 1 : 0);
    }

    private Json guessResult(Account a, Place p, double[] opponent, int score, int bonus, int rankUp) {
        // Opponent coordinates are 0.0 when there is no opponent guess: in single play, or while
        // the opponent hasn't played the round.
        Json r = ok().put("longitude", p.lon).put("latitude", p.lat)
                .put("opponent_longitude", opponent == null ? 0.0 : opponent[1])
                .put("opponent_latitude", opponent == null ? 0.0 : opponent[0])
                .put("city", p.city).put("country", p.country).put("score_change", score).put("hint_change", bonus)
                .put("rank_change", rankUp).put("hints", a.hints).put("games", a.games).put("score", a.score)
                .put("rank", rank(a));
        return shortRanking(a, r);
    }

    private Json getHint(Account a, Map<String, String> q) {
        // In a match the hint spends the side's match hints and points at the current round's
        // place, after the same turn checks as a guess.
        if (q.containsKey("versus_match_id")) {
            Match m = match(a, q.get("versus_match_id"));
            Json refused = turnRefused(a, m, q);
            if (refused != null) return refused;
            int i = side(m, a), r = round(m);
            if (m.hints[i] == 0) return status(3, "You have no hints left in this match.");
            m.hints[i]--;
            return hintPoints(ok().put("hints", m.hints[i]), m.places[r]);
        }
        // Outside a match a hint needs a game waiting for a guess and costs one of the account's
        // hints.
        if (a.game == null) return status(1, "There is no game to give a hint for.");
        if (a.hints == 0) return status(3, "You have no hints left.");
        a.hints--;
        return hintPoints(ok().put("hints", a.hints), a.game);
    }

    /** Four points in random order: the true place and up to three places far from it. */
    private Json hintPoints(Json r, Place p) {
        // The true place comes first, then other places over 500 km from it, uploads included,
        // until four; with too few such places fewer points are sent. Keys are numbered from 1.
        List<double[]> points = new ArrayList<>();
        points.add(new double[]{p.lat, p.lon});
        List<Place> others = new ArrayList<>(places);
        Collections.shuffle(others, rnd);
        for (Place o : others)
            if (points.size() < 4 && km(o.lat, o.lon, p.lat, p.lon) > 500) points.add(new double[]{o.lat, o.lon});
        Collections.shuffle(points, rnd);
        for (int i = 0; i < points.size(); i++)
            r.put("longitude_" + (i + 1), points.get(i)[1]).put("latitude_" + (i + 1), points.get(i)[0]);
        return r;
    }

    // ---------------------------------------------------------------- uploads

    private List<Place> uploads(Account a) {
        // In the order of places, i.e. upload order.
        List<Place> l = new ArrayList<>();
        for (Place p : places) if (p.owner == a) l.add(p);
        return l;
    }

    private Place ownPicture(Account a, String id) {
        // Ids are compared as text, so "07" does not find picture 7.
        for (Place p : uploads(a)) if (String.valueOf(p.id).equals(id)) return p;
        return null;
    }

    private static Json capReached() {
        return status(1, "You can have at most " + UPLOAD_CAP + " uploaded pictures.");
    }

    private Json uploadPicture(Account a, Map<String, String> q) {
        // The cap is checked again here, since the allowed check and the upload are separate
        // requests.
        if (uploads(a).size() >= UPLOAD_CAP) return capReached();
        String image = q.getOrDefault("image", ""), original = q.getOrDefault("original_image", "");
        double lat = number(q.getOrDefault("latitude", "")), lon = number(q.getOrDefault("longitude", ""));
        if (badCoordinates(lat, lon)) return status(1, "Invalid coordinates.");
        try {
            // Both pictures must decode to at least one byte; the MIME decoder accepts line breaks
            // inside the base64.
            if (Base64.getMimeDecoder().decode(image).length == 0 || Base64.getMimeDecoder().decode(original).length == 0)
                return status(1, "The picture is missing.");
        } catch (IllegalArgumentException e) {
            return status(1, "The picture is not valid base64.");
        }
        // City and country come from the nearest seeded place: an upload at 48.9, 2.4 is named
        // Paris, France.
        Place nearest = null;
        for (Place s : places)
            if (s.owner == null && (nearest == null || km(lat, lon, s.lat, s.lon) < km(lat, lon, nearest.lat, nearest.lon)))
                nearest = s;
        Place p = new Place();
        p.id = nextId++;
        p.city = nearest.city;
        p.country = nearest.country;
        p.lat = lat;
        p.lon = lon;
        p.image = image;
        p.originalImage = original;
        p.owner = a;
        places.add(p);
        return ok();
    }

    /**
     * Pictures are numbered pic_0 upwards; coordinates is one string of JSON objects joined by " ,
     * ", average_distance the rounded mean of the recorded km, and checksum the CRC32 of the
     * image's base64 text.
     */
    private Json uploadedPictures(Account a) {
        Json r = ok();
        List<Place> l = uploads(a);
        for (int i = 0; i < l.size(); i++) {
            Place p = l.get(i);
            StringBuilder coordinates = new StringBuilder();
            double sum = 0;
            for (double[] g : p.guesses) {
                if (coordinates.length() > 0) coordinates.append(" , ");
                coordinates.append(new Json().put("lat", g[0]).put("lng", g[1]));
                sum += g[2];
            }
            CRC32 crc = new CRC32();
            crc.update(p.image.getBytes(StandardCharsets.UTF_8));
            r.put("pic_" + i, new Json().put("id", p.id).put("longitude", p.lon).put("latitude", p.lat)
                    .put("city", p.city).put("country", p.country).put("coordinates", coordinates.toString())
                    .put("average_distance", p.guesses.isEmpty() ? 0 : (int) Math.round(sum / p.guesses.size()))
                    .put("status", 1) // 1 = in play (no review here; above 1 would grey it out)
                    .put("checksum", crc.getValue()));
        }
        return r;
    }

    // ---------------------------------------------------------------- versus

    private Match match(Account a, String id) {
        // Found only when the caller plays in it; otherwise null, which callers report as an
        // unknown match.
        for (Match m : matches)
            if (String.valueOf(m.id).equals(id) && (m.players[0] == a || m.players[1] == a)) return m;
        return null;
    }

    /** Why the caller may not play the match's current round (versus_game_id) now; null when they may. */
    private Json turnRefused(Account a, Match m, Map<String, String> q) {
        // Refused unless the match is open, the caller is the side to move and versus_game_id
        // names the current round, so an id from an earlier round is refused.
        if (m == null) return status(1, "Unknown match.");
        checkTimeout(m);
        if (m.over || mover(m) != side(m, a) || !String.valueOf(m.roundIds[round(m)]).equals(q.get("versus_game_id")))
            return status(1, "It is not your turn in this match.");
        return null;
    }

    static int side(Match m, Account a) {
        // Any account other than players[0] counts as side 1; callers pass only players of a match
        // found by match.
        return m.players[0] == a ? 0 : 1;
    }

    /** The first round not yet played by both, ROUNDS when all are. */
    static int round(Match m) {
        // Rounds are played in order, so this is where the match stands.
        for (int r = 0; r < ROUNDS; r++) if (m.guesses[0][r] == null || m.guesses[1][r] == null) return r;
        return ROUNDS;
    }

    /** Who plays next: the starter of a round alternates, then the other one; -1 when all is played. */
    static int mover(Match m) {
        // Once one side has played the round the other moves; otherwise even rounds start with
        // side 0 and odd ones with side 1, so after side 0 opens round 0, side 1 plays twice in a
        // row: round 0, then round 1.
        int r = round(m);
        if (r == ROUNDS) return -1;
        if (m.guesses[0][r] != null) return 1;
        if (m.guesses[1][r] != null) return 0;
        return r % 2;
    }

    /** u unplayed, w played and waiting for the other, s won, o lost, d draw; seen from side i. */
    static char letter(Match m, int i, int r) {
        // The nearer guess wins the round; equal distances give a draw.
        double[] own = m.guesses[i][r], other = m.guesses[1 - i][r];
        if (own == null) return 'u';
        if (other == null) return 'w';
        Place p = m.places[r];
        double a = km(own[0], own[1], p.lat, p.lon), b = km(other[0], other[1], p.lat, p.lon);
        return a < b ? 's' : a > b ? 'o' : 'd';
    }

    /**
     * Fifteen letters, one per round: "sow" followed by twelve 'u' means won, lost, waiting, then
     * unplayed.
     */
    static String turns(Match m, int i) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < ROUNDS; r++) sb.append(letter(m, i, r));
        return sb.toString();
    }

    static int roundsWon(Match m, int i) {
        // Only won rounds count; draws score for neither side.
        return (int) turns(m, i).chars().filter(c -> c == 's').count();
    }

    static void finish(Match m, int winner, int reason) {
        m.over = true;
        m.winner = winner;
        m.reason = reason;
    }

    /**
     * Applied only when a match is read or played, nothing ends matches in the background; the
     * side due to move loses.
     */
    static void checkTimeout(Match m) {
        if (!m.over && System.currentTimeMillis() > m.deadline) finish(m, 1 - mover(m), WIN_TIMEOUT);
    }

    /** 0 open, 1 side i won, 2 the other side won, 3 draw. */
    static int winnerCode(Match m, int i) {
        // Example: side 0 of a match won by side 1 gets 2; a finished match with winner -1 gives 3
        // to both.
        return !m.over ? 0 : m.winner < 0 ? 3 : m.winner == i ? 1 : 2;
    }

    private void play(Match m, int i, double lat, double lon) {
        int r = round(m);
        // Recorded on the place too, so an upload's owner sees guesses from matches as well.
        guess(m.places[r], lat, lon);
        m.guesses[i][r] = new double[]{lat, lon};
        m.deadline = System.currentTimeMillis() + TURN_MILLIS;
        // When the last round completes, more rounds won decides: 8 against 7 wins, 7 against 7
        // draws.
        if (round(m) == ROUNDS) {
            int a = roundsWon(m, 0), b = roundsWon(m, 1);
            finish(m, a > b ? 0 : b > a ? 1 : -1, WIN_POINTS);
        }
    }

    /** Seeded opponents guess at once, a few hundred km off on average. */
    private void seededMoves(Match m) {
        // Plays every turn a seeded side is due, until the match ends or a person must move.
        while (!m.over && m.players[mover(m)].seeded) {
            Place p = m.places[round(m)];
            // About 2 degrees of latitude (around 220 km) of spread, clamped to ±85.
            double lat = Math.max(-85, Math.min(85, p.lat + rnd.nextGaussian() * 2));
            double lon = p.lon + rnd.nextGaussian() * 3;
            // Longitude gets 3 degrees of spread and is wrapped back once into -180 to 180.
            play(m, mover(m), lat, lon > 180 ? lon - 360 : lon < -180 ? lon + 360 : lon);
        }
    }

    private Json newVersusGame(Account a, Map<String, String> q) {
        Account b;
        if (q.containsKey("opponent_name")) {
            // By name, case-insensitive, and never the caller; without opponent_name a random
            // seeded account is chosen.
            b = byName(q.get("opponent_name").trim());
            if (b == null || b == a) return status(1, "There is no other player with this name.");
        } else {
            List<Account> seeded = new ArrayList<>();
            for (Account x : accounts) if (x.seeded) seeded.add(x);
            b = seeded.get(rnd.nextInt(seeded.size()));
        }
        Match m = new Match();
        m.id = nextId++;
        m.players[0] = a;
        m.players[1] = b;
        // Neither player's uploads are used; when the shuffled pool has fewer than 15 places they
        // repeat in order, e.g. with 10 places rounds 10 to 14 reuse those of rounds 0 to 4.
        List<Place> pool = pool(a, b);
        Collections.shuffle(pool, rnd);
        for (int r = 0; r < ROUNDS; r++) {
            m.places[r] = pool.get(r % pool.size());
            m.roundIds[r] = nextId++;
        }
        m.deadline = System.currentTimeMillis() + TURN_MILLIS;
        matches.add(m);
        seededMoves(m);
        return ok().put("game_id", m.id);
    }

    private Json versusGuess(Account a, Map<String, String> q, double lat, double lon) {
        Match m = match(a, q.get("versus_match_id"));
        Json refused = turnRefused(a, m, q);
        if (refused != null) return refused;
        // The round is taken before play advances it, so the answer describes the round just
        // guessed.
        int i = side(m, a), r = round(m);
        play(m, i, lat, lon);
        // A seeded opponent's reply is played here, so its guess can already come back in this
        // answer.
        seededMoves(m);
        Place p = m.places[r];
        // The points are only shown: match guesses don't change the account's score, hints or
        // rank, so both changes are 0.
        return guessResult(a, p, m.guesses[1 - i][r], points(km(lat, lon, p.lat, p.lon)), 0, 0);
    }

    private Json versusGames(Account a) {
        Json r = ok();
        int[] counts = new int[3];
        String[] kinds = {"match_running_", "match_waiting_", "match_finished_"};
        // Numbered separately per kind from 0: running when the caller is to move, waiting when
        // the other side is, finished once over.
        for (int k = matches.size() - 1; k >= 0; k--) { // newest first
            Match m = matches.get(k);
            if (m.players[0] != a && m.players[1] != a) continue;
            checkTimeout(m);
            int i = side(m, a), kind = m.over ? 2 : mover(m) == i ? 0 : 1;
            // Seconds until the deadline, never below 0; 0 for finished matches.
            long left = m.over ? 0 : Math.max(0, (m.deadline - System.currentTimeMillis()) / 1000);
            r.put(kinds[kind] + counts[kind]++, new Json().put("id", m.id).put("opponent_name", m.players[1 - i].name)
                    .put("current_turn", kind == 0 ? "self" : "opponent").put("own_score", roundsWon(m, i))
                    .put("opponent_score", roundsWon(m, 1 - i)).put("winner", winnerCode(m, i))
                    .put("win_reason", m.reason).put("time_remaining", left));
        }
        return r;
    }

    private Json versusOpponents(Account a) {
        Json r = ok();
        int n = 0;
        for (Account b : accounts) {
            if (b == a) continue;
            int won = 0, lost = 0;
            boolean met = false;
            for (Match m : matches) {
                // Counts matches between the two in either order; open and drawn matches raise
                // neither count.
                if (!(m.players[0] == a && m.players[1] == b) && !(m.players[0] == b && m.players[1] == a)) continue;
                met = true;
                int code = winnerCode(m, side(m, a));
                if (code == 1) won++;
                if (code == 2) lost++;
            }
            // Seeded accounts appear even without any match.
            if (met || b.seeded)
                r.put("opponent_" + n++, new Json().put("opponent_name", b.name).put("won", won).put("lost", lost));
        }
        return r;
    }

    private Json versusGame(Account a, Map<String, String> q) {
        // Here versus_game_id carries the match id.
        Match m = match(a, q.get("versus_game_id"));
        if (m == null) return status(1, "Unknown match.");
        checkTimeout(m);
        int i = side(m, a), next = 0;
        while (next < ROUNDS && m.guesses[i][next] != null) next++;
        boolean ownTurn = !m.over && mover(m) == i;
        // The image is sent only when the caller is to move; current_own_turn_nr is 1-based, so
        // after all rounds it reads 16 and current_game_id 0.
        return ok().put("image", ownTurn ? m.places[next].image : "").put("current_turn", ownTurn ? "self" : "opponent")
                .put("current_game_id", next < ROUNDS ? m.roundIds[next] : 0).put("opponent_name", m.players[1 - i].name)
                .put("own_score", roundsWon(m, i)).put("opponent_score", roundsWon(m, 1 - i))
                .put("own_hints", m.hints[i]).put("opponent_hints", m.hints[1 - i])
                .put("current_own_turn_nr", next + 1).put("winner", winnerCode(m, i))
                .put("own_turns", turns(m, i)).put("opponent_turns", turns(m, 1 - i));
    }

    private Json versusGameTurn(Account a, Map<String, String> q) {
        Match m = match(a, q.get("versus_game_id"));
        if (m == null) return status(1, "Unknown match.");
        // turn_nr is 1-based; a missing or unparsable value gives NaN, cast to 0, so t is -1 and
        // the request is refused.
        int i = side(m, a), t = (int) number(q.getOrDefault("turn_nr", "")) - 1;
        // Only rounds the caller has played, so a place is never shown before it is guessed; no
        // timeout is applied here.
        if (t < 0 || t >= ROUNDS || m.guesses[i][t] == null) return status(1, "You have not played this round.");
        Place p = m.places[t];
        double[] own = m.guesses[i][t], other = m.guesses[1 - i][t];
        return ok().put("image", p.image).put("city", p.city).put("country", p.country)
                .put("longitude", p.lon).put("latitude", p.lat)
                .put("own_guessed_longitude", own[1]).put("own_guessed_latitude", own[0])
                // the opponent's guess is an empty string while they haven't played the round
                .put("opponent_guessed_longitude", other == null ? "" : other[1])
                .put("opponent_guessed_latitude", other == null ? "" : other[0]);
    }

    // ---------------------------------------------------------------- images

    /** A 128x128 PNG of one colour, base64 without line breaks. */
    static String solidPng(int rgb) {
        // Each row is a filter byte plus 3 bytes per pixel: 385 bytes, 49,280 in all; filter bytes
        // stay 0 from the array's initial value.
        int size = 128, row = 1 + size * 3;
        byte[] raw = new byte[size * row]; // each row: filter byte 0, then RGB
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                // Red is the high byte, green the middle, blue the low; the byte cast keeps the
                // low 8 bits of each shift.
                raw[y * row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[y * row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[y * row + 3 + x * 3] = (byte) rgb;
            }
        try {
            ByteArrayOutputStream zlib = new ByteArrayOutputStream();
            // Closing the deflater finishes the zlib stream before its bytes are read below.
            try (DeflaterOutputStream z = new DeflaterOutputStream(zlib)) {
                z.write(raw);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The fixed eight-byte PNG signature, before the chunks.
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8 bit, truecolour, deflate, no filter, no interlace
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", zlib.toByteArray());
            chunk(png, "IEND", new byte[0]);
            // The basic encoder adds no line breaks.
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes length, type, data and a CRC over type and data but not length, as PNG requires;
     * writeInt keeps the low 32 bits of the CRC.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
