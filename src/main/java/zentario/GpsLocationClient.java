/*
 * Talks to a game server over HTTP to log in and exchange scores, and keeps up to three saved
 * logins in one record of a device record store. logIn and exchangeScores each build a
 * comma-separated request body, set pending and requestTime, and start a thread running run. They
 * then poll in waitForResponse until the worker stores the split reply or 60 seconds pass. The
 * fields requestBody, results, pending and requestTime carry one request at a time between the
 * caller and the worker. When the first reply element is "0", the server's session values are
 * stored through saveLogin, and exchangeScores needs loadSavedLogin to find a saved entry first.
 */
package zentario;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GpsLocationClient implements Runnable
{	
  /**
   * Comes from the Game_Key application property, with a fixed default when that property is
   * missing or blank.
   */
  private String gameKey                = null;
  private Vector results                = null;
  /**
   * Chosen once in the constructor from the GPS-T-FLAG property and read by sendRequest for every
   * request.
   */
  private String serverUrl              = null;
  /**
   * Set by logIn or exchangeScores before the worker starts, because sendRequest posts whatever it
   * holds.
   */
  private String requestBody            = null;
  /**
   * True while a worker runs. The worker clears it only for the current request, and
   * waitForResponse clears it on a timeout.
   */
  private boolean pending               = false;
  /**
   * Marks the current request, so a worker can tell whether its captured copy is still the latest
   * one.
   */
  private long requestTime              = 0L;
  /**
   * Held by run for the whole network exchange, so workers run one at a time. The calling thread
   * never takes it.
   */
  Object lock = new Object();
  
  public GpsLocationClient(MIDlet mid) throws Exception
  {
    gameKey = mid.getAppProperty("Game_Key");
    if (gameKey == null || gameKey.trim().equals(""))
      gameKey = "1234567890";
    
    String ps = mid.getAppProperty("GPS-P-FLAG");
    // A flag counts as FALSE when it is missing, blank, or contains the letter F in any case. For
    // example, "off" becomes "OFF", which contains F, so it maps to FALSE.
    if (ps == null || ps.toUpperCase().equals("FALSE") || ps.toUpperCase().indexOf("F") >= 0 || ps.trim().equals(""))
      ps = new String("FALSE");

    ps.trim().equals("FALSE");

    ps = mid.getAppProperty("GPS-T-FLAG");
    if (ps == null || ps.toUpperCase().equals("FALSE") || ps.toUpperCase().indexOf("F") >= 0 || ps.trim().equals(""))
      ps = new String("FALSE");

    // Any value that survived the check above, such as "TRUE" or "1", selects the test server.
    boolean test = ps.equals("FALSE") ? false : true;

    if (test)
      serverUrl = "http://gps.test-server.example:8080/zentario/router";
    else
      serverUrl = "http://www.gps-server.example:8080/zentario/router";
  }

  public final Vector logIn(String gameName,
                            String loginId,
                            String password,
                            boolean register,
                            String accessCode) throws Exception
  {
    //
    // Validate
    //
    if (gameName == null || loginId == null)
      throw new Exception("Null Pointer");
    
    // Empty value is sent as "null"
    if (accessCode == null || accessCode.trim().equals("")) accessCode = "null";
    
    //
    // Create request
    //
    this.requestBody =
      "rgn" + "," + gameName + "," + gameKey + "," + loginId + "," + password + "," + register + "," + accessCode;
    
    //
    // Go
    //
    pending = true;
    // Set before the thread starts, so the worker captures this request's time when run begins.
    requestTime = System.currentTimeMillis();
    (new Thread(this)).start();
    // Throws on a timeout or an empty reply, so res has at least one element from here on.
    Vector res = this.waitForResponse();

    //
    // Save Info
    //
    if (res.elementAt(0).toString().equals("0"))
    {
      String key = null;
      try {
        // The key element may be absent, and then "0" is stored instead.
        key = res.elementAt(5).toString();
      } catch (Exception e) { key = "0"; }

      saveLogin(loginId,res.elementAt(2).toString(),key,
        res.elementAt(4).toString(),res.elementAt(3).toString(),gameName);

      try {
        // Elements are removed from the highest index down so the lower indices do not shift. The
        // caller gets elements 0, 1 and anything after 5.
        res.removeElementAt(5);
      } catch (Exception e) {}

      res.removeElementAt(4);
      res.removeElementAt(3);
      res.removeElementAt(2);
    }
    
    //
    // Clear
    //
    this.results = null;
    this.requestBody = null;
    return res;
  }

 
  public final Vector exchangeScores(boolean read,
                               String gameName,
                               String loginId,
                               String nick,
                               String stats,
                               int    offset,
                               int    count,
                               boolean x,
                               int    category,
                               String ns,
                               int    dt) throws Exception
  {
    String[] login = null;
    
    // A saved entry must exist for this loginId and gameName. They match case-insensitively
    // because both are lowercased when loaded, and loading also moves the entry to the front.
    if ((login = loadSavedLogin(loginId,gameName)) == null)
      throw new Exception("Please Register/Login");

    // A blank nick falls back to the first three characters of loginId, so "alexander" gives "ale"
    // and "jo" stays "jo".
    if (nick == null || nick.trim().equals(""))
    {
      if (loginId.length() < 3)
        nick = loginId;
      else
        nick = loginId.substring(0,3);
    }

    // Stored port XOR stored tag gives the session value, for example 12 ^ 5 = 9. A non-numeric
    // stored value throws NumberFormatException to the caller.
    int session = Integer.parseInt(login[2]);
    int tag = Integer.parseInt(login[3]);
    session = session ^ tag;

    //
    // Create request
    //
    this.requestBody = "uln" + "," +
      read + "," + gameName + "," + session + "," + login[1] + "," + stats + "," +
      offset + "," + count + "," + category + "," + dt + "," +
      nick + "," + x + "," + ns;
     
    //
    // Go
    //
    pending = true;
    requestTime = System.currentTimeMillis();
    (new Thread(this)).start();
    Vector res = this.waitForResponse();

    //
    // Save Info
    //
    if (res.elementAt(0).toString().equals("0"))
    {
      // Keeps the stored alias and key, takes the new port from element 3 and the new tag from
      // element 2, then removes 3 before 2.
      saveLogin(loginId,login[1],login[4],res.elementAt(3).toString(),res.elementAt(2).toString(),gameName);
      res.removeElementAt(3);
      res.removeElementAt(2);
    }
    
    //
    // Clear
    //
    this.results = null;
    this.requestBody = null;
    return res;
  }


  // Posts the request body and splits the comma separated response.
  private final Vector sendRequest() throws Exception
  {
    HttpConnection hc = null;
    InputStream is = null;
    OutputStream os = null;
    Vector response = new Vector();
    int c = 0;
    String tmp = new String();
    
    // Opened outside the try, so a failed open leaves nothing to close.
    hc = (HttpConnection)Connector.open(this.serverUrl);
    try
    {
      hc.setRequestMethod(HttpConnection.POST);
      os = hc.openOutputStream();
      os.write(requestBody.getBytes());
      os.flush();
      
      // A status other than OK leaves the response empty, which waitForResponse reports as a
      // network error.
      if (hc.getResponseCode() == HttpConnection.HTTP_OK)
      {
        is = hc.openInputStream();
        // Each byte is cast to a char, so only single-byte text splits as sent. For example,
        // "0,a,,b" gives "0", "a", "" and "b".
        while ((c = is.read()) != -1)
        {
          if ((char)c == ',')
          {
            response.addElement(tmp);
            tmp = "";
          }
          else tmp = tmp + (char)c;
        }
        // A trailing piece is kept only when it is not blank, so "0,a," gives just "0" and "a".
        if (tmp != null && !tmp.trim().equals(""))
          response.addElement(tmp);
      }
    }
    finally // Closed on every path, an error status or a failed read too.
    {
      if (is != null) is.close();
      if (os != null) os.close();
      hc.close();
    }
    return response;
  }

  
  // A worker answers only the request that started it: one that timed out, finishing while a
  // later request waits, leaves that request's results alone.
  public final void run()
  {
    // Captured before waiting for the lock, so a worker queued behind an earlier one still carries
    // its own request's time.
    long time = requestTime;
    synchronized(lock)
    {
      // On an exception only pending is cleared and results stay null, so waitForResponse throws
      // "Network Error".
      try {  Vector res = sendRequest(); if (time == requestTime) { this.results = res; pending = false; } }
      catch (Exception e) { if (time == requestTime) pending = false; }
    }
  }

  
  private final Vector waitForResponse() throws Exception
  {
    while (pending)
    {
      // Checks every 200 ms. A request stamped at 1000 ms times out once the clock passes 61000
      // ms.
      if (requestTime + 60000L < System.currentTimeMillis())
      {
        pending = false;
        throw new Exception("Request Timeout");
      }
      try { Thread.sleep(200L); } catch (Exception e) {}
    }

    if (results != null && results.size() != 0) return results;
    pending = false;
    this.results = null;
    this.requestBody = null;
    throw new Exception("Network Error");
  }
    

  /*****************************************************************************
  * Search for login information in the record string.
  * 
  * Return -1 if the record string does not contain the login information.
  * Else return the location (index) of the login information.
  *****************************************************************************/
  private final int findRecordOffset(String data, String loginId, String gameName)
  {
    int position;
    String storedName = "";
    
    // The record holds entries separated by '|', each laid out as
    // loginId:alias:port:tag:key:gameName, with gameName as the last field.
    if ((position = data.indexOf(loginId)) != -1) // Start searching
    {
      String sub = data.substring(
        position,(data.indexOf("|",position) > -1 ? data.indexOf("|",position) : data.length()));
      storedName = sub.substring(sub.lastIndexOf(':')+1,sub.length()).trim();
    }
    
    if (position == -1) return -1; // Return value
    
    // This case matches an entry at the very start of the record, which has no '|' before it.
    if (position == 0 &&
        data.charAt(loginId.length()) == ':' &&
        storedName.equals(gameName) &&
        storedName.length() == gameName.length())
      return 0; // Find!!!
    
    int i = -1;    
    try
    {
      // Checks entry starts. For "bob:al:12:5:k:golf|ann:x:3:4:k:chess", loginId "ann" and
      // gameName "chess", position 19 has '|' at 18 and ':' at 22, so 19 is returned.
      while (true)
      {
        String sub = data.substring(
          position, (data.indexOf("|",position) > -1 ? data.indexOf("|",position) : data.length()));
        String entryName = sub.substring(sub.lastIndexOf(':')+1,sub.length()).trim();

        if (position != 0 &&
            data.indexOf(loginId,position) == position &&
            data.charAt(position-1) == '|' &&
            data.charAt(position+loginId.length()) == ':' &&
            entryName.equals(gameName) &&
            entryName.length() == gameName.length())
            return position; // Find!!!

        int next;
        // Moves past the next '|' to the start of the following entry, and stops after the last
        // one.
        if ((next = data.indexOf("|",position+1)) == -1) break;
        position = next + 1;
      }
    } catch (Exception e) {}
    // An index past the end of the record also ends the search, returning -1.
    return i;
  }


  /*****************************************************************************
  * Get Login information from recordset.
  * 
  * Return a String array containing the record.
  *   array[0]=loginId, array[1]=alias, array[2]=port, array[3]=tag,
  *   array[4]=key, array[5]=gameName.
  * Return null if no such login information.
  ****************************************************************************/
  
  private final String[] loadSavedLogin(String loginId, String gameName) throws Exception
  {
    String[] retVal = null;
    String data = null;
    RecordStore rs = null;
    int i;
    
    loginId = loginId.toLowerCase();
    gameName = gameName.toLowerCase();
    
    try  // Try searching the login information
    {
      // Passing false means the store is not created, so a missing store throws and the method
      // returns null.
      rs = RecordStore.openRecordStore("zentario", false);
      byte[] localData = rs.getRecord(1);
      data = new String(localData);   

      // '$' ends the stored text, and anything after it is ignored.
      if ((i = data.indexOf("$")) > -1)
        data = data.substring(0,i);
      
      int position = findRecordOffset(data,loginId,gameName);      
      if (data == null || position < 0) return null; // Not found  
      
      data = data.substring(position,data.length());
      if (data.indexOf("|") >= 0)
        data = data.substring(0,data.indexOf("|"));

      retVal = new String[6];
      i = 0;
      // Splits the entry on ':' into at most six fields. A seventh field overflows the array,
      // which is caught and gives null.
      while (data.indexOf(":") > 0)
      {
        retVal[i] = data.substring(0,data.indexOf(":"));
        data = data.substring(data.indexOf(":")+1,data.length());
        i++;
      }
      retVal[i] = data;
    }
    catch (Exception e) { return null; } // Index out of range -> no match data
    finally { try { rs.closeRecordStore(); } catch (Exception e) {} } // on every path, found or not

    // Re-save the entry so it moves to the front of the record.
    saveLogin(retVal[0],retVal[1],retVal[4],retVal[2],retVal[3],retVal[5]); 
    
    return retVal;
  }

  

  /*****************************************************************************
  * Save the new login information into record store.
  * 
  * If the record already contains a matching entry, that entry is replaced
  * and moved to the front.
  *****************************************************************************/
     
  private final void saveLogin(String loginId, // User name
                         String alias,         // Alias
                         String key,           // Game key
                         String port,          // Port
                         String tag,           // Visibility Tag
                         String      gameName) throws Exception      // Game name
  {
    String data = null;
    RecordStore rs = null;
    
    loginId = loginId.toLowerCase();
    gameName = gameName.toLowerCase();
    
    try // Try to write the new record.
    { 
      // Passing true creates the store if it is missing. All entries live in record 1.
      rs = RecordStore.openRecordStore("zentario", true);

      if (rs.getNumRecords() > 0) // Try to write the new record at record 1.
      {
        int i;
        byte[] localData = rs.getRecord(1);
        data = new String(localData);   
        if ((i = data.indexOf("$")) > -1)
          data = data.substring(0,i);
        
        // If the record already contains the entry:
        if (findRecordOffset(data,loginId,gameName) >= 0)
        {
          // Update a record: <loginId>:<alias>:<port>:<tag>:<key>:<gameName>
          int split = countParts(data,"|");
          String[] tmp = new String[split];
          String data2 = data;  i = 0;
          while (data2.indexOf("|") > -1)
          {
            tmp[i] = data2.substring(0,data2.indexOf("|"));
            data2 = data2.substring(data2.indexOf("|")+1,data2.length());
            i++;
          }
          tmp[i] = data2;
          
          // Finds the matching entry. If none matches, i ends at tmp.length, and for two or three
          // entries the switch leaves data unchanged.
          for (i = 0; i<tmp.length; i++)
          {
            if (tmp[i].indexOf(loginId) > -1 &&
                tmp[i].charAt(loginId.length()) == ':' &&
                tmp[i].indexOf(gameName) > -1) break;
          }

          // Rebuilds the record with the updated entry first and the remaining entries in their
          // previous order.
          switch(split)
          {
            case 1:
              data = loginId + ":" + alias + ":" + port + ":" + tag + ":" + key + ":" + gameName; break;
            case 2:
              switch (i)
              {
                case 0: data = loginId + ":" + alias + ":" + port + ":" + tag + ":" + key + ":" + gameName + "|" +
                  tmp[1]; break;
                case 1: data = loginId + ":" + alias + ":" + port + ":" + tag + ":" + key + ":" + gameName + "|" +
                  tmp[0]; break;
                default: break;
              }
              break;
            case 3:
              switch (i)
              {
                case 0: data = loginId + ":" + alias + ":" + port + ":" + tag + ":" + key + ":" + gameName + "|" +
                  tmp[1] + "|" + tmp[2]; break;
                case 1: data = loginId + ":" + alias + ":" + port + ":" + tag + ":" + key + ":" + gameName + "|" +
                  tmp[0] + "|" + tmp[2]; break;
                case 2: data = loginId + ":" + alias + ":" + port + ":" + tag + ":" + key + ":" + gameName + "|" +
                  tmp[0] + "|" + tmp[1]; break;
                default: break;
              }
            default: break;
          }
        }        
        else // Add a record: <loginId>:<alias>:<port>:<tag>:<key>:<gameName>
        {
          // Keeps at most three entries. With "a|b|c" stored, the last one is dropped and a new
          // entry x gives "x|a|b".
          if (countParts(data,"|") > 2)
          // Shift down the last record
            data = data.substring(0,data.lastIndexOf('|'));
          data = loginId + ":" + alias + ":" + port + ":" + tag + ":" + key + ":" + gameName + "|" + data;
        }

        data = data + "$";
        byte[] localRecord = data.getBytes();
        rs.setRecord(1,localRecord,0,localRecord.length);
      }
      else
      {
        // The first entry in an empty store is written as a new record, also ended by '$'.
        data = loginId + ":" + alias + ":" + port + ":" + tag + ":" + key + ":" + gameName + "$";
        byte[] localRecord = data.getBytes();
        rs.addRecord(localRecord,0,localRecord.length);
      }
      // Closed here on success. The finally block closes again and ignores any error from that
      // second close.
      rs.closeRecordStore();
    }    
    catch (Exception e) { throw new Exception(e.getMessage()); }
    finally { try { rs.closeRecordStore(); } catch (Exception e) {} }
  }
    
  
  private final int countParts(String data, String separator)
  {
    // Counts the separators plus one, so "a|b|c" gives 3 and "" gives 1.
    int count = 1;
    
    try
    {
      String d = data;
      while (d.indexOf(separator) > -1)
      {
        count++;
        d = d.substring(d.indexOf(separator)+1,d.length());
      }
      return count;
    } catch (Exception e) { return 0; }
  }

}
