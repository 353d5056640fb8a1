/*
 * Carries nothing beyond SpamException: each constructor forwards message and cause unchanged, so
 * handlers can tell it apart only by its type, for instance in a catch clause listing several
 * SpamException subtypes.
 */
package spam.exception;

/**
 * UnsupportedOperatorForSubsumptionException
 * Thrown when an unsupported operator is given to the subsumption checks
 */
public class UnsupportedOperatorForSubsumptionException extends SpamException {
  private static final long serialVersionUID = 6192920158549719544L;

    public UnsupportedOperatorForSubsumptionException() {
        super();
    }

    public UnsupportedOperatorForSubsumptionException(String message,
                                                      Throwable cause) {
        super(message, cause);
    }

    public UnsupportedOperatorForSubsumptionException(String message) {
        super(message);
    }

    public UnsupportedOperatorForSubsumptionException(Throwable cause) {
        super(cause);
    }
}
