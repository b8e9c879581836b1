/*
 * Binds a tile to a class table under a kind byte; all three are fixed at construction.
 */
package prirotor.server.impl;

class ObjectBinding
{
	private final Tile owner;
	private final ClassTable2 target;
	final byte kind;

	protected ObjectBinding(Tile owner, ClassTable2 target, byte kind)
	{
		this.owner = owner;
		this.target = target;
		this.kind = kind;
	}
}
