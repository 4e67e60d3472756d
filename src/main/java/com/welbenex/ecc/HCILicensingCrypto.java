package com.welbenex.ecc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.xml.bind.DatatypeConverter;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic operations for license file data.
 *
 * Version "21" uses a repeating-key XOR crypt; other versions use
 * AES/CFB/NoPadding with a static IV and the first 16 characters of the key,
 * hex-encoding the ciphertext. obfuscate() maps the nibbles of a string to
 * characters of a fixed table. Not intended as strong cryptography.
 * Changing the crypto scheme would break all existing customer license files
 * on disk.
 */
class HCILicensingCrypto {

    // 16-byte IV for AES-CFB
    private static final byte[] HC_HELPTEXT = "ExampleVendorIV!".getBytes(StandardCharsets.UTF_8);

    /**
     * Character map for obfuscation, indexed by nibble value.
     */
    public static final char[] Obfuscate =
            {'h','e','i','r','l','o','m', 'c','p','u','t','n','g','0','1','2'};

    /**
     * Obfuscate the string by replacing the high and then the low nibble of each character
     * with its entry in the obfuscation table
     * @param string the string to obfuscate
     * @return the obfuscated string, two characters per input character
     */
    static String obfuscate(String string) {
        // Output is two table characters per input character, high nibble first; an empty string
        // gives "".
        String scini = "";
        for (int i=0; i<string.length(); i++) {
            // Only the low 8 bits of each char are used, so characters above 0xFF map like their
            // low byte. 'A' (0x41) takes table entries 4 and then 1.
            scini += Obfuscate[ ( string.charAt(i) & 0xF0 ) >> 4 ];
            scini += Obfuscate[  string.charAt(i) & 0x0F  ];
        }
        return scini;
    }

    /**
     * Encrypt or decrypt string and return it. Rudimentary encryption - not intended as strong cryping
     *
     * Intentional security trade-offs (do NOT change without regenerating
     * all customer license files):
     * - @SuppressFBWarnings(CIPINT): static IV hardcoded for cipher.init
     * - @SuppressFBWarnings(STAIV): static IV shared across all files
     * - @SuppressFBWarnings(DM_DEFAULT_ENCODING): platform default charset used
     *   for ASCII property file data
     *
     * @param version - version to get crypt version
     * @param data    - known text to get encrypted or decrypted
     * @param key     - key data to use
     * @param decrypt - if true, decrypt the data
     *
     * @return string - results of encryption/decryption, or "ENCFAIL" on failure
     */
    @SuppressFBWarnings(
        value = {"CIPINT", "STAIV", "DM_DEFAULT_ENCODING"},
        justification = "AES/CFB with static IV is the established license file obfuscation scheme. "
            + "Changing it would break all existing customer license files."
    )
    static String simpleCrypt ( final String version, final String data, final String key, Boolean decrypt ) {
        // Tracing is on when the LOG system property equals "debug" in any case, and it prints
        // data and results to standard output.
        final boolean debug = "debug".equalsIgnoreCase(System.getProperty("LOG"));
        
        if ( debug ) System.out.println("License file version:" + version);

        // Outside version 21 the key needs at least 16 characters, because its first 16 become the
        // AES key. A shorter key throws StringIndexOutOfBoundsException, which no catch here
        // handles.
        String kstring = key;

        // An empty key is replaced so that neither branch below indexes into an empty string.
        if ( kstring.length() == 0 ) {  // TODO should never be
            kstring = "PLACEHOLDER-KEY-0000000";
        }

        // A key of exactly "21" also selects this branch, and is then replaced before use.
        if ( "21".equals(version)  || "21".equals(kstring) ) { // version 21 uses the XOR crypt

            if ( debug ) System.out.println("Crypting under version 21");

            if ( "21".equals(kstring) ) {
                kstring = "PLACEHOLDER-KEY-0000000";
            }

            // XOR is its own inverse, so this branch encrypts and decrypts alike and ignores
            // decrypt. Output length equals input length.
            StringBuffer buf = new StringBuffer(data);

            int l1 = data.length();
            int l2 = kstring.length();

            int j = 0;
            int k = 0;

            while (j<l1)
            {
                // The key repeats: for 5 data characters and a 3-character key, key indices run 0,
                // 1, 2, 0, 1.
                if ( k>=l2 ) {
                    k = 0;
                }
                buf.setCharAt(j, (char) ( data.charAt(j) ^ kstring.charAt(k) ) );
                j++;
                k++;
            }

            return buf.toString();
        }

        // CFB mode (NoPadding)

        final String kstring16 = kstring.substring( 0, 16 );

        if ( debug ) System.out.println("Crypting under version " + version );

        // decrypt is unboxed here, so a null Boolean throws NullPointerException on this path.
        if (decrypt) {

            if ( debug ) System.out.println("Decrypting: " + data );

            IvParameterSpec lic_iv = new IvParameterSpec(HC_HELPTEXT);
            // Key bytes come from the platform default charset; 16 single-byte characters give a
            // 128-bit AES key.
            SecretKeySpec aesKey = new SecretKeySpec(kstring16.getBytes(), "AES");

            try {
                Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
                cipher.init( Cipher.DECRYPT_MODE, aesKey, lic_iv );
                // Data must be hex text. parseHexBinary throws IllegalArgumentException for odd
                // length or non-hex characters, which the catch below does not list.
                byte[] decodedBytes = DatatypeConverter.parseHexBinary(data);
                byte[] decrBytes    = cipher.doFinal( decodedBytes );
                // The zero bytes added when encrypting come back as trailing NUL characters in
                // this string.
                String cryptResult = new String( decrBytes );

                if ( debug ) System.out.println("Returning:" + cryptResult );

                return cryptResult;

            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                    | InvalidAlgorithmParameterException | IllegalBlockSizeException
                    | BadPaddingException e1) {
                e1.printStackTrace();

                return "ENCFAIL";
            }
        }

        // encrypting

        try {

            if ( debug ) System.out.println("Encrypting: " + data );

            byte[] databytes = data.getBytes();

            // zero-pad to a multiple of the AES block size
            if ( databytes.length % 16 != 0 ) {
                // Rounds up to the next multiple of 16 with zero bytes, so 20 bytes become 32 and
                // then 64 hex characters. Exact multiples and empty input are unchanged.
                databytes = Arrays.copyOf(databytes, ( databytes.length / 16 + 1 ) * 16);
            }

            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            SecretKeySpec secretKey = new SecretKeySpec(kstring16.getBytes(), "AES");
            IvParameterSpec lic_iv = new IvParameterSpec( HC_HELPTEXT );

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, lic_iv);

            byte[] bytes = cipher.doFinal(databytes);
            String cryptResult = DatatypeConverter.printHexBinary(bytes);

            if ( debug ) System.out.println("Returning:" + cryptResult );

            return cryptResult;

        } catch (Exception e) {
            // Any failure on the encrypt side, unchecked exceptions included, yields "ENCFAIL".
            e.printStackTrace();

            return "ENCFAIL";
        }
    }

}
