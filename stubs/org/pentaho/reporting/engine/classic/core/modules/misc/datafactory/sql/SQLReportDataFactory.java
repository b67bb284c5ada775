// Stand-in for the Pentaho reporting engine: runs a report's query on a JDBC connection, its ${name} placeholders bound as parameters.
package org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class SQLReportDataFactory {

    private static final Pattern placeholder = Pattern.compile("\\$\\{(\\w+)\\}");
    private final Connection connection;

    public SQLReportDataFactory(Connection connection) {
        this.connection = connection;
    }

    // the rows, the column labels first
    public List<Object[]> queryData(String query, Map<String, Object> parameters) throws SQLException {
        List<Object> values = new ArrayList<>();
        String sql = placeholder.matcher(query).replaceAll(m -> {
            values.add(parameters.get(m.group(1)));
            return "?";
        });
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            ResultSet rs = statement.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            List<Object[]> rows = new ArrayList<>();
            // Pentaho's queryData returns a TableModel that keeps column names apart from the
            // data; this stub returns them as the first row.
            for (boolean labels = true; labels || rs.next(); labels = false) {
                Object[] row = new Object[meta.getColumnCount()];
                for (int c = 0; c < row.length; c++) {
                    row[c] = labels ? meta.getColumnLabel(c + 1) : rs.getObject(c + 1);
                }
                rows.add(row);
            }
            return rows;
        }
    }
}
