/*
 * Tests the campaign list KMGX00, which is built from the feed served at /campaign.xml. It covers
 * the shown items, opening their links, an RSS 1.0 feed, and feed or network faults that return to
 * the menu with an empty list.
 */
package app.screen;

import static core.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import core.Net;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest
{
    // Serves feed at the campaign URL instead of the stub's file
    static void serve(String feed) {
        byte[] body = feed.getBytes(StandardCharsets.UTF_8);
        // HttpServer.createContext throws when the path already has a context. Each test therefore
        // serves at most once per path, or calls removeContext first.
        Server.http.createContext("/campaign.xml", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    static void assertFaultGoesBack(String message) {
        click(7);
        assertEquals(message, message());
        assertEquals("KMGZ05", screen());
        // After a failed load, the shared CampaignScreen.instance must hold no campaigns.
        assertTrue(CampaignScreen.instance.campaigns.isEmpty());
    }

    @Test
    public void campaignsShowAndOpen() throws Exception {
        start();
        click(7);
        assertEquals("KMGX00", screen());
        assertTrue(shown().contains("2026年12月1日\n" + text("KDFBZA") + "\nポイント2倍デー\n" + text("KDFBZA") + "\n毎月20日はポイントが2倍になります。\n" + text("KDFCX7")));
        assertEquals(3, CampaignScreen.instance.campaigns.size());
        click(2);
        // Click 2 opens a feed link in a view intent, while click 3 opens about:blank.
        assertEquals("http://localhost:18080/campaign/2", opened());
        click(3);
        assertEquals("about:blank", opened());
        // The first argument caps the count: the feed holds three items, and asking for 2 returns
        // 2.
        assertEquals(2, Net.loadCampaigns(2, text("CAMPAIGN_INFO_URL")).size());
    }

    @Test
    public void rss10FeedShowsTheSameWay() throws Exception {
        start();
        serve("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns=\"http://purl.org/rss/1.0/\">"
            + "<item><title>冬のキャンペーン</title><link>http://localhost:18080/winter</link><description>冬の特典</description>"
            + "<dc:date>2026-12-01T10:00:00+09:00</dc:date></item></rdf:RDF>");
        click(7);
        assertTrue(shown().contains("2026年12月1日\n" + text("KDFBZA") + "\n冬のキャンペーン\n"));
        click(1);
        assertEquals("http://localhost:18080/winter", opened());
    }

    @Test
    public void feedFaultsGoBackWithNoCampaigns() throws Exception {
        start();
        serve("<html><body>no feed</body></html>");
        // Three faults here are feeds that give no campaigns: an HTML page, a pubDate that is not
        // a date, and a document cut off inside an item. Each gives MSG_KMMZ70.
        assertFaultGoesBack(text("MSG_KMMZ70"));
        Server.http.removeContext("/campaign.xml");
        serve("<rss version=\"2.0\"><channel><item><title>t</title><pubDate>yesterday</pubDate></item></channel></rss>");
        assertFaultGoesBack(text("MSG_KMMZ70"));
        Server.http.removeContext("/campaign.xml");
        serve("<rss version=\"2.0\"><channel><item><title>t</title>");
        assertFaultGoesBack(text("MSG_KMMZ70"));
        // With the server stopped the request itself fails, and the message is MSG_KMMZ04 with -1
        // appended.
        Server.http.stop(0);
        assertFaultGoesBack(text("MSG_KMMZ04") + "(-1)");
    }
}
