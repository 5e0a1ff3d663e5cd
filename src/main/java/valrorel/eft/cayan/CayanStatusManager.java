/*
 * Polls device status on a background thread and reports each reading to CayanCore, which is both
 * the event handler and the source of timeouts, URLs and targets. The constructor starts the
 * thread when given a non-null core. The thread sleeps waitTime and then runs a check, over and
 * over, but checks send a request only while enabled. setEnabled interrupts the sleep, so the next
 * wait uses the new interval.
 */
package valrorel.eft.cayan;

import valrorel.eft.common.log.EPSLogger;

public class CayanStatusManager implements Runnable
{
	private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanStatusManager.class);
	private CayanStatusEventHandler eventHandler;
	private boolean enabled=false;
	/**
	 * Starts true and is set true before every check. Only ClearStatusCheckInProgress sets it
	 * false.
	 */
	private boolean statusCheckInProgress = true;
	private final CayanCore core;
	
	public boolean IsStatusCheckInProgress() {
		return statusCheckInProgress;
	}
	public void ClearStatusCheckInProgress() {
		statusCheckInProgress = false;
	}
	
	public CayanStatusManager(CayanCore core)
	{
		this.eventHandler=core;
		this.core = core;
		if(null!= eventHandler)
		{
			mngrThread = new Thread(this, "CayanStatusManager");
			mngrThread.start();
		} 
		
	}

	public synchronized void setEnabled(boolean bEnable, int interval)
	{
		enabled=bEnable;
		setInterval(interval);
		mngrThread.interrupt();
	}
	
	public synchronized void setInterval(int value)
	{
		if((value<1) || (value>10))
			logger.info("Wait time set to extreme value - "+value);
		// Seconds become milliseconds, so 5 gives 5000. Values outside 1 to 10 are logged but
		// still applied.
		waitTime=value*1000;
	}

	@Override
	public void run()
	{
		while(!terminated)
		{
			try
			{
				Thread.sleep(waitTime);
				statusCheckInProgress = true;
				statusCheck();
			}
			catch (InterruptedException e)
			{
				logger.debug("CayanStatusManager interrupted", e); 
			}

		}
	}
	
	private void statusCheck() {
		if (enabled) {
			int timeout = core.getActionTimeout("http.action.status.check");
			String url = core.getActionUrl("http.action.status.check");
			url += "&Format=XML";
			String httpResponse = CayanCore.httpExchange(url, timeout, core.getTarget(CayanCore.TARGET_STATUS), "http.action.status.check", false);
			// A null or empty reply reports null to the handler, meaning status is not supported.
			// A reply that parses to no info reports nothing.
			if ((null != httpResponse) && (httpResponse.length() > 0)) {
				CayanStatusResponse response = new CayanStatusResponse(httpResponse);
				info = response.getInfo();
				if (null != info) {
					eventHandler.statusCallback(info);
				}
			} else {
				// assume no support for status, therefore no message
				eventHandler.statusCallback(null);
			}
		}
	}

	private CayanStatusInfo info=null;
	private Thread mngrThread;
	private boolean terminated=false;
	/**
	 * The wait is 2000 ms until setInterval is called.
	 */
	private long waitTime=2000;
}
