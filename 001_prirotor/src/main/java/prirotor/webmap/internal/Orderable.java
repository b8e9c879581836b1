/*
 * Declares one comparison method for ordering one Orderable against another.
 */
package prirotor.webmap.internal;

public interface Orderable
{
    int compareTo(Orderable obj);
}
