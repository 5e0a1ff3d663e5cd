// Stand-in for the EFTLink framework's properties handed to a core's init.
package valrorel.eft.interfaces;

import java.util.Properties;

public class EPSProperties extends Properties
{
}
