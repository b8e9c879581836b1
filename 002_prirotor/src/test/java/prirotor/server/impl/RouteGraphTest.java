package prirotor.server.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A route on a small road graph written by the test in the route engine's text format (nodes.txt,
 * links.txt), searched the way RouteEngine builds a route: the origin snapped onto a link, a
 * RouteGoal on the destination link and the criteria's cost function.
 *
 * <pre>
 *  N3 ---L2--- N2
 *  |         / |
 *  L3     L4   L1
 *  |   /       |
 *  N0 ---L0--- N1
 * </pre>
 * The origin lies a quarter along L0 from N0, the destination on L2.
 */
public class RouteGraphTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * One line per node, in node order: longitude, latitude, then the links that meet at the node.
     * N0 lists 0;3;4, so it is an end of L0, L3 and L4.
     */
    private static final String NODES = "0.00\t0.00\t0;3;4\n" + "0.01\t0.00\t0;1\n" + "0.01\t0.01\t1;2;4\n" + "0.00\t0.01\t2;3\n";

    /** from, to, length (m), speed (m/s), flags (forward low nibble, backward high nibble), class. */
    private static String links(final int l3Flags) {
        // Flags 17 let vehicle code 1 pass both ways. With 16 the forward nibble is 0, so code 1
        // may pass only backward. L4 is 5000 m against 1100 m for every other link, so it never
        // gives the shortest way here.
        return "0\t1\t1100\t20\t17\t3\n" + "1\t2\t1100\t20\t17\t3\n" + "2\t3\t1100\t20\t17\t3\n"
            + "0\t3\t1100\t20\t" + l3Flags + "\t3\n" + "0\t2\t5000\t20\t17\t3\n";
    }

    private Graph writeGraph(final String links) throws IOException {
        final File graphDir = dir.newFolder();
        Files.write(new File(graphDir, "nodes.txt").toPath(), NODES.getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(graphDir, "links.txt").toPath(), links.getBytes(StandardCharsets.US_ASCII));
        // The first load reads the text and stores graph.itf through ArrayWriter; the second reads that.
        Graph.load(graphDir.getPath(), true);
        // The cache file must exist after the first load, so the second load reads graph.itf and
        // not the text files.
        assertTrue(new File(graphDir, "graph.itf").isFile());
        return Graph.load(graphDir.getPath(), true);
    }

    private static Transportation car() throws ConfigException2 {
        return new Transportation(ConfigBuilder.create("Transportation").setProperty("name", "car")
            .setProperty("code", "1").setProperty("maxSpeed", "30").getNode());
    }

    /** Searches from a quarter along L0 to the middle of L2; returns the links from the goal back to the start. */
    private static ArrayList<Integer> route(final Graph graph, final boolean shortest) throws RouteNotFoundException, ConfigException2 {
        final Transportation car = car();
        final long destination = GeoUtil.packLngLat(0.005, 0.01);
        // A quarter along the 1100 m L0 is 275 m from N0, at longitude 0.0025.
        final LinkWeight start = new LinkWeight(0, 0.25f, 0.0, 0.0025, GeoUtil.packLngLat(0.0025, 0.0));
        final LinkWeight end = new LinkWeight(2, 0.5f, 0.01, 0.005, destination);
        final RouteGoal goal = new RouteGoal(end, destination, graph, start);
        final RouteCalculator calc = new RouteCalculator(graph, car, new ArrayList<>(Collections.singletonList(start)), goal,
            shortest ? new DistanceCost(destination) : new TransportCost(destination, car));
        calc.run();
        assertTrue(goal.isDone());
        final ArrayList<Integer> path = new ArrayList<>();
        // Follows parent links from the goal, so the list starts next to the destination and ends
        // at the start link.
        for (Graph.SearchNode n = goal.result; n != null; n = n.parent)
            path.add(n.node);
        return path;
    }

    @Test
    public void routeTakesTheShortestWayAndKeepsToOneWayRoads() throws Exception {
        // From a quarter along L0 the way back over N0 and up L3 is the shortest.
        final Graph open = writeGraph(links(17));
        // Back over N0 is 275 + 1100 (L3) + 550 (half of L2) = 1925 m. Forward over N1 is 825 +
        // 1100 + 550 = 2475 m.
        assertEquals(Arrays.asList(3, 0), route(open, true));
        // All links have speed 20, so the fastest route is the same as the shortest.
        assertEquals(Arrays.asList(3, 0), route(open, false));
        assertEquals(1100, open.getLength(3));

        // With L3 one way from N3 to N0 the route goes round over N1 (L1), not the long diagonal L4.
        final Graph oneWay = writeGraph(links(16));
        assertFalse(oneWay.canTraverse(3, true, 1));
        assertTrue(oneWay.canTraverse(3, false, 1));
        // Over N1 is 825 + 1100 (L1) + 550 = 2475 m. Over L4 it is at least 275 + 5000 m.
        assertEquals(Arrays.asList(1, 0), route(oneWay, true));
    }

    @Test
    public void unreachableDestinationIsReported() throws Exception {
        // No link of the graph lets the second vehicle code through.
        final Graph graph = writeGraph(links(17));
        final Transportation bike = new Transportation(ConfigBuilder.create("Transportation").setProperty("name", "bike")
            .setProperty("code", "2").getNode());
        final long destination = GeoUtil.packLngLat(0.005, 0.01);
        final LinkWeight start = new LinkWeight(0, 0.25f, 0.0, 0.0025, destination);
        final RouteGoal goal = new RouteGoal(new LinkWeight(2, 0.5f, 0.01, 0.005, destination), destination, graph, start);
        final RouteCalculator calc = new RouteCalculator(graph, bike, new ArrayList<>(Collections.singletonList(start)), goal, new FlatCost());
        try {
            calc.run();
            throw new AssertionError("route found for a vehicle that may use no link");
        } catch (final RouteNotFoundException e) {
            // A failed search leaves the goal without a result.
            assertNull(goal.result);
        }
    }

    @Test
    public void hullTracedFromOneBorderPointIsClosed() throws Exception {
        // A travel area whose border is one point: the tracer gives the small square round the origin.
        final PolygonTracer tracer = new PolygonTracer(0.0, 0.0025);
        tracer.addPoint(GeoUtil.packLngLat(0.0025, 0.0));
        final gnu.trove.list.array.TLongArrayList outline = tracer.traceOutline();
        // Four corners, plus the first point repeated to close the ring.
        assertEquals(5, outline.size());
        assertEquals(outline.get(0), outline.get(outline.size() - 1));
    }
}
