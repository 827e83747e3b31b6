/*
 * Checks VersionConfig parsing from files written to a temporary folder: which arguments and
 * libraries read keeps on Linux, and how readAssetsConfig turns an asset index into download
 * entries.
 */
package ru.garsatro.mlauncher.game;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VersionConfigTest {

	@TempDir
	Path dir;

	/**
	 * Builds a library named name, with the optional rules JSON inserted before its downloads;
	 * file gives each artifact the path name.jar.
	 */
	static String lib(String name, String rules) {
		return "{\"name\": \"" + name + "\"," + rules + " \"downloads\": {\"artifact\": " + file(name) + "}}";
	}

	static String file(String name) {
		return "{\"path\": \"" + name + ".jar\", \"url\": \"http://127.0.0.1/" + name + "\", \"sha1\": \"0\", \"size\": 1}";
	}

	@Test
	void readKeepsStringArgumentsAndLibrariesThatRulesAllow() throws Exception {
		// os.name is forced to Linux, so the OS rules below are judged as linux.
		System.setProperty("os.name", "Linux");
		// linuxDisallowedLast (allow, then linux disallow) is dropped and linuxAllowedLast
		// (disallow, then linux allow) is kept, so the last matching rule decides.
		// otherOsRuleIgnored keeps its allow because the windows rule doesn't match. onlyOtherOs
		// has no matching rule and is dropped.
		String libraries = String.join(",\n",
				lib("plain", ""),
				lib("linuxDisallowedLast", "\"rules\": [{\"action\": \"allow\"}, {\"action\": \"disallow\", \"os\": {\"name\": \"linux\"}}],"),
				lib("linuxAllowedLast", "\"rules\": [{\"action\": \"disallow\"}, {\"action\": \"allow\", \"os\": {\"name\": \"linux\"}}],"),
				lib("otherOsRuleIgnored", "\"rules\": [{\"action\": \"allow\"}, {\"action\": \"disallow\", \"os\": {\"name\": \"windows\"}}],"),
				lib("onlyOtherOs", "\"rules\": [{\"action\": \"allow\", \"os\": {\"name\": \"osx\"}}],"),
				"{\"name\": \"natives\", \"downloads\": {\"artifact\": " + file("natives") + ", \"classifiers\": {"
						+ "\"natives-windows\": " + file("natives-windows") + ", \"natives-linux\": " + file("natives-linux") + "}}}");
		Path json = Files.writeString(dir.resolve("version.json"), """
				{"id": "v1", "assets": "idx", "mainClass": "Main", "javaVersion": {"majorVersion": 17},
				 "downloads": {"client": {"url": "http://127.0.0.1/game.jar", "sha1": "0", "size": 5}},
				 "arguments": {"game": ["--a", {"rules": [], "value": "--demo"}, "b"], "jvm": [{"value": "-Xo"}, "-cp"]},
				 "libraries": [%s],
				 "assetIndex": {"url": "http://127.0.0.1/idx.json", "size": 9}}
				""".formatted(libraries));
		VersionConfig config = new VersionConfig(json.toFile());
		config.read();
		// Object arguments, such as the rule-bound --demo and -Xo, are dropped; only plain strings
		// stay, in order.
		assertEquals(List.of("--a", "b"), config.arguments());
		assertEquals(List.of("-cp"), config.argumentsJvm());
		// The natives library keeps its artifact and adds only the classifier for this OS,
		// natives-linux.
		assertEquals(List.of("plain.jar", "linuxAllowedLast.jar", "otherOsRuleIgnored.jar", "natives.jar", "natives-linux.jar"),
				config.libraries().stream().map(VersionConfigFile::path).collect(Collectors.toList()));
	}

	@Test
	void readAssetsConfigPutsHashPathsBehindAssetAddress() throws Exception {
		Path index = Files.writeString(dir.resolve("idx.json"), "{\"objects\": {\"a/b.png\": {\"hash\": \"3f2a99\", \"size\": 4}}}");
		VersionConfigFile object = VersionConfig.readAssetsConfig(index.toFile()).get(0);
		// Hash 3f2a99 gives the path 3f/3f2a99, with the first two characters as the folder; the
		// object name a/b.png plays no part.
		assertEquals("3f/3f2a99", object.path());
		assertEquals(VersionConfig.ASSETS_URL + "3f/3f2a99", object.downloadURL());
		assertEquals(4, object.size());
	}
}
