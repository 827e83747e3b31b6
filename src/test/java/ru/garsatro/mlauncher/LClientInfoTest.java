/*
 * Checks that LClientInfo fetches a client's update_info.json only when the SHA-1 in its version
 * index differs from the local copy, with TestServer serving both files under a temporary home.
 */
package ru.garsatro.mlauncher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.garsatro.mlauncher.utils.AsyncTasksUtils;

class LClientInfoTest {

	@TempDir
	Path home;

	@Test
	void updateInfoIsDownloadedOnlyWhenItsSha1Differs() throws Exception {
		System.setProperty("user.home", home.toString());
		TestServer server = new TestServer();
		String updateInfo = "{\"versionurl\": \"" + server.url("/index.version") + "\", \"files\": []}";
		server.put("/update_info.json", updateInfo);
		// The index publishes the exact SHA-1 of updateInfo, so the downloaded local copy matches
		// it.
		server.put("/index.version", "{\"sha1\": \"" + TestServer.sha1(updateInfo) + "\", \"url\": \"" + server.url("/update_info.json") + "\"}");

		new LClientInfo("Classic", server.url("/index.version"), "classic").downloadUpdateInfo();
		AsyncTasksUtils.waitTasks();
		File local = new File(home.toFile(), ".mlauncher/classic/update_info.json");
		assertEquals(updateInfo, Files.readString(local.toPath()));

		LClientInfo current = new LClientInfo("Classic", server.url("/index.version"), "classic");
		assertFalse(current.needUpdate());
		current.downloadUpdateInfo();
		AsyncTasksUtils.waitTasks();
		// Still one request: the second client saw a matching checksum and downloaded nothing.
		assertEquals(1, server.requests("/update_info.json"));

		// Rewriting the local file changes its SHA-1, which makes needUpdate true again.
		Files.writeString(local.toPath(), "{\"versionurl\": \"" + server.url("/index.version") + "\"}");
		assertTrue(new LClientInfo("Classic", server.url("/index.version"), "classic").needUpdate());
	}
}
