// Stand-in for the library's RFID checkout service and the student profile service, which can't be reached here:
// one small HTTP server on a free loopback port, state in memory, each answer computed from the request.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class LibraryServer {
    public static final String CHECKOUT = "/api/external/rfidcheckout";
    public static final String PROFILES = "/api/libraryCheckOutAddInfo";

    private final HttpServer server;
    private final Map<String, String> loans = new HashMap<>();  // item -> student
    private final Map<String, Integer> renewals = new HashMap<>();
    public final List<String> exchanges = new CopyOnWriteArrayList<>();  // "path request -> answer"
    public final List<JsonObject> records = new CopyOnWriteArrayList<>();  // what the profile service recorded

    public LibraryServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(CHECKOUT, exchange -> answer(exchange, this::checkout));
        server.createContext(PROFILES, exchange -> answer(exchange, this::record));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** The profile service's exchanges so far. */
    public long profileExchanges() {
        return exchanges.stream().filter(line -> line.startsWith(PROFILES)).count();
    }

    private synchronized JsonObject checkout(JsonObject request) {
        // UserIdentifier: the student ID followed by the Base64 of the tag's 32 bytes (44 characters).
        String user = request.get("UserIdentifier").getAsString().trim();
        int split = Math.max(0, user.length() - 44);
        String student = user.substring(0, split);
        String item = new String(Base64.getDecoder().decode(user.substring(split)), StandardCharsets.US_ASCII);
        item = item.contains("\0") ? item.substring(0, item.indexOf('\0')) : item;
        JsonObject answer = new JsonObject();
        answer.addProperty("ItemIdentifier", item);
        String failure = null;
        if (item.isEmpty()) {
            failure = "ITEM_NOT_FOUND";
        } else if (!loans.containsKey(item)) {
            loans.put(item, student);
            renewals.put(item, 0);
        } else if (loans.get(item).equals(student) && renewals.get(item) == 0) {
            renewals.put(item, 1);
        } else {
            failure = loans.get(item).equals(student) ? "NO_MORE_RENEWALS" : "ITEM_ON_LOAN";
        }
        answer.addProperty("Success", failure == null);
        if (failure != null) {
            JsonObject message = new JsonObject();
            message.addProperty("Message", failure);
            JsonArray messages = new JsonArray();
            messages.add(message);
            answer.add("Messages", messages);
        }
        return answer;
    }

    private JsonObject record(JsonObject request) {
        boolean known = request.has("studentID") && !"null".equals(request.get("studentID").getAsString());
        if (known) {
            records.add(request);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", known);
        return answer;
    }

    private void answer(HttpExchange exchange, Function<JsonObject, JsonObject> handler) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = handler.apply(JsonParser.parseString(request).getAsJsonObject()).toString();
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        String line = exchange.getHttpContext().getPath() + " " + request + " -> " + answer;
        System.out.println(line);
        exchanges.add(line);
    }
}
