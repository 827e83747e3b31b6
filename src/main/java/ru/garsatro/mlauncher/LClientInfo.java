/*
 * Tracks one game client's folder under the launcher work directory and keeps its update_info.json
 * current. readUpdateInfo parses that file, or builds a stub holding only the configured
 * versionurl when the file is absent. loadClientVerIndex fetches versionurl for the expected sha1
 * and index url. needUpdate compares the local file's checksum with that sha1, and
 * downloadUpdateInfo hands a downloader for the index url to AsyncTasksUtils when they differ.
 * Parsed JSON, sha1, index url and version config are cached in fields and loaded lazily.
 */
package ru.garsatro.mlauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;

import org.json.JSONObject;

import ru.garsatro.mlauncher.game.VersionConfig;
import ru.garsatro.mlauncher.utils.AsyncTasksUtils;
import ru.garsatro.mlauncher.utils.FileDownloader;

public class LClientInfo {
	protected String name;
	protected String gameDir;
	protected String clientsha1;
	protected String indexurl;
	protected VersionConfig vConfig;
	
	protected File updateInfoFile;
	protected String updateInfoURL;
	protected JSONObject updateInfo;
	
	protected File clientIndex;
	
	public LClientInfo(String name, String updateInfoURL, String dirname) {
		this.name = name;
		if( dirname == null )      dirname = name;
		// For name "main" and no dirname, this is the absolute work directory path followed by
		// "main" and a separator. The trailing separator lets file names be appended directly.
		this.gameDir = MinecraftLauncher.workDir().getAbsolutePath()+File.separator+dirname+File.separator;
		this.updateInfoFile = new File(gameDir+"update_info.json");
		this.updateInfoURL = updateInfoURL;
		this.updateInfo = null;
		this.clientsha1 = null;
		this.indexurl = null;
		this.vConfig = null;
	}
	
	public LClientInfo(String name, String updateInfoURL){ this(name, updateInfoURL, null); }
	
	public LClientInfo(String name){ this(name, null); }
	
	public String getName(){
		return this.name;
	}
	public String getGameDir() {
		return this.gameDir;
	}
	
	public void loadClientVerIndex(){
		if( this.updateInfo == null )  this.readUpdateInfo();
		JSONObject jobj;
		if( this.updateInfo == null || !this.updateInfo.has("versionurl") )  return;
		try{
			URL clientURL = new URL(this.updateInfo.getString("versionurl"));
			HttpURLConnection conn = (HttpURLConnection) clientURL.openConnection();
			conn.connect();
			// A response without a declared length gives -1 here and is handled like a failure,
			// logged with its status code even when that is 200.
			if( conn.getResponseCode() == 200 && conn.getContentLength() > 0 ){
				InputStream is = conn.getInputStream();
				jobj = new JSONObject(new String(is.readAllBytes()));
				is.close();
				if( jobj.has("sha1") )  this.clientsha1 = jobj.getString("sha1");
				if( jobj.has("url")  )  this.indexurl = jobj.getString("url");
			}else{
				MinecraftLauncher.logger().warning("Не удалось получить информацию об обновлении клиента "+this.name+". Запрос отдал код "+conn.getResponseCode());
			}
		}catch(IOException e1){
			MinecraftLauncher.logger().log(Level.WARNING, "Не удалось загрузить index.version", e1);
		}
	}
	
	public boolean needUpdate(){
		if( !this.updateInfoFile.exists() )  return true;
		if( this.clientsha1 == null )  this.loadClientVerIndex();
		String chs = FileDownloader.checksum(this.updateInfoFile.getAbsolutePath());
		// If the sha1 could not be fetched, clientsha1 stays null and equalsIgnoreCase returns
		// false, so an update is reported.
		return !chs.equalsIgnoreCase(this.clientsha1);
	}
	
	public void downloadUpdateInfo(){
		if( !needUpdate() )  return;
		// When the file is missing, needUpdate returns before any fetch, so the index url is
		// obtained here through the stub built from updateInfoURL.
		if( indexurl == null )  this.loadClientVerIndex();
		// Dropping the cached JSON makes the next getUpdateInfo re-read the file instead of
		// returning the old contents.
		this.updateInfo = null;
		try {
			AsyncTasksUtils.addTask(new FileDownloader(this.indexurl, this.updateInfoFile));
		} catch (MalformedURLException e) {
			MinecraftLauncher.logger().log(Level.WARNING, "Не удалось скачать индекс клиента "+this.name, e);
		}
	}
	public void readUpdateInfo(){
		if( this.updateInfoFile == null || !this.updateInfoFile.exists() || !this.updateInfoFile.canRead() ){
			// Without a configured URL, updateInfo keeps its previous value, which may be null.
			if( this.updateInfoURL == null )  return;
			this.updateInfo = new JSONObject();
			this.updateInfo.put("versionurl", this.updateInfoURL);
			return;
		}
		try{
			FileInputStream is = new FileInputStream(this.updateInfoFile);
			byte[] out = is.readAllBytes();
			is.close();
			this.updateInfo = new JSONObject(new String(out));
		}catch(IOException e1){
			MinecraftLauncher.logger().log(Level.WARNING, "Не удалось прочитать индексный файл информации обновлений у клиента "+this.name, e1);
		}
	}
	
	public JSONObject getUpdateInfo(){
		if( this.updateInfo == null )  this.readUpdateInfo();
		return this.updateInfo;
	}
	
	public VersionConfig getVersionConfig(){
		if( this.vConfig == null ){
			File versionFile = new File(this.gameDir+"version.json");
			// When version.json is absent, null is returned and the check repeats on the next
			// call.
			if( versionFile.exists() && versionFile.canRead() ){
				this.vConfig = new VersionConfig(versionFile);
			}
		}
		return this.vConfig;
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
