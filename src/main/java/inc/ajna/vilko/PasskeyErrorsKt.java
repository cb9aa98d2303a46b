/*
 * Translates an error object into the name of a standard DOM exception, so native passkey failures
 * can be reported with the same error names a browser's WebAuthn API uses. The single function
 * tests its argument against each known subtype in a fixed order and returns the first matching
 * name. When nothing matches, it falls back to a generic name. It keeps no state and is called
 * from PasskeyPlugin.errorName for the two wrapper exception types that carry such an object.
 */
package inc.ajna.vilko;

import androidx.credentials.exceptions.domerrors.AbortError;
import androidx.credentials.exceptions.domerrors.ConstraintError;
import androidx.credentials.exceptions.domerrors.DataCloneError;
import androidx.credentials.exceptions.domerrors.DataError;
import androidx.credentials.exceptions.domerrors.DomError;
import androidx.credentials.exceptions.domerrors.EncodingError;
import androidx.credentials.exceptions.domerrors.HierarchyRequestError;
import androidx.credentials.exceptions.domerrors.InUseAttributeError;
import androidx.credentials.exceptions.domerrors.InvalidCharacterError;
import androidx.credentials.exceptions.domerrors.InvalidModificationError;
import androidx.credentials.exceptions.domerrors.InvalidNodeTypeError;
import androidx.credentials.exceptions.domerrors.InvalidStateError;
import androidx.credentials.exceptions.domerrors.NamespaceError;
import androidx.credentials.exceptions.domerrors.NetworkError;
import androidx.credentials.exceptions.domerrors.NoModificationAllowedError;
import androidx.credentials.exceptions.domerrors.NotAllowedError;
import androidx.credentials.exceptions.domerrors.NotFoundError;
import androidx.credentials.exceptions.domerrors.NotReadableError;
import androidx.credentials.exceptions.domerrors.NotSupportedError;
import androidx.credentials.exceptions.domerrors.OperationError;
import androidx.credentials.exceptions.domerrors.OptOutError;
import androidx.credentials.exceptions.domerrors.QuotaExceededError;
import androidx.credentials.exceptions.domerrors.ReadOnlyError;
import androidx.credentials.exceptions.domerrors.SecurityError;
import androidx.credentials.exceptions.domerrors.SyntaxError;
import androidx.credentials.exceptions.domerrors.TimeoutError;
import androidx.credentials.exceptions.domerrors.TransactionInactiveError;
import androidx.credentials.exceptions.domerrors.UnknownError;
import androidx.credentials.exceptions.domerrors.VersionError;
import androidx.credentials.exceptions.domerrors.WrongDocumentError;

public final class PasskeyErrorsKt {
    /**
     * Each check is an independent instanceof test, so the order only matters if one of these
     * classes extends another; a null argument fails every test and reaches the final return.
     */
    public static final String domExceptionName(DomError e)
    {
        if (e instanceof AbortError) {
            return "AbortError";
        }
        if (e instanceof ConstraintError) {
            return "ConstraintError";
        }
        if (e instanceof DataCloneError) {
            return "DataCloneError";
        }
        if (e instanceof DataError) {
            return "DataError";
        }
        if (e instanceof EncodingError) {
            return "EncodingError";
        }
        if (e instanceof HierarchyRequestError) {
            return "HierarchyRequestError";
        }
        if (e instanceof InUseAttributeError) {
            return "InUseAttributeError";
        }
        if (e instanceof InvalidCharacterError) {
            return "InvalidCharacterError";
        }
        if (e instanceof InvalidModificationError) {
            return "InvalidModificationError";
        }
        if (e instanceof InvalidNodeTypeError) {
            return "InvalidNodeTypeError";
        }
        if (e instanceof InvalidStateError) {
            return "InvalidStateError";
        }
        if (e instanceof NamespaceError) {
            return "NamespaceError";
        }
        if (e instanceof NetworkError) {
            return "NetworkError";
        }
        if (e instanceof NoModificationAllowedError) {
            return "NoModificationAllowedError";
        }
        if (e instanceof NotAllowedError) {
            return "NotAllowedError";
        }
        if (e instanceof NotFoundError) {
            return "NotFoundError";
        }
        if (e instanceof NotReadableError) {
            return "NotReadableError";
        }
        if (e instanceof NotSupportedError) {
            return "NotSupportedError";
        }
        if (e instanceof OperationError) {
            return "OperationError";
        }
        if (e instanceof OptOutError) {
            return "OptOutError";
        }
        if (e instanceof QuotaExceededError) {
            return "QuotaExceededError";
        }
        if (e instanceof ReadOnlyError) {
            return "ReadOnlyError";
        }
        if (e instanceof SecurityError) {
            return "SecurityError";
        }
        if (e instanceof SyntaxError) {
            return "SyntaxError";
        }
        if (e instanceof TimeoutError) {
            return "TimeoutError";
        }
        if (e instanceof TransactionInactiveError) {
            return "TransactionInactiveError";
        }
        // UnknownError maps explicitly to the same "UnknownError" string that the fallback returns, so
        // callers cannot tell those two cases apart by name.
        if (e instanceof UnknownError) {
            return "UnknownError";
        }
        if (e instanceof VersionError) {
            return "VersionError";
        }
        if (e instanceof WrongDocumentError) {
            return "WrongDocumentError";
        }
        return "UnknownError";
    }
}
