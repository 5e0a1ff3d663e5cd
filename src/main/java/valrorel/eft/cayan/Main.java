/*
 * Command-line entry point that either prints the build description or re-encrypts selected
 * merchant properties. The -g path decrypts each listed property with the existing keystore and
 * properties file. It then encrypts every value again with an Encryptor built from the given key
 * generation, cipher, key size and iteration settings, and writes each ciphertext and its IV back
 * through CayanMerchantInfo. Arguments are positional, and any that are not supplied fall back to
 * the default file names and property list.
 */
package valrorel.eft.cayan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import valrorel.eft.cayan.encryption.CertificateManager;
import valrorel.eft.common.encryption.EncryptionData;
import valrorel.eft.common.encryption.Encryptor;

public class Main {
    public static final String CORE_NAME              = "CayanCore";
    public static final String KEYSTORE_FILENAME      = "cayan.secure";
    public static final String PROPERTIES_FILENAME    = "cayan.properties";
    public static final String DYNAMIC_PROPERTIES_FILENAME = "cayandynamic.properties";
    public static final String CERTIFICATE_KEYSTORE   = "cayan.public.jks";
    public static final String DESCRIPTION            = CORE_NAME + " " + Version.BUILD_VERSION;

    private static void printUsage() {
        System.out.println("Usage: " + CORE_NAME );
        System.out.println("-g \t<keystore name> <properties> <certificate> <dyanamicProperties>\n"
                         + "\t{<COLON-Separated List of Properties>} <keygenType> <cipherType>\n"
                         + "\t<keySize> <iterations>");
        System.out.println();
        System.out.println("\teg: encrypt.bat -g cayan.secure cayan.properties cayan.public.jks\n"
                         + "\t    cayandynamic.properties\n"
                         + "\t    {merchant.name:merchant.key} AES AES/CBC/PKCS5Padding 128 10000");
        System.out.println();
        System.out.println("-v\tDisplay the version obtained from the manifest file and exits." );
        System.out.println();
    }

    public static void updateDynamicProperties(String[] args)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidParameterSpecException,
            InvalidAlgorithmParameterException {
        // args[0] is the option, so positional values start at index 1; for example three
        // arguments set the keystore and properties file but leave the certificate at its default.
        String keyStoreName = (args.length >= 2) ? args[1] : KEYSTORE_FILENAME;
        String propertyFile = (args.length >= 3) ? args[2] : PROPERTIES_FILENAME;
        String certificate  = (args.length >= 4) ? args[3] : CERTIFICATE_KEYSTORE;
        String dynamicProperties = (args.length >= 5) ? args[4] : DYNAMIC_PROPERTIES_FILENAME;
        String propertiesList    = (args.length >= 6) ? args[5] : "merchant.name:merchant.key";
        // Left null when absent, in which case the new Encryptor receives nulls for these
        // settings.
        String keyGenType   = (args.length >= 7) ? args[6] : null; // AES
        String cipherType   = (args.length >= 8) ? args[7] : null; // AES/CBC/PKCS5Padding
        String keySize      = (args.length >= 9) ? args[8] : null; // 128
        String iterations   = (args.length >= 10) ? args[9] : null; // 10000

        List<String> properties;
        List<byte[]> propertyValues = new ArrayList<>();

        Encryptor cayanEncryptor = new Encryptor(keyStoreName, propertyFile);
        CayanMerchantInfo cMerchInfo = new CayanMerchantInfo(certificate, null);

        propertiesList = propertiesList.replace("{", "");
        propertiesList = propertiesList.replace("}", "");
        // Braces are dropped and the list is split on colons with any surrounding whitespace, so
        // "{merchant.name : merchant.key}" gives merchant.name and merchant.key.
        properties = Arrays.asList(propertiesList.split("\\s*:\\s*"));

        EncryptionData ed = null;
        // Decrypt the current value of each property with the existing keystore settings
        for (String property : properties) {
            // Each value is paired with its stored ".iv" property; every property is decrypted
            // before any is rewritten, so no decrypt sees a freshly re-encrypted value.
            String value   = cMerchInfo.getPropertyInfo(property);
            String valueIV = cMerchInfo.getPropertyInfo(property+".iv");
            ed = new EncryptionData(value, valueIV);
            byte[] rawData = cayanEncryptor.decrypt(ed);
            // Plaintexts are kept in the same order as the property names, and the second loop
            // relies on the matching indexes.
            propertyValues.add(rawData);
        }

        // Re-encrypt each value with the new settings and store it with its IV
        Certificate cert = CertificateManager.loadCertificateFromKeystore(certificate);
        for (int i = 0; i < properties.size(); i++) {
            String propertyKey = properties.get(i);
            byte[] propertyValue = propertyValues.get(i);

            // A new Encryptor with the new settings is built for each property in turn.
            cayanEncryptor = new Encryptor(keyStoreName,
                    keyGenType, cipherType, keySize, iterations);

            ed = cayanEncryptor.encrypt(propertyValue);
            String encrypted   = ed.getEncryptedDataHexString();
            String encryptedIV = null;
            if (ed.getEncryptedDataIVHexString() != null) {
                encryptedIV = ed.getEncryptedDataIVHexString();
            }
            cMerchInfo.setAndStorePropertyInfo(propertyKey, encrypted);
            // An IV that is null, empty or the text "null" is stored as an empty string, so the
            // ".iv" key exists for every processed property.
            if (encryptedIV != null && encryptedIV.length() > 0 && !"null".equalsIgnoreCase(encryptedIV)) {
                cMerchInfo.setAndStorePropertyInfo(propertyKey+".iv", encryptedIV);
            } else {
                cMerchInfo.setAndStorePropertyInfo(propertyKey+".iv", "");
            }
        }
        // write the certificate back to the certificate keystore
        CertificateManager.storeCertificate(cert, certificate);
    }

    public static void main(String[] args) {
        try {
            // The option must be exactly two characters starting with a dash; anything else prints
            // the usage text.
            if (args.length == 0 || args[0].length() != 2 || '-' != args[0].charAt(0)) {
                printUsage(); return;
            }
        
            // Lower-cased, so -V and -G behave like -v and -g.
            switch (args[0].toLowerCase().charAt(1)) {
            case 'v' :
                break;
            case 'g' : 
                // At most ten arguments, the option plus nine values; with more, the update is
                // skipped and execution falls through to the description printout.
                if (args.length <= 10) {
                    updateDynamicProperties(args);
                    System.out.println("Please do not forget to update the properties file\n"
                                     + "with the new settings used to re-encrypt the keystore and password.");
                    return;
                }
                break;
            default: 
                printUsage();
                return;
            }
            // Reached for -v, and for -g with more than ten arguments.
            System.out.println(DESCRIPTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
