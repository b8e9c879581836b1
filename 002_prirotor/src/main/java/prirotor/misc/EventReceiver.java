package prirotor.misc;

/**
 * An interface for receivers of events and errors in the event mechanism.
 */
public interface EventReceiver {

	/** Receives expected event and associated data. */
	public void event(Object source, Object id, Object info, Object extra);

	/** Receives errors with a message describing them. */
	public void error(Object source, Object id, Object event, String error);

}
