/*
 * Drives main end to end through the real window. Each test points user.home at a fresh temporary
 * folder, so no profile exists unless the test writes one, and it reaches the GUI's widgets by
 * their index in the content pane.
 */
package ru.garsatro.mlauncher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start and Play, through the window that main opens (needs a display: xvfb-run). */
class MinecraftLauncherTest {

	@TempDir
	Path home;

	@BeforeEach
	void setHome() {
		System.setProperty("user.home", home.toString());
	}

	/**
	 * Component 0 of the content pane is used as the user name field, and index 2 below as the
	 * Play button.
	 */
	JTextField nameField() {
		return (JTextField) MinecraftLauncher.gui().getContentPane().getComponent(0);
	}

	@Test
	void startFillsClientListAndRestoresProfile() throws Exception {
		// The profile is written before main runs, because main reads it only once, at start.
		Files.writeString(MinecraftLauncher.profileFile().toPath(), "{\"username\": \"Alexey\", \"lastClient\": \"Modern\"}");
		MinecraftLauncher.main(new String[0]);
		JComboBox<LClientInfo> clients = MinecraftLauncher.gui().clients();
		assertEquals(2, clients.getItemCount());
		assertEquals("Classic", clients.getItemAt(0).getName());
		// Classic has the dir classic. Modern has no dir, so its game folder ends in its name.
		assertTrue(clients.getItemAt(0).getGameDir().endsWith("classic" + File.separator));
		assertTrue(clients.getItemAt(1).getGameDir().endsWith("Modern" + File.separator));
		assertEquals("Modern", ((LClientInfo) clients.getSelectedItem()).getName());
		assertEquals("Alexey", nameField().getText());
	}

	@Test
	void playIgnoresShortNameAndSavesProfile() throws Exception {
		MinecraftLauncher.main(new String[0]);
		assertEquals("", nameField().getText());
		assertEquals("Classic", ((LClientInfo) MinecraftLauncher.gui().clients().getSelectedItem()).getName());
		JButton play = (JButton) MinecraftLauncher.gui().getContentPane().getComponent(2);

		// A three-letter name is refused: Play stays enabled and no profile is written.
		nameField().setText("abc");
		play.doClick();
		assertTrue(play.isEnabled());
		assertFalse(MinecraftLauncher.profileFile().exists());

		nameField().setText("Alexey");
		MinecraftLauncher.gui().clients().setSelectedIndex(1);
		play.doClick();
		assertFalse(play.isEnabled());
		File profile = MinecraftLauncher.profileFile();
		// The profile is written in the background, so the test polls for up to 10 seconds (100 ×
		// 100 ms) until the file has content.
		for( int i = 0; i < 100 && profile.length() == 0; i++ )  Thread.sleep(100);
		JSONObject json = new JSONObject(Files.readString(profile.toPath()));
		assertEquals("Alexey", json.getString("username"));
		assertEquals("Modern", json.getString("lastClient"));

		// Its update server is unreachable, so loading fails: the window stays and Play can be pressed again.
		for( int i = 0; i < 100 && !play.isEnabled(); i++ )  Thread.sleep(100);
		assertTrue(play.isEnabled());
		assertTrue(MinecraftLauncher.gui().isVisible());
	}
}
