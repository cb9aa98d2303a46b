/*
 * Stateless singleton that formats one byte as two lowercase hex digits.
 */
package inc.ajna.vilko;

import java.util.function.Function;

final class IntentSeal$sign$1 implements Function<Byte, String> {
   public static final IntentSeal$sign$1 INSTANCE = new IntentSeal$sign$1();

   @Override
   public final String apply(Byte value) {
      // A negative byte such as -1 formats as ff, not as a sign-extended value.
      return String.format("%02x", value);
   }
}
