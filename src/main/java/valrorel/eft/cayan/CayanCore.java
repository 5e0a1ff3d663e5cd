/*
 * Connects a point-of-sale host to a card payment device and its web services. init loads the
 * merged properties, checks merchant details and the keystore, builds the SSL socket factory and
 * optionally starts status polling, so it must run before any other call. authorise stages each
 * transaction over SOAP to obtain a transport key, then sends an HTTP GET to the device carrying
 * that key and turns the reply into an EPSResult; refunds, voids, post-auths and gift card actions
 * branch off to their own handlers. posTransactionInProgress feeds basket contents to the item
 * display manager, and deviceAccess runs customer questions, data capture and signature capture on
 * the device. Shared mutable state includes statusInfo, guarded by statusLock,
 * currentDeviceRequest, which abort reads to pick a cancel path, and the static posId and
 * operatorId set by logon.
 */
package valrorel.eft.cayan;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import valrorel.eft.cayan.encryption.CertificateManager;
import valrorel.eft.common.EFTLink;
import valrorel.eft.common.Utils;
import valrorel.eft.common.encryption.Encryptor;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSOriginalTransaction;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.PinpadInput;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPISaleStateNotificationSession;

/**
 * A single instance carries the per-session state, but posId, operatorId, the signature settings,
 * the read timeout and the socket factory are static and so are shared by every instance in the
 * JVM. The class is both the core interface implementation and the receiver of status callbacks.
 */
public class CayanCore implements CayanStatusEventHandler, EPSCore_1_4
{
    // File properties
    public static final String DYNAMIC_PROPERTIES = "cayandynamic.properties";
    /**
     * Also passed to the Encryptor alongside the keystore file name in init, and named in the
     * IllegalStateException thrown when CayanProperties cannot be read.
     */
    public static final String PROPERTIES         = "cayan.properties";

    // TARGET_DEFAULT is the default target when no
    // target string is specified    
    public static final int TARGET_DEFAULT    = 0;

    // TARGET_STATUS specifies the log target for Genius status info
    public static final int TARGET_STATUS     = 1;
    /**
     * A 0/1 switch written by setTarget. While it is 0, getTarget(TARGET_STATUS) returns null, so
     * httpExchange logs status traffic under a generic label rather than the device address.
     */
    public static int LOG_STATUS = 0;
    
    // TARGET_LID specifies the log target for line items display failure info
    public static final int TARGET_LID         = 2;
    /**
     * The same 0/1 switch for TARGET_LID. abortTransaction and cancelRequest ask for this target,
     * so it also decides how cancel traffic is labelled in the log.
     */
    public static int LOG_LID = 0;

    /**
     * Set by logon and cleared by cleanup. progressLogonCheck treats a null posId or operatorId as
     * "not logged on" and triggers an implicit logon.
     */
    private static String posId       = null;
    private static String operatorId  = null;
    
    /**
     * Together with the receipt templates below, init passes this to EFTLink.checkExists. Because
     * it is a compile-time constant, it already holds its value when the static xmlReceiptReader
     * is built during class loading.
     */
    private static final String RECEIPT_PROPERTIES = "cayan_receipt.properties";
    private static final String RECEIPT_PAYMENT = "cayan_payment_receipt.txt";
    private static final String RECEIPT_REVERSAL = "cayan_reversal_receipt.txt";
    private static final String RECEIPT_REFUND = "cayan_refund_receipt.txt";
    private static final String RECEIPT_GIFTADD = "cayan_giftadd_receipt.txt";
    private static final String RECEIPT_GIFTBALANCE = "cayan_giftbalance_receipt.txt";
    private static final String RECEIPT_USERCANCELLED = "cayan_usercancelled_receipt.txt";

    public static String getPosId()
    {
        return posId;
    }

    public static String getOperatorId()
    {
        return operatorId;
    }
    
    public static XMLReceiptReader xmlReceiptReader = new XMLReceiptReader(RECEIPT_PROPERTIES);
    /**
     * Stays null until init builds it from the merchant certificate. connect installs it on every
     * HTTPS connection it opens.
     */
    public static SSLSocketFactory socketFactory = null;

    // keystore and http request types
    public static final String KEYSTORE_FILENAME   = "cayan.secure";
    public static final String KEYSTORE_MERCHANT_KEY   = "MerchantKey";
    /**
     * Each ACTION_ value is a property key, not a URL. Its property value is a URL template that
     * getActionUrl fills with the device address, and getActionTimeout also switches on these
     * keys.
     */
    public static final String ACTION_ADD_ITEM        = "http.action.add_item";
    public static final String ACTION_DELETE_ITEM     = "http.action.del_item";
    public static final String ACTION_DELETE_ITEMS    = "http.action.del_items";
    public static final String ACTION_START_ORDER     = "http.action.start_order";
    public static final String ACTION_END_ORDER       = "http.action.end_order";
    public static final String ACTION_CANCEL_ORDER    = "http.action.cancel_order";
    public static final String ACTION_GET_TK          = "http.action.get_tk";
    public static final String ACTION_STATUS_CHECK    = "http.action.status.check";
    public static final String ACTION_KEYED_SALE      = "http.action.keyed_sale";
    public static final String ACTION_UPDATE_TOTAL    = "http.action.update_total";
    public static final String ACTION_DISCOUNT_ITEM   = "http.action.discount_item";
    public static final String ACTION_UPDATE_ITEM     = "http.action.update_item";
    public static final String ACTION_GET_CUSTOMER_INPUT = "http.action.get_customer_input";
    public static final String ACTION_GET_SIGNATURE      = "http.action.get_signature";
    public static final String ACTION_GET_AGREEMENT      = "http.action.get_agreement";
    
    /**
     * Kept as a string because it is handed to getProperty as the default and then parsed with
     * Integer.valueOf in init.
     */
    private static final String DEFAULT_OPERATOR_RESPONSE_TIMEOUT = "60";
    /**
     * Seconds allowed for the operator to answer the signature-validation prompt and the
     * reversal-failed dialog.
     */
    private int operatorResponseTimeout;
    private static final String DEFAULT_MAINTENANCE_TIMEOUT = "60";
    /**
     * Seconds passed as the timeout of each admin menu request in showMenu.
     */
    private int maintenanceTimeout;

    private static final String DEFAULT_SIGNATURE_SCALING = "3";
    /**
     * Static default that init overwrites from SignatureScaling. Other classes read it through
     * signatureScaling().
     */
    private static int signScaling = 3;

    private static final String DEFAULT_SIGNATURE_MAX_Y = "100";
    private static int signMaxY = 100;
    
    /**
     * Action names that AdminMenu properties may name; menuAction compares them ignoring case.
     * MENU_MENU is a prefix: the submenu number follows it, as in Menu2.
     */
    private static final String MENU_GENIUS = "GeniusStatus";
    private static final String MENU_CANCEL = "Cancel";
    private static final String MENU_MENU = "Menu";
    private static final String MENU_MERCHANT_NAME = "AccountName";
    private static final String MENU_MERCHANT_KEY = "AccountKey";
    private static final String MENU_MERCHANT_SITE = "AccountSiteId";
    private static final String MENU_MERCHANT_DBA = "AccountDba";
    private static final String MENU_MERCHANT_TID = "AccountTid";
    
    /**
     * Built in init from the properties file, with EPSProperties entries layered over it, so the
     * host's values win on any shared key.
     */
    public CayanProperties properties;
    private static final EPSLogger log = EPSLogger.getEPSLogger(CayanCore.class);
       
    /**
     * Created in init only when ced.statuschecks is true. Outside statusCallback, every call on it
     * sits behind a bStatusChecks test.
     */
    private CayanStatusManager statusMngr;
    /**
     * The last good device status. null means none has arrived yet or it was dropped after
     * repeated failures, and isOperational and posTransactionInProgress then treat the device as
     * unavailable.
     */
    private CayanStatusInfo statusInfo = null;
    /**
     * Created in init and fed START, END, CANCEL and LineItemUpdate commands, each tagged with a
     * transaction number (0 for cancels).
     */
    private CayanItemDisplayManager itemMngr;

    /**
     * Held while statusInfo is assigned in statusCallback and while terminalStatus reads it.
     */
    private final Object statusLock = new Object();
    
    private EPSHost host;

    // Cayan Terminal Status Codes
    public static final int STATUS_IDLE                = 0;
    /**
     * Screen numbers reported by the device status check. statusCallback, terminalStatus and
     * processDeviceStatusRequest compare them with Integer.valueOf(getCurrentScreen()). The
     * numbering has gaps (21 to 23 and 25 have no constant).
     */
    public static final int STATUS_VALIDATING_TK       = 1;
    public static final int STATUS_MAIN_PAYMENT        = 2;
    public static final int STATUS_CUSTOM_PAYMENT      = 3;
    public static final int STATUS_CARD_LOOKUP         = 4;
    public static final int STATUS_WAIT_CONFIRMATION   = 5;
    public static final int STATUS_WAIT_PIN            = 6;
    public static final int STATUS_PROCESSING_PAYMENT  = 7;
    public static final int STATUS_WAIT_SIGNATURE      = 8;
    public static final int STATUS_PROCESSING_SIGNATURE = 9;
    public static final int STATUS_TRNX_RESULT         = 10;

    public static final int STATUS_CANCEL_CONFIRMATION = 11;
    public static final int STATUS_CREDIT_CONFIRMATION = 12;
    public static final int STATUS_SKU_DISPLAY         = 13;
    public static final int STATUS_CASHBACK_SELECTION  = 14;
    public static final int STATUS_CASHBACK_CUSTOM     = 15;
    public static final int STATUS_TIP_SELECTION       = 16;
    public static final int STATUS_TIP_CUSTOM          = 17;
    public static final int STATUS_DONATION_SELECTION  = 18;
    public static final int STATUS_DONATION_CUSTOM     = 19;
    public static final int STATUS_CONFIRMATION        = 20;
    /**
     * terminalStatus also returns this when no status is known, so callers cannot tell an error
     * screen from a missing status.
     */
    public static final int STATUS_ERROR               = 24;
    public static final int STATUS_SKU_CONFIRMATION    = 26;
    public static final int STATUS_PAN_ENTRY           = 27;
    public static final int STATUS_EXPIRATION_ENTRY    = 28;
    public static final int STATUS_CCV_ENTRY           = 29;
    public static final int STATUS_ZIP_ENTRY           = 30;
    public static final int STATUS_AGREEMENT           = 31;
    public static final int STATUS_AGREEMENT_SIGNATURE = 32;
    public static final int STATUS_EMV_SELECTION       = 33;
    
    /**
     * Status strings from device responses. They are matched ignoring case in
     * handleCustomerQuestion, processCustomerInputResponse and handleSignatureCapture.
     */
    public static final String ACCEPTED_STATUS = "Accepted";
    public static final String TIMEOUT_STATUS = "Timeout";
    public static final String USERCANCELLED_STATUS = "UserCancelled";
    public static final String POSCANCELLED_STATUS = "POSCancelled";
    
    /**
     * Request ID prefixes for GetCustomerInput. buildRequestURL appends the workstation ID to
     * them, so GETSSN on workstation 7 becomes GETSSN7.
     */
    public static final String GET_PHONE_NUMBER_REQUEST_ID = "GETPHONENUMBER";
    public static final String GET_SSN_REQUEST_ID = "GETSSN";
    public static final String GET_NUMERIC_REQUEST_ID = "GETNUMERIC";
    public static final String GET_DATE_REQUEST_ID = "GETDATE";

    //arrangements regarding Active transactions
    private long activeTransaction = 0;
    /**
     * Latches true after the first RuntimeException from getTenders. From then on, line item
     * updates send an empty tender list without calling getTenders again.
     */
    private boolean failedEFTLinkGetTenders = false;
    /**
     * Set after a payment, void or gift load finishes. The next posTransactionInProgress(true)
     * call makes progressCheck queue a START for activeTransaction and then clears it.
     */
    private boolean restartActiveTransaction = false;

    /**
     * Recomputed by isMerchantAvailable in init and after each maintenance session. It is the base
     * value of isOperational.
     */
    private boolean bMerchantInfo = false;
    /**
     * true only while authorise runs. It enables the screen-to-message mapping in statusCallback
     * and the comms error display when the status is lost.
     */
    private boolean bCashierProgress = false;
    private boolean bSimulator = false;
	/**
	 * Periodic status polling through statusMngr. It also makes isOperational require a non-null
	 * statusInfo unless the simulator property is set.
	 */
	private boolean bStatusChecks = false;
    /**
     * Consulted only when periodic polling is off. terminalStatus then performs one status HTTP
     * request per call.
     */
    private boolean bStatusChecksOnDemand = false;
    /**
     * When true, authoriseInternal asks the operator to accept a captured signature and voids the
     * payment if they do not.
     */
    private boolean signatureVerification = true;


    /**
     * When true, receipts are not printed here. The receipt text then stays in the EPSResult
     * returned to the caller, because printReceipt is what clears it.
     */
    private boolean embeddedReceipt = false;
    /**
     * The initialiser says true, but init reassigns it from ReversalDialog with a default of
     * false.
     */
    private boolean reversalDialog = true;
    private boolean printEmbeddedReceiptSale = true;
    private boolean printEmbeddedReceiptGift = true;
    /**
     * processDeviceStatusRequest waits this many seconds before each screen check. With both
     * values at 3 the checks happen at about 3, 6 and 9 seconds.
     */
    private int checkDeviceScreenInterval = 3;
    private int checkDeviceScreenMaxAttempt = 3;

    /**
     * Seconds, shared statically. It is passed to every HttpSession and becomes the read timeout
     * (times 1000) of connections opened by connect.
     */
    private static int deviceResponseReadtimeout = 300;

    /**
     * Counts consecutive failed status callbacks; any callback that carries a status resets it to
     * 0.
     */
    private int statusRetry;

    @SuppressWarnings("unused")
    private boolean pedPoolOneCatchAllChannel0;

    private String yesButtonLabel;

    private String noButtonLabel;
    /**
     * Passed unchanged as the Masked parameter of GetCustomerInput requests.
     */
    private String maskCustomerInput;
    /**
     * Set by deviceAccess and cleared at the start of maintenance, authoriseInternal and both
     * posTransactionInProgress methods. abort reads it to decide whether a direct device cancel
     * applies.
     */
    private DeviceRequest currentDeviceRequest;
    /**
     * Default 10, used only for phone number capture (input ID 4) in place of
     * getCustomerInputMaxLength.
     */
    private int getPhoneNumberMaxLength;
    private int getCustomerInputMaxLength;
    /**
     * Maximum guidance characters for date capture; longer text is cut to this length.
     */
    private int guidanceMaxLength;
    private int getCustomerInputLabelMaxLength;
    /**
     * Built by splitting CancellableInputTypes on commas without trimming, so "SIGNATURE, DATE"
     * yields "SIGNATURE" and " DATE" with a leading space.
     */
    private List<String> cancellableInputType;

    /**
     * Returns signature vector X coordinates scaling factor
     */
    public static int signatureScaling()
    {
        // Returns the value init read from SignatureScaling, or 3 if init has not run.
        return signScaling;
    }

    /**
     * Returns value of the most upper (minimal) Y coordinate of the signature
     */
    public static int signatureMaxY()
    {
        // Returns the value init read from SignatureMaxY, or 100 before init.
        return signMaxY;
    }
    
    /**
     * Send http request
     *
     * @param url get url
     * @param httpTimeout get timeout in seconds
     * @param target log filter name
     * @param urlType of http message
     * @param containsPIIData specifies whether the message includes pii data
     * @return xml message or null
     */
    public static String httpExchange( final String url, int httpTimeout, final String target, final String urlType, boolean containsPIIData )
    {
        try
        {
            // target only changes the log label; a null target still sends the request.
            if (null != target)
            {
                log.info("sending to " + target);
                log.info(url);
            }
            else
            {
                log.info("sending TO CAYAN ");
                log.info(url);
            }

            // The session is created first, and its response is read only after sleeping
            // httpTimeout seconds. Each call therefore lasts at least that long unless the thread
            // is interrupted, in which case the response is read at once. With the get_tk default
            // of 600, a payment call can hold the caller for ten minutes.
            HttpSession session = new HttpSession(url, urlType, deviceResponseReadtimeout);
            try
            {
                Thread.sleep(httpTimeout * 1000);
            }
            catch (InterruptedException x)
            {
                log.warn("The main thread is interrupted. Interpreting the response.");
            }
            // null means the session held no reply when it was read; it is logged as a timeout and
            // returned to the caller unchanged.
            String response = session.getResponse();
            if (null != response)
            {
                // The case-insensitive check for a Failed status only adds a log line; the
                // response is returned either way.
                if (response.toUpperCase().contains("<Status>Failed</Status>".toUpperCase()))
                {
                    log.info("FAILED response");
                }
                if (null != target)
                {
                    log.info("received from " + target);
                }
                else
                {
                    log.info("received ");
                }
                // With containsPIIData set, only the output of CayanUtils.getLoggableResponse is
                // logged, not the raw XML.
                if (containsPIIData)
                {
                    log.info( CayanUtils.getLoggableResponse(response) );
                }
                else
                {
                    log.info( response );
                }
            }
            else
            {
                log.info("http request timeout");
            }
            return response;
        }
        catch (Exception e)
        {
            // Any exception from creating or reading the session ends here, and the caller gets
            // null, the same as a timeout.
            log.error("httpExchange error", e);
        }
        return null;
    }

    /**
     * Reassigned by each SOAP operation before use; createReport declares a local of the same name
     * instead.
     */
    CayanConnection cayanConn = null;

    /*
     * CED status callback
     */
    @Override
    public void statusCallback(CayanStatusInfo info)
    {
        // logInfo starts true when there was no previous status, so the first status after an
        // outage is always logged.
        boolean logInfo = (null == statusInfo);
        
        // A null info marks a failed status check.
        if (null == info)
        {
            // tolerate a single failed status check before dropping the status
            if (null != statusInfo && ++statusRetry < 2)
            {
                log.info("CED status failure");
                statusMngr.ClearStatusCheckInProgress();
                return;
            }

            // Reset here so that the next run of failures again gets one retry.
            statusRetry = 0;
            synchronized (statusLock)
            {
                statusInfo = null;
            }
            
            // The comms error is shown to the cashier only while authorise is in progress.
            if (bCashierProgress)
            {
                host.display("TXT_COMMS_ERROR", true);
            }
            
            // ClearStatusCheckInProgress is called on every exit path of this method.
            statusMngr.ClearStatusCheckInProgress();
            return;
        }
        
        // Any successful status clears the failure count.
        statusRetry = 0;

        /*
         * only log the status info if it differs from the previous one
         */

        if (null != statusInfo)
        {
            // A status is logged, and shown to the cashier, only when its status, current screen
            // or response message differs from the stored one. Repeated identical polls stay
            // quiet.
            logInfo = (!statusInfo.getStatus().equals(info.getStatus())
                || !statusInfo.getCurrentScreen().equals(info.getCurrentScreen())
                || !statusInfo.getResponseMessage().equals(info.getResponseMessage()));
        }
        else
        {
            /*
             * CED status has become available again.
             */
            log.info("CommandCancel CED reset");
            // Reset the status timer to normal interval
            statusMngr.setInterval(Integer.valueOf(properties.getProperty("ced.status.interval", "2")));
            // move to Genius cancellation
            if (itemMngr != null) 
            {
                // A status arriving after an outage cancels the device session through the item
                // display manager with transaction 0. init creates itemMngr before statusMngr, so
                // abortTransaction is only a fallback.
                itemMngr.queue(0, new CayanItemDisplaySessionCommand(CayanItemDisplaySessionCommand.cmdEnum.CANCEL));
            } 
            else 
            {
                abortTransaction();
            }
        }

        // The log line also records application version, OS version and serial number, but only
        // the three compared fields decide whether it is written.
        if (logInfo)
        {
            log.info("CED status -"
                + " " + info.getStatus()
                + " - " + info.getResponseMessage()
                + " - " + info.getCurrentScreen()
                + " - " + info.getApplicationVersion()
                + " - " + info.getOsVersion()
                + " - " + info.getSerialNumber()
            );
        }

        synchronized (statusLock)
        {
            // The new status is stored before the switch below, which reads it back through the
            // field.
            statusInfo = info;
        }

        /*
         * if a cashier framework request is in progress - update status display
         */

        if (bCashierProgress && logInfo)
        {
            // Only the listed screens produce a message; idle, main payment, error and any other
            // screen leave the cashier display unchanged. Because of logInfo, a message is shown
            // once per change, not on every poll.
            switch(Integer.valueOf(statusInfo.getCurrentScreen()))
            {
                case STATUS_VALIDATING_TK :
                {
                    host.display("TXT_VALIDATING_TRANSPORTKEY");
                    break;
                }

                case STATUS_WAIT_CONFIRMATION :
                {
                    host.display("TXT_WAITING_FOR_AMOUNT_CONFIRMATION");
                    break;
                }

                case STATUS_WAIT_PIN :
                {
                    host.display("TXT_WAITING_FOR_PIN_ENTRY");
                    break;
                }

                case STATUS_PROCESSING_PAYMENT :
                {
                    host.display("TXT_PROCESSING_PAYMENT");
                    break;
                }

                case STATUS_WAIT_SIGNATURE :
                {
                    host.display("TXT_WAITING_FOR_SIGNATURE");
                    break;
                }

                case STATUS_PROCESSING_SIGNATURE :
                {
                    host.display("TXT_PROCESSING_SIGNATURE_CAPTURE");
                    break;
                }

                case STATUS_PAN_ENTRY:
                {
                    host.display("TXT_WAITING_FOR_PAN_ENTRY");
                    break;
                }
                
                case STATUS_EXPIRATION_ENTRY:
                {
                    host.display("TXT_WAITING_FOR_EXPIRATION_ENTRY");
                    break;
                }
                
                case STATUS_CCV_ENTRY:
                {
                    host.display("TXT_WAITING_FOR_CCV_ENTRY");
                    break;
                }
                
                case STATUS_ZIP_ENTRY:
                {
                    host.display("TXT_WAITING_FOR_ZIP_ENTRY");
                    break;
                }
                
                case STATUS_AGREEMENT:
                {
                    host.display("TXT_WAITING_FOR_AGREEMENT");
                    break;
                }
                
                case STATUS_AGREEMENT_SIGNATURE:
                {
                    host.display("TXT_WAITING_FOR_AGREEMENT_SIGNATURE");
                    break;
                }
                
                case STATUS_EMV_SELECTION:
                {
                    host.display("TXT_WAITING_FOR_EMV_APPLICATION_SELECTION"); 
                    break;
                }
            }
        }

        // Marks the poll finished on the success path as well.
        statusMngr.ClearStatusCheckInProgress();
    }


   /*
    * Timed CED status enable
    */
    public void enableTerminalStatus(boolean enabled)
    {
        // Does nothing when periodic polling is off. When on, it uses the active interval,
        // ced.status.interval, not the inactive one.
        if (bStatusChecks)
        {
            statusMngr.setEnabled(enabled, 
                Integer.valueOf(properties.getProperty("ced.status.interval", "2")));
        }
        return;
    }


    /*
    * Return current Genius screen, STATUS_ERROR if unknown,
    * or STATUS_IDLE if no status checks are configured.
    */
    public int terminalStatus()
    {
        // STATUS_ERROR is kept when polling is on but no status is cached, or when the on-demand
        // request fails.
        int result = STATUS_ERROR;

        // Periodic mode returns the cached screen without network traffic.
        if (bStatusChecks)
        {
            synchronized (statusLock)
            {
                if (null != statusInfo)
                {
                    result = Integer.valueOf(statusInfo.getCurrentScreen());
                }
            }
        }
        else if (bStatusChecksOnDemand)
        {
            // On-demand mode sends one request through httpExchange, which sleeps the status
            // timeout (default 1 second) before reading the reply.
            int timeout = getActionTimeout(ACTION_STATUS_CHECK);
            String url = getActionUrl(ACTION_STATUS_CHECK);
            url += "&Format=XML";
            String httpResponse = httpExchange(url, timeout, getTarget(TARGET_STATUS), ACTION_STATUS_CHECK, false);
            if (null != httpResponse && httpResponse.length() > 0)
            {
                CayanStatusResponse response = new CayanStatusResponse(httpResponse);
                CayanStatusInfo info = response.getInfo();
                if (info != null) {
                    result = Integer.valueOf(info.getCurrentScreen());
                }
            }
        }
		else
        {
           // With neither mode configured, the device is reported idle, so init logs it as online.
           result = STATUS_IDLE;
        }

        return result;
    }
    
    /**
     * Returns the current device screen number on the PED
     * 
     * @return screen number of the PED.
     */
    private int getDeviceScreen()
    {
        // Returns 0, which equals STATUS_IDLE, when the request throws IOException or the reply is
        // null or empty. The caller then keeps retrying because 0 is not STATUS_MAIN_PAYMENT.
        int deviceScreen = 0;
        
        String url = getActionUrl(ACTION_STATUS_CHECK);
        url += "&Format=XML";
        HttpURLConnection connection = null;
        try
        {        
            // Unlike terminalStatus, this reads the reply synchronously over its own connection,
            // with no fixed sleep.
            connection = connect(url);
            String httpResponse = readResponse(connection);
            
            if ( !isNullOrEmpty(httpResponse) )
            {
                CayanStatusResponse response = new CayanStatusResponse(httpResponse);
                CayanStatusInfo info = response.getInfo();
                
                log.debug("Device status: " + info);
                
                // The screen string from the parsed status is turned into the int compared in
                // processDeviceStatusRequest.
                deviceScreen = Integer.valueOf(info.getCurrentScreen());
            }
        }
        catch ( IOException x )
        {
            log.info("Error on device status request!");
        }
        finally
        {
            if ( connection != null )
            {
                connection.disconnect();
            }
        }
        
        return deviceScreen;
    }
    
    
    /*
	 * true if Genius available
	 */
    private boolean isOperational(boolean feedback)
    {
        // Missing merchant details make the device non-operational whatever its status.
        boolean result = bMerchantInfo;

        // This reads the simulator flag from properties again rather than using bSimulator.
        // Outside the simulator, periodic polling also requires a cached status.
        if (bStatusChecks)
        {
           String simulator = properties.getProperty("ced.simulator", "false");
           if ("false".equalsIgnoreCase(simulator))
           {
               result &= (null != statusInfo);
           }
        }

        // With feedback requested, the message depends on the cause. If merchant details exist,
        // the failure must come from the missing status, so "offline" is shown; otherwise
        // "merchant details missing" is shown.
        if (feedback && !result)
        {
            // provide feedback to user that payment device is offline or
            // not setup with merchant details
            if (bMerchantInfo)
            {
                host.display("TXT_TERMINAL_OFFLINE", true);
            }
            else
            {
                host.display("TXT_MERCHANT_DETAILS_MISSING", true);
            }
        }

        return result;
    }

    
    /*
     * true if account details available
     */
    private boolean isMerchantAvailable()
    {
        // Key, name and site ID must all be non-null. The TID is required only when ced.simulator
        // is false.
        CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();

        boolean result =
            (null != merchant.getKey() &&
            null != merchant.getName() &&
            null != merchant.getSiteId());

        String simulator = properties.getProperty("ced.simulator", "false");
    	
        if ("false".equalsIgnoreCase(simulator))
    	{
    		result &= (null != merchant.getTid());
    	}

        return result;
    }

    
    /**
     * Init EPSCore implementation
     *
     */
    @Override
    public void init( EPSHost host, String[] params, EPSProperties epsProperties )
    {
        // Stored first because the display and device calls made by later methods go through host.
        this.host = host;

        // check/create resources
        EFTLink.checkExists("langEN_cayan.properties", 0);
        // Each receipt template and receipt property file is checked with EFTLink.checkExists
        // before any property is read.
        EFTLink.checkExists(RECEIPT_PROPERTIES, 0);
        EFTLink.checkExists(RECEIPT_PAYMENT, 0);
        EFTLink.checkExists(RECEIPT_REFUND, 0);
        EFTLink.checkExists(RECEIPT_REVERSAL, 0);
        EFTLink.checkExists(RECEIPT_GIFTADD, 0);
        EFTLink.checkExists(RECEIPT_GIFTBALANCE, 0);
        EFTLink.checkExists(RECEIPT_USERCANCELLED, 0);

        try
        {
            // A missing or unreadable properties file stops init with an IllegalStateException, so
            // nothing below runs.
            properties = new CayanProperties();
        }
        catch (IOException e1)
        {
            log.error("CAUGHT EXCEPTION!", e1);
            throw new IllegalStateException("cannot read " + PROPERTIES, e1);
        }

        // override properties from cayan.properties by EFTLink's properties
        epsProperties.forEach((k, v) -> properties.setProperty(k.toString(), v.toString()));

        // Every setting below is read after the EPSProperties overlay, so host values take
        // precedence. The numeric ones go through Integer.valueOf or parseInt, and a non-numeric
        // value throws NumberFormatException out of init.
        maintenanceTimeout = Integer.valueOf(properties.getProperty("MaintenanceTimeout", DEFAULT_MAINTENANCE_TIMEOUT));
        operatorResponseTimeout = Integer.valueOf(properties.getProperty("OperatorTimeout", DEFAULT_OPERATOR_RESPONSE_TIMEOUT));
        signScaling = Integer.valueOf(properties.getProperty("SignatureScaling", DEFAULT_SIGNATURE_SCALING));
        signMaxY = Integer.valueOf(properties.getProperty("SignatureMaxY", DEFAULT_SIGNATURE_MAX_Y));
        String verification = properties.getProperty("SignatureVerification", "true");
        // Only a case-insensitive "true" enables a flag; any other text, such as "yes", disables
        // it.
        signatureVerification = "true".equalsIgnoreCase(verification);
        String receiptHandling = properties.getProperty("EmbeddedReceipt", "false");
        embeddedReceipt = "true".equalsIgnoreCase(receiptHandling);
        String saleReceipt = properties.getProperty("EmbeddedReceiptSale", "true");
        printEmbeddedReceiptSale = "true".equalsIgnoreCase(saleReceipt);
        String giftReceipt = properties.getProperty("EmbeddedReceiptGift", "true");
        printEmbeddedReceiptGift = "true".equalsIgnoreCase(giftReceipt);
        String reversalMsg = properties.getProperty("ReversalDialog", "false");
        reversalDialog = "true".equalsIgnoreCase(reversalMsg);
        checkDeviceScreenInterval = Integer.parseInt(properties.getProperty("ced.check.screen.interval", "3") );
        checkDeviceScreenMaxAttempt = Integer.parseInt(properties.getProperty("ced.check.screen.max.attempt", "3") );
        // Being static, this read timeout applies to every instance once any init has run.
        deviceResponseReadtimeout = Integer.parseInt(properties.getProperty("ced.response.readTimeout", "300") );
        yesButtonLabel = properties.getProperty("CustQuestionYesLabel", "Yes");
        noButtonLabel = properties.getProperty("CustQuestionNoLabel", "No");
        maskCustomerInput = properties.getProperty("MaskCustomerInput", "false");
        getCustomerInputMaxLength = Integer.parseInt(properties.getProperty("GetCustomerInputMaxLength", "30"));
        getPhoneNumberMaxLength = Integer.parseInt(properties.getProperty("GetPhoneNumberMaxLength", "10"));
        guidanceMaxLength = Integer.parseInt(properties.getProperty("GetCustomerInputGuidanceTextMaxLength", "144"));
        getCustomerInputLabelMaxLength = Integer.parseInt(properties.getProperty("GetCustomerInputLabelMaxLength", "36"));
        String cancellableProperty = properties.getProperty("CancellableInputTypes", "SIGNATURE");
        // Arrays.asList gives a fixed-size list; it is only read later, by
        // CayanUtils.cancelAllowed in abort.
        cancellableInputType = Arrays.asList(cancellableProperty.split(","));
        
        log.info(getId());

        // Registers the merged properties with Text under "cayan", after the overlay so that
        // overridden values are included.
        Text.add("cayan", properties);

        String simulator = properties.getProperty("ced.simulator", "false");
        bSimulator = "true".equalsIgnoreCase(simulator);

        // Built before statusMngr, so a status recovery in statusCallback can already queue a
        // cancel.
        itemMngr = new CayanItemDisplayManager(this, bSimulator);

		String statusCheck = properties.getProperty("ced.statuschecks", "false");
        bStatusChecks = "true".equalsIgnoreCase(statusCheck);

        String statusCheckOndemand = properties.getProperty("ced.statuschecks.ondemand", "false");
        bStatusChecksOnDemand = "true".equalsIgnoreCase(statusCheckOndemand);

		// Polling starts at the inactive interval; authorise switches to ced.status.interval for
		// the duration of a payment and back afterwards.
		if (bStatusChecks)
		{
		    statusRetry = 0;            
            statusMngr = new CayanStatusManager(this);
            statusMngr.setEnabled(bStatusChecks,
                    Integer.valueOf(properties.getProperty("ced.status.interval.inactive", "2")));
        }

        // Constructed only for its side effects; no reference is kept.
        new CayanRuntimeLog();

        // If the Encryptor constructor throws, cayanEncrypt stays null and the creation branch
        // below can only log the failure.
        Encryptor cayanEncrypt = null;
        boolean keystorepresent = false;

        try
        {
            cayanEncrypt = new Encryptor(KEYSTORE_FILENAME,PROPERTIES);

            if (cayanEncrypt.keyExists())
            {
                log.info("keystore exists");
                keystorepresent = true;
            }
        }
        catch (Exception e)
        {
            log.error("Failed to locate.", e);
        }

        if (!keystorepresent)
        {
            try
            {
                log.info("creating keystore");

                if (cayanEncrypt == null)
                {
                    log.error("Failed to create keystore.");
                }
                else
                {
                    cayanEncrypt.createKeyStore();
                }
            }
            catch (Exception e)
            {
                log.error("Failed to create keystore.", e);
            }
        }

        //Get merchant information
        bMerchantInfo = isMerchantAvailable(); 
	    
	    // SSL socket factory based on the merchant certificate
        CayanMerchantInfo cayanMerchantInfo = CayanMerchantInfo.getMerchantInfo();
        // The merchant certificate determines the static socketFactory that connect installs on
        // HTTPS connections.
        Certificate certificate = cayanMerchantInfo.getCertificate();
        socketFactory = CertificateManager.createSSLSocketFactory(certificate);          	
        
        // mask sensitive fields in the log
        EPSLogger.addContentMask("cardNumber");
        // Registers field names whose contents EPSLogger masks in log output.
        EPSLogger.addContentMask("merchantKey");
        EPSLogger.addContentMask("merchantSiteId");
        EPSLogger.addContentMask("TransportKey");
        EPSLogger.addContentMask("ValidationKey");

        // With polling on, this runs straight after the poller starts, so a null statusInfo gives
        // STATUS_ERROR and the "not online" warning. With no status mode configured, it always
        // logs online.
        if (STATUS_IDLE != terminalStatus())
        {
            log.warn("Genius not online");
        }
        else
        {
            log.info("Genius online");
        }
    }

    
    /**
     * Return EPSCore implementation ID
     *
     * @return the device ID
     */
    @Override
    public String getId()
    {
        // The ID comes from Main.DESCRIPTION, and showMenu also uses it in the default menu title.
        return Main.DESCRIPTION;
    }
    

	/*
	 * Logon
	 */
    @Override
    public EPSResult logon(String posID, String storeID, String operatorID)
    {
        // storeID is not used; only the POS and operator IDs are passed on.
        return logon(posID, operatorID);
    }

    @Override
    public EPSResult logon(String posID, String operatorID)
    {
        // Both statics are set before delegating, so the one-argument logon sees a non-null
        // operatorId and keeps it.
        posId = posID;
        operatorId = operatorID;
        return logon(posID);
    }

    @Override
    public EPSResult logon(String posID)
    {
    
        // Every logon cancels any device session by queuing a CANCEL for transaction 0.
        if (itemMngr != null) 
        {
            log.info("CommandCancel logon");
            itemMngr.queue(0, new CayanItemDisplaySessionCommand(CayanItemDisplaySessionCommand.cmdEnum.CANCEL));
        }

        posId = posID;
        // Called alone, the one-argument logon falls back to using the POS ID as the operator ID
        // when no operator is known.
        if (null == operatorId)
        {
            operatorId = posId;
        }
        return new EPSResult(true);
    }

    
    /*
     * Logoff
     */
    @Override
    public EPSResult logoff()
    {
        // cleanup stops polling and clears posId and operatorId, so the next line item update
        // triggers progressLogonCheck's implicit logon.
        cleanup();
        return new EPSResult(true);
    }

    
    /*
     * Reconciliation
     */
    @Override
    public EPSResult reconciliation(int reconciliationType)
    {
        // No reconciliation work is done; the result always reports success.
        return new EPSResult(true);
    }

    
    /**
     * Enter clerk maintenance menu
     */
    @Override
    public void maintenance()
    {
        // Clearing the device request keeps abort from sending a direct device cancel during
        // maintenance. Merchant availability is recomputed afterwards because the menu may have
        // edited the details.
        currentDeviceRequest = null;
        showMenu(0);
        bMerchantInfo = isMerchantAvailable();
    }

    private void showMenu(int menuNumber)
    {
        // The default title holds the EFTLink version and getId on separate lines; submenus
        // instead pass the label that was selected.
        showMenu(menuNumber, "EftLink " + EFTLink.VERSION + "\n" + getId());
    }

    private void showMenu(int menuNumber, String title)
    {
        // When the session carries a request subtype, that text is run as a single menu action and
        // no menu is shown.
        String preselection = host.getSession().getRequestSubType();
        if (preselection == null)
        {
            List<String> labelList = new ArrayList<String>();
            List<String> actionList = new ArrayList<String>();
            // Reads keys AdminMenu<n>.1 to AdminMenu<n>.8, each valued "label, action". For
            // example, "Merchant name, AccountName" gives the label "Merchant name" and the action
            // "AccountName". Missing slots are skipped and the lists stay compact, so a selection
            // indexes the lists, not the slot number. An entry whose comma is missing or comes
            // first is logged and dropped.
            for (int i=1; i<9; i++)
            {
                String menuEntry = properties.getProperty("AdminMenu"+menuNumber+"."+i);
                if (menuEntry != null)
                {
                    int commaPos = menuEntry.indexOf(',');
                    if (commaPos > 0)
                    {
                        labelList.add(menuEntry.substring(0, commaPos).trim());
                        actionList.add(menuEntry.substring(commaPos+1).trim());
                    }
                    else
                    {
                        log.error("invalid menu line <"+menuEntry+">");
                    }
                }
                else
                {
                    log.debug("no option <"+"AdminMenu"+menuNumber+"."+i+">");
                }
            }

            // menu request
            DeviceRequest menu = new DeviceRequest(4);
            // The title becomes the text of the menu request; the labels are copied into an array
            // for setLabels.
            menu.setText(title);
            String[] labels = new String[labelList.size()];
            for (int i=0; i<labelList.size(); i++)
            {
                labels[i] = labelList.get(i);
            }
            menu.setLabels(labels);
            menu.setTimeout(maintenanceTimeout);
            // Loops until the device response is unsuccessful, for instance on timeout, or a
            // Cancel action is chosen. After a submenu returns, continue shows this menu again.
            while (true)
            {
                DeviceResponse menuResponse = host.deviceAccess(menu);
                if (!menuResponse.isSuccessful())
                    return;

                // Selections are 1-based; zero or a negative value is only logged and the menu is
                // shown again.
                int selection = menuResponse.getOperatorInputInt();
                if (selection > 0)
                {
                    String action = actionList.get(selection-1);
                    if (MENU_CANCEL.equalsIgnoreCase(action))
                        return;

                    if (action.startsWith(MENU_MENU))
                    {
                        // The part after the Menu prefix is parsed as the submenu number, so
                        // "Menu2" opens AdminMenu2.* with the chosen label as its title.
                        showMenu(Integer.parseInt(action.substring(MENU_MENU.length())), labelList.get(selection-1));
                        continue;
                    }
                    // Other actions run through menuAction, and afterwards the same menu
                    // reappears.
                    menuAction(action);
                }
                else
                {
                    log.error("Invalid selection <"+selection+">");
                }
            }
        }
        else
        {
            // A preselected action runs once, without the menu loop.
            menuAction(preselection);
        }
    }

    private void menuAction(String action)
    {
        // Each merchant-field branch prefills the request with the current value (name and key
        // decrypted first) and stores the input only if it is non-null and non-empty. An empty
        // entry or a failed request leaves the stored value unchanged.
        if (MENU_MERCHANT_NAME.equalsIgnoreCase(action))
        {
            CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
            DeviceRequest req = new DeviceRequest(
                                       5,
                                       "TXT_MERCHANT_NAME");
            req.setAutofill(merchant.getDecryptedName());
            DeviceResponse resp = host.deviceAccess(req);
            if (resp.isSuccessful())
            {
                String result = resp.getOperatorInput();
                if (null != result && result.length() > 0)
                {
                    merchant.setName(result);
                }
            }
        }
        else
        if (MENU_MERCHANT_KEY.equalsIgnoreCase(action))
        {
            CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
            DeviceRequest req = new DeviceRequest(
                                       5,
                                       "TXT_MERCHANT_KEY");
            req.setAutofill(merchant.getDecryptedKey());
            DeviceResponse resp = host.deviceAccess(req);
            if (resp.isSuccessful())
            {
                String result = resp.getOperatorInput();
                if (null != result && result.length() > 0)
                {
                    merchant.setKey(result);
                }
            }
        }
        else
        if (MENU_MERCHANT_SITE.equalsIgnoreCase(action))
        {
            CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
            DeviceRequest req = new DeviceRequest(
                                       5,
                                       "TXT_MERCHANT_SITE");
            req.setAutofill(merchant.getSiteId());
            DeviceResponse resp = host.deviceAccess(req);
            if (resp.isSuccessful())
            {
                String result = resp.getOperatorInput();
                if (null != result && result.length() > 0)
                {
                    merchant.setSiteId(result);
                }
            }
        }
        else
        if (MENU_MERCHANT_DBA.equalsIgnoreCase(action))
        {
            CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
            DeviceRequest req = new DeviceRequest(
                                       5,
                                       "TXT_MERCHANT_DBA");
            req.setAutofill(merchant.getDba());
            DeviceResponse resp = host.deviceAccess(req);
            if (resp.isSuccessful())
            {
                String result = resp.getOperatorInput();
                if (null != result && result.length() > 0)
                {
                    merchant.setDba(result);
                }
            }
        }
        else
        if (MENU_MERCHANT_TID.equalsIgnoreCase(action))
        {
            CayanMerchantInfo merchant = CayanMerchantInfo.getMerchantInfo();
            DeviceRequest req = new DeviceRequest(
                                       5,
                                       "TXT_MERCHANT_TID");
            req.setAutofill(merchant.getTid());
            DeviceResponse resp = host.deviceAccess(req);
            if (resp.isSuccessful())
            {
                String result = resp.getOperatorInput();
                if (null != result && result.length() > 0)
                {
                    merchant.setTid(result);
                }
            }
        }
        else
        if (MENU_GENIUS.equalsIgnoreCase(action))
        {
            // The status report needs periodic polling and a cached status; otherwise a fixed
            // "unknown" message is shown.
            if (!bStatusChecks || null == statusInfo)
            {
                host.display("Genius - STATUS UNKNOWN", true);
            }
            else
            {
                String status = "Genius "+statusInfo.getStatus() +
                    "\n Application version "+statusInfo.getApplicationVersion() +
                    "\n OS version          "+statusInfo.getOsVersion() +
                    "\n Serial number       "+statusInfo.getSerialNumber();

                host.display(status, true);
            }
        }
        else
        {
            // Any action not recognised above is shown to the operator as plain text.
            host.display(action, true);
        }
    }


    /*
     * Toggle CED logging.
     */
    public static synchronized void setTarget(int reason, final boolean enable)
    {
		// Only TARGET_STATUS and TARGET_LID have switches; any other reason is ignored.
		switch(reason)
		{
			case TARGET_STATUS:
			{
	            LOG_STATUS = enable ? 1 : 0;
				break;
			}

			case TARGET_LID:
			{
	            LOG_LID = enable ? 1 : 0;
				break;
			}
        }
    }


    /**
     * Get CED target if enabled.
     *
     * @param reason
     * @return String target or null if disabled.
     */
    public synchronized String getTarget(int reason)
    {
		// TARGET_DEFAULT, or any reason without a case, skips the switch checks and always
		// receives the address string.
		switch(reason)
		{
			case TARGET_STATUS:
			{
                if (0 == LOG_STATUS)
                {
                    return null;
                }
                break;
            }

            case TARGET_LID:
			{
                if (0 == LOG_LID)
                {
                    return null;
                }
                break;
            }
        }

        // update with latest genius location
        String target = properties.getProperty("ced.ip")
                        + ":"
                        + properties.getProperty("ced.port");

        // The target is "ced.ip:ced.port" as currently set in properties, for example "host:80".
        return target;
    }


    /**
     * Get action url from properties
     *
     * @param action http request type
     * @return url string.
     */
    public String getActionUrl(String action)
    {
    	// The action's property value is a template. Every occurrence of cedIp and then cedPort is
    	// replaced with the configured IP and port; callers append query parameters such as
    	// &Format=XML afterwards.
    	String url = properties.getProperty(action);
    	String newValue = properties.getProperty("ced.ip");
    	url = url.replace("cedIp",newValue);
    	newValue = properties.getProperty("ced.port");
    	url = url.replace("cedPort",newValue);
        return url;
    }

    /**
     * Get action timeout from properties
     *
     * @param action http request type
     * @return int timeout.
     */
    public int getActionTimeout(String action)
    {
        // Timeouts are seconds and feed httpExchange's sleep: get_tk defaults to 600, status
        // checks to 1, and every other action, including cancel_order, uses ced.item.timeout with
        // a default of 1.
        if ( ACTION_GET_TK.equals(action) )
        {
            return Integer.valueOf(properties.getProperty("ced.get.timeout", "600"));
        }
        else if ( ACTION_STATUS_CHECK.equals(action) )
        {
            return Integer.valueOf(properties.getProperty("ced.status.timeout", "1"));
        }
        else
        {
            return Integer.valueOf(properties.getProperty("ced.item.timeout", "1"));
        }
    }

	
	/*
	 * EPSCore Authorization
	 */
    @Override
    public EPSResult authorise( EPSRequest request )
    {
        // check we are operational
        if ( !isOperational(true) )
        {
            // isOperational(true) has already shown the reason to the operator before this failure
            // is returned.
            return new EPSResult(false);
        }

        if (bStatusChecks)
        {
            // Speeds polling up to the active interval while the payment runs, and restores the
            // inactive interval once authoriseInternal returns.
            statusMngr.setEnabled(bStatusChecks,
                Integer.valueOf(properties.getProperty("ced.status.interval", "2")));
        }

        // Turns on the cashier status messages in statusCallback until authoriseInternal returns.
        bCashierProgress = true;

        EPSResult result = authoriseInternal( request );

        if (bStatusChecks)
        {
            statusMngr.setEnabled(bStatusChecks,
                Integer.valueOf(properties.getProperty("ced.status.interval.inactive", "2")));
        }

        bCashierProgress = false;

        return result;
    }
   
    /**
    * Returns true if the given <code>text</code> is <code>null</code> or
    * empty. False otherwise.
    */
   private boolean isNullOrEmpty(String text)
   {
       return (text == null) || text.isEmpty();
   }
   
   /**
    * Returns the Http response as a string
    * 
    * @param connection the HTTP connection to be read
    * @return Http response as a string, or null on failure
    */
   private String readResponse(HttpURLConnection connection)
   {
       String response = null;
       // Lines are joined without separators, so a multi-line XML reply arrives as one string.
       try (BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream())))
       {
           StringBuilder data = new StringBuilder(256);
           String decodedString;
           while ((decodedString = in.readLine()) != null) {

               data.append(decodedString);
           }

           response = data.toString();
       }
       catch ( IOException e )
       {
           try
           {
               // On a read failure the HTTP status code and message are logged and null is
               // returned; the connection is disconnected in every case.
               log.error("http failed - " 
                   + connection.getResponseCode()
                   + "/"
                   + connection.getResponseMessage(), e);
           }
           catch ( Exception e2 )
           {
               log.error("HttpSession error", e2 );
           }
       }
       finally
       {
           connection.disconnect();
       }
       return response;
   }
   
   /**
    * Periodically checks the device screen. If it is on the payment page,
    * returns the current screen number, else recheck until it reaches the set maximum attempt value. 
    * At the end this method returns the current screen of the device
    * @return Current screen of the device.
    */
   private int processDeviceStatusRequest()
   {
       // Waits before every check, including the first. With interval 3 and 3 attempts, it checks
       // at about 3, 6 and 9 seconds and stops early once the screen is STATUS_MAIN_PAYMENT. If
       // that screen never appears, the last screen seen is returned.
       int counter = 0;
       int screen;
       do
       {
           pause(checkDeviceScreenInterval);
           
           screen = getDeviceScreen();
           
           if (screen == STATUS_MAIN_PAYMENT)
           {
               log.info("Device is on the payment screen."
                       + "Sending the manual keyed entry is now allowed.");
               return screen;
           }
           
           counter++;
       }
       while ( counter < checkDeviceScreenMaxAttempt );
       
       log.info("The device is not on the payment screen, its screen is " + screen );
       return screen;
       
   }
   
   /**
    * Establishes a connection with the given urlString. 
    * 
    * @param urlString The url string to be connected
    * @return the connection
    * @throws IOException If connection is not established
    */
   private HttpURLConnection connect( String urlString ) throws IOException
   {
       // Only HTTPS connections get the custom hostname verifier and the static socket factory;
       // plain HTTP connections are opened as they are.
       URL url = new URL(urlString);
       HttpURLConnection connection = (HttpURLConnection) url.openConnection();
       if ( connection instanceof HttpsURLConnection )
       {
           ((HttpsURLConnection) connection).setHostnameVerifier(new MyHostnameVerifier());
           ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
       } 
       connection.setRequestMethod("GET");
       // The read timeout is given in seconds and converted to milliseconds, so the default 300
       // becomes 300000.
       connection.setReadTimeout(deviceResponseReadtimeout * 1000 );
       // connect() is called before the log line, so the message appears only once the connection
       // has opened.
       connection.connect();
       
       log.info("Connecting to " + urlString);
       return connection;
   }
   
   public CayanProperties getCayanProperties()
   {
       return properties;
   }
   
   /**
    * Authorization using the key-entered card numbers
    * 
    * @param request
    * @param timeout
    * @param transportKey
    * @return the EPSResult as the result of the authorization
    * @throws SOAPException
    */
   private EPSResult processManualKeyEntry(EPSRequest request, int timeout, String transportKey) throws SOAPException
 {
     // Sequence: open a session on the get_tk URL with the transport key, poll until the device
     // shows the payment screen, send the keyed-sale request, and if that succeeds wait the full
     // timeout before reading the payment reply from the first session.
     log.info( "Processing customer not present request." );
     EPSResult result = new EPSResult(false);
     try
     {
         // Initiate the transaction and start waiting for the server response
         String initiateTransactionURL = getActionUrl(ACTION_GET_TK);
         
         // The transport key is appended right after the template text, so the get_tk template
         // must end where the key belongs.
         initiateTransactionURL += transportKey + "&Format=XML"; 
         
         // This session is created before the device screen is polled and is read only after the
         // keyed-sale request succeeds.
         HttpSession manualEntrySession = new HttpSession(initiateTransactionURL, ACTION_GET_TK, deviceResponseReadtimeout);
         
         // Determine current device screen status, if it is on the payment page, continue with the rest                 
         int deviceScreen = processDeviceStatusRequest();
         
         // If the payment screen is not reached within the attempts, the device session is aborted
         // and an unsuccessful result is returned without sending the keyed-sale request.
         if ( deviceScreen != STATUS_MAIN_PAYMENT)
         {
             log.error("Device is not on the payment screen, we are not sending the manual entry request!");
             abort();
             return result;
         }
         
         // Send the keyed entry request
         log.info("Sending the keyed entry request to the CED.");
         String keyedEntryURL = getActionUrl(ACTION_KEYED_SALE);
         
         keyedEntryURL += "&Format=XML";
         
         // The keyed-sale request is read synchronously through connect and readResponse, not
         // through httpExchange.
         HttpURLConnection manualEntryConnection = connect(keyedEntryURL);
         String keyedEntryResponse = readResponse( manualEntryConnection );
         
         if ( !isNullOrEmpty(keyedEntryResponse))
         {
             log.info("Keyed entry response: " + keyedEntryResponse);
             CayanKeyedSaleResponse manualEntryPayResponse = new CayanKeyedSaleResponse(keyedEntryResponse);
             EPSResult manualEntryEPSResult = manualEntryPayResponse.getEPSResult();
             
             // A keyed-sale reply that does not parse to a successful result is only logged, and
             // the initial unsuccessful result is returned.
             if ( manualEntryEPSResult != null && manualEntryEPSResult.isSuccessful())
             {
                 log.info("Manual entry request is successful. Waiting for the actual payment response.");
                 
                 // Wait for the response from Initiate Transaction URL         
                 pause(timeout);
                 
                 // Read after the full timeout; an empty reply is treated as a timeout and the
                 // transaction is aborted.
                 String paymentResponse = manualEntrySession.getResponse();
                 if ( !isNullOrEmpty( paymentResponse ) )
                 {
                     log.info(paymentResponse);
                     CayanPaymentResponse payResponse = new CayanPaymentResponse(paymentResponse);
                     result = payResponse.getEPSResult(request);
                 
                     // The signature is removed from this path's result, so no operator signature
                     // check follows.
                     result.setSignature(null);
                     if (result.isSuccessful())
                     {
                         // On success, the transport key travels as miscellaneous data for later
                         // operations on this payment.
                         result.setMiscellaneousData(transportKey);
                     } else
                     {
                         log.error("CNP payment is not sucessful!");
                     }
                     
                 }
                 else
                 {
                     // null response detected
                     log.info("cnp timeout detected. aborting transaction");
                     abort();
                     log.info("cnp timeout detected. sent abort to device");
                 }
             } 
             else
             {
                 log.error("Keyed request is not successful!");
             }
         }
         else
         {
             // null response detected
             log.info("cnp timeout detected. aborting transaction");
             abort();
             log.info("cnp timeout detected. sent abort to device");
         }
     }
     catch (Exception ex)
     {
         // Any exception leaves result as it was when the exception was thrown: the initial
         // unsuccessful result or one already parsed.
         log.error( "authorisation error" , ex );
     }

     return result;
 }
   
   /**
    * Pauses the current thread by (seconds*1000) number of milliseconds. 
    * 
    * @param seconds Second interval. 
    */
   private void pause (long seconds)
   {
       try
       {
           // seconds is a long, so 1000 * seconds is computed in long arithmetic.
           Thread.sleep(1000 * seconds);
       }
       catch (InterruptedException x)
       {
           log.warn("Current thread is interrupted!");
       }
   }
   
    /*
     * EPSCore populated request
     */
    private EPSResult authoriseInternal(EPSRequest request)
    {
        // A new payment discards the stored device request, so abort during the payment takes the
        // session-cancel path unless deviceAccess sets a new one.
        currentDeviceRequest = null;
        
        log.debug("cayancore - authorise action " + request.getAction());

        // check for tokenised refund request
        final boolean bTokenisedRefund = isTokenisedRefund(request);

        // switch to required mode
        int action = request.getAction();
        // Actions 1, 5 and 16, and action 2 when no card token is present, go through staging and
        // the device. A tokenised action 2 and the other listed numbers are sent to the handlers
        // further down.
        if (action == 1
        ||  action == 5
        ||  action == 16
        || (action == 2 && !bTokenisedRefund)
        )
        {
            try
            {
                // For action 2 without the customer present, a result built from code 15 is
                // returned before anything is staged.
                if (request.isCustomerNotPresent() && action == 2)
				{
					// manual mode does not support refunds - so generate an error
					return new EPSResult(15);
                }
				
                // STAGE TRANSACTION
                cayanConn = new CayanConnection(CayanConnection.CREATE_TXN_SERVICE, properties);

                if (null != cayanConn)
                {
                    // Staging over SOAP supplies the transport and validation keys that the device
                    // request needs.
                    SOAPMessage rspMsg = cayanConn.msgExchange(new CayanStageTransactionRequest(request, properties));

                    CayanStageTransactionResponse stageResponse = new CayanStageTransactionResponse(rspMsg, properties);
                    String transportKey = stageResponse.getTransportKey();
                    String validationKey = stageResponse.getValidationKey();
                    // Without both keys, the code logs, falls through to "no connection" and ends
                    // at the generic failure display.
                    if (null != transportKey && null != validationKey)
                    {
                        host.display("TXT_PROCESSING_PAYMENT");

                        // process payment
                        int timeout = getActionTimeout(ACTION_GET_TK);
						
						EPSResult result = null;
						if (request.isCustomerNotPresent())
						{
							result = processManualKeyEntry(request, timeout, transportKey);
							
                            // Receipts are printed here only when they are not embedded and sale
                            // printing is on; printing also strips the text from the result.
                            if (!embeddedReceipt && printEmbeddedReceiptSale) printReceipt(result);

                            // restart the item display session on the next progress check
                            restartActiveTransaction = true;

                            // With auto.report on, a details report is requested for the transport
                            // key after the payment.
                            if (isAutoReportEnabled()) createReport(request, transportKey);

							return result;
						}
						
						// cashier present / swipe
						
                        String target = getTarget(TARGET_DEFAULT);

                        String url = getActionUrl( ACTION_GET_TK );
                        
                        url += transportKey + "&Format=XML";
   
                        // This call waits the full get_tk timeout inside httpExchange before
                        // reading the device reply.
                        String httpResponse = httpExchange(url, timeout, target, ACTION_GET_TK, false);
                        // The reply is parsed before the null check, so a timed-out call still
                        // yields whatever result CayanPaymentResponse produces from null, and that
                        // result is returned after the abort.
                        CayanPaymentResponse payResponse = new CayanPaymentResponse(httpResponse);
                        result = payResponse.getEPSResult(request);
                        
                        if (httpResponse == null) 
                        {
                            // null response detected
                            log.info("timeout detected. aborting transaction");
                            
                            abort();
                            
                            log.info("timeout detected. sent abort to device");
                            
                            return result; 
                        }
                        
                        // Only a successful payment goes through signature verification and a
                        // possible void.
                        if (result != null && result.isSuccessful())
                        {
                            EPSResult reversalResult = null;

                            // The transport key is attached before verification, so it is present
                            // whether or not the payment is later reversed.
                            result.setMiscellaneousData(transportKey);

                            try
                            {
                                // verify signature if possible
                                if (signatureVerification)
                                {
                                    // With verification on and a signature captured, the operator
                                    // must confirm it. A null response or a "no" throws, which
                                    // triggers the void below.
                                    Point[] signature = result.getSignature();
                                    if (signature != null)
                                    {
                                        DeviceRequest devRq = new DeviceRequest(3);
                                        devRq.setText("TXT_VALIDATE_SIGNATURE");
                                        devRq.setSignature(signature);
                                        devRq.setTimeout(operatorResponseTimeout);
                                        DeviceResponse devRsp = host.deviceAccess(devRq);
                                        if (devRsp == null || !devRsp.getOperatorInputBoolean())
                                        {
                                            // signature has been declined by the operator- exit
                                            throw new Exception("signature declined");
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // Any exception in the verification block, not only a declined
                                // signature, leads to the void attempt.
                                log.error("", e);

                                // rollback transaction on failed signature verification
                                try
                                {
                                    cayanConn = new CayanConnection(CayanConnection.CREDIT_SERVICE, properties);

                                    if (null != cayanConn)
                                    {
                                        // create an 'Original transaction' with relevant information
                                        EPSOriginalTransaction originalTransaction = new EPSOriginalTransaction();
                                        // The void request finds the payment through its acquirer
                                        // reference, carried on an original transaction attached
                                        // to the request.
                                        originalTransaction.setAcquirerTransactionReference( result.getAcquirerTransactionReference() );
                                        request.setOriginalTransaction(originalTransaction);
                                        // send a void for the authorised transaction
                                        rspMsg = cayanConn.msgExchange(new CayanVoidTransactionRequest(request, properties));

                                        CayanVoidTransactionResponse response = new CayanVoidTransactionResponse(rspMsg, properties);
                                        reversalResult = response.getEPSResult();
                                   }
                                }
                                catch (Exception ee)
                                {
                                    log.error("reversal error", ee);
                                }
                            }

                            // reversalResult is non-null only when a void was attempted and
                            // answered. A successful void replaces the result and is marked
                            // unsuccessful. A failed void keeps the original successful result
                            // and, if configured, shows the failure dialog.
                            if (reversalResult != null)
                            {
                                if (reversalResult.isSuccessful())
                                {
                                    // return reversal result (acquirer transaction details)
                                    result = reversalResult;
                                    // resolve as unsuccessful (transaction aborted)
                                    result.setSuccessful(false);
                                }
                                else
                                {
                                    // reversal failed dialog
                                    if (reversalDialog)
                                    {
                                        DeviceRequest devRq = new DeviceRequest(2);
                                        devRq.setText("TXT_REVERSAL_FAILED");
                                        devRq.setTimeout(operatorResponseTimeout);
                                        host.deviceAccess(devRq);
                                    }
                                }
                            }

                            // Printing happens after any reversal, so the receipt matches the
                            // result actually returned.
                            if (!embeddedReceipt && printEmbeddedReceiptSale) printReceipt(result);

                            // restart the item display session on the next progress check
                            restartActiveTransaction = true;

                        }
                        else if (result != null)
                        {
                            // Abort response detected (retain details already set within result)
                            if (!embeddedReceipt && printEmbeddedReceiptSale) printReceipt(result);

                            // restart the item display session on the next progress check
                            restartActiveTransaction = true;
                        }

                        // The auto report runs for every non-null outcome of this path.
                        if (isAutoReportEnabled()) createReport(request, transportKey);

                        return result;
                    }
                    else
                    {
                        log.info("no transport/validation key");
                    }
                }
                // Also reached after the missing-keys branch, since that branch only logs.
                log.info("no connection");
            }
            catch (Exception e)
            {
                // Any exception in this path ends at the generic failure display below.
                log.error( "authorisation error", e );
            }
        }
        else if (action == 2 && bTokenisedRefund)
        {
            // Tokenised refunds use the SOAP credit service directly, with no device interaction.
            return processRefund(request);
        }
        else if (action == 3
                 ||  action == 22
                 ||  action == 25
                 ||  action == 23)
        {
            // These actions are voided through the SOAP credit service.
            return processVoid(request);
        }
        else if (action == 8)
        {
            // Post-authorisation goes to the credit service without touching the device.
            return processFinancialAdvice(request);
        }
        else if (action == 15
                 ||  action == 4
                 ||  action == 24)
        {
            EPSResult epsResult = processGiftCardLoadOrActivate(request);

            if (epsResult != null)
            {
                return epsResult;
            }
            else
            {
                // A null gift result shows TXT_ACTION_FAILED here, and control then also reaches
                // the generic failure display below.
                host.display("TXT_ACTION_FAILED", true);
            }
        }
        else if (action == 17)
        {
            EPSResult epsResult = processGiftCardBalanceEnquiry(request);

            if (epsResult != null)
            {
                return epsResult;
            }
            else
            {
                host.display("TXT_ACTION_FAILED", true);
            }
        }

        // The action number is appended to the message key, so an unhandled action such as 9 shows
        // "TXT_ACTION_FAILED 9".
        host.display("TXT_ACTION_FAILED " + action, true);

        return new EPSResult(false);
    }

    private void createReport(EPSRequest request,String transportKey) throws SOAPException {

        // A local connection is used, so the field cayanConn keeps its previous value.
        CayanConnection cayanConn = new CayanConnection(CayanConnection.REPORT_SERVICE, properties);

        if (null != cayanConn)
        {
            // A non-empty transport key is copied into the request's miscellaneous data before the
            // details request is built.
            if (null != transportKey && 0 != transportKey.length())
            {
                request.setMiscellaneousData(transportKey);
            }

            SOAPMessage repMsg = cayanConn.msgExchange(new CayanDetailsTransactionRequest(request, properties));

            // The response object is constructed but not used afterwards.
            new CayanDetailsTransactionResponse(repMsg, properties);
        }

    }
    
    /**
     * Check whether to automatically generate an onDemand report using the details from a completed transaction.
     */
    private boolean isAutoReportEnabled() {

        // Only "true", in any case, enables the report; the default is off.
        String autoReport = properties.getProperty("auto.report",
                "false");

        return "true".equalsIgnoreCase(autoReport);

    }

    /**
     * Print the receipt text of the result and remove it from the EPSResult.
     * @param result
     */
    private void printReceipt(EPSResult result)
    {

        // The receipt lines are sent as a device request of type 30. The text is cleared
        // afterwards even if there was none, so a printed receipt is never also returned to the
        // caller.
        String[] receipt = result.getText();
        if (receipt != null)
        {
            DeviceRequest devRq = new DeviceRequest(30);
            devRq.setText(receipt);
            host.deviceAccess(devRq);
        }
        receipt = null;
        result.setText(receipt);
    }
    
    /**
     * Balance inquiry  
     */
    private EPSResult processGiftCardBalanceEnquiry(EPSRequest request)
    {
        try
        {
            // Follows the same stage-then-get_tk pattern as a payment, but with no abort on
            // timeout, no signature check and no item display restart.
            cayanConn = new CayanConnection(CayanConnection.CREATE_TXN_SERVICE, properties);

            SOAPMessage rspMsg = cayanConn.msgExchange(new CayanStageTransactionRequest(request, properties));

            CayanStageTransactionResponse stageResponse = new CayanStageTransactionResponse(rspMsg, properties);
            String transportKey = stageResponse.getTransportKey();
            String validationKey = stageResponse.getValidationKey();
            if (null != transportKey && null != validationKey)
            {
                host.display("TXT_WAITING_FOR_GIFTCARD");

                int timeout = getActionTimeout(ACTION_GET_TK);
                String target = getTarget(TARGET_DEFAULT);

                String url = getActionUrl(ACTION_GET_TK);
                url += transportKey + "&Format=XML";

                String httpResponse = httpExchange(url, timeout, target, ACTION_GET_TK, false);

                CayanPaymentResponse enquiryResponse = new CayanPaymentResponse(httpResponse);
                EPSResult result = enquiryResponse.getEPSResult(request);
                if (result != null && result.isSuccessful())
                {
                    result.setMiscellaneousData(transportKey);
                    // The balance receipt prints only for a successful enquiry and ignores
                    // printEmbeddedReceiptGift.
                    if (!embeddedReceipt) printReceipt(result);
                }
                return result;
            }
        }
        catch (Exception e)
        {
            log.error("balance inquiry error", e);
        }
        // null tells authoriseInternal to show TXT_ACTION_FAILED.
        return null;
    }

    /**
     * Gift card Load/Deduct/Activate 
     */
    private EPSResult processGiftCardLoadOrActivate(EPSRequest request)
    {
        try
        {
            // Same staging and device exchange as a balance enquiry, followed by an item display
            // restart.
            cayanConn = new CayanConnection(CayanConnection.CREATE_TXN_SERVICE, properties);

            SOAPMessage rspMsg = cayanConn.msgExchange(new CayanStageTransactionRequest(request, properties));

            CayanStageTransactionResponse stageResponse = new CayanStageTransactionResponse(rspMsg, properties);
            String transportKey = stageResponse.getTransportKey();
            String validationKey = stageResponse.getValidationKey();
            if (null != transportKey && null != validationKey)
            {
                host.display("TXT_WAITING_FOR_GIFTCARD");

                int timeout = getActionTimeout(ACTION_GET_TK);
                String target = getTarget(TARGET_DEFAULT);

                String url = getActionUrl(ACTION_GET_TK);
                url += transportKey + "&Format=XML";

                String httpResponse = httpExchange(url, timeout, target, ACTION_GET_TK, false);

                CayanPaymentResponse loadResponse = new CayanPaymentResponse(httpResponse);
                EPSResult result = loadResponse.getEPSResult(request);
                // Both the receipt printing and the transport key assignment sit inside the
                // non-embedded check. With embedded receipts, a successful load returns without
                // the key as miscellaneous data.
                if (result != null && !embeddedReceipt)
                {
                    if (printEmbeddedReceiptGift) printReceipt(result);
                    
                    if (result.isSuccessful())
                    {
                        result.setMiscellaneousData(transportKey);
                    }
                }

                // restart the item display session on the next progress check
                restartActiveTransaction = true;

                // The result may be null when the device reply produced none; the restart flag is
                // set either way.
                return result;
            }
        }
        catch (Exception e)
        {
            log.error("add/load/activate/deduct error", e);
        }
        return null;
    }
    
    
    /*
     * POST AUTH - capture open authorization
     */
    private EPSResult processFinancialAdvice( EPSRequest request )
    {
        // Starts unsuccessful, so a failing SOAP exchange returns false rather than null.
        EPSResult result = new EPSResult(false);

        try
        {
            cayanConn = new CayanConnection(CayanConnection.CREDIT_SERVICE, properties);

            SOAPMessage rspMsg = cayanConn.msgExchange(new CayanPostAuthTransactionRequest(request, properties));

            CayanPostAuthTransactionResponse finAdviceResponse = new CayanPostAuthTransactionResponse(rspMsg, properties);
            result = finAdviceResponse.getEPSResult();
        }
        catch (Exception e)
        {
            log.error( "Financial advice error", e );
        }

        return result;
    }

    
    /*
     * VOID
     */
    private EPSResult processVoid( EPSRequest request )
    {
        // Starts unsuccessful; if the exchange throws, neither the dialog, the receipt nor the
        // restart flag is handled.
        EPSResult result = new EPSResult(false);

        try
        {
            cayanConn = new CayanConnection(CayanConnection.CREDIT_SERVICE, properties);

            SOAPMessage rspMsg = cayanConn.msgExchange(new CayanVoidTransactionRequest(request, properties));
            CayanVoidTransactionResponse response = new CayanVoidTransactionResponse(rspMsg, properties);
            result = response.getEPSResult();

            
            // reversal failed dialog
            if (!result.isSuccessful())
            {
                // The reversal-failed dialog appears only when ReversalDialog is true; it waits at
                // most the operator timeout.
                if (reversalDialog)
                {
                    DeviceRequest devRq = new DeviceRequest(2);
                    devRq.setText("TXT_REVERSAL_FAILED");
                    devRq.setTimeout(operatorResponseTimeout);
                    host.deviceAccess(devRq);
                }
            }

            // The receipt is printed for failed voids as well, whenever receipts are not embedded.
            if (!embeddedReceipt) printReceipt(result);

            // restart the item display session on the next progress check
            restartActiveTransaction = true;
        }
        catch (Exception e)
        {
            log.error( "reversal error", e );
        }

        return result;
    }

    
    /**
     * REFUND
     */
    private EPSResult processRefund( EPSRequest request )
    {
        // Unlike voids and payments, a refund does not set restartActiveTransaction.
        EPSResult result = new EPSResult(false);

        try
        {
            cayanConn = new CayanConnection(CayanConnection.CREDIT_SERVICE, properties);

            SOAPMessage rspMsg = cayanConn.msgExchange(new CayanRefundTransactionRequest(request, properties));
            CayanRefundTransactionResponse refundResponse = new CayanRefundTransactionResponse(rspMsg, properties);
            result = refundResponse.getEPSResult();

            // The receipt text is printed and removed unless receipts are embedded.
            if (!embeddedReceipt) printReceipt(result);
        }
        catch (Exception e)
        {
            log.error( "tokenized refund error", e );
        }

        return result;
    }
	
	
    private boolean isTokenisedRefund( EPSRequest request )
    {
        // A refund counts as tokenised only for action 2 with a card whose token is non-null and
        // non-empty.
        boolean bTokenisedRefund = false;
        // check for tokenised refund
        if (request.getAction() == 2)
        {
            EPSCard origTran = request.getCard();
            if (origTran != null)
            {
                String origRef = origTran.getToken();
                if (origRef != null && origRef.length() > 0)
                {
                    log.info("tokenized refund");
                    bTokenisedRefund = true;
                }
            }
        }
        return bTokenisedRefund;
    }


    private boolean progressLogonCheck()
    {
        // With both IDs present, the update continues. Otherwise it logs on with the session's
        // workstation ID, which sets posId and copies it into operatorId if none exists, resets
        // the transaction state and returns false so the caller skips this update.
        if (posId != null && operatorId != null)
        {
            return true;
        }
        else
        {
            log.info("progressCheck - logon missing ");
            OPISaleStateNotificationSession saleStateSession = (OPISaleStateNotificationSession)host.getSession();
            logon(saleStateSession.getWorkstationID());

            // reset active transaction
            activeTransaction = 0;
            restartActiveTransaction = false;

            return false;
        }
    }

    private boolean progressCheck()
    {
        // Sends the deferred START after a completed payment. The method always returns true, so
        // its caller's early return is never taken.
        if (restartActiveTransaction)
        {
            if (itemMngr != null)
            {
                log.info("CommandStart progressCheck - sending start");
                itemMngr.queue(activeTransaction,
                    new CayanItemDisplaySessionCommand(CayanItemDisplaySessionCommand.cmdEnum.START));
            }

            // reset state
            restartActiveTransaction = false;
        }

        return true;
    }

    public void posTransactionInProgress( final boolean posTransactionInProgress )
    {
        // Clearing the stored device request means a later abort cancels the session rather than a
        // single input.
        currentDeviceRequest = null;
        
        log.info("cayancore - posTransactionInProgress - "+posTransactionInProgress);

        // The first update after a logoff only performs the implicit logon and is otherwise
        // dropped.
        if (!progressLogonCheck())
        {
            return;
        }

        // is Genius available ?
        if (!isOperational(false) || (bStatusChecks && null == statusInfo ))
        {
            // With periodic polling, updates are dropped silently while no status is cached.
            return;
        }

        if (posTransactionInProgress)
        {
            if (!progressCheck())
            {
                return;
            }

            // Line items are sent only after posTransactionInProgress(long) has recorded a
            // non-zero transaction.
            if (activeTransaction != 0)
            {
                OPISaleStateNotificationSession saleStateSession = (OPISaleStateNotificationSession)host.getSession();

                // Build list of line items
                List<EPSProduct> activeProducts = saleStateSession.getProducts();
                // An empty basket is still sent. A missing running total and tax are set to zero
                // on the session so that LineItemUpdate gets values.
                if (activeProducts.size() == 0)
                {
                    log.debug("transaction in progress, but no item details (yet?)");
                    if (saleStateSession.getRunningTotal() == null)
                    {
                        log.warn("transaction in progress, but no running total - assuming zero");
                        saleStateSession.setRunningTotal(BigDecimal.ZERO);
                        saleStateSession.setRunningTotalTax(BigDecimal.ZERO);
                    }
                }

                // Build list of tenders (including tendered amounts)
                List<EPSTender> activeTenders;

                // Once getTenders has failed, it is never called again in this instance, and an
                // empty list is used.
                if (!failedEFTLinkGetTenders)
                {
                    try
                    {
                        activeTenders = saleStateSession.getTenders();
                    }
                    catch (RuntimeException e)
                    {
                        log.warn(e.getMessage());
                        log.warn("failed to retrieve tenders from EFTLink, likely due to earlier EFTLink version in use");
                        failedEFTLinkGetTenders = true;
                        activeTenders = new ArrayList<>();
                    }
                }
                else
                {
                    activeTenders = new ArrayList<>();
                }

                if (activeTenders.size() != 0)
                    log.debug("tenders received in transaction details");

                // The update is queued on itemMngr, not sent inline, and tagged with
                // activeTransaction.
                log.info("queueing LineItem update");

                // send data to Genius
                itemMngr.queue(activeTransaction,
                    new LineItemUpdate(activeProducts, activeTenders, saleStateSession.getRunningTotal(), saleStateSession.getRunningTotalTax()));

                log.info("queueing LineItem update finished");
            }
        }
        // transaction completed
        else if (activeTransaction != 0)
        {
            // Ending the sale queues END and resets activeTransaction, so later "not in progress"
            // calls only log.
            log.info("CommandEnd queueing SessionFinish");

            itemMngr.queue(activeTransaction,
                new CayanItemDisplaySessionCommand(CayanItemDisplaySessionCommand.cmdEnum.END));

            activeTransaction = 0;
        }
        else
        {
            log.info("no active transaction");
        }
    }

    public void posTransactionInProgress(long transactionNumber)
    {
        currentDeviceRequest = null;
        
        log.info("cayancore - posTransactionInProgress - "+transactionNumber);

        // check we are operational
        if (!isOperational(false) || transactionNumber == 0)
        {
            // Transaction number 0 is ignored, as is any call while the device is not operational.
            return;
        }

        // The logon check's result is ignored here, so the update below still runs; the inner call
        // repeats the check.
        progressLogonCheck();
        
		// save last transaction details
        if (transactionNumber != activeTransaction)
        {
            // A new transaction number queues a START and clears any pending restart, so
            // progressCheck will not send a second START. Repeated calls with the same number skip
            // the START.
            activeTransaction = transactionNumber;

            // reset state
            restartActiveTransaction = false;

            log.info("CommandStart posTransactionInProgress - sending start");
            itemMngr.queue(activeTransaction,
                new CayanItemDisplaySessionCommand(CayanItemDisplaySessionCommand.cmdEnum.START));
        }

        // Continues into the line item update for the recorded transaction.
        posTransactionInProgress(true);
    }

    private void cleanup()
    {
        // Polling is stopped; the interval argument is required by setEnabled but polling is being
        // disabled.
        if (bStatusChecks)
        {
            statusMngr.setEnabled(false,
                Integer.valueOf(properties.getProperty("ced.status.interval", "2")));
        }

        // With these cleared, the next line item update performs an implicit logon first.
        posId = null;
        operatorId = null;
    }

    
    /*
     * Shutdown
     */
    public void shutdown()
    {
        log.info("cayancore - shutdown");
        // abort runs before cleanup, while status polling is still enabled.
        abort();
        cleanup();
    }

    
    /*
     * Cancel the current device request, or the Genius session via the item display manager
     */
    public void abort()
    {
        log.info("cayancore - abort");

        // When not operational, for example with no merchant details or no cached status, nothing
        // is sent to the device.
        if (isOperational(false))
        {
            // If the stored device request is a cancellable input type, the cancel_order URL is
            // sent directly. Otherwise the whole session is cancelled through itemMngr with
            // transaction 0.
            if (CayanUtils.cancelAllowed(currentDeviceRequest, cancellableInputType)){
                log.info("Received a request to cancel the current device request.");
                if (!cancelRequest()){
                    log.warn("Request to cancel the device request failed.");
                }
            }
            else
            {
                if (itemMngr != null) 
                {
                    log.info("CommandCancel cayancore - abort");
                    itemMngr.queue(0, new CayanItemDisplaySessionCommand(CayanItemDisplaySessionCommand.cmdEnum.CANCEL));
                    log.info("cayancore - aborted");
                } 
                else 
                    abortTransaction();                
            }
        } 
        else 
            log.info("cayancore - abort not required");
    }

    
    /*
     * Cancel using a HTTP control connection
     */
    private void abortTransaction()
    {
        // In simulator mode only the log line remains; no HTTP request is sent.
        log.info("Aborting transaction - " + activeTransaction);

        if (!bSimulator)
        {
            String url = getActionUrl(ACTION_CANCEL_ORDER);
            url += "&Format=XML";
            String target = getTarget(TARGET_LID);
            // Uses the item timeout (default 1 second) through httpExchange, then parses the reply
            // even when it is null.
            String httpResponse = httpExchange(url, getActionTimeout(ACTION_CANCEL_ORDER), target, ACTION_CANCEL_ORDER, false);

            CayanCancelOrderResponse response = new CayanCancelOrderResponse(httpResponse);
            if (!response.isSuccessful())
            {
                log.error(response.errMessage());
            }
        }
    }

    
    /**
     * EPSCore capabilities
     *
     * supportsLoyalty
     * supportsReversal
     * supportsManualPAN
     * supportsCancellation
     */

    public boolean getCapLoyalty() { return false; }
    /**
     * Fixed capabilities: reversal and cancellation are reported as supported, loyalty and manual
     * PAN as not.
     */
    public boolean getCapReversal() { return true; }
    public boolean getCapManualPAN() { log.debug("cayancore - getCapManualPAN"); return false; }
    public boolean getCapCancellation() { log.debug("cayancore - getCapCancellation"); return true; }

    
    /**
     * Access to peripheral devices
     *
     * @return response from operator
     */
    @Override
    public DeviceResponse deviceAccess(DeviceRequest deviceRequest)
    {
        // The request is remembered before it is handled, so abort can cancel it while it runs; it
        // stays set until one of the clearing methods runs.
        currentDeviceRequest = deviceRequest;
        log.debug( "cayancore - deviceAccess");
        
        DeviceResponse response = null;
        
        switch ( deviceRequest.getAction() )
        {
            // customer question
            case 42:
                response = handleCustomerQuestion(deviceRequest);
                break;
            // data capture
            case 44:
                response = handleDataCapture(deviceRequest);
                break;
            // Every other action returns an unsuccessful response marked unsupported.
            default:
                log.warn( "Unsupported action - " + Utils.decodeDeviceRequestAction(deviceRequest.getAction(), 0));
                response = new DeviceResponse(false);
                response.setUnsupported(true);
                break;
        }
        
        return response;
    }
    
    /**
     * Send customer question request to the PED, process the server response.
     * 
     * @param deviceRequest POS request
     * @return the response to be returned to the POS after a server response.
     */
    protected DeviceResponse handleCustomerQuestion(DeviceRequest deviceRequest)
    {
        // Starts unsuccessful and stays so when there is no question text or the reply has no
        // status.
        DeviceResponse response = new DeviceResponse(false);
        
        String question = deviceRequest.getTextAsString();
        if ( question == null )
        {
            log.warn("Received a customer question request from POS but the question text is missing!");
            return response;
        }
        
        String target = getTarget(TARGET_DEFAULT);
        String url = getActionUrl(ACTION_GET_AGREEMENT);
        
        StringBuilder urlBuilder = new StringBuilder(url);
        // The request ID is "GetAgreement" followed by the workstation ID, for example
        // GetAgreement3.
        urlBuilder.append("&RequestID=GetAgreement").append(host.getSession().getWorkstationID());
        // The title is a single encoded space.
        urlBuilder.append("&Title=%20");
        
        // After encoding, an escaped "\n" in the question shows up as %5Cn and is rewritten to
        // %0A, an encoded line feed, so "A\nB" displays on two lines.
        String tmp = CayanUtils.encode(question);
        String encodedQuestion = null;
        if (tmp != null){
            // Turn escaped "\n" sequences into encoded line feeds
            encodedQuestion = tmp.replace("%5Cn", "%0A");
        }
        urlBuilder.append("&AgreementText=").append(encodedQuestion);
        // The button labels are appended as configured, without passing through CayanUtils.encode.
        urlBuilder.append("&AcceptLabel=").append(yesButtonLabel);
        urlBuilder.append("&DeclineLabel=").append(noButtonLabel);
        urlBuilder.append("&Format=XML");
        
        // Uses the get_tk timeout, so with defaults the call sleeps 600 seconds unless
        // interrupted.
        String httpResponse = httpExchange(urlBuilder.toString(), this.getActionTimeout(ACTION_GET_TK), target, ACTION_GET_TK, false);
       
        GetAgreementResponse getAgreementResponse = new GetAgreementResponse(httpResponse);
        String status = getAgreementResponse.getStatus();
        // Any status counts as answered. "Accepted" maps to Y; every other status, including
        // timeouts and cancellations, maps to N with success set.
        if (status != null){
            if (status.equalsIgnoreCase(ACCEPTED_STATUS)){
                response.setOperatorInput("Y");
            }
            else{
                response.setOperatorInput("N");
            }

            response.setSuccessful(true);
            log.info("Processed customer question successfully. Status is "+status);
        }
        
        return response;
    }
    
    /**
     * Process data capture request. Process the data capture request and send the corresponding
     *     GetCustomerInput request to the PED 
     *     OR
     *     call the signature capture method if it is a signature request.
     * 
     * @param deviceRequest Device request
     * @return the response to be returned to the POS after a server response or signature capture.
     */
    protected DeviceResponse handleDataCapture(DeviceRequest deviceRequest)
    {
        
        // Starts unsuccessful; a null pinpad input list returns it unchanged.
        DeviceResponse response = new DeviceResponse(false);
        
        String requestID = null;
        String name = null;
        // Default maximum length for text capture; phone numbers replace it below.
        String maxLength = String.valueOf(getCustomerInputMaxLength);
        String inputType = null;
        // Every capture request is sent with Optional=true.
        String optional = Boolean.TRUE.toString(); // input is always optional
        int inputID = 0;
        boolean isPIIData = false;
        String guidance = null;
        
        PinpadInput[] pinPadInputList = deviceRequest.getPinpadInputList();
        PinpadInput pinpadInput=null;
        if (pinPadInputList != null) {
            // Only the first entry of the input list is used.
            pinpadInput = pinPadInputList[0];
            inputID = pinpadInput.getId();
            isPIIData = pinpadInput.isPIIData();
            requestID = getCustomerInputRequestID(inputID);
            name = getName(inputID);
            
            if (isNumericCapture(inputID))
            {
                inputType = "text";
                // phone number
                if (inputID == 4)
                {
                    // Phone numbers use their own maximum length (default 10) and are always
                    // logged as PII, whatever the input says.
                    maxLength = String.valueOf(getPhoneNumberMaxLength);
                    isPIIData = true;
                }
            } 
            // date
            else if (inputID == 14)
            {
                // Date capture sends guidance rather than a label and a maximum length.
                inputType = "date";
            // signature
            } else if (6 == inputID)
            {
                // Signature capture leaves here and uses its own request.
                return handleSignatureCapture(deviceRequest);
            }
            else
            {
                // Any input ID other than 4, 6, 12, 14 and 15 is answered as unsupported.
                log.warn( "Unsupported input type - " + Utils.decodeDeviceRequestAction(deviceRequest.getAction(), inputID));
                response.setUnsupported(true);
                return response;
            }
            
            // Missing text becomes an empty label rather than failing the request.
            String label = deviceRequest.getTextAsString();
            if ( Utils.isNullOrEmpty(label) )
            {
                log.warn("Got a data capture request with no text!");
                label = "";
            }
            
            // For dates, the text is copied as guidance before the label is cut, and cut to
            // guidanceMaxLength; with the default 144, a 200-character text keeps its first 144
            // characters.
            if(inputID == 14)
            {
                // Date entry uses the text as guidance, truncated to the configured length.
                guidance = label;
                if (guidance.length() > guidanceMaxLength)
                {
                    guidance = guidance.substring(0, guidanceMaxLength);        
                }
            }
            
            
            // Labels are cut to getCustomerInputLabelMaxLength (default 36), with a warning.
            if(label.length() > getCustomerInputLabelMaxLength)
            {
                label = label.substring(0, getCustomerInputLabelMaxLength);
                log.warn("Got a data capture request with a message that is more than "
                        + getCustomerInputLabelMaxLength + " characters. Will only use the first "
                        + getCustomerInputLabelMaxLength+ " characters.");
            }
            
            // Create the request parameters.
            GetCustomerInputRequestParameters.Builder paramBuilder = 
                    new GetCustomerInputRequestParameters.Builder(requestID, name, inputType);
            // Masking and the XML format are set for every input type.
            paramBuilder.addMaskParameter(maskCustomerInput);
            paramBuilder.addFormatParameter("XML");
            
            // Text inputs carry a label and a maximum length; dates carry only guidance.
            if( inputType.equals("text"))
            {
                // text input takes a label and a maximum length
                paramBuilder.addLabelParameter(label);
                paramBuilder.addMaxLengthParameter(maxLength);
            }
            else if(inputType.equals("date"))
            {
                paramBuilder.addGuidanceParameter(guidance);
            }
            paramBuilder.addOptionalParameter(optional);
            
            // buildRequestURL adds only the parameters that are non-null.
            String requestURL = buildRequestURL(deviceRequest,
                    paramBuilder.build());
            
            // isPIIData switches httpExchange to masked logging of the reply.
            String httpResponse = httpExchange(requestURL , 
                                               this.getActionTimeout(ACTION_GET_TK), 
                                               getTarget(TARGET_DEFAULT), 
                                               ACTION_GET_TK, 
                                               isPIIData);
            
            return processCustomerInputResponse(httpResponse, inputID);        
        }
        else
        {
            // No list means nothing is sent to the device, and the initial unsuccessful response
            // is returned.
            log.error("Received a PinpadInput request type but the PinpadInput list is missing!");
        }
        
        return response;
        
    }
    
    private String getName(int inputID){
        // Returns the Name parameter for capture; an input ID not listed gets an empty string.
        switch(inputID){
            case 4:
                return "PHONENUMBER";
            case 12:
                return "NUMERIC";
            case 14:
                return "DATE";
            case 15:
                return "SSN";
            default:
                return "";
        }
    }
    
    /**
     * Create a requestID for given PinpadInput request type. The request ID must be unique to identify the request and reply.
     * 
     * @param inputID Input type requested by the POS
     * @return requestID
     */
    private String getCustomerInputRequestID(int inputID)
    {
        // Only the prefix is returned; buildRequestURL appends the workstation ID to make it per
        // workstation.
        switch ( inputID )
        {
            case 4:
                return GET_PHONE_NUMBER_REQUEST_ID;
            case 12:
                return GET_NUMERIC_REQUEST_ID;
                
            case 14:
                return GET_DATE_REQUEST_ID;
            
            case 15:
                return GET_SSN_REQUEST_ID;
                
             default:
                 return "";
        }
    }
    
    /**
     * Build the request URL with the given parameters.
     *
     * @param deviceRequest Device request received from the POS
     * @param params GetCustomerInputRequestParameters object contains the parametrs for the request URL.
     * @return request URL
     */
    private String buildRequestURL(DeviceRequest deviceRequest, 
                                   GetCustomerInputRequestParameters params)
    {
        
        // Starts from the get_customer_input template with the device address filled in.
        String url = getActionUrl(ACTION_GET_CUSTOMER_INPUT);
        StringBuilder urlBuilder = new StringBuilder(url);
        
        // All request parameters needs to be added only if they are provided.
        
        if (params.getRequestID() != null){
            // The workstation ID is appended directly after the prefix, for example GETNUMERIC
            // plus 2 gives GETNUMERIC2.
            urlBuilder.append("&RequestID=").append(params.getRequestID()).append(host.getSession().getWorkstationID());
        }
        
        if (params.getName() != null){
            urlBuilder.append("&Name=").append(params.getName());
        }
        
        // InputType is always added, even when null.
        urlBuilder.append("&InputType=").append(params.getInputType());
        
        if (params.getIsMasked() != null){
            urlBuilder.append("&Masked=").append(params.getIsMasked());
        }
        
        if (params.getLabel() != null){
            // Only the label and the guidance are URL-encoded; the other values are appended as
            // given.
            urlBuilder.append("&Label=").append(CayanUtils.encode(params.getLabel()));
        }
        
        if (params.getMaxLength() != null){
            urlBuilder.append("&MaxLength=").append(params.getMaxLength());
        }
        
        if (params.getGuidance() != null ){
            urlBuilder.append("&Guidance=").append(CayanUtils.encode(params.getGuidance()));
        }
        
        if (params.getOptional() != null){
            urlBuilder.append("&Optional=").append(params.getOptional());
        }
        
        // Format=XML is added even though the builder was also given an XML format parameter; only
        // the fields read above reach the URL.
        urlBuilder.append("&Format=XML");
        
        return urlBuilder.toString();
    }
    
    // phone number, SSN or numeric input
    private boolean isNumericCapture(int inputID){
        // All three IDs are sent with input type "text"; only ID 4 also changes the maximum length
        // and forces PII.
        return inputID == 4 ||
                inputID == 15 ||
                inputID == 12;
    }
    
    /**
     * Process server's response to the GetCustomerInput request. 
     *     If the server returns something, set it as the operator input, 
     *     else return an error code to the POS.
     * 
     * @param httpResponse server response to the GetCustomerInput request
     * @return A device response to be sent to the POS contains the operator's input, or an error code
     */
    protected DeviceResponse processCustomerInputResponse(String httpResponse, int inputID)
    {
        // A null reply gives an unsuccessful response with neither the timeout nor the cancelled
        // flag set.
        DeviceResponse response = new DeviceResponse(false);
        
        if(httpResponse != null){
            CayanGetCustomerInputResponse customerInputResponse = 
                    new CayanGetCustomerInputResponse(httpResponse);
            
            if (customerInputResponse.isSuccessful())
            {
                // The captured value is returned both as operator input and as a single
                // PinpadInput carrying the original input ID.
                response.setSuccessful(true);
                String operatorInput = customerInputResponse.getCapturedData();
                response.setOperatorInput(operatorInput);                
                PinpadInput input = new PinpadInput(inputID);
                input.setValue(operatorInput);
                response.setPinpadInputList(new PinpadInput[] { input });
                log.info("Get customer input request is successfull");
            }
            else
            {
                // Timeout maps to the timeout flag, and user or POS cancellation to the cancelled
                // flag; any other status only fails.
                String status = customerInputResponse.getStatus();
                if(status != null)
                {
                    if(TIMEOUT_STATUS.equalsIgnoreCase(status))
                    {
                        response.setTimeout(true);
                    }
                    if(USERCANCELLED_STATUS.equalsIgnoreCase(status) || POSCANCELLED_STATUS.equalsIgnoreCase(status))
                    {
                        response.setCancelled(true);
                    }
                }
                log.info("Failed processing customer input. Result status is " + status);
            }
        }
        
        return response;
    }
    
    /**
     * Send signature capture request to the PED and process the response
     * @param deviceRequest a data capture type device request
     * @return A device response to the POS contain signature vector data, or an error code
     */
    protected DeviceResponse handleSignatureCapture(DeviceRequest deviceRequest)
    {
        DeviceResponse response = new DeviceResponse(false);
        
        String target = getTarget(TARGET_DEFAULT);
        String url = getActionUrl(ACTION_GET_SIGNATURE);
        StringBuilder urlBuilder = new StringBuilder(url);
        // The request ID is "GetSignature" followed by the workstation ID.
        urlBuilder.append("&RequestID=GetSignature").append(host.getSession().getWorkstationID());
        urlBuilder.append("&Format=XML");
        
        // Waits the get_tk timeout before the reply is parsed.
        String httpResponse = httpExchange(urlBuilder.toString(), this.getActionTimeout(ACTION_GET_TK), target, ACTION_GET_TK, false);
        
        GetSignatureResponse getSigResponse = new GetSignatureResponse(httpResponse);
        
        String status = getSigResponse.getStatus();
        if (getSigResponse.isSuccessful())
        {
            log.info("Signature captured succesfully");
            response.setSuccessful( true );
            // The signature vector is encoded with OPIParser.encodeSignature and returned under
            // input ID 6.
            PinpadInput input = new PinpadInput(6);
            input.setValue(OPIParser.encodeSignature(getSigResponse.getSignatureVector()));
            response.setPinpadInputList(new PinpadInput[] { input } );
        }
        else if(status != null)
        {
            log.warn("Failed signature capture request. Status is " + status);
            
            // A failed capture with a status sets the timeout flag or the cancelled flag; a null
            // status leaves both unset.
            if(status.equalsIgnoreCase(TIMEOUT_STATUS))
            {
                response.setTimeout(true);
            }
            else if(status.equalsIgnoreCase(POSCANCELLED_STATUS) || status.equalsIgnoreCase(USERCANCELLED_STATUS))
            {
                response.setCancelled(true);
            }
        }
        return response;
    }
    
    /**
     * Give a cancel command to the device, so that the current request is cancelled.
     *  
     * @return true if cancellation is successful. False otherwise.
     */
    private boolean cancelRequest(){
        // Sends the same cancel_order request as abortTransaction, but also in simulator mode, and
        // reports success as a boolean that abort logs on failure.
        String url = getActionUrl(ACTION_CANCEL_ORDER);
        url += "&Format=XML";
        String target = getTarget(TARGET_LID);
        String httpResponse = httpExchange(url, getActionTimeout(ACTION_CANCEL_ORDER), target, ACTION_CANCEL_ORDER, false);

        CayanCancelOrderResponse response = new CayanCancelOrderResponse(httpResponse);
        if (!response.isSuccessful())
        {
            log.error(response.errMessage());
            return false;
        }
        return true;
    }
}
