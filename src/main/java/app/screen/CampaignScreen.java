/*
 * Holds one shared campaign list in a single static instance. setCampaigns replaces the list
 * reference.
 */
package app.screen;

import java.util.ArrayList;

/**
 * Keeps the campaigns that KMGX00 showed last.
 */
public final class CampaignScreen
{
    public static final CampaignScreen instance = new CampaignScreen();

    public ArrayList<?> campaigns = new ArrayList<>();

    public void setCampaigns(ArrayList<?> list) {
        campaigns = list;
    }
}
