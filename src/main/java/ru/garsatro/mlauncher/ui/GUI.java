/*
 * Builds the launcher window as one vertical column, in insertion order: username field, client
 * selector, Play button and progress bar. The Play listener receives the field, the selector, the
 * button and a ProgressBarWorker wrapping the bar, so all launching is handled there. The selector
 * starts empty and callers fill it through clients().
 */
package ru.garsatro.mlauncher.ui;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import ru.garsatro.mlauncher.LClientInfo;

public class GUI extends JFrame {

	private static final long serialVersionUID = -4437557239292429317L;

	
	private JPanel contentPane;
	private JTextField usernameField;
	private JComboBox<LClientInfo> clients;
	private JProgressBar progressBar;
	private JButton btnPlay;

	public GUI() {
		this.setTitle("SC Minecraft v0.3");
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setBounds(100, 100, 300, 150);
		// Called after setBounds, this centers the 300x150 window on screen and replaces the
		// 100,100 position.
		this.setLocationRelativeTo(null);
		
		this.contentPane = new JPanel();
		this.contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		this.setContentPane(this.contentPane);
		this.contentPane.setLayout(new BoxLayout(this.contentPane, BoxLayout.Y_AXIS));

		this.usernameField = new JTextField();
		this.contentPane.add(this.usernameField);
		this.usernameField.setColumns(10);
		
		btnPlay = new JButton("Играть");
		
		this.clients = new JComboBox<LClientInfo>();
		
		this.contentPane.add(this.clients);
		this.contentPane.add(btnPlay);
		
		this.progressBar = new JProgressBar();
		this.progressBar.setStringPainted(true);
		
		btnPlay.addActionListener(new StartButtonActionListener(usernameField, clients, new ProgressBarWorker(progressBar), btnPlay));
		this.contentPane.add(progressBar);
	}
	
	public JComboBox<LClientInfo> clients() {
		return this.clients;
	}
	
	public void setUserName(String username) {
		this.usernameField.setText(username);
	}
	


}
