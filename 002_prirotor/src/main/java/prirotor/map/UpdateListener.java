package prirotor.map;

import java.awt.Graphics;

/**
 * Callback interface
 */
public interface UpdateListener {
    
    /**
     * Invoked before the graphics context is updated.
     * @param g Graphics instance.
     * @param width Width in pixels.
     * @param height Height in pixels.
     */
    public void beforeUpdate(Graphics g, int width, int height);

    /**
     * Invoked before the buffer is about to be switched in.
     * @param g Graphics instance.
     * @param width Width in pixels
     * @param height Height in pixels.
     */
    public void beforeBufferSwitch(Graphics g, int width, int height);

    /**
     * Invoked after the buffer has been switched in.
     * @param g Graphics instance.
     * @param width Width in pixels.
     * @param height Height in pixels.
     */
    public void afterBufferSwitch(Graphics g, int width, int height);

    /**
     * Callback method invoked in case of an exception inside the update cycle.
     * @param t The exception thrown.
     */
    public void exceptionDuringUpdate(Throwable t);
}
