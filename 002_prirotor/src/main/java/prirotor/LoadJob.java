/*
 * Holds a load request's wanted and loaded detail levels and its two corner points; callback does
 * nothing unless a subclass overrides it.
 */
package prirotor;

public class LoadJob 
{
	public void callback()
	{
		
	}
	
	public final short getLevel()
	{
		return level;
	}
	
	public final short getLoadedLevel()
	{
		return loadedLevel;
	}

	/**
	 * Returns the stored array itself, so a caller's writes change this job's corner.
	 */
	public final int [] getMinPoint()
	{
		return minPoint;
	}
	
	public final int [] getMaxPoint()
	{
		return maxPoint;	
	}
	
    public short level;
    public short loadedLevel;
	public int [] minPoint;
	public int [] maxPoint;
	private int state = 0;
}
