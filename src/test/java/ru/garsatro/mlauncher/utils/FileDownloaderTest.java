/*
 * Checks FileDownloader's download and checksum against TestServer.
 */
package ru.garsatro.mlauncher.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.garsatro.mlauncher.TestServer;

class FileDownloaderTest {

	@TempDir
	Path dir;

	@Test
	void downloadsIntoNewFolderAndWritesNothingOnError() throws Exception {
		TestServer server = new TestServer();
		server.put("/a.txt", "abc");
		File target = dir.resolve("new/folder/a.txt").toFile();
		// The folders new/folder do not exist yet; run creates them.
		new FileDownloader(server.url("/a.txt"), target).run();
		assertEquals("abc", Files.readString(target.toPath()));

		File missing = dir.resolve("other/b.txt").toFile();
		// A 404 leaves no file, and the single request shows the download was attempted.
		new FileDownloader(server.url("/b.txt"), missing).run();
		assertFalse(missing.exists());
		assertEquals(1, server.requests("/b.txt"));

		// A null address fails in the constructor, before any run.
		assertThrows(MalformedURLException.class, () -> new FileDownloader(null, target));
	}

	@Test
	void checksumIsSha1Hex() throws Exception {
		Path file = Files.writeString(dir.resolve("c.txt"), "abc");
		// This is the well-known SHA-1 of "abc", in lower-case hex.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileDownloader.checksum(file.toString()));
	}
}
