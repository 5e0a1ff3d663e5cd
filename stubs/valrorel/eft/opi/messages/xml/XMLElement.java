// Stand-in for the EFTLink framework's XML element: a small element tree.
package valrorel.eft.opi.messages.xml;

import java.util.ArrayList;
import java.util.List;

public class XMLElement
{
    private final String name;
    private String text = "";
    private XMLElement parent;
    private final List<XMLElement> children = new ArrayList<>();

    public XMLElement(String name)
    {
        this.name = name;
    }

    public String getName() { return name; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text == null ? "" : text; }

    public XMLElement getRootElement()
    {
        return parent == null ? this : parent.getRootElement();
    }

    public void addChild(XMLElement child)
    {
        child.parent = this;
        children.add(child);
    }

    /**
     * The first child of that name, or null.
     */
    public XMLElement getChild(String childName)
    {
        for (XMLElement child : children)
        {
            if (child.name.equals(childName))
            {
                return child;
            }
        }
        return null;
    }

    public List<XMLElement> getChildren(String childName)
    {
        List<XMLElement> list = new ArrayList<>();
        for (XMLElement child : children)
        {
            if (child.name.equals(childName))
            {
                list.add(child);
            }
        }
        return list;
    }

    public List<XMLElement> getChildren()
    {
        return children;
    }
}
