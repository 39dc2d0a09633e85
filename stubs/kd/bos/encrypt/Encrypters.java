// Stand-in for the platform's field encryption: encode gives "{enc}" plus the Base64 of the UTF-8 text, and
// decode reverses it; text without the prefix is not encoded and comes back as is.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Encrypters {
	private static final String PREFIX = "{enc}";

	private Encrypters() {
	}

	public static String encode(String text) {
		return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(String text) {
		if (text == null || !text.startsWith(PREFIX)) {
			return text;
		}
		return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
	}
}
