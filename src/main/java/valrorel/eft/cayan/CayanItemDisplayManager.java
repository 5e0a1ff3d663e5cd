package valrorel.eft.cayan;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSTender;
import valrorel.eft.interfaces.EPSUnitMeasure;

/**
 * Display requests and display state are handled only on the worker thread started in the
 * constructor. queue() only changes the queue, activeTransaction and busy.
 */
public class CayanItemDisplayManager implements Runnable
{
	private Thread mngrThread;
	/**
	 * Holds CayanItemDisplaySessionCommand and LineItemUpdate entries, guarded by
	 * lineItemQueueLock.
	 */
	private List<Object> lineItemQueue = new ArrayList<>();
	private List<EPSProduct> displayedProducts = new ArrayList<>();
	private List<EPSTender> displayedTenders = new ArrayList<>();
    private final Object lineItemQueueLock = new Object();
    private volatile boolean terminated = false;
    private volatile boolean busy = false;
    private int maxLineItemTextLength = 35;

    private static final String MAX_LINEITEM_LENGTH = "35";


    /**
     * 0 means no transaction. Updates are only shown while this is non-zero and a session is open.
     */
    private long activeTransaction = 0;

    private int waitIdleTimeout = 10;
    private static final String DEFAULT_WAIT_IDLE_TIMEOUT = "10";
    
    private int updateMode = 0;

	private boolean bStarted;
	private String paymentPrefix = Text.translate("TXT_PAYMENT_PREFIX").trim();
	private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanItemDisplayManager.class);
	private boolean bSimulator;
	private CayanCore core;
	
	/**
	 * The last totals sent to the device, kept as text so unchanged totals are not sent again.
	 */
	String OrderTotal = "0.00";
	String OrderTax = "0.00";

	/**
	 * The worker thread is started first and the display settings are read afterwards.
	 */
	public CayanItemDisplayManager(CayanCore _core, boolean simulator) 
	{
		core = _core;
		bStarted=false;
		bSimulator = simulator;
		mngrThread = new Thread(this, "CayanItemDisplayManager");
		mngrThread.start();

		// Any value other than 2, 3 or 4 selects version 1. A non-numeric property makes
		// Integer.valueOf throw NumberFormatException after the worker thread has already been
		// started.
		updateMode = Integer.valueOf(_core.getCayanProperties().getProperty("ced.item.update.mode", "3"));
    	waitIdleTimeout = Integer.valueOf(_core.getCayanProperties().getProperty("ced.wait.idle.timeout", DEFAULT_WAIT_IDLE_TIMEOUT));
    	// The wait loop polls five times per unit, so 0 would skip the wait entirely. 1 gives five
    	// polls, about one second.
    	if (0 == waitIdleTimeout)
    	{
    		waitIdleTimeout = 1;
    	}

    	maxLineItemTextLength = Integer.valueOf(_core.getCayanProperties().getProperty("ced.item.linelength", MAX_LINEITEM_LENGTH));
    }

	public void queue(long trnx, Object obj)
	{

		synchronized (lineItemQueueLock) 
		{
			// Every call overwrites the transaction number, including queue(0, CANCEL) from a
			// failed start or end order. After that activeTransaction is 0, and updates are not
			// shown until a later call passes a non-zero number.
			activeTransaction = trnx;

			if (obj instanceof CayanItemDisplaySessionCommand)
			{
				CayanItemDisplaySessionCommand cmd = (CayanItemDisplaySessionCommand)obj;
		    	switch (cmd.getType())
		    	{
		    	case START:
					// A START drops every pending update and session command, so a START queued
					// behind a CANCEL or END is left on its own. Walking backwards keeps the
					// indices of entries not yet visited valid while removing.
					for (int i = lineItemQueue.size() - 1; i >= 0; i--) 
					{
						Object entry = lineItemQueue.get(i);

						if (entry instanceof LineItemUpdate) 
						{
							// remove any line items from the list
							logger.info("CayanItemDisplayManager removing obsolete update");
							lineItemQueue.remove(i);
						}
						else if (entry instanceof CayanItemDisplaySessionCommand)
						{
							// remove any pending session commands from the list
							logger.info("CayanItemDisplayManager removing obsolete session command");
							lineItemQueue.remove(i);
						}
					}
					break;

				default:
					// do nothing
		    	}
			}
			else if (obj instanceof LineItemUpdate)
			{
				// Each update carries the whole product list and totals, so only the newest
				// pending one is kept. Session commands queued before it stay in place and in
				// order.
				for (int i = lineItemQueue.size() - 1; i >= 0; i--) 
				{
					if (lineItemQueue.get(i) instanceof LineItemUpdate) 
					{
						// remove any line items from the list
						logger.info("CayanItemDisplayManager removing obsolete update");
						lineItemQueue.remove(i);
					}
				}
			}

			// place this item on the list
			logger.info("CayanItemDisplayManager adding update");
			lineItemQueue.add(obj);
		}

		// Only a call that finds the worker idle interrupts it. While busy is set, the worker
		// rechecks the queue under the lock at the end of each batch and wakes itself again, so an
		// entry added mid-batch is still picked up.
		if (! busy)
		{
			busy = true;
			mngrThread.interrupt();
		}
	}

    boolean isQueueEmpty() 
    {
    	boolean bResult;
    	
    	synchronized (lineItemQueueLock) 
    	{
    		bResult = (lineItemQueue.size() > 0);
    	}
		
    	return bResult;
    }


	public void run() 
	{
		while (! terminated)
		{
			try
			{
				// wait until interrupted by queue() or until the period runs out
				try 
				{
					// Both queue() and the worker's own re-interrupt wake this sleep early.
					// Without either, queued entries wait up to a minute.
					Thread.sleep(60000); // (1 minute)
				} 
				catch (InterruptedException e) 
				{
					logger.info("CayanItemDisplayManager interrupted");
				}

				// process line item requests
				while (lineItemQueue.size() > 0 && !terminated)
				{
					Object queuedObj;
					
					synchronized (lineItemQueueLock) 
					{
						queuedObj = lineItemQueue.remove(0);
					}
					
					if (queuedObj instanceof CayanItemDisplaySessionCommand)
					{
						CayanItemDisplaySessionCommand cmd = (CayanItemDisplaySessionCommand)queuedObj;
						logger.info("CayanItemDisplaySessionCommand " + cmd.getType());
				    	switch (cmd.getType())
				    	{
				    	case CANCEL:
							logger.info("Txn Cancel");
							bStarted = false;
							displayedProducts.clear();
							itemDisplayCancelOrder();
					    	break;

				    	case START:
							logger.info("Txn Start");
							displayedProducts.clear();
							itemDisplayStartOrder();
					    	break;

				    	case END:
				    		logger.info("Txn End");
				    		bStarted = false;
				    		displayedProducts.clear();
							itemDisplayEndOrder();
							break;

					    default:
					    	logger.warn("unhandled CayanItemDisplaySessionCommand " + cmd.getType());
				    	}					
					}
					else if (queuedObj instanceof LineItemUpdate)
					{
						LineItemUpdate update = (LineItemUpdate)queuedObj;

						// In update mode 3, an update arriving for an active transaction without an open
						// item display session opens one first
						if ((updateMode == 3) && (activeTransaction != 0) && (!bStarted))
						{
							logger.info("no initial open session - opening");
					    	displayedProducts.clear();
							itemDisplayStartOrder();
						}
							
						if ((activeTransaction != 0) && (bStarted))
						{
							switch (updateMode)
							{
							case 2:
								updateLineDisplay2(update.getProducts(), update.getRunningTotal(), update.getRunningTotalTax());
								break;
							case 3:
								updateLineDisplay3(update.getProducts(), update.getRunningTotal(), update.getRunningTotalTax());
								break;
							case 4:
								updateLineDisplay4(update.getProducts(), update.getTenders(), update.getRunningTotal(), update.getRunningTotalTax());
								break;
							default:
								updateLineDisplay1(update.getProducts(), update.getRunningTotal(), update.getRunningTotalTax());
								break;
							}
						}
						else
						{
							logger.info("no open session - cannot display line items");
							logger.info("activeTransaction : " + activeTransaction);
							logger.info("bStarted : " + bStarted);
						}
					}
				}
				synchronized (lineItemQueueLock)
				{
					// an update queued while busy was still set got no interrupt from queue(): go round again at once
					busy = lineItemQueue.size() > 0;
					if (busy)
					{
						// Setting the interrupt flag on the worker itself makes the next
						// Thread.sleep throw at once, so the loop drains the queue again without
						// waiting the minute.
						Thread.currentThread().interrupt();
					}
				}
			}
			catch (Exception e)
			{
				// Any exception from a device exchange or from list handling is logged and the
				// loop carries on. The entry that caused it was already removed from the queue, so
				// it is not retried.
				logger.info("CayanItemDisplayManager error", e);
			}
		}
		logger.info("CayanItemDisplayManager ENDING");
	}


	// =============================================
	// = Order item manipulators =       
	// =============================================

	private void itemDisplayStartOrder()
	{
		logger.info("> itemDisplayStartOrder - " + activeTransaction);

		// In simulator mode nothing is sent and bStarted never becomes true, so updates are only
		// logged.
		if (! bSimulator)
		{
		 	try 
		 	{
				// loop until terminal is idle (0) or reports status 13
				int receivedValue = core.terminalStatus();
				// Polls every 200 ms, at most waitIdleTimeout * 5 times. With the default of 10
				// that is 50 polls, roughly 10 seconds plus the time of each status call.
				for(int i=0; (CayanCore.STATUS_IDLE != receivedValue && CayanCore.STATUS_SKU_DISPLAY != receivedValue) && i<(waitIdleTimeout*5); i++)
				{
					Thread.sleep(200);
					receivedValue = core.terminalStatus();
				}

				// Only an idle terminal gets a start-order request. Any other status after the
				// wait leaves no session open.
				if(CayanCore.STATUS_IDLE == receivedValue)
				{
					core.enableTerminalStatus(false);

				 	String url = core.getActionUrl("http.action.start_order");
				 	url += "&Order=" + activeTransaction + 
				 		"&Format=XML";
				 	String target = core.getTarget(CayanCore.TARGET_LID);
				 	String httpResponse = CayanCore.httpExchange(url, core.getActionTimeout("http.action.start_order"), target, "http.action.start_order", false);

				 	CayanStartOrderResponse response = new CayanStartOrderResponse(httpResponse);
				 	if (! response.isSuccessful())
				 	{
				 		logger.error(response.errMessage());
				 		logger.info("CommandCancel item display not successful");
				 		// The cancel is queued with transaction 0, which clears activeTransaction.
				 		// It runs on this same worker thread after any entries already waiting.
				 		queue(0, new CayanItemDisplaySessionCommand(CayanItemDisplaySessionCommand.cmdEnum.CANCEL));
				 	}
				 	else
				 	{
				 		// the session is open now
				 		bStarted = true;
				 	}
				} 
				else if(CayanCore.STATUS_SKU_DISPLAY == receivedValue)
				{
					// status 13: treat the session as already open, no start-order is sent
					bStarted = true;
				} 
				else
				{
					bStarted = false;
				}
			}
		 	catch (InterruptedException e) 
		 	{
				// An interrupt during the wait leaves bStarted as it was and sends nothing.
				logger.info("itemDisplayStartOrder interrupted");
			}
		}
	}

	private void itemDisplayCancelOrder()
	{
		logger.info("> itemDisplayCancelOrder - " + activeTransaction);

		if (! bSimulator)
		{
		 	String url = core.getActionUrl("http.action.cancel_order");
		 	url += "&Format=XML";
		 	String target = core.getTarget(CayanCore.TARGET_LID);
		 	String httpResponse = CayanCore.httpExchange(url, core.getActionTimeout("http.action.cancel_order"), target, "http.action.cancel_order", false);

		 	CayanCancelOrderResponse response = new CayanCancelOrderResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}

	private void itemDisplayEndOrder()
	{
		logger.info("> itemDisplayEndOrder - " + activeTransaction);

		if (! bSimulator)
		{
		 	String url = core.getActionUrl("http.action.end_order");
		 	url += "&Order=" + activeTransaction +
		 		"&ExternalPaymentType=Other" +
		 		"&Format=XML";
		 	String target = core.getTarget(CayanCore.TARGET_LID);
		 	String httpResponse = CayanCore.httpExchange(url, core.getActionTimeout("http.action.end_order"), target, "http.action.end_order", false);
		
		 	CayanEndOrderResponse response = new CayanEndOrderResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 		logger.info("CommandCancel end order not successful");
		 		// A failed end order queues a cancel with transaction 0, which also clears
		 		// activeTransaction.
		 		queue(0, new CayanItemDisplaySessionCommand(CayanItemDisplaySessionCommand.cmdEnum.CANCEL));
		 	}
		}
	}

	private void itemDisplayDeleteItem(EPSProduct product, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.info("> itemDisplayDeleteItem - " + activeTransaction);

		if (! bSimulator)
		{
		 	String url = core.getActionUrl("http.action.del_item");
		 	url += "&Order=" + activeTransaction + 
		 		"&TargetItemID=" + product.getLineItem()+ //The ID of the item to delete
		 		"&OrderTotal=" + runningTotal + 
		 		"&OrderTax=" + runningTotalTax + 
		 		"&Format=XML";
		 	String target = core.getTarget(CayanCore.TARGET_LID);
		 	String httpResponse = CayanCore.httpExchange(url, core.getActionTimeout("http.action.del_item"), target, "http.action.del_item", false);
		
		 	CayanDeleteItemResponse response = new CayanDeleteItemResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}


	private void itemDisplayUpdateItem(EPSProduct product, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.info("> itemDisplayUpdateItem - " + activeTransaction);

		if (! bSimulator)
		{
		 	String url = core.getActionUrl("http.action.update_item");
		 	// Should we send taxes
		 	String taxAmount =  "0.00";
		 	url += "&Order=" + activeTransaction + "&TargetItemID=" + product.getLineItem() + 
		 		"&Type=" + (EPSUnitMeasure.EACH.equals(null != product.getUnitMeasure()?product.getUnitMeasure():"EA")?"Sku":"Misc") +
		 		"&TypeValue=" + product.getId() +
		 		"&Quantity=" + (product.isFuel()?1:product.getQuantity()) + 
		 		"&Description=" + product.getDescription() +
		 		"&Amount=" + product.getValue() + 
		 		"&TaxAmount=" + taxAmount +
		 		"&OrderTotal=" +  runningTotal +
		 		"&OrderTax=" + runningTotalTax +
		 		"&Category=" + (product.isFuel()?"Fuel":"None") +
		 		"&Format=XML";
		 	String target = core.getTarget(CayanCore.TARGET_LID);
		 	String httpResponse = CayanCore.httpExchange(url, core.getActionTimeout("http.action.update_item"), target, "http.action.update_item", false);
	 		
		 	CayanUpdateTotalResponse response = new CayanUpdateTotalResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}

	private void itemDisplayUpdateItem(EPSTender tender, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.info("> itemDisplayUpdateItem - " + activeTransaction);

		if (! bSimulator)
		{
		 	String url = core.getActionUrl("http.action.update_item");
		 	// Should we send taxes
		 	String taxAmount =  "0.00";
		 	url += "&Order=" + activeTransaction + 
		 		"&Amount=" + tender.getValue() + 
		 		"&Format=XML";
		 	String target = core.getTarget(CayanCore.TARGET_LID);
		 	String httpResponse = CayanCore.httpExchange(url, core.getActionTimeout("http.action.update_item"), target, "http.action.update_item", false);
	 		
		 	CayanUpdateTotalResponse response = new CayanUpdateTotalResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}

	private void itemDisplayDiscount(EPSProduct product, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.info("> itemDisplayDiscount - " + activeTransaction);

		if (! bSimulator)
		{
			String description;
		 	try 
		 	{
				// URLEncoder turns the leading spaces into '+' signs, which the device reads back
				// as spaces.
				description = URLEncoder.encode("     Discount", "UTF-8");
			} 
		 	catch (UnsupportedEncodingException e) 
			{
				description = "Exceptional";
			}
		
		 	// The discount line shows the reduction as an amount, e.g. original 5.00 and current
		 	// 4.25 give 0.75.
		 	BigDecimal discountVal = product.getOriginalValue().subtract(product.getValue());
		
		 	int timeout = core.getActionTimeout("http.action.discount_item");
		 	String url = core.getActionUrl("http.action.discount_item");
		 	url += "&Order=" + activeTransaction +
		 		"&ItemID=" + ( product.getLineItem() + 1) + 
		 		"&TargetItemID=" + product.getLineItem() +
		 		"&Type=Sku" + 
		 		"&TypeValue=" + product.getId() + 
		 		"&Quantity=1" +
		 		"&Description=" + description + 
		 		"&Amount=" + discountVal +
		 		"&TaxAmount=0.00" +
		 		"&OrderTotal=" + runningTotal +
		 		"&OrderTax=" + runningTotalTax +
		 		"&Category=None" +
		 		"&Format=XML";
		 	String target = core.getTarget(CayanCore.TARGET_LID);
		 	String httpResponse = CayanCore.httpExchange(url, timeout, target, "http.action.discount_item", false);
		 	
		 	CayanUpdateTotalResponse response = new CayanUpdateTotalResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}

	private void itemDisplayUpdateTotal(BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.info("> itemDisplayUpdateTotal - " + activeTransaction);

		if (! bSimulator)
		{
			int timeout = core.getActionTimeout("http.action.update_total");
		 	String url = core.getActionUrl("http.action.update_total");

		 	url += "&Order=" + activeTransaction +
		 		"&OrderTotal=" + runningTotal +
		 		"&OrderTax=" + runningTotalTax + 
		 		"&Format=XML";

		 	String target = core.getTarget(CayanCore.TARGET_LID);
		 	String httpResponse = CayanCore.httpExchange(url, timeout, target, "http.action.update_total", false);
	 		
		 	CayanUpdateTotalResponse response = new CayanUpdateTotalResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}

	private void itemDisplayDeleteAll(BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.info("> itemDisplayDeleteAll - " + activeTransaction);

		if (! bSimulator)
		{
			int timeout = core.getActionTimeout("http.action.del_items"); 
		 	String url = core.getActionUrl("http.action.del_items");
		 	url += "&Order=" + activeTransaction +
		 		"&RetainPaymentData=true" +
		 		"&OrderTotal=" + runningTotal +
		 		"&OrderTax=" + runningTotalTax +
		 		"&Format=XML";
		 	String target = core.getTarget(CayanCore.TARGET_LID);
		 	String httpResponse = CayanCore.httpExchange(url, timeout, target, "http.action.del_items", false);
		 	
		 	CayanDeleteItemResponse response = new CayanDeleteItemResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}
	

	private void itemDisplayAddItem(EPSProduct product, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.info("> itemDisplayAddItem - ");

		if (! bSimulator)
		{
			// Should we send taxes
		 	String taxAmount =  "0.00";
			StringBuilder url = new StringBuilder(160);
		 	url.append(core.getActionUrl("http.action.add_item"));
			// Quantity = BigDecimal quantity - convert as needed for the CED
			// -----
			BigDecimal dQty = product.getQuantity() == null ? BigDecimal.ONE : product.getQuantity();
			String sQty = "";
		    // Zero of any scale, e.g. 0.000, is sent as "0" rather than "0.000".
		    if(dQty.signum() == 0)								// a zero quantity is sent as "0"
		    {
		    	sQty = "0";
		    }
		    else if(dQty.scale() <= 0)
		    {
		    	sQty = dQty.toString();
		    }
		    else if(dQty.stripTrailingZeros().scale() <= 0)	
		    {
		    	sQty = dQty.toBigIntegerExact().toString();
		    }
		    else
		    {
		    	sQty = dQty.toString();
		    }
		 	// -----
		 	url.append("&Order=").append(activeTransaction);
		 	url.append("&ItemID=").append( product.getLineItem());
		 	// A null unit measure is replaced by "EA" before the comparison with
		 	// EPSUnitMeasure.EACH. A match is sent as Sku, anything else as Misc.
		 	url.append("&Type=").append(EPSUnitMeasure.EACH.equals(null != product.getUnitMeasure()?product.getUnitMeasure():"EA")?"Sku":"Misc");
		 	url.append("&TypeValue=").append( product.getId());
		 	url.append("&Quantity=").append(sQty);
		 	// The description is appended as given. Callers truncate and URL-encode it first.
		 	url.append("&Description=").append(product.getDescription());
		 	// Only the magnitude of the unit price is sent.
		 	url.append("&Amount=").append(product.getUnitPrice().abs());
		 	url.append("&TaxAmount=").append(taxAmount);
		 	url.append("&OrderTotal=").append(runningTotal);
		 	url.append("&OrderTax=").append(runningTotalTax);
		 	url.append("&Category=").append("None");
		 	url.append("&Format=XML");
		 	String httpResponse = CayanCore.httpExchange(url.toString(), core.getActionTimeout("http.action.add_item"), core.getTarget(CayanCore.TARGET_LID), "http.action.add_item", false);

		 	CayanAddItemResponse response = new CayanAddItemResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}


	private void itemDisplayAddItem(EPSTender tender, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.info("> itemDisplayAddItem(tender) - ");

		if (! bSimulator)
		{
			// Should we send taxes
		 	String taxAmount =  "0.00";
			StringBuilder url = new StringBuilder(160);
		 	url.append(core.getActionUrl("http.action.add_item"));

            // -----  for tenders, the sign of the value is sent as the quantity
			String sQty = Integer.toString(tender.getValue().signum());

		 	url.append("&Order=").append(activeTransaction);
		 	url.append("&ItemID=").append( tender.getLineItem());
		 	url.append("&Type=").append("Misc");
		 	// At this point getId() holds the prefixed, truncated and encoded text set by
		 	// showtender, so TypeValue and Description both carry it.
		 	url.append("&TypeValue=").append( tender.getId());
		 	url.append("&Quantity=").append(sQty);
		 	url.append("&Description=").append(tender.getId());
		 	// The sign goes in Quantity and the magnitude in Amount, e.g. a value of -20.00 is
		 	// sent as Quantity=-1 and Amount=20.00.
		 	url.append("&Amount=").append(tender.getValue().abs());
		 	url.append("&TaxAmount=").append(taxAmount);
		 	url.append("&OrderTotal=").append(runningTotal);
		 	url.append("&OrderTax=").append(runningTotalTax);
		 	url.append("&Category=").append("None");
		 	url.append("&Format=XML");
		 	String httpResponse = CayanCore.httpExchange(url.toString(), core.getActionTimeout("http.action.add_item"), core.getTarget(CayanCore.TARGET_LID), "http.action.add_item", false);

		 	CayanAddItemResponse response = new CayanAddItemResponse(httpResponse);
		 	if (! response.isSuccessful())
		 	{
		 		logger.error(response.errMessage());
		 	}
		}
	}


	//
	// update the line item display v1
	//  important: maintains the list of what has been added to the device
	//
	private void updateLineDisplay1(List<EPSProduct> activeProducts, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.warn("> updateLineDisplay v1");

		// A missing total is rebuilt from the line values starting at 0.00, e.g. 1.25 and 2.50
		// give 3.75. Tenders are not included.
		if(null == runningTotal)
		{
			logger.warn("RunningTotal missing - adding up lines instead");
			runningTotal = new BigDecimal(0).setScale(2);

            for(int i=0; i < activeProducts.size(); i++)
            {
			    EPSProduct product = activeProducts.get(i);
                runningTotal = runningTotal.add(product.getValue());
            }
		}

		if(null == runningTotalTax)
		{
			logger.warn("RunningTotalTax missing - assuming 0.00");
			runningTotalTax = new BigDecimal(0).setScale(2);
		}
		

		// if something has changed, just dump all the old items and dump all the new ones
		boolean flushAllLines = false;
		boolean itemsChanged = false;
		if (displayedProducts.size() > 0) 
		{
			// something on the list
			// Here we are comparing to see if a refresh is needed, make it so.
			if(! (displayedProducts.size() == activeProducts.size())) 
			{ 
				logger.info("displayed products do not match active products");
				flushAllLines = true;
			}
			// When the sizes differ, flushAllLines is already true and this loop is skipped, so
			// get(i) never runs past the displayed list. Only id and value are compared, so a
			// change in description or quantity alone does not redraw.
			for (int i = 0; i < activeProducts.size() && ! flushAllLines; i++)
			{
				EPSProduct displayedProduct = displayedProducts.get(i);
				EPSProduct activeProduct = activeProducts.get(i);
				if (! displayedProduct.getId().equals(activeProduct.getId()) || activeProduct.getValue().compareTo(displayedProduct.getValue()) != 0)
				{
					logger.info("item #" + (i + 1) + " replaced or repriced");
					flushAllLines = true;
				}
			}
			
		
			if (flushAllLines) 
			{
				logger.info("removing all old lines, adding " + activeProducts.size() + " new");
				itemDisplayDeleteAll(runningTotal, runningTotalTax);
				itemsChanged = true;
			}
		}
		else
		{
			// nothing on the list
			logger.info("adding " + activeProducts.size() + " new line(s)");
			// With nothing displayed, all active lines are sent without a delete-all. An empty
			// active list sends nothing.
			itemsChanged = true;
		}
		
		String currentOrderTotal = "" + runningTotal;
		String currentOrderTax = "" + runningTotalTax;
		if(! itemsChanged)
		{
			// no new items, just update the totals if they changed

			logger.info("no item changes - adding dummy line");
			if(! (OrderTotal.equalsIgnoreCase(currentOrderTotal) && OrderTax.equalsIgnoreCase(currentOrderTax)))
			{
				OrderTotal = currentOrderTotal;
				OrderTax = currentOrderTax;
				itemDisplayUpdateTotal(runningTotal, runningTotalTax);
			}
		}
		else
		{
			
			OrderTotal = currentOrderTotal;
			OrderTax = currentOrderTax;
			
			// -----------------------------------------------
			for (int i = 0; i < activeProducts.size(); i++) 
			{
				EPSProduct product = activeProducts.get(i);
	
				// Descriptions are truncated and encoded in the product objects themselves, and
				// this list then becomes displayedProducts, so the stored descriptions are the
				// encoded ones.
				if(product.getDescription().length() > maxLineItemTextLength)
					product.setDescription(product.getDescription().substring(0, maxLineItemTextLength));
				
				try 
				{
					product.setDescription(URLEncoder.encode(product.getDescription(), "UTF-8"));
				} 
				catch (UnsupportedEncodingException e) 
				{
					product.setDescription("Exceptional");
				}

				// line ids step by 10; the discount line of an item uses id + 1
				product.setLineItem((i + 1) * 10);
				logger.info("adding line " + product.getLineItem() / 10);
				itemDisplayAddItem(product, runningTotal, runningTotalTax);
				BigDecimal currentValue = product.getValue();
				BigDecimal originalValue = product.getOriginalValue();
				if(null != currentValue && null != originalValue)
				{
					if(currentValue.compareTo(originalValue) != 0)
					{
						logger.info("item #" + (i + 1) + " added discount");
						itemDisplayDiscount(product, runningTotal, runningTotalTax);
					}
				}
			}
		}
		// update the displayed items with what was on the list
		displayedProducts = activeProducts;
	}


	
	//
	// update the line item display v2
	//  important: maintains the list of what has been added to the device
	//

	private void updateLineDisplay2(List<EPSProduct> activeProducts, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
    	logger.warn("> updateLineDisplay v2");

    	boolean flushAllLines = false;
    	boolean itemsChanged = false;

    	if(null == runningTotal)
		{
			logger.warn("RunningTotal missing - adding up lines instead");
			runningTotal = new BigDecimal(0).setScale(2);

            for(int i=0; i < activeProducts.size(); i++)
            {
			    EPSProduct product = activeProducts.get(i);
                runningTotal = runningTotal.add(product.getValue());
            }
		}

		if(null == runningTotalTax)
		{
			logger.warn("RunningTotalTax missing - assuming 0.00");
			runningTotalTax = new BigDecimal(0).setScale(2);
		}
		

		// trim any lines that are too long for the ICD
		int i = 0;
		// The products are rewritten in place before the comparison: descriptions are truncated
		// and encoded and line ids are set to 10, 20, 30. The update, delete and add requests
		// below use these new ids.
		for (i = 0; i < activeProducts.size(); i++)
		{
			EPSProduct product = activeProducts.get(i);

			if(product.getDescription().length() > maxLineItemTextLength)
				product.setDescription(product.getDescription().substring(0, maxLineItemTextLength));
			
			try 
			{
				product.setDescription(URLEncoder.encode(product.getDescription(), "UTF-8"));
			} 
			catch (UnsupportedEncodingException e) 
			{
				product.setDescription("Exceptional");
			}
			// line ids step by 10; the discount line of an item uses id + 1
			product.setLineItem((i + 1) * 10);
		}

		
		// Here we are comparing to see if a refresh is needed, make it so.
		if(displayedProducts.size() > activeProducts.size())
		{
			itemsChanged = true;
			flushAllLines = true;
		}
		else
		{
			for (i = 0; i < activeProducts.size(); i++) 
			{
				EPSProduct displayedProduct;
				EPSProduct activeProduct = activeProducts.get(i);

				try
				{
					// An index past the end of the displayed list throws
					// IndexOutOfBoundsException. The catch below turns that into adding the line,
					// so lines appended at the end are sent one at a time.
					displayedProduct = displayedProducts.get(i);
					if (! displayedProduct.getId().equals(activeProduct.getId())) 
					{
						// we have 2 different items
						flushAllLines = true;
						// A different id stops the comparison. Requests already sent for earlier
						// lines stand, and the delete-all below redraws every line anyway.
						break;
					}

					// we have the same item
					// so see if the items have a different price
					if(activeProduct.getValue().compareTo(displayedProduct.getValue()) != 0)
					{
						logger.info("item #" + (i + 1) + " value modified");
						itemDisplayUpdateItem(activeProduct, runningTotal, runningTotalTax);
						itemsChanged = true;
					}
					
					// and if it's been discounted
					if (activeProduct.getValue().compareTo(activeProduct.getOriginalValue()) != 0)
					{
						// the line is discounted
						if (displayedProduct.getValue().compareTo(displayedProduct.getOriginalValue()) != 0)
						{
							//both the displayed item and the active item are discounted,what happened to it?
							//did price go up? down? the same?
							if (activeProduct.getValue().compareTo(displayedProduct.getValue()) != 0)
							{
								logger.info("item #" + (i + 1) + " discount changed");
								// The displayed product's line id is raised by one only for the
								// delete request, so the request targets the discount line, and
								// then it is set back.
								displayedProduct.setLineItem(displayedProduct.getLineItem() + 1); // add one to go to the discount line
								itemDisplayDeleteItem(displayedProduct, runningTotal, runningTotalTax);
								displayedProduct.setLineItem(displayedProduct.getLineItem() - 1); // fix it back to the normal line item
								itemDisplayDiscount(activeProduct, runningTotal, runningTotalTax);
								itemsChanged = true;
							}
							else
							{
								// Did not change
								logger.info("item #" + (i + 1) + " discount no change");
							}
						}
						else
						{
							// a discount has been added
							logger.info("item #" + (i + 1) + " adding discount");
							itemDisplayDiscount(activeProduct, runningTotal, runningTotalTax);
							itemsChanged = true;
						}
					}
					else
					{
						// the line is not discounted
						if (displayedProduct.getValue().compareTo(displayedProduct.getOriginalValue()) != 0)
						{
							// the line is no longer dicounted
							logger.info("item #" + (i + 1) + " removing discount");
							displayedProduct.setLineItem(displayedProduct.getLineItem() + 1); // add one to go to the discount line
							itemDisplayDeleteItem(displayedProduct, runningTotal, runningTotalTax);
							itemsChanged = true;
						}
					}
				}
				catch(IndexOutOfBoundsException e)
				{
					// the item is not on the list 
					logger.info("item #" + (i + 1) + " added");
					itemDisplayAddItem(activeProduct, runningTotal, runningTotalTax);
					if(activeProduct.getValue().compareTo(activeProduct.getOriginalValue()) != 0)
					{
						// the new line is discounted
						logger.info("item #" + (i + 1) + " added discount");
						itemDisplayDiscount(activeProduct, runningTotal, runningTotalTax);
					}
					itemsChanged = true;
				}
			}
		}
				
		// remember the totals sent, so unchanged totals are not sent again next round
		String currentOrderTotal = "" + runningTotal;
		String currentOrderTax = "" + runningTotalTax;

		if(flushAllLines)
		{
			// something has changed, just dump all the old items and dump all the new ones
			itemsChanged = true;
			logger.info("removing all old lines, adding " + activeProducts.size() + " new");
			itemDisplayDeleteAll(runningTotal, runningTotalTax);
			for( i = 0; i < activeProducts.size(); i++)
			{
				EPSProduct product = activeProducts.get(i);
				logger.info("adding line " + product.getLineItem() / 10);
				itemDisplayAddItem(product, runningTotal, runningTotalTax);
				if (product.getValue().compareTo(product.getOriginalValue()) != 0)
				{
					// this new line is discounted
					itemDisplayDiscount(product, runningTotal, runningTotalTax);
				}
			}
		}

		if (! itemsChanged)
		{
			// no new items, just update the totals if they differ from what was last sent
			logger.info("no item changes - updating totals");
			if(! (OrderTotal.equalsIgnoreCase(currentOrderTotal) && OrderTax.equalsIgnoreCase(currentOrderTax)))
			{
				OrderTotal = currentOrderTotal;
				OrderTax = currentOrderTax;
				itemDisplayUpdateTotal(runningTotal, runningTotalTax);
			}
		}
		// update the displayed items with what was on the list
		OrderTotal = currentOrderTotal;
		OrderTax = currentOrderTax;	
		displayedProducts = activeProducts;
	}


	//
	// update the line item display v3
	//  important: maintains the list of what has been added to the device
	//

	private void updateLineDisplay3(List<EPSProduct> activeProducts, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.warn("> updateLineDisplay v3");

		boolean updateTotalOnly = false;
		boolean drawAllItems = false;
		boolean addLastItem = false;

		if(null == runningTotal)
		{
			logger.warn("RunningTotal missing - adding up lines instead");
			runningTotal = new BigDecimal(0).setScale(2);

            for(int i=0; i < activeProducts.size(); i++)
            {
			    EPSProduct product = activeProducts.get(i);
                runningTotal = runningTotal.add(product.getValue());
            }
		}

		if(null == runningTotalTax)
		{
			logger.warn("RunningTotalTax missing - assuming 0.00");
			runningTotalTax = new BigDecimal(0).setScale(2);
		}
		

		// Version 3 - we review every time and try to decide the best way to proceed
		//  1) the total can be updated while no line items change
		//  2) when a single line is added at the end, only that line is sent; otherwise all lines are redrawn
		
		if(displayedProducts.size() > 0)
		{
			// we have items on the screen
			if(activeProducts.size() > 0)
			{
				// we have items on the list
				if(displayedProducts.size() > activeProducts.size())
				{
					// there should be fewer items
					drawAllItems = true;
				}
				else
				{
					// there isn't fewer items - see if the items are different
					if(displayedProducts.size() == activeProducts.size())
					{
						// see if any item has changed
						int lastToCompare = activeProducts.size() - 1;
						if(! areProductListsEqual(displayedProducts, activeProducts, lastToCompare))
						{
							drawAllItems = true;
						}
						else
						{
							// no item has changed, just update the totals
							updateTotalOnly = true;
						}
					}
					else if(displayedProducts.size() == activeProducts.size() - 1)
					{
						// could be new item on the end
						// see if all items on the list are still
						int lastToCompare = activeProducts.size() - 2;
						if(! areProductListsEqual(displayedProducts, activeProducts, lastToCompare))
						{
							drawAllItems = true;
						}
						else
						{
							// earlier items unchanged, just add a line at the end
							addLastItem = true;
						}
					}
					else
					{
						// out of sync on the items
						drawAllItems = true;
					}
				}
			}
			else
			{
				// no items - update total and remove all items
				updateTotalOnly = true;
				drawAllItems = true;
			}
		}
		else {
		    drawAllItems = true;
        }
		
		// now start building messages to update the ICD with what we want it to show
		String currentOrderTotal = "" + runningTotal;
		String currentOrderTax = "" + runningTotalTax;


		if(updateTotalOnly)
		{
			// update totals only
			logger.info("updating total by adding dummy line");
			// OrderTotal and OrderTax hold the strings last sent, so a total equal in value but of
			// a different scale, e.g. 1.5 against 1.50, is sent again.
			if(! (OrderTotal.equalsIgnoreCase(currentOrderTotal) && OrderTax.equalsIgnoreCase(currentOrderTax)))
			{
				// only send a new total if it's different from what we last sent
				itemDisplayUpdateTotal(runningTotal, runningTotalTax);
			}
		}
		if(drawAllItems)
		{
			logger.info("updating all lines");
			// The delete-all goes first so the re-added lines start from an empty list on the
			// device.
			itemDisplayDeleteAll(runningTotal, runningTotalTax);
			for(int i=0; i < activeProducts.size(); i++)
			{
				showitem(i, activeProducts, runningTotal, runningTotalTax);
			}
		}
		if(addLastItem)
		{
			logger.info("updating last line only");
			showitem(activeProducts.size() - 1, activeProducts, runningTotal, runningTotalTax);
		}
		
		// save the current settings as what we've been using
		OrderTotal = currentOrderTotal;
		OrderTax = currentOrderTax;	
		// showitem restores the raw descriptions, so the kept list holds raw text, which
		// areProductListsEqual truncates and encodes again for comparison.
		displayedProducts = activeProducts;
	}

	/**
	 * Same decision rules as version 3 for items, followed by a second pass for tenders, which are
	 * shown as lines after the items.
	 */
	private void updateLineDisplay4(List<EPSProduct> activeProducts, List<EPSTender> activeTenders, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		logger.warn("> updateLineDisplay v4");

		// version 4 uses the version 3 logic and adds the tenders as lines after the items

		boolean updateTotalOnly = false;
		boolean drawAllItems = false;
		boolean drawAllTenders =  false; 
		boolean addLastItem = false;
		boolean addLastTender = false;

		if(null == runningTotal)
		{
			logger.warn("RunningTotal missing - adding up lines instead");
			runningTotal = new BigDecimal(0).setScale(2);

            for(int i=0; i < activeProducts.size(); i++)
            {
			    EPSProduct product = activeProducts.get(i);
                runningTotal = runningTotal.add(product.getValue());
            }
		}

		if(null == runningTotalTax)
		{
			logger.warn("RunningTotalTax missing - assuming 0.00");
			runningTotalTax = new BigDecimal(0).setScale(2);
		}
		

		// Version 4 - we review every time and try to decide the best way to proceed
		//  1) the total can be updated while no line items change
		//  2) when a single line is added at the end and no tender line follows, only that line is sent; otherwise all lines are redrawn
		//  3) tenders are shown as lines after the items

		if(displayedProducts.size() > 0)
		{
			// we have items on the screen
			if(activeProducts.size() > 0)
			{
				// we have items on the list
				if(displayedProducts.size() > activeProducts.size())
				{
					// there should be fewer items
					drawAllItems = true;
				}
				else
				{
					// there isn't fewer items - see if the items are different
					if(displayedProducts.size() == activeProducts.size())
					{
						// see if any item has changed
						int lastToCompare = activeProducts.size() - 1;
						if(! areProductListsEqual(displayedProducts, activeProducts, lastToCompare))
						{
							drawAllItems = true;
						}
						else
						{
							// no item has changed, just update the totals
							updateTotalOnly = true;
						}
					}
					else if(displayedProducts.size() == activeProducts.size() - 1)
					{
						// could be new item on the end
						// see if all items on the list are still
						int lastToCompare = activeProducts.size() - 2;
						if(! areProductListsEqual(displayedProducts, activeProducts, lastToCompare))
						{
							drawAllItems = true;
						}
						else
						{
							// earlier items unchanged, just add a line at the end
							addLastItem = true;
						}
					}
					else
					{
						// out of sync on the items
						drawAllItems = true;
					}
				}
			}
			else
			{
				// no items - update total and remove all items
				updateTotalOnly = true;
				drawAllItems = true;
			}
		}
		else {
		    drawAllItems = true;
        }
		
		// Tenders are compared only if the items are not being redrawn anyway. A tender change
		// that needs a redraw sets drawAllItems, which redraws items and tenders together.
		if ((displayedTenders.size() != 0 || activeTenders.size() != 0) && drawAllItems == false)
		{
			// the products may be unchanged while the tenders were updated
			// so this is done only if we haven't already reset everything
			if(displayedTenders.size() > 0)
			{
				// we have tenders on the screen
				if(activeTenders.size() > 0)
				{
					// we have tenders on the list
					if(displayedTenders.size() > activeTenders.size())
					{
						// there should be fewer tenders
						drawAllItems = true;
					}
					else
					{
						// there isn't fewer tenders - see if the tenders are different
						if(displayedTenders.size() == activeTenders.size())
						{
							// see if any tender has changed
							int lastToCompare = activeTenders.size() - 1;
							if(! areTenderListsEqual(displayedTenders, activeTenders, lastToCompare))
							{
								drawAllItems = true;
							}
							else
							{
								// no tender has changed, just update the totals
								updateTotalOnly = true;
							}
						}
						else if(displayedTenders.size() == activeTenders.size() - 1)
						{
							// could be new tender on the end
							// see if all tenders on the list are still
							int lastToCompare = activeTenders.size() - 2;
							if(! areTenderListsEqual(displayedTenders, activeTenders, lastToCompare))
							{
								drawAllItems = true;
							}
							else
							{
								// earlier tenders unchanged, just add a line at the end
								addLastTender = true;
							}
						}
						else
						{
							// out of sync on the tenders
							drawAllItems = true;
						}
					}
				}
				else
				{
					// no tenders - update total and remove all items
					updateTotalOnly = true;
					drawAllItems = true;
				}
			}
			else {
			    // When tenders appear and none were shown yet, they are appended after the
			    // existing item lines without a delete-all.
			    drawAllTenders = true;
	        }
		}
		if (addLastItem && activeTenders.size() > 0)
		{
			// the tender lines follow the items, so a new last item redraws them all
			drawAllItems = true;
		}
		// now start building messages to update the ICD with what we want it to show
		String currentOrderTotal = "" + runningTotal;
		String currentOrderTax = "" + runningTotalTax;


		if(updateTotalOnly)
		{
			// update totals only
			logger.info("updating total by adding dummy line");
			if(! (OrderTotal.equalsIgnoreCase(currentOrderTotal) && OrderTax.equalsIgnoreCase(currentOrderTax)))
			{
				// only send a new total if it's different from what we last sent
				itemDisplayUpdateTotal(runningTotal, runningTotalTax);
			}
		}
		if(drawAllItems)
		{
			logger.info("updating all sale lines");
			// remove all lines
			itemDisplayDeleteAll(runningTotal, runningTotalTax);
			// add all items
			for(int i=0; i < activeProducts.size(); i++)
			{
				showitem(i, activeProducts, runningTotal, runningTotalTax);
			}
		}
		if(drawAllItems || drawAllTenders)
		{
			// all lines were redrawn, or only the tenders changed
			logger.info("updating all tender lines");
			// add all tenders after the items
			for(int i=0; i< activeTenders.size(); i++)
			{
				showtender(i + activeProducts.size(), i, activeTenders, runningTotal, runningTotalTax);
			}
		}
		// Single-line additions are skipped when a full redraw has already sent them.
		if(! (drawAllItems || drawAllTenders) )
		{
			if(addLastItem)
			{
				logger.info("updating last line only");
				showitem(activeProducts.size() - 1, activeProducts, runningTotal, runningTotalTax);
			}
			if(addLastTender)
			{
				logger.info("updating last tender line only");
				showtender(activeProducts.size() + activeTenders.size() - 1, activeTenders.size() - 1, activeTenders, runningTotal, runningTotalTax);
			}
		}
		
		// save the current settings as what we've been using
		OrderTotal = currentOrderTotal;
		OrderTax = currentOrderTax;	
		displayedProducts = activeProducts;
		displayedTenders = activeTenders;
	}

	
	//
	// does a simple loop for lineitem comparing; simpler version of the v2 method
	//
	private boolean areProductListsEqual(List<EPSProduct> displayed, List<EPSProduct> active, int lastToCompare)
	{
		boolean returnval = false;

		// Both lists need at least lastToCompare + 1 entries, otherwise they count as different. A
		// lastToCompare of -1 compares nothing and returns true.
		if(displayed.size() > lastToCompare && active.size() > lastToCompare)
		{
			try
			{
				returnval = true; // start with assumption that they are equal until tested otherwise
				for(int i = 0; i <= lastToCompare; i++)
				{
					EPSProduct product1 = displayed.get(i);
					EPSProduct product2 = active.get(i);
	
					// BigDecimal.equals also compares scale, so 1.5 and 1.50 count as different
					// and force a redraw.
					if(! product1.getValue().equals(product2.getValue()))
					{
						returnval = false;
						break;
					}
	
					// Descriptions are compared after the same truncation and encoding used when
					// sending, so texts that differ only beyond the length limit count as equal.
					String desc1 = product1.getDescription();
					if(desc1.length() > maxLineItemTextLength)
						desc1 = desc1.substring(0, maxLineItemTextLength);
					try 
					{
						desc1 = URLEncoder.encode(desc1, "UTF-8");
					} 
					catch (UnsupportedEncodingException e) 
					{
						desc1 = "Exceptional";
					}
	
					String desc2 = product2.getDescription();
					if(desc2.length() > maxLineItemTextLength)
						desc2 = desc2.substring(0, maxLineItemTextLength);
					try 
					{
						desc2 = URLEncoder.encode(desc2, "UTF-8");
					} 
					catch (UnsupportedEncodingException e) 
					{
						desc2 = "Exceptional";
					}
					if(! desc1.equals(desc2))
					{
						returnval = false;
						break;
					}
	
					if(! product1.getQuantity().equals(product2.getQuantity()))
					{
						returnval = false;
						break;						
					}
					if(! product1.getUnitPrice().equals(product2.getUnitPrice()))
					{
						returnval = false;
						break;						
					}
				}
			}
			catch (Exception e)
			{
				// Any exception, for example from a null value, quantity or unit price, makes the
				// lists count as different.
				logger.error(e.getMessage());
				returnval = false;  // on error, assume they're different
			}
		}
		
		logger.debug(" Product match = " + returnval);
		return returnval;
	}

	/**
	 * Compares tender values and ids in positions 0 to lastToCompare, with the same size rules as
	 * areProductListsEqual. The ids are truncated and encoded without the payment prefix that
	 * showtender adds.
	 */
	private boolean areTenderListsEqual(List<EPSTender> displayed, List<EPSTender> active, int lastToCompare)
	{
		boolean returnval = false;

		if(displayed.size() > lastToCompare && active.size() > lastToCompare)
		{
			try
			{
				returnval = true; // start with assumption that they are equal until tested otherwise
				for(int i = 0; i <= lastToCompare; i++)
				{
					EPSTender tender1 = displayed.get(i);
					EPSTender tender2 = active.get(i);
	
					if(! tender1.getValue().equals(tender2.getValue()))
					{
						returnval = false;
						break;
					}
	
					String desc1 = tender1.getId();
					if(desc1.length() > maxLineItemTextLength)
						desc1 = desc1.substring(0, maxLineItemTextLength);
					try 
					{
						desc1 = URLEncoder.encode(desc1, "UTF-8");
					} 
					catch (UnsupportedEncodingException e) 
					{
						desc1 = "Exceptional";
					}
	
					String desc2 = tender2.getId();
					if(desc2.length() > maxLineItemTextLength)
						desc2 = desc2.substring(0, maxLineItemTextLength);
					try 
					{
						desc2 = URLEncoder.encode(desc2, "UTF-8");
					} 
					catch (UnsupportedEncodingException e) 
					{
						desc2 = "Exceptional";
					}
					if(! desc1.equals(desc2))
					{
						returnval = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				logger.error(e.getMessage());
				returnval = false;  // on error, assume they're different
			}
		}

		logger.debug(" Tender match = " + returnval);
		return returnval;
	}

	/**
	 * Sends one product as line (screenIndex + 1) * 10, plus its discount line when the value
	 * differs from the original. The description is changed only for the request and then
	 * restored, while the new line id stays on the product.
	 */
	private void showitem(int screenIndex, List<EPSProduct> activeProducts, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		EPSProduct product = activeProducts.get(screenIndex);
		String savedDescript = product.getDescription();

		try
		{
			// use it up to the length required, then update it with the encoded version
			if(product.getDescription().length() > maxLineItemTextLength)
				product.setDescription(URLEncoder.encode(product.getDescription().substring(0, maxLineItemTextLength), "UTF-8"));
			else
				product.setDescription(URLEncoder.encode(product.getDescription(), "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			product.setDescription("Exceptional");
		}

		
		// line ids step by 10; the discount line of an item uses id + 1
		product.setLineItem((screenIndex + 1) * 10);
		logger.info("adding line " + product.getLineItem() / 10);
		
		itemDisplayAddItem(product, runningTotal, runningTotalTax);

		BigDecimal currentValue = product.getValue();
		BigDecimal originalValue = product.getOriginalValue();
		if(null != currentValue && null != originalValue)
		{
			if(currentValue.compareTo(originalValue) != 0)
			{
				logger.info("item #" + (screenIndex + 1) + " added discount");
				itemDisplayDiscount(product, runningTotal, runningTotalTax);
			}
		}

		product.setDescription(savedDescript);
	}

	/**
	 * Sends one tender as line (screenIndex + 1) * 10. screenIndex counts the item lines too,
	 * while tenderArrayIndex picks the tender.
	 */
	private void showtender(int screenIndex, int tenderArrayIndex, List<EPSTender> activeTenders, BigDecimal runningTotal, BigDecimal runningTotalTax)
	{
		EPSTender tender = activeTenders.get(tenderArrayIndex);
		String savedId = tender.getId();

		try
		{
			// use it up to the length required, then update it with the encoded version
			String desc = paymentPrefix.trim() + " " + tender.getId();
			if(desc.length() > maxLineItemTextLength)
				tender.setId(URLEncoder.encode(desc.substring(0, maxLineItemTextLength), "UTF-8"));
			else
				tender.setId(URLEncoder.encode(desc, "UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			tender.setId("Exceptional");
		}

		
		// line ids step by 10
		tender.setLineItem((screenIndex + 1) * 10);
		logger.info("adding line " + tender.getLineItem() / 10);
		
		itemDisplayAddItem(tender, runningTotal, runningTotalTax);
		tender.setId(savedId);
	}

}
