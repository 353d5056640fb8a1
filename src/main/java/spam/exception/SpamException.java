/*
 * Common checked base for this program's exceptions; each of its four constructors only passes
 * message and cause on to Exception.
 */
package spam.exception;

public class SpamException extends Exception {
  private static final long serialVersionUID = -8585092049925696689L;

    public SpamException() {
        super();
    }

    public SpamException(String message, Throwable cause) {
        super(message, cause);
    }

    public SpamException(String message) {
        super(message);
    }

    public SpamException(Throwable cause) {
        super(cause);
    }
}
