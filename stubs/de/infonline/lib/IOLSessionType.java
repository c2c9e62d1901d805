// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// the kind of session.
package de.infonline.lib;

public enum IOLSessionType { SZM }
