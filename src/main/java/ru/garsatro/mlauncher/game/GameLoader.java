/*
 * Prepares and launches a game client as a separate Java process. load() refreshes the client's
 * update index and queues downloads on the shared AsyncTasksUtils queue for every client file,
 * library, the game jar and asset object that is missing or has the wrong size. It also deletes
 * unlisted files from the mods folder, then builds the command line with its placeholders filled
 * in. start() runs that command, forwards the child's output to the logger on two threads, waits
 * for it to end and then exits the launcher. load() must run first, because start() only uses the
 * loadParameters that load() built.
 */
package ru.garsatro.mlauncher.game;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.garsatro.mlauncher.LClientInfo;
import ru.garsatro.mlauncher.MinecraftLauncher;
import ru.garsatro.mlauncher.utils.AsyncTasksUtils;
import ru.garsatro.mlauncher.utils.FileDownloader;
import ru.garsatro.mlauncher.utils.TasksProgressInterface;

public class GameLoader {

	/**
	 * All paths come from clientInfo.getGameDir() in the constructor; for gameDir "/g" they are
	 * "/g/assets", "/g/libraries" and "/g/game.jar".
	 */
	String gameDir;
	String assetsDir;
	String librariesDir;
	String versionPath;
	LClientInfo clientInfo;
	VersionConfig config;
	String userName;
	Process process;
	
	/**
	 * The full command line for the game, with the executable first; load() rebuilds it on each
	 * call.
	 */
	List<String> loadParameters;
	public GameLoader( String userName, LClientInfo clientInfo ) throws Exception {
		this.userName = userName;
		this.clientInfo = clientInfo;
		loadParameters = new ArrayList<>();
		// config stays null until load() fetches it, so the placeholder loop and start() rely on
		// load() having run.
		config = null;
		
		gameDir = clientInfo.getGameDir();
		assetsDir = gameDir + File.separator + "assets";
		librariesDir = gameDir + File.separator + "libraries";
		versionPath = gameDir + File.separator + "game.jar";
	}
	
	public void load(TasksProgressInterface progressBar) throws Exception {
		MinecraftLauncher.logger().info("Подготовка к запуску minecraft");
		if(progressBar != null)
			progressBar.setProgressText("Загрузка конфигов клиента (1/3)");
		//Load client info update
		MinecraftLauncher.logger().info("Загружаю индекс клиента с сервера");
		clientInfo.downloadUpdateInfo();

		// Waits on the shared task queue before the update info is read, so anything already
		// queued finishes first.
		AsyncTasksUtils.waitTasks();
		
		MinecraftLauncher.logger().info("Проверяю обновление файлов клиента");
		JSONObject updateInfo = clientInfo.getUpdateInfo();
		// Entries that are not JSON objects or lack any of path, sha1, size or url are skipped
		// silently.
		if( updateInfo != null && updateInfo.has("files") ) {
			JSONArray arr = updateInfo.getJSONArray("files");
			Iterator<Object> iter = arr.iterator();
			List<File> mods = new ArrayList<>();
			while( iter.hasNext() ) {
				Object iterObj = iter.next();
				if(!(iterObj instanceof JSONObject)) 
					continue;
				JSONObject jobj = (JSONObject)iterObj;
				if( !( jobj.has("path") && jobj.has("sha1") && jobj.has("size") && jobj.has("url") ) )
					continue;
				VersionConfigFile fileInfo = new VersionConfigFile( jobj.getString("url"), jobj.getString("sha1"), jobj.getInt("size"), jobj.getString("path") );
				File file = new File(clientInfo.getGameDir() + File.separator + fileInfo.path());
				// A path such as "../x" resolves outside the game directory and is rejected rather
				// than written there.
				if( !isInsideDir(new File(clientInfo.getGameDir()), file) ) {
					MinecraftLauncher.logger().warning( "Файл "+ fileInfo.path() + " находится вне директории игры и пропущен");
					continue;
				}
				// Mods are recorded before the size check, so an up-to-date mod that needs no
				// download still counts as listed and survives the cleanup below.
				if( fileInfo.inModDir() )
					mods.add(file);
				// Only the byte length is compared, so a file of the right size but different
				// content is not downloaded again.
				if( file.exists() && file.length() == fileInfo.size() ) 
					continue;
				MinecraftLauncher.logger().info( "Файл "+ fileInfo.path() + " помечен на загрузку");
				AsyncTasksUtils.addTask( new FileDownloader(fileInfo.downloadURL(), file) );
			}
			File modDir = new File(clientInfo.getGameDir() + File.separator + "mods");
			if( modDir.exists() ) {
				// Any file in the mods folder not in the list is deleted. File.equals compares
				// path strings, so a listed mod is kept only when its built path matches the form
				// that listFiles returns.
				for( File file : modDir.listFiles() ) {
					if( !mods.contains(file) ) {
						file.delete();
						MinecraftLauncher.logger().info( "Мод "+ file.getName() + " удален." );
					}
				}
			}
		}

		AsyncTasksUtils.waitTasks(600);
		
		config = clientInfo.getVersionConfig();
		if(config == null) {
			throw new Exception("Не удалось запустить игру, так как не найден конфиг файлов игры.");
		}
		MinecraftLauncher.logger().info("Читаю конфиги клиента игры.");
		config.read();
		
		MinecraftLauncher.logger().info("Конфиги прочитаны. Подгружаю клиент игры и библиотеки к нему");
		//Get assets config and load it
		boolean needAssetsCheck = false;
		// For assets "1.20" the index is assets/indexes/1.20.json; an assets name that escapes the
		// assets folder aborts the load.
		File assetsIndexFile = new File(assetsDir + File.separator + "indexes" + File.separator + config.assets() + ".json");
		if( !isInsideDir(new File(assetsDir), assetsIndexFile) ) {
			throw new Exception("Индекс assets находится вне директории assets: " + config.assets());
		}
		// A missing or size-mismatched index is downloaded again, and needAssetsCheck makes the
		// object files get checked once it arrives.
		if( !assetsIndexFile.exists() || assetsIndexFile.length() != config.assetsSize() ) {
			needAssetsCheck = true;
			if(progressBar != null)
				progressBar.setProgressText("Загрузка игры (2/3)");
			// The indexes folder is created before the download is queued so the downloader has a
			// directory to write into.
			if(!assetsIndexFile.getParentFile().exists())
				assetsIndexFile.getParentFile().mkdirs();
			AsyncTasksUtils.addTask( new FileDownloader( config.assetsURL(), assetsIndexFile ) );
			MinecraftLauncher.logger().info( "Файл " + assetsIndexFile.getName() + " помечен на загрузку.");
		}
		
		
		// The classpath is game.jar followed by each library, joined with File.pathSeparator (":"
		// on Unix, ";" on Windows).
		String classpath = "";
		File jar = new File(versionPath);
		// The jar's parent is the game directory itself, which must already exist.
		if(!jar.getParentFile().exists()) {
			throw new Exception("Не найдена корневая директория игры: " + jar.getParentFile().getAbsolutePath());
		}
		if( !jar.exists() || jar.length() != config.clientSize() ) {
			AsyncTasksUtils.addTask( new FileDownloader( config.clientDownloadURL(), jar) );
			MinecraftLauncher.logger().info( "Файл " + jar.getName() + " помечен на загрузку.");
		}
		classpath += jar.getAbsolutePath();
		// Libraries outside librariesDir are skipped and left off the classpath, while queued ones
		// are still added by their expected path.
		for ( VersionConfigFile lib : config.libraries() ) {
			jar = new File(librariesDir + File.separator +  lib.path());
			if( !isInsideDir(new File(librariesDir), jar) ) {
				MinecraftLauncher.logger().warning("Библиотека " + lib.path() + " находится вне директории библиотек и пропущена.");
				continue;
			}
			if( !jar.exists() || jar.length() != lib.size() ) {
				AsyncTasksUtils.addTask( new FileDownloader( lib.downloadURL(), jar) );
				MinecraftLauncher.logger().info("Библиотека " + jar.getName() + " помечена на загрузку.");
			}
			if( classpath.length() > 0 )
				classpath += File.pathSeparator;
			classpath += jar.getAbsolutePath();
		}
		
		// The index, jar and library downloads are awaited together, so the asset index is on disk
		// before readAssetsConfig parses it.
		if( AsyncTasksUtils.inWork() ) {
			MinecraftLauncher.logger().info("Ожидание загрузки файлов...");
			AsyncTasksUtils.waitTasks(300);
			MinecraftLauncher.logger().info("Загрузка файлов завершена.");
		}

		// Asset objects are checked only when the index was just fetched; with an unchanged index
		// this per-object pass is skipped.
		if(needAssetsCheck) {
			MinecraftLauncher.logger().info("Проверяю assets.");
			if(progressBar != null)
				progressBar.setProgressText("Загрузка asets (3/3)");
			List<VersionConfigFile> assetsObjs = VersionConfig.readAssetsConfig(assetsIndexFile);
			for( VersionConfigFile assetObj : assetsObjs ) {
				File assetFile = new File( assetsDir + File.separator + "objects" + File.separator + assetObj.path() );
				// Objects are confined to assets/objects, a narrower root than the index check
				// above.
				if( !isInsideDir(new File(assetsDir + File.separator + "objects"), assetFile) ) {
					MinecraftLauncher.logger().warning("Файл " + assetObj.path() + " находится вне директории assets и пропущен.");
					continue;
				}
				if( !assetFile.exists() || assetFile.length() != assetObj.size() ) {
					AsyncTasksUtils.addTask( new FileDownloader( assetObj.downloadURL(), assetFile ) );
					MinecraftLauncher.logger().info("Файл " + assetFile.getName() + " помечен на загрузку.");
				}
			}
			AsyncTasksUtils.waitTasks(300);
			MinecraftLauncher.logger().info("Проверка assets завершена.");
		}
		
		// Clearing stops a second load() from appending a duplicate command.
		loadParameters.clear();
		// Uses the java binary of the JVM running the launcher.
		loadParameters.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java" );
		loadParameters.add( "-Duser.dir=" + clientInfo.getGameDir() );
		MinecraftLauncher.logger().info( "Игра находится: " + clientInfo.getGameDir() );
		
		// The final order is executable, user.dir, JVM arguments, main class, then game arguments.
		loadParameters.addAll(config.argumentsJvm());
		loadParameters.add(config.mainClass());
		loadParameters.addAll(config.arguments());
		
		// Every placeholder is substituted in each argument in place through ListIterator.set; an
		// argument with no placeholders passes through unchanged.
		for (ListIterator<String> i = loadParameters.listIterator(); i.hasNext();) {
            String element = i.next();
            String replaced = element.replace("${user_type}", userName);
            replaced = replaced.replace("${auth_access_token}", userName);
            replaced = replaced.replace("${auth_player_name}", userName);
            replaced = replaced.replace("${version_name}", config.version());
            replaced = replaced.replace("${game_directory}", gameDir);
            replaced = replaced.replace("${assets_root}", assetsDir);
            replaced = replaced.replace("${assets_index_name}", config.assets());
            replaced = replaced.replace("${version_type}", config.assets());
            replaced = replaced.replace("${classpath}", classpath);
            replaced = replaced.replace("${launcher_name}", "ExampleCrew");
            replaced = replaced.replace("${launcher_version}", "0.3");
            replaced = replaced.replace("${library_directory}", librariesDir);
            replaced = replaced.replace("${classpath_separator}", File.pathSeparator);
            replaced = replaced.replace("${natives_directory}", librariesDir);
            i.set(replaced);
		}
		MinecraftLauncher.logger().info(loadParameters.toString());
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole name elements,
	 * so "/g/assets2" is not inside "/g/assets"; an IOException from resolution propagates to
	 * load().
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
	}
	
	public void start() {
		if( loadParameters == null )
			return;
		try {
			MinecraftLauncher.logger().info("Запускаю minecraft.");
			ProcessBuilder pb = new ProcessBuilder(loadParameters);
			process = pb.start();
			if( process == null ) {
				MinecraftLauncher.logger().log(Level.WARNING, "Не удалось запустить minecraft");
			}
			
			// Read the game's output until the stream ends
			new Thread(() -> {
				// The child's error and standard output are drained on separate threads so it
				// cannot stall on a full pipe.
				BufferedReader stream = process.errorReader();
				try {
					String line;
					while((line = stream.readLine()) != null) {
						MinecraftLauncher.logger().info("[MINECRAFT][ERROR] " + line);
					}
				} catch (IOException e1) {
					MinecraftLauncher.logger().log(Level.WARNING, "Не удалось прочитать ошибку с игры minecraft", e1);
				}
			}).start();
			
			new Thread(() -> {
				BufferedReader stream = process.inputReader();
				try {
					String line;
					while((line = stream.readLine()) != null) {
						MinecraftLauncher.logger().info("[MINECRAFT][INFO] " + line);
					}
				} catch (IOException e1) {
					MinecraftLauncher.logger().log(Level.WARNING, "Не удалось вывод с игры minecraft", e1);
				}
			}).start();
			
			// The process state is polled every 600 ms while the two reader threads keep logging.
			while(process.isAlive()) {
				Thread.sleep(600);
			}
			MinecraftLauncher.logger().info("Игра завершена с кодом: " + process.exitValue());
			// The launcher exits with status 0 once the game ends, whatever the game's exit code.
			System.exit(0);
		} catch (Exception e) {
			// A launch failure is only logged, and the launcher keeps running.
			MinecraftLauncher.logger().log(Level.WARNING, "Не удалось запустить minecraft", e);
		}
	}
}
