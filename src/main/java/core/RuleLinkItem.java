/*
 * A LinkItem at x 0 in font 0, with its arguments taken in the order y, id, title, screen.
 */
package core;

/**
 * A link row at y with the title of a rule; tapping it calls onButtonClick(id).
 */
public class RuleLinkItem extends LinkItem
{
    public RuleLinkItem(int y, int id, String title, BaseScreen screen) {
        super(screen, 0, y, title, id, 0);
    }
}
