// Stand-in for the Pentaho reporting engine: writes a report's rows as an XLS workbook of one sheet through Apache POI.
package org.pentaho.reporting.engine.classic.core.modules.output.table.xls;

import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.pentaho.reporting.engine.classic.core.MasterReport;

public class ExcelReportUtil {

    // returns the number of pages: the one sheet
    public static int createXLS(MasterReport report, OutputStream out) throws Exception {
        List<Object[]> rows = report.getData();
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(report.getTitle()));
            for (int r = 0; r < rows.size(); r++) {
                HSSFRow row = sheet.createRow(r);
                for (int c = 0; c < rows.get(r).length; c++) {
                    row.createCell(c).setCellValue(Objects.toString(rows.get(r)[c], ""));
                }
            }
            workbook.write(out);
        }
        return 1;
    }
}
