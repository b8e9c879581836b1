/*
 * A junction in the path graph, holding the edges that touch it and an index into the usage arrays
 * that PathEdge reads; -1 means no slot.
 */
package prirotor.webmap.internal;

final class PathNode
{
//-------------------------------------------------------------------------------------------
   static long packKey(int eX, int nY)
   {
      // eX fills the low 32 bits without sign extension and nY the high 32 bits.
      return ((long)eX & 0xFFFFFFFFL) | ((long)nY << 32);
   }

   PathEdge [] paths;
   int index = -1;

//-------------------------------------------------------------------------------------------
   final void addPath(PathEdge path)
   {
      if (paths == null) paths = new PathEdge[1];
      else
      {
         PathEdge [] newPaths = new PathEdge[paths.length + 1];
         System.arraycopy(paths, 0, newPaths, 0, paths.length);
         paths = newPaths;
      }
      paths[paths.length - 1] = path;
   }
//-------------------------------------------------------------------------------------------
   final void replacePath(PathEdge old, PathEdge newpath)
   {
      // Replaces every slot holding old; a null newpath leaves an empty slot.
      for (int i = 0; i < paths.length; i++)
         if (paths[i] == old) paths[i] = newpath;
   }
}
