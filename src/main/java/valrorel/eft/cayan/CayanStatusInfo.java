/*
 * Immutable holder for one device status reading: status, current screen, response message, serial
 * number, application version and OS version. The constructor sets all six values once and the
 * getters expose them.
 */
package valrorel.eft.cayan;

public class CayanStatusInfo
{
	private final String status;
	private final String currentScreen;
	private final String responseMessage;
	private final String serialNumber;
	private final String applicationVersion;
	private final String osVersion;

	public CayanStatusInfo(String argStatus, String argCurrentScreen, String argResponseMsg,
			String argSerialNumber, String argAppVersion, String argOSVersion) 
	{
		status=argStatus;
		currentScreen=argCurrentScreen;
		responseMessage=argResponseMsg;
		serialNumber=argSerialNumber;
		applicationVersion=argAppVersion;
		osVersion=argOSVersion;
	}

	public String getStatus() { return status; }

	public String getCurrentScreen() { return currentScreen; }

	public String getResponseMessage() { return responseMessage; }

	public String getSerialNumber() { return serialNumber; }

	public String getApplicationVersion() { return applicationVersion; }

	public String getOsVersion() { return osVersion; }

	@Override
	public String toString()
	{
		// The output lists ApplicationVersion before SerialNumber, unlike the constructor order. A
		// null field appears as the text null, for example "Status:null, ".
		StringBuilder sb=new StringBuilder(256);
		sb.append("{");
		sb.append("Status:").append(status).append(", ");
		sb.append("CurrentScreen:").append(currentScreen).append(", ");
		sb.append("ResponseMessage:").append(responseMessage).append(", ");
		sb.append("ApplicationVersion:").append(applicationVersion).append(", ");
		sb.append("SerialNumber:").append(serialNumber).append(", ");
		sb.append("OSVersion:").append(osVersion);
		sb.append("}");
		return sb.toString();
	}
}
