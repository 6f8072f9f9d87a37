// Stand-in for the audience-measurement SDK (IOMB): creates and deletes the measurement instances.
package de.daltalix.lib.iomb;

import de.daltalix.lib.iomb.measurements.Measurement;
import de.daltalix.lib.iomb.measurements.iomb.IOMBSetup;

import java.util.EnumMap;
import java.util.Map;

public final class IOMB {
    private static final Map<Measurement.Type, Measurement> INSTANCES = new EnumMap<>(Measurement.Type.class);

    private IOMB() {
    }

    /** Returns the running instance of the setup's type, or a new one. */
    public static synchronized Measurement createBlocking(IOMBSetup setup) {
        return INSTANCES.computeIfAbsent(setup.getType(), t -> new Measurement(setup));
    }

    public static synchronized void delete(Measurement.Type type) {
        Measurement m = INSTANCES.remove(type);
        if (m != null) m.release();
    }
}
