// Stand-in for the audience-measurement SDK (IOLSessionPrivacySetting): the privacy mode of a session.
package de.daltalix.lib;

public enum IOLSessionPrivacySetting {
    LIN
}
