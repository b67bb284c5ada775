// Stand-in for the Pentaho reporting engine: a report is a title and one SQL query whose ${name} placeholders are its parameters.
package org.pentaho.reporting.engine.classic.core;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;

public class MasterReport {

    private final String title;
    private final String query;
    private final Map<String, Object> parameterValues = new HashMap<>();
    private SQLReportDataFactory dataFactory;

    public MasterReport(String title, String query) {
        this.title = title;
        this.query = query;
    }

    public String getTitle() {
        return title;
    }

    public Map<String, Object> getParameterValues() {
        return parameterValues;
    }

    public void setDataFactory(SQLReportDataFactory dataFactory) {
        this.dataFactory = dataFactory;
    }

    // the rows of the report's query, the column labels first
    public List<Object[]> getData() throws SQLException {
        return dataFactory.queryData(query, parameterValues);
    }
}
