// Stand-in for the Pentaho reporting engine: lays a report's rows out as a PDF table through iText and counts its pages.
package org.pentaho.reporting.engine.classic.core.modules.output.pageable.pdf;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import org.pentaho.reporting.engine.classic.core.MasterReport;

public class PdfReportUtil {

    // returns the number of pages; closes out
    public static int createPDF(MasterReport report, OutputStream out) throws Exception {
        List<Object[]> rows = report.getData();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(report.getTitle() + "\n\n"));
        PdfPTable table = new PdfPTable(rows.get(0).length);
        table.setHeaderRows(1);
        for (Object[] row : rows) {
            for (Object cell : row) {
                table.addCell(Objects.toString(cell, ""));
            }
        }
        document.add(table);
        int pages = writer.getPageNumber();
        document.close();
        return pages;
    }
}
