/*
 * Checks that the scale derived from a resolution does not depend on the length unit the
 * resolution is given in, that IterableUtil.iterate returns an array of the input's own type
 * without the items the visitor removed, and that Tool reports an empty library path and version
 * in the test environment.
 */
package com.torrerio.services.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.torrerio.services.components.commontypes.Unit;

import java.util.Iterator;

import org.junit.Test;

public class TileToolTest {

    @Test
    public void scaleOfAResolutionIsTheSameInEveryLengthUnit() {
        double scale = TileTool.resolutionToScale(96, 1, Unit.METER);
        // One metre is 0.001 kilometres, 1 / 0.3048 feet or 1 / 0.0254 inches, so each gives the
        // same scale.
        assertEquals(scale, TileTool.resolutionToScale(96, 0.001, Unit.KILOMETER), 1e-15);
        assertEquals(scale, TileTool.resolutionToScale(96, 1 / 0.3048, Unit.FOOT), 1e-15);
        assertEquals(scale, TileTool.resolutionToScale(96, 1 / 0.0254, Unit.INCH), 1e-15);
        assertEquals(1 / 0.0254, TileTool.scaleToResolution(96, scale, Unit.INCH), 1e-9);
    }

    @Test
    public void iteratingATypedArrayReturnsAnArrayOfItsType() {
        String[] rest = IterableUtil.iterate(new String[] {"a", "b", "c"}, new IterableUtil.ModifVisitor<String>() {
            @Override
            public boolean visit(Iterator<String> itr, String s) {
                if ("b".equals(s)) {
                    itr.remove();
                }
                return false;
            }
        });
        assertSame(String[].class, rest.getClass());
        assertEquals("a,c", String.join(",", rest));
    }

    @Test
    public void noLibrarySearchPathGivesAnEmptyPathAndVersion() throws Exception {
        assertEquals("", Tool.getSystemUGOPath());
        assertEquals("", Tool.getSystemUGOVersion());
    }
}
