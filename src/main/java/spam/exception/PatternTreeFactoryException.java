/*
 * SpamException subtype for tree-building failures: loadQuery in QueryListHandler throws it
 * without a message when a loaded query has no tree pattern, and EvalExt exits on catching it.
 */
package spam.exception;

/**
 * PatternTreeFactoryException
 * Thrown when a tree pattern cannot be created
 */
public class PatternTreeFactoryException extends SpamException {
	private static final long serialVersionUID = 6192320158549719544L;

	public PatternTreeFactoryException() {
		super();
	}

	public PatternTreeFactoryException(String message, Throwable cause) {
		super(message, cause);
	}

	public PatternTreeFactoryException(String message) {
		super(message);
	}

	public PatternTreeFactoryException(Throwable cause) {
		super(cause);
	}
}
