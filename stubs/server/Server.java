// Stand-in for the member server, which this project can't reach: one file on
// com.sun.net.httpserver that keeps the members of members.txt in memory and answers the app's
// commands (POST, form-encoded), and serves the files of files/ (rule texts, campaign feed).
// Start from the project root: java stubs/server/Server.java (port 18080).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Server
{
    static final Path DIR = Path.of("stubs/server");
    static final Path FILES = DIR.resolve("files").toAbsolutePath();
    // Fields of 14110 and the member keys they update
    static final String[] FIELDS = {"knj_sname", "SBSCRBR_KNJ_SNAME", "knj_name", "SBSCRBR_KNJ_NAME", "kana_sname", "SBSCRBR_KNA_SNAME",
        "kana_name", "SBSCRBR_KNA_NAME", "birthday", "BIRTHDAY", "tel_no", "MOBILE_TEL_NO_REF", "mail_add_mobile", "MAIL_ADD_MOBILE", "mail_permit", "MAIL_PERMIT_DIV"};
    // Balance and points waiting to be moved from a lost card
    static final String[] PENDING = {"dl_valid_value_val", "pt_rem_val_pckt1", "pt_rem_val_pckt2"};

    public static HttpServer http;
    /** Members by card number: upper-case keys are the member's info, lower-case ones the server's. */
    public static final Map<String, Map<String, String>> members = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    /** Starts the server with the members of members.txt, stopping the one running before. */
    public static void main(String[] args) throws IOException {
        if (http != null) http.stop(0);
        members.clear();
        sessions.clear();
        for (String line : Files.readAllLines(DIR.resolve("members.txt"))) {
            if (!line.isBlank()) {
                Map<String, String> member = form(line);
                members.put(member.get("card_no"), member);
            }
        }
        http = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        http.createContext("/", Server::handle);
        http.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if (exchange.getRequestMethod().equals("POST")) {
            body = encode(answer(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = FILES.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(FILES) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static synchronized Map<String, String> answer(Map<String, String> request) {
        String cmd = request.getOrDefault("cmd", "");
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("result", "0");
        // Reissue and password reset find the member by what was entered
        if (cmd.equals("15110") || cmd.equals("19120") || cmd.equals("19110")) {
            Map<String, String> member = cmd.equals("15110")
                ? find(request, "old_waon_no", "card_no", "kana_sname", "SBSCRBR_KNA_SNAME", "kana_name", "SBSCRBR_KNA_NAME", "birthday", "BIRTHDAY")
                : find(request, "birthday", "BIRTHDAY", "tel_no", "MOBILE_TEL_NO_REF");
            if (member == null) return fault(2, "ご入力の内容に一致する会員が見つかりません。");
            if (cmd.equals("15110")) member.put("reissue", "1");
            if (cmd.equals("19110")) member.put("pwd", request.get("new_pwd"));
            return reply;
        }
        String card = request.containsKey("card_no") ? request.get("card_no") : sessions.get(request.get("session"));
        Map<String, String> member = card == null ? null : members.get(card);
        if (member == null) {
            return request.containsKey("card_no") ? fault(4, "このｶｰﾄﾞは会員登録されていません。") : fault(1, "もう一度はじめからお試しください。");
        }
        switch (cmd) {
            case "10110":
                String session = UUID.randomUUID().toString();
                sessions.put(session, card);
                reply.put("session", session);
                break;
            case "13110":
                if (!member.get("pwd").equals(request.get("pre_pwd"))) return fault(2, "現在のﾊﾟｽﾜｰﾄﾞが正しくありません。");
                member.put("pwd", request.get("new_pwd"));
                break;
            case "14110":
                for (int i = 0; i < FIELDS.length; i += 2) {
                    member.put(FIELDS[i + 1], request.getOrDefault(FIELDS[i], ""));
                }
                break;
            case "16110":
            case "16120":
                if (!member.containsKey(PENDING[0])) return fault(2, "移行できる残高とﾎﾟｲﾝﾄはありません。");
                for (String key : PENDING) {
                    if (cmd.equals("16110")) reply.put(key, member.get(key));
                    else member.remove(key);
                }
                break;
            case "17110":
                String password = String.format("%09d", random.nextInt(1000000000));
                member.put("model_chng_pwd", password);
                reply.put("model_chng_pwd", password);
                break;
            case "20110":
            case "20150":
                members.remove(card);
                sessions.values().removeIf(card::equals);
                return reply;
            case "31110":
                reply.put("chng_bef_balance_limit", member.get("REM_VAL_LMT"));
                reply.put("chng_bef_charge_limit", member.get("charge_limit"));
                reply.put("chng_aft_balance_limit", member.get("next_balance_limit"));
                reply.put("chng_aft_charge_limit", member.get("next_charge_limit"));
                break;
            case "31120":
                member.put("REM_VAL_LMT", member.get("next_balance_limit"));
                member.put("charge_limit", member.get("next_charge_limit"));
                break;
            default:
                return fault(1, "この操作はできません。");
        }
        Map<String, String> info = new LinkedHashMap<>();
        member.forEach((key, value) -> {
            if (key.equals(key.toUpperCase())) info.put(key, value);
        });
        reply.put("user_inf", encode(info));
        return reply;
    }

    // The member whose values match the request's: pairs of request field and member key
    static Map<String, String> find(Map<String, String> request, String... pairs) {
        for (Map<String, String> member : members.values()) {
            boolean match = true;
            for (int i = 0; i < pairs.length; i += 2) {
                match &= member.getOrDefault(pairs[i + 1], "").equals(request.get(pairs[i]));
            }
            if (match) return member;
        }
        return null;
    }

    static Map<String, String> fault(int result, String message) {
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("result", String.valueOf(result));
        reply.put("message", message);
        return reply;
    }

    static Map<String, String> form(String text) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) pairs.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return pairs;
    }

    static String encode(Map<String, String> pairs) {
        StringBuilder text = new StringBuilder();
        pairs.forEach((key, value) -> text.append(text.length() > 0 ? "&" : "").append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)));
        return text.toString();
    }
}
