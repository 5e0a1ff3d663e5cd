// Stand-in for the EFTLink framework's display texts: langEN_<name>.properties from the instance root.
package valrorel.eft.common.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

public final class Text
{
    private static final EPSLogger log = EPSLogger.getEPSLogger(Text.class);
    private static final Properties texts = new Properties();

    private Text()
    {
    }

    public static void add(String name, Properties properties)
    {
        File file = new File(EFTLink.INSTANCE_ROOT(), "langEN_" + name + ".properties");
        try (InputStream in = new FileInputStream(file))
        {
            texts.load(in);
        }
        catch (Exception e)
        {
            log.error("failed to load " + file, e);
        }
    }

    public static String translate(String key)
    {
        return key == null ? null : texts.getProperty(key, key);
    }
}
