/*
 * Test helper that starts stubs/LoopCardBus.java as a child Java process on port 4001 and collects
 * its merged output on a daemon thread. The constructor returns once a TCP connection to that port
 * succeeds, retrying every 100 ms. Set writes register lines to the child's standard input, and
 * Lines and Await read back what it printed. Stop kills the child and makes the panel drop its
 * socket. Events reads saved event texts from fdm.db. Setting replaces MCFacade's cached
 * configuration so a test can switch one setting on.
 */
package com.talderia;

import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.talderia.mcframe.MCFacade;
import com.talderia.mcframe.components.XmlMode;
import com.talderia.mcframe.lib.MContext;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test support: the bus stand-in stubs/LoopCardBus.java run on SysCfg.xml's port, what it prints,
 * the events saved in fdm.db, and SysCfg.xml's settings.
 */
public class Panel {

    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<String>();

    public Panel() throws Exception {
        // The panel reaches this process only if SysCfg.xml's bus port is 4001.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LoopCardBus.java", "4001")
                .redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream());
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // The reader thread and test threads share lines, so both sides lock it.
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        for (int i = 0; ; i++) {
            // Each probe connection is closed at once by try-with-resources. If connecting still
            // fails at i = 201, about 20 seconds in, the last error is rethrown.
            try (Socket socket = new Socket("127.0.0.1", 4001)) {
                break;
            } catch (Exception e) {
                if (i > 200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    // lines "address register value" for the stand-in's standard input
    public void Set(String... registers) throws Exception {
        for (String register : registers) {
            console.write(register + "\n");
        }
        console.flush();
        // The pause gives the child time to read the new register values before the test goes on.
        Thread.sleep(300);
    }

    // the writes and notifies the stand-in printed, those starting with prefix, once its output is read
    public List<String> Lines(String prefix) throws InterruptedException {
        // Waiting 200 ms first lets output printed just before this call reach the list.
        Thread.sleep(200);
        List<String> found = new ArrayList<String>();
        synchronized (lines) {
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    found.add(line);
                }
            }
        }
        return found;
    }

    public void Await(String line) throws InterruptedException {
        // Each check calls Lines, which waits 200 ms, so Await fails after 51 checks, about 10
        // seconds.
        for (int i = 0; !Lines(line).contains(line); i++) {
            if (i == 50) {
                fail("the bus never got " + line);
            }
        }
    }

    // ends the stand-in, and the panel's link to it with a failed exchange
    public void Stop() throws Exception {
        process.destroy();
        process.waitFor();
        // This read frame goes to the killed process, so the exchange fails. MProl then closes and
        // drops its socket, and the next exchange opens a new connection.
        MContext.Instance().getIProl().Exchange(0, new byte[] { 3, 0, 0, 0, 1 }, 5);
    }

    public static List<String> Events(Context context) {
        List<String> events = new ArrayList<String>();
        SQLiteDatabase db = context.openOrCreateDatabase("fdm.db", Context.MODE_PRIVATE, null);
        // Ordering by id returns the events in the order they were saved.
        try (Cursor cursor = db.rawQuery("SELECT exceptionContent FROM ExceptionEvents ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                events.add(cursor.getString(0));
            }
        } catch (SQLiteException e) {
            // no event saved yet
        } finally {
            db.close();
        }
        return events;
    }

    // SysCfg.xml with the setting name set to Y, or as shipped when name is null
    public static void Setting(String name) throws Exception {
        XmlMode cfg = null;
        if (name != null) {
            String xml = new String(RuntimeEnvironment.getApplication().getAssets().open("SysCfg.xml").readAllBytes(),
                    StandardCharsets.UTF_8);
            cfg = new XmlMode();
            // Only text written exactly as <name value="N" is switched to Y. Any other spelling
            // leaves the setting as shipped.
            cfg.LoadCfgFile(new ByteArrayInputStream(xml.replace("<" + name + " value=\"N\"", "<" + name + " value=\"Y\"")
                    .getBytes(StandardCharsets.UTF_8)));
        }
        // Writing sysCfg by reflection replaces the cached settings. A null value makes the next
        // GetSysCfgAttr reload SysCfg.xml from the assets.
        Field field = MCFacade.class.getDeclaredField("sysCfg");
        field.setAccessible(true);
        field.set(MCFacade.Instance(), cfg);
    }
}
