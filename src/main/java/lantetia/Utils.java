/*
 * Helpers used through the static LanteTia.utils instance: loading JSON into maps, reading jar
 * manifest attributes, deriving connection ids from thread names, sending errors to the client in
 * the requested format, and log4j wrappers. Neither JSON helper throws on unreadable files or bad
 * syntax; each instead returns a map whose only key is "error". osError renders a PDF with iText,
 * wraps html in a minimal page, or writes plain text.
 */
package lantetia;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Utils {

    // read a json file from disk into a Map
    public Map JSONget(String path) {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(path));
            // The bytes are decoded as UTF-8 no matter what the platform charset is.
            return JSONparse(new String(encoded, "UTF-8"));
        } catch (IOException err) {
            // This runs while LanteTia's static fields are initialising. utils is declared before
            // config, so it is already assigned here.
            LanteTia.utils.error(err.getMessage());
            JSONObject jobj = new JSONObject();
            jobj.put("error", err.getMessage() );
            return jobj;
        }
    }

    // use the json.simple library to produce a Map from json
    public Map JSONparse(String jstr) {
        JSONParser parser = new JSONParser();
        try {
            // Only ParseException is caught. A top-level array fails the cast with
            // ClassCastException, which reaches the caller.
            return (JSONObject) parser.parse(jstr);
        } catch (ParseException err) {
            JSONObject jobj = new JSONObject();
            jobj.put("error", err.getMessage() );
            return jobj;
       }
    }

    // read a value from the manifest of a jar
    public static String getManifestKey(String path, String find) {
        // Scans the main manifest attributes one by one and compares each name's string form to
        // find. It returns null when no name matches or the jar cannot be read.
        File file = new File(path);
        try (JarFile jar = new JarFile(file)) {
            Attributes attr = jar.getManifest().getMainAttributes();
            Iterator it = attr.keySet().iterator();
            while (it.hasNext()) {
                Attributes.Name key = (Attributes.Name) it.next();
                Object value = attr.get(key);
                if (key.toString().equals(find)) {
                    return value.toString();
                }
            }
            return null;
        } catch (IOException e) {
            return null;
        }

    }

    public String conid(String name) {
        // "Thread-7" becomes "7"; a name without that text comes back unchanged.
        return name.replace("Thread-", "");
    }

    // use iText to create a pdf file with the error message
    private void createPdf(String data, OutputStream oos) {
        try {
            Document document = new Document();
            PdfWriter.getInstance(document, oos);
            document.open();
            Paragraph p1 = new Paragraph();
            p1.add("Error generating the requested report.\r\n\r\n");
            Paragraph p2 = new Paragraph();  
            p2.add(data);
            document.add(p1);
            document.add(p2);
            document.close();
        } catch (Exception err) {
            // The exception is printed, not rethrown, so osError continues as if the PDF were
            // written.
            err.printStackTrace();
        }
    }

    // send errors back to the client in the correct output format
    public void osError(Exception err, String format, OutputStream oos) {
        // format must not be null, because switching on a null String throws NullPointerException.
        err.printStackTrace();
        String msg = err.getMessage();
        switch (format) {
            case "pdf":
                createPdf(msg, oos);
                break;
            case "html":
                msg = "<!DOCTYPE html>\n<body>\n" + msg + "\n</body>\n</html>\n";
                break;
        }
        if (!"pdf".equals(format)) {
            // Every format except pdf, including html and unknown ones, is printed as text.
            // Closing the PrintStream also closes oos, and closing a socket's stream closes the
            // socket.
            try (PrintStream printStream = new PrintStream(oos)) {
                printStream.print(msg);
            }

        }
    }

    // log utilities
    final Logger logger = Logger.getLogger(Utils.class);

    /**
     * Logs at INFO level, exactly as info does.
     */
    public void log(String msg) {
        logger.info(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void fatal(String msg) {
        logger.fatal(msg);
    }
}
