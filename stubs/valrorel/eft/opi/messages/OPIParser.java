// Stand-in for the EFTLink framework's OPI parser helpers.
package valrorel.eft.opi.messages;

import java.awt.Point;

import valrorel.eft.opi.messages.xml.XMLElement;

public final class OPIParser
{
    private OPIParser()
    {
    }

    public static void addChild(XMLElement parent, String name, String text)
    {
        XMLElement child = new XMLElement(name);
        child.setText(text);
        parent.addChild(child);
    }

    /**
     * Signature points as "x,y" pairs separated by ';' (a pen lift is -1,-1).
     */
    public static String encodeSignature(Point[] points)
    {
        if (points == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Point p : points)
        {
            sb.append(sb.length() > 0 ? ";" : "").append(p.x).append(',').append(p.y);
        }
        return sb.toString();
    }
}
