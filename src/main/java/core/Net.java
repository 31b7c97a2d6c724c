/*
 * Sends member commands as form-encoded POSTs, reads form-encoded replies, and loads campaign RSS
 * feeds. send builds the body from the request fields in insertion order plus the session, posts
 * it, keeps the parsed reply in response and shows a dialog on any failure. The session is taken
 * from any reply that carries one and dropped on result 4. status, errorMessage, feedVersion and
 * parseError are static outcome fields that callers read after a call.
 */
package core;

import android.util.Xml;


import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import waon.app.App;

/**
 * Calls to the member server and the campaign feed.
 */
public final class Net
{
    /** The fields of the last reply. */
    public static Hashtable<String, String> response = new Hashtable<>();
    /** 0, or the HttpClient status of the last failed transfer. */
    public static int status;
    /**
     * Set by resolveError for the last failed transfer.
     */
    public static String errorMessage;
    /**
     * Sent with every command while it is set.
     */
    public static String session;
    /** "2.0" or "1.0", the RSS version of the last feed. */
    public static String feedVersion;
    /** 0 when the last feed was read, 1 when it was no RSS feed. */
    public static int parseError;

    /** Reads the card and sends command code with its number. */
    public static int sendWithCard(String code, Request request) {
        // A failed read has already shown its message, because showError is true.
        if (Card.read(true) != 0) {
            return -1;
        }
        // Replaces any card_no the caller put, keeping its place in the field order.
        request.put("card_no", Card.number);
        return send(code, request);
    }

    /**
     * Sends command code: 0 on success; the negated result the server answers, after its message
     * (-4: the card is not registered); -1 when the transfer fails.
     */
    public static int send(String code, Request request) {
        // cmd always comes first. Field values are URL-encoded as UTF-8, and keys are added as
        // they are.
        StringBuilder form = new StringBuilder("cmd=").append(code);
        for (Map.Entry<String, String> field : request.fields.entrySet()) {
            form.append('&').append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        if (session != null) {
            form.append("&session=").append(URLEncoder.encode(session, StandardCharsets.UTF_8));
        }
        HttpClient client = new HttpClient();
        // The URL comes from config according to request.secure. status stays readable by callers.
        status = client.post(Config.getString(App.instance, request.secure ? "SSL_SERVER_URL" : "SERVER_URL"), form.toString().getBytes(StandardCharsets.UTF_8));
        if (status != 0) {
            // A failed transfer returns -1 whatever its status, which appears only in the message.
            resolveError(status);
            new Dialog(10, errorMessage).show();
            return -1;
        }
        // The reply body is UTF-8 text of key=value pairs split on '&'.
        response = parseForm(decodeText(client.body));
        if (response.containsKey("session")) {
            session = response.get("session");
        }
        // A reply without a result counts as result 1. A non-numeric result throws
        // NumberFormatException.
        int result = Integer.parseInt(response.getOrDefault("result", "1"));
        if (result == 0) {
            if (request.callback != null) {
                // Runs only on result 0, before 0 is returned.
                request.callback.storeModelChangePassword();
            }
            return 0;
        }
        if (result == 4) {
            // Result 4 clears the session, so the next send goes without one.
            session = null;
        }
        new Dialog(10, response.getOrDefault("message", "")).show();
        // Negation keeps server failures apart from 0: result 4 returns -4. Result 1 returns -1,
        // the same value as a failed transfer.
        return -result;
    }

    /** Sets errorMessage for a failed transfer with status. */
    public static void resolveError(int status) {
        // For example, status 500 gives the MSG_KMMZ04 text followed by "(500)", and a failed
        // connection gives "(-1)".
        errorMessage = Config.getMessage("MSG_KMMZ04") + "(" + status + ")";
    }

    public static String decodeText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The pairs of form-encoded text. */
    static Hashtable<String, String> parseForm(String text) {
        Hashtable<String, String> pairs = new Hashtable<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            // eq > 0 drops pairs without '=' and pairs with an empty key. A later duplicate key
            // replaces the earlier value.
            if (eq > 0) {
                pairs.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return pairs;
    }

    /** Loads at most limit campaigns of the RSS 2.0 or 1.0 feed at url. */
    public static ArrayList<Campaign> loadCampaigns(int limit, String url) {
        // The list is returned on every path; it is empty after a failed GET.
        ArrayList<Campaign> campaigns = new ArrayList<>();
        feedVersion = null;
        parseError = 0;
        HttpClient client = new HttpClient();
        status = client.get(url);
        if (status != 0) {
            // This return comes before the check below, so after a failed GET parseError stays 0
            // and only status tells the failure.
            return campaigns;
        }
        try {
            // The parser processes namespaces: rdf:RDF and dc:date come by their local names.
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(new ByteArrayInputStream(client.body), null);
            Campaign item = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    // Depth 1 is the root element. Only rss with version 2.0 or RDF is accepted,
                    // and any other root ends the loop with feedVersion null.
                    if (parser.getDepth() == 1) {
                        if (tag.equals("rss") && "2.0".equals(parser.getAttributeValue(null, "version"))) {
                            feedVersion = "2.0";
                        } else if (tag.equals("RDF")) {
                            feedVersion = "1.0";
                        } else {
                            break;
                        }
                    } else if (tag.equals("item") && campaigns.size() < limit) {
                        item = new Campaign();
                        campaigns.add(item);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("item")) {
                        // Clearing item and tag at end tags keeps text between elements from being
                        // appended.
                        item = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && item != null && tag != null) {
                    // One element's text can arrive in several events, hence the appending.
                    String text = parser.getText();
                    switch (tag) {
                        case "title": item.title += text; break;
                        case "link": item.url += text; break;
                        case "description": item.body += text; break;
                        // The RSS 2.0 pubDate and the RSS 1.0 dc:date both fill date.
                        case "pubDate":
                        case "date": item.date += text; break;
                        default: break;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse failure marks the feed unread, but the items gathered so far are still
            // returned.
            feedVersion = null;
        }
        if (feedVersion == null) {
            parseError = 1;
        }
        return campaigns;
    }
}
