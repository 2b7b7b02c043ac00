/*
 * Keeps one shared settings object: the first getInstance call fills fields from application
 * properties, then loadSettings overwrites them from the record store named storeName. Record 1
 * holds server, credentials and flags, record 2 the conference number and code; loadSettings,
 * saveSettings and resetRecordStores must write and read them in the same field order.
 * saveSettings and saveConferenceSettings each rewrite one record, and a missing record makes them
 * rebuild the whole store. The setters persist at once through saveSettings.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Provides access to application settings stored in RMS.
 */
public final class Settings
{

  private static Settings instance = null;

  /**
   * Derived once in the static block and used by every store operation.
   */
  private static String storeName;

  public static boolean initialized;

  public String serverHost = "";

  /**
   * 0 means unset; getServerUrl accepts only 1 to 65534.
   */
  public int serverPort = 0;

  public String conferenceNumber = "";

  public String conferenceCode = "";

  public boolean saveUserName = true;

  public boolean savePassword = true;

  public String userName = "";

  public String password = "";

  public boolean hideOffline = false;

  public boolean anonymousMode = true;

  public boolean autoLogin = false;

  public boolean wizardShown = false;

  public String userId;

  static {
    /// Identity depends on product being built.
    storeName = "WM_IM_" + UserAgent.productName;

    // MIDP limits record store names to 32 characters, so longer names are cut there.
    if (storeName.length() > 32) {
      storeName = storeName.substring(0, 32);
    }
    initialized = true;
  }

  /**
   * Constructor caches application properties.
   */
  private Settings()
  {
    String appProp;

    if ((appProp = BaseForm.getMidlet().getAppProperty("Server-Address")) != null) {
      serverHost = appProp;
    }
    if ((appProp = BaseForm.getMidlet().getAppProperty("Server-Port")) != null) {
      try {
        serverPort = 0;
        // A non-numeric Server-Port leaves 0, which getServerUrl treats as unset.
        serverPort = Integer.parseInt(appProp);
      } catch (NumberFormatException nfex) {
        System.err.println(nfex);
        nfex.printStackTrace();
      }
    }

    if ((appProp = BaseForm.getMidlet().getAppProperty("Anonymous-Mode")) != null) {
      // Only "yes" in any case enables it: "YES" gives true, "true" gives false.
      anonymousMode = appProp.toLowerCase().equals("yes");
    }

    // Leaving anonymous mode forces wizardShown on and autoLogin off.
    if (!anonymousMode) {
      wizardShown = true;
      autoLogin = false;
    }

  }

  public static Settings getInstance()
  {
    // On first use stored values are loaded after the constructor, so they win over application
    // properties.
    if (instance == null) {
      System.out.println("m_settingsInstance == null");
      instance = new Settings();
      instance.loadSettings();
    }
    return instance;
  }

  ////////////////////////////////////////////////////////////////////////////
  private void loadSettings()
  {
    RecordStore rs = null;
    try {

      // Record 1 holds the settings and record 2 the conference number and code. A new store has
      // neither, so getRecord throws a RecordStoreException and the catch rebuilds both records
      // from the current values.
      rs = RecordStore.openRecordStore(storeName, true);
      // Fields are read in the order saveSettings writes them; a changed order misreads every
      // later field.
      ByteArrayInputStream bais2 = new ByteArrayInputStream(rs.getRecord(1));
      DataInputStream dis2 = new DataInputStream(bais2);
      serverHost = dis2.readUTF();
      serverPort = dis2.readInt();
      saveUserName = dis2.readBoolean();
      savePassword = dis2.readBoolean();
      userName = dis2.readUTF();
      this.password = dis2.readUTF();
      hideOffline = dis2.readBoolean();
      anonymousMode = dis2.readBoolean();
      autoLogin = dis2.readBoolean();
      wizardShown = dis2.readBoolean();

      // read the conference number and code
      ByteArrayInputStream bais3 = new ByteArrayInputStream(rs.getRecord(2));
      DataInputStream dis3 = new DataInputStream(bais3);
      conferenceNumber = dis3.readUTF();
      conferenceCode = dis3.readUTF();

      closeStore(rs);
    } catch (IOException ioex) {
      closeStore(rs);
      resetRecordStores();
    } catch (RecordStoreException rsex) {
      closeStore(rs);
      resetRecordStores();
    }
  }


  /**
   * Returns true whenever it returns; store and I/O failures other than a missing record are
   * swallowed.
   */
  public final synchronized boolean saveSettings()
  {
    RecordStore rs = null;
    // Create a ByteArrayOutputStream.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Wrap it in a DataOutputStream.
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // store the variables to the dos
      rs = RecordStore.openRecordStore(storeName, true);
      dos.writeUTF(serverHost);
      dos.writeInt(serverPort);
      dos.writeBoolean(saveUserName);
      dos.writeBoolean(savePassword);
      dos.writeUTF(userName);
      dos.writeUTF(password);
      dos.writeBoolean(hideOffline);
      dos.writeBoolean(anonymousMode);
      dos.writeBoolean(autoLogin);
      dos.writeBoolean(wizardShown);
      dos.flush();

      byte[] b = baos.toByteArray();
      // setRecord needs record 1 to exist; if it does not, InvalidRecordIDException leads to a
      // full rebuild.
      rs.setRecord(1, b, 0, b.length);
      testRecordStore();
    } catch (InvalidRecordIDException recordIdEx) {
      // An open store cannot be deleted, so it is closed before the reset.
      closeStore(rs);
      rs = null;
      // InvalidRecordIDException is a RecordStoreException, so its catch must stay above that one
      // to be reached; rs is null here so finally does not close it again.
      resetRecordStores();
    } catch (RecordStoreException e1) {
    } catch (IOException ioe) {
    } finally {
      closeStore(rs);
      try {
        dos.close();
        baos.close();
      } catch (IOException ex) {
      }
    }
    return true;
  }


  /**
   * Writes only record 2; on a missing record it rebuilds both records from current fields, as
   * saveSettings does.
   */
  public final synchronized boolean saveConferenceSettings()
  {
    RecordStore rs = null;
    // Create a ByteArrayOutputStream.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // store the variables to the dos
      rs = RecordStore.openRecordStore(storeName, true);
      dos.writeUTF(conferenceNumber);
      dos.writeUTF(conferenceCode);
      dos.flush();

      byte[] b = baos.toByteArray();
      rs.setRecord(2, b, 0, b.length);
    } catch (InvalidRecordIDException recordIdEx) {
      closeStore(rs);
      rs = null;
      resetRecordStores();
    } catch (RecordStoreException e1) {
    } catch (IOException ioe) {
    } finally {
      closeStore(rs);
      try {
        dos.close();
        baos.close();
      } catch (IOException ex) {
      }
    }
    return true;
  }


  /**
   * Accepts null and ignores close failures, so callers can use it in finally blocks.
   */
  private static void closeStore(RecordStore store)
  {
    try {
      if (store == null) return;
      store.closeRecordStore();
    } catch (RecordStoreException ignored) {
    }
  }


  /**
   * Deletes the whole store, then adds settings and conference settings in that order. A new store numbers
   * records from 1, so they land on ids 1 and 2 as loadSettings reads them.
   */
  private void resetRecordStores()
  {

    RecordStore settings = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // The store must already be closed: deleteRecordStore fails on an open store, and the broad
      // catch then skips the whole rebuild.
      RecordStore.deleteRecordStore(storeName);
      settings = RecordStore.openRecordStore(storeName, true);
      dos.writeUTF(serverHost);
      dos.writeInt(serverPort);
      dos.writeBoolean(saveUserName);
      dos.writeBoolean(savePassword);
      dos.writeUTF(userName);
      dos.writeUTF(password);
      dos.writeBoolean(hideOffline);
      dos.writeBoolean(anonymousMode);
      dos.writeBoolean(autoLogin);
      dos.writeBoolean(wizardShown);
      dos.flush();

      byte[] b = baos.toByteArray();
      settings.addRecord(b, 0, b.length);
      testRecordStore();

      // Clearing the buffer keeps the settings bytes out of record 2.
      baos.reset();
      dos.writeUTF(conferenceNumber);
      dos.writeUTF(conferenceCode);
      dos.flush();
      b = baos.toByteArray();
      settings.addRecord(b, 0, b.length);
    } catch (Exception ex) {
    } finally {
      closeStore(settings);
      testRecordStore();
      try {
        dos.close();
        baos.close();
      } catch (IOException ioe) {
      }
    }
  }


  /**
   * Opens, closes and deletes a scratch store under a fixed name; any failure is ignored and
   * nothing is reported.
   */
  private static void testRecordStore()
  {
    try {
      String fakename = "sdlfkjsdlfohrgdfg";
      // Create and delete a scratch record store.
      RecordStore rs = RecordStore.openRecordStore(fakename, true);
      rs.closeRecordStore();
      RecordStore.deleteRecordStore(fakename);
    } catch (Exception e) {
    }
  }


  public final String getServerUrl()
  {
    // Stored values win when the host is non-empty and the port is 1 to 65534, e.g. host h and
    // port 8080 give "h:8080".
    if (serverHost != null && serverHost.length() > 0 &&
        serverPort > 0 && serverPort < 65535) {

      return new StringBuffer().append(serverHost).append(":").append(serverPort).toString();
    }

    // Otherwise the application properties are tried, and a valid pair is copied into the fields
    // and saved, so later calls take the first branch.
    String strServerAddr = BaseForm.getMidlet().getAppProperty("Server-Address");
    String strServerPort = BaseForm.getMidlet().getAppProperty("Server-Port");

    if (strServerAddr != null && strServerAddr.trim().length() > 0 &&
        strServerPort != null && strServerPort.trim().length() > 0) {

      int nValue = Integer.parseInt(strServerPort);
      if (nValue > 0 && nValue < 65535) {
        serverHost = strServerAddr;
        serverPort = nValue;
        saveSettings();

        return new StringBuffer().append(strServerAddr).append(":").append(strServerPort).toString();
      }
    }
    // Neither source gave a usable pair; callers get this bare separator.
    return ":";
  }

  public final void updateCredentials(String userName, String password)
  {
    boolean bSaveSettings = false;
    // != compares references, so an equal but distinct String still counts as a change and causes
    // a save.
    if (this.saveUserName && this.userName != userName) {
      this.userName = userName;
      bSaveSettings = true;
    }
    if (this.savePassword && this.password != password) {
      this.password = password;
      bSaveSettings = true;
    }
    if (bSaveSettings == true) {
      saveSettings();
    }
  }

  /**
   * Each setter writes record 1 at once, so several changes mean several store writes.
   */
  public final void setAnonymousMode(boolean value)
  {
    anonymousMode = value;
    saveSettings();
  }


  public final void setAutoLogin(boolean value)
  {
    autoLogin = value;
    saveSettings();
  }


  public final void setWizardShown(boolean value)
  {
    wizardShown = value;
    saveSettings();
  }

}
