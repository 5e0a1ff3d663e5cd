package valrorel.eft.cayan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valrorel.eft.common.EFTLink;

/**
 * The core's settings: cayan.properties in the instance root, copied there on first use.
 */
public class CayanProperties extends Properties
{
    public CayanProperties() throws IOException
    {
        EFTLink.checkExists(CayanCore.PROPERTIES);
        // Read from the instance root after the check; a read failure reaches the caller as
        // IOException.
        try (InputStream in = new FileInputStream(new File(EFTLink.INSTANCE_ROOT(), CayanCore.PROPERTIES)))
        {
            load(in);
        }
    }
}
