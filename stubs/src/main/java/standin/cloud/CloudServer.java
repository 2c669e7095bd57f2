// Stand-in for the app's cloud (accounts, REST API v2, push, services hosts), which can't be had here: an in-memory server.
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers the accounts, API, push and services hosts from what it was sent, routing by path (the
 * app's MojioInterceptor keeps path and query). Everything under /v2 needs a Bearer token from
 * /oauth2/token. Under /host/ (no token) the person running it puts in what a car's device, an SMS
 * or an email would deliver. Web sockets at /v2/ws/vehicles and /v2/ws/mojios get every changed
 * vehicle or mojio of their user as JSON text.
 */
public class CloudServer {

    private static final int TOKEN_SECONDS = 3600;
    /** Items in a list page when the request names no "top". */
    private static final int PAGE_SIZE = 10;
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final Pattern FILTER_CONTAINS = Pattern.compile("(\\w+) contains '([^']*)'");
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final String DEFAULT_SOS_MESSAGE = "I need help. This is where my car is:";

    static {
        MOCK_LOG.setLevel(Level.WARNING);
    }

    /**
     * Everything this server knows lives in the maps and stores of this one object, so accounts,
     * devices, tokens and values are gone when the process ends, where the real cloud keeps them
     * from one run to the next.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean paymentPaid;

    private final Map<String, Store> stores = new HashMap<>();
    private final Store users = store("users");
    private final Store mojios = store("mojios");
    private final Store vehicles = store("vehicles");
    private final Store trips = store("trips");
    private final Store activities = store("activities");
    private final Store geofences = store("geofences");
    private final Store contacts = new Store();
    private final Store lots = new Store();
    private final Store reservations = new Store();
    private final Store paymentMethods = new Store();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, String> resetTokens = new HashMap<>();
    private final Map<String, String> usedResetTokens = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    /** Last SMS per phone digits and last mail per lower-case address. */
    private final Map<String, JsonObject> outbox = new HashMap<>();
    /** Sub-resources by path, e.g. "vehicles/{id}/vindetails". */
    private final Map<String, JsonElement> documents = new HashMap<>();
    private final Map<String, Map<String, String>> storage = new HashMap<>();
    private final Map<String, JsonObject> observers = new LinkedHashMap<>();
    private final Map<String, JsonObject> sosMessages = new HashMap<>();
    private final List<Client> sockets = new CopyOnWriteArrayList<>();

    public CloudServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                return CloudServer.this.dispatch(request);
            }
        });
    }

    public static void main(String[] args) throws Exception {
        CloudServer cloud = new CloudServer();
        cloud.start(args.length > 0 ? Integer.parseInt(args[0]) : 8585);
        System.out.println(cloud.url());
        Thread.currentThread().join();
    }

    public void start(int port) throws IOException {
        // It listens only on the loopback address and serves plain HTTP, and this one port answers
        // the accounts, API, push and services hosts alike, so only clients on this machine reach
        // it.
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() throws IOException {
        for (Client client : sockets) {
            client.socket.close(1001, null);
        }
        sockets.clear();
        server.shutdown();
    }

    /**
     * Only test code sets this: while false (the default) every payment is declined.
     */
    public void setPaymentPaid(boolean paid) {
        paymentPaid = paid;
    }

    private Store store(String resource) {
        Store store = new Store();
        stores.put(resource, store);
        return store;
    }

    private MockResponse dispatch(RecordedRequest recorded) throws InterruptedException {
        // The mock server queues every request it receives; nothing reads them here.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
            // drop
        }
        try {
            Req r = new Req(recorded);
            synchronized (this) {
                MockResponse response = route(r);
                return response != null ? response : message(404, "No resource matches the request URI.");
            }
        } catch (RuntimeException e) {
            return message(400, "The request is invalid.");
        }
    }

    private MockResponse route(Req r) {
        List<String> s = r.seg;
        if (s.isEmpty()) return null;
        if (s.get(0).equals("host")) {
            r.seg = s.subList(1, s.size());
            return host(r);
        }
        if (r.is("POST", "oauth2/token")) return token(r);
        if (s.get(0).equals("account")) return account(r);
        if (s.size() == 1 && "opengate".equals(r.q("action"))) return openGate(s.get(0));
        // The app's MotionApi adds its own "v2" to the versioned API URL.
        int prefix = s.size() > 1 && s.get(0).equals("v2") && s.get(1).equals("v2") ? 2 : s.get(0).equals("v2") ? 1 : 0;
        if (prefix == 0) return null;
        r.seg = s.subList(prefix, s.size());
        if (r.seg.isEmpty() || !authenticate(r)) return message(401, "Authorization has been denied for this request.");
        MockResponse response = push(r);
        response = response != null ? response : services(r);
        return response != null ? response : api(r);
    }

    // Accounts

    private MockResponse token(Req r) {
        String grant = r.form("grant_type");
        Token token;
        if ("password".equals(grant)) {
            String userId = findUser(r.form("username"));
            if (userId == null || !Objects.equals(passwords.get(userId), r.form("password"))) {
                return oauthError("invalid_grant", "The user name or password is incorrect.");
            }
            String scope = r.form("scope");
            token = new Token(userId, scope == null || scope.isEmpty() ? "full" : scope);
        } else if ("refresh_token".equals(grant)) {
            Token old = refreshTokens.remove(String.valueOf(r.form("refresh_token")));
            if (old == null || !users.items.containsKey(old.userId)) {
                return oauthError("invalid_grant", "The refresh token is invalid or has expired.");
            }
            token = new Token(old.userId, old.scope);
        } else {
            return oauthError("unsupported_grant_type", "The grant type is not supported.");
        }
        String access = secret();
        String refresh = secret();
        accessTokens.put(access, token);
        refreshTokens.put(refresh, token);
        return json(200, obj("access_token", access, "token_type", "bearer", "expires_in", TOKEN_SECONDS,
                "refresh_token", refresh));
    }

    private MockResponse account(Req r) {
        JsonObject b = r.json();
        if (r.is("POST", "account/register")) {
            String email = str(b, "Email") == null ? "" : str(b, "Email").trim();
            String phone = digits(str(b, "PhoneNumber"));
            String password = str(b, "Password") == null ? "" : str(b, "Password");
            List<String> errors = new ArrayList<>();
            if (email.isEmpty() || !email.matches(EMAIL)) {
                errors.add(email.isEmpty() ? "EmailRequired" : "InvalidEmail");
            }
            if (!phone.isEmpty() && (phone.length() < 10 || phone.length() > 15)) {
                errors.add("InvalidPhoneNumber");
            }
            if (password.length() < 8 || password.length() > 64) {
                errors.add(password.isEmpty() ? "PasswordRequired" : "LengthErrorMessage");
            }
            if (!errors.isEmpty()) return registrationError(400, "The request is invalid.", errors.toArray(new String[0]));
            if (findUser(email) != null) {
                return registrationError(409, "An account already exists with this email.", "EmailExists");
            }
            if (!phone.isEmpty() && findUser(phone) != null) {
                return registrationError(409, "An account already exists with this phone number.", "PhoneNumberExists");
            }
            JsonArray phones = new JsonArray();
            if (!phone.isEmpty()) {
                phones.add(obj("PhoneNumber", phone, "Verified", false));
                sendPin(phone);
            }
            String id = users.add(null, obj("Emails", array(obj("Address", email, "Verified", false)), "PhoneNumbers", phones));
            users.owners.put(id, id);
            passwords.put(id, password);
            return message(200, "The account was created.");
        }
        if (r.is("POST", "account/forgot-password")) {
            String identifier = str(b, "Identifier");
            String userId = findUser(identifier);
            if (userId == null) return registrationError(400, "No user was found.", "NoUserFoundByIdentifier");
            String reset = secret();
            resetTokens.put(reset, userId);
            boolean email = identifier.contains("@");
            String to = email ? identifier.trim().toLowerCase() : digits(identifier);
            // The link opens the accounts host's reset page (on a phone: the app that handles it).
            String link = new HttpUrl.Builder().scheme("https").host(Objects.toString(r.header("X-Original-Host"), r.url.host()))
                    .addPathSegment("reset-password").addQueryParameter("ResetToken", reset)
                    .addQueryParameter("Id", identifier.trim()).build().toString();
            // No email or text goes out: the reset link only waits here until GET /host/mail or
            // /host/sms reads it, and a later message to the same address or number replaces it.
            outbox.put(to, obj("To", to, "ResetToken", reset, "Id", identifier.trim(), "Link", link));
            return message(200, email ? "A reset link was emailed." : "A reset link was texted.");
        }
        if (r.is("POST", "account/reset-password")) {
            String reset = String.valueOf(str(b, "ResetToken"));
            String password = str(b, "Password") == null ? "" : str(b, "Password");
            String userId = resetTokens.get(reset);
            String code = usedResetTokens.containsKey(reset) ? "TokenUsed"
                    : userId == null || !users.items.containsKey(userId) ? "InvalidResetLink"
                    : password.isEmpty() ? "PasswordRequired"
                    : !password.equals(str(b, "ConfirmPassword")) ? "PasswordsDoNotMatch"
                    : password.length() < 8 || password.length() > 64 ? "LengthErrorMessage" : null;
            if (code != null) return registrationError(400, "The password was not reset.", code);
            resetTokens.remove(reset);
            usedResetTokens.put(reset, userId);
            passwords.put(userId, password);
            return message(200, "The password was reset.");
        }
        return null;
    }

    private boolean authenticate(Req r) {
        String header = r.header("Authorization");
        Token token = header != null && header.startsWith("Bearer ") ? accessTokens.get(header.substring(7).trim()) : null;
        if (token == null || token.expires < System.currentTimeMillis() || !users.items.containsKey(token.userId)) {
            return false;
        }
        r.token = token;
        r.user = token.userId;
        return true;
    }

    /**
     * The user id whose email (any case), phone digits or user name is the identifier.
     */
    private String findUser(String identifier) {
        if (identifier == null || identifier.trim().isEmpty()) return null;
        String id = identifier.trim();
        boolean email = id.contains("@");
        for (Map.Entry<String, JsonObject> e : users.items.entrySet()) {
            JsonObject user = e.getValue();
            if (id.equalsIgnoreCase(str(user, "UserName"))
                    || email && find(user.getAsJsonArray("Emails"), "Address", id) != null
                    || !email && find(user.getAsJsonArray("PhoneNumbers"), "PhoneNumber", id) != null) {
                return e.getKey();
            }
        }
        return null;
    }

    private void sendPin(String phone) {
        String pin = String.format("%04d", random.nextInt(10000));
        pins.put(phone, pin);
        // The PIN is not texted to the phone; like every outbox entry it only waits here for GET
        // /host/sms, and a newer PIN or message to the same digits overwrites it.
        outbox.put(phone, obj("To", phone, "Pin", pin));
    }

    // Push observers and web sockets (push and API hosts)

    private MockResponse push(Req r) {
        List<String> s = r.seg;
        String me = r.user;
        if (s.size() == 4 && s.get(2).equals("observers") && (r.is("PUT") || r.is("DELETE"))
                || s.size() == 3 && s.get(1).equals("observers") && r.is("PUT")) {
            String key = me + "/" + s.get(0) + "/" + (s.size() == 4 ? s.get(1) : "") + "/" + s.get(s.size() - 1);
            if (r.is("DELETE")) {
                return observers.remove(key) != null ? message(200, "The observer was deleted.") : notFound("Observer");
            }
            observers.put(key, r.json());
            return json(200, observers.get(key));
        }
        if (r.is("DELETE", "transports/*")) {
            for (Map.Entry<String, JsonObject> e : observers.entrySet()) {
                JsonArray transports = e.getKey().startsWith(me + "/") ? e.getValue().getAsJsonArray("Transports") : null;
                for (Iterator<JsonElement> it = transports == null ? null : transports.iterator(); it != null && it.hasNext(); ) {
                    JsonObject t = it.next().getAsJsonObject();
                    if (r.arg(0).equalsIgnoreCase(str(t, "Type") + ":" + str(t, "DeviceRegistrationId"))) {
                        it.remove();
                    }
                }
            }
            return message(200, "The transports were deleted.");
        }
        if (r.is("GET", "ws/*") && (r.arg(0).equals("vehicles") || r.arg(0).equals("mojios"))) {
            return new MockResponse().withWebSocketUpgrade(new Client(me, r.arg(0)));
        }
        return null;
    }

    /**
     * Marks a vehicle or mojio modified and sends it to its owner's open sockets.
     */
    private void changed(String resource, JsonObject item) {
        item.addProperty("LastModified", now());
        if (!item.has("Deleted")) {
            item.addProperty("Deleted", false);
        }
        String owner = stores.get(resource).owners.get(str(item, "Id"));
        String text = gson.toJson(item);
        for (Client client : sockets) {
            if (client.resource.equals(resource) && client.userId.equals(owner)) {
                client.socket.send(text);
            }
        }
    }

    /**
     * Sends the vehicle or mojio to its owner's open sockets marked Deleted, then removes it.
     */
    private void deleted(String resource, JsonObject item) {
        item.addProperty("Deleted", true);
        changed(resource, item);
        stores.get(resource).remove(str(item, "Id"));
    }

    // REST API

    private MockResponse api(Req r) {
        String me = r.user;
        List<String> s = r.seg;
        String root = s.get(0);
        if (r.is("GET", "me")) return json(200, users.items.get(me));
        if (s.size() >= 3 && (s.get(2).equals("tags") || s.get(2).equals("storage"))) {
            JsonObject item = stores.containsKey(root) ? stores.get(root).get(me, s.get(1)) : null;
            if (item == null) return notFound(root);
            return s.get(2).equals("tags") ? tags(r, root, item) : storage(r, root + "/" + s.get(1));
        }
        if (root.equals("users")) {
            return s.size() > 1 && s.get(1).equals(me) ? user(r, users.items.get(me)) : message(403, "Cannot access another user.");
        }
        if (r.is("GET", "activities")) return page(r, activities.list(me), "Published", "Published DESC");
        if (r.is("GET", "geofences")) return page(r, geofences.list(me), null, null);
        if (r.is("POST", "geofences")) return json(201, geofences.get(me, geofences.add(me, r.json())));
        if (root.equals("geofences") && s.size() == 2) {
            JsonObject geofence = geofences.get(me, s.get(1));
            if (geofence == null) return notFound("Geofence");
            if (r.is("DELETE")) {
                geofences.remove(s.get(1));
                return message(200, "The geofence was deleted.");
            }
            if (r.is("PUT")) {
                merge(r.json(), geofence);
                geofence.addProperty("LastModified", now());
            }
            return json(200, geofence);
        }
        if (r.is("GET", "mojios")) return page(r, mojios.list(me), null, null);
        if (r.is("POST", "mojios")) return claim(me, r.json(), false);
        if (root.equals("mojios") && s.size() > 1) return mojio(r, mojios.get(me, s.get(1)));
        if (r.is("GET", "vehicles")) return page(r, vehicles.list(me), null, null);
        if (root.equals("vehicles") && s.size() > 1) return vehicle(r, vehicles.get(me, s.get(1)));
        if (r.is("GET", "trips")) return page(r, trips.list(me), "StartTimestamp", null);
        if (r.is("GET", "trips/*")) {
            JsonObject trip = trips.get(me, r.arg(0));
            return trip != null ? json(200, trip) : notFound("Trip");
        }
        return null;
    }

    private MockResponse user(Req r, JsonObject user) {
        String me = r.user;
        JsonArray phones = user.getAsJsonArray("PhoneNumbers");
        JsonArray emails = user.getAsJsonArray("Emails");
        if (r.is("GET", "users/*")) return json(200, user);
        if (r.is("PUT", "users/*")) {
            copy(r.json(), user, "FirstName", "LastName", "UserName");
            user.addProperty("LastModified", now());
            return json(200, user);
        }
        if (r.is("DELETE", "users/*")) {
            if (!r.token.scope.contains("delete:user")) return message(403, "Cannot delete user " + me + ": Unauthorized.");
            deleteUser(me);
            return noContent();
        }
        if (r.is("PUT", "users/*/phonenumbers/*")) {
            String phone = digits(r.arg(1));
            if (phone.length() < 10 || phone.length() > 15) {
                return registrationError(400, "Invalid PhoneNumber", "InvalidPhoneNumber");
            }
            if (!Objects.equals(me, Objects.toString(findUser(phone), me))) {
                return registrationError(400, "An account already exists with this phone number.", "PhoneNumberExists");
            }
            JsonObject number = find(phones, "PhoneNumber", phone);
            if (number == null) {
                number = obj("PhoneNumber", phone, "Verified", false);
                phones.add(number);
            }
            if (Boolean.parseBoolean(r.q("sendVerification"))) {
                sendPin(phone);
            }
            return json(200, number);
        }
        if (r.is("PUT", "users/*/phonenumbers/*/verify")) {
            String phone = digits(r.arg(1));
            JsonObject number = find(phones, "PhoneNumber", phone);
            if (number == null) return registrationError(404, "Phone number not found.", "PhoneNotFound");
            if (r.q("pin") == null || !r.q("pin").equals(pins.get(phone))) {
                return registrationError(400, "The PIN is not valid.");
            }
            pins.remove(phone);
            number.addProperty("Verified", true);
            return json(200, number);
        }
        if (r.is("PUT", "users/*/emails/*")) {
            String address = r.arg(1).trim();
            if (!address.matches(EMAIL)) return message(400, "The email is not valid.");
            if (!Objects.equals(me, Objects.toString(findUser(address), me))) {
                return message(400, "An account already exists with this email.");
            }
            JsonObject email = find(emails, "Address", address);
            if (email == null) {
                email = obj("Address", address, "Verified", false);
                emails.add(email);
            }
            return json(200, email);
        }
        if (r.is("DELETE", "users/*/phonenumbers/*") || r.is("DELETE", "users/*/emails/*")) {
            boolean phone = r.seg.get(2).equals("phonenumbers");
            JsonObject item = find(phone ? phones : emails, phone ? "PhoneNumber" : "Address", r.arg(1));
            if (item == null) return notFound(phone ? "Phone number" : "Email");
            (phone ? phones : emails).remove(item);
            return message(200, (phone ? "The phone number" : "The email") + " was deleted.");
        }
        return null;
    }

    private void deleteUser(String id) {
        for (Store store : new Store[]{users, mojios, vehicles, trips, activities, geofences, contacts, reservations,
                paymentMethods}) {
            store.removeOwnedBy(id);
        }
        passwords.remove(id);
        sosMessages.remove(id);
        accessTokens.values().removeIf(t -> t.userId.equals(id));
        refreshTokens.values().removeIf(t -> t.userId.equals(id));
        observers.keySet().removeIf(k -> k.startsWith(id + "/"));
        storage.remove("users/" + id);
        for (Client client : sockets) {
            if (client.userId.equals(id)) {
                client.socket.close(1000, null);
            }
        }
    }

    private MockResponse tags(Req r, String resource, JsonObject item) {
        if (r.seg.size() != 4 || !(r.is("PUT") || r.is("DELETE"))) return null;
        JsonArray tags = item.has("Tags") && item.get("Tags").isJsonArray() ? item.getAsJsonArray("Tags") : new JsonArray();
        JsonPrimitive tag = new JsonPrimitive(r.seg.get(3));
        tags.remove(tag);
        if (r.is("PUT")) {
            tags.add(tag);
        }
        item.add("Tags", tags);
        if (resource.equals("vehicles") || resource.equals("mojios")) {
            changed(resource, item);
        }
        return message(200, r.is("PUT") ? "The tag was added." : "The tag was deleted.");
    }

    /**
     * String values per resource entity, sent and answered as JSON string literals.
     */
    private MockResponse storage(Req r, String owner) {
        if (!storage.containsKey(owner)) {
            storage.put(owner, new LinkedHashMap<String, String>());
        }
        Map<String, String> values = storage.get(owner);
        if (r.seg.size() == 3 && r.is("GET")) {
            JsonArray data = new JsonArray();
            for (Map.Entry<String, String> e : values.entrySet()) {
                data.add(obj("Key", e.getKey(), "Value", e.getValue()));
            }
            return json(200, obj("Data", data));
        }
        if (r.seg.size() != 4) return null;
        String key = r.seg.get(3);
        if (r.is("PUT")) {
            JsonElement body = JsonParser.parseString(r.body.isEmpty() ? "\"\"" : r.body);
            values.put(key, body.isJsonPrimitive() ? body.getAsString() : body.toString());
        }
        String value = r.is("DELETE") ? values.remove(key) : values.get(key);
        return value != null ? json(200, new JsonPrimitive(value)) : message(404, "No value is stored for " + key + ".");
    }

    /**
     * Claims the device by IMEI for the owner. A device claimed through the API has no vehicle until
     * it reports from a car (POST /host/vehicles with its MojioId); one put in through /host/mojios is
     * already in a car and gets a new vehicle, the two linked by VehicleId and MojioId.
     */
    private MockResponse claim(String owner, JsonObject body, boolean inCar) {
        String imei = str(body, "IMEI");
        if (imei == null || !imei.matches("\\d{15}")) return message(400, "Invalid IMEI, please verify it was entered correctly.");
        JsonObject mojio = null;
        for (JsonObject m : mojios.items.values()) {
            mojio = imei.equals(str(m, "IMEI")) ? m : mojio;
        }
        if (mojio == null) {
            mojio = mojios.items.get(mojios.add(owner, body.deepCopy()));
        } else if (mojios.owners.get(str(mojio, "Id")) != null) {
            return message(400, owner.equals(mojios.owners.get(str(mojio, "Id"))) ? "You have already claimed this device."
                    : "The device has already been claimed.");
        }
        mojios.owners.put(str(mojio, "Id"), owner);
        if (inCar) {
            JsonObject vehicle = vehicles.items.get(vehicles.add(owner, obj("MojioId", str(mojio, "Id"))));
            mojio.addProperty("VehicleId", str(vehicle, "Id"));
            changed("vehicles", vehicle);
        }
        changed("mojios", mojio);
        return json(200, mojio);
    }

    private MockResponse mojio(Req r, JsonObject mojio) {
        if (mojio == null) return notFound("Mojio");
        String id = r.seg.get(1);
        if (r.is("GET", "mojios/*")) return json(200, mojio);
        if (r.is("DELETE", "mojios/*")) {
            for (JsonObject vehicle : vehicles.where(r.user, "MojioId", id)) {
                vehicle.remove("MojioId");
                changed("vehicles", vehicle);
            }
            deleted("mojios", mojio);
            return json(200, mojio);
        }
        if (r.is("GET", "mojios/*/configuration")) {
            return json(200, documents.containsKey(r.path()) ? documents.get(r.path()) : new JsonObject());
        }
        if (r.is("PUT", "mojios/*/wifiradio") || r.is("PUT", "mojios/*/configuration")) {
            JsonObject value = r.json();
            value.remove("TimeToLive");
            // Sent on to the device; a Wi-Fi change shows on the mojio once the device reports it
            // (PUT /host/mojios/{id}); GET /host/mojios/{id}/wifiradio is the pending request.
            documents.put(r.path(), value);
            return json(200, obj("TransactionId", UUID.randomUUID().toString()));
        }
        return null;
    }

    private MockResponse vehicle(Req r, JsonObject vehicle) {
        if (vehicle == null) return notFound("Vehicle");
        String me = r.user;
        String id = r.seg.get(1);
        if (r.is("GET", "vehicles/*") || r.is("GET", "vehicles/*/states/*")) return json(200, vehicle);
        if (r.is("PUT", "vehicles/*")) {
            String vin = str(r.json(), "VIN");
            if (vin != null && !vin.isEmpty() && vin.length() != 17) {
                return json(400, obj("Message", "The request is invalid.", "ModelState",
                        obj("vehicle.VIN", array(new JsonPrimitive("The field VIN must be a string with 17 characters.")))));
            }
            copy(r.json(), vehicle, "Name", "LicensePlate", "VIN", "Odometer");
            changed("vehicles", vehicle);
            return json(200, vehicle);
        }
        if (r.is("DELETE", "vehicles/*")) {
            deleteVehicle(vehicle);
            return message(200, "The vehicle was deleted.");
        }
        if (r.is("PUT", "vehicles/*/merge/*")) return merge(me, vehicle, vehicles.get(me, r.arg(1)));
        if (r.is("PUT", "vehicles/*/dtcs/*")) {
            JsonObject dtc = find(vehicle.has("DiagnosticCodes") ? vehicle.getAsJsonArray("DiagnosticCodes") : null, "Code", r.arg(1));
            if (dtc == null) return notFound("Diagnostic code");
            copy(r.json(), dtc, "Ignored");
            changed("vehicles", vehicle);
            return json(200, dtc);
        }
        if (r.is("PUT", "vehicles/*/activities/settings")) {
            // Only the fields sent change.
            JsonObject settings = documents.containsKey(r.path()) ? documents.get(r.path()).getAsJsonObject() : new JsonObject();
            merge(r.json(), settings);
            documents.put(r.path(), settings);
            return message(200, "The settings were saved.");
        }
        if (r.is("GET", "vehicles/*/activities/settings") && !documents.containsKey(r.path())) return noContent();
        if (r.is("GET", "vehicles/*/trips")) return page(r, trips.where(me, "VehicleId", id), "StartTimestamp", null);
        if (r.is("GET", "vehicles/*/trips/*") || r.is("GET", "vehicles/*/trips/*/polyline")) {
            JsonObject trip = trips.get(me, r.arg(1));
            if (trip == null || !id.equals(str(trip, "VehicleId"))) return notFound("Trip");
            return json(200, r.seg.size() == 4 ? trip : obj("Polyline", str(trip, "Polyline")));
        }
        // What the host put in: vindetails, serviceschedule(/next), statistics, aggregates/{measure}...
        JsonElement document = r.is("GET") ? documents.get(r.path()) : null;
        if (document == null) return r.is("GET") ? notFound(r.path()) : null;
        if (!document.isJsonArray()) return json(200, document);
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : document.getAsJsonArray()) {
            list.add(e.getAsJsonObject());
        }
        return page(r, list, "Date", null);
    }

    /**
     * Merges the source vehicle into the target: trips and a missing mojio move over, the source goes.
     */
    private MockResponse merge(String me, JsonObject target, JsonObject source) {
        if (source == null || source == target) return notFound("Vehicle");
        for (String key : new String[]{"VIN", "LicensePlate"}) {
            String a = str(target, key);
            String b = str(source, key);
            if (a != null && b != null && !a.isEmpty() && !b.isEmpty() && !a.equalsIgnoreCase(b)) {
                return message(400, key + " does not match");
            }
        }
        String id = str(target, "Id");
        for (JsonObject trip : trips.where(me, "VehicleId", str(source, "Id"))) {
            trip.addProperty("VehicleId", id);
        }
        JsonObject mojio = mojios.get(me, str(source, "MojioId"));
        if (str(target, "MojioId") == null && mojio != null) {
            target.addProperty("MojioId", str(mojio, "Id"));
            mojio.addProperty("VehicleId", id);
            changed("mojios", mojio);
        }
        deleted("vehicles", source);
        changed("vehicles", target);
        return message(200, "The vehicles were merged.");
    }

    private void deleteVehicle(JsonObject vehicle) {
        String id = str(vehicle, "Id");
        String owner = vehicles.owners.get(id);
        JsonObject mojio = mojios.get(owner, str(vehicle, "MojioId"));
        if (mojio != null && id.equals(str(mojio, "VehicleId"))) {
            mojio.remove("VehicleId");
            changed("mojios", mojio);
        }
        for (JsonObject trip : trips.where(owner, "VehicleId", id)) {
            trips.remove(str(trip, "Id"));
        }
        documents.keySet().removeIf(k -> k.startsWith("vehicles/" + id + "/"));
        storage.remove("vehicles/" + id);
        deleted("vehicles", vehicle);
    }

    /**
     * A ListResponse page: "filter" (only "Field contains 'x'"), since/before on timeField,
     * "orderby" ("Field" or "Field DESC"), skip, top, includeCount; Links.Next names the next page.
     */
    private MockResponse page(Req r, List<JsonObject> items, String timeField, String defaultOrder) {
        List<JsonObject> list = new ArrayList<>(items);
        final Matcher filter = FILTER_CONTAINS.matcher(Objects.toString(r.q("filter"), ""));
        if (filter.matches()) {
            list.removeIf(o -> !o.has(filter.group(1)) || !o.get(filter.group(1)).toString().contains(filter.group(2)));
        }
        final Long since = millis(r.q("since"));
        final Long before = millis(r.q("before"));
        if (timeField != null && (since != null || before != null)) {
            list.removeIf(o -> {
                Long t = millis(str(o, timeField));
                return t == null || since != null && t < since || before != null && t >= before;
            });
        }
        String order = Objects.toString(r.q("orderby"), Objects.toString(defaultOrder, "")).trim();
        if (!order.isEmpty()) {
            final String[] parts = order.split("\\s+");
            Comparator<JsonObject> comparator = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
            list.sort(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator);
        }
        int total = list.size();
        int skip = Math.min(total, Math.max(0, r.intQ("skip", 0)));
        int end = (int) Math.min(total, (long) skip + Math.max(0, r.intQ("top", PAGE_SIZE)));
        JsonObject links = new JsonObject();
        if (end < total) {
            links.addProperty("Next", r.url.newBuilder().setQueryParameter("skip", String.valueOf(end)).build().toString());
        }
        JsonObject body = obj("Data", array(list.subList(skip, end).toArray()), "Results", end - skip, "Links", links);
        if (Boolean.parseBoolean(r.q("includeCount"))) {
            body.addProperty("TotalCount", total);
        }
        return json(200, body);
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a != null && b != null && a.isJsonPrimitive() && b.isJsonPrimitive()
                && a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        String x = a == null || a.isJsonNull() ? "" : a.isJsonPrimitive() ? a.getAsString() : a.toString();
        String y = b == null || b.isJsonNull() ? "" : b.isJsonPrimitive() ? b.getAsString() : b.toString();
        return x.compareTo(y);
    }

    // Services host: SOS, parking, billing; trip export on the API host

    private MockResponse services(Req r) {
        String me = r.user;
        List<String> s = r.seg;
        if (r.is("POST", "trips/export")) return exportTrips(me, r.json());
        if (s.get(0).equals("sos")) return sos(r);
        if (r.is("GET", "parking/availability")) return availability(r);
        if (s.size() >= 2 && s.get(0).equals("parking") && s.get(1).equals("reservations")) return reservation(r);
        if (r.is("GET", "billing/paymentmethods")) return json(200, obj("Data", array(paymentMethods.list(me).toArray())));
        if (r.is("POST", "billing/creditcard")) return addCard(me, r.json());
        if (r.is("POST", "billing/transaction")) {
            // No card is charged and the body, amount and payment method are never read: the
            // answer depends only on the flag that test code sets.
            return paymentPaid ? json(200, obj("TransactionId", UUID.randomUUID().toString())) : declined();
        }
        if (r.is("GET", "billing/paymentmethods/*") || r.is("DELETE", "billing/paymentmethods/*")) {
            JsonObject method = paymentMethods.get(me, r.arg(0));
            if (method == null) return notFound("Payment method");
            if (r.is("GET")) return json(200, method);
            paymentMethods.remove(r.arg(0));
            List<JsonObject> left = paymentMethods.list(me);
            if (method.get("IsDefault").getAsBoolean() && !left.isEmpty()) {
                left.get(0).addProperty("IsDefault", true);
            }
            return noContent();
        }
        return null;
    }

    /**
     * Mails the export request (with its trip count) to the user's last email address.
     */
    private MockResponse exportTrips(String me, JsonObject request) {
        List<String> ids = new ArrayList<>();
        for (JsonObject vehicle : vehicles.list(me)) {
            ids.add(str(vehicle, "Id"));
        }
        if (request.has("Vehicles") && request.get("Vehicles").isJsonArray()) {
            List<String> asked = new ArrayList<>();
            for (JsonElement e : request.getAsJsonArray("Vehicles")) {
                asked.add(e.getAsString());
            }
            ids.retainAll(asked);
        }
        if (ids.isEmpty()) return message(400, "You don't have any vehicles yet! Get out there and do some driving.");
        Long from = millis(str(request, "StartDate"));
        Long to = millis(str(request, "EndDate"));
        int count = 0;
        for (JsonObject trip : trips.list(me)) {
            Long t = millis(str(trip, "StartTimestamp"));
            if (ids.contains(str(trip, "VehicleId")) && (t == null || (from == null || t >= from) && (to == null || t <= to))) {
                count++;
            }
        }
        if (count == 0) return message(400, "You don't have any trips to export! Get out there and do some driving.");
        JsonArray emails = users.items.get(me).getAsJsonArray("Emails");
        if (emails.size() > 0) {
            String address = str(emails.get(emails.size() - 1).getAsJsonObject(), "Address").toLowerCase();
            JsonObject mail = request.deepCopy();
            merge(obj("To", address, "Subject", "Trip export", "Trips", count), mail);
            outbox.put(address, mail);
        }
        return message(200, "The export will be emailed to you.");
    }

    private MockResponse sos(Req r) {
        String me = r.user;
        if (r.is("GET", "sos/contacts")) return json(200, array(contacts.list(me).toArray()));
        if (r.is("POST", "sos/contacts")) {
            JsonObject contact = r.json();
            MockResponse invalid = checkContact(contact);
            return invalid != null ? invalid : json(200, contacts.get(me, contacts.add(me, contact)));
        }
        if (r.is("GET", "sos/message")) {
            JsonObject stored = sosMessages.get(me);
            return json(200, stored != null ? stored : obj("DefaultMessage", DEFAULT_SOS_MESSAGE, "EnableCustomMessage", false));
        }
        if (r.is("POST", "sos/message")) {
            JsonObject stored = obj("DefaultMessage", DEFAULT_SOS_MESSAGE);
            copy(r.json(), stored, "CustomMessage", "EnableCustomMessage");
            sosMessages.put(me, stored);
            return json(200, stored);
        }
        if (r.is("POST", "sos/alert/vehicle/*")) {
            // Texts the message and the vehicle's location to every contact.
            JsonObject vehicle = vehicles.get(me, r.arg(0));
            if (vehicle == null) return notFound("Vehicle");
            JsonObject location = vehicle.has("Location") ? vehicle.getAsJsonObject("Location") : null;
            if (location == null || !location.has("Lat") || !location.has("Lng")) {
                return message(400, "Unable to get vehicle location");
            }
            JsonObject stored = sosMessages.get(me);
            boolean custom = stored != null && stored.has("EnableCustomMessage") && stored.get("EnableCustomMessage").getAsBoolean()
                    && str(stored, "CustomMessage") != null;
            for (JsonObject contact : contacts.list(me)) {
                String phone = digits(str(contact, "PhoneNumber"));
                // The SOS text reaches no phone: each contact's entry in the outbox is replaced,
                // so when two contacts share the same digits only the last one's text stays.
                outbox.put(phone, obj("To", phone, "Text", custom ? str(stored, "CustomMessage") : DEFAULT_SOS_MESSAGE,
                        "Lat", location.get("Lat"), "Lng", location.get("Lng")));
            }
            return noContent();
        }
        if (r.seg.size() == 3 && r.seg.get(1).equals("contacts")) {
            String id = r.seg.get(2);
            JsonObject contact = contacts.get(me, id);
            if (contact == null) return notFound("Contact");
            if (r.is("DELETE")) {
                contacts.remove(id);
                return noContent();
            }
            if (r.is("PUT")) {
                JsonObject update = contact.deepCopy();
                copy(r.json(), update, "Name", "PhoneNumber");
                MockResponse invalid = checkContact(update);
                if (invalid != null) return invalid;
                copy(update, contact, "Name", "PhoneNumber");
                contact.addProperty("LastModified", now());
            }
            return json(200, contact);
        }
        return null;
    }

    private MockResponse checkContact(JsonObject contact) {
        String name = Objects.toString(str(contact, "Name"), "").trim();
        String phone = Objects.toString(str(contact, "PhoneNumber"), "").trim();
        if (name.isEmpty() || phone.isEmpty()) return message(400, "Error: Name or PhoneNumber is empty");
        if (!phone.matches("[+\\d\\s().-]+")) return message(400, "Provided phonenumber format is invalid");
        int length = digits(phone).length();
        return length < 10 || length > 15 ? message(400, "Provided phonenumber length is invalid") : null;
    }

    /**
     * The host's lots within the radius (km) of the point that have a free space for the time span,
     * nearest first, priced for it.
     */
    private MockResponse availability(Req r) {
        double lat = Double.parseDouble(r.q("latitude"));
        double lng = Double.parseDouble(r.q("longitude"));
        Long start = millis(r.q("startTime"));
        Long end = millis(r.q("endTime"));
        if (start == null || end == null || end <= start) return message(400, "The start and end times are not valid.");
        final Map<JsonObject, Double> distances = new HashMap<>();
        for (JsonObject lot : lots.items.values()) {
            JsonObject geo = lot.getAsJsonObject("Geolocation");
            double d = distanceKm(lat, lng, geo.get("Latitude").getAsDouble(), geo.get("Longitude").getAsDouble());
            if (d <= Double.parseDouble(r.q("radius")) && !full(lot, start, end)) {
                distances.put(lot, d);
            }
        }
        List<JsonObject> found = new ArrayList<>(distances.keySet());
        found.sort(Comparator.comparing(distances::get));
        JsonArray data = new JsonArray();
        for (JsonObject lot : found.subList(0, Math.min(found.size(), Math.max(0, r.intQ("top", found.size()))))) {
            JsonObject pop = new JsonObject();
            copy(lot, pop, "Name", "Address", "Geolocation", "Amenities", "Details", "FacilityPhoto");
            pop.addProperty("LocationId", str(lot, "Id"));
            pop.add("AvailabilityDetails", obj("StartTime", iso(start), "EndTime", iso(end),
                    "ExpectedAmount", amount(lot, start, end), "ExpectedCurrency", str(lot, "Currency")));
            data.add(pop);
        }
        return json(200, obj("Data", data));
    }

    private MockResponse reservation(Req r) {
        String me = r.user;
        if (r.is("GET", "parking/reservations/upcoming") || r.is("GET", "parking/reservations/past")) {
            boolean upcoming = r.seg.get(2).equals("upcoming");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject reservation : reservations.list(me)) {
                Long end = millis(str(reservation, "ExpectedEndTimestamp"));
                if (upcoming == (!cancelled(reservation) && end != null && end > System.currentTimeMillis())) {
                    list.add(reservation);
                }
            }
            list.sort((a, b) -> compare(a.get("ExpectedStartTimestamp"), b.get("ExpectedStartTimestamp")));
            if (!upcoming) {
                Collections.reverse(list);
            }
            return json(200, obj("Data", array(list.subList(0, Math.min(list.size(), r.intQ("top", list.size()))).toArray())));
        }
        JsonObject body = r.is("GET") || r.is("DELETE") ? null : r.json();
        JsonObject reservation = r.is("POST", "parking/reservations") ? new JsonObject()
                : r.seg.size() == 3 ? reservations.get(me, r.seg.get(2)) : null;
        if (reservation == null) return notFound("Reservation");
        if (r.is("GET")) return json(200, reservation);
        if (reservation.has("Id") && cancelled(reservation)) return message(400, "The reservation was cancelled.");
        if (r.is("DELETE")) {
            reservation.getAsJsonObject("ParkingProviderTransaction").addProperty("CancellationReason", "Cancelled by the user.");
            reservation.addProperty("LastModified", now());
            return noContent();
        }
        JsonObject lot = lots.items.get(Objects.toString(str(body, "ParkingLocationId"), str(reservation, "ParkingLocationId")));
        Long start = millis(str(body, "ExpectedStartTimestamp"));
        Long end = millis(str(body, "ExpectedEndTimestamp"));
        if (lot == null) return notFound("Parking location");
        if (start == null || end == null || end <= start) return message(400, "The start and end times are not valid.");
        if (r.is("PUT") && start.equals(millis(str(reservation, "ExpectedEndTimestamp")))) {
            // An extension runs on from the reservation's end: the reservation keeps its start.
            start = millis(str(reservation, "ExpectedStartTimestamp"));
        }
        if (r.is("POST") && paymentMethods.get(me, str(body, "PaymentMethodId")) == null) return notFound("Payment method");
        // A booking or a change of times is accepted or declined only by the flag, whatever
        // payment method was named and whatever the price.
        if (!paymentPaid) return declined();
        if (r.is("POST")) {
            copy(body, reservation, "ParkingLocationId", "PaymentMethodId", "LicensePlate", "LicensePlateCountryCode");
            JsonObject pop = new JsonObject();
            copy(lot, pop, "Name", "Address", "Geolocation");
            reservation.add("ParkingLocation", pop);
            reservation.addProperty("ReservationId", String.valueOf(10000000 + random.nextInt(90000000)));
            reservation.addProperty("UserId", me);
            if (!lot.has("GateCode")) {
                // A lot with a gate is entered by opening the gate; the others check a confirmation code.
                reservation.addProperty("Confirmation", Long.toString(Math.abs(random.nextLong() % 2176782336L), 36).toUpperCase());
            }
            copy(lot, reservation, "GateCode", "ParkingPass", "QrCode", "ProviderLogo");
            reservations.add(me, reservation);
        }
        // A new booking or a change of times: both are priced and paid for the whole span.
        double amount = amount(lot, start, end);
        String currency = str(lot, "Currency");
        reservation.addProperty("ExpectedStartTimestamp", iso(start));
        reservation.addProperty("ExpectedEndTimestamp", iso(end));
        reservation.add("ParkingProviderTransaction", obj("Id", UUID.randomUUID().toString(), "NetAmount", amount,
                "GrossAmount", amount, "Currency", currency, "DateTime", now()));
        reservation.add("BillingTransaction", obj("Id", UUID.randomUUID().toString(), "Amount", amount, "CurrencyCode", currency));
        reservation.addProperty("LastModified", now());
        return json(200, reservation);
    }

    /**
     * The gate's controller answers "Success" when it opens: the gates are those of the host's lots.
     */
    private MockResponse openGate(String gateId) {
        for (JsonObject lot : lots.items.values()) {
            // Any gate code of a host-added lot opens, with no check of a reservation, its owner
            // or its time, and no gate exists to move.
            if (gateId.equals(str(lot, "GateCode"))) return new MockResponse().setBody("Success");
        }
        return new MockResponse().setResponseCode(404).setBody("Unknown gate");
    }

    /**
     * Whether all the lot's "Spaces" (unlimited when not given) are reserved at some time in the span.
     */
    private boolean full(JsonObject lot, long start, long end) {
        int taken = 0;
        for (JsonObject reservation : reservations.items.values()) {
            Long from = millis(str(reservation, "ExpectedStartTimestamp"));
            Long to = millis(str(reservation, "ExpectedEndTimestamp"));
            if (str(lot, "Id").equals(str(reservation, "ParkingLocationId")) && !cancelled(reservation)
                    && from != null && to != null && from < end && to > start) {
                taken++;
            }
        }
        return lot.has("Spaces") && taken >= lot.get("Spaces").getAsInt();
    }

    private static boolean cancelled(JsonObject reservation) {
        return str(reservation.getAsJsonObject("ParkingProviderTransaction"), "CancellationReason") != null;
    }

    private static double amount(JsonObject lot, long start, long end) {
        double perHour = lot.has("PricePerHour") ? lot.get("PricePerHour").getAsDouble() : 0;
        return Math.round(perHour * (end - start) / 36000.0) / 100.0;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Keeps only what a payment method shows: masked number, card image name, country, default.
     */
    private MockResponse addCard(String me, JsonObject card) {
        String number = digits(str(card, "CardNumber"));
        if (number.length() < 12 || number.length() > 19) return message(400, "The card number is not valid.");
        String type = number.startsWith("4") ? "visa"
                : number.matches("(5[1-5]|2[2-7]).*") ? "mastercard"
                : number.matches("3[47].*") ? "american_express"
                : number.matches("(6011|65).*") ? "discover"
                : number.startsWith("35") ? "jcb"
                : number.matches("(30[0-5]|36|38).*") ? "diners_club"
                : number.matches("(50|5[6-8]|6).*") ? "maestro" : "card";
        // The card is never checked with an issuer: any number of 12 to 19 digits is accepted, its
        // image name comes only from its leading digits, and only the last four digits are kept.
        JsonObject method = obj("MaskedNumber", "**** " + number.substring(number.length() - 4),
                "ImageUrl", "images/" + type + ".png", "CountryCode", str(card, "CountryCode"),
                "IsDefault", paymentMethods.list(me).isEmpty());
        return json(200, paymentMethods.get(me, paymentMethods.add(me, method)));
    }

    // Host API: what devices, SMS and mail deliver

    private MockResponse host(Req r) {
        List<String> s = r.seg;
        if (s.isEmpty()) return null;
        if (r.is("GET", "sms") || r.is("GET", "mail")) {
            String to = s.get(0).equals("sms") ? digits(r.q("phone")) : Objects.toString(r.q("to"), "").trim().toLowerCase();
            return outbox.containsKey(to) ? json(200, outbox.get(to)) : message(404, "Nothing was sent to " + to + ".");
        }
        if (r.is("POST", "parking/lots")) {
            JsonObject lot = r.json();
            JsonObject geo = lot.getAsJsonObject("Geolocation");
            if (geo == null || !geo.has("Latitude") || !geo.has("Longitude")) {
                return message(400, "A lot needs Geolocation.Latitude and Geolocation.Longitude.");
            }
            return json(200, lots.items.get(lots.add(null, lot)));
        }
        String owner = r.q("owner") == null ? null : findUser(r.q("owner"));
        if (r.q("owner") != null && owner == null) return message(404, "No user " + r.q("owner") + ".");
        if (r.is("GET", "observers") && owner != null) {
            // What the push host holds for the user: each observer with its transports.
            JsonArray held = new JsonArray();
            observers.forEach((key, observer) -> {
                if (key.startsWith(owner + "/")) held.add(observer);
            });
            return json(200, held);
        }
        if (r.is("GET", "sos/contacts") && owner != null) return json(200, array(contacts.list(owner).toArray()));
        if (r.is("GET", "sos/message") && owner != null) return json(200, sosMessages.get(owner));
        if (r.is("DELETE", "ws") && owner != null) {
            // The user's web sockets are dropped, as a network blip or a server restart would.
            int closed = 0;
            for (Client client : sockets) {
                if (client.userId.equals(owner) && sockets.remove(client)) {
                    client.socket.close(1001, null);
                    closed++;
                }
            }
            return message(200, closed + " web sockets were closed.");
        }
        if (r.is("GET", "storage") && owner != null) {
            // The user's storage values, as the app stored them.
            return json(200, storage.getOrDefault("users/" + owner, new LinkedHashMap<String, String>()));
        }
        if (r.is("POST", "tokens/expire") && owner != null) {
            // The user's access tokens run out (as after their hour); with refresh=true the refresh tokens too.
            accessTokens.values().removeIf(t -> t.userId.equals(owner));
            if (Boolean.parseBoolean(r.q("refresh"))) {
                refreshTokens.values().removeIf(t -> t.userId.equals(owner));
            }
            return message(200, "The tokens of " + r.q("owner") + " expired.");
        }
        if (r.is("POST", "activities") || r.is("POST", "vehicles")) {
            if (owner == null) return message(400, "Name the user: ?owner=<email>.");
            JsonObject item = r.json();
            if (s.get(0).equals("activities")) {
                merge(obj("Published", Objects.toString(str(item, "Published"), now())), item);
                return json(200, activities.items.get(activities.add(owner, item)));
            }
            vehicles.add(owner, item);
            link(item);
            changed("vehicles", item);
            return json(200, item);
        }
        if (r.is("POST", "mojios")) {
            if (owner != null) return claim(owner, r.json(), true);
            JsonObject mojio = r.json();
            if (!Objects.toString(str(mojio, "IMEI"), "").matches("\\d{15}")) {
                return message(400, "Invalid IMEI, please verify it was entered correctly.");
            }
            return json(200, mojios.items.get(mojios.add(null, mojio)));
        }
        if (r.is("GET") && s.size() > 2) {
            return documents.containsKey(r.path()) ? json(200, documents.get(r.path())) : notFound(r.path());
        }
        Store store = stores.get(s.get(0));
        JsonObject item = s.size() > 1 && (store == mojios || store == vehicles) ? store.items.get(s.get(1)) : null;
        if (item == null) return notFound(r.path());
        if (r.is("PUT", "mojios/*") || r.is("PUT", "vehicles/*")) {
            merge(r.json(), item);
            if (store == vehicles) {
                link(item);
            }
            changed(s.get(0), item);
            return json(200, item);
        }
        if (r.is("POST", "vehicles/*/trips")) {
            JsonObject trip = obj("MojioId", str(item, "MojioId"), "Completed", true, "Tags", new JsonArray());
            merge(r.json(), trip);
            trip.addProperty("VehicleId", r.arg(0));
            return json(200, trips.items.get(trips.add(vehicles.owners.get(r.arg(0)), trip)));
        }
        if (r.is("PUT") && s.size() > 2) {
            documents.put(r.path(), JsonParser.parseString(r.body));
            return message(200, "Stored " + r.path() + ".");
        }
        return null;
    }

    /**
     * Points the vehicle's mojio (same owner) back at the vehicle.
     */
    private void link(JsonObject vehicle) {
        String id = str(vehicle, "Id");
        JsonObject mojio = mojios.get(vehicles.owners.get(id), str(vehicle, "MojioId"));
        if (mojio != null && !id.equals(str(mojio, "VehicleId"))) {
            mojio.addProperty("VehicleId", id);
            changed("mojios", mojio);
        }
    }

    // JSON and HTTP helpers

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(gson.toJson(body));
    }

    private MockResponse message(int code, String message) {
        return json(code, obj("Message", message));
    }

    private MockResponse notFound(String what) {
        return message(404, what + " not found.");
    }

    private MockResponse declined() {
        return message(402, "The payment was declined.");
    }

    private MockResponse registrationError(int code, String message, String... codes) {
        JsonArray errors = new JsonArray();
        for (String c : codes) {
            errors.add(obj("Code", c));
        }
        return json(code, obj("Message", message, "Errors", errors));
    }

    private MockResponse oauthError(String error, String description) {
        return json(400, obj("error", error, "error_description", description));
    }

    private static MockResponse noContent() {
        return new MockResponse().setResponseCode(204);
    }

    private String secret() {
        return UUID.randomUUID().toString().replace("-", "") + Long.toHexString(random.nextLong());
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof JsonElement) {
                o.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty(key, (Boolean) value);
            } else if (value != null) {
                o.addProperty(key, value.toString());
            }
        }
        return o;
    }

    private static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            a.add((JsonElement) item);
        }
        return a;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key).deepCopy());
            }
        }
    }

    private static void merge(JsonObject from, JsonObject to) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!e.getKey().equals("Id")) {
                to.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    /**
     * The element of the array whose key matches the value (phone numbers by digits, else ignoring case).
     */
    private static JsonObject find(JsonArray array, String key, String value) {
        for (int i = 0; array != null && value != null && i < array.size(); i++) {
            JsonObject o = array.get(i).getAsJsonObject();
            String v = str(o, key);
            if (v != null && (key.equals("PhoneNumber") ? digits(v).equals(digits(value)) : v.equalsIgnoreCase(value.trim()))) {
                return o;
            }
        }
        return null;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    private static String now() {
        return iso(System.currentTimeMillis());
    }

    private static Long millis(String timestamp) {
        if (timestamp == null) return null;
        try {
            return OffsetDateTime.parse(timestamp).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(timestamp).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private static final class Token {
        final String userId;
        final String scope;
        final long expires = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;

        Token(String userId, String scope) {
            this.userId = userId;
            this.scope = scope;
        }
    }

    /**
     * JSON objects by Id, each with its owner's user id (null for unowned devices and lots).
     */
    private static final class Store {
        final Map<String, JsonObject> items = new LinkedHashMap<>();
        final Map<String, String> owners = new HashMap<>();

        String add(String owner, JsonObject item) {
            String id = UUID.randomUUID().toString();
            item.addProperty("Id", id);
            if (!item.has("CreatedOn")) {
                item.addProperty("CreatedOn", now());
            }
            item.addProperty("LastModified", now());
            items.put(id, item);
            owners.put(id, owner);
            return id;
        }

        JsonObject get(String owner, String id) {
            return id != null && owner != null && owner.equals(owners.get(id)) ? items.get(id) : null;
        }

        List<JsonObject> list(String owner) {
            return where(owner, null, null);
        }

        /**
         * The owner's items, only those whose key has the value when a key is given.
         */
        List<JsonObject> where(String owner, String key, String value) {
            List<JsonObject> list = new ArrayList<>();
            for (Map.Entry<String, JsonObject> e : items.entrySet()) {
                if (owner != null && owner.equals(owners.get(e.getKey())) && (key == null || Objects.equals(value, str(e.getValue(), key)))) {
                    list.add(e.getValue());
                }
            }
            return list;
        }

        void remove(String id) {
            items.remove(id);
            owners.remove(id);
        }

        void removeOwnedBy(String owner) {
            for (JsonObject item : list(owner)) {
                remove(str(item, "Id"));
            }
        }
    }

    /**
     * A request: method, path segments (after any prefix), query, body and the signed-in user.
     */
    private static final class Req {
        final String method;
        final HttpUrl url;
        final String body;
        final RecordedRequest recorded;
        List<String> seg;
        List<String> args = Collections.emptyList();
        String user;
        Token token;
        private HttpUrl form;

        Req(RecordedRequest recorded) {
            this.recorded = recorded;
            method = recorded.getMethod();
            url = recorded.getRequestUrl();
            body = recorded.getBody().readUtf8();
            seg = new ArrayList<>(url.pathSegments());
            seg.remove("");
        }

        boolean is(String m) {
            return method.equals(m);
        }

        /**
         * Matches method and path ("*" matches one segment, kept in args).
         */
        boolean is(String m, String pattern) {
            String[] parts = pattern.split("/");
            if (!method.equals(m) || parts.length != seg.size()) return false;
            List<String> matched = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    matched.add(seg.get(i));
                } else if (!parts[i].equals(seg.get(i))) {
                    return false;
                }
            }
            args = matched;
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        String path() {
            StringBuilder path = new StringBuilder();
            for (String s : seg) {
                path.append(path.length() == 0 ? "" : "/").append(s);
            }
            return path.toString();
        }

        String q(String name) {
            return url.queryParameter(name);
        }

        int intQ(String name, int fallback) {
            return q(name) == null ? fallback : Integer.parseInt(q(name).trim());
        }

        String header(String name) {
            return recorded.getHeader(name);
        }

        String form(String name) {
            if (form == null) {
                form = HttpUrl.get("http://localhost/?" + body);
            }
            return form.queryParameter(name);
        }

        JsonObject json() {
            return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    /**
     * A web socket of a user on "vehicles" or "mojios".
     */
    private final class Client extends WebSocketListener {
        final String userId;
        final String resource;
        volatile WebSocket socket;

        Client(String userId, String resource) {
            this.userId = userId;
            this.resource = resource;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            sockets.add(this);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            sockets.remove(this);
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(this);
        }
    }
}
