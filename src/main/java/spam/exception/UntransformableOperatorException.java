package spam.exception;

/**
 * UntransformableOperatorException
 * Thrown when an operator that is given to the transformers cannot be transformed
 */
public class UntransformableOperatorException extends SpamException {
  private static final long serialVersionUID = 6192920158542719544L;

    /**
     * QueryListHandler.loadQuery declares this and passes it on to its callers without handling
     * it.
     */
    public UntransformableOperatorException() {
        super();
    }

    public UntransformableOperatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public UntransformableOperatorException(String message) {
        super(message);
    }

    public UntransformableOperatorException(Throwable cause) {
        super(cause);
    }
}
