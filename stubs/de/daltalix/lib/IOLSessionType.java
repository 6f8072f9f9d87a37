// Stand-in for the audience-measurement SDK (IOLSessionType): the kind of measurement session.
package de.daltalix.lib;

public enum IOLSessionType {
    SZM
}
