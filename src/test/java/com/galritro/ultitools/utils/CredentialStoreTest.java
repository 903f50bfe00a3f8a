/*
 * Boots a StandInServer and saves a server credential into a credentials.json that already holds
 * an old token key and an unrelated nested entry. It checks that the unrelated entry stays, the
 * old token key is removed, the credential is stored under cloud_credential, and the file is left
 * owner read/write only. It then truncates the file to invalid JSON and checks that reads report
 * it unparsed, load returns null, and save throws without touching the bytes.
 */
package com.galritro.ultitools.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galritro.ultitools.exceptions.DataAccessException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.paper.StandInServer;

class CredentialStoreTest {

    @Test
    void savingACredentialKeepsOtherEntriesAndAnUnreadableFileIsRefusedUntouched(@TempDir Path root)
            throws Exception {
        StandInServer server = StandInServer.start(root.toFile());
        try {
            Path file = root.resolve("plugins/UltiTools/credentials.json");
            Files.writeString(file, "{\"cloud_token\":\"old\",\"other\":{\"keep\":7}}");
            ServerCredential credential = new ServerCredential("ucs_" + "b".repeat(43),
                    "01J00000000000000000000001", "01J00000000000000000000002", 42L, "Lobby", 1700000000000L);
            ServerCredentialStore.save(credential);

            Map<String, Object> document = CredentialStore.read().data();
            // The nested 7 is read back as a long, so it is compared with 7L rather than 7.
            assertEquals(Map.of("keep", 7L), document.get("other"));
            assertFalse(document.containsKey("cloud_token"));
            assertEquals(credential.toDocument(), document.get("cloud_credential"));
            // This permission check needs a filesystem with POSIX attributes.
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));

            // A truncated document makes the file unparseable for every step that follows.
            Files.writeString(file, "{\"cloud_credential\":");
            assertFalse(CredentialStore.read().isParsed());
            assertNull(ServerCredentialStore.load());
            assertThrows(DataAccessException.class, () -> ServerCredentialStore.save(credential));
            // The refused save must leave the broken text exactly as it was.
            assertEquals("{\"cloud_credential\":", Files.readString(file));
        } finally {
            // The finally block stops the server even when an assertion fails, so the next test
            // class is not left with a running server.
            server.console("stop");
            assertTrue(server.awaitStop(10, TimeUnit.SECONDS));
        }
    }
}
