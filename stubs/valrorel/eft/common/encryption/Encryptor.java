// Stand-in for the EFTLink framework's encryptor: AES with javax.crypto. The key is derived (PBKDF2)
// from a random secret kept in the keystore file and from the encryption settings.
package valrorel.eft.common.encryption;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import valrorel.eft.interfaces.EPSFileProperties;
import valrorel.eft.interfaces.EPSKeyStoreManager;

public class Encryptor
{
    public static final String PROPERTY_KEYGEN_TYPE = "encryption.keygen.type";
    public static final String PROPERTY_CIPHER_TYPE = "encryption.cipher.type";
    public static final String PROPERTY_KEY_SIZE = "encryption.key.size";
    public static final String PROPERTY_ITERATIONS = "encryption.iterations";

    private static final String SECRET_ALIAS = "secret";

    private final EPSKeyStoreManager keyStore;
    private final String keyGenType;
    private final String cipherType;
    private final int keySize;
    private final int iterations;

    /**
     * Encryption settings read from the properties file in the instance root.
     */
    public Encryptor(String keystore, String propertiesFile)
    {
        this(keystore, new EPSFileProperties(propertiesFile));
    }

    private Encryptor(String keystore, EPSFileProperties settings)
    {
        this(keystore, settings.getProperty(PROPERTY_KEYGEN_TYPE), settings.getProperty(PROPERTY_CIPHER_TYPE),
            settings.getProperty(PROPERTY_KEY_SIZE), settings.getProperty(PROPERTY_ITERATIONS));
    }

    /**
     * Encryption settings given directly; null means the default (AES, AES/CBC/PKCS5Padding, 128, 10000).
     */
    public Encryptor(String keystore, String keyGenType, String cipherType, String keySize, String iterations)
    {
        this.keyStore = new EPSKeyStoreManager(keystore);
        this.keyGenType = keyGenType != null ? keyGenType.trim() : "AES";
        this.cipherType = cipherType != null ? cipherType.trim() : "AES/CBC/PKCS5Padding";
        this.keySize = keySize != null ? Integer.parseInt(keySize.trim()) : 128;
        this.iterations = iterations != null ? Integer.parseInt(iterations.trim()) : 10000;
    }

    public boolean keyExists()
    {
        return keyStore.getBytes(SECRET_ALIAS) != null;
    }

    public void createKeyStore()
    {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        keyStore.putBytes(SECRET_ALIAS, secret);
    }

    private SecretKeySpec key() throws NoSuchAlgorithmException, InvalidKeyException
    {
        byte[] secret = keyStore.getBytes(SECRET_ALIAS);
        if (secret == null)
        {
            throw new InvalidKeyException("no secret in the keystore");
        }
        try
        {
            PBEKeySpec spec = new PBEKeySpec(HexFormat.of().formatHex(secret).toCharArray(), secret, iterations, keySize);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(raw, keyGenType);
        }
        catch (InvalidKeySpecException e)
        {
            throw new InvalidKeyException(e);
        }
    }

    public EncryptionData encrypt(byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException,
        InvalidKeyException, IllegalBlockSizeException, BadPaddingException
    {
        Cipher cipher = Cipher.getInstance(cipherType);
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        return new EncryptionData(HexFormat.of().formatHex(cipher.doFinal(data)),
            iv != null ? HexFormat.of().formatHex(iv) : null);
    }

    public byte[] decrypt(EncryptionData data) throws NoSuchAlgorithmException, NoSuchPaddingException,
        InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        return decrypt(data.getEncryptedDataHexString(), data.getEncryptedDataIVHexString());
    }

    public byte[] decrypt(String hexData, String hexIV) throws NoSuchAlgorithmException, NoSuchPaddingException,
        InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException
    {
        Cipher cipher = Cipher.getInstance(cipherType);
        if (hexIV != null && !hexIV.isEmpty())
        {
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(HexFormat.of().parseHex(hexIV)));
        }
        else
        {
            cipher.init(Cipher.DECRYPT_MODE, key());
        }
        return cipher.doFinal(HexFormat.of().parseHex(hexData));
    }
}
