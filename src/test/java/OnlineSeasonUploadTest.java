import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A finished season offers its upload (dialog 410); with saved credentials but no log-in since
 * the start, the game logs in by itself and then sends the season to the stand-in game server.
 */
public class OnlineSeasonUploadTest {

    @Test
    public void aFinishedSeasonIsSentAfterAnAutomaticLogIn() throws Exception {
        OnlineAccountTest.startServer();
        AppNFL2006 app = Phone.start();
        // Credentials saved in an earlier session: user name, nickname, password.
        System.arraycopy("dana".getBytes(), 0, app.userName, 0, 4);
        System.arraycopy("dan".getBytes(), 0, app.nickname, 0, 3);
        System.arraycopy("pwd".getBytes(), 0, app.password, 0, 3);

        RosterUpdateTest.choose(2);
        Phone.waitFor(() -> Phone.top() instanceof ReelSelector, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 958537) && app.season != null, 60000);
        // The regular season is over, none of the user's games simulated: the season offers its
        // upload each time it is loaded until the upload succeeds.
        app.season.inProgress = false;
        app.season.saveHeader();
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> Phone.isLevel(Phone.top(), 811079), 10000);
        RosterUpdateTest.choose(2);
        Phone.waitFor(() -> OnlineAccountTest.dialog(337), 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> OnlineAccountTest.dialog(410), 60000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> app.season.inProgress, 15000);

        String[] login = OnlineAccountTest.post("rgn,Pocket Football,1234567890,dana,pwd,false,null").split(",");
        String table = OnlineAccountTest.post("uln,true,Pocket Football," + (Integer.parseInt(login[3]) ^ Integer.parseInt(login[4]))
                + "," + login[2] + ",#0,0,20,2,-1,dan,false,h");
        assertTrue(table, table.startsWith("0,") && table.contains(",dan#"));
    }
}
