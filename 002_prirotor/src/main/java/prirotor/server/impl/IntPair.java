package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class IntPair
{
public final int first;
public final int second;

public IntPair (final int a, final int b)
    {
    this.first = a;
    this.second = b;
    }

/**
 * Returns a pair which is the result of adding <code>a</code> to this one. 
 *
 * @param a The pair to add.
 *
 * @return The result of <code>a</code> + this.
 */
@NonNull
public final IntPair plus (final @NonNull IntPair a) {
    // Sums are plain int additions and wrap on overflow.
    return new IntPair (this.first + a.first, this.second + a.second);
    }

/**
 * Tells whether the first value has reached the second one.
 */
public final boolean isFull ()
    {
    // Used as (done, total), so a pair with total 0 counts as full.
    return this.first >= this.second;
    }
}
