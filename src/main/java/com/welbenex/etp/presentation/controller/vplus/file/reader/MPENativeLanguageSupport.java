package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.ServiceLoader;

/**
 * Text of a forms file in its native language. The reader keeps each byte of the file as one
 * character (VFormReader.getStringFromByteArray); the native languages of the forms files (1, the
 * default of the callers, and the other Roman languages) write their text in HP Roman-8, which the
 * charset "hp-roman8" of the icu4j-charset library decodes.
 */
public final class MPENativeLanguageSupport {

	/**
	 * Resolved once when the class loads. If no provider has "hp-roman8", Charset.forName throws
	 * and the class cannot be initialized.
	 */
	private static final Charset ROMAN8 = roman8();

	private MPENativeLanguageSupport() {
	}

	/**
	 * Charset.forName asks only the providers of the system class path; in a web application the
	 * library stands beside this class (WEB-INF/lib), so its own class loader is asked first.
	 */
	private static Charset roman8() {
		for (CharsetProvider provider : ServiceLoader.load(CharsetProvider.class, MPENativeLanguageSupport.class.getClassLoader())) {
			Charset charset = provider.charsetForName("hp-roman8");
			if (charset != null) {
				return charset;
			}
		}
		return Charset.forName("hp-roman8");
	}

	/**
	 * The text, read byte for byte from a forms file of the given language, as Unicode.
	 */
	public static String fromNativeLanguage(int languageId, String text) {
		if (text == null) {
			return null;
		}
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			// Keeps only the low 8 bits of each char. This restores the file byte exactly because
			// the reader stored one byte per char.
			bytes[i] = (byte) text.charAt(i);
		}
		return new String(bytes, ROMAN8);
	}
}
