/*
 * Runs a TCP report server: main boots the Pentaho reporting engine and accepts connections
 * forever, starting a new thread with a fresh instance for each socket. Settings come from
 * pho/config.json, loaded once when the class initialises and shared by every thread. Each run
 * reads one JSON line, loads its conn and param into the instance's own Pentaho object, and hands
 * the request to it with either the socket stream or a file under out_path. A timer per connection
 * interrupts the worker and sends an error after maxrun milliseconds. The finally block cancels
 * the timer, logs a summary and closes the socket.
 */
package lantetia;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;

public class LanteTia implements Runnable {

    public static Utils utils = new Utils();
    /**
     * When the file is missing or not valid JSON, JSONget returns a map holding only an "error"
     * key, so each getOrDefault below falls back to its default.
     */
    final static Map config = utils.JSONget("pho/config.json");
    /**
     * A non-numeric port value throws NumberFormatException during class initialisation, before
     * main runs.
     */
    final static int port = Integer.parseInt(config.getOrDefault("port", "9898").toString());
    static int maxrun = Integer.parseInt(config.getOrDefault("maxrun", "60000").toString());
    final static String outpath = config.getOrDefault("out_path", "out").toString();
    private JSONObject _jobj;
    final Socket csocket;
    Pentaho pentaho = new Pentaho();

    public static void main(String[] args) throws Exception {
        ClassicEngineBoot.getInstance().start();
        ServerSocket ssock = new ServerSocket(port);
        String stamp = Utils.getManifestKey("pho/LanteTia.jar", "Build-Date");
        utils.info("Pure-Pentaho Version 7.1." + stamp + " Listening on " + port + ", maxrun=" + maxrun + " msec.");
        utils.info(config.toString());
        while (true) {
            Socket sock = ssock.accept();
            // The read timeout is twice maxrun, for example 120000 ms with the 60000 default, so a
            // stalled read lasts longer than the per-connection timer set in run.
            sock.setSoTimeout(maxrun*2);
            try {
                LanteTia pho = new LanteTia(sock);
                Thread thread = new Thread(pho);
                thread.start();
                if (thread.isInterrupted()) {
                    utils.error("excessive runtime");
                    sock.close();
                }
            } catch (IOException e) {
                utils.error("main() exception.");
                sock.close();
            }
        }
    }

    LanteTia(Socket csocket) {
        this.csocket = csocket;
    }

    /**
     * Its message becomes the text that osError sends to the client.
     */
    public class CustomException extends RuntimeException {
        public CustomException(String message) {
            super(message);
        }
    }

    /**
     * Builds a request from the test_data template in config, e.g. "test^sales" gives file
     * "sales", which replaces %test_file%. A missing test_* key throws NullPointerException, which
     * getRequest catches.
     */
    public String test(String jstr) {
        String file = jstr.replace("test^", "");
        utils.info(file);
        String data = config.get("test_data").toString();
        data = data.replace("%test_file%", file);
        data = data.replace("%test_port%", config.get("test_port").toString());
        data = data.replace("%test_path%", config.get("test_path").toString());
        data = data.replace("%test_format%", config.get("test_format").toString());
        utils.info(data);
        return data;
    }

    /**
     * Reads exactly one line from the socket. It returns true only once conn, param and _format
     * are loaded, and it reports its own failures.
     */
    private Boolean getRequest(OutputStream oos) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(csocket.getInputStream()));
            String jstr = in.readLine();
            // get a request
            if (jstr == null || jstr.length() <= 1) {
                // A null line means the stream ended before a newline. This case is only logged;
                // nothing is sent to the client.
                utils.error("Bad Request:" + jstr);
                return false;
            }
            jstr = jstr.trim();
            if (jstr.startsWith("test")) {
                jstr = test(jstr);
            }
            // jsonParse has already written the error to the client when it returns null.
            _jobj = (JSONObject) jsonParse(jstr, oos);
            if (_jobj == null) {
                return false;
            }
            pentaho._conn = (JSONObject) _jobj.get("conn");
            // The Pentaho default param map is replaced only when the request carries "param".
            pentaho._param = (JSONObject) _jobj.getOrDefault("param", pentaho._param);
            // A missing "_format" throws NullPointerException, which is reported below as a parse
            // error. Lower-casing lets osError match "pdf" and "html".
            pentaho._format = pentaho._param.get("_format").toString().toLowerCase();
            return true;
        } catch (IOException | RuntimeException e) {
            // If the failure came before the format was read, _format still holds its earlier
            // value.
            utils.osError(new CustomException("JSON Parse ERROR."), pentaho._format, oos);
            return false;
        }
    }

    @Override
    public void run() {
        long startTime = System.nanoTime();
        final Thread thread = Thread.currentThread();
        // "Thread-12" gives the id "12", so the prefix becomes "#12 - ".
        pentaho._endmsg = "#" + utils.conid(thread.getName()) + " - ";
        pentaho._stats.put("conid", utils.conid(thread.getName()));
        Timer timer = new Timer();
        // Runs on the Timer's own thread. It does not close the socket; the worker's finally block
        // does that.
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                thread.interrupt();
                try {
                    OutputStream oos = csocket.getOutputStream();
                    utils.osError(new CustomException("Excessive runtime > " + (maxrun / 1000) + " seconds."), pentaho._format, oos);
                } catch (IOException e) {
                    utils.error("Cannot close connection " + utils.conid(thread.getName()) + ", probably already closed.");
                } 
           }
        };
        // Fires once, maxrun ms from now, unless the finally block cancels it first.
        timer.schedule(task, maxrun);

        try {
            pentaho._stats.put("ip", csocket.getInetAddress().toString().replace("/", ""));
            utils.info("#" + pentaho._stats.get("conid") + " New Connection: " + pentaho._stats.get("ip"));
            if (getRequest(csocket.getOutputStream())) {
                // Get the output stream
                OutputStream oos;
                // use _opath to send pdf,xls,html data to a file path on the report server, inside outpath
                if (pentaho._param.containsKey("_opath")) {
                    String opath = pentaho._param.get("_opath").toString();
                    // Both paths are made absolute and normalised, so "out/../x.pdf" resolves
                    // outside "<cwd>/out" and is rejected. Path.startsWith compares whole name
                    // elements, so "outx/a.pdf" is rejected too.
                    if (!Paths.get(opath).toAbsolutePath().normalize().startsWith(Paths.get(outpath).toAbsolutePath().normalize())) {
                        throw new CustomException("_opath must be in " + outpath + ": " + opath);
                    }
                    oos = new FileOutputStream(opath);
                } else {
                    oos = csocket.getOutputStream();
                }
                int pages = pentaho.go(_jobj, oos);
                pentaho._stats.put("pages", Integer.toString(pages));
                // A page count of zero or below is recorded as FAILED.
                if (pages > 0) {
                    pentaho._stats.put("ok", "SUCCESS");
                } else {
                    pentaho._stats.put("ok", "FAILED");
                }
            }
        } catch (Exception err) {
            utils.error("Error handling client# " + utils.conid(thread.getName()) + ": " + err);
            try {
                // The error goes back to the client in the requested format, including the
                // rejection of an _opath.
                utils.osError(err, pentaho._format, csocket.getOutputStream());
            } catch (IOException e) {
                utils.error(e.getMessage());
            }
        } finally {
            // remove the timeout task
            task.cancel();
            // Cancelling the Timer ends its background thread; without this every connection would
            // leave a thread running.
            timer.cancel();
            long endTime = System.nanoTime();
            // Converts nanoseconds to milliseconds, e.g. 2500000000 ns gives 2500.
            long duration = (endTime - startTime) / 1000000;
            pentaho._stats.put("ms", Long.toString(duration));
            // Stats never set, such as pages and ok after a failed getRequest, print as "null".
            utils.info("#" + pentaho._stats.get("conid") + " " + pentaho._param.get("_fname") + " (" + pentaho._param.get("_format") + ") " + pentaho._stats.get("pages") + " page(s) " + pentaho._stats.get("ok") + " " + pentaho._stats.get("ms") + " ms " + pentaho._param.get("_coalias") + "/" + pentaho._param.get("_userid") + " [" + pentaho._stats.get("filters") + "]");
            try {
                csocket.close();
            } catch (IOException e) {
                utils.error(e.getMessage());
            }
            System.gc();
        }

    }

    // use the json.simple library to produce a Map from the incoming json string
    public Map jsonParse(String jstr, OutputStream oos) {
        // A valid JSON value that is not an object, such as an array, fails the cast. It is
        // reported the same way as a syntax error.
        JSONParser parser = new JSONParser();
        try {
            return (JSONObject) parser.parse(jstr);
        } catch (Exception err) {
            utils.osError(new CustomException("JSON Parse ERROR. " + err), pentaho._format, oos);
            return null;
        }
    }
}
