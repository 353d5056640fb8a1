/*
 * Checked SpamException subtype; EvalExt catches it from TreePatternFactory.create together with
 * PatternTreeFactoryException and ends the process through fail. Its constructors forward message
 * and cause unchanged and add no state.
 */
package spam.exception;

/**
 * UnsupportedOperatorForPatternTreeException
 * Thrown when a PatternTree is asked to be created from an unsupported Operator
 */
public class UnsupportedOperatorForPatternTreeException extends SpamException {
  private static final long serialVersionUID = 6192920858549719544L;

    public UnsupportedOperatorForPatternTreeException() {
        super();
    }

    public UnsupportedOperatorForPatternTreeException(String message,
                                                      Throwable cause) {
        super(message, cause);
    }

    public UnsupportedOperatorForPatternTreeException(String message) {
        super(message);
    }

    public UnsupportedOperatorForPatternTreeException(Throwable cause) {
        super(cause);
    }
}
