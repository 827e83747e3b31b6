/*
 * Describes one downloadable file by URL, SHA-1, size and relative path, and tells whether that
 * path lies under mods/.
 */
package ru.garsatro.mlauncher.game;

public class VersionConfigFile {

	String downloadURL;
	String sha1;
	Integer size;
	String path;
	
	public VersionConfigFile(String downloadURL, String sha1, Integer size, String path) {
		this.downloadURL = downloadURL;
		this.sha1 = sha1;
		this.size = size;
		this.path = path;
	}
	
	
	public String downloadURL() {
		return downloadURL;
	}
	
	public String sha1() {
		return sha1;
	}
	
	public Integer size() {
		return size;
	}
	
	public String path() {
		return path;
	}
	
	
	/**
	 * Matches only the exact lowercase prefix mods/ with a forward slash.
	 */
	public boolean inModDir() {
		return this.path.startsWith("mods/");
	}
}
