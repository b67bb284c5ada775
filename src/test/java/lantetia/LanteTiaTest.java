/*
 * Starts the server once on a daemon thread and waits until its log reports port 9898. Each test
 * then sends one request line over a socket and reads the reply until the server closes the
 * connection. Replies are checked as PDF text through iText, XLS cells through POI, or plain HTML,
 * and the log lines are checked too. The tests need PostgreSQL on localhost:5432 with a database
 * named test, plus the pho report files. runtimeLimit changes the shared static LanteTia.maxrun
 * and restores it afterwards.
 */
package lantetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

// requests to the server that LanteTia.main starts with pho/config.json, on the database test
public class LanteTiaTest {

    /**
     * Collects root logger output from every request of every test, so log assertions can only
     * check that text is contained.
     */
    static final StringWriter log = new StringWriter();

    @BeforeClass
    public static void start() throws Exception {
        // The appender is attached before the server starts so that the "Listening on 9898" line
        // is caught.
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        Thread server = new Thread(() -> {
            try {
                LanteTia.main(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        // The wait also ends if the server thread dies, so a failed start makes the tests fail on
        // connect rather than hang.
        while (server.isAlive() && !log.toString().contains("Listening on 9898")) {
            Thread.sleep(50);
        }
    }

    static byte[] send(String line) throws Exception {
        try (Socket socket = new Socket("localhost", 9898)) {
            // A 20-second read timeout makes a stuck server fail the test instead of blocking it.
            socket.setSoTimeout(20000);
            socket.getOutputStream().write((line + "\n").getBytes());
            // readAllBytes returns only at end of stream, that is, once the server closes the
            // connection.
            return socket.getInputStream().readAllBytes();
        }
    }

    static byte[] send(String fname, String format, String params) throws Exception {
        // params must be empty or start with a comma. For example, "pdf" with ", \"schema\":
        // \"x\"" gives param {"_fname": ..., "_format": "pdf", "schema": "x"}. No password is
        // sent.
        return send("{\"conn\": {\"driver\": \"org.postgresql.Driver\", \"url\": \"jdbc:postgresql://localhost:5432/test\", \"user\": \"postgres\"}, "
                + "\"param\": {\"_fname\": \"" + fname + "\", \"_format\": \"" + format + "\"" + params + "}}");
    }

    static String html(String fname, String params) throws Exception {
        return new String(send(fname, "html", params));
    }

    static String pdf(byte[] pdf) throws Exception {
        return PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
    }

    /**
     * Writes a throwaway report file holding only a query line, so each test can run its own SQL.
     */
    static String report(String query) throws Exception {
        File file = File.createTempFile("test", ".report");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "query=" + query);
        return file.getPath();
    }

    @Test
    public void reportInEachFormat() throws Exception {
        String schema = ", \"schema\": \"information_schema\"";
        assertTrue(pdf(send("pho/tables.report", "pdf", schema)).contains("check_constraints VIEW"));
        try (HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(send("pho/tables.report", "excel", schema)))) {
            // Row 0 holds the column labels, so row 1 is the first data row.
            assertEquals("_pg_foreign_data_wrappers", xls.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
        assertTrue(html("pho/tables.report", schema).contains("<tr><td>check_constraints</td><td>VIEW</td></tr>"));
        assertTrue(log.toString().contains("pho/tables.report (html) 1 page(s) SUCCESS"));
        assertTrue(log.toString().contains("[schema=information_schema]"));
    }

    @Test
    public void opathWritesTheFileOnTheServer() throws Exception {
        File out = new File("out/test.html");
        out.deleteOnExit();
        // When _opath lies under out, the report goes to that file on the server and the socket
        // reply is empty.
        assertEquals("", html("pho/tables.report", ", \"_opath\": \"" + out + "\", \"schema\": \"pg_catalog\""));
        assertTrue(Files.readString(out.toPath()).contains("<td>pg_class</td>"));
        File outside = File.createTempFile("test", ".html");
        outside.deleteOnExit();
        assertTrue(html("pho/tables.report", ", \"_opath\": \"" + outside + "\"").contains("_opath must be in out"));
        // The refused path outside out must be left untouched, still at its empty temp-file
        // length.
        assertEquals(0, outside.length());
    }

    @Test
    public void testRequestRunsTestData() throws Exception {
        // A bare "test^name" line, which is not JSON, is still answered with a PDF report.
        assertTrue(pdf(send("test^tables.report")).contains("Tables of a schema"));
    }

    @Test
    public void errorsAnsweredInTheRequestedFormat() throws Exception {
        String text = pdf(send("pho/none.report", "pdf", ""));
        assertTrue(text.startsWith("Error generating the requested report."));
        assertTrue(text.contains("pho/none.report (No such file or directory)"));
        String html = html(report("select * from no_such_table"), "");
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        assertTrue(html.contains("relation \"no_such_table\" does not exist"));
        assertEquals("Unknown format: csv", new String(send("pho/tables.report", "csv", "")));
        assertEquals("JSON Parse ERROR. Unexpected character (n) at position 0.", new String(send("not json")));
        // An empty line gets no bytes back; it is only logged as "Bad Request".
        assertEquals(0, send("").length);
        assertTrue(log.toString().contains("Bad Request"));
    }

    @Test
    public void runtimeLimit() throws Exception {
        // The value is in milliseconds: a limit of 1000 cuts off pg_sleep(3) and reports "> 1
        // seconds". The finally block restores the limit for the other tests.
        LanteTia.maxrun = 1000;
        try {
            assertTrue(html(report("select pg_sleep(${secs})"), ", \"secs\": 3").contains("\nExcessive runtime > 1 seconds.\n"));
        } finally {
            LanteTia.maxrun = 60000;
        }
    }
}
