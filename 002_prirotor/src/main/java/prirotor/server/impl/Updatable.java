package prirotor.server.impl;

/**
 * Step-wise task that is called again until update returns false.
 */
public interface Updatable {
   /**
    * Performs an update. Returns false when updating should stop.
    */
   public abstract boolean update();
}
