package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The trial and activation record, kept in RMS: the time of the first run and whether a licence
 * key for this installation was entered.
 */
public final class ExpirationManager
{
    private static final String STORE_NAME = "WM_IM_ACTIVATION";
    private static final int TRIAL_DAYS = 30;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static ExpirationManager instance;

    public boolean codeSetActive;

    private long firstRun;

    /**
     * The first call of a new installation starts the trial.
     */
    public static synchronized ExpirationManager getInstance()
    {
        if (instance == null) {
            instance = new ExpirationManager();
            instance.firstRun = System.currentTimeMillis();
            instance.load();
        }
        return instance;
    }

    private void load()
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() == 0) {
                save(rs);
            } else {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                firstRun = dis.readLong();
                codeSetActive = dis.readBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }

    /**
     * Writes the record; the first one is added, later ones replace it.
     */
    private void save(RecordStore rs) throws Exception
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(firstRun);
        dos.writeBoolean(codeSetActive);
        byte[] b = baos.toByteArray();

        if (rs.getNumRecords() == 0) {
            rs.addRecord(b, 0, b.length);
        } else {
            rs.setRecord(1, b, 0, b.length);
        }
    }

    private static void close(RecordStore rs)
    {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Days left of the trial: -1 when the clock is before the first run, 0 once it has run out.
     */
    public final int getDaysRemaining()
    {
        long now = System.currentTimeMillis();
        if (now < firstRun) {
            return -1;
        }
        long left = TRIAL_DAYS - (now - firstRun) / DAY;
        return (left > 0) ? (int) left : 0;
    }

    /**
     * The Application ID that a licence key is issued for: the first run in minutes.
     */
    public final String getTimeToken()
    {
        return String.valueOf(firstRun / 60000);
    }

    /**
     * True only for the five-digit key issued for this Application ID.
     */
    public final boolean verifyCode(int key)
    {
        byte[] token = getTimeToken().getBytes();
        byte[] hash = new byte[HashDigest.getDigestSize()];
        HashDigest digest = new HashDigest();
        digest.update(token, 0, token.length);
        digest.doFinal(hash, 0);

        int expected = (((hash[0] & 0xff) << 16) | ((hash[1] & 0xff) << 8) | (hash[2] & 0xff)) % 100000;
        return key == expected;
    }

    /**
     * Records the activation.
     */
    public final void saveCodeSet2()
    {
        codeSetActive = true;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            save(rs);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(rs);
        }
    }
}
