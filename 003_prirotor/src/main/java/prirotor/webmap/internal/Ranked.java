/*
 * A type that compares itself against another Ranked through rank().
 */
package prirotor.webmap.internal;

public interface Ranked {

	int rank(Ranked obj);

}
