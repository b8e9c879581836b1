package prirotor.server.impl;

/**
 * An adapter that turns a single instance of a configurable into a
 * configuration store with a single configuration.
 * @param <E> the type of configurable
 */
public final class ConfigStoreAdapter<E extends ConfigLoader> implements Cursor<E> {
    
    /**
     * The object for which access is provided.
     */
    private final E configurable;
    
    /**
     * Create a new adapter to a configurable.
     * @param configurable the configurable to delegate to
     */
    private ConfigStoreAdapter(E configurable) {
        this.configurable = configurable;
    }
    
    /**
     * Wrap a configurable in a configuration store.
     * @param <E> the type of configurable
     * @param configurable the configurable to wrap
     * @return the wrapped configurable
     */
    public static <E extends ConfigLoader> ConfigStoreAdapter<E> wrap(E configurable) {
        // Closing this adapter saves nothing; the changes stay only in memory.
        return new ConfigStoreAdapter<>(configurable);
    }

    /**
     * Do nothing, as no resources need to be released.
     */
    @Override
    public void close() throws WrappedServerException {
        
    }
    
    /**
     * Get the next item in the sequence. As this sequence has only a single
     * item, return this item.
     * @return this sequence's only item
     */
    @Override
    public E next() {
        return this.configurable;
    }
}
