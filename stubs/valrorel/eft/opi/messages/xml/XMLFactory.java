// Stand-in for the EFTLink framework's XML factory, on the JDK's XML parser.
package valrorel.eft.opi.messages.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XMLFactory
{
    private XMLFactory()
    {
    }

    /**
     * XML text is parsed into an element tree; a bare name makes an empty element of that name.
     */
    public static XMLElement createXMLElement(String text) throws Exception
    {
        String xml = text.trim();
        if (!xml.startsWith("<"))
        {
            return new XMLElement(xml);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return convert(root);
    }

    private static XMLElement convert(Element element)
    {
        String name = element.getTagName();
        XMLElement result = new XMLElement(name.substring(name.indexOf(':') + 1));
        StringBuilder text = new StringBuilder();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                result.addChild(convert((Element) node));
            }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                text.append(node.getNodeValue());
            }
        }
        result.setText(text.toString().trim());
        return result;
    }
}
