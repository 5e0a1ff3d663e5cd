// Stand-in for the EFTLink framework's card details: plain fields behind the members the core calls.
package valrorel.eft.interfaces;

public class EPSCard
{
    private String token;
    private String cardholder;
    private String pan;
    private String name;
    private int entryMode;

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getCardholder() { return cardholder; }
    public void setCardholder(String cardholder) { this.cardholder = cardholder; }
    public String getPan() { return pan; }
    public void setPan(String pan) { this.pan = pan; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** 0 unknown, 1 manual, 2 swipe, 4 proximity, 6 barcode */
    public int getEntryMode() { return entryMode; }
    public void setEntryMode(int entryMode) { this.entryMode = entryMode; }
}
