import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The carrier link (main menu item 8) follows the JAD property CarrierLink: two names open a text
 * page, any other value goes to platformRequest, and without the property nothing happens.
 */
public class CarrierLinkTest {

    static AppNFL2006 app;
    static String link;
    static String requested;
    static boolean served;

    /** Selects the main menu's item 8 and returns what is on top afterwards. */
    static Object select() throws Exception {
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 5000);
        GameMenu menu = (GameMenu) Phone.top();
        for (int i = 0; i < 9 && menu.current.targetId != 8; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(8, menu.current.targetId);
        Phone.press(Phone.SELECT);
        Thread.sleep(300);
        return Phone.shown();
    }

    static void textPage(int text) throws Exception {
        Phone.textPage(text, 271);
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 5000);
    }

    @Test
    public void eachPropertyValueLeadsWhereItShould() throws Exception {
        app = Phone.start();
        select();
        textPage(430); // the build's JAD says Generic

        // the phone answers other values of the property
        MicroEmulator phone = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getAppProperty") && "CarrierLink".equals(args[0])) {
                        return link;
                    }
                    if (method.getName().equals("platformRequest")) {
                        requested = (String) args[0];
                        return served;
                    }
                    try {
                        return method.invoke(phone, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));

        link = "T-Mobile";
        select();
        textPage(429);

        link = null;
        Object menu = select();
        assertSame(menu, Phone.top());
        assertEquals(811079, ((GameMenu) menu).levelId);
        assertNull(requested);

        // a request served now leaves the game on the menu; one served after exit ends the game
        link = "http://games.example/more";
        select();
        assertEquals(link, requested);
        assertEquals(811079, ((GameMenu) Phone.shown()).levelId);
        requested = null;
        served = true;
        select();
        assertEquals(link, requested);
        Phone.waitFor(() -> !app.mbRunning, 5000);
        assertFalse(app.mbRunning);
    }
}
