package valrorel.eft.cayan;

/**
 * CayanCore implements this; CayanStatusManager passes each poll result to it.
 */
public interface CayanStatusEventHandler  
{
	// In case of null, assume status check not supported and therefore no status message
	public void statusCallback(CayanStatusInfo info);
}
