/*
 * Holds a single static, mutable switch that starts off and that any code may set.
 */
package prirotor.server.impl;

public final class DebugSettings {
	public static boolean enabled = false;
}
