/*
 * Holds the launch description of one game version, read from a JSON file whose parent directory
 * is the version's work directory and its display name. The constructor only fills empty defaults.
 * read() parses the file and replaces the version id, Java version, main class, client download,
 * argument lists, platform-filtered libraries and asset index fields in place, so the getters
 * return real data only after it succeeds. The static readAssetsConfig turns a separate asset
 * index file into a download list, and both produce VersionConfigFile entries that pair a URL and
 * checksum with a relative path.
 */
package ru.garsatro.mlauncher.game;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.garsatro.mlauncher.MinecraftLauncher;

public class VersionConfig {

	/**
	 * Base URL for asset object downloads, which the mlauncher.assetsUrl system property can
	 * replace; relative object paths are appended directly, so it must end with a slash.
	 */
	static final String ASSETS_URL = System.getProperty("mlauncher.assetsUrl", "https://resources.download.minecraft.net/");
	
	File configFile;
	
	String version;
	String assets;
	long assetsSize;
	String assetsURL;
	Integer javaVersion;
	String mainClass;
	String clientDownloadURL;
	String clientSha1;
	Integer clientSize;
	
	List<String> arguments;
	List<String> argumentsJvm;
	
	List<VersionConfigFile> libraries;
	
	/**
	 * Sets empty strings, zero sizes and empty lists, so every getter returns a non-null value
	 * before read() is called.
	 */
	public VersionConfig(File configFile) {
		this.configFile = configFile;
		
		this.arguments = new ArrayList<String>();
		this.argumentsJvm = new ArrayList<String>();
		
		this.version = "";
		this.assets = "";
		this.assetsURL = "";
		this.assetsSize = 0L;
		this.javaVersion = 0;
		this.mainClass = "";
		this.clientDownloadURL = "";
		this.clientSha1 = "";
		this.clientSize = 0;
		this.libraries = new ArrayList<VersionConfigFile>();
	}
	
	public File file() {
		return configFile;
	}
	
	public boolean exists() {
		return configFile.exists();
	}
	
	public File workDir() {
		return configFile.getParentFile();
	}
	
	/**
	 * Returns the live list, which read() clears and refills, so a caller holding it sees the new
	 * contents after a re-read.
	 */
	public List<String> arguments() {
		return arguments;
	}
	
	public List<String> argumentsJvm() {
		return argumentsJvm;
	}
	
	public String version() {
		return version;
	}

	public String assets() {
		return assets;
	}
	
	public long assetsSize() {
		return assetsSize;
	}
	
	public String assetsURL() {
		return assetsURL;
	}

	public Integer javaVersion() {
		return javaVersion;
	}

	public String mainClass() {
		return mainClass;
	}

	public String clientDownloadURL() {
		return clientDownloadURL;
	}

	public String clientSha1() {
		return clientSha1;
	}

	public Integer clientSize() {
		return clientSize;
	}

	public List<VersionConfigFile> libraries() {
		return libraries;
	}
	
	@Override
	public String toString() {
		return configFile.getParentFile().getName();
	}

	/**
	 * An unreadable file is logged and leaves every field unchanged; a missing required key throws
	 * JSONException after the earlier fields have already been overwritten.
	 */
	public void read() throws JSONException {
		BufferedReader br = null;
		String fileContent = "";
		try {
			br = new BufferedReader(new FileReader(this.configFile));

			String line = null;
			while((line = br.readLine()) != null) {
				// Lines are joined without separators, which is valid for JSON because line breaks
				// are only whitespace between tokens.
				fileContent += line;
			}
		}catch(IOException e) {
			MinecraftLauncher.logger().log(Level.WARNING, "Не удалось прочитать JSON файла " + this.configFile.getName(), e);
			return;
		}finally {
			if(br != null) {
				try {
					br.close();
				}catch(IOException e) {
				}
			}
		}

		JSONObject jobj = new JSONObject(fileContent);
		this.version = jobj.getString("id");
		this.assets = jobj.getString("assets");
		this.mainClass = jobj.getString("mainClass");
		this.javaVersion = jobj.getJSONObject("javaVersion").getInt("majorVersion");
		JSONObject jobjClient = jobj.getJSONObject("downloads").getJSONObject("client");
		this.clientDownloadURL = jobjClient.getString("url");
		this.clientSha1 = jobjClient.getString("sha1");
		this.clientSize = jobjClient.getInt("size");
		
		JSONObject argsObj = jobj.getJSONObject("arguments");
		JSONArray argsArr = argsObj.getJSONArray("game");
		this.arguments.clear();
		// Only plain string entries are kept; object entries in the array are dropped entirely.
		for(Object gameArg : argsArr) {
			if(gameArg instanceof String) {
				this.arguments.add((String) gameArg);
			}
		}
		argsArr = argsObj.getJSONArray("jvm");
		this.argumentsJvm.clear();
		for(Object jvmArg : argsArr) {
			if(jvmArg instanceof String) {
				this.argumentsJvm.add((String) jvmArg);
			}
		}

		JSONArray libArray = jobj.getJSONArray("libraries");
		this.libraries.clear();
		for(Object libObj : libArray) {
			if(libObj instanceof JSONObject) {
				JSONObject jObj = (JSONObject) libObj;

				if(jObj.has("rules")) {
					JSONArray rulesObj = jObj.getJSONArray("rules");
					
					// the last applicable rule decides whether the library is used
					boolean disallow = true;
					for(Object rulesitem : rulesObj) {
						if(rulesitem instanceof JSONObject) {
							JSONObject rulesJObj = (JSONObject) rulesitem;
							if(rulesJObj.has("action")) {
								if(rulesJObj.has("os")) {
									String osName = "";
									switch(MinecraftLauncher.platform()) {
									case LINUX:
										osName = "linux";
										break;
									case WINDOWS:
										osName = "windows";
										break;
									case MAC:
										osName = "mac";
										break;
									default:
									}
									if(rulesJObj.getJSONObject("os").getString("name").equalsIgnoreCase(osName)) {
										if(rulesJObj.getString("action").equalsIgnoreCase("disallow")) {
											disallow = true;
										}else if(rulesJObj.getString("action").equalsIgnoreCase("allow")) {
											disallow = false;
										}
									}
								}else {
									if(rulesJObj.getString("action").equalsIgnoreCase("disallow")) {
										disallow = true;
									}else if(rulesJObj.getString("action").equalsIgnoreCase("allow")) {
										disallow = false;
									}
								}
							}
						}
					}
					if(disallow) continue;
				}
				// Every kept library must have downloads.artifact, otherwise getJSONObject throws
				// and the whole read stops.
				JSONObject downloadsJObj = jObj.getJSONObject("downloads");
				JSONObject libJObj = downloadsJObj.getJSONObject("artifact");
				this.libraries.add(new VersionConfigFile(libJObj.getString("url"), libJObj.getString("sha1"), libJObj.getInt("size"), libJObj.getString("path")));
				
				// A matching classifier adds a second entry right after the main artifact, so on
				// Windows a library with natives-windows yields two list items; macOS looks up
				// natives-macos here but matches mac in the rules.
				if(downloadsJObj.has("classifiers")) {
					libJObj = downloadsJObj.getJSONObject("classifiers");
					String name = null;
					switch(MinecraftLauncher.platform()) {
					case LINUX:
						name = "natives-linux";
						break;
					case WINDOWS:
						name = "natives-windows";
						break;
					case MAC:
						name = "natives-macos";
						break;
					default:
						MinecraftLauncher.logger().warning("Не понятно какая альтернатива \"" + jObj.getString("name") + 
								"\" нужна данной операционной системы."
								);
					}
					if(name != null) {
						if(libJObj.has(name)) {
							libJObj = libJObj.getJSONObject(name);
							this.libraries.add(new VersionConfigFile(libJObj.getString("url"), libJObj.getString("sha1"), libJObj.getInt("size"), libJObj.getString("path")));
						}
					}
				}
			}
		}
		
		// Stores the asset index URL and size; the size is read as an int and widened into the
		// long field.
		JSONObject assetsObj = jobj.getJSONObject("assetIndex");
		if(assetsObj != null) {
			this.assetsURL = assetsObj.getString("url");
			this.assetsSize = assetsObj.getInt("size");
		}
	}
	
	/**
	 * Builds one download entry per object in the objects map; an unreadable file yields an empty
	 * list, and the map keys themselves are not used.
	 */
	public static List<VersionConfigFile> readAssetsConfig(File assetsFile) {
		List<VersionConfigFile> list = new ArrayList<VersionConfigFile>();
		
		BufferedReader br = null;
		String fileContent = "";
		try {
			br = new BufferedReader(new FileReader(assetsFile));
			String line = null;
			while((line = br.readLine()) != null) {
				fileContent += line;
			}
		}catch(IOException e) {
			MinecraftLauncher.logger().log(Level.WARNING, "Не удалось прочитать JSON файла " + assetsFile.getName(), e);
			return list;
		}finally {
			if(br != null) {
				try {
					br.close();
				}catch(IOException e) {
				}
			}
		}

		JSONObject jobj = new JSONObject(fileContent);
		
		JSONObject objects = jobj.getJSONObject("objects");
		for(String key : objects.keySet()) {
			JSONObject obj = objects.getJSONObject(key);
			if(obj != null) {
				String hash = obj.getString("hash");
				// The hash needs at least two characters to supply the directory prefix.
				if(hash != null && hash.length() > 1) {
					// objects are stored under a directory named after the first two hash characters
					String filePath = hash.substring(0, 2) + "/" + hash;
					
					// For a hash starting with 3f the path is 3f/ followed by the hash, used both
					// as the local relative path and appended to ASSETS_URL; the hash also serves
					// as the SHA-1 checksum.
					list.add(new VersionConfigFile(ASSETS_URL + filePath, hash, obj.getInt("size"), filePath));
				}
			}
		}
		return list;
	}
	
}
