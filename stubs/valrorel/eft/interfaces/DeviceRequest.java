// Stand-in for the EFTLink framework's device request: 2 message, 3 signature check, 4 menu, 5 text entry,
// 30 print, 42 customer question, 44 data capture.
package valrorel.eft.interfaces;

import java.awt.Point;

public class DeviceRequest
{
    private final int action;
    private String[] text;
    private String[] labels;
    private String autofill;
    private int timeout;
    private Point[] signature;
    private PinpadInput[] pinpadInputList;

    public DeviceRequest(int action)
    {
        this.action = action;
    }

    public DeviceRequest(int action, String text)
    {
        this(action);
        setText(text);
    }

    public int getAction() { return action; }
    public String[] getText() { return text; }
    public void setText(String[] text) { this.text = text; }
    public void setText(String text) { this.text = text == null ? null : new String[] { text }; }
    public String getTextAsString() { return text == null ? null : String.join("\n", text); }
    public String[] getLabels() { return labels; }
    public void setLabels(String[] labels) { this.labels = labels; }
    public String getAutofill() { return autofill; }
    public void setAutofill(String autofill) { this.autofill = autofill; }
    public int getTimeout() { return timeout; }
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public Point[] getSignature() { return signature; }
    public void setSignature(Point[] signature) { this.signature = signature; }
    public PinpadInput[] getPinpadInputList() { return pinpadInputList; }
    public void setPinpadInputList(PinpadInput[] pinpadInputList) { this.pinpadInputList = pinpadInputList; }
}
