/*
 * Handles the Play click. It checks the nickname and the selection, then disables the button. On a
 * new thread it saves the profile, loads the game with progress reporting, hides the main window
 * and starts the game. The button is enabled again on both the success path and the failure path.
 */
package ru.garsatro.mlauncher.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.json.JSONObject;

import ru.garsatro.mlauncher.LClientInfo;
import ru.garsatro.mlauncher.MinecraftLauncher;
import ru.garsatro.mlauncher.game.GameLoader;
import ru.garsatro.mlauncher.utils.AsyncTasksUtils;
import ru.garsatro.mlauncher.utils.TasksProgressInterface;

public class StartButtonActionListener implements ActionListener {

	JTextField nickNameField;
	JComboBox<LClientInfo> clients;
	TasksProgressInterface progressBar;
	JButton btnPlay;
	
	public StartButtonActionListener(JTextField nickNameField, JComboBox<LClientInfo> clients, TasksProgressInterface progressBar, JButton btnPlay) {
		this.nickNameField = nickNameField;
		this.clients = clients;
		this.progressBar = progressBar;
		this.btnPlay = btnPlay;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Nicknames of three characters or fewer are ignored silently, and so is a click with no
		// selected client.
		if(this.nickNameField.getText().length() > 3) {
			Object client = this.clients.getSelectedItem();
			if(client instanceof LClientInfo) {
				this.btnPlay.setEnabled(false);
				LClientInfo clientInfo = (LClientInfo) client;
				(new Thread(()-> {
					try {
						JSONObject json = new JSONObject();
						json.put("username", nickNameField.getText());
						json.put("lastClient", clientInfo.getName());
						// The profile is overwritten with the username and the client name; a save
						// failure is only logged and the launch still goes on.
						try(FileWriter fw = new FileWriter(MinecraftLauncher.profileFile())) {
							fw.write(json.toString());
						}
					} catch (IOException e1) {
						MinecraftLauncher.logger().log(Level.WARNING, "Не удалось сохранить настройки", e1);
					}
					try {
						GameLoader game = new GameLoader(nickNameField.getText(), clientInfo);
						// The same progress sink is registered with AsyncTasksUtils before loading
						// begins.
						AsyncTasksUtils.setProgressBar(progressBar);
						game.load(progressBar);
						MinecraftLauncher.gui().setVisible(false);
						btnPlay.setEnabled(true);
						game.start();
					}catch(Exception e) {
						MinecraftLauncher.logger().log(Level.WARNING, "Не удалось запустить minecraft", e);
						// A failed load leaves the window shown, so Play is enabled again for a retry.
						btnPlay.setEnabled(true);
					}
				})).start();

			}
		}
	}

}
