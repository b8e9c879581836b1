package prirotor.webmap.internal;

import com.mivalor.debug.Logger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Places labels along connected paths by evolving a population of candidate choices within time,
 * score and iteration limits.
 */
public final class NetworkLabeler {
  private static final Logger log = Logger.get("prirotor.labeler.NetworkLabeler");
  /* the paths to be labeled */
  PathEdge[] labels;
  /* nodes joining more than one path */
  PathNode[] clusters;
  /* milliseconds to run evolve function */
  int timeLimitMillis = 300;
  /* evolution stops once the negated best score is no longer above this */
  private int minScore = -5;
  /* the maximum number of iterations of evolve */
  private int maxIterations = 100;
  /* the current number of iterations of evolve */
  private int iterations = 0;
  /* the number of population members */
  private int populationSize = 8;
  /* the number of children of each kind that each population member spawns */
  private int copies = 4;
  /* minimum percentage of the previous population kept after each iteration */
  private int extraPercent = 20;
  /* passed to each path when computing its costs */
  int searchRadius = 11;
  /* the population, best solution first */
  PathLabelState[] solutions;
  /* the margin passed when enforcing capacity */
  private int margin = 20;
  /* the minimum usage of a label for it to be moved back */
  private int minGap = 10;

  PathNetwork network = new PathNetwork();

  NetworkLabeler() {
  }

  final void setLabelsAndClusters(PathEdge[] labels, PathNode[] clusters) {
    this.labels = labels;
    this.clusters = clusters;
  }

  final void layout() {
    // The layout runs only while labels is unset, because setLabelsAndClusters always assigns a
    // non-null array before evolve.
    if (labels == null) {

      PathNetwork network = this.network;
      NetworkLabeler labeler = this;

      // count paths that are not removed and not merged at either end
      int numPaths = 0;
      // This count gives an upper bound on the array size; paths too short for their minLength are
      // dropped later, and the array is trimmed to pos.
      for (int i = 0; i < network.depth; i++) {
        if (!network.paths[i].removed &&
                !network.paths[i].mergeInto(network.paths[i].nodes[0]) &&
                !network.paths[i].mergeInto(network.paths[i].nodes[network.paths[i].nodes.length - 1])) {
          numPaths++;
        }
      }

      if (numPaths == 0) {
        labeler.setLabelsAndClusters(new PathEdge[0], new PathNode[0]);
      } else {
        // move long enough paths to a new array, mark all others removed
        PathEdge[] rawLabels = new PathEdge[numPaths];
        int pos = 0;
        for (int i = 0; i < network.depth; i++) {
          // Paths with null nodes fall through to be marked removed.
          if (network.paths[i].nodes != null) {
            if (network.paths[i].totalLength() >= network.paths[i].minLength) {
              rawLabels[pos] = network.paths[i];
              rawLabels[pos].cachedIndex = -1;
              pos++;
              continue;

            } else { // if path is not valid
              // disconnect the node and path
              for (int n = 0; n < network.paths[i].nodes.length; n++) {
                // Unlinking the path from its nodes leaves null slots behind, which the node
                // compaction below squeezes out.
                network.paths[i].nodes[n].replacePath(network.paths[i], null);
              }

              // dispose of the features
              network.paths[i].nodes = null;
              network.paths[i].lengths = null;
              network.paths[i].labels = null;
            }
          }
          network.paths[i].removed = true;
        }
        if (pos < rawLabels.length) {
          PathEdge[] halfLabels = new PathEdge[pos];
          System.arraycopy(rawLabels, 0, halfLabels, 0, pos);
          rawLabels = halfLabels;
        }

        // move the clusters to a new dataset
        int numClusters = 0;
        Enumeration enumeration = network.nodes.elements();
        while (enumeration.hasMoreElements()) {
          PathNode currentNode;
          currentNode = (PathNode) enumeration.nextElement();

          // first compact the paths of the node
          pos = 0;
          if (currentNode.paths != null) {
            for (int p = 0; p < currentNode.paths.length; p++) {
              if (currentNode.paths[p] != null) {
                pos++;
              }
            }
            if (pos != currentNode.paths.length) {
              PathEdge[] compacted = new PathEdge[pos];
              pos = 0;
              for (int p = 0; p < currentNode.paths.length; p++) {
                if (currentNode.paths[p] != null) {
                  compacted[pos++] = currentNode.paths[p];
                }
              }
              currentNode.paths = compacted;
            }
          }

          // This assumes that paths is non-null for every node; a node with null paths would throw
          // here.
          if (currentNode.paths.length > 1) {
            numClusters++;
          }
        }

        // then put the nodes in the new array
        int cluster = 0;
        PathNode[] rawClusters = new PathNode[numClusters];
        enumeration = network.nodes.elements();
        while (enumeration.hasMoreElements()) {
          PathNode currentNode = (PathNode) enumeration.nextElement();
          if (currentNode.paths.length > 1) {
            rawClusters[cluster] = currentNode;
            // The cluster index gives the node's position in rawClusters.
            rawClusters[cluster].index = cluster;
            cluster++;
          }
        }

        // uniquify labels if necessary, keeping the longest path per text
        if (network.ready) {
          Hashtable featureNames = new Hashtable();
          for (int i = 0; i < rawLabels.length; i++) {
            String label = rawLabels[i].text;
            PathEdge currentPath = (PathEdge) featureNames.get(label);
            if (currentPath != null) {
              // On equal length the path that came first is kept.
              if (rawLabels[i].totalLength() > currentPath.totalLength()) {
                featureNames.put(label, rawLabels[i]);
                currentPath.removed = true;
              } else {
                rawLabels[i].removed = true;
              }
            } else {
              featureNames.put(label, rawLabels[i]);
            }
          }
        }

        for (int i = 0; i < rawLabels.length; i++) {
          rawLabels[i].reverseShapes();
          // Costs are computed after reversal, so they reflect the final orientation of the
          // shapes.
          rawLabels[i].computeCosts(searchRadius, network);
        }

        labeler.setLabelsAndClusters(rawLabels, rawClusters);
      }
      evolve();
      PathLabelState current = best();

      for (int i = 0; i < labels.length; i++) {
        if (!labels[i].removed) {
          // leftBound is the span the label covers starting at its chosen shape, clamped to the
          // last shape index.
          labels[i].leftBound = Math.min(labels[i].seekForward(best().choices[i]), labels[i].lengths.length - 1) - best().choices[i] + 1;

          labels[i].rightBound = best().choices[i];

          // The span is clamped so that rightBound + leftBound never goes past the shape count.
          if (labels[i].leftBound + labels[i].rightBound > labels[i].lengths.length) {
            log.warning("Label too long");
            labels[i].leftBound = labels[i].lengths.length - labels[i].rightBound;
          }
          // special cases of leftBound = 2 or leftBound = 1

          // set the label coords
          PathEdge label = labels[i];
          int position;
          int[] bounds = new int[2];
          int slopeLow, slopeHi, lowY, hiY;
          // The 90% slack lets a segment slightly shorter than minLength still count; comparing
          // squared values avoids a square root.
          int minLength = label.minLength * 9 / 10;
          int minLength2 = minLength * minLength;

          if (label.leftBound > 2) {
            int lowRight = label.rightBound,
                    hiLeft = label.rightBound + label.leftBound - 1;

            // A span of more than three shapes is narrowed by one at each end to avoid the path
            // ends.
            if (hiLeft - lowRight > 3) {
              lowRight++;
              hiLeft--;
            }
            slopeLow = label.shapes[lowRight].getX(0);
            lowY = label.shapes[lowRight].getY(0);
            slopeHi = label.shapes[hiLeft].getX(label.shapes[hiLeft].size() - 1);
            hiY = label.shapes[hiLeft].getY(label.shapes[hiLeft].size() - 1);
          } else if (label.leftBound > 1) {
            // The middle pair of shapes is used, and findEdgeRange is given the squared minimum
            // length.
            position = label.rightBound + label.leftBound / 2 - 1;
            if (label.leftBound > 2 && (Math.abs(label.lengths[position]) + Math.abs(label.lengths[position + 1])) < Math.abs(label.lengths[position + 2])) {
              position++;
            }
            label.findEdgeRange(position, minLength2, bounds);
            slopeLow = label.shapes[position].getX(bounds[0]);
            lowY = label.shapes[position].getY(bounds[0]);
            slopeHi = label.shapes[position + 1].getX(bounds[1]);
            hiY = label.shapes[position + 1].getY(bounds[1]);
          } else {
            position = label.rightBound + label.leftBound / 2;
            label.findLongestSegment(position, minLength2, bounds);
            slopeLow = label.shapes[position].getX(bounds[0]);
            lowY = label.shapes[position].getY(bounds[0]);
            slopeHi = label.shapes[position].getX(bounds[1]);
            hiY = label.shapes[position].getY(bounds[1]);
          }

          // compute the distance between the end points
          int dx = slopeHi - slopeLow, dy = hiY - lowY;
          int dist = (int) Math.sqrt(dx * dx + dy * dy);
          if (dist == 0) {
            // This guards the divisions below against a zero-length anchor.
            dist = 1;
          }

          // set angle (tenths of a degree) and coords at center of label
          label.x = (slopeLow + slopeHi) / 2;
          label.y = (lowY + hiY) / 2;
          // 572.9577951308232 is 1800/pi, which turns radians into tenths of a degree. Screen y
          // grows downward, so lowY minus hiY flips the sign.
          label.angle = (short) (int) (Math.atan2(lowY - hiY, slopeHi - slopeLow) * 572.9577951308232);
          // label should not be inverted
          if (slopeLow > slopeHi || (slopeLow == slopeHi && lowY < hiY)) {
            // Adding 180 degrees keeps the text upright, and the anchor is shifted half a label
            // along the segment.
            label.angle += 1800;
            label.x += dx * label.minLength / 2 / dist;
            label.y += dy * label.minLength / 2 / dist;

          } else {
            label.x -= dx * label.minLength / 2 / dist;
            label.y -= dy * label.minLength / 2 / dist;
          }
        }
      }
      // force allowed margin
      if (current != null) {
        // This runs only when evolve produced a population.
        current.enforceCapacity(labels, clusters, margin);
      }
    }
  }

  /**
   * Evolves a population of labeling solutions, keeping the best scoring
   * one first in solutions.
   */
  private void evolve() {
    // A time limit of zero means a population of one, and the loop below then never runs.
    int populationSize1 = (timeLimitMillis == 0 ? 1 : this.populationSize);
    long startTime = System.currentTimeMillis();
    int generationSize = 0;
    this.iterations = 0;
    if (labels != null && labels.length != 0) {
      // Sorting sets the order, and cachedIndex records each label's position so that choices[i]
      // lines up with labels[i].
      Sorter.sort(labels, labels.length);
      for (int i = 0; i < labels.length; i++) {
        labels[i].cachedIndex = i;
      }
      PathLabelState firstSolution = new PathLabelState(labels, clusters);
      solutions = new PathLabelState[populationSize1];
      solutions[0] = firstSolution;

      for (int i = 1; i < populationSize1; i++) {
        // Member i receives i random moves, which seeds a spread of diversity.
        solutions[i] = new PathLabelState(solutions[0]);
        for (int m = 0; m < i; m++) {
          solutions[i].tryMove(labels, clusters);
        }
      }
    }

    // evolve until the time, score or iteration limit is reached
    if (best() != null) {
      // The limits are checked only between generations, so one generation can run past the time
      // limit.
      while (System.currentTimeMillis() - startTime < timeLimitMillis &&
              -best().score() > minScore &&
              iterations < maxIterations) {

        iterations++;

        if (labels != null && labels.length != 0) {
          // spawn mutated children of each population member
          int numChildren = extraPercent * solutions.length / 100;
          // Each member can produce copies simple and copies complex children (copies << 1), plus
          // numChildren survivors.
          PathLabelState[] newGeneration = new PathLabelState[(solutions.length * copies << 1) + numChildren];
          generationSize = 0;
          for (int i = 0; i < solutions.length; i++) {
            if (solutions[i] != null) {
              PathLabelState clippyMember;

              // simple mutations
              for (int c = 0; c < copies; c++) {
                clippyMember = new PathLabelState(solutions[i]);
                if (clippyMember.tryMove(labels, clusters)) {
                  newGeneration[generationSize++] = clippyMember;
                } else {
                  // The first failed move stops further children of that kind for this member.
                  break;
                }
              }

              // complicated mutations: move a well used label backwards
              for (int c = 0; c < copies; c++) {
                clippyMember = new PathLabelState(solutions[i]);

                // find a random label whose usage is above the minimum
                PathEdge[] labelList = labels;
                int jumpSpaceMinUsage = minGap;
                int randomIndex = (int) (PathLabelState.random.nextFloat() * labelList.length);
                int label = -1;
                int jumpRange = -1;
                for (int l = 0; l < labelList.length; l++) {
                  // get next label in random order
                  int currentLabel = (l + randomIndex) % labelList.length;
                  if (!labelList[currentLabel].removed &&
                          labelList[currentLabel].sumRange(clippyMember.choices[currentLabel], labelList[currentLabel].seekForward(clippyMember.choices[currentLabel]) - clippyMember.choices[currentLabel] + 1) > jumpSpaceMinUsage) {
                    label = currentLabel;

                    // find out how far we can move it backwards
                    jumpRange = labelList[label].seekBackward(labelList[label].lengths.length - 1);

                    // it can't be moved
                    if (jumpRange <= 0) {
                      // A label that cannot move is skipped, but label stays set; if the scan ends
                      // without a break, the last such label is used with a jumpRange of 0 or
                      // less.
                      continue;
                    } else {
                      break;
                    }
                  }
                }

                boolean success;
                if (label == -1) {
                  // failure!
                  success = false;

                  // probabilistically choose the number of paths to drop back
                } else {
                  // Example: jumpRange 5 gives a random choice in 0..5; the byte cast caps values
                  // at 127.
                  int escapeRadius = (byte) (PathLabelState.random.nextFloat() * Math.min(100, jumpRange + 1));

                  // jump backwards this far
                  clippyMember.cost -= labelList[label].releaseCount(clippyMember.choices[label], clippyMember.usage);
                  clippyMember.penalty -= labelList[label].sumRange(clippyMember.choices[label], labelList[label].seekForward(clippyMember.choices[label]) - clippyMember.choices[label] + 1);
                  clippyMember.choices[label] = (byte) escapeRadius;
                  clippyMember.cost += labelList[label].acquireCount(clippyMember.choices[label], clippyMember.usage);
                  clippyMember.penalty += labelList[label].sumRange(clippyMember.choices[label], labelList[label].seekForward(clippyMember.choices[label]) - clippyMember.choices[label] + 1);
                  success = true;
                }

                if (success) {
                  newGeneration[generationSize++] = clippyMember;
                } else {
                  break;
                }
              }
            }
          }

          // append the previous solutions
          numChildren = Math.max(numChildren, solutions.length - generationSize);
          System.arraycopy(solutions, 0, newGeneration, generationSize, numChildren);

          // mix the old array and the new generation
          Sorter.sort(newGeneration, generationSize + numChildren);
          // After sorting, the best solutions are copied back, so solutions[0] is always the best.
          System.arraycopy(newGeneration, 0, solutions, 0, solutions.length);
        }
      }
    }
  }

  private PathLabelState best() {
    return (solutions == null) ? null : solutions[0];
  }
}
