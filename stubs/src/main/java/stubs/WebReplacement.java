// Web replacement: the web services that OMC calls and that can't be had here, in one program, its state in memory:
// the ban service (https://api.banservice.example/omc/), the other ban systems (http://api.fishbans.com/bans/<name>,
// from fishbans.json) and names to UUIDs (https://api.mojang.com/users/profiles/minecraft/<name>).
// Port 80 and 443 (the ban service on 443 alone); the https key is the keystore that javax.net.ssl.keyStore names.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLContext;

public class WebReplacement {

    // A dispute of a ban, and the case that judges it
    static class Case {
        final int id;
        final String uuid, server, dispute; // the banned player, the banning server's key
        String proof = "", url = "", verdict = "Pending";
        final Map<String, Integer> judges = new LinkedHashMap<>(); // judge -> verdict, null until judged

        Case(int id, String uuid, String server, String dispute) {
            this.id = id;
            this.uuid = uuid;
            this.server = server;
            this.dispute = dispute;
        }

        boolean open() {
            return !proof.isEmpty() && judges.size() < 3;
        }
    }

    private final Map<String, String> servers = new HashMap<>(); // key -> ip:port
    private final Set<String> flagged = new HashSet<>();
    private final Map<String, Map<String, String>> bans = new HashMap<>(); // uuid -> server key -> reason
    private final List<Case> cases = new ArrayList<>();
    private final Map<String, String> messages = new HashMap<>(); // uuid -> staff message
    private final JsonObject fishbans;
    private final List<HttpServer> listeners;

    // Serves on ports 80 and 443; messages, when not null, names the staff-message file
    public WebReplacement(String messages) throws Exception {
        if (messages != null)
            for (String line : Files.readAllLines(Path.of(messages)))
                if (line.contains(" "))
                    this.messages.put(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
        fishbans = JsonParser.parseReader(new InputStreamReader(getClass().getResourceAsStream("/fishbans.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        listeners = List.of(HttpServer.create(new InetSocketAddress(80), 0), https);
        https.createContext("/omc/", exchange -> reply(exchange, 200, banService(exchange)));
        for (HttpServer server : listeners) {
            server.createContext("/bans/", exchange -> {
                String name = name(exchange, "/bans/");
                reply(exchange, 200, "{\"bans\":{\"service\":" + (fishbans.has(name) ? fishbans.get(name) : "{}") + "}}");
            });
            server.createContext("/users/profiles/minecraft/", exchange -> {
                String name = name(exchange, "/users/profiles/minecraft/");
                // Any name of 3 to 16 letters, digits or underscores gets a UUID here, whether or
                // not an account by that name exists, and that UUID is the offline-mode one, a
                // version 3 hash of "OfflinePlayer:" plus the name exactly as sent. The Mojang API
                // instead gives the registered account's own UUID, and only for names that belong
                // to an account. The name is also echoed back as sent, where Mojang gives the
                // account's stored spelling. Only names that fail the pattern get 204 here.
                if (name.matches("\\w{3,16}"))
                    reply(exchange, 200, "{\"id\":\"" + UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                            .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "") + "\",\"name\":\"" + name + "\"}");
                else
                    reply(exchange, 204, "");
            });
            server.start();
        }
    }

    public void stop() {
        for (HttpServer server : listeners)
            server.stop(0);
    }

    private static String name(HttpExchange exchange, String context) {
        return exchange.getRequestURI().getPath().substring(context.length());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // The posted form: split on & and on the first =, and URL-decode the values
    private synchronized String banService(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            if (pair.contains("="))
                form.put(pair.substring(0, pair.indexOf('=')),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        String path = name(exchange, "/omc/");
        String address = exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + form.get("port");
        String sid = form.get("sid");
        if (path.equals("gen.php"))
            for (Map.Entry<String, String> server : servers.entrySet())
                if (server.getValue().equals(address))
                    sid = server.getKey();
        if (flagged.contains(sid))
            return "801";
        if (path.equals("gen.php")) {
            if (sid == null) {
                sid = UUID.randomUUID().toString().replace("-", "");
                servers.put(sid, address);
            }
            return sid;
        }
        if (!servers.containsKey(sid))
            return "500";
        String uuid = form.get("uuid");
        Map<String, String> banned = bans.computeIfAbsent(String.valueOf(uuid), u -> new LinkedHashMap<>());
        boolean valid = uuid != null && uuid.matches("[0-9a-f]{32}");
        Case found = null;
        switch (path) {
        case "ban.php":
            return !valid ? "100" : banned.putIfAbsent(sid, form.get("reason")) == null ? "0" : "600";
        case "cban.php":
            if (banned.containsKey(sid))
                return "-bannedonserver:" + banned.get(sid);
            String record = banned.size() + ":";
            for (Map.Entry<String, String> ban : banned.entrySet())
                record += ban.getValue() + ":" + servers.get(ban.getKey()).split(":")[0] + ":";
            return record;
        case "rban.php":
            return !valid ? "100" : banned.remove(sid) != null ? "0" : "601";
        case "cticket.php":
            for (String server : banned.keySet())
                if (servers.get(server).equals(form.get("oserver"))) {
                    for (Case c : cases)
                        if (c.uuid.equals(uuid) && c.server.equals(server))
                            return "602";
                    cases.add(new Case(cases.size() + 1, uuid, server, form.get("reason")));
                    return "0";
                }
            return "601";
        case "ticket.php":
            String server = "NA".equals(form.get("out")) ? sid : form.get("out");
            List<String> disputes = new ArrayList<>();
            for (Case c : cases)
                if (c.server.equals(server) && c.verdict.equals("Pending"))
                    disputes.add(c.uuid + ":" + c.dispute);
            return disputes.size() + ":" + String.join(":", disputes);
        case "proof.php":
            for (Case c : cases)
                if (c.uuid.equals(uuid) && c.verdict.equals("Pending") && (found == null || c.server.equals(sid)))
                    found = c;
            if (found == null)
                return "406";
            if (!found.server.equals(sid))
                return "501";
            if (!found.proof.isEmpty())
                return "600";
            found.proof = form.get("reason");
            found.url = form.get("url");
            return "0";
        case "ccase.php":
            for (Case c : cases)
                if (c.open())
                    return "0";
            return "405";
        case "case.php":
            for (Case c : cases)
                if (c.judges.containsKey(uuid) && c.judges.get(uuid) == null)
                    return "5";
            for (Case c : cases)
                if (c.open() && !c.uuid.equals(uuid) && !c.judges.containsKey(uuid)) {
                    c.judges.put(uuid, null);
                    return servers.get(c.server) + "-:-" + c.uuid + "-:-" + c.id + "-:-" + c.proof + "-:-" + c.url
                            + "-:-" + c.dispute;
                }
            return "0:";
        case "verdict.php":
            for (Case c : cases)
                if (String.valueOf(c.id).equals(form.get("caseid")) && c.judges.containsKey(uuid))
                    found = c;
            if (found == null)
                return "405";
            if (found.judges.get(uuid) != null)
                return "600";
            found.judges.put(uuid, Integer.valueOf(form.get("verdict")));
            if (found.judges.size() == 3 && !found.judges.containsValue(null)) {
                int guilty = 0;
                for (int verdict : found.judges.values())
                    guilty += verdict;
                found.verdict = guilty >= 2 ? "Guilty" : "NotGuilty";
                if (guilty < 2)
                    bans.get(found.uuid).remove(found.server);
            }
            return "0";
        case "fcase.php":
            for (Case c : cases)
                if (String.valueOf(c.id).equals(form.get("caseid")))
                    return (3 - c.judges.size()) + "-:-" + !c.verdict.equals("Pending") + "-:-" + c.proof + "-:-"
                            + c.url + "-:-" + c.verdict + "-:-" + c.dispute;
            return "0:";
        case "cscase.php":
            List<String> ids = new ArrayList<>();
            for (Case c : cases)
                if (c.uuid.equals(uuid))
                    ids.add(String.valueOf(c.id));
            return ids.isEmpty() ? "0:" : String.join(":", ids);
        case "cmessage.php":
            return messages.containsKey(uuid) ? ":" + messages.get(uuid) : "0:";
        case "flag.php":
            flagged.add(sid);
            return "0";
        default:
            return "404";
        }
    }

    public static void main(String[] args) throws Exception {
        new WebReplacement(args.length > 0 ? args[0] : null);
    }
}
