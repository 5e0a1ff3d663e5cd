/*
 * Shared fixture for core tests. start sets the instance root and short server delays, starts a
 * CayanStandIn server, and then newCore builds a CayanCore whose endpoint settings are rewritten
 * to that server's port before init and logon. All state is static, so one server, one root and
 * the most recently built core serve every test of a class. The test host records what the core
 * displays, prints and asks, and answers questions in queue order.
 */
package valrorel.eft.cayan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;

import standin.CayanStandIn;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.messages.OPISession;

/**
 * Starts the Cayan stand-in on a free port and a CayanCore pointed at it, as a host joins them:
 * init with the host's properties, then logon. The test host answers the core's questions from a queue.
 */
abstract class CoreTestBase
{
    static Path root;
    static CayanStandIn standIn;
    static CayanCore core;
    static String[] baseSettings;
    static final TestHost host = new TestHost();

    static Path root() throws Exception
    {
        // Made once per JVM; the system property is set before any core is built.
        if (root == null)
        {
            root = Files.createTempDirectory("cayan-root");
            System.setProperty("eftlink.root", root.toString());
        }
        return root;
    }

    static void start(String... settings) throws Exception
    {
        root();
        System.setProperty("standin.card.delay", "100");
        System.setProperty("standin.customer.delay", "100");
        // Port 0 lets the server pick a free port, which is read back with getPort.
        standIn = new CayanStandIn(0);
        // Kept so that each later newCore applies the start's settings before its own.
        baseSettings = settings;
        newCore();
    }

    /** A new core, with the start's and these settings over the stand-in's endpoints, initialised and logged on. */
    static void newCore(String... settings) throws Exception
    {
        Properties defaults = new Properties();
        try (InputStream in = CoreTestBase.class.getResourceAsStream("/cayan.properties"))
        {
            defaults.load(in);
        }
        EPSProperties eps = new EPSProperties();
        defaults.forEach((k, v) -> {
            // Only defaults containing localhost:8085 are copied, with that port replaced by the
            // server's; other defaults are not set here.
            if (v.toString().contains("localhost:8085"))
            {
                eps.setProperty(k.toString(), v.toString().replace("localhost:8085", "localhost:" + standIn.getPort()));
            }
        });
        eps.setProperty("ced.port", String.valueOf(standIn.getPort()));
        // Settings come as key and value pairs; the base settings go first, so a test's own
        // settings override them.
        for (String[] given : new String[][] { baseSettings, settings })
        {
            for (int i = 0; i < given.length; i += 2)
            {
                eps.setProperty(given[i], given[i + 1]);
            }
        }
        // Replaces the shared core, and every later test uses it until the next newCore.
        core = new CayanCore();
        core.init(host, new String[0], eps);
        core.logon("1");
    }

    /** Wait up to ten seconds for what the core does in its own threads. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 100 ms, up to 100 times; the assertion checks the condition once more, so a
        // late success still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Run the request in another thread and abort it while the device waits (twenty seconds) for the customer. */
    static <T> T abortWhileWaiting(String delayProperty, String deviceAction, Supplier<T> request) throws Exception
    {
        // The long delay holds the server's customer or card step open, so the abort lands while
        // the core is waiting.
        System.setProperty(delayProperty, "20000");
        int asked = standIn.count(deviceAction);
        CompletableFuture<T> waiting = CompletableFuture.supplyAsync(request);
        // Waits until the server has received one more of this action than before, meaning the
        // request has reached the device.
        await(() -> standIn.count(deviceAction) > asked);
        Thread.sleep(300);
        core.abort();
        T result = waiting.get();
        System.setProperty(delayProperty, "100");
        return result;
    }

    /** Enter the merchant's details through the maintenance menu. */
    static void enterMerchantDetails()
    {
        // The answers are queued before maintenance runs because the host pops one per question;
        // they pair menu choices with entries and end with the choice 7.
        host.answer("1", "Corner Shop", "2", "KEY-123", "3", "SITE9", "4", "Corner Shop DBA", "5", "T01", "7");
        core.maintenance();
    }

    @AfterAll
    static void stop()
    {
        standIn.stop();
    }

    static class TestHost implements EPSHost
    {
        final Deque<String> answers = new ArrayDeque<>();
        final List<String> displayed = new ArrayList<>();
        final List<String> printed = new ArrayList<>();
        final List<DeviceRequest> asked = new ArrayList<>();
        OPISession session = new OPISession("1");

        void answer(String... lines)
        {
            answers.addAll(Arrays.asList(lines));
        }

        @Override
        public void display(String text)
        {
            displayed.add(text);
        }

        @Override
        public void display(String text, boolean wait)
        {
            displayed.add(text);
        }

        @Override
        public DeviceResponse deviceAccess(DeviceRequest request)
        {
            // Action 30 is recorded as printed lines and needs no answer, so it neither uses up a
            // queued answer nor counts as asked.
            if (request.getAction() == 30)
            {
                printed.addAll(Arrays.asList(request.getText()));
                return new DeviceResponse(true);
            }
            asked.add(request);
            // An empty queue gives an unsuccessful response with no input.
            String answer = answers.poll();
            DeviceResponse response = new DeviceResponse(answer != null);
            response.setOperatorInput(answer);
            return response;
        }

        @Override
        public OPISession getSession()
        {
            return session;
        }
    }
}
