// Stand-in for the INFOnline measurement library (de.infonline.lib), which no registry serves:
// the privacy setting a session starts with.
package de.infonline.lib;

public enum IOLSessionPrivacySetting { LIN }
