/*
 * Reports a load figure; PoolRegistry adds these up across registered providers.
 */
package prirotor.server.impl;

public interface LoadProvider {
   float getLoad();
}
