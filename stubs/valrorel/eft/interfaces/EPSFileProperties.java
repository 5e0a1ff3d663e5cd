// Stand-in for the EFTLink framework's file properties: a properties file in the instance root.
package valrorel.eft.interfaces;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;

public class EPSFileProperties extends Properties
{
    private static final EPSLogger log = EPSLogger.getEPSLogger(EPSFileProperties.class);

    private final File file;

    public EPSFileProperties(String fileName)
    {
        file = new File(EFTLink.INSTANCE_ROOT(), fileName);
        if (file.exists())
        {
            try (InputStream in = new FileInputStream(file))
            {
                load(in);
            }
            catch (Exception e)
            {
                log.error("failed to load " + file, e);
            }
        }
    }

    public void store()
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            store(out, null);
        }
        catch (Exception e)
        {
            log.error("failed to store " + file, e);
        }
    }
}
