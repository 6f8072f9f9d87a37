/*
 * Converts portion unit words between singular and plural using two fixed lookup tables, returning
 * the input unchanged when a word has no entry.
 */
package de.evlator.data;

import java.util.HashMap;

public class UnitHelper
{
	private static final HashMap<String, String> sMapToPlural = new HashMap<String, String>();
	private static final HashMap<String, String> sMapToSingular = new HashMap<String, String>();

	static
	{
		sMapToPlural.put("Glas", "Gl\u00e4ser");
		sMapToPlural.put("Person", "Personen");
		sMapToPlural.put("Portion", "Portionen");
		sMapToPlural.put("Scheibe", "Scheiben");

		sMapToSingular.put("Gl\u00e4ser", "Glas");
		sMapToSingular.put("Personen", "Person");
		sMapToSingular.put("Portionen", "Portion");
		sMapToSingular.put("Scheiben", "Scheibe");
		// The singular table has one more entry than the plural table, so that word converts to
		// singular but its singular form passes through getPortionUnitToPlural unchanged.
		sMapToSingular.put("St\u00fccke", "St\u00fcck");
	}

	private UnitHelper() { }

	static String getPortionUnitToSingular(final String unit)
	{
		final String u = sMapToSingular.get(unit);
		// A missing key, including null, falls back to returning the input itself.
		return u != null ? u : unit;
	}

	static String getPortionUnitToPlural(final String unit)
	{
		final String u = sMapToPlural.get(unit);
		return u != null ? u : unit;
	}
}
