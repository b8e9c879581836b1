/*
 * Enumerates a group's live backing array by index from 0, rereading count on each check.
 */
package prirotor.webmap.internal;

import java.util.Enumeration;

public final class SymbolEnumerator implements Enumeration
{
	private int index;
	private final ElementGroup layer;

	public SymbolEnumerator(ElementGroup layer)
	{
		this.layer=layer;
		this.index=0;
	}

	public final boolean hasMoreElements()
	{
		if (index<layer.count) return true;
		else return false;
	}

	public final Object nextElement()
	{
		return layer.elements[index++];
	}
}
