/*
 * Checks UnitHelper's portion unit conversion in both directions on German names, umlaut plurals
 * included, and that "Bund" comes back unchanged from getPortionUnitToPlural.
 */
package de.evlator.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitHelperTest
{
    @Test
    public void portionUnitsSwitchBetweenSingularAndPluralAndKeepUnknownNames()
    {
        assertEquals("Portionen", UnitHelper.getPortionUnitToPlural("Portion"));
        assertEquals("Gl\u00e4ser", UnitHelper.getPortionUnitToPlural("Glas"));
        assertEquals("Scheibe", UnitHelper.getPortionUnitToSingular("Scheiben"));
        assertEquals("St\u00fcck", UnitHelper.getPortionUnitToSingular("St\u00fccke"));
        assertEquals("Bund", UnitHelper.getPortionUnitToPlural("Bund"));
    }
}
