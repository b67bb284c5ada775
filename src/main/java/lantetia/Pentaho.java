/*
 * Loads the report file named by the request's _fname, copies each param entry whose key does not
 * start with "_" into the report's parameters and into a filters summary kept in _stats, then
 * opens a JDBC connection from _conn and renders the report to the stream in _format. _conn,
 * _param, _format and _endmsg must be set before go is called. Any failure, from reading the file
 * through rendering, is logged and answered on the same stream in the requested format, and go
 * then returns 0 pages.
 */
package lantetia;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.modules.misc.datafactory.sql.SQLReportDataFactory;
import org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf.PdfReportUtil;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.HtmlReportUtil;
import org.pentaho.reporting.engine.classic.core.modules.output.table.xls.ExcelReportUtil;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;

public class Pentaho {

    // a request's conn and param; the values before a request is parsed serve run() and Utils.osError
    JSONObject _conn = new JSONObject();
    JSONObject _param = new JSONObject();
    String _format = "";
    String _endmsg = "";
    /**
     * The defaults describe a failed run with no pages; go itself sets only filters.
     */
    Map<String, String> _stats = new HashMap<>(Map.of("pages", "0", "ok", "FAILED", "filters", ""));

    // run the report _fname on the database of _conn and write it to oos in _format; returns the number of pages
    int go(JSONObject jobj, OutputStream oos) {
        try {
            MasterReport report = new ResourceManager().createDirectly(new File(_param.get("_fname").toString()));
            List<String> filters = new ArrayList<>();
            for (Object key : _param.keySet()) {
                // Keys starting with "_" (_fname, _format, _opath) steer the run and are not
                // report parameters. For {"_fname": "pho/tables.report", "schema": "pg_catalog"},
                // only schema is passed on, and filters becomes "schema=pg_catalog".
                if (!key.toString().startsWith("_")) {
                    report.getParameterValues().put(key.toString(), _param.get(key));
                    filters.add(key + "=" + _param.get(key));
                }
            }
            _stats.put("filters", String.join(", ", filters));
            // Loads the driver class named in conn, such as org.postgresql.Driver, so that
            // DriverManager can find it; an unknown class throws into the catch below.
            Class.forName(_conn.get("driver").toString());
            // The connection must stay open until the render call returns, since the query runs
            // inside it; try-with-resources closes it afterwards, even when an error is thrown.
            try (Connection connection = DriverManager.getConnection((String) _conn.get("url"), (String) _conn.get("user"), (String) _conn.get("password"))) {
                report.setDataFactory(new SQLReportDataFactory(connection));
                switch (_format) {
                    case "pdf":
                        return PdfReportUtil.createPDF(report, oos);
                    case "excel":
                        return ExcelReportUtil.createXLS(report, oos);
                    case "html":
                        return HtmlReportUtil.createStreamHTML(report, oos);
                    default:
                        // Thrown inside the try so that an unknown format reaches the same error
                        // path; the client then receives "Unknown format: csv".
                        throw new IllegalArgumentException("Unknown format: " + _format);
                }
            }
        } catch (Exception err) {
            LanteTia.utils.error(_endmsg + err);
            // The error is logged before anything is written, so it is recorded even if writing to
            // the stream fails.
            LanteTia.utils.osError(err, _format, oos);
            return 0;
        }
    }
}
