#!/usr/bin/env bash
# Stand-in update server (not the real one): builds the stand-in game and library jars, lays out
# the files of the client that clients.json names under target/stub-server, with every size and
# SHA-1 computed, and serves that folder on 127.0.0.1:8080 with Python's http.server.
set -euo pipefail
cd "$(dirname "$0")/.."
base=http://localhost:8080
root=target/stub-server
build=target/stub-build
rm -rf "$root" "$build"
mkdir -p "$build/classes" "$root/classic/files/mods" "$root/classic/libraries" "$root/indexes"
javac -d "$build/classes" stubs/StubGame.java stubs/StubLibrary.java
jar cf "$root/classic/game.jar" -C "$build/classes" StubGame.class

# A small jar holding one text file; its name makes each jar's content (and SHA-1) differ.
small_jar() {
	mkdir -p "$build/content" "$(dirname "$1")"
	echo "$1" > "$build/content/name.txt"
	jar cf "$1" -C "$build/content" name.txt
}
sha1() { sha1sum "$1" | cut -d' ' -f1; }
size() { stat -c %s "$1"; }
# The download entry of a file under $root: {"path", "url", "sha1", "size"}, path relative to $2.
entry() {
	echo "{\"path\": \"${1#$root/$2/}\", \"url\": \"$base/${1#$root/}\", \"sha1\": \"$(sha1 "$1")\", \"size\": $(size "$1")}"
}

libs=$root/classic/libraries
mkdir -p "$libs/stub/library/1.0"
jar cf "$libs/stub/library/1.0/library-1.0.jar" -C "$build/classes" StubLibrary.class
small_jar "$libs/stub/windows-only/1.0/windows-only-1.0.jar"
small_jar "$libs/stub/not-linux/1.0/not-linux-1.0.jar"
small_jar "$libs/stub/natives/1.0/natives-1.0.jar"
small_jar "$libs/stub/natives/1.0/natives-1.0-natives-linux.jar"
small_jar "$libs/stub/natives/1.0/natives-1.0-natives-windows.jar"
small_jar "$root/classic/files/mods/alpha.jar"
small_jar "$root/classic/files/mods/beta.jar"
echo "this file must not leave the client folder" > "$root/classic/escape.txt"

# Two asset objects, each stored under objects/<first two hash characters>/<hash>.
objects=""
for name in sounds/click.ogg textures/sky.png; do
	echo "stand-in asset $name" > "$build/asset"
	hash=$(sha1 "$build/asset")
	mkdir -p "$root/objects/${hash:0:2}"
	cp "$build/asset" "$root/objects/${hash:0:2}/$hash"
	objects="$objects${objects:+, }\"$name\": {\"hash\": \"$hash\", \"size\": $(size "$build/asset")}"
done
echo "{\"objects\": {$objects}}" > "$root/indexes/classic.json"

cat > "$root/classic/files/version.json" <<JSON
{
	"id": "classic-1.0",
	"assets": "classic",
	"mainClass": "StubGame",
	"javaVersion": {"majorVersion": 17},
	"downloads": {"client": {"url": "$base/classic/game.jar", "sha1": "$(sha1 "$root/classic/game.jar")", "size": $(size "$root/classic/game.jar")}},
	"arguments": {
		"game": ["--username", "\${auth_player_name}", "--gameDir", "\${game_directory}", "--assetsDir", "\${assets_root}",
			"--assetIndex", "\${assets_index_name}", "--version", "\${version_name}",
			{"rules": [{"action": "allow", "features": {"is_demo_user": true}}], "value": "--demo"}],
		"jvm": ["-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}"]
	},
	"libraries": [
		{"name": "stub:library:1.0", "downloads": {"artifact": $(entry "$libs/stub/library/1.0/library-1.0.jar" classic/libraries)}},
		{"name": "stub:windows-only:1.0", "rules": [{"action": "allow", "os": {"name": "windows"}}],
			"downloads": {"artifact": $(entry "$libs/stub/windows-only/1.0/windows-only-1.0.jar" classic/libraries)}},
		{"name": "stub:not-linux:1.0", "rules": [{"action": "allow"}, {"action": "disallow", "os": {"name": "linux"}}],
			"downloads": {"artifact": $(entry "$libs/stub/not-linux/1.0/not-linux-1.0.jar" classic/libraries)}},
		{"name": "stub:natives:1.0", "downloads": {"artifact": $(entry "$libs/stub/natives/1.0/natives-1.0.jar" classic/libraries),
			"classifiers": {"natives-linux": $(entry "$libs/stub/natives/1.0/natives-1.0-natives-linux.jar" classic/libraries),
				"natives-windows": $(entry "$libs/stub/natives/1.0/natives-1.0-natives-windows.jar" classic/libraries)}}}
	],
	"assetIndex": {"id": "classic", "url": "$base/indexes/classic.json", "size": $(size "$root/indexes/classic.json")}
}
JSON

files=$root/classic/files
cat > "$root/classic/update_info.json" <<JSON
{
	"versionurl": "$base/classic/index.version",
	"files": [
		$(entry "$files/version.json" classic/files),
		$(entry "$files/mods/alpha.jar" classic/files),
		$(entry "$files/mods/beta.jar" classic/files),
		{"path": "../escape.txt", "url": "$base/classic/escape.txt", "sha1": "$(sha1 "$root/classic/escape.txt")", "size": $(size "$root/classic/escape.txt")}
	]
}
JSON
echo "{\"sha1\": \"$(sha1 "$root/classic/update_info.json")\", \"url\": \"$base/classic/update_info.json\"}" > "$root/classic/index.version"

echo "stand-in update server: serving $root on $base"
exec python3 -m http.server --bind 127.0.0.1 --directory "$root" 8080
