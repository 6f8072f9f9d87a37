// Stand-in for the audience-measurement SDK (IOMBSetup): where and for which offer an IOMB instance measures.
package de.daltalix.lib.iomb.measurements.iomb;

import de.daltalix.lib.iomb.measurements.Measurement;

public class IOMBSetup {
    public IOMBSetup(String baseUrl, String offerIdentifier, String hybridIdentifier, String customerData) {
        if (baseUrl == null || baseUrl.isEmpty() || offerIdentifier == null || offerIdentifier.isEmpty()) {
            throw new IllegalArgumentException("baseUrl and offerIdentifier are required");
        }
    }

    public Measurement.Type getType() {
        return Measurement.Type.IOMB;
    }
}
