// Stand-in for a Bukkit server, which can't be had here: it loads one plug-in jar as a server does
// and reads console lines from standard input. What a player is sent is printed behind the name.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server, PluginManager, ConsoleCommandSender {

	private final File folder;
	private final Map<String, OnlinePlayer> players = new LinkedHashMap<>();
	private final Map<Method, Listener> handlers = new LinkedHashMap<>();
	private JavaPlugin plugin;

	/** Usage: StandInServer PLUGIN_JAR, in the folder that gets plugins/. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File("."));
		server.load(new File(args[0]));
		server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
	}

	public StandInServer(File folder) {
		this.folder = folder;
		Bukkit.setServer(this);
	}

	/** Loads a plug-in jar (or classes folder) by its plugin.yml and enables it. */
	public void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		PluginDescriptionFile description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).newInstance();
		plugin.init(description, new File(folder, "plugins/" + description.getName()));
		plugin.onEnable();
	}

	/** Takes console lines until "stop" or the end of input, then disables the plug-in. */
	public void run(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			console(line.trim());
		}
		plugin.onDisable();
	}

	/** "op NAME" makes NAME an online op; "NAME: /command args" has NAME type the command. */
	public void console(String line) {
		int colon = line.indexOf(": /");
		if (line.startsWith("op ")) {
			player(line.substring(3).trim()).op = true;
		} else if (colon > 0) {
			command(player(line.substring(0, colon)), line.substring(colon + 2));
		} else {
			System.out.println("Unknown console line: " + line);
		}
	}

	private OnlinePlayer player(String name) {
		OnlinePlayer player = players.get(name);
		if (player == null) {
			player = new OnlinePlayer(name);
			players.put(name, player);
		}
		return player;
	}

	private void command(Player player, String message) {
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
		for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
			try {
				handler.getKey().invoke(handler.getValue(), event);
			} catch (InvocationTargetException e) {
				System.out.println("Could not pass event PlayerCommandPreprocessEvent to " + plugin.getDescription().getName() + ": " + e.getCause());
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		if (event.isCancelled()) {
			return;
		}
		String[] words = message.substring(1).split(" ");
		if (plugin.getDescription().getCommands().containsKey(words[0].toLowerCase())) {
			plugin.onCommand(player, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
		} else {
			player.sendMessage("Unknown command. Type \"/help\" for help.");
		}
	}

	@Override
	public void registerEvents(Listener listener, Plugin plugin) {
		// Only methods taking a PlayerCommandPreprocessEvent are kept; Bukkit registers handlers
		// for every event type.
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes().length == 1
					&& method.getParameterTypes()[0].isAssignableFrom(PlayerCommandPreprocessEvent.class)) {
				handlers.put(method, listener);
			}
		}
	}

	@Override
	public PluginManager getPluginManager() {
		return this;
	}

	@Override
	public ConsoleCommandSender getConsoleSender() {
		return this;
	}

	@Override
	public Collection<? extends Player> getOnlinePlayers() {
		return players.values();
	}

	@Override
	public void sendMessage(String message) {
		System.out.println(message);
	}

	private static class OnlinePlayer implements Player {

		private final String name;
		private boolean op;

		OnlinePlayer(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean hasPermission(String permission) {
			// Ops hold every permission and other players none, whatever default plugin.yml gives
			// a permission, which differs from Bukkit.
			return op;
		}

		@Override
		public void sendMessage(String message) {
			System.out.println("[" + name + "] " + message);
		}

		@Override
		public Location getLocation() {
			// This returns an empty Location rather than the player's position as Bukkit does.
			return new Location();
		}

		@Override
		public void playSound(Location location, Sound sound, float volume, float pitch) {
			// Nothing is played; the sound is only printed, so tests can check its name, volume
			// and pitch.
			System.out.println("[" + name + "] (sound " + sound + ", volume " + volume + ", pitch " + pitch + ")");
		}
	}
}
