/*
 * Exercises GameLoader against a client served by TestServer. loadClient runs once for all tests:
 * it builds a game.jar that holds the nested Game class, plus a version.json, an asset index and
 * an update_info.json, seeds the local client folder with altered files, and runs load. The tests
 * then check which files were synced, that a client without an update address loads from its own
 * version.json, and the exact command line. A child JVM runs start, since start ends with
 * System.exit.
 */
package ru.garsatro.mlauncher.game;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.garsatro.mlauncher.LClientInfo;
import ru.garsatro.mlauncher.TestServer;

/** Play's loading and launch, against a client served by the test. */
class GameLoaderTest {

	/** The game that the test's game.jar holds. */
	public static class Game {
		/**
		 * Prints its arguments and class path to standard output and one line to standard error,
		 * so the launch test can match both streams in the relayed output.
		 */
		public static void main(String[] args) {
			System.out.println("args: " + String.join(" ", args));
			System.out.println("cp: " + System.getProperty("java.class.path"));
			System.err.println("game error line");
		}
	}

	/** Loads and starts the client in a child JVM, since start() ends with System.exit. */
	public static void main(String[] args) throws Exception {
		// args[0] is the index address that the parent test passes to the child.
		GameLoader loader = new GameLoader("Alexey", new LClientInfo("Classic", args[0], "classic"));
		loader.load(null);
		loader.start();
	}

	@TempDir
	static Path home;
	static TestServer server;
	static GameLoader loader;
	static File root;
	static String asset = "asset content";

	/**
	 * Each entry claims SHA-1 "0", so in these tests what is fetched follows from the listed sizes
	 * and paths.
	 */
	static String entry(String path, String url, int size) {
		return "{\"path\": \"" + path + "\", \"url\": \"" + server.url(url) + "\", \"sha1\": \"0\", \"size\": " + size + "}";
	}

	@BeforeAll
	static void loadClient() throws Exception {
		System.setProperty("user.home", home.toString());
		server = new TestServer();
		// Set before any loading, so asset objects are requested from this server under /objects/.
		System.setProperty("mlauncher.assetsUrl", server.url("/objects/"));
		root = new File(home.toFile(), ".mlauncher/classic");

		// This is the compiled test classes folder. Only Game's class file is packed, and the same
		// bytes serve as both the client jar and the library.
		Path classes = Path.of(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path jar = home.resolve("game.jar");
		ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "cf", jar.toString(), "-C", classes.toString(),
				"ru/garsatro/mlauncher/game/GameLoaderTest$Game.class");
		byte[] jarBytes = Files.readAllBytes(jar);
		server.put("/game.jar", jarBytes);
		server.put("/lib.jar", jarBytes);
		// escape.jar and outside.txt are listed under paths starting with "..". The test expects
		// zero requests for both, so entries that would land outside the client folder are
		// skipped.
		server.put("/escape.jar", "x");
		String hash = TestServer.sha1(asset);
		// Asset objects live under the first two hex characters of their hash, then the full hash.
		server.put("/objects/" + hash.substring(0, 2) + "/" + hash, asset);
		String assetIndex = "{\"objects\": {\"a.png\": {\"hash\": \"" + hash + "\", \"size\": " + asset.length() + "}}}";
		server.put("/idx.json", assetIndex);
		String version = """
				{"id": "v1", "assets": "idx", "mainClass": "ru.garsatro.mlauncher.game.GameLoaderTest$Game", "javaVersion": {"majorVersion": 17},
				 "downloads": {"client": {"url": "%s", "sha1": "0", "size": %d}},
				 "arguments": {"game": ["--name", "${auth_player_name}", "--dir", "${game_directory}", "--assets", "${assets_root}",
				   "--index", "${assets_index_name}", "--version", "${version_name}"], "jvm": ["-Dnatives=${natives_directory}", "-cp", "${classpath}"]},
				 "libraries": [{"downloads": {"artifact": %s}}, {"downloads": {"artifact": %s}}],
				 "assetIndex": {"url": "%s", "size": %d}}
				""".formatted(server.url("/game.jar"), jarBytes.length, entry("x/lib.jar", "/lib.jar", jarBytes.length),
						entry("../escape.jar", "/escape.jar", 1), server.url("/idx.json"), assetIndex.length());
		server.put("/version.json", version);
		server.put("/mods/keep.jar", "keep");
		server.put("/right.txt", "right");
		server.put("/wrong.txt", "wrong size");
		server.put("/outside.txt", "outside");
		String updateInfo = "{\"versionurl\": \"" + server.url("/index.version") + "\", \"files\": ["
				+ String.join(", ", entry("version.json", "/version.json", version.length()), entry("mods/keep.jar", "/mods/keep.jar", 4),
						entry("data/right.txt", "/right.txt", 5), entry("data/wrong.txt", "/wrong.txt", 10), entry("../outside.txt", "/outside.txt", 7))
				+ "]}";
		server.put("/update_info.json", updateInfo);
		server.put("/index.version", "{\"sha1\": \"" + TestServer.sha1(updateInfo) + "\", \"url\": \"" + server.url("/update_info.json") + "\"}");

		// Local state before load: stale.jar is not listed, so it must be removed. right.txt holds
		// 5 bytes, the listed size, with other content, so it must be kept. wrong.txt holds 3
		// bytes against the listed 10, so it must be replaced.
		new File(root, "mods").mkdirs();
		new File(root, "data").mkdirs();
		Files.writeString(root.toPath().resolve("mods/stale.jar"), "stale");
		Files.writeString(root.toPath().resolve("data/right.txt"), "RIGHT");
		Files.writeString(root.toPath().resolve("data/wrong.txt"), "old");

		loader = new GameLoader("Alexey", new LClientInfo("Classic", server.url("/index.version"), "classic"));
		loader.load(null);
	}

	@Test
	void loadSyncsClientFilesLibrariesAndAssets() throws Exception {
		assertTrue(new File(root, "mods/keep.jar").exists());
		assertFalse(new File(root, "mods/stale.jar").exists());
		assertEquals("RIGHT", Files.readString(root.toPath().resolve("data/right.txt")));
		// Zero requests show that the same-size local file was kept without a download.
		assertEquals(0, server.requests("/right.txt"));
		assertEquals("wrong size", Files.readString(root.toPath().resolve("data/wrong.txt")));
		assertEquals(0, server.requests("/outside.txt"));
		assertEquals(0, server.requests("/escape.jar"));
		assertTrue(new File(root, "game.jar").exists());
		assertTrue(new File(root, "libraries/x/lib.jar").exists());
		String hash = TestServer.sha1(asset);
		assertEquals(asset, Files.readString(root.toPath().resolve("assets/objects/" + hash.substring(0, 2) + "/" + hash)));
	}

	@Test
	void clientWithoutUpdateAddressLoadsFromItsOwnFiles() throws Exception {
		File local = new File(home.toFile(), ".mlauncher/local");
		local.mkdirs();
		// The local client gets only a version.json copied from the synced client. With a null
		// update address, load reads it and asks no server.
		Files.copy(root.toPath().resolve("version.json"), local.toPath().resolve("version.json"));
		GameLoader offline = new GameLoader("Alexey", new LClientInfo("Local", null, "local"));
		offline.load(null);
		assertTrue(offline.loadParameters.contains("Alexey"));
	}

	@Test
	void commandLineIsBuiltAndStartRunsTheGame() throws Exception {
		String gameDir = root.getAbsolutePath() + File.separator;
		String classpath = new File(root, "game.jar").getAbsolutePath() + File.pathSeparator + new File(root, "libraries/x/lib.jar").getAbsolutePath();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Expected order: java from this JVM's java.home, then user.dir set to the game folder,
		// then the version's jvm arguments with natives_directory and classpath filled in, then
		// the main class, then the game arguments. gameDir already ends in a separator, so a root
		// such as assets_root becomes gameDir + separator + "assets".
		assertEquals(List.of(java, "-Duser.dir=" + gameDir, "-Dnatives=" + gameDir + File.separator + "libraries", "-cp", classpath,
				"ru.garsatro.mlauncher.game.GameLoaderTest$Game", "--name", "Alexey", "--dir", gameDir,
				"--assets", gameDir + File.separator + "assets", "--index", "idx", "--version", "v1"), loader.loadParameters);

		// The child runs this class's main with the same class path and home, so it reuses the
		// files already synced under .mlauncher/classic.
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				GameLoaderTest.class.getName(), server.url("/index.version")).redirectErrorStream(true).start();
		String output = new String(child.getInputStream().readAllBytes());
		assertTrue(child.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, child.exitValue(), output);
		// start relays the game's standard output with the prefix [MINECRAFT][INFO] and its
		// standard error with [MINECRAFT][ERROR].
		assertTrue(output.contains("[MINECRAFT][INFO] args: --name Alexey --dir " + gameDir + " --assets"), output);
		assertTrue(output.contains("[MINECRAFT][INFO] cp: " + classpath), output);
		assertTrue(output.contains("[MINECRAFT][ERROR] game error line"), output);
	}
}
