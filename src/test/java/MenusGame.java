import javax.microedition.rms.RecordStore;

/**
 * Plays a single game through the program's own screens for the in-game menu tests: starts it
 * from a main-menu item, answers the coin toss and hand-over pop-ups, calls the highlighted play,
 * kicks and snaps, until a condition holds.
 */
final class MenusGame {

    static AppNFL2006 app;

    /** The phone at the main menu, with no saved single game left by an earlier run. */
    static AppNFL2006 start() throws Exception {
        app = Phone.start();
        try {
            RecordStore.deleteRecordStore("savegame.sav");
        } catch (Exception none) {
        }
        return app;
    }

    /** Main-menu item (1 or 3), first teams of the picker, past the loading screen. */
    static PlayScreen newGame(int item) throws Exception {
        for (int i = 1; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.top() instanceof ReelSelector, 5000);
        Phone.press(Phone.SELECT);
        return loaded();
    }

    /** Waits for the game's loading screen, then leaves it with the left soft key. */
    static PlayScreen loaded() throws Exception {
        Phone.waitFor(() -> app.activeScreen != null && app.mActivatingSprite == app.activeScreen
                && app.mActivatingSpriteCount >= 99, 30000);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> Phone.top() != null, 5000);
        return app.activeScreen;
    }

    static boolean topList(int id) {
        Object top = Phone.top();
        return top instanceof ListScreen2 && ((ListScreen2) top).textId == id;
    }

    static boolean calling() {
        return Phone.top() instanceof ItemSelector;
    }

    /** Plays on as the user would until the condition holds. */
    static void playUntil(Phone.Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                Object top = Phone.top();
                throw new AssertionError("timed out; state " + app.activeScreen.state + ", top " + top
                        + (top instanceof ListScreen2 ? " " + ((ListScreen2) top).textId : ""));
            }
            PlayScreen game = app.activeScreen;
            // A foul the other side commits on its own brings pop-up 24 (accept it); half time, 104.
            if (topList(397) || topList(326) || topList(24) || topList(104) || calling()) {
                Phone.press(Phone.SELECT);
            } else if (game.state == 131072 || game.state == 65536) {
                Phone.press(Phone.FIRE);
            }
            Thread.sleep(100);
        }
    }

    /** The option values of the list on top, in order. */
    static String options() {
        return options((ListScreen2) Phone.top());
    }

    static String options(ListScreen2 list) {
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < list.labelCount; i++) {
            values.append(i == 0 ? "" : ",").append(list.labels[i].targetId);
        }
        return values.toString();
    }

    /** Moves the cursor of the list on top to the option with this value and selects it. */
    static void choose(int value) throws Exception {
        ListScreen2 list = (ListScreen2) Phone.top();
        for (int i = 0; i < 2 * list.labelCount && list.current.targetId != value; i++) {
            Phone.press(Phone.DOWN);
        }
        if (list.current.targetId != value || Phone.top() != list) {
            throw new AssertionError("no option " + value + " in " + options(list) + ", top " + Phone.top());
        }
        Phone.press(Phone.SELECT);
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("savegame.sav", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }
}
