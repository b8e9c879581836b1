package prirotor.webmap.internal;

import java.util.Hashtable;

import prirotor.PointArray;

//-------------------------------------------------------------------------------------------
final class PathNetwork
{
// The data representing the network.
// This is a graph in which edges have lengths and associated txt labels

// This is a graph, each node holds the edges it is part of,
// and each edge holds the lengths of its sections

   // there may be a more efficient way to store this...
   PointArray points = new PointArray();
   
   // separate network into nodes, which represent intersections,
   // and paths, which represent contiguous lines
   
   PathEdge [] paths;
   int [] offset = new int[2];
   Hashtable nodes = new Hashtable(100);
   int depth = 0;
   
   int minX = 0;
   int minY = 0;
   int maxX = 0;
   int maxY = 0;
   boolean ready = true;

//-------------------------------------------------------------------------------------------
   static boolean mergePaths(PathNode a, PathNode b, int dist, String rd, short rank, short priority,
                             GeometrySink ref, PointArray shape)
   {
      PathEdge [] nodes;
      // Extends one of a's paths that carries the same text, if b is not already on it and a is
      // one of its ends, then registers that path with b. Returns false when a has no paths or no
      // path qualifies.
      if ((nodes = a.paths) == null) return false;
      for (int i = 0; i < nodes.length; i++)
      {
         if (nodes[i].text.equals(rd))
         {
            // is the node already involved in the path that starts here?
            PathEdge path = nodes[i];
            PathNode node = b;
            boolean loop = false;
            // b must not already be on the path, otherwise joining would close it into a loop.
            for (int l = 0; l < path.nodes.length; l++)
               if (path.nodes[l] == node) { loop = true; break; }

            if (loop == false)
               if (a == nodes[i].nodes[0])
               {
                  nodes[i].extendWith(b, true, dist, priority, rank, ref, shape);
                  b.addPath(nodes[i]);
                  return true;
               }
               else if (a == nodes[i].nodes[nodes[i].nodes.length - 1])
               {
                  nodes[i].extendWith(b, false, dist, priority, rank, ref, shape);
                  b.addPath(nodes[i]);
                  return true;
               }
         }
      }
      return false;
   }
//-------------------------------------------------------------------------------------------
   PathNode getNode(long key)
   {
      // Returns the node stored under the key, creating and registering an empty one on first use,
      // so the same key always yields the same node.
      Long k = new Long(key);
      PathNode pn;
      if ((pn = (PathNode)nodes.get(k)) == null)
      {
         pn = new PathNode();
         nodes.put(k,pn);
      }
      return pn;
   }
//-------------------------------------------------------------------------------------------
   final boolean isOutside(int x, int y)
   {
      // Bounds are exclusive, so a point lying exactly on minX, maxX, minY or maxY counts as
      // outside. With all bounds at their initial 0 every point is outside.
      if (x > minX && x < maxX && y > minY && y < maxY) return false;
      else return true;
   }
}
