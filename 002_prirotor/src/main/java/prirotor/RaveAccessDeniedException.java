package prirotor;

/**
 * An exception indicating that a certain operation is not permitted.
 */
public class RaveAccessDeniedException extends RaveException {
    /**
     * The reason becomes the exception message.
     */
    public RaveAccessDeniedException(String reason) {
        super(reason);
    }
}
