// Stand-in for the box office's gate handler: a small HTTP server on 127.0.0.1 that answers the
// Actions GateApi sends, from the accounts, events and tickets of a data file, with entered state
// kept in memory. Start: java stubs/GateServer.java PORT [DATA] (DATA defaults to
// stubs/gate-data.txt; PORT 0 takes a free one). It prints its handler URL.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

public class GateServer {
    static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+=-_)(*&^%$#@!`~[]<>.?{}|;: \u00a1\u00a2\u00a3\u00a4\u00a5\u00a6\u00a7\u00a8\u00a9\u00aa";

    static final List<String[]> records = new ArrayList<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Set<String> entered = new LinkedHashSet<>();
    static String handlerUrl;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/gate-data.txt"))) {
            if (!line.isBlank()) records.add(line.trim().split("\\|"));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/gate", GateServer::handle);
        server.start();
        handlerUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/gate";
        System.out.println(handlerUrl);
    }

    static synchronized void handle(HttpExchange exchange) {
        try (exchange) {
            Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            p.putAll(form(exchange.getRequestURI().getRawQuery()));
            byte[] reply = answer(p).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static String answer(Map<String, String> p) {
        String action = p.getOrDefault("Action", "");
        if (action.equals("GateLogin")) {
            for (String[] a : rows("account")) {
                if (a[1].equalsIgnoreCase(p.get("Domain")) && a[2].equalsIgnoreCase(p.get("Email")) && a[3].equals(p.get("Password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, a[4]);
                    return "{\"Success\":true,\"AuthToken\":" + q(token) + ",\"gateHandler\":" + q(handlerUrl) + ",\"gateCompanyId\":" + a[4] + "}";
                }
            }
            return fail("Wrong domain, email or password.");
        }
        String company = tokens.get(p.getOrDefault("AuthToken", ""));
        if (company == null) return fail("Your session has expired. Please log in again.");
        if (action.equals("GetEvents")) {
            List<String> events = new ArrayList<>();
            for (String[] e : rows("event")) if (e[2].equals(company)) events.add("{\"eventId\":" + e[1] + ",\"name\":" + q(e[3]) + "}");
            return "{\"Success\":true,\"Events\":[" + String.join(",", events) + "]}";
        }
        String eventId = p.getOrDefault("EventId", "");
        if (rows("event").stream().noneMatch(e -> e[1].equals(eventId) && e[2].equals(company))) return fail("Unknown event " + eventId + ".");
        List<String[]> tickets = new ArrayList<>();
        for (String[] t : rows("ticket")) if (t[1].equals(eventId)) tickets.add(t);
        String barcode = p.getOrDefault("Barcode", "");
        String[] ticket = tickets.stream().filter(t -> t[2].equals(barcode)).findFirst().orElse(null);
        switch (action) {
            case "enter":
            case "exit": {
                boolean in = entered.contains(eventId + "/" + barcode);
                String msg = ticket == null ? "Invalid ticket " + barcode + "."
                        : action.equals("enter") == in ? (in ? "Already entered: " : "Not entered yet: ") + barcode
                        : action.equals("enter") ? "Welcome!" : "Goodbye!";
                boolean valid = ticket != null && action.equals("enter") != in;
                if (valid && in) entered.remove(eventId + "/" + barcode);
                else if (valid) entered.add(eventId + "/" + barcode);
                return "{\"Success\":true,\"Valid\":" + valid + ",\"Msg\":" + q(msg) + (ticket == null ? "}"
                        : ",\"Buyer\":" + q(ticket[3]) + ",\"PurchaseConfNo\":" + q(ticket[4]) + ",\"PurchaseSellId\":" + ticket[5] + "}");
            }
            case "buyerinfo":
                if (ticket == null) return fail("Invalid ticket " + barcode + ".");
                return "{\"Success\":true,\"Msg\":" + q("Buyer: " + ticket[3] + ", purchase " + ticket[4] + " (sell " + ticket[5] + ")") + "}";
            case "download": {
                List<String> barcodes = new ArrayList<>(), entries = new ArrayList<>();
                long group = 0;
                for (int k = 0; k < tickets.size(); k++) {
                    barcodes.add(encode(Long.parseLong(tickets.get(k)[2])));
                    if (entered.contains(eventId + "/" + tickets.get(k)[2])) group |= 1L << (k % 50);
                    if (k % 50 == 49 || k == tickets.size() - 1) {
                        entries.add(encode(group));
                        group = 0;
                    }
                }
                CRC32 crc = new CRC32();
                crc.update(String.join(",", barcodes).getBytes(StandardCharsets.UTF_8));
                return "{\"Success\":true,\"EventBarcodes\":" + q(String.join(",", barcodes)) + ",\"EventEntries\":"
                        + q(String.join(",", entries)) + ",\"checkSum\":" + q(Long.toHexString(crc.getValue())) + "}";
            }
            case "stats":
                return "{\"Success\":true,\"Total\":" + tickets.size() + ",\"Entered\":"
                        + tickets.stream().filter(t -> entered.contains(eventId + "/" + t[2])).count() + "}";
            case "searchByNameAutoComplete": {
                Set<String> names = new LinkedHashSet<>();
                for (String[] t : tickets) if (t[3].toLowerCase().contains(p.getOrDefault("term", "").toLowerCase())) names.add(q(t[3]));
                return "[" + String.join(",", names) + "]";
            }
            case "search": {
                String value = p.getOrDefault("Value", "");
                List<String> found = new ArrayList<>();
                for (String[] t : tickets) {
                    if (p.getOrDefault("Type", "").equals("ConfNo") ? t[4].equalsIgnoreCase(value) : t[3].toLowerCase().contains(value.toLowerCase())) {
                        found.add("{\"Barcode\":" + q(t[2]) + ",\"Buyer\":" + q(t[3]) + ",\"Entered\":" + entered.contains(eventId + "/" + t[2]) + "}");
                    }
                }
                return "{\"Success\":true,\"Tickets\":[" + String.join(",", found) + "]}";
            }
            default:
                return fail("Unknown action " + action + ".");
        }
    }

    static List<String[]> rows(String kind) {
        List<String[]> result = new ArrayList<>();
        for (String[] r : records) if (r[0].equals(kind)) result.add(r);
        return result;
    }

    static Map<String, String> form(String text) {
        Map<String, String> result = new HashMap<>();
        if (text == null || text.isEmpty()) return result;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    /** Base-100 digits from CHARS, most significant first, as the app's GateData.decode reads them. */
    static String encode(long number) {
        String result = "";
        do {
            result = CHARS.charAt((int) (number % 100)) + result;
            number /= 100;
        } while (number > 0);
        return result;
    }

    static String fail(String msg) {
        return "{\"Success\":false,\"Msg\":" + q(msg) + "}";
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
