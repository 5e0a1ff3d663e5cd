// Stand-in for the EFTLink framework's logger: hands on to java.util.logging and masks sensitive content.
package valrorel.eft.common.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EPSLogger
{
    private static final List<Pattern> masks = new CopyOnWriteArrayList<>();

    private final Logger logger;

    private EPSLogger(Logger logger)
    {
        this.logger = logger;
    }

    public static EPSLogger getEPSLogger(Class<?> clazz)
    {
        return new EPSLogger(Logger.getLogger(clazz.getName()));
    }

    /**
     * Mask, in everything logged after, the text of XML elements and URL parameters of this name.
     */
    public static void addContentMask(String name)
    {
        String n = Pattern.quote(name);
        masks.add(Pattern.compile("(<(?:\\w+:)?" + n + "(?:\\s[^>]*)?>)([^<]*)(<)"));
        masks.add(Pattern.compile("([?&]" + n + "=)([^&\\s]*)()"));
    }

    static String mask(String text)
    {
        if (text == null)
        {
            return null;
        }
        for (Pattern p : masks)
        {
            Matcher m = p.matcher(text);
            text = m.replaceAll(r -> Matcher.quoteReplacement(r.group(1) + "*".repeat(r.group(2).length()) + r.group(3)));
        }
        return text;
    }

    private void log(Level level, Object message, Throwable t)
    {
        if (logger.isLoggable(level))
        {
            logger.log(level, mask(String.valueOf(message)), t);
        }
    }

    public void debug(Object message) { log(Level.FINE, message, null); }
    public void debug(Object message, Throwable t) { log(Level.FINE, message, t); }
    public void info(Object message) { log(Level.INFO, message, null); }
    public void info(Object message, Throwable t) { log(Level.INFO, message, t); }
    public void warn(Object message) { log(Level.WARNING, message, null); }
    public void warn(Object message, Throwable t) { log(Level.WARNING, message, t); }
    public void error(Object message) { log(Level.SEVERE, message, null); }
    public void error(Object message, Throwable t) { log(Level.SEVERE, message, t); }
    public void error(Throwable t) { log(Level.SEVERE, t.getMessage(), t); }
}
