// Stand-in for the EFTLink framework (the host program that loads payment cores): only what the core calls.
package valrorel.eft.common;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import valrorel.eft.common.log.EPSLogger;

public final class EFTLink
{
    private static final EPSLogger log = EPSLogger.getEPSLogger(EFTLink.class);

    public static final String VERSION = "stand-in";

    private EFTLink()
    {
    }

    /**
     * The host's folder for settings and keys: the folder named by the system property
     * eftlink.root, or the working directory.
     */
    public static String INSTANCE_ROOT()
    {
        return System.getProperty("eftlink.root", System.getProperty("user.dir"));
    }

    public static void checkExists(String name)
    {
        checkExists(name, 0);
    }

    /**
     * Copy a file missing from the instance root there from the jar's resource of that name.
     */
    public static void checkExists(String name, int flags)
    {
        if (name == null)
        {
            return;
        }
        File file = new File(INSTANCE_ROOT(), name);
        if (file.exists())
        {
            return;
        }
        try (InputStream in = EFTLink.class.getResourceAsStream("/" + name))
        {
            if (in != null)
            {
                file.getAbsoluteFile().getParentFile().mkdirs();
                Files.copy(in, file.toPath());
                log.info("created " + file.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            log.error("failed to create " + name, e);
        }
    }
}
