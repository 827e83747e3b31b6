/*
 * Starts the launcher. main builds the window, fills its client list from the bundled clients.json
 * resource, restores the user name and the last chosen client from profile.json in the work
 * directory, and then shows the window. The static helpers give the rest of the program the work
 * directory, the profile path, the platform, the shared logger and the window that main stored.
 */
package ru.garsatro.mlauncher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.swing.JComboBox;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.garsatro.mlauncher.ui.GUI;

/**
 * The launcher's start: opens the window with the clients from clients.json and the saved profile.
 */
public class MinecraftLauncher {

	private static final Logger logger = Logger.getLogger(MinecraftLauncher.class.getName());
	private static GUI gui;

	public static void main(String[] args) throws IOException {
		gui = new GUI();
		JComboBox<LClientInfo> clients = gui.clients();
		try( InputStream is = MinecraftLauncher.class.getResourceAsStream("/clients.json") ) {
			for( Object item : new JSONArray(new String(is.readAllBytes(), StandardCharsets.UTF_8)) ) {
				JSONObject client = (JSONObject) item;
				// The dir key is optional, and optString turns an absent dir into null.
				clients.addItem(new LClientInfo(client.getString("name"), client.getString("url"), client.optString("dir", null)));
			}
		}
		if( profileFile().exists() ) {
			JSONObject profile = new JSONObject(Files.readString(profileFile().toPath()));
			gui.setUserName(profile.optString("username"));
			String lastClient = profile.optString("lastClient");
			for( int i = 0; i < clients.getItemCount(); i++ ) {
				// There is no break, so when several clients share the name the last one stays
				// selected; with no match the selection is left as it was.
				if( clients.getItemAt(i).getName().equals(lastClient) )  clients.setSelectedIndex(i);
			}
		}
		gui.setVisible(true);
	}

	public static File workDir() {
		// mkdirs runs on every call, so profileFile's callers can write into the folder without
		// creating it first.
		File dir = new File(System.getProperty("user.home"), ".mlauncher");
		dir.mkdirs();
		return dir;
	}

	public static File profileFile() {
		return new File(workDir(), "profile.json");
	}

	public static OS platform() {
		String name = System.getProperty("os.name").toLowerCase();
		// Substrings are checked in this order, and the first match wins.
		if( name.contains("linux") )  return OS.LINUX;
		if( name.contains("win") )  return OS.WINDOWS;
		if( name.contains("mac") )  return OS.MAC;
		return OS.UNKNOWN;
	}

	public static Logger logger() {
		return logger;
	}

	public static GUI gui() {
		return gui;
	}
}
