/*
 * Turns a Cayan XML transaction reply into an EPSResult. The constructor parses the reply once.
 * getEPSResult then reads the status, amounts, card data, balances and discounts from the root
 * element. Along the way it adds ReceiptType, TotalDiscount and DiscountDetails children to that
 * same tree, and CayanCore's receipt reader turns the tree into receipt text. A parse failure
 * leaves the tree null, so the result stays unsuccessful and only the receipt step is attempted.
 */
package valrorel.eft.cayan;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.OPIParser;
import valrorel.eft.opi.messages.OPISession;
import valrorel.eft.opi.messages.xml.XMLElement;

public class CayanPaymentResponse {
	private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanPaymentResponse.class);
	/**
	 * Parsed reply; null when no text was given or when parsing failed.
	 */
	private XMLElement xmlDoc = null;

	public CayanPaymentResponse(String rsp){
		if (null != rsp){
			try{
				xmlDoc = OPISession.parseXML(new FormattedXML(rsp));
			} catch (Exception e){
				logger.error("Payment response error", e);
			}
		}
	}

	public EPSResult getEPSResult(EPSRequest originalRequest) {
		// Starts as unsuccessful, so any early failure is reported as not successful.
		EPSResult result = new EPSResult(false);

		if (xmlDoc != null){
			try{
				XMLElement trnxResult = xmlDoc.getRootElement();

				String status = trnxResult.getChild("Status").getText();
				// Only the status APPROVED, in any letter case, marks the result successful.
				result.setSuccessful("APPROVED".equalsIgnoreCase(status));

				String amountApproved = trnxResult.getChild("AmountApproved").getText();
				// Parsed here but applied as the tender only at the very end, so an exception
				// anywhere in between leaves the tender unset while keeping the fields already
				// filled.
				BigDecimal approvedAmount = new BigDecimal(amountApproved);
				
				result.setAuthorisationCode(trnxResult.getChild("AuthorizationCode").getText());
				result.setAcquirerTransactionReference(trnxResult.getChild("Token").getText());

				String errorMessage = trnxResult.getChild("ErrorMessage").getText();
				if ( ( null != errorMessage ) && ( 0 != errorMessage.length() ) ) {
					result.setOperatorMessage(errorMessage);
				} else {
					result.setOperatorMessage("");
				}
				if ( ( null != status) && ( 0 != status.length() ) ) {
					// A user cancel replaces any error message with TXT_CANCELLED_PED.
					if ( "USERCANCELLED".equalsIgnoreCase(status) ) {
						result.setOperatorMessage("TXT_CANCELLED_PED");
					}
				}

				EPSCard card = new EPSCard();
				card.setToken(trnxResult.getChild("Token").getText());
				// If reading CardHolder throws, the alternative spelling Cardholder is tried.
				try{
					card.setCardholder(trnxResult.getChild("CardHolder").getText());
				} catch (Exception e){
					card.setCardholder(trnxResult.getChild("Cardholder").getText());
				}
				card.setPan(trnxResult.getChild("AccountNumber").getText());
				card.setName(trnxResult.getChild("PaymentType").getText());

				// Entry mode text maps as follows: SWIPE gives 2, PROXIMITY 4, BARCODE 6 and
				// MANUAL 1, and any other or missing text gives 0.
				String entryMode = trnxResult.getChild("EntryMode").getText();
				if ( "SWIPE".equalsIgnoreCase(entryMode) ) {
					card.setEntryMode(2);
				} else if ( "PROXIMITY".equalsIgnoreCase(entryMode) ) {
					card.setEntryMode(4);
				} else if ( "BARCODE".equalsIgnoreCase(entryMode) ) {
					card.setEntryMode(6);
				} else if ( "MANUAL".equalsIgnoreCase(entryMode) ) {
					card.setEntryMode(1);
				} else {
					card.setEntryMode(0);
				}

				result.setCard(card);

				// The special case holds only for action 16 with a non-empty product list in which
				// every product has a quantity and a unit price, and both quantity and value are
				// below zero. For example, a single line with quantity -1 and value -10.00
				// qualifies, while a zero or positive value on any line ends the scan with false.
				boolean specialCaseGiftCardReturn = false;
				boolean allOk = true;
				try {
					if (originalRequest.getAction() == 16) {
						List<EPSProduct> allProducts = originalRequest.getProducts();

						if (!allProducts.isEmpty()) {
							for (EPSProduct product : allProducts) {
								if ((product.getQuantity() == null)
										|| (product.getUnitPrice() == null)
										|| (product.getQuantity().compareTo(new BigDecimal(0)) > -1)
										|| (product.getValue().compareTo(new BigDecimal(0)) > -1)) {
									allOk = false;
									break;
								}
							}
							if (allOk) {
								specialCaseGiftCardReturn = true;
							}
						}
					}
				} catch(Exception e) {
					logger.error(e.getMessage());
				}

				String sType = trnxResult.getChild("TransactionType").getText();
				if ( ( null != sType ) && ( 0 != sType.length() ) ) {
					// The ReceiptType child is added to the parsed tree for the receipt reader.
					// The special case turns a SALE into a Refund receipt, and an unrecognised
					// type adds nothing.
					if ( ( "SALE".equalsIgnoreCase(sType) ) && ( specialCaseGiftCardReturn == false ) ) {
						OPIParser.addChild(trnxResult, "ReceiptType", "Customer");
					} else if ( ( "REFUND".equalsIgnoreCase(sType) ) || ( specialCaseGiftCardReturn == true )  ) {
						OPIParser.addChild(trnxResult, "ReceiptType", "Refund");
					} else if ( "ADDVALUE".equalsIgnoreCase(sType) ) {
						OPIParser.addChild(trnxResult, "ReceiptType", "AddValue");
					} else if ( "BALANCEINQUIRY".equalsIgnoreCase(sType) ) {
						OPIParser.addChild(trnxResult, "ReceiptType", "BalanceInquiry");
					} 
				} else {
					// With no transaction type, only a user cancel gets a receipt type.
					if ( "USERCANCELLED".equalsIgnoreCase(status) ) {
						OPIParser.addChild(trnxResult, "ReceiptType", "UserCancelled");
					}
				}

				String txnDate = trnxResult.getChild("TransactionDate").getText();
				// The type is passed along so that value-add and balance-inquiry replies can use
				// the 12-hour format.
				result.setAcquirerTimestamp(convertTimestamp(txnDate,sType));

				XMLElement additionalParam = trnxResult.getChild("AdditionalParameters");

				/** Get Balance */
				XMLElement loyalty = additionalParam.getChild("Loyalty");
				// A loyalty balance that is present but zero, empty or 0.00 is recorded as 0
				// rather than left unset.
				if(null != loyalty) {
					XMLElement balances = loyalty.getChild("Balances");
					if(null != balances) {
						XMLElement amountbalance = balances.getChild("AmountBalance");
						if(null != amountbalance) {
							String value = amountbalance.getText();
							if( (value!= null) && (0 != value.length()) && !"0".equals(value) && !"0.00".equals(value))
								result.setBalance(new BigDecimal(value));
							else
								result.setBalance(new BigDecimal(0));
						}
					}
				}

				/** Get Remaining Card Balance */
				XMLElement Amountdetails = additionalParam.getChild("AmountDetails");
				// A non-zero RemainingCardBalance is read after the loyalty balance and replaces
				// it: loyalty 5.00 with remaining 12.50 gives 12.50, while a remaining 0.00 keeps
				// 5.00.
				if(null != Amountdetails) {
					XMLElement amountbalance = Amountdetails.getChild("RemainingCardBalance");
					if(null != amountbalance) {
						String value = amountbalance.getText();
						if( (value!= null) && (0 != value.length())  && !"0".equals(value) && !"0.00".equals(value))
							result.setBalance(new BigDecimal(value));
					}
				}

				/** Get Signature Data */
				XMLElement signature = additionalParam.getChild("SignatureData");
				if(null != signature) {
					String value = signature.getText();
					if( (value!= null) && (0 != value.length())) {
						// Non-empty signature text is converted by CayanUtils before being stored.
						result.setSignature(CayanUtils.convertSignature(value));
					}
				}

				// Donation, surcharge, cashback and tip are set only when non-zero, so a value of
				// 0 or 0.00 leaves the matching result field untouched.
				XMLElement amountDetails = additionalParam.getChild("AmountDetails");
				if (null != amountDetails){
					XMLElement donation = amountDetails.getChild("Donation");
					if(null != donation) {
						String value = donation.getText();
						if( (value!= null) && (0 != value.length()) && !"0".equals(value) && !"0.00".equals(value))
							result.setDonation(new BigDecimal(value));
					}

					XMLElement surcharge = amountDetails.getChild("Surcharge");
					if(null != surcharge) {
						String value = surcharge.getText();
						if( (value!= null) && (0 != value.length()) && !"0".equals(value) && !"0.00".equals(value))
							result.setSurcharge(new BigDecimal(value));
					}

					XMLElement cashback = amountDetails.getChild("Cashback");
					if(null != cashback) {
						String value = cashback.getText();
						if( (value!= null) && (0 != value.length()) && !"0".equals(value) && !"0.00".equals(value))
							result.setCashback(new BigDecimal(value));
					}

					XMLElement tip = amountDetails.getChild("UserTip");
					if(null != tip) {
						String value = tip.getText();
						if( (value!= null) && (0 != value.length()) && !"0".equals(value) && !"0.00".equals(value))
							result.setGratuity(new BigDecimal(value));
					}

					XMLElement discount = amountDetails.getChild("Discount");
					if(null != discount){
						XMLElement discountTotal = discount.getChild("Total");
						if (null != discountTotal){
							String value = discountTotal.getText();
							// A non-zero discount total is copied into the tree as TotalDiscount
							// for the receipt.
							if( (value!= null) && (0 != value.length()) && !"0".equals(value) && !"0.00".equals(value))
								OPIParser.addChild(trnxResult, "TotalDiscount", value);
						}
						// Discount details have their own catch, so a malformed entry stops only
						// this list and not the tender set below.
						try{
							XMLElement discountsApplied = discount.getChild("DiscountsApplied");
							if (null != discountsApplied){
								List<XMLElement> discounts = discountsApplied.getChildren("DiscountApplied");
								for(int i=0; i<discounts.size();i++) {
									XMLElement discountDetails = discounts.get(i);
									if (discountDetails != null){
										String details = discountDetails.getChild("Type").getText();
										details = details+": ";
										details = details+discountDetails.getChild("Message").getText();
										// Entries are numbered from 1: two applied discounts give
										// DiscountDetails1 and DiscountDetails2 holding Type:
										// Message text, with DiscountDetailsValue1 and
										// DiscountDetailsValue2 holding their amounts.
										OPIParser.addChild(trnxResult, "DiscountDetails"+(i+1), details);
										OPIParser.addChild(trnxResult, "DiscountDetailsValue"+(i+1), discountDetails.getChild("Amount").getText());
									}
								}
							}
						} catch (Exception e){
							logger.error("Discount response error", e);
						}
					}
				}

				result.setTender(approvedAmount);
			} catch (Exception e){
				logger.error("Amount details error", e);
			}
		}
		// The receipt is read even when parsing failed, using the possibly null tree; any error is
		// logged and leaves the receipt text unset.
		try{
			String[] receipt = CayanCore.xmlReceiptReader.getReceipt(xmlDoc);
			result.setText(receipt);
		} catch (Exception e){
			logger.error("Receipt error", e);
		}
		return result;
	}

	/**
	 * Parses the timestamp with a 24-hour pattern, switching to a 12-hour US-locale pattern only
	 * for ADDVALUE and BALANCEINQUIRY replies ending in AM or PM. An empty or unparseable
	 * timestamp gives the current time instead of null.
	 */
	private Date convertTimestamp(String timeStamp, String trnxType) {
		Date date = null;
		if( (timeStamp!= null) && (0 != timeStamp.length()) ){
			try {
				DateFormat cayanDate = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" );
				if( trnxType != null && trnxType.length() != 0 &&
						("ADDVALUE".equalsIgnoreCase(trnxType) || "BALANCEINQUIRY".equalsIgnoreCase(trnxType)) &&
						(timeStamp.endsWith( "AM" ) | timeStamp.endsWith( "PM" )) ) {
					cayanDate = new SimpleDateFormat( "MM/dd/yyyy hh:mm:ss a", Locale.US );
				}
				if( timeStamp != null && timeStamp.length() > 0 )
					date = cayanDate.parse( timeStamp );
				return date;
			} catch (ParseException e) {
				logger.error("Date conversion error", e);
			}
		}
		return new Date();
	}
}
