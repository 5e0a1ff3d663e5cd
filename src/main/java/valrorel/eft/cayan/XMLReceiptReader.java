/*
 * Turns a transaction result into printable receipt lines. getReceipt reads the ReceiptType child
 * of the result's root and looks it up in a properties file under the instance root to get a
 * template file name. It then reads that template and replaces each {Name} or {Parent.Child}
 * placeholder with the text of the matching child element. No result, no type, no template entry
 * or a read error each give null rather than a partial receipt.
 */
package valrorel.eft.cayan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valrorel.eft.common.EFTLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.opi.messages.xml.XMLElement;

/**
 * Builds the receipt lines of a result: its ReceiptType picks a template through the receipt
 * properties, and each {Field} of the template is filled from the result's child of that name
 * ({Parent.Child} names a nested one).
 */
public class XMLReceiptReader
{
    private static final EPSLogger log = EPSLogger.getEPSLogger(XMLReceiptReader.class);
    /**
     * Placeholder names are word characters and dots; group 1 is the dotted path inside the
     * braces.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([\\w.]+)\\}");

    private final String receiptProperties;

    public XMLReceiptReader(String receiptProperties)
    {
        this.receiptProperties = receiptProperties;
    }

    /**
     * @return the receipt lines, or null without a result or a template
     */
    public String[] getReceipt(XMLElement result)
    {
        if (result == null)
        {
            return null;
        }
        XMLElement trnxResult = result.getRootElement();
        XMLElement receiptType = trnxResult.getChild("ReceiptType");
        if (receiptType == null)
        {
            return null;
        }
        try
        {
            Properties templates = new Properties();
            // The properties are read again on every call, so no template mapping is cached.
            try (InputStream in = new FileInputStream(new File(EFTLink.INSTANCE_ROOT(), receiptProperties)))
            {
                templates.load(in);
            }
            String template = templates.getProperty(receiptType.getText());
            if (template == null)
            {
                log.warn("no receipt template for " + receiptType.getText());
                return null;
            }
            // The template name is trimmed and resolved against the instance root; each template
            // line becomes one receipt line.
            List<String> lines = Files.readAllLines(new File(EFTLink.INSTANCE_ROOT(), template.trim()).toPath(), StandardCharsets.UTF_8);
            String[] receipt = new String[lines.size()];
            for (int i = 0; i < receipt.length; i++)
            {
                Matcher m = FIELD.matcher(lines.get(i));
                StringBuilder line = new StringBuilder();
                while (m.find())
                {
                    XMLElement field = trnxResult;
                    for (String name : m.group(1).split("\\."))
                    {
                        // Once one name in the path has no child, the rest stay null, so
                        // {Card.Name} with no Card child becomes an empty string.
                        field = field == null ? null : field.getChild(name);
                    }
                    // quoteReplacement keeps a dollar sign or backslash in the field text literal,
                    // instead of it being read as a group reference.
                    m.appendReplacement(line, Matcher.quoteReplacement(field == null ? "" : field.getText()));
                }
                m.appendTail(line);
                receipt[i] = line.toString();
            }
            return receipt;
        }
        catch (IOException e)
        {
            log.error("receipt template error", e);
            return null;
        }
    }
}
