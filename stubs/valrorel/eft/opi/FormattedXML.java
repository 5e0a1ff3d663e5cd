// Stand-in for the EFTLink framework's XML text holder.
package valrorel.eft.opi;

public class FormattedXML
{
    private final String xml;

    public FormattedXML(String xml)
    {
        this.xml = xml;
    }

    @Override
    public String toString()
    {
        return xml;
    }
}
