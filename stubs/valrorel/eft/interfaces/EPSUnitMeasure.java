// Stand-in for the EFTLink framework's unit of measure names.
package valrorel.eft.interfaces;

public final class EPSUnitMeasure
{
    public static final String EACH = "EA";

    private EPSUnitMeasure()
    {
    }
}
