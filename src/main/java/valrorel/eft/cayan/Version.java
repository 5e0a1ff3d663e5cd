/*
 * Reads the Version and Build attributes once, at class initialisation, from the manifest of the
 * jar this class was loaded from. BUILD_VERSION joins version and build with a space, and
 * CORE_VERSION holds the version alone; main prints the former.
 */
package valrorel.eft.cayan;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Objects;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valrorel.eft.common.log.EPSLogger;

public final class Version {
    private final static EPSLogger log = EPSLogger.getEPSLogger(CayanCore.class);

    public static final String BUILD_VERSION;
    public static final String CORE_VERSION;
    
    static {
        // Defaults used when the manifest is absent, lacks an attribute, or cannot be read; they
        // give a BUILD_VERSION of "undetermined " with a trailing space.
        String version = "undetermined";
        String build = "";
        try{
            ProtectionDomain pd = Version.class.getProtectionDomain();
            CodeSource      cs = pd.getCodeSource();
            URL u  = cs.getLocation();
            Manifest m;
            // The code source location is read as a jar stream; if the stream holds no manifest,
            // getManifest returns null and the defaults stay.
            try (InputStream is = u.openStream(); JarInputStream jis = new JarInputStream(is)) {
                m = jis.getManifest();
            }
            if(m!=null){
                build = Objects.requireNonNullElse(m.getMainAttributes().getValue("Build"), build);
                version = Objects.requireNonNullElse(m.getMainAttributes().getValue("Version"), version);
            }
        } catch(IOException e) {
            log.error("Failed to get version.", e);
        } finally {
          // Assigned in finally, so both final constants are set on every path out of the try,
          // including after a caught IOException.
          BUILD_VERSION = version + " " + build;
          CORE_VERSION = version;
        }
    }
    
    public static void main(String... args) {
        System.out.println(BUILD_VERSION);
    }

    // suppress default constructor to ensure non-instantiability.
    private Version() {
    }

}
