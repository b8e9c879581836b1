/*
 * Tests how MapAnimator transitions change a MapState built by state(). That state is a 400 by 300
 * map at scale 10000, centred on (1000, 2000), with ASYNC sync mode, an empty listener list and a
 * proxy component. One test reads the view straight after animateTo with no frames run. The other
 * makes two calls in a row and checks the sync mode and the listener count.
 */
package prirotor.map;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import prirotor.misc.ObjectArray;
import prirotor.server.impl.MapState;

/** View transitions of the map animator on a 400 x 300 map. */
public class MapAnimatorTest {

    /**
     * Builds a fresh state for each call, so the tests never share listeners or a sync mode.
     */
    private static MapState state() {
        final MapState state = new MapState();
        state.map = new GeoMap();
        state.map.setWidth(400);
        state.map.setHeight(300);
        state.map.setScale(10000);
        state.map.setGeoCenter(1000, 2000);
        state.updateListeners = new ObjectArray();
        // The second test expects this value back after its transitions.
        state.syncMode = MapComponent.ASYNC;
        // Only repaint is called on the component; the others answer null.
        state.component = (MapComponent) Proxy.newProxyInstance(MapComponent.class.getClassLoader(),
                new Class<?>[]{MapComponent.class}, (proxy, method, args) -> null);
        return state;
    }

    @Test
    public void transitionAboveMaxScaleJumpsToTarget() {
        final MapState state = state();
        final MapAnimator animator = new MapAnimator(state);
        animator.animateTo(1500, 2500, 20000);
        // No frames are run before this check, so animateTo must already have set the centre and
        // scale.
        assertEquals(1500, state.map.getGeoCenterX(), 0);
        assertEquals(2500, state.map.getGeoCenterY(), 0);
        // A delta of 1 allows for rounding of the scale.
        assertEquals(20000, state.map.getScale(), 1);
    }

    @Test
    public void transitionReplacedBeforeItsFirstFrameRestoresTheSyncMode() {
        final MapState state = state();
        final MapAnimator animator = new MapAnimator(state);
        // With no upper bound, a target scale of 20000 is no longer above the maximum, unlike in
        // the first test.
        animator.setMaxScale(Integer.MAX_VALUE);
        animator.animateTo(1500, 2500, 20000);
        animator.animateTo(500, 1500, 5000);
        assertEquals(MapComponent.ASYNC, state.syncMode);
        // Only one listener is registered after two calls, so the replaced transition's
        // registration does not stay behind.
        assertEquals(1, state.updateListeners.size());
    }
}
