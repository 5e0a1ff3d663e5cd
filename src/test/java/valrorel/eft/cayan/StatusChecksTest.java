/*
 * Checks the timed device status checks: setUp writes cayanruntime.properties with StatusLogging
 * on, starts the core with status checks enabled and enters merchant details. One test waits until
 * the maintenance menu shows the serial number CayanStandIn reports by default; the other switches
 * logging off in the file and waits for the status target to disappear.
 */
package valrorel.eft.cayan;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StatusChecksTest extends CoreTestBase
{
    @BeforeAll
    static void setUp() throws Exception
    {
        Files.writeString(root().resolve("cayanruntime.properties"), "StatusLogging=true\n");
        start("ced.statuschecks", "true", "ced.status.interval.inactive", "1");
        enterMerchantDetails();
    }

    @Test
    void timedStatusChecksShowTheDeviceInTheMaintenanceMenu() throws Exception
    {
        await(() -> {
            host.answer("6", "7");
            core.maintenance();
            return host.displayed.stream().anyMatch(d -> d.contains("Serial number       GEN-STANDIN-0001"));
        });
    }

    @Test
    void runtimeLoggingSwitchTakesEffect() throws Exception
    {
        assertNotNull(core.getTarget(CayanCore.TARGET_STATUS));

        File runtime = root().resolve("cayanruntime.properties").toFile();
        Files.writeString(runtime.toPath(), "StatusLogging=false\n");
        // Moves the modification time forward so the file reads as changed even if the write kept
        // the old time.
        runtime.setLastModified(runtime.lastModified() + 2000);

        await(() -> core.getTarget(CayanCore.TARGET_STATUS) == null);
    }
}
