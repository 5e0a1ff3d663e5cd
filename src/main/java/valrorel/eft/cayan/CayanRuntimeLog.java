/*
 * Applies logging switches from cayanruntime.properties in the instance root while the program
 * runs. The constructor applies the file once if it exists, records its modification time and
 * starts a polling thread. Every waitTime milliseconds the thread compares the file's current
 * modification time with the recorded one. On any difference it records the new time and reloads
 * the file into CayanCore's status and line-item-display targets. The loop ends only when the
 * thread is interrupted.
 */
package valrorel.eft.cayan;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

public class CayanRuntimeLog implements Runnable {
    private final static EPSLogger logger = EPSLogger.getEPSLogger(CayanRuntimeLog.class);

    private Thread mngrThread;

    /**
     * This is set only in the interrupt handler, which ends the polling loop.
     */
    private boolean terminated = false;
    /**
     * The pause in milliseconds between polls, so a file edit takes effect within about ten
     * seconds.
     */
    private long waitTime = 10000; // 10s

    private final static String PROPERTIES = "cayanruntime.properties";

    private final static String PROPERTY_LOG_STATUS = "StatusLogging";
    private final static String PROPERTY_LOG_LID = "LineItemDisplayLogging";

    private String timestamp;

    public CayanRuntimeLog() {
        EFTLink.checkExists(PROPERTIES);

        File file = new File(EFTLink.INSTANCE_ROOT(), PROPERTIES);
        if (null != file && file.exists()) {
            // The initial timestamp is recorded so the first poll does not reapply an unchanged
            // file.
            timestamp = "" + file.lastModified();
            update(file);
        }

        mngrThread = new Thread(this, "CayanRuntimeLog");
        mngrThread.start();
    }

    @Override
    public void run() {
        while (!terminated) {
            try {
                // The sleep comes before the check, so the first poll happens one full wait after
                // the thread starts.
                Thread.sleep(waitTime);
                runtimeCheck();
            } catch (InterruptedException e) {
                logger.error("CayanRuntimeLog error", e);
                terminated = true;
            }
        }
    }

    private void runtimeCheck() {
        try {
            File file = new File(EFTLink.INSTANCE_ROOT(), PROPERTIES);
            if (null == file || !file.exists()) {
                return;
            }

            String newtimestamp = "" + file.lastModified();
            if (null == newtimestamp) {
                return;
            }

            // Any change in modification time, earlier or later, triggers a reload.
            if (!newtimestamp.equalsIgnoreCase(timestamp)) {
                timestamp = newtimestamp;
                update(file);
            }
        } catch (Exception e) {
            logger.error("CayanRuntimeLog error", e);
        }
    }

    private void update(File file) {
        FileInputStream fis = null;
        try {
            Properties runtime = new Properties();
            fis = new FileInputStream(file);
            runtime.load(fis);

            String value = runtime.getProperty(PROPERTY_LOG_STATUS);
            // A switch is on only when the property is present and is neither "false" (in any
            // case) nor "0". For example, "true" or "yes" enable it, while "FALSE", "0" or an
            // absent key disable it.
            boolean bEnable = null != value && !value.equalsIgnoreCase("false") && !value.equals("0");
            CayanCore.setTarget(CayanCore.TARGET_STATUS, bEnable);

            value = runtime.getProperty(PROPERTY_LOG_LID);
            bEnable = null != value && !value.equalsIgnoreCase("false") && !value.equals("0");
            // line item display logging is always enabled; the property value is ignored
            CayanCore.setTarget(CayanCore.TARGET_LID, true);

        } catch (Exception e) {
            logger.error("CayanRuntimeLog error", e);

        } finally {
            // The stream is closed in finally so that a failed load does not leave the file open;
            // a close error is ignored.
            try {
                if (null != fis) {
                    fis.close();
                }
            } catch (Exception e) {
                // swallow it;
            }
        }
    }
}
