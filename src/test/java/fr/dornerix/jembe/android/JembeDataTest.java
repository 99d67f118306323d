/*
 * Checks that initTable keeps a table's rows while the version matches and empties the table when
 * the version changes.
 */
package fr.dornerix.jembe.android;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JembeDataTest {

    @Test
    public void initTableKeepsTheSameVersionAndRecreatesAnother() throws Exception {
        Page page = new Page();
        JembeData data = JembeData.getInstance(page.activity);
        String create = "create table positions(src text primary key, position int)";
        data.initTable("positions", 1, create);
        data.insertData("insert into positions values('a.mp3', 12)");

        // Same version: the row survives, and the int column reads back as the string "12".
        data.initTable("positions", 1, create);
        JSONArray rows = data.execQuery("select * from positions");
        assertEquals(1, rows.length());
        assertEquals("12", rows.getJSONObject(0).getString("position"));

        // Version 2 drops and recreates positions, leaving no rows.
        data.initTable("positions", 2, create);
        assertEquals(0, data.execQuery("select * from positions").length());
        page.close();
    }
}
