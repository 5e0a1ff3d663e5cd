// Stand-in for the EFTLink framework's device response.
package valrorel.eft.interfaces;

public class DeviceResponse
{
    private boolean successful;
    private boolean cancelled;
    private boolean timeout;
    private boolean unsupported;
    private String operatorInput;
    private PinpadInput[] pinpadInputList;

    public DeviceResponse(boolean successful)
    {
        this.successful = successful;
    }

    public boolean isSuccessful() { return successful; }
    public void setSuccessful(boolean successful) { this.successful = successful; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    public boolean isTimeout() { return timeout; }
    public void setTimeout(boolean timeout) { this.timeout = timeout; }
    public boolean isUnsupported() { return unsupported; }
    public void setUnsupported(boolean unsupported) { this.unsupported = unsupported; }
    public String getOperatorInput() { return operatorInput; }
    public void setOperatorInput(String operatorInput) { this.operatorInput = operatorInput; }
    public PinpadInput[] getPinpadInputList() { return pinpadInputList; }
    public void setPinpadInputList(PinpadInput[] pinpadInputList) { this.pinpadInputList = pinpadInputList; }

    public int getOperatorInputInt()
    {
        try
        {
            return Integer.parseInt(operatorInput.trim());
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /** Y (yes) or true answers true */
    public boolean getOperatorInputBoolean()
    {
        return operatorInput != null && (operatorInput.trim().equalsIgnoreCase("Y") || operatorInput.trim().equalsIgnoreCase("true"));
    }
}
