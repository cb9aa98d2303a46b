/*
 * Declares a final subclass of x_2 that adds no fields or methods of its own.
 */
package app.view.stub;

import N.x_2;

public final class InsetFrameLayout extends x_2 {
}
