/*
 * Translates an error object into the name of a standard DOM exception, so native passkey failures
 * can be reported with the same error names a browser's WebAuthn API uses. The single function
 * tests its argument against each known subtype in a fixed order and returns the first matching
 * name. When nothing matches, it falls back to a generic name. It keeps no state and is called
 * from PasskeyPlugin.errorName for the two wrapper exception types that carry such an object.
 */
package inc.ajna.vilko;

import T.A_2;
import T.B_2;
import T.C_2;
import T.D_2;
import T.k_2;
import T.l_2;
import T.m_2;
import T.n_2;
import T.o_2;
import T.p_2;
import T.q_2;
import T.r_2;
import T.s_2;
import T.t_2;
import T.u_2;
import T.v_2;
import T.w_2;
import T.x_2;
import T.y_2;
import T.z_2;

public final class PasskeyErrorsKt {
    /**
     * Each check is an independent instanceof test, so the order only matters if one of these
     * classes extends another; a null argument fails every test and reaches the final return.
     */
    public static final String domExceptionName(T.e_2 e)
    {
        if (e instanceof T.a_2) {
            return "AbortError";
        }
        if (e instanceof T.b_2) {
            return "ConstraintError";
        }
        if (e instanceof T.c_2) {
            return "DataCloneError";
        }
        if (e instanceof T.d_2) {
            return "DataError";
        }
        if (e instanceof T.f_2) {
            return "EncodingError";
        }
        if (e instanceof T.g_2) {
            return "HierarchyRequestError";
        }
        if (e instanceof T.h_2) {
            return "InUseAttributeError";
        }
        if (e instanceof T.i) {
            return "InvalidCharacterError";
        }
        if (e instanceof T.j) {
            return "InvalidModificationError";
        }
        if (e instanceof k_2) {
            return "InvalidNodeTypeError";
        }
        if (e instanceof l_2) {
            return "InvalidStateError";
        }
        if (e instanceof m_2) {
            return "NamespaceError";
        }
        if (e instanceof n_2) {
            return "NetworkError";
        }
        if (e instanceof o_2) {
            return "NoModificationAllowedError";
        }
        if (e instanceof p_2) {
            return "NotAllowedError";
        }
        if (e instanceof q_2) {
            return "NotFoundError";
        }
        if (e instanceof r_2) {
            return "NotReadableError";
        }
        if (e instanceof s_2) {
            return "NotSupportedError";
        }
        if (e instanceof t_2) {
            return "OperationError";
        }
        if (e instanceof u_2) {
            return "OptOutError";
        }
        if (e instanceof v_2) {
            return "QuotaExceededError";
        }
        if (e instanceof w_2) {
            return "ReadOnlyError";
        }
        if (e instanceof x_2) {
            return "SecurityError";
        }
        if (e instanceof y_2) {
            return "SyntaxError";
        }
        if (e instanceof z_2) {
            return "TimeoutError";
        }
        if (e instanceof A_2) {
            return "TransactionInactiveError";
        }
        // B_2 maps explicitly to the same "UnknownError" string that the fallback returns, so
        // callers cannot tell those two cases apart by name.
        if (e instanceof B_2) {
            return "UnknownError";
        }
        if (e instanceof C_2) {
            return "VersionError";
        }
        if (e instanceof D_2) {
            return "WrongDocumentError";
        }
        return "UnknownError";
    }
}
