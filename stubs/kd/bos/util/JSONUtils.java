// Stand-in for the platform's JSON helper: reads JSON text into a class with Jackson.
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JSONUtils {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JSONUtils() {
	}

	/** The value read from json; text that cannot be read gives null when nullOnError is set, else throws. */
	public static <T> T cast(String json, Class<T> clazz, boolean nullOnError) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (IOException e) {
			if (nullOnError) {
				return null;
			}
			throw new UncheckedIOException(e);
		}
	}
}
