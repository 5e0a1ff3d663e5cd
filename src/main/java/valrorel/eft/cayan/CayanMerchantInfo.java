/*
 * Holds the Cayan merchant credentials in cayandynamic.properties. The merchant key and name are
 * stored as hex ciphertext, each with its own hex IV, while the site id, DBA and terminal id are
 * stored as plain values. The constructor reads the stored ciphertexts and decrypts each one with
 * an Encryptor built from cayan.secure and cayan.properties. It then passes the plaintext back
 * through the byte-array setPropertyInfo, which encrypts it again and writes both the ciphertext
 * and the IV. getDecryptedKey decrypts on every call, while getDecryptedName returns the plaintext
 * name kept in memory.
 */
package valrorel.eft.cayan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import valrorel.eft.cayan.encryption.CertificateInfo;
import valrorel.eft.common.Utils;
import valrorel.eft.common.encryption.EncryptionData;
import valrorel.eft.common.encryption.Encryptor;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSFileProperties;

public class CayanMerchantInfo extends CertificateInfo {
	private static final EPSLogger logger = EPSLogger.getEPSLogger(CayanMerchantInfo.class);

	/**
	 * File names passed to CertificateInfo by the private constructor.
	 */
	public static final String CERTIFICATE_CA_FILENAME = "CayanTA.crt";
	public static final String CERTIFICATE_FILENAME = "cayan.cer";
	public static final String CERTIFICATE_KEYSTORE = "cayan.public.jks";

	/**
	 * The key and name entries hold hex ciphertext, and each .iv entry holds the hex IV needed to
	 * decrypt its partner, so the byte-array setter writes each pair together.
	 */
	public static final String PROPERTY_MERCHANT_KEY = "merchant.key";
	public static final String PROPERTY_MERCHANT_KEY_IV = "merchant.key.iv";

	public static final String PROPERTY_MERCHANT_NAME = "merchant.name";
	public static final String PROPERTY_MERCHANT_NAME_IV = "merchant.name.iv";
	public static final String PROPERTY_MERCHANT_SITEID = "merchant.siteid";
	public static final String PROPERTY_MERCHANT_DBA = "merchant.dba";
	public static final String PROPERTY_MERCHANT_TID = "merchant.tid";

	/**
	 * Ciphertext and IV pairs as last read or written; when no entry was stored, the ciphertext
	 * fields fall back to the text Not Entered.
	 */
	private String encryptedMkey = null;
	private String encryptedMkeyIV= null;
	private String encryptedName= null;
	private String encryptedNameIV= null;
	/**
	 * Plaintext merchant name, set only by a successful decrypt or by setName; it stays null
	 * otherwise, which makes getDecryptedName return null.
	 */
	private byte[] merchantName = null;

	private static CayanMerchantInfo instance = null;
	
	/**
	 * Creates the instance on the first call and hands back the same one afterwards, so repeated
	 * calls reuse one loaded object.
	 */
	public static CayanMerchantInfo getMerchantInfo(){
		if( instance == null ){
			instance = new CayanMerchantInfo();
		}
		return instance;
	}

	private Encryptor cayanEncryptor;

	/**
	 * Load additional encrypted merchant info
	 */
	private CayanMerchantInfo(){
		// Gives the singleton the default keystore and CA file names.
		this( CERTIFICATE_KEYSTORE , CERTIFICATE_CA_FILENAME );
	}

	public CayanMerchantInfo( String certificateKeystore , String certificateCA ) {
		// The base class loads cayandynamic.properties, and the getPropertyInfo reads below depend
		// on this super call having done so.
		super( certificateKeystore , certificateCA , new EPSFileProperties("cayandynamic.properties") );
		/* Load any already available additional properties */
		try{
			encryptedMkey = getPropertyInfo(PROPERTY_MERCHANT_KEY);
			encryptedMkeyIV = getPropertyInfo(PROPERTY_MERCHANT_KEY_IV);
			encryptedName = getPropertyInfo(PROPERTY_MERCHANT_NAME);
			encryptedNameIV = getPropertyInfo(PROPERTY_MERCHANT_NAME_IV);
			// The encryptor is built after the four reads; if any of them throws, the outer catch
			// only logs it and cayanEncryptor stays null, so later decrypt and encrypt calls fail
			// into their catches.
			cayanEncryptor = new Encryptor("cayan.secure", "cayan.properties");
			if(!Utils.isNullOrEmpty(encryptedMkey))
			{
				try{
					logger.info("encrypting key");
					// Decrypting and then storing through setPropertyInfo replaces the stored
					// ciphertext and IV with a new encryption of the same key, and the plaintext
					// buffer is zeroed once it has been stored.
					byte[] rawData = cayanEncryptor.decrypt(encryptedMkey,encryptedMkeyIV);
					setPropertyInfo(PROPERTY_MERCHANT_KEY, rawData);
					// destroy rawData
					Arrays.fill(rawData, (byte) 0);
					logger.info("encrypted key");
				}
				catch(InvalidKeyException ske){
					logger.error("CayanMerchantInfo mkey InvalidKeyException error "+ske.getMessage());
				}catch(IllegalBlockSizeException ske){
					logger.error("CayanMerchantInfo mkey IllegalBlockSizeException error "+ske.getMessage());
				}catch(BadPaddingException ske){
					logger.error("CayanMerchantInfo mkey BadPaddingException error "+ske.getMessage());
				}catch(NoSuchAlgorithmException ske){
					logger.error("CayanMerchantInfo mkey NoSuchAlgorithmException error "+ske.getMessage());
				}catch(NoSuchPaddingException ske){
					logger.error("CayanMerchantInfo mkey NoSuchPaddingException error "+ske.getMessage());
				}catch(InvalidAlgorithmParameterException ske){
					logger.error("CayanMerchantInfo mkey InvalidAlgorithmParameterException error "+ske.getMessage());
				}catch(Exception ske){
					logger.error("CayanMerchantInfo mkey error "+ske.getMessage());
				}
			}
			if(!Utils.isNullOrEmpty(encryptedName))
			{
				try{
					logger.info("encrypting name");
					// Unlike the key, the decrypted name is kept in merchantName and not zeroed,
					// because getDecryptedName serves it from memory.
					merchantName = cayanEncryptor.decrypt(encryptedName,encryptedNameIV);
					setPropertyInfo(PROPERTY_MERCHANT_NAME, merchantName);
					logger.info("encrypted name");
				}
				catch(InvalidKeyException ske){
					logger.error("CayanMerchantInfo name InvalidKeyException error "+ske.getMessage());
				}catch(IllegalBlockSizeException ske){
					logger.error("CayanMerchantInfo name IllegalBlockSizeException error "+ske.getMessage());
				}catch(BadPaddingException ske){
					logger.error("CayanMerchantInfo name BadPaddingException error "+ske.getMessage());
				}catch(NoSuchAlgorithmException ske){
					logger.error("CayanMerchantInfo name NoSuchAlgorithmException error "+ske.getMessage());
				}catch(NoSuchPaddingException ske){
					logger.error("CayanMerchantInfo name NoSuchPaddingException error "+ske.getMessage());
				}catch(InvalidAlgorithmParameterException ske){
					logger.error("CayanMerchantInfo name InvalidAlgorithmParameterException error "+ske.getMessage());
				}catch(Exception ske){
					logger.error("CayanMerchantInfo name error "+ske.getMessage());
				}
			}
		}catch(Exception ske){
			logger.error("CayanMerchantInfo error "+ske.getMessage());
		}
		// Placeholders apply only when the entry was missing; an empty stored value is kept as it
		// is.
		if(null == encryptedMkey)
			encryptedMkey = "Not Entered";
		if(null == encryptedName)
			encryptedName = "Not Entered";
	}

	@Override
	public void setPropertyInfo(String propertyKey, String propertyValue) {
		// Only these five plain-text keys are accepted here. The key and name must go through the
		// byte-array overload so that they get encrypted, any other key is only logged, and a null
		// value is skipped without writing.
		if( propertyKey.equals(PROPERTY_MERCHANT_DBA) ||
				propertyKey.equals(PROPERTY_MERCHANT_SITEID)||
				propertyKey.equals(PROPERTY_MERCHANT_TID)||
				propertyKey.equals(PROPERTY_MERCHANT_KEY_IV)||
				propertyKey.equals(PROPERTY_MERCHANT_NAME_IV)){
			if( propertyValue != null )
				setAndStorePropertyInfo(propertyKey, propertyValue);
		}
		else
			logger.error("Invalid propertyKey");
	}

	/**
	 * Encrypts the value, stores the hex ciphertext under the given key and the hex IV under the
	 * matching .iv key, then mirrors both in the fields. Nothing is written when the encryptor
	 * reports no key, and any exception is only logged.
	 */
	public void setPropertyInfo(String propertyKey, byte[] propertyValue) {
		if(propertyKey.equals(PROPERTY_MERCHANT_KEY) ||
				propertyKey.equals(PROPERTY_MERCHANT_NAME)){
			if(!Utils.isNullOrEmpty(propertyKey)){
				try{
					if(cayanEncryptor.keyExists()){
						EncryptionData ed = cayanEncryptor.encrypt(propertyValue);

						String key =ed.getEncryptedDataHexString();
						String iv =ed.getEncryptedDataIVHexString();

						// An IV that is null, empty or the text null is stored as an empty string,
						// so after a successful encrypt the .iv entry is written whatever the IV
						// was.
						if( propertyKey.equals( PROPERTY_MERCHANT_KEY ))
							if(iv!=null && iv.length()>0 && !"null".equalsIgnoreCase(iv))
								setAndStorePropertyInfo(PROPERTY_MERCHANT_KEY_IV,iv);
							else
								setAndStorePropertyInfo(PROPERTY_MERCHANT_KEY_IV,"");
						else
							if(iv!=null && iv.length()>0 && !"null".equalsIgnoreCase(iv))
								setAndStorePropertyInfo(PROPERTY_MERCHANT_NAME_IV,iv);
							else
								setAndStorePropertyInfo(PROPERTY_MERCHANT_NAME_IV,"");

						setAndStorePropertyInfo( propertyKey , key );
						if(propertyKey.equals(PROPERTY_MERCHANT_KEY)){
							encryptedMkey=key;
							encryptedMkeyIV=iv;
						}else{
							encryptedName=key;
							encryptedNameIV=iv;
							// Keeps a reference to the caller's array, not a copy.
							merchantName=propertyValue;
						}
					}
				}catch(Exception e){
					logger.error("CayanMerchantInfo error "+e.getMessage());
				}
			}
		} else
			logger.error("Invalid propertyKey");
	}
	
	/**
	 * Returns the stored hex ciphertext, not the key itself; getDecryptedKey gives the plaintext.
	 */
	public String getKey() {
		return getPropertyInfo( PROPERTY_MERCHANT_KEY );
	}

	public void setKey(String value) {
		// getBytes here and new String in getDecryptedKey both use the platform default charset,
		// so the round trip depends on that charset staying the same.
		setPropertyInfo( PROPERTY_MERCHANT_KEY , value.getBytes() );
	}

	public String getName() {
		return getPropertyInfo( PROPERTY_MERCHANT_NAME );
	}

	public void setName(String value) {
		setPropertyInfo( PROPERTY_MERCHANT_NAME , value.getBytes() );
	}

	public String getSiteId() {
		return getPropertyInfo( PROPERTY_MERCHANT_SITEID );
	}

	public void setSiteId(String value) {
		// Stored as plain text through the String overload; a null value is skipped.
		setPropertyInfo( PROPERTY_MERCHANT_SITEID , value );
	}

	public String getDba() {
		return getPropertyInfo(PROPERTY_MERCHANT_DBA);
	}

	public void setDba(String value) {
		setPropertyInfo( PROPERTY_MERCHANT_DBA , value );
	}

	public String getTid() {
		return getPropertyInfo(PROPERTY_MERCHANT_TID);
	}

	public void setTid( String value ) {
		setPropertyInfo( PROPERTY_MERCHANT_TID , value );
	}

	/**
	 * Return decrypted  merchant key
	 * @return decrypted merchant key
	 */
	public String getDecryptedKey() {

		try{
			// Decrypts the in-memory ciphertext and IV on every call, and any failure, including a
			// null encryptor, is logged and gives null.
			byte[] rawData = cayanEncryptor.decrypt(encryptedMkey,encryptedMkeyIV);
			return new String(rawData);
		}
		catch(InvalidKeyException ske){
			logger.error("CayanMerchantInfo mkey InvalidKeyException error "+ske.getMessage());
		}catch(IllegalBlockSizeException ske){
			logger.error("CayanMerchantInfo mkey IllegalBlockSizeException error "+ske.getMessage());
		}catch(BadPaddingException ske){
			logger.error("CayanMerchantInfo mkey BadPaddingException error "+ske.getMessage());
		}catch(NoSuchAlgorithmException ske){
			logger.error("CayanMerchantInfo mkey NoSuchAlgorithmException error "+ske.getMessage());
		}catch(NoSuchPaddingException ske){
			logger.error("CayanMerchantInfo mkey NoSuchPaddingException error "+ske.getMessage());
		}catch(InvalidAlgorithmParameterException ske){
			logger.error("CayanMerchantInfo mkey InvalidAlgorithmParameterException error "+ske.getMessage());
		}catch(Exception ske){
			logger.error("CayanMerchantInfo mkey error "+ske.getMessage());
		}
		return null;

	}

	/**
	 * Return decrypted  merchant name
	 * @return decrypted merchant name
	 */
	public String getDecryptedName() {

		try{
			// new String throws on a null array, so a name that was never loaded yields null
			// through the catch; decoding uses the platform default charset.
			return new String(merchantName);
		}
		catch(Exception ske){
			logger.error("CayanMerchantInfo name error "+ske.getMessage());
			return  null;
		}
	}
}
