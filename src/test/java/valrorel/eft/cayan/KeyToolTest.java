/*
 * Tests the -g run of Main, which re-encrypts named values of the dynamic properties file under
 * new encryption settings. Each test points eftlink.root at its own temporary folder, creates a
 * keystore, stores an encrypted value, calls Main.main, then checks that the stored text changed
 * and that the new settings decrypt it back.
 */
package valrorel.eft.cayan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrorel.eft.common.encryption.EncryptionData;
import valrorel.eft.common.encryption.Encryptor;
import valrorel.eft.interfaces.EPSFileProperties;

class KeyToolTest
{
    @TempDir
    Path root;

    @Test
    void reEncryptsMerchantPropertiesWithNewSettings() throws Exception
    {
        // Set before anything reads or writes files, so every file lands in this test's folder;
        // JUnit gives each test a new folder, so each test sets it again.
        System.setProperty("eftlink.root", root.toString());
        new CayanProperties();
        new Encryptor(Main.KEYSTORE_FILENAME, Main.PROPERTIES_FILENAME).createKeyStore();
        CayanMerchantInfo merchant = new CayanMerchantInfo(Main.CERTIFICATE_KEYSTORE, null);
        merchant.setName("Corner Shop");
        merchant.setKey("ABCDE-12345");
        String oldKey = new EPSFileProperties(Main.DYNAMIC_PROPERTIES_FILENAME).getProperty("merchant.key");

        // The first argument after -g names the keystore, as the second test shows; the braced
        // list names the properties to re-encrypt, and the last four are the settings the second
        // test decrypts with.
        Main.main(new String[] { "-g", "cayan.secure", "cayan.properties", "cayan.public.jks", "cayandynamic.properties",
            "{merchant.name:merchant.key}", "AES", "AES/CBC/PKCS5Padding", "256", "20000" });

        assertNotEquals(oldKey, new EPSFileProperties(Main.DYNAMIC_PROPERTIES_FILENAME).getProperty("merchant.key"));
        // the old settings no longer read the stored key
        assertNotEquals("ABCDE-12345", new CayanMerchantInfo(Main.CERTIFICATE_KEYSTORE, null).getDecryptedKey());

        // the user puts the new settings in the properties file
        File settings = root.resolve(Main.PROPERTIES_FILENAME).toFile();
        String text = Files.readString(settings.toPath())
            .replace("encryption.key.size=128", "encryption.key.size=256")
            .replace("encryption.iterations=10000", "encryption.iterations=20000");
        // replace changes nothing when the old text is not found, so this confirms the key size
        // line now says 256 before the file is written back.
        assertTrue(text.contains("encryption.key.size=256"));
        Files.writeString(settings.toPath(), text);

        // A new instance, so the name and key are read again with the settings just written.
        CayanMerchantInfo reread = new CayanMerchantInfo(Main.CERTIFICATE_KEYSTORE, null);
        assertEquals("Corner Shop", reread.getDecryptedName());
        assertEquals("ABCDE-12345", reread.getDecryptedKey());
    }

    @Test
    void reEncryptsWithTheKeystoreNamed() throws Exception
    {
        System.setProperty("eftlink.root", root.toString());
        new CayanProperties();
        // A keystore other than Main.KEYSTORE_FILENAME, so the test shows -g uses the keystore
        // named in its arguments.
        new Encryptor("shop.secure", Main.PROPERTIES_FILENAME).createKeyStore();
        EncryptionData old = new Encryptor("shop.secure", Main.PROPERTIES_FILENAME).encrypt("KEY-9".getBytes());
        EPSFileProperties dynamic = new EPSFileProperties(Main.DYNAMIC_PROPERTIES_FILENAME);
        // The hex ciphertext and the hex IV are stored as a pair; decrypt needs both.
        dynamic.setProperty("merchant.key", old.getEncryptedDataHexString());
        dynamic.setProperty("merchant.key.iv", old.getEncryptedDataIVHexString());
        dynamic.store();

        Main.main(new String[] { "-g", "shop.secure", "cayan.properties", "cayan.public.jks", "cayandynamic.properties",
            "{merchant.key}", "AES", "AES/CBC/PKCS5Padding", "256", "20000" });

        dynamic = new EPSFileProperties(Main.DYNAMIC_PROPERTIES_FILENAME);
        // The new settings are given directly rather than read from the properties file.
        assertEquals("KEY-9", new String(new Encryptor("shop.secure", "AES", "AES/CBC/PKCS5Padding", "256", "20000")
            .decrypt(dynamic.getProperty("merchant.key"), dynamic.getProperty("merchant.key.iv"))));
    }
}
