/*
 * Computes an HMAC-SHA256 over a UTF-8 string and returns it as lowercase hex. Checked crypto
 * exceptions escape unwrapped through a generic rethrow helper.
 */
package inc.ajna.vilko;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class IntentSeal {
  /** Lowercase hex HMAC-SHA256 of the message's UTF-8 bytes. */
  public static String sign(byte[] hmacKey, String message) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(hmacKey, "HmacSHA256"));
      byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      // The 32-byte digest becomes 64 hex characters, two per byte, in order.
      for (byte value : digest) {
        hex.append(IntentSeal$sign$1.INSTANCE.apply(value));
      }
      return hex.toString();
    } catch (GeneralSecurityException error) {
      // rethrow never returns; the throw keyword only satisfies the compiler's flow check.
      throw rethrow(error);
    }
  }

  /** Rethrows a checked exception unchanged without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so the original exception leaves unchanged even though it is
    // checked.
    throw (T) thrown;
  }
}
