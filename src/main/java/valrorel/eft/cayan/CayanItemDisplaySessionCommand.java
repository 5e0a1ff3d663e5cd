/*
 * Carries one item-display session command, START, END or CANCEL, each tied through getValue to
 * its int constant 0, 1 or 2.
 */
package valrorel.eft.cayan;

public class CayanItemDisplaySessionCommand {
	public static final int CmdSTART 		= 0;
	public static final int CmdEND 			= 1;
	public static final int CmdCANCEL	 	= 2;
    
	public enum cmdEnum { START(CmdSTART), END(CmdEND), CANCEL(CmdCANCEL);
		private final int value; 
		cmdEnum(int newValue) { 
			value = newValue; 
		} 
		public int getValue() { return value; } 
	};
	
    private cmdEnum cmd;

    public CayanItemDisplaySessionCommand(cmdEnum _cmd) {
		cmd = _cmd;
	}

	public cmdEnum getType() {
		return cmd;
	}
	
}
