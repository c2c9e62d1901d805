// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// makes the IOMB measurement, handed to the subscriber at once.
package de.infonline.lib.iomb;

import de.infonline.lib.iomb.measurements.Measurement;
import de.infonline.lib.iomb.measurements.iomb.IOMBSetup;

import io.reactivex.rxjava3.core.Single;

public class IOMB {
    public static Single<Measurement> create(IOMBSetup setup) {
        return Single.just(new Measurement());
    }
}
