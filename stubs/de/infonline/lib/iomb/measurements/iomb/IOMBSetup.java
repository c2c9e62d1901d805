// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// what an IOMB measurement is made with; nothing is sent, so nothing of it is kept.
package de.infonline.lib.iomb.measurements.iomb;

public class IOMBSetup {
    public IOMBSetup(String site, String offerId, String hybridId, String customerData) {
    }
}
