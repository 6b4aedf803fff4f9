/*
 * Checks the JSON result codes that SQLiteManager returns: 0 for success, 1 when a database is
 * already open, -1 for an unknown database, and -2 for a refused path, a non-database file or
 * failing SQL, with an "error" key on SQL errors. It also checks how rows are written out.
 */
package com.velravo.fsmobileticket.common;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDebug;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteManagerTest {

    /**
     * Throws JSONException when the reply has no resultCode.
     */
    static int code(String json) throws Exception {
        return new JSONObject(json).getInt("resultCode");
    }

    @Test
    public void resultRules() throws Exception {
        SQLiteManager m = SQLiteManager.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, code(m.openDatabase("t.db")));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "t.db").exists());
        // Opening the same name a second time gives 1 instead of 0.
        assertEquals(1, code(m.openDatabase("t.db")));
        // A name that climbs out of the database directory with ".." is refused with -2.
        assertEquals(-2, code(m.openDatabase("../outside.db")));
        assertEquals(-1, code(m.dropDatabase("none.db")));
        assertEquals(-1, code(m.exeSQL_select("none.db", "select 1")));

        String bad = m.exeSQL_statement("t.db", "create tabel x(a)");
        assertEquals(-2, code(bad));
        assertTrue(new JSONObject(bad).has("error"));
        m.exeSQL_statement("t.db", "create table t(a integer, b real, c text, d text)");
        assertEquals(-2, code(m.exeSQL_statements("t.db", new String[]{"insert into t(a) values(1)", "insert into nowhere values(2)"})));
        // A count of 0 shows that the first insert of the failed batch did not remain.
        assertEquals("{\"count\":0,\"resultCode\":0}", m.exeSQL_count("t.db", "select count(*) from t"));
        File dir = new File(new JSONObject(m.exeSQL_select("t.db", "pragma database_list"))
                .getJSONArray("rows").getJSONObject(0).getString("file")).getParentFile();
        Files.write(new File(dir, "notes.txt").toPath(), "no database".getBytes());
        assertEquals(-2, code(m.exeSQL_statements("notes.txt", new String[]{"delete from t"})));
        assertEquals("{\"resultCode\":0,\"rows\":[]}", m.exeSQL_select("t.db", "select * from t"));
        // No database is left open in the process-wide SQLite stats after these calls.
        assertEquals(0, SQLiteDebug.getDatabaseInfo().dbStats.size());

        // 1700000000000 is above the int limit of 2147483647, so the row must keep it as a long.
        // The null in d is left out of the row object.
        m.exeSQL_statement("t.db", "insert into t values(1700000000000, 1.1, 'x', null)");
        assertEquals("{\"resultCode\":0,\"rows\":[{\"a\":1700000000000,\"b\":1.1,\"c\":\"x\"}]}",
                m.exeSQL_select("t.db", "select * from t"));
    }
}
