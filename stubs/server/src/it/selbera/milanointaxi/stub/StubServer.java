/*
 * Serves the taxi API, the directions lookups and the /stub/ control entries from one in-memory
 * model that start seeds from the JSON data file. handle splits the path into decoded segments and
 * routes each request to stub, directions, get or post. get, post and stub are synchronized on the
 * server, so shared state only changes under its monitor, and each runs expire first so overdue
 * rides lapse before the answer. rideNew and rideProgress hold a request by waiting on that
 * monitor and are woken by notifyAll in setState, login, Logout and both message writers. login,
 * Logout, Location and setState call updateQueue, which keeps each driver's queue place and the
 * zone samples in step.
 */
package it.selbera.milanointaxi.stub;

/*
 * Stand-in for the taxi web API and for the Google Directions web service, for runs and tests on
 * this machine. It listens on loopback (127.0.0.1) only. It is not part of the app.
 *
 * Start: java -cp <classes>:gson-2.10.1.jar it.selbera.milanointaxi.stub.StubServer [port [data]]
 * (port 8089 by default, data stubs/server/drivers.json or -Dmilanointaxi.stub.data=FILE), or
 * StubServer.start(0) from a test. Point the app at it with
 *   -Dmilanointaxi.api.url=http://127.0.0.1:PORT/api/taxi/
 *   -Dmilanointaxi.directions.url=http://127.0.0.1:PORT/maps/api/directions/json
 *
 * Taxi API: any path whose first known segment is an endpoint name (Login, Zones, ...), e.g.
 * /api/taxi/Login. Zones, Zone, Map, Shifts, Messages, Rides are GET with the values as path
 * segments (ChannelType/LanguageId/DriverId[/OrderByName]); the others are POST with a JSON body.
 * Every reply carries Result {Code, Description}, Code 0 for success. Dates: yyyy-MM-dd'T'HH:mm:ss.
 * Directions: GET any path ending in /json with ?origin=lat,lng&destination=lat,lng&language=xx.
 * State lives in memory, seeded from the data file; mail (passwords, codes) is printed to stdout.
 *
 * What other people do on the real service (JSON bodies, replies are JSON):
 *   POST /stub/ride {Address, StreetNumber, Latitude, Longitude, DriverEmail|Taxi (optional)}
 *        a customer asks a ride: given driver, else first in the queue of the pickup zone, else
 *        the nearest available driver; replies the ride (State 1, or -1 when no taxi is found)
 *   POST /stub/ride/{id}/confirm   the customer confirms an accepted ride (2 -> 3)
 *   POST /stub/ride/{id}/cancel    the customer cancels an active ride (-> -4)
 *   GET  /stub/ride/{id}           a ride as the service keeps it
 *   POST /stub/message {Text, Sender (optional)}  the operations centre writes on the board
 *   GET  /stub/crashes             crash reports received;  GET /stub/mails  mail sent
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    /**
     * One Gson reads the data file, writes every reply and parses ShiftExStartDate, so dates go
     * both ways in the one pattern. Built without serializeNulls, it leaves null fields and
     * JsonNull members out of written JSON.
     */
    static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    /**
     * handle takes the first path segment found in either set as the endpoint, so any prefix
     * before it is skipped; a GET name answers only GET and a POST name only POST, and anything
     * else falls to 404.
     */
    static final Set<String> GET_ENDPOINTS = Set.of("Zones", "Zone", "Map", "Shifts", "Messages", "Rides");
    static final Set<String> POST_ENDPOINTS = Set.of("Login", "Logout", "Register", "RecoverPassword",
            "VerificationCodeNew", "ModifyPassword", "Location", "ShiftSet", "ShiftExs", "ShiftExRequest",
            "MessageNew", "Plate", "RideNew", "RideProgress", "RideAccept", "RideReject", "RideTimeout",
            "RideAcceptTimeout", "RideCancel", "RideGathering", "RideNotFound", "RideBegin", "RideEnd", "Crash");
    static final Map<Integer, String> RIDE_STATES = new HashMap<>();
    static {
        String[] names = {"Cliente non trovato", "Cancellata dal tassista", "Timeout conferma cliente",
                "Annullata dal cliente", "Timeout accettazione tassista", "Rifiutata dal tassista", "Taxi non trovato",
                "Nuova", "Attesa accettazione tassista", "Accettata dal tassista", "Confermata dal cliente",
                "In raccolta", "Cliente a bordo", "Arrivata a destinazione"};
        // Index i of names becomes State code i - 7: the first name is -7, "Nuova" is 0, "Attesa
        // accettazione tassista" is 1 and the last, "Arrivata a destinazione", is 6.
        for (int i = 0; i < names.length; i++) RIDE_STATES.put(i - 7, names[i]);
    }
    /**
     * Indexed by driverState: 0 available, 1 not available, 2 with an active ride.
     */
    static final String[] DRIVER_STATES = {"Libero", "Non disponibile", "In corsa"};

    // ---- data file and state -------------------------------------------------------------------
    static class Settings {
        /**
         * Timeouts and TimeoutGrace are in seconds, since expire multiplies them by 1000;
         * MaxPickupDistance is in metres, as metres() returns; ShiftExMinDays is in days. The
         * location-refresh, map, version and remapping values are only passed to the app in the
         * Login reply. Gson runs these initializers, so a value left out of the data file keeps
         * the default shown.
         */
        int RideNewTimeout = 30, RideProgressTimeout = 30, TaxiAcceptanceTimeout = 30, ClientConfirmationTimeout = 60;
        int MaxPickupDistance = 15000, TimeoutGrace = 15, TaxiLocationRefreshMinDistance = 50, TaxiLocationRefreshMinTime = 10;
        int TaxiLocationRefreshMaxTime = 60, DriverMapGestureTimeout = 10, DriverMapRefreshTimeout = 30, ShiftExMinDays = 7;
        double DriverMapCountMinZoom = 13;
        /**
         * Boxed so that a value missing from the data file stays null and the Login reply then
         * leaves the field out.
         */
        Integer LatestVersionCode;
        Boolean LatestVersionMandatory;
        boolean LocationRemapping;
    }

    /**
     * Fields that are not transient are read from the data file. The transient ones are runtime
     * state that Gson neither reads nor writes, so each start begins them afresh. sessionId is
     * null while the driver is logged out, and queueZone and queueEntry are set together by
     * updateQueue only while he can queue.
     */
    static class Driver {
        int DriverId, Pin, ShiftId;
        String FirstName, LastName, FiscalCode, Email, Password, SimSerialNumber, Taxi, Suspended;
        String ShiftExType = "Ordinary";
        Integer ShiftExId;
        boolean OnCall = true, Verify;
        transient Integer sessionId, currentShiftId, queueZone, pendingShiftExId;
        transient String sessionDevice, verificationCode, plate;
        transient Set<String> verifiedDevices = new HashSet<>();
        transient Double lat, lng;
        transient boolean available;
        transient Date positionTime, queueEntry, pendingShiftExStart;
    }

    /**
     * Radius is in metres around the centre. The transient lists feed the Map reply: queue lengths
     * as they change, ride durations and queue wait times in seconds, and the millisecond times of
     * queue exits and ride requests.
     */
    static class Zone {
        int Id;
        String Name;
        double Latitude, Longitude, Radius;
        int[] Neighbours = {};
        transient List<long[]> queueSamples = new ArrayList<>();  // {time, length}
        transient List<Integer> rideDurations = new ArrayList<>(), waitTimes = new ArrayList<>();
        transient List<Long> exits = new ArrayList<>(), requests = new ArrayList<>();
    }

    static class Shift { int Id; String Name, Description; boolean Default; }
    static class ShiftEx { int Id; String Name, Description; }
    static class ShiftExPair { int ShiftExId; Integer SatSunShiftExId; }
    /**
     * Drivers lists the driver ids allowed on this licence; LicenseActive is true when the file
     * leaves it out.
     */
    static class Plate { String Plate, License, City, ShiftEx, SatSunShiftEx; boolean LicenseActive = true; int[] Drivers = {}; }

    /**
     * Shape of the data file: Gson matches these field names to its keys exactly as written, so a
     * key spelt differently is left at the default.
     */
    static class Data {
        Settings Settings = new Settings();
        List<Driver> Drivers = new ArrayList<>();
        List<Zone> Zones = new ArrayList<>();
        List<Shift> Shifts = new ArrayList<>();
        Map<String, List<ShiftEx>> ShiftExs = new LinkedHashMap<>();
        List<ShiftExPair> ShiftExSatSunShiftEx = new ArrayList<>();
        List<Plate> Plates = new ArrayList<>();
    }

    /**
     * DriverId is null for a message written through the /stub/message entry and holds the
     * writer's id otherwise. readBy collects the drivers that have fetched the message, and Read
     * is only filled in on the copies that a Messages reply sends.
     */
    static class Message {
        String Text, Sender;
        Integer DriverId;
        Date DateTime;
        boolean Read;
        transient Set<Integer> readBy = new HashSet<>();
    }

    /**
     * State is a RIDE_STATES code. stateTime is when setState last ran, which expire measures
     * from; delivered marks an offer that RideNew has already handed out; zoneId is the pickup
     * zone that receives the Map statistics.
     */
    static class Ride {
        int Id, State, StreetNumberId, ClientConfirmationTimeout;
        String StateDescription, Address, StreetNumber;
        double Latitude, Longitude;
        Date RequestDateTime;
        Integer DriverId, Distance, Duration, DurationDriver;
        transient long stateTime, beginTime;
        transient boolean delivered;
        transient Integer zoneId;
    }

    private final Data mData;
    private final Settings mSet;
    private final List<Message> mMessages = new ArrayList<>();
    private final List<Ride> mRides = new ArrayList<>();
    private final List<JsonObject> mCrashes = new ArrayList<>(), mMails = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Both counters change only under the lock: the first login gets session 1001 and the first
     * /stub/ride gets ride 1.
     */
    private int mNextSession = 1000, mNextRide = 1;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    StubServer(Data data) {
        mData = data;
        mSet = data.Settings;
        // Each driver starts on his default shift; ShiftSet may move currentShiftId away from it,
        // which ShiftForced then reports.
        for (Driver d : data.Drivers) d.currentShiftId = d.ShiftId;
    }

    // ---- start / stop ----------------------------------------------------------------------------
    public static StubServer start(int port) throws IOException {
        return start(port, dataFile());
    }

    /**
     * Port 0 lets the system choose a free port, which getPort then reports. Each exchange runs on
     * a thread of the cached pool, so a RideNew or RideProgress held for many seconds does not
     * block other requests; the threads are daemons, so they do not keep the JVM alive.
     */
    public static StubServer start(int port, Path dataFile) throws IOException {
        StubServer s = new StubServer(GSON.fromJson(Files.readString(dataFile), Data.class));
        s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        s.mServer.createContext("/", s::handle);
        s.mExecutor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-http"); t.setDaemon(true); return t; });
        s.mServer.setExecutor(s.mExecutor);
        s.mServer.start();
        log("listening on 127.0.0.1:" + s.getPort() + ", data " + dataFile);
        return s;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        // shutdownNow interrupts the pool threads, so a request held in rideNew or rideProgress
        // leaves its wait through the InterruptedException branch.
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        // With a second argument that file is read; otherwise dataFile looks for one.
        StubServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("milanointaxi.api.url=http://127.0.0.1:" + s.getPort() + "/api/taxi/");
        System.out.println("milanointaxi.directions.url=http://127.0.0.1:" + s.getPort() + "/maps/api/directions/json");
    }

    static Path dataFile() {
        String p = System.getProperty("milanointaxi.stub.data");
        if (p != null) return Paths.get(p);
        // Walks from the working directory up to the root, trying three relative paths at each
        // level. Run from stubs/server, the first two miss there and drivers.json in that folder
        // is taken.
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            for (Path f : new Path[]{dir.resolve("stubs/server/drivers.json"), dir.resolve("server/drivers.json"), dir.resolve("drivers.json")})
                if (Files.isRegularFile(f)) return f;
        }
        throw new IllegalStateException("stubs/server/drivers.json not found; set -Dmilanointaxi.stub.data");
    }

    /**
     * Locks the class, so lines logged from different request threads do not interleave.
     */
    static synchronized void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " [stub] " + text);
        System.out.flush();
    }

    // ---- HTTP ------------------------------------------------------------------------------------
    private void handle(HttpExchange ex) throws IOException {
        // Route order matters: a first segment of stub wins, then a GET ending in /json, then an
        // endpoint name, whatever else the path holds. A null reply becomes 404 with Code -404,
        // and a RuntimeException from parsing or a handler becomes 400 with the exception text;
        // either way the reply is JSON with a Result.
        int status = 200;
        JsonElement reply;
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        try {
            List<String> segs = new ArrayList<>();
            // The raw path is split before decoding, so an encoded slash stays inside its segment;
            // empty segments from a leading or doubled slash are dropped.
            for (String s : path.split("/")) if (!s.isEmpty()) segs.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // i stops at the first endpoint name, or at segs.size() when there is none: for
            // /api/taxi/Zone/c/it/1 it is 2, and get receives c, it and 1.
            int i = 0;
            while (i < segs.size() && !GET_ENDPOINTS.contains(segs.get(i)) && !POST_ENDPOINTS.contains(segs.get(i))) i++;
            if (!segs.isEmpty() && segs.get(0).equals("stub")) {
                reply = stub(method, segs.subList(1, segs.size()), body);
            } else if (path.endsWith("/json") && method.equals("GET")) {
                reply = directions(query(ex.getRequestURI().getRawQuery()));
            } else if (i < segs.size() && GET_ENDPOINTS.contains(segs.get(i)) && method.equals("GET")) {
                reply = get(segs.get(i), segs.subList(i + 1, segs.size()));
            } else if (i < segs.size() && POST_ENDPOINTS.contains(segs.get(i)) && method.equals("POST")) {
                // A body that is not a JSON object, an empty one included, throws here and is
                // answered with 400 below.
                reply = post(segs.get(i), JsonParser.parseString(body).getAsJsonObject());
            } else {
                reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = result(-404, "Risorsa non trovata");
            }
        } catch (RuntimeException e) {
            status = 400;
            // Any RuntimeException ends here, such as a NumberFormatException from a DriverId
            // segment that is not a number; an IOException from the exchange is not caught.
            reply = result(-400, "Richiesta non valida: " + e);
        }
        String out = GSON.toJson(reply);
        // Replies longer than 300 characters are cut in the log only, not in what is sent.
        log(method + " " + ex.getRequestURI() + " -> " + status + " " + (out.length() > 300 ? out.substring(0, 300) + "..." : out));
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length sent is that of the UTF-8 bytes, not of the string, so replies with accented
        // text such as "è" are not cut short.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * Splits on &; a pair without = or with an empty name is skipped, a repeated name keeps its
     * last value, and URLDecoder turns + into a space.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /**
     * Handlers add their own fields beside Result on the object returned.
     */
    static JsonObject result(int code, String description) {
        JsonObject r = new JsonObject(), o = new JsonObject();
        r.addProperty("Code", code);
        r.addProperty("Description", description);
        o.add("Result", r);
        return o;
    }

    static JsonObject ok() {
        return result(0, "OK");
    }

    /**
     * Goes through Gson, so a null value becomes JsonNull and the field is then left out of the
     * written reply; RideNew relies on this to send no Ride when nothing is offered.
     */
    static JsonObject put(JsonObject o, String name, Object value) {
        o.add(name, GSON.toJsonTree(value));
        return o;
    }

    /**
     * str, num, dbl and bool read a missing field or a JSON null as null, bool as false; num and
     * dbl throw on text that is not a number, which handle answers with 400.
     */
    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Integer num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    static Double dbl(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    // ---- helpers on state (callers hold the lock) -----------------------------------------------
    private Driver driver(Integer id) {
        // A null id matches nothing; ids are compared after unboxing and the first match wins.
        for (Driver d : mData.Drivers) if (id != null && d.DriverId == id) return d;
        return null;
    }

    private Driver driverByEmail(String email) {
        // Trimmed and compared in any case; a driver with no Email on record never matches.
        for (Driver d : mData.Drivers) if (email != null && email.trim().equalsIgnoreCase(d.Email)) return d;
        return null;
    }

    private Zone zone(Integer id) {
        for (Zone z : mData.Zones) if (id != null && z.Id == id) return z;
        return null;
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        // Great-circle distance by the haversine formula on a sphere of radius 6371000 m: 0.001
        // degrees of latitude comes out at about 111 m.
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Zone zoneAt(Double lat, Double lng) {
        // Of the zones whose radius holds the point, the one with the nearest centre wins. Zones
        // at equal distance keep the earlier one, and a missing coordinate gives null.
        Zone best = null;
        double bestDistance = Double.MAX_VALUE;
        if (lat != null && lng != null) for (Zone z : mData.Zones) {
            double m = metres(lat, lng, z.Latitude, z.Longitude);
            if (m <= z.Radius && m < bestDistance) { best = z; bestDistance = m; }
        }
        return best;
    }

    private Ride activeRide(Driver d) {
        // States 1 to 5 count as active, so a driver with such a ride is out of every queue and
        // shown in state 2.
        for (Ride r : mRides) if (r.DriverId != null && r.DriverId == d.DriverId && r.State >= 1 && r.State <= 5) return r;
        return null;
    }

    private List<Driver> queue(Zone z) {
        // Drivers queued in z, earliest queueEntry first: index 0 is rank 1 and is the one
        // stubRide offers a ride from that zone. queueEntry is set together with queueZone, so the
        // sort never meets a null.
        List<Driver> q = new ArrayList<>();
        for (Driver d : mData.Drivers) if (d.queueZone != null && d.queueZone == z.Id) q.add(d);
        q.sort(Comparator.comparing((Driver d) -> d.queueEntry));
        return q;
    }

    private int driverState(Driver d) {
        // An active ride outranks availability: 2 on a ride, else 0 when available, else 1.
        return activeRide(d) != null ? 2 : d.available ? 0 : 1;
    }

    /** Puts the driver in the queue of the zone he stands in when available, or takes him out. */
    private void updateQueue(Driver d) {
        Zone before = zone(d.queueZone), now = zoneAt(d.lat, d.lng);
        // A driver joins only with a session, reported available, inside a zone and with no active
        // ride.
        boolean queued = d.sessionId != null && d.available && now != null && activeRide(d) == null;
        // Staying in the same zone keeps his queueEntry and so his rank; moving to another zone
        // sets a new entry time, putting him at the back there.
        if (queued && before != now) {
            d.queueZone = now.Id;
            d.queueEntry = new Date();
        } else if (!queued) {
            // queueEntry is left as it was; it only counts while queueZone is set.
            d.queueZone = null;
        }
        // Both the zone left and the zone now held are sampled; when they are the same, sample
        // skips the repeat.
        for (Zone z : new Zone[]{before, now})
            if (z != null) sample(z);
    }

    /**
     * Records a {time, length} pair only when the length differs from the last one, and keeps at
     * most 200: lengths 1, 1, 2 give samples 1 and 2.
     */
    private void sample(Zone z) {
        int length = queue(z).size();
        if (z.queueSamples.isEmpty() || z.queueSamples.get(z.queueSamples.size() - 1)[1] != length)
            z.queueSamples.add(new long[]{System.currentTimeMillis(), length});
        if (z.queueSamples.size() > 200) z.queueSamples.remove(0);
    }

    /**
     * With centre it counts unfetched messages with no DriverId; otherwise the unfetched ones from
     * other drivers. RideNew compares both counts with what the app last saw.
     */
    private int unread(Driver d, boolean centre) {
        int n = 0;
        for (Message m : mMessages)
            if (!m.readBy.contains(d.DriverId) && (centre ? m.DriverId == null : m.DriverId != null && m.DriverId != d.DriverId)) n++;
        return n;
    }

    /**
     * Needs the lock, since notifyAll throws without it. The driver's queue place is updated after
     * the state changes, so an offer takes him out of his queue and a ride that ends or fails lets
     * him back in if he is still available in a zone; notifyAll then wakes held RideNew and
     * RideProgress requests.
     */
    private void setState(Ride r, int state) {
        r.State = state;
        r.StateDescription = RIDE_STATES.get(state);
        r.stateTime = System.currentTimeMillis();
        Driver d = driver(r.DriverId);
        if (d != null) updateQueue(d);
        notifyAll();
    }

    /** The service's own timeouts, a grace period after the app's own. */
    private void expire() {
        // Checked only when a request arrives, not on a timer. With the defaults, an offer still
        // in state 1 after 30 + 15 = 45 s becomes -3, and an accepted ride still in state 2 after
        // 60 + 15 = 75 s becomes -5.
        long now = System.currentTimeMillis();
        for (Ride r : mRides) {
            if (r.State == 1 && now - r.stateTime > (mSet.TaxiAcceptanceTimeout + mSet.TimeoutGrace) * 1000L) setState(r, -3);
            if (r.State == 2 && now - r.stateTime > (mSet.ClientConfirmationTimeout + mSet.TimeoutGrace) * 1000L) setState(r, -5);
        }
    }

    private void mail(Driver d, String subject, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("To", d.Email);
        m.addProperty("Subject", subject);
        m.addProperty("Text", text);
        m.add("DateTime", GSON.toJsonTree(new Date()));
        mMails.add(m);
        log("MAIL to " + d.Email + " | " + subject + " | " + text);
    }

    /**
     * Eight characters drawn with SecureRandom from the alphabet below.
     */
    private String newPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(chars.charAt(mRandom.nextInt(chars.length())));
        return b.toString();
    }

    /**
     * Midnight of the date in the default time zone, moved by addDays. Calendar carries over month
     * and year ends, so the last day of a month plus 1 gives the first day of the next.
     */
    private static Date startOfDay(Date date, int addDays) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTime();
    }

    /**
     * A pending change takes effect once its start is not after now. Only ShiftExs and
     * ShiftExRequest call this, so it is applied lazily. pendingShiftExStart is set whenever
     * pendingShiftExId is.
     */
    private void applyShiftEx(Driver d) {
        if (d.pendingShiftExId != null && !d.pendingShiftExStart.after(new Date())) {
            d.ShiftExId = d.pendingShiftExId;
            d.pendingShiftExId = null;
        }
    }

    /**
     * Searches the lists of every ShiftEx type; the first with the id wins, and a null id finds
     * nothing.
     */
    private ShiftEx shiftEx(Integer id) {
        for (List<ShiftEx> l : mData.ShiftExs.values()) for (ShiftEx s : l) if (id != null && s.Id == id) return s;
        return null;
    }

    // ---- GET endpoints ---------------------------------------------------------------------------
    private synchronized JsonElement get(String name, List<String> p) {
        // p holds the segments after the endpoint name. Only the third, the DriverId, is read
        // here, so the first two may be anything, and every GET needs that driver logged in.
        if (p.size() < 3) return result(-1, "Parametri mancanti");
        Driver d = driver(Integer.valueOf(p.get(2)));
        if (d == null || d.sessionId == null) return result(-1, "Autista non collegato");
        expire();
        switch (name) {
            case "Zones": {
                // Only a fourth segment of true, in any case, orders by name. Otherwise zones go
                // nearest first from the driver's last position, or in data-file order when he has
                // reported none.
                boolean byName = p.size() > 3 && Boolean.parseBoolean(p.get(3));
                Zone mine = zone(d.queueZone), here = zoneAt(d.lat, d.lng);
                // The queue zone comes before the zone by position, and ZoneRank is only sent
                // while he is queued; a driver who is unavailable but inside a zone still gets its
                // ZoneId and ZoneName.
                Zone ref = mine != null ? mine : here;
                JsonObject o = ok();
                if (ref != null) {
                    put(o, "ZoneId", ref.Id);
                    put(o, "ZoneName", ref.Name);
                    if (mine != null) put(o, "ZoneRank", queue(mine).indexOf(d) + 1);
                }
                List<Zone> zones = new ArrayList<>(mData.Zones);
                if (byName) zones.sort(Comparator.comparing((Zone z) -> z.Name));
                else if (d.lat != null) zones.sort(Comparator.comparingDouble((Zone z) -> metres(d.lat, d.lng, z.Latitude, z.Longitude)));
                JsonArray a = new JsonArray();
                for (Zone z : zones) {
                    JsonObject n = new JsonObject();
                    n.addProperty("Id", z.Id);
                    n.addProperty("Name", z.Name);
                    n.addProperty("Length", queue(z).size());
                    // Neighbouring follows the reference zone's Neighbours and is false for every
                    // zone when there is none; Queue is true only on the zone the driver queues
                    // in.
                    n.addProperty("Neighbouring", ref != null && Arrays.stream(ref.Neighbours).anyMatch(x -> x == z.Id));
                    n.addProperty("Queue", mine == z);
                    a.add(n);
                }
                o.add("NeighbouringZone", a);
                return o;
            }
            case "Zone": {
                // With no zone the reply holds only Result, which is how a client can tell that
                // the driver is outside every zone.
                Zone z = zone(d.queueZone) != null ? zone(d.queueZone) : zoneAt(d.lat, d.lng);
                JsonObject o = ok();
                if (z == null) return o;
                put(o, "ZoneId", z.Id);
                put(o, "ZoneName", z.Name);
                List<Driver> q = queue(z);
                List<Driver> all = new ArrayList<>(q);
                // After the queue come logged-in drivers whose position lies in this zone but who
                // are not queued, being busy or unavailable, in data-file order. Because z came
                // from the driver's own queue or position, he is in all and his rank is at least
                // 1.
                for (Driver x : mData.Drivers) if (!q.contains(x) && x.sessionId != null && zoneAt(x.lat, x.lng) == z) all.add(x);
                // The zone comes with the driver's rank: his place in the queue, or after it when he
                // is out of the queue (on a ride, unavailable).
                put(o, "ZoneRank", all.indexOf(d) + 1);
                JsonArray a = new JsonArray();
                long now = System.currentTimeMillis();
                for (Driver x : all) {
                    // Queued drivers count from queueEntry, others from positionTime. Location
                    // alone sets lat, always together with positionTime, so every driver placed
                    // here by position has one.
                    Date entry = q.contains(x) ? x.queueEntry : x.positionTime;
                    JsonObject zd = new JsonObject();
                    zd.addProperty("Id", x.DriverId);
                    zd.addProperty("Taxi", x.Taxi);
                    zd.addProperty("Rank", all.indexOf(x) + 1);
                    zd.addProperty("State", driverState(x));
                    zd.addProperty("StateDescription", DRIVER_STATES[driverState(x)]);
                    zd.add("EntryDateTime", GSON.toJsonTree(entry));
                    // Whole seconds since that entry, truncated.
                    zd.addProperty("WaitTime", (int) ((now - entry.getTime()) / 1000));
                    a.add(zd);
                }
                o.add("ZoneDriver", a);
                return o;
            }
            case "Map": {
                JsonArray a = new JsonArray();
                long now = System.currentTimeMillis();
                for (Zone z : mData.Zones) {
                    JsonObject m = new JsonObject();
                    m.addProperty("Id", z.Id);
                    m.addProperty("Name", z.Name);
                    m.addProperty("Latitude", z.Latitude);
                    m.addProperty("Longitude", z.Longitude);
                    m.addProperty("LastQueueLength", queue(z).size());
                    if (!z.queueSamples.isEmpty()) {
                        // A plain average of the recorded lengths, not weighted by time: samples
                        // 0, 1 and 2 give 1.0, with Min 0 and Max 2.
                        long[] lengths = z.queueSamples.stream().mapToLong(s -> s[1]).toArray();
                        m.addProperty("AvgQueueLength", Arrays.stream(lengths).average().getAsDouble());
                        m.addProperty("MinQueueLength", Arrays.stream(lengths).min().getAsLong());
                        m.addProperty("MaxQueueLength", Arrays.stream(lengths).max().getAsLong());
                    }
                    stats(m, "RideDuration", z.rideDurations);
                    stats(m, "DriverWaitTime", z.waitTimes);
                    // A count of queue exits in the last 3600000 ms, not an average; the next line
                    // does the same for ride requests, as a double.
                    m.addProperty("AvgTaxiQueueExitPerHour", z.exits.stream().filter(t -> now - t < 3600000).count());
                    m.addProperty("AvgRidesPerHour", (double) z.requests.stream().filter(t -> now - t < 3600000).count());
                    a.add(m);
                }
                return put(ok(), "MapZone", a);
            }
            case "Shifts": {
                Shift current = null;
                List<Shift> list = new ArrayList<>();
                // Copies are sent, so setting Default never changes the data; Default is true only
                // for the driver's own ShiftId, while the current shift follows currentShiftId.
                for (Shift s : mData.Shifts) {
                    Shift c = new Shift();
                    c.Id = s.Id;
                    c.Name = s.Name;
                    c.Description = s.Description;
                    c.Default = s.Id == d.ShiftId;
                    list.add(c);
                    if (s.Id == d.currentShiftId) current = s;
                }
                JsonObject o = ok();
                if (current != null) {
                    put(o, "ShiftId", current.Id);
                    put(o, "ShiftName", current.Name);
                    put(o, "ShiftDescription", current.Description);
                }
                // True once ShiftSet has moved the driver off his default shift.
                put(o, "ShiftForced", d.currentShiftId != d.ShiftId);
                return put(o, "Shift", list);
            }
            case "Messages": {
                List<Message> list = new ArrayList<>();
                // Newest first. Read tells whether this driver had fetched the message before, and
                // listing it marks it read, so a second fetch shows every message read. Nothing is
                // notified here; a held RideNew sees the new unread counts on its next pass,
                // within a second.
                for (int i = mMessages.size() - 1; i >= 0; i--) {
                    Message m = mMessages.get(i), c = new Message();
                    c.Text = m.Text;
                    c.Sender = m.Sender;
                    c.DriverId = m.DriverId;
                    c.DateTime = m.DateTime;
                    c.Read = m.readBy.contains(d.DriverId);
                    m.readBy.add(d.DriverId);
                    list.add(c);
                }
                return put(ok(), "Message", list);
            }
            case "Rides": {
                List<Ride> list = new ArrayList<>();
                // Inserted at the front, so the newest ride comes first; the Ride objects go out
                // as they are, without their transient fields.
                for (Ride r : mRides) if (r.DriverId != null && r.DriverId == d.DriverId) list.add(0, r);
                return put(ok(), "Ride", list);
            }
        }
        return null;
    }

    /**
     * Avg is rounded to a whole number: 10, 20 and 25 give 18. An empty list adds none of the four
     * fields.
     */
    private static void stats(JsonObject m, String name, List<Integer> values) {
        if (values.isEmpty()) return;
        m.addProperty("Last" + name, values.get(values.size() - 1));
        m.addProperty("Avg" + name, (int) Math.round(values.stream().mapToInt(Integer::intValue).average().getAsDouble()));
        m.addProperty("Min" + name, values.stream().mapToInt(Integer::intValue).min().getAsInt());
        m.addProperty("Max" + name, values.stream().mapToInt(Integer::intValue).max().getAsInt());
    }

    // ---- POST endpoints --------------------------------------------------------------------------
    private synchronized JsonElement post(String name, JsonObject q) {
        // The first switch serves entries that need no session; ModifyPassword needs only a known
        // DriverId; RideNew and RideProgress check the SessionId themselves; every other name
        // needs a logged-in driver.
        expire();
        switch (name) {
            case "Login": return login(q);
            case "Register": return register(q);
            case "RecoverPassword": {
                Driver d = driverByEmail(str(q, "Email"));
                if (d == null) return result(-2, "Email non registrata");
                if (d.Password == null) return result(-4, "Utente non ancora registrato");
                d.Password = newPassword();
                mail(d, "Milano in Taxi - nuova password", "La tua nuova password è: " + d.Password);
                return ok();
            }
            case "VerificationCodeNew": {
                Driver d = driverByEmail(str(q, "Email"));
                if (d == null) return result(-2, "Email non registrata");
                // Six digits, zero-padded, so 42 gives 000042; a new code replaces the one
                // outstanding and is also returned in the reply.
                d.verificationCode = String.format("%06d", mRandom.nextInt(1000000));
                mail(d, "Milano in Taxi - codice di verifica", "Il tuo codice di verifica è: " + d.verificationCode);
                return put(ok(), "VerificationCode", d.verificationCode);
            }
            case "Crash": {
                // Stored as a copy with the time received; GET /stub/crashes returns the list.
                JsonObject c = q.deepCopy();
                c.add("ReceivedDateTime", GSON.toJsonTree(new Date()));
                mCrashes.add(c);
                log("CRASH " + str(q, "StackTrace"));
                return ok();
            }
        }
        Driver d = driver(num(q, "DriverId"));
        if (name.equals("ModifyPassword")) {
            if (d == null) return result(-2, "Utente sconosciuto");
            if (d.Password == null) return result(-4, "Utente non ancora registrato");
            if (!d.Password.equals(str(q, "OldPassword"))) return result(-3, "Password attuale errata");
            String p = str(q, "NewPassword");
            // At least six characters, and different from the current password.
            if (p == null || p.length() < 6 || p.equals(d.Password)) return result(-5, "Nuova password non valida");
            d.Password = p;
            return ok();
        }
        Integer session = num(q, "SessionId");
        // These run before the logged-in check, so a stale or missing session is answered with
        // -101 instead of -1.
        if (d != null && name.equals("RideNew")) return rideNew(d, session, q);
        if (d != null && name.equals("RideProgress")) return rideProgress(d, session, q);
        if (d == null || d.sessionId == null) return result(-1, "Autista non collegato");
        switch (name) {
            case "Logout": {
                // A SessionId from an earlier login, such as one replaced by a login elsewhere, is
                // refused, and the newer session stays in place.
                if (!d.sessionId.equals(session)) return result(-101, "Sessione non valida");
                d.sessionId = null;
                d.sessionDevice = null;
                updateQueue(d);
                notifyAll();
                return ok();
            }
            case "Location": {
                // A missing Available reads as false and missing coordinates as null, and either
                // takes the driver out of his queue; positionTime is refreshed on every report.
                d.lat = dbl(q, "Latitude");
                d.lng = dbl(q, "Longitude");
                d.available = bool(q, "Available");
                d.positionTime = new Date();
                updateQueue(d);
                JsonObject o = ok();
                // State, zone and rank are computed after updateQueue, so they reflect this
                // report.
                put(o, "State", driverState(d));
                put(o, "StateDescription", DRIVER_STATES[driverState(d)]);
                Zone z = zone(d.queueZone) != null ? zone(d.queueZone) : zoneAt(d.lat, d.lng);
                if (z != null) {
                    put(o, "ZoneId", z.Id);
                    put(o, "ZoneName", z.Name);
                    if (d.queueZone != null) put(o, "ZoneRank", queue(z).indexOf(d) + 1);
                }
                return o;
            }
            case "ShiftSet": {
                Integer id = num(q, "ShiftId");
                // An unknown or missing ShiftId leaves the current shift as it is.
                if (mData.Shifts.stream().noneMatch(s -> id != null && s.Id == id)) return result(-2, "Turno sconosciuto");
                d.currentShiftId = id;
                return ok();
            }
            case "ShiftExs": {
                applyShiftEx(d);
                // A pending request that has not yet taken effect blocks the list, which comes
                // back as Code 1 with the pending shift's name and start date.
                if (d.pendingShiftExId != null)
                    return result(1, "Hai già una richiesta di cambio turno (" + shiftEx(d.pendingShiftExId).Name
                            + ") in vigore dal " + new SimpleDateFormat("dd/MM/yyyy").format(d.pendingShiftExStart) + ".");
                JsonObject o = ok();
                put(o, "ShiftEx", mData.ShiftExs.getOrDefault(d.ShiftExType, List.of()));
                put(o, "ShiftExType", d.ShiftExType);
                // The weekend pairing list is sent only to drivers of type Ordinary; other types
                // get an empty list.
                return put(o, "ShiftExSatSunShiftEx", d.ShiftExType.equals("Ordinary") ? mData.ShiftExSatSunShiftEx : List.of());
            }
            case "ShiftExRequest": return shiftExRequest(d, q);
            case "MessageNew": {
                String text = str(q, "MessageText");
                if (text == null || text.trim().isEmpty()) return result(-2, "Messaggio vuoto");
                Message m = new Message();
                m.Text = text.trim();
                m.DriverId = d.DriverId;
                m.Sender = d.Taxi + " " + d.FirstName + " " + d.LastName;
                m.DateTime = new Date();
                // The writer counts as having read his own message, and notifyAll wakes other
                // drivers' held RideNew, whose count of other drivers' messages has just changed.
                m.readBy.add(d.DriverId);
                mMessages.add(m);
                notifyAll();
                return ok();
            }
            case "Plate": return plate(d, str(q, "Plate"));
        }
        // Every other POST name is a ride transition; rideAction answers null, so 404, for a name
        // it does not know.
        return rideAction(name, d, q);
    }

    /**
     * The checks run in this order and the first failure answers: -2 unknown email, -4 not yet
     * registered, -3 wrong password, 2 suspended with the Suspended text, -5 off call, -6 SIM not
     * matching the one on record, -7 device to verify, 1 session open on another device.
     */
    private JsonElement login(JsonObject q) {
        Driver d = driverByEmail(str(q, "Email"));
        if (d == null) return result(-2, "Utente sconosciuto");
        if (d.Password == null) return result(-4, "Utente non ancora registrato");
        if (!d.Password.equals(str(q, "Password"))) return result(-3, "Password errata");
        if (d.Suspended != null) return result(2, d.Suspended);
        if (!d.OnCall) return result(-5, "Autista non in servizio");
        if (d.SimSerialNumber != null && !d.SimSerialNumber.equals(str(q, "SimSerialNumber"))) return result(-6, "SIM non riconosciuta");
        JsonObject info = q.has("Info") && q.get("Info").isJsonObject() ? q.getAsJsonObject("Info") : new JsonObject();
        // A missing DeviceIdentifier becomes the text "null", so all such requests count as one
        // device.
        String device = String.valueOf(str(info, "DeviceIdentifier"));
        // Verification applies only to drivers with Verify set, when the app sends
        // VerificationEnabled, on a device not yet verified. Without Verified, or with no code
        // outstanding, a fresh code is mailed and returned with -7; with Verified and a code
        // outstanding, the device joins verifiedDevices and later logins from it skip this step.
        if (d.Verify && bool(q, "VerificationEnabled") && !d.verifiedDevices.contains(device)) {
            if (!bool(q, "Verified") || d.verificationCode == null) {
                d.verificationCode = String.format("%06d", mRandom.nextInt(1000000));
                mail(d, "Milano in Taxi - codice di verifica", "Il tuo codice di verifica è: " + d.verificationCode);
                return put(result(-7, "Verifica del dispositivo richiesta"), "VerificationCode", d.verificationCode);
            }
            d.verifiedDevices.add(device);
            d.verificationCode = null;
        }
        // Logging in again from the same device needs no Force and simply replaces the session.
        if (d.sessionId != null && !device.equals(d.sessionDevice) && !bool(q, "Force"))
            return result(1, "Sei già collegato da un altro dispositivo: vuoi continuare?");
        // The new id replaces any older session, so requests still carrying the old one get -101.
        d.sessionId = ++mNextSession;
        d.sessionDevice = device;
        updateQueue(d);
        notifyAll();
        // The shift name follows currentShiftId, and is left out of the reply when no shift has
        // that id.
        Shift shift = mData.Shifts.stream().filter(s -> s.Id == d.currentShiftId).findFirst().orElse(null);
        JsonObject o = ok();
        put(o, "DriverId", d.DriverId);
        put(o, "DriverFirstName", d.FirstName);
        put(o, "DriverLastName", d.LastName);
        put(o, "SessionId", d.sessionId);
        put(o, "RideNewTimeout", mSet.RideNewTimeout);
        put(o, "RideProgressTimeout", mSet.RideProgressTimeout);
        put(o, "TaxiAcceptanceTimeout", mSet.TaxiAcceptanceTimeout);
        put(o, "Taxi", d.Taxi);
        put(o, "ShiftName", shift == null ? null : shift.Name);
        put(o, "ShiftForced", d.currentShiftId != d.ShiftId);
        put(o, "LatestVersionCode", mSet.LatestVersionCode);
        put(o, "LatestVersionMandatory", mSet.LatestVersionMandatory);
        put(o, "TaxiLocationRefreshMinDistance", mSet.TaxiLocationRefreshMinDistance);
        put(o, "TaxiLocationRefreshMinTime", mSet.TaxiLocationRefreshMinTime);
        put(o, "TaxiLocationRefreshMaxTime", mSet.TaxiLocationRefreshMaxTime);
        put(o, "DriverMapCountMinZoom", mSet.DriverMapCountMinZoom);
        put(o, "DriverMapGestureTimeout", mSet.DriverMapGestureTimeout);
        put(o, "DriverMapRefreshTimeout", mSet.DriverMapRefreshTimeout);
        return put(o, "LocationRemapping", mSet.LocationRemapping);
    }

    /**
     * Finds the driver by fiscal code, trimmed and in any case, and PIN, with the last match
     * winning. It then refuses an email or a SIM held by another driver, and asks with Code 1
     * before replacing a different SIM on record unless Force is set. Registering again issues a
     * new password.
     */
    private JsonElement register(JsonObject q) {
        String fiscalCode = str(q, "FiscalCode"), sim = str(q, "SimSerialNumber");
        Integer pin = num(q, "Pin");
        Driver d = null;
        for (Driver x : mData.Drivers)
            if (x.FiscalCode.equalsIgnoreCase(String.valueOf(fiscalCode).trim()) && pin != null && x.Pin == pin) d = x;
        if (d == null) return result(-2, "Codice fiscale o PIN errati");
        Driver other = driverByEmail(str(q, "Email"));
        if (other != null && other != d) return result(-3, "Email già registrata da un altro utente");
        for (Driver x : mData.Drivers)
            if (x != d && sim != null && sim.equals(x.SimSerialNumber)) return result(-4, "SIM già associata a un altro utente");
        if (d.SimSerialNumber != null && !d.SimSerialNumber.equals(sim)) {
            if (!bool(q, "Force")) return result(1, "La SIM è diversa da quella registrata: aggiornarla?");
            d.SimSerialNumber = sim;
        }
        // A missing Email throws here, which handle answers with 400.
        d.Email = str(q, "Email").trim();
        d.Password = newPassword();
        mail(d, "Milano in Taxi - registrazione", "Registrazione completata. La tua password è: " + d.Password);
        return ok();
    }

    /**
     * Check order: an unknown ShiftExId, or one outside the driver's type, gives -2; a start
     * before the minimum gives -14; a pending request gives 1; the current ShiftEx gives 2.
     */
    private JsonElement shiftExRequest(Driver d, JsonObject q) {
        applyShiftEx(d);
        ShiftEx s = shiftEx(num(q, "ShiftExId"));
        if (s == null || !mData.ShiftExs.getOrDefault(d.ShiftExType, List.of()).contains(s)) return result(-2, "Turno sconosciuto");
        // With ShiftExMinDays 7, a request made at any hour today needs a start at or after
        // midnight seven days ahead; this minimum is returned both with -14 and on success.
        Date min = startOfDay(new Date(), mSet.ShiftExMinDays);
        Date start = q.has("ShiftExStartDate") && !q.get("ShiftExStartDate").isJsonNull() ? GSON.fromJson(q.get("ShiftExStartDate"), Date.class) : null;
        if (start == null || start.before(min))
            return put(result(-14, "Data di inizio troppo vicina"), "ShiftExStartDateMin", min);
        if (d.pendingShiftExId != null)
            return result(1, "Hai già una richiesta di cambio turno in corso.");
        if (d.ShiftExId != null && d.ShiftExId == s.Id)
            return result(2, "Il turno " + s.Name + " è già il tuo turno attuale.");
        d.pendingShiftExId = s.Id;
        // The start is moved to its midnight and ApplyNoLaterThanDateTime is one second earlier: a
        // start at 15:00 on some day gives 00:00:00 that day and 23:59:59 the day before.
        d.pendingShiftExStart = startOfDay(start, 0);
        Date apply = new Date(d.pendingShiftExStart.getTime() - 1000);
        ShiftEx satSun = shiftEx(num(q, "SatSunShiftExId"));
        // The weekend ShiftEx is named only when given and different, and the timeslot phrase only
        // when ShiftExUseFirstTimeslot is present.
        mail(d, "Milano in Taxi - richiesta cambio turno", "Richiesta ricevuta: turno " + s.Name
                + (satSun != null && satSun != s ? "/" + satSun.Name : "") + " dal "
                + new SimpleDateFormat("dd/MM/yyyy").format(d.pendingShiftExStart)
                + (q.has("ShiftExUseFirstTimeslot") && !q.get("ShiftExUseFirstTimeslot").isJsonNull()
                        ? (bool(q, "ShiftExUseFirstTimeslot") ? ", prima fascia" : ", seconda fascia") : "") + ".");
        JsonObject o = ok();
        put(o, "ApplyNoLaterThanDateTime", apply);
        return put(o, "ShiftExStartDateMin", min);
    }

    private JsonElement plate(Driver d, String text) {
        // Whitespace is removed and letters uppercased, so "ab 123 cd" becomes AB123CD; a Plate in
        // the data file must already be in that form to match, and a null text is treated as
        // empty.
        String p = text == null ? "" : text.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        Plate plate = null;
        for (Plate x : mData.Plates) if (x.Plate.equals(p)) plate = x;
        if (plate == null) return result(-3, "Targa sconosciuta");
        if (!plate.LicenseActive) return result(-4, "Licenza non attiva");
        if (Arrays.stream(plate.Drivers).noneMatch(x -> x == d.DriverId)) return result(-5, "Autista non abilitato su questa licenza");
        // Only another logged-in driver holding the same plate blocks it, with Code 1; the plate
        // stays on a driver after he logs out but then no longer counts.
        for (Driver x : mData.Drivers)
            if (x != d && x.sessionId != null && p.equals(x.plate))
                return result(1, "La targa " + p + " è già in uso dal taxi " + x.Taxi + ".");
        d.plate = p;
        JsonObject o = ok();
        put(o, "Plate", plate.Plate);
        put(o, "License", plate.License);
        put(o, "City", plate.City);
        put(o, "ShiftEx", plate.ShiftEx);
        return put(o, "SatSunShiftEx", plate.SatSunShiftEx);
    }

    /**
     * Holds 5 s less than the timeout the app is given at login, but at least 1 s: 30 gives 25000
     * ms and 3 gives 1000.
     */
    private long holdMillis(int timeoutSeconds) {
        return Math.max(1000, timeoutSeconds * 1000L - 5000);
    }

    /**
     * Answers when an undelivered offer exists, when either unread count differs from what the app
     * sent, or when the hold ends; an app that sends NewCDMIMessages 0 while one such message is
     * unread gets an answer at once. The session is checked on every pass, so a Logout or a login
     * elsewhere ends the hold with -101.
     */
    private JsonElement rideNew(Driver d, Integer session, JsonObject q) {
        long end = System.currentTimeMillis() + holdMillis(mSet.RideNewTimeout);
        int centre = num(q, "NewCDMIMessages") == null ? 0 : num(q, "NewCDMIMessages");
        int drivers = num(q, "NewDriverMessages") == null ? 0 : num(q, "NewDriverMessages");
        while (true) {
            if (session == null || !session.equals(d.sessionId)) return result(-101, "Sessione non valida");
            expire();
            Ride offered = null;
            // The last undelivered offer wins, and it is marked delivered so that no later RideNew
            // sends it again.
            for (Ride r : mRides) if (r.DriverId != null && r.DriverId == d.DriverId && r.State == 1 && !r.delivered) offered = r;
            long left = end - System.currentTimeMillis();
            if (offered != null || unread(d, true) != centre || unread(d, false) != drivers || left <= 0) {
                if (offered != null) offered.delivered = true;
                JsonObject o = ok();
                put(o, "Ride", offered);
                put(o, "NewCDMIMessages", unread(d, true));
                return put(o, "NewDriverMessages", unread(d, false));
            }
            // wait gives up the monitor so that other requests can run. The one-second cap catches
            // changes that nobody notifies, such as a Messages fetch or a ride lapsing, which
            // expire only applies on a pass. An interrupt answers -1.
            try { wait(Math.min(left, 1000)); } catch (InterruptedException e) { return result(-1, "Interrotto"); }
        }
    }

    /**
     * Once the session and the ride check out, answers at once when the app sends no Progress,
     * otherwise when State or Active differs from it or the hold ends; a ride of another driver
     * gives -102.
     */
    private JsonElement rideProgress(Driver d, Integer session, JsonObject q) {
        long end = System.currentTimeMillis() + holdMillis(mSet.RideProgressTimeout);
        JsonObject known = q.has("Progress") && q.get("Progress").isJsonObject() ? q.getAsJsonObject("Progress") : null;
        while (true) {
            if (session == null || !session.equals(d.sessionId)) return result(-101, "Sessione non valida");
            expire();
            Integer id = num(q, "RideId");
            Ride r = mRides.stream().filter(x -> id != null && x.Id == id).findFirst().orElse(null);
            if (r == null || r.DriverId == null || r.DriverId != d.DriverId) return result(-102, "Corsa non trovata");
            // States 0 to 5 count as Active; every negative state and 6 do not.
            boolean active = r.State >= 0 && r.State <= 5;
            long left = end - System.currentTimeMillis();
            if (known == null || !Integer.valueOf(r.State).equals(num(known, "State")) || bool(known, "Active") != active || left <= 0) {
                JsonObject p = new JsonObject();
                p.addProperty("State", r.State);
                p.addProperty("StateDescription", r.StateDescription);
                p.addProperty("Active", active);
                JsonObject o = ok();
                o.add("Progress", p);
                return o;
            }
            try { wait(Math.min(left, 1000)); } catch (InterruptedException e) { return result(-1, "Interrotto"); }
        }
    }

    /**
     * Each name allows only the listed current states: RideAccept moves 1 to 2, and RideCancel
     * moves 2, 3 or 4 to -6. A ride in any other state gets -4 with its description, and a ride of
     * another driver gets -2.
     */
    private JsonElement rideAction(String name, Driver d, JsonObject q) {
        Integer id = num(q, "RideId");
        Ride r = mRides.stream().filter(x -> id != null && x.Id == id).findFirst().orElse(null);
        if (r == null || r.DriverId == null || r.DriverId != d.DriverId) return result(-2, "Corsa non trovata");
        int[] from, to = {0};
        switch (name) {
            case "RideAccept": from = new int[]{1}; to[0] = 2; break;
            case "RideReject": from = new int[]{1}; to[0] = -2; break;
            case "RideAcceptTimeout": from = new int[]{1}; to[0] = -3; break;
            case "RideTimeout": from = new int[]{2}; to[0] = -5; break;
            case "RideCancel": from = new int[]{2, 3, 4}; to[0] = -6; break;
            case "RideGathering": from = new int[]{3}; to[0] = 4; break;
            case "RideNotFound": from = new int[]{4}; to[0] = -7; break;
            case "RideBegin": from = new int[]{4}; to[0] = 5; break;
            case "RideEnd": from = new int[]{5}; to[0] = 6; break;
            default: return null;
        }
        if (Arrays.stream(from).noneMatch(s -> s == r.State))
            return result(-4, "La corsa è già nello stato: " + r.StateDescription);
        if (name.equals("RideAccept")) {
            r.Distance = num(q, "Distance");
            r.Duration = num(q, "Duration");
            r.DurationDriver = num(q, "DurationDriver");
        }
        if (name.equals("RideBegin")) r.beginTime = System.currentTimeMillis();
        // RideEnd only leaves state 5, which only RideBegin enters, so beginTime is set; the
        // duration in seconds goes to the pickup zone's statistics.
        if (name.equals("RideEnd") && zone(r.zoneId) != null)
            zone(r.zoneId).rideDurations.add((int) ((System.currentTimeMillis() - r.beginTime) / 1000));
        setState(r, to[0]);
        return ok();
    }

    // ---- /stub/ entries --------------------------------------------------------------------------
    private synchronized JsonElement stub(String method, List<String> p, String body) {
        expire();
        // A blank body, as on a GET, reads as an empty object.
        JsonObject q = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        if (method.equals("GET") && p.size() == 1 && p.get(0).equals("crashes")) return GSON.toJsonTree(mCrashes);
        if (method.equals("GET") && p.size() == 1 && p.get(0).equals("mails")) return GSON.toJsonTree(mMails);
        if (method.equals("POST") && p.size() == 1 && p.get(0).equals("message")) {
            String text = str(q, "Text");
            if (text == null || text.isBlank()) return result(-2, "Messaggio vuoto");
            Message m = new Message();
            m.Text = text;
            m.Sender = str(q, "Sender") != null ? str(q, "Sender") : "Centrale Operativa";
            m.DateTime = new Date();
            mMessages.add(m);
            notifyAll();
            return ok();
        }
        if (method.equals("POST") && p.size() == 1 && p.get(0).equals("ride")) return stubRide(q);
        if (p.size() >= 2 && p.get(0).equals("ride")) {
            // The id segment is compared as text, so 07 finds no ride 7.
            Ride r = mRides.stream().filter(x -> String.valueOf(x.Id).equals(p.get(1))).findFirst().orElse(null);
            if (r == null) return result(-2, "Corsa non trovata");
            if (method.equals("GET") && p.size() == 2) return GSON.toJsonTree(r);
            if (method.equals("POST") && p.size() == 3 && p.get(2).equals("confirm")) {
                // The customer can only confirm an accepted ride, in state 2.
                if (r.State != 2) return result(-4, "La corsa è nello stato: " + r.StateDescription);
                setState(r, 3);
                return GSON.toJsonTree(r);
            }
            if (method.equals("POST") && p.size() == 3 && p.get(2).equals("cancel")) {
                // Cancelling is refused with -4 from a negative state or from state 5 on.
                if (r.State < 0 || r.State > 4) return result(-4, "La corsa è nello stato: " + r.StateDescription);
                setState(r, -4);
                return GSON.toJsonTree(r);
            }
        }
        return null;
    }

    /**
     * Picks the driver, adds the ride, then sets its state: 1 with a driver, -1 without. The
     * pickup zone, if any, records the request time.
     */
    private JsonElement stubRide(JsonObject q) {
        Double lat = dbl(q, "Latitude"), lng = dbl(q, "Longitude");
        if (lat == null || lng == null || str(q, "Address") == null) return result(-2, "Address, Latitude e Longitude richiesti");
        Ride r = new Ride();
        r.Id = mNextRide++;
        r.Address = str(q, "Address");
        r.StreetNumber = str(q, "StreetNumber");
        r.Latitude = lat;
        r.Longitude = lng;
        r.RequestDateTime = new Date();
        r.ClientConfirmationTimeout = mSet.ClientConfirmationTimeout;
        Zone z = zoneAt(lat, lng);
        r.zoneId = z == null ? null : z.Id;
        if (z != null) z.requests.add(System.currentTimeMillis());
        Driver chosen = null;
        String email = str(q, "DriverEmail"), taxi = str(q, "Taxi");
        // With DriverEmail or Taxi the last driver matching either is chosen, and if he is logged
        // out or on a ride the request finds no taxi; there is then no fallback to the queue or to
        // distance.
        if (email != null || taxi != null) {
            for (Driver d : mData.Drivers)
                if (d.Email != null && d.Email.equalsIgnoreCase(email) || d.Taxi.equalsIgnoreCase(String.valueOf(taxi))) chosen = d;
            if (chosen != null && (chosen.sessionId == null || activeRide(chosen) != null)) chosen = null;
        } else if (z != null && !queue(z).isEmpty()) {
            // Otherwise the head of the pickup zone's queue is chosen.
            chosen = queue(z).get(0);
        } else {
            // Otherwise the nearest logged-in, available driver with no active ride within
            // MaxPickupDistance metres; at equal distance the earlier one in the data file stays.
            double best = Double.MAX_VALUE;
            for (Driver d : mData.Drivers)
                if (d.sessionId != null && d.available && d.lat != null && activeRide(d) == null
                        && metres(lat, lng, d.lat, d.lng) < best && metres(lat, lng, d.lat, d.lng) <= mSet.MaxPickupDistance) {
                    best = metres(lat, lng, d.lat, d.lng);
                    chosen = d;
                }
        }
        // The ride is listed before setState, so updateQueue already sees it as the driver's
        // active ride and takes him out of his queue.
        mRides.add(r);
        if (chosen == null) {
            setState(r, -1);
        } else {
            // The zone is read before setState clears queueZone; the exit time and the seconds he
            // waited there go to its statistics.
            Zone from = zone(chosen.queueZone);
            if (from != null) {
                from.exits.add(System.currentTimeMillis());
                from.waitTimes.add((int) ((System.currentTimeMillis() - chosen.queueEntry.getTime()) / 1000));
            }
            r.DriverId = chosen.DriverId;
            setState(r, 1);
        }
        return GSON.toJsonTree(r);
    }

    // ---- directions ------------------------------------------------------------------------------
    static JsonElement directions(Map<String, String> q) {
        // A missing or malformed origin or destination gives INVALID_REQUEST, and more than 300 km
        // gives ZERO_RESULTS, both with an empty routes array.
        JsonObject o = new JsonObject();
        double[] from = latLng(q.get("origin")), to = latLng(q.get("destination"));
        JsonArray routes = new JsonArray();
        o.add("routes", routes);
        if (from == null || to == null) {
            o.addProperty("status", "INVALID_REQUEST");
            return o;
        }
        if (metres(from[0], from[1], to[0], to[1]) > 300000) {
            o.addProperty("status", "ZERO_RESULTS");
            return o;
        }
        // A city route: along the meridian first, then along the parallel.
        double[][] path = {from, {to[0], from[1]}, to};
        // Distance is the sum of the two legs of the corner path, in metres, and duration assumes
        // 25 km/h, about 6.94 m/s. For 1000 m that is 144 s, shown as 2 min, and the distance text
        // reads 1.0 km, or 1,0 km with language it.
        int distance = (int) Math.round(metres(from[0], from[1], to[0], from[1]) + metres(to[0], from[1], to[0], to[1]));
        int duration = (int) Math.round(distance / (25 / 3.6));
        Locale locale = "it".equals(q.get("language")) ? Locale.ITALY : Locale.US;
        JsonObject leg = new JsonObject(), dist = new JsonObject(), dur = new JsonObject(), poly = new JsonObject(), route = new JsonObject();
        dist.addProperty("value", distance);
        dist.addProperty("text", distance < 1000 ? distance + " m" : String.format(locale, "%.1f km", distance / 1000.0));
        // At least one minute; from 60 on, hours and minutes, so 135 reads 2 h 15 min.
        int minutes = Math.max(1, Math.round(duration / 60f));
        dur.addProperty("value", duration);
        dur.addProperty("text", minutes < 60 ? minutes + " min" : (minutes / 60) + " h " + (minutes % 60) + " min");
        leg.add("distance", dist);
        leg.add("duration", dur);
        leg.add("start_location", location(from));
        leg.add("end_location", location(to));
        leg.addProperty("start_address", q.get("origin"));
        leg.addProperty("end_address", q.get("destination"));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        poly.addProperty("points", encode(path));
        route.add("legs", legs);
        route.add("overview_polyline", poly);
        route.addProperty("summary", "Percorso urbano");
        route.addProperty("copyrights", "Stub");
        routes.add(route);
        o.addProperty("status", "OK");
        return o;
    }

    /**
     * Reads "lat,lng" with spaces allowed around each number; a null, a missing part or a
     * non-number gives null, and parts after the second are ignored.
     */
    static double[] latLng(String s) {
        try {
            String[] p = s.split(",");
            return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonObject location(double[] p) {
        JsonObject l = new JsonObject();
        l.addProperty("lat", p[0]);
        l.addProperty("lng", p[1]);
        return l;
    }

    /** The encoded polyline format that DirectionsResponse.PolyLine decodes. */
    static String encode(double[][] path) {
        // Each point is written as its change from the previous one, in units of 1e-5 degrees. A
        // value is doubled, and a negative one inverted after doubling, so the sign rides in the
        // lowest bit. It is then sent in 5-bit groups, lowest first, each but the last with 0x20
        // set, plus 63. A change of 0 gives ?, +1 gives A and -1 gives @.
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : path) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long v : new long[]{lat - lastLat, lng - lastLng}) {
                v = v < 0 ? ~(v << 1) : v << 1;
                while (v >= 0x20) {
                    b.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                b.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }
}
