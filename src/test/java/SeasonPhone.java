import static org.junit.Assert.assertTrue;

/**
 * What the season tests share: picking menu items, waiting out simulations and playing a season
 * game to its end with its clock set near the end.
 */
final class SeasonPhone {

    static final int MAIN = 811079, TEAM_REEL = 1400837, HUB = 958537, SEASON_MENU = 1105995, DIALOG = 958536;

    /** The top screen: a dialog, or any other once no season simulation or stepped save runs. */
    static Object settled() throws Exception {
        Phone.waitFor(() -> Phone.top() instanceof ListScreen2 || Phone.top() != null && (Phone.app.season == null
                || Phone.app.season.currentGame == -1 && Phone.app.season.progress == 100), 30000);
        return Phone.top();
    }

    static LevelScene waitLevel(int levelId) throws Exception {
        Phone.waitFor(() -> Phone.isLevel(settled(), levelId), 30000);
        return (LevelScene) Phone.top();
    }

    static ListScreen2 waitDialog(int textId) throws Exception {
        Phone.waitFor(() -> settled() instanceof ListScreen2 && ((ListScreen2) Phone.top()).textId == textId, 30000);
        return (ListScreen2) Phone.top();
    }

    /** Moves the top menu's focus down to the item with this target and selects it. */
    static void pick(int target) throws Exception {
        LevelScene menu = (LevelScene) settled();
        for (int i = 0; i < 12 && (menu.current == null || menu.current.targetId != target); i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue("no item " + target, menu.current.targetId == target);
        Phone.press(Phone.SELECT);
    }

    static String text(WrappedText w) {
        return w.text == null ? "" : new String(w.text, 0, w.length);
    }

    static String text(byte[] b) {
        return new String(b, 0, AppNFL2006.stringLength(b));
    }

    /** The text item of this type on a screen. */
    static WrappedText item(Container screen, int type) {
        for (int i = 0; i < screen.children.size; i++) {
            GameObject o = (GameObject) screen.children.get(i);
            if (o.type == type && o instanceof WrappedText) {
                return (WrappedText) o;
            }
        }
        throw new AssertionError("no item " + type);
    }

    /** Day of the side-0 entry of a packed game (SeasonManager.findGame). */
    static int day(long game) {
        return (int) ((game >> 55) & 511);
    }

    /**
     * Steps the calendar cursor to a day: up or down a row until the day is in the cursor's row,
     * then left or right. Each key is chosen again from where the cursor is, as a slow release can
     * let a held key repeat.
     */
    static void moveCursor(LineupScreen calendar, int day) throws Exception {
        java.lang.reflect.Field cursor = LineupScreen.class.getDeclaredField("cursorPos");
        java.lang.reflect.Field window = LineupScreen.class.getDeclaredField("windowStart");
        cursor.setAccessible(true);
        window.setAccessible(true);
        long end = System.currentTimeMillis() + 30000;
        int at;
        while ((at = cursor.getInt(calendar)) != day) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("calendar cursor at " + at + ", not " + day);
            }
            int rowStart = at - (at - window.getInt(calendar)) % 7;
            Phone.press(day < rowStart ? Phone.UP : day >= rowStart + 7 ? Phone.DOWN : day > at ? Phone.RIGHT : Phone.LEFT);
        }
    }

    /** The game being started, once loaded (its last loading step waits for the select key). */
    static PlayScreen startedGame() throws Exception {
        AppNFL2006 app = Phone.app;
        Phone.waitFor(() -> app.activeScreen != null, 30000);
        Phone.waitFor(() -> {
            if (app.mActivatingSprite == null) {
                return true;
            }
            if (app.mActivatingSprite == app.activeScreen && app.mActivatingSpriteCount >= 99) {
                Phone.press(Phone.SELECT);
            }
            return false;
        }, 30000);
        return app.activeScreen;
    }

    /**
     * Plays the season game that has just been started: waits for it to load, runs its clock out
     * in the fourth period with the user's team 7 points up, presses fire until it ends and through
     * the score screens, then quits from the end menu.
     */
    static PlayScreen winSeasonGame(int userTeam) throws Exception {
        PlayScreen game = startedGame();
        game.period = 4;
        game.playClock = 0;
        (game.homeTeam.ownerIndex == userTeam ? game.homeTeam : game.awayTeam).score = 7;
        Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            return game.gameEnded;
        }, 60000);
        Phone.waitFor(() -> {
            Object top = Phone.top();
            if (top instanceof ListScreen2 && ((ListScreen2) top).textId == 105) {
                return true;
            }
            if (top instanceof TeamScoreBoard) {
                Phone.press(Phone.FIRE);
            }
            return false;
        }, 30000);
        pick(7);
        return game;
    }
}
