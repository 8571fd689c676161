/*
 * Looks up the newest published version once, at construction, and keeps it so the main plugin can
 * compare it with the running version. isVConnected has to be true before hatUpdate is called,
 * because hatUpdate calls a method on the stored value.
 */
package de.belrafen.anticrash;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bukkit.Bukkit;

public class Updater  {
	
	public Main main;
	public String version;

	
	public Updater(Main main) {
		this.main = main;
		this.version = LatestVersion();

	}

	// Asks the Spigot update API for the latest version; null if unavailable or the answer is too long
	// The system property anticrash.update.url sets another address.
	public static String LatestVersion() {
		HttpURLConnection con = null;
		try {
			// The anticrash.update.url system property, if set, replaces the default address.
			con = (HttpURLConnection) new URL(System.getProperty("anticrash.update.url", "https://api.spigotmc.org/legacy/update.php?resource=73866")).openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.getOutputStream()
					.write(("key=YOUR_API_KEY" + "&resource=").getBytes("UTF-8"));
			// Only the first line of the reply is used; on an empty reply readLine gives null, the
			// length call throws, and the catch below reports it like a network failure and
			// returns null.
			String version = new BufferedReader(new InputStreamReader(con.getInputStream())).readLine();
			// Seven characters is the limit: "1.2.3" (5) is returned, while a 12-character reply
			// yields null.
			if (version.length() > 7) {
				return null;
			}
			return version;

		} catch (Exception e1) {
			Bukkit.getConsoleSender().sendMessage("§c§l==========[§cAntiCrash§c§l]==========");
			Bukkit.getConsoleSender().sendMessage("§aEs konnte nicht nach einem Update gesucht werden.");
			Bukkit.getConsoleSender().sendMessage("§c§l==========[§cAntiCrash§c§l]==========");
		} finally {
			// Runs on success, on the early null return and after an exception alike.
			if (con != null) con.disconnect();
		}
		return null;
	}

	public boolean isVConnected() {
		if (version != null) {
			return true;
		}
		return false;
	}
	
	
	public boolean hatUpdate() {
		// Plain string equality: any difference from the local version, including a lower remote
		// one, counts as an update.
		if (version.equals(main.getDescription().getVersion())) {
			return false;
		}
		return true;
	}

}
