/*
 * Holds one feed item's text fields. Each starts empty so the feed parser can append text pieces
 * to it.
 */
package core;

/**
 * One item of the campaign feed.
 */
public final class Campaign
{
    public String title = "";
    public String date = "";
    public String body = "";
    public String url = "";
}
