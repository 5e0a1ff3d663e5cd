// Stand-in for the EFTLink framework's pinpad input: 4 phone, 6 signature, 12 numeric, 14 date, 15 SSN.
package valrorel.eft.interfaces;

public class PinpadInput
{
    private final int id;
    private String value;

    public PinpadInput(int id)
    {
        this.id = id;
    }

    public int getId() { return id; }
    public boolean isPIIData() { return id == 4 || id == 15; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
