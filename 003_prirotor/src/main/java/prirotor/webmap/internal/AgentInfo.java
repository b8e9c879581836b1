/*
 * Builds a fixed product version string from the four version values returned by ClusterRoot,
 * joined with dots.
 */
package prirotor.webmap.internal;

public final class AgentInfo {

  /**
   * Computed once, during class initialization.
   */
  public static final String VERSION_STRING =
    new StringBuffer().append("PriroTor_JavaSE_").append(
        ClusterRoot.majorVersion()).append(".").append(
        ClusterRoot.minorVersion()).append(".").append(
        ClusterRoot.revision()).append(".").append(
        ClusterRoot.build()).toString();

  public static int identity(int i) {
    return i;
  }
}
