package prirotor.crs.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import prirotor.crs.CrsManager;
import prirotor.crs.CrsTransformer;

public class CrsManagerImplTest {
    @Test
    public void transformsWgs84ToWebMercatorAndBack() throws Exception {
        final CrsManager manager = CrsManager.getInstance();
        assertTrue(manager instanceof CrsManagerImpl);
        final CrsTransformer transformer = manager.getTransformer(null, "EPSG:4326", "EPSG:3857");

        // Longitude first, then latitude, in degrees.
        final double[] point = { 13.4, 52.5 };
        // Transforms in place, with the same array as source and target.
        transformer.forward(point, point);
        assertEquals(1491681.18, point[0], 0.01);
        assertEquals(6891041.72, point[1], 0.01);

        transformer.reverse(point, point);
        assertEquals(13.4, point[0], 1e-9);
        assertEquals(52.5, point[1], 1e-9);
    }
}
