/*
 * Drives the help-and-info menus through the phone harness. select walks a GameMenu's cursor down
 * to the item with a given target id, opens it and waits for the next menu level. page opens a
 * text page, checks it with Phone.textPage and backs out. hold keeps a raw key down on the shared
 * app's canvas until a scroll controller's private position reaches a value. The one test goes
 * help, topics, each topic's page, the scrolling page, then back out to the main menu's level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Help and info (main menu item 6): every item of the help menu and of its topics opens its page,
 * a scrolling text page scrolls, and back returns step by step.
 */
public class HelpTest {

    static AppNFL2006 app;

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones,
     * so the name must belong to that exact class.
     */
    static int get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static GameMenu select(GameMenu menu, int target, int level) throws Exception {
        // At most nine presses; if the target is never reached, SELECT opens whatever item is
        // current and the level wait below times out.
        for (int i = 0; i < 9 && menu.current.targetId != target; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), level), 5000);
        return (GameMenu) Phone.top();
    }

    /** Opens a text page from menu and checks its body and title, then goes back. */
    static void page(GameMenu menu, int target, int text, int title) throws Exception {
        for (int i = 0; i < 9 && menu.current.targetId != target; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // textPage is expected to return 1 when the page shown has this body text id and this
        // title id.
        assertEquals(1, Phone.textPage(text, title));
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() == menu, 5000);
    }

    static void hold(int key, ScrollController page, int until) throws Exception {
        // The key is pressed once and held; the wait needs position to equal until exactly, so a
        // scroll that stops anywhere else fails after ten seconds.
        app.mCanvas.keyPressed(key);
        Phone.waitFor(() -> get(page, "position") == until, 10000);
        app.mCanvas.keyReleased(key);
    }

    @Test
    public void everyHelpItemOpensItsPage() throws Exception {
        app = Phone.start();
        // Main-menu item 6 opens help at level 442446, and help's item 1 opens the topics menu at
        // level 663631.
        GameMenu help = select((GameMenu) Phone.top(), 6, 442446);
        GameMenu topics = select(help, 1, 663631);

        // The topics menu opens on its first item, which shows a LevelScene rather than a text
        // page.
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 294993), 5000);
        assertSame(LevelScene.class, Phone.top().getClass());
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() == topics, 5000);

        page(topics, 2, 319, 312);
        page(topics, 3, 325, 313);
        page(topics, 4, 340, 168);
        page(topics, 5, 341, 315);
        page(topics, 7, 343, 317);

        // the offence page is longer than its box: down scrolls to the end, up back to the top
        for (int i = 0; i < 9 && topics.current.targetId != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.shown() instanceof ScrollController, 5000);
        ScrollController page = (ScrollController) Phone.shown();
        // A positive range means the text is taller than its box; scrolling down takes position
        // from 0 to -range.
        int range = get(page, "range");
        assertTrue(range > 0);
        Field down = ScrollController.class.getDeclaredField("topItem");
        Field up = ScrollController.class.getDeclaredField("bottomItem");
        down.setAccessible(true);
        up.setAccessible(true);
        // Bit 2 of the two arrow items flips between the ends: at the top bottomItem's is clear
        // and topItem's set, at the end the other way round.
        assertEquals(0, ((GameObject) up.get(page)).flags & 2);
        hold(Phone.DOWN, page, -range);
        assertEquals(0, ((GameObject) down.get(page)).flags & 2);
        assertEquals(2, ((GameObject) up.get(page)).flags & 2);
        hold(Phone.UP, page, 0);
        assertEquals(2, ((GameObject) down.get(page)).flags & 2);
        assertEquals(0, ((GameObject) up.get(page)).flags & 2);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.top() == topics, 5000);

        // Topics item 8 returns to the help level, and help item 4 returns to the main menu's
        // level 811079.
        select(topics, 8, 442446);
        page(help, 2, 344, 294);
        page(help, 3, 345, 295);
        select(help, 4, 811079);
    }
}
