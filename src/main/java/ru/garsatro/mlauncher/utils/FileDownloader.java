package ru.garsatro.mlauncher.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.logging.Level;

import ru.garsatro.mlauncher.MinecraftLauncher;

/**
 * A download task: running it saves the address into the target file. Failures are logged,
 * never thrown, and leave the target as it was.
 */
public class FileDownloader implements Runnable {

	URL url;
	File target;

	public FileDownloader(String url, File target) throws MalformedURLException {
		this.url = new URL(url);
		this.target = target;
	}

	@Override
	public void run() {
		Path part = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) this.url.openConnection();
			if( conn.getResponseCode() != 200 ) {
				MinecraftLauncher.logger().warning("Не удалось скачать " + this.url + ". Запрос отдал код " + conn.getResponseCode());
				return;
			}
			File dir = this.target.getAbsoluteFile().getParentFile();
			dir.mkdirs();
			// The file is written beside the target first, so a broken download leaves no trace.
			part = Files.createTempFile(dir.toPath(), this.target.getName(), ".part");
			try( InputStream is = conn.getInputStream() ) {
				Files.copy(is, part, StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(part, this.target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			MinecraftLauncher.logger().log(Level.WARNING, "Не удалось скачать " + this.url, e);
			try {
				if( part != null )  Files.deleteIfExists(part);
			} catch (IOException e1) {
			}
		}
	}

	/**
	 * The file's SHA-1 as lower-case hex, or an empty string when the file can't be read.
	 */
	public static String checksum(String path) {
		try( InputStream is = Files.newInputStream(Path.of(path)) ) {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] buffer = new byte[8192];
			int read;
			while( (read = is.read(buffer)) > 0 ) {
				digest.update(buffer, 0, read);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			MinecraftLauncher.logger().log(Level.WARNING, "Не удалось посчитать SHA-1 файла " + path, e);
			return "";
		}
	}
}
