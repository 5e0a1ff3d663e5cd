package valrorel.eft.cayan;

import java.awt.Point;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.PinpadInput;

public final class CayanUtils {

    private CayanUtils() {
        // private constructor to prevent instantiation - static functions only
    }

    /**
     * This method will remove coordinates which are duplicates of the previous coordinate.
     * A break in the line is recorded as the point 0,65535 and is converted
     * into a Point with negative values (-1, -1).
     *
     * @param sigData A String of coordinates in x,y format, separate each point with '^'
     *                Each point has X first and Y second, separated by a comma.
     */
    public static Point[] convertSignature(String sigData) {
        // Scaling and maximum Y are read once per call and applied to every point.
        int scaling = CayanCore.signatureScaling();
        int maxY = CayanCore.signatureMaxY();
        Point[] pointData;
        if (null != sigData) {
            List<Point> points = new ArrayList<>();
            int lastx = 0;
            int lasty = 0;
            int endpos = sigData.indexOf('^');
            // Every point, including the last, must be followed by '^'; a trailing point without
            // one is never read. For example, "1,2^3,4" yields one point and "1,2^3,4^" yields
            // two.
            String sPoint = (-1 == endpos) ? sigData : sigData.substring(0, endpos);
            String sRemaining = (-1 == endpos) ? "" : sigData.substring(endpos + 1);
            int xCoord;
            int yCoord;
            // Parsing stops at the first empty segment or at a segment without a comma. For
            // example, "1,2^^3,4^" yields only 1,2.
            while (sPoint.length() > 0) {
                endpos = sPoint.indexOf(',');
                if (-1 == endpos) {
                    break;
                }
                // A non-numeric coordinate throws NumberFormatException out of this method.
                xCoord = Integer.parseInt(sPoint.substring(0, endpos));
                yCoord = Integer.parseInt(sPoint.substring(endpos + 1));
                // The comparison uses the raw previous coordinates, which start at 0,0. A leading
                // 0,0 point is therefore dropped, and repeated breaks collapse into one.
                if (((lastx != xCoord) || (lasty != yCoord))) {
                    if ((0 == xCoord) && (65535 == yCoord)) {
                        points.add(new Point(-1, -1));
                    } else {
                        // Y is flipped against maxY and both axes are scaled. For example, with
                        // maxY 100 and scaling 2, the point 10,30 becomes (20, 140).
                        points.add(new Point(xCoord * scaling, (maxY - yCoord) * scaling));
                    }
                }
                lastx = xCoord;
                lasty = yCoord;
                endpos = sRemaining.indexOf('^');
                if (-1 == endpos) {
                    break;
                }
                sPoint = sRemaining.substring(0, endpos);
                sRemaining = sRemaining.substring(endpos + 1);
            }
            pointData = points.toArray(new Point[points.size()]);
        } else {
            // Null input gives null, while input with no readable point gives an empty array.
            pointData = null;
        }

        return pointData;
    }

    /**
     * Method to encode a string
     *
     * @param text text to be encoder
     * @return encoded text
     */
    public static String encode(String text) {
        if (text != null) {

            try {
                // Form-style UTF-8 encoding, so a space becomes '+'. Null text returns null.
                return URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Method to format the response to mask data to be logec
     *
     * @param response response from the device
     * @return formatted response
     */
    public static String getLoggableResponse(String response) {
        String cleanResponse = response;
        if (response != null) {
            // Only the first matching prompt type, checked in this order, is masked. A response
            // matching none of them is returned unchanged.
            if (response.contains("GETPHONENUMBER")) {
                cleanResponse = Utils.maskSensitiveData(response, "name=\"PHONENUMBER\">", '<');
            } else if (response.contains("GETDATE")) {
                cleanResponse = Utils.maskSensitiveData(response, "name=\"DATE\">", '<');

            } else if (response.contains("GETSSN")) {
                cleanResponse = Utils.maskSensitiveData(response, "name=\"SSN\">", '<');

            } else if (response.contains("GETNUMERIC")) {
                cleanResponse = Utils.maskSensitiveData(response, "name=\"NUMERIC\">", '<');

            }
        }
        return cleanResponse;
    }


    /**
     * Method to verify if whether inputs are cancellable of not.
     *
     * @param deviceRequest DeviceRequest object
     * @return true if cancelation is allowed
     */
    public static boolean cancelAllowed(DeviceRequest deviceRequest, List<String> cancellableInputType) {
        // Cancel is allowed only for action 44 when there is at least one input whose name, taken
        // from the first input alone, is in the list. Later inputs are ignored.
        if (deviceRequest != null && cancellableInputType != null && !cancellableInputType.isEmpty()) {
            PinpadInput[] inputList = deviceRequest.getPinpadInputList();
            return inputList != null && inputList.length > 0 &&
                    deviceRequest.getAction() == 44 &&
                    cancellableInputType.contains(getStringInputID(inputList[0].getId()));
        }
        return false;
    }

    /**
     * Method to transform input type into string value
     *
     * @param pinPadInputID int value which represent input type
     * @return matching string value or null
     */
    public static String getStringInputID(int pinPadInputID) {
        // Ids 0 to 17 map to names. Any other id returns null, which cancelAllowed then looks up
        // in the list.
        switch (pinPadInputID) {
            case 1:
                return "MILEAGE";
            case 2:
                return "VRN";
            case 3:
                return "PIN";
            case 4:
                return "PHONE";
            case 5:
                return "EMAIL_ADDRESS";
            case 6:
                return "SIGNATURE";
            case 7:
                return "SURVEY";
            case 8:
                return "DONATION";
            case 9:
                return "CUSTOMER_BUTTONS";
            case 10:
                return "CUSTOMER_RADIO_BUTTONS";
            case 11:
                return "OPEN";
            case 12:
                return "GET_NUMERIC_FIELD";
            case 13:
                return "GET_ALPHA_NUMERIC_FIELD";
            case 14:
                return "GET_DATE";
            case 15:
                return "SSN";
            case 16:
                return "DRIVER_LICENSE";
            case 17:
                return "QR_CODE";
            case 0:
                return "UNKNOWN";
        }
        return null;
    }
}
