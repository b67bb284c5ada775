// Stand-in for the Pentaho reporting engine: writes a report's rows as one HTML page with a table.
package org.pentaho.reporting.engine.classic.core.modules.output.table.html;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.pentaho.reporting.engine.classic.core.MasterReport;

public class HtmlReportUtil {

    // returns the number of pages: the one page
    public static int createStreamHTML(MasterReport report, OutputStream out) throws Exception {
        List<Object[]> rows = report.getData();
        // Pentaho's HtmlReportUtil renders the report's laid-out bands; this stub writes only a
        // bare table of the query rows.
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"></head>\n<body>\n<h1>"
                + escape(report.getTitle()) + "</h1>\n<table border=\"1\">\n");
        String tag = "th";
        for (Object[] row : rows) {
            html.append("<tr>");
            for (Object cell : row) {
                html.append("<" + tag + ">" + escape(cell) + "</" + tag + ">");
            }
            html.append("</tr>\n");
            tag = "td";
        }
        html.append("</table>\n</body>\n</html>\n");
        out.write(html.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        return 1;
    }

    private static String escape(Object value) {
        return Objects.toString(value, "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
