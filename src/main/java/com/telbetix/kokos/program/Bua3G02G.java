/*
 * Encodes, decodes, hashes or checks a hash of a string for an RPG caller. The function code
 * £G02FU chooses the action, and £G02ME must name the matching method. Results go back into the
 * same params map with the £G0235 error flag, and the map is returned. Unsupported combinations
 * and runtime failures are logged and turned into that flag.
 */
package com.telbetix.kokos.program;

import com.telbetix.kokos.sdk.annotations.DocsDopedCopy;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.caller.KokosProgram;
import com.telbetix.rpgparser.interpreter.BooleanValue;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DocsDopedCopy(copy = "£G02", description = "Encrypt/decrypt a string", changed = false)
public class Bua3G02G extends KokosProgram {

    private static final Logger LOGGER = LoggerFactory.getLogger(Bua3G02G.class.getName());

    private static final String DEC = "DEC";
    private static final String ENC = "ENC";
    private static final String HASH = "HASH";
    private static final String CHKHASH = "CHKHASH";
    private static final String BASE64 = "BASE64";
    private static final String SHA256 = "SHA-256";

    @Override
    public LinkedHashMap<String, Value> execute(LinkedHashMap<String, Value> params, ExecutionContext context) throws Exception {

        // All four inputs are trimmed, so leading and trailing blanks never reach encoding or
        // hashing.
        String function = params.get("£G02FU").asString().getValue().trim();
        String method = params.get("£G02ME").asString().getValue().trim();
        String plain = params.get("£G02PL").asString().getValue().trim();
        String encrypted = params.get("£G02EN").asString().getValue().trim();
        BooleanValue error = BooleanValue.Companion.getFALSE();
        try {
            if (function.equals(DEC)) {
                if (!method.equals(BASE64))
                    throw new RuntimeException("Method not implemented");
                // Invalid Base64 throws and is reported through the error flag, and plain keeps
                // its trimmed input value. The decoded bytes become a string in the default
                // charset.
                plain = new String(Base64.getDecoder().decode(encrypted));
            } else if (function.equals(ENC)) {
                if(!method.equals(BASE64))
                    throw new RuntimeException("Method not implemented");
                // The bytes come from the default charset; for example "abc" becomes "YWJj".
                encrypted = Base64.getEncoder().encodeToString(plain.getBytes());
            } else if (function.equals(HASH)) {
                if(!method.equals(SHA256))
                    throw new RuntimeException("Method not implemented");
                MessageDigest digest = MessageDigest.getInstance(SHA256);
                byte[] hash = digest.digest(plain.getBytes("UTF-8"));

                StringBuilder hexString = new StringBuilder();

                // Each byte is masked to 0..255 and padded to two hex digits, so byte 0x0A gives
                // "0a". The digest's 32 bytes therefore give 64 lowercase hex characters.
                for (int i = 0; i < hash.length; i++) {
                    String hex = Integer.toHexString(0xff & hash[i]);
                    if(hex.length() == 1) hexString.append('0');
                    hexString.append(hex);
                }
                encrypted = hexString.toString();
            } else if (function.equals(CHKHASH)) {
                if(!method.equals(SHA256))
                    throw new RuntimeException("Method not implemented");
                // The given hash must be exactly 64 hex digits and equal, ignoring case, to the
                // SHA-256 of plain. Otherwise error is set without an exception, and both fields
                // are returned unchanged.
                if(!encrypted.matches("^[0-9a-fA-F]{64}$")
                        || !encrypted.equalsIgnoreCase(HexFormat.of().formatHex(MessageDigest.getInstance(SHA256).digest(plain.getBytes("UTF-8"))))){
                    error = BooleanValue.Companion.getTRUE();
                }
            } else {
                throw new RuntimeException("Function not implemented");
            }
        } catch (Exception e) {
            LOGGER.error("Exception when switch function ", e);
            error = BooleanValue.Companion.getTRUE();
        }
        // Both fields are written back even on error, so a failed call returns the trimmed inputs.
        params.put("£G0235", error);
        params.put("£G02EN", new StringValue(encrypted, false));
        params.put("£G02PL", new StringValue(plain, false));
        return params;
    }

}
