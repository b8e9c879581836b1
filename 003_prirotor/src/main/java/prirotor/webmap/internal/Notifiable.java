/*
 * Anything that can be triggered with a no-argument fire().
 */
package prirotor.webmap.internal;

public interface Notifiable {
    void fire();
}
