/*
 * Declares an empty final subclass of x_2 that adds nothing to it.
 */
package app.view.stub;

import N.x_2;

public final class InsetLinearLayout extends x_2 {
}
