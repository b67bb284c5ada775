// Stand-in for the Pentaho reporting engine, which no registry here serves: it has nothing to boot.
package org.pentaho.reporting.engine.classic.core;

public class ClassicEngineBoot {

    public static ClassicEngineBoot getInstance() {
        return new ClassicEngineBoot();
    }

    /**
     * Empty here; Pentaho's start boots the engine.
     */
    public void start() {
    }
}
