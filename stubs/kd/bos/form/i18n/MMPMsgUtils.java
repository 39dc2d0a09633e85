// Stand-in for the platform's message extension: no extension text is registered here, so the translated
// message comes back as given.
package kd.bos.form.i18n;

public class MMPMsgUtils {
	public static String getMessageInfo(String message, String resourceID, String systemType) {
		return message;
	}
}
