/*
 * Checks that BrillienContext.main gives up when the board's design documents cannot be read. A
 * view file under COUCH_DESIGN_DIR is a symbolic link to a file that does not exist, and after
 * main the liaison must still be null.
 */
package com.syravio.brillien.services;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.syravio.brillien.core.management.BrillienServices;
import com.syravio.brillien.ignition.BrillienContext;
import com.syravio.brillien.ignition.BrillienStatics;
import com.syravio.streamline.services.IOServices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The start with a flow board on CouchDB whose design documents cannot be read. */
class BrokenBoardTest {

    @Test
    void startStopsWhenTheBoardCannotBeSetUp() throws Exception {
        BoardTest.startCouch();
        Path views = Path.of(BrillienStatics.COUCH_DESIGN_DIR, "broken_board");
        Files.createDirectories(views);
        // The link target is relative and absent, so reading the view fails while its name is
        // still listed.
        Path lost = Files.createSymbolicLink(views.resolve("lost.map.js"), Path.of("missing.js"));
        try {
            Server.writeSettings("MISSION_CONTROL_BOARD=true", "COUCHDB_HOST=127.0.0.1", "COUCHDB_DBNAME=broken_board");
            BrillienContext.main(new String[0]);
            assertNull(BrillienServices.liaison);
        } finally {
            // Files.delete removes the link itself, and then the whole design folder goes, so
            // other tests start without it.
            Files.delete(lost);
            IOServices.delete(new File(BrillienStatics.COUCH_DESIGN_DIR));
        }
    }
}
