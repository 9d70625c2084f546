package com.torrerio.services.util;

import static org.junit.Assert.assertEquals;

import com.torrerio.services.components.commontypes.Unit;

import org.junit.Test;

public class TileToolTest {

    @Test
    public void scaleOfAResolutionIsTheSameInEveryLengthUnit() {
        double scale = TileTool.resolutionToScale(96, 1, Unit.METER);
        assertEquals(scale, TileTool.resolutionToScale(96, 0.001, Unit.KILOMETER), 1e-15);
        assertEquals(scale, TileTool.resolutionToScale(96, 1 / 0.3048, Unit.FOOT), 1e-15);
        assertEquals(scale, TileTool.resolutionToScale(96, 1 / 0.0254, Unit.INCH), 1e-15);
        assertEquals(1 / 0.0254, TileTool.scaleToResolution(96, scale, Unit.INCH), 1e-9);
    }
}
