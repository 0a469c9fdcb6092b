import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet as MicroEmulator's headless host starts it, with the build's JAD properties,
 * and presses the phone's keys. One phone per test class (each class runs in its own JVM).
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

    static AppNFL2006 app;

    /** Starts the game and waits for the main menu. */
    static AppNFL2006 start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "AppNFL2006",
                "--propertiesjad", "target/AppNFL2006.jad"});
        waitFor(() -> AppNFL2006.instance != null, 10000);
        app = AppNFL2006.instance;
        waitFor(() -> isLevel(top(), 811079), 30000);
        return app;
    }

    /** The screen on top of the sprite stack, once it is loaded and has run an update. */
    static Object top() {
        if (app.mActivatingSprite != null || app.mActiveSprites.size == 0) {
            return null;
        }
        Object top = app.mActiveSprites.getLast();
        return top instanceof LevelScene && (((LevelScene) top).flags & 128) == 0 ? null : top;
    }

    /** The sprite on top once loaded (a text page never counts as updated for top()). */
    static Object shown() {
        return app.mActivatingSprite != null || app.mActiveSprites.size == 0 ? null : app.mActiveSprites.getLast();
    }

    static int textId(WrappedText w) throws Exception {
        Field f = WrappedText.class.getDeclaredField("cachedId");
        f.setAccessible(true);
        return f.getInt(w);
    }

    /** Waits for a text page showing this text under this title; returns how many titles it has. */
    static int textPage(int text, int title) throws Exception {
        waitFor(() -> shown() instanceof ScrollController, 5000);
        ScrollController page = (ScrollController) shown();
        Field track = ScrollController.class.getDeclaredField("track");
        track.setAccessible(true);
        assertEquals(text, textId((WrappedText) track.get(page)));
        int titles = 0;
        for (int i = 0; i < page.children.size; i++) {
            GameObject child = (GameObject) page.children.elements[i];
            if (child.type == 1000) {
                assertEquals(title, textId((WrappedText) child));
                titles++;
            }
        }
        return titles;
    }

    static boolean isLevel(Object screen, int levelId) {
        return screen instanceof LevelScene && ((LevelScene) screen).levelId == levelId;
    }

    static void press(int key) throws InterruptedException {
        // A key that comes while a screen is being pushed or removed reaches no screen
        // (AppNFL2006.updateKeys), so a press waits, as a player would, for that to settle.
        long end = System.currentTimeMillis() + 2000;
        while (app.mActivatingSprite == null && (!app.mPendingSprites.isEmpty() || !app.mRemovedSprites.isEmpty())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        app.mCanvas.keyPressed(key);
        Thread.sleep(120);
        app.mCanvas.keyReleased(key);
        Thread.sleep(120);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; top screen: " + (app == null ? null : top()));
            }
            Thread.sleep(50);
        }
    }
}
