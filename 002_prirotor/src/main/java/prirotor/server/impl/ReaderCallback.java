package prirotor.server.impl;

/**
 * Receives either a stream source to read from or an error message.
 */
public interface ReaderCallback {

    /** Receives the source to read from. */
    void onSource(ByteSource source);

    /** Error callback. */
    void onError(String errorString);
}
