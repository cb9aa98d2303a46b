/*
 * Declares an empty final class with no fields or methods.
 */
package inc.ajna.vilko;

public final class WryActivityKt {
}
