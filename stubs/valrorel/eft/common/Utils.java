// Stand-in for the EFTLink framework's utilities: only what the core calls.
package valrorel.eft.common;

public final class Utils
{
    private Utils()
    {
    }

    public static boolean isNullOrEmpty(String text)
    {
        return text == null || text.isEmpty();
    }

    /**
     * Mask with '*' every character that follows each occurrence of <code>after</code> up to <code>endChar</code>.
     */
    public static String maskSensitiveData(String text, String after, char endChar)
    {
        if (text == null || after == null)
        {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        int pos = sb.indexOf(after);
        while (pos >= 0)
        {
            int i = pos + after.length();
            for (; i < sb.length() && sb.charAt(i) != endChar; i++)
            {
                sb.setCharAt(i, '*');
            }
            pos = sb.indexOf(after, i);
        }
        return sb.toString();
    }

    /**
     * A readable name of a device request action (and of its input type) for the log.
     */
    public static String decodeDeviceRequestAction(int action, int input)
    {
        String name;
        switch (action)
        {
            case 2: name = "MESSAGE"; break;
            case 3: name = "SIGNATURE_CHECK"; break;
            case 4: name = "MENU"; break;
            case 5: name = "TEXT_ENTRY"; break;
            case 30: name = "PRINT"; break;
            case 42: name = "CUSTOMER_QUESTION"; break;
            case 44: name = "DATA_CAPTURE"; break;
            default: name = "ACTION"; break;
        }
        return name + "(" + action + (input != 0 ? "/" + input : "") + ")";
    }
}
