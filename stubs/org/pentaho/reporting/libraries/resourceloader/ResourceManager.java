// Stand-in for the Pentaho reporting engine: reads a report file of the form "title=..." and "query=..." (java.util.Properties).
package org.pentaho.reporting.libraries.resourceloader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.pentaho.reporting.engine.classic.core.MasterReport;

public class ResourceManager {

    /**
     * Pentaho's createDirectly returns a Resource, not the report.
     */
    public MasterReport createDirectly(File file) throws IOException {
        Properties report = new Properties();
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
            report.load(in);
        }
        return new MasterReport(report.getProperty("title", file.getName()), report.getProperty("query"));
    }
}
