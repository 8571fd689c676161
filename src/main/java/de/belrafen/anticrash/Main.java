/*
 * Guards the server against WorldEdit expression commands: a command listener rejects any command
 * starting with one of the listed calc, eval or solve forms, tells the sender with a configurable
 * message and relays the attempt to opted-in staff. The static plugin field, set in onEnable, lets
 * the static prefix() and the listener reach the shared config, whose message templates get their
 * defaults in loadConfig. The static spy list is filled and emptied by /anticrash spy and read by
 * the listener. On enable an Updater fetches the latest published version once and the outcome is
 * printed to the console before the config defaults are written.
 */
package de.belrafen.anticrash;

import java.util.ArrayList;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener{
	
	
	/**
	 * Players who turned alerts on with /anticrash spy on. add does not check for an existing
	 * entry, so turning it on twice stores the player twice, and a single off then leaves one
	 * entry, which keeps alerts coming.
	 */
	public static ArrayList<Player> spy = new ArrayList<>();
	private Updater checker;
	/**
	 * Assigned in onEnable; getPlugin returns null before then, so prefix() and the listener
	 * depend on the plugin having been enabled.
	 */
	public static Main plugin;
	
	public static Main getPlugin() {
		return plugin;
	}
	
	public static String prefix() {
		// Turns & colour codes into section signs; & is not special in a regex, so the default
		// "&8[&4AntiCrash&8]" becomes "§8[§4AntiCrash§8]".
		String pr = getPlugin().getConfig().getString("Prefix");
		pr = pr.replaceAll("&", "§");
		return pr;
	}
	
	@Override
	public void onEnable() {
		System.out.println("AntiCrash wurde aktiviert!");
		// Registers this instance so that onChat receives command events.
		Bukkit.getServer().getPluginManager().registerEvents(this, this);
		plugin = this;
		
		// The Updater constructor performs the HTTP request right here, so enabling waits for the
		// answer or for the failure.
		checker = new Updater(this);
		// isVConnected is checked first because hatUpdate calls equals on the fetched version,
		// which is null when the lookup failed or the reply was too long; in that case nothing is
		// printed here.
		if(checker.isVConnected())
			if(checker.hatUpdate()) {
				Bukkit.getConsoleSender().sendMessage("§c§l==========[§cAntiCrash§c§l]==========");
				Bukkit.getConsoleSender().sendMessage("§2AntiCrash §4is outdated!");
				Bukkit.getConsoleSender().sendMessage("§4Newest Version§8: §c" + Updater.LatestVersion());
				Bukkit.getConsoleSender().sendMessage("§4Your Version§8: §c" + plugin.getDescription().getVersion());
				Bukkit.getConsoleSender().sendMessage("§c§l==========[§cAntiCrash§c§l]==========");
			} else {
				Bukkit.getConsoleSender().sendMessage("§c§l==========[§cAntiCrash§c§l]==========");
				Bukkit.getConsoleSender().sendMessage("§2AntiCrash §ais up to date!");
				Bukkit.getConsoleSender().sendMessage("§c§l==========[§cAntiCrash§c§l]==========");
			}

		// Runs after the update check and writes any missing default keys before a player can
		// trigger a message.
		loadConfig();
	}
	
	@Override
	public void onDisable() {
		System.out.println("AntiCrash wurde deaktiviert!");
	 
	}
	
	private void loadConfig() {
		// copyDefaults(true) lets saveConfig write every key missing from config.yml while leaving
		// values already set in the file, and reloadConfig then rereads the saved file.
		getConfig().addDefault("Prefix", "&8[&4AntiCrash&8]");
		getConfig().addDefault("AntiCrash.Message.Noperm", "%prefix% &7Du kannst denn Befehl &2[&a%crashmessage%&2] &7nicht ausführen!");
		getConfig().addDefault("AntiCrash.Message.SpyOff", "%prefix% &7Du kannst nun &ckeine &bMeldungen &7mehr erhalten!");
		getConfig().addDefault("AntiCrash.Message.SpyOn", "%prefix% &7Du kannst nun &bMeldungen &aerhalten!");
		getConfig().addDefault("AntiCrash.Message.SpyAdmin", "%prefix% &eDer Spieler &c%player% &ehat mit dem Befehl &c[&4%crashmessage%&c] &eversucht denn Server zu Crashen!");
		
		getConfig().options().copyDefaults(true);
		saveConfig();
		reloadConfig();
	 }
	
	// Blocks WorldEdit expression commands and notifies players who have spy enabled
	@EventHandler
	public void onChat(PlayerCommandPreprocessEvent e) {
		Player p = e.getPlayer();
		// Matching is a prefix test on the lower-cased message, so the first matching
		// branch wins and returns.
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("//calc")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			// %prefix% is filled with replaceAll, so the prefix text acts as a regex replacement
			// in which $ and backslash have special meaning; %crashmessage% below uses replace, so
			// the player's raw command is inserted literally.
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			// Alerts reach only online players who both hold AntiCrash.See and are in the spy
			// list; permission holders not in the list get no text.
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			// Cancelling keeps the server from dispatching the command, so WorldEdit never
			// evaluates the expression.
			e.setCancelled(true);
			return;
		}
		// This and each later branch repeat the same message, alert and cancel steps; only the
		// tested prefix differs.
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("//calculate")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			e.setCancelled(true);
			return;
		}
		// Covers the namespaced form, where the plugin name precedes the command after a single
		// slash.
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("/worldedit:/calc")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			e.setCancelled(true);
			return;
		}
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("//eval")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			e.setCancelled(true);
			return;
		}
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("//evaluate")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			e.setCancelled(true);
			return;
		}
		// This and the following worldedit: forms start with a single slash, like the
		// "/worldedit:/calc" form above.
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("/worldedit:/eval")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			e.setCancelled(true);
			return;
		}
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("/worldedit:/evaluate")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			e.setCancelled(true);
			return;
		}
		// The solve forms are handled the same way as calc and eval.
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("//solve")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			e.setCancelled(true);
			return;
		}
		// Last check; a command matching none of the prefixes passes through unchanged.
		if (e.getMessage().toLowerCase(Locale.ROOT).startsWith("/worldedit:/solve")) {
			String nooo = getPlugin().getConfig().getString("AntiCrash.Message.Noperm");
			nooo = nooo.replaceAll("&", "§");
			nooo = nooo.replaceAll("%prefix%", prefix());
			nooo = nooo.replace("%crashmessage%", e.getMessage());
			p.sendMessage(nooo);
			for(Player online : Bukkit.getOnlinePlayers()) {
				if(online.hasPermission("AntiCrash.See")) {
					if(spy.contains(online)) {
						String spymessage = getPlugin().getConfig().getString("AntiCrash.Message.SpyAdmin");
						spymessage = spymessage.replaceAll("&", "§");
						spymessage = spymessage.replaceAll("%prefix%", prefix());
						spymessage = spymessage.replaceAll("%player%", p.getName());
						spymessage = spymessage.replace("%crashmessage%", e.getMessage());
						online.sendMessage(spymessage);
					}else e.setCancelled(true);
				}
			}
			e.setCancelled(true);
			return;
		}
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// Console senders skip this block and go to the JavaPlugin default at the end.
		if (sender instanceof Player) {
		Player p = (Player) sender;
		// The label is compared, not the command name, so invoking the command under another alias
		// label also falls through to the default.
		if(label.equalsIgnoreCase("anticrash")) {
			// Without AntiCrash.Spy nothing is sent and true is still returned, so the server
			// shows no usage text either.
			if(p.hasPermission("AntiCrash.Spy")) {
				if(args.length == 0) {
					p.sendMessage(prefix() + "§f§lBefehle §evon §4AntiCrash:");
					p.sendMessage("");
					p.sendMessage(prefix() + "§c/anticrash spy §7- §eAktiviere und deaktiviere Nachrichten");
					p.sendMessage(prefix() + "§c/anticrash reload §7- §eLade die Config neu");
				}else {
					if(args[0].equalsIgnoreCase("spy")) {
						if(args.length == 1) {
							p.sendMessage(prefix() + "§7Benutze: §6/anticrash spy [on/off]");
						}else {
							// A second argument other than on or off, such as "toggle", produces
							// no reply.
							if(args[1].equalsIgnoreCase("on")) {
								String spyon = getPlugin().getConfig().getString("AntiCrash.Message.SpyOn");
								spyon = spyon.replaceAll("&", "§");
								spyon = spyon.replaceAll("%prefix%", prefix());
								p.sendMessage(spyon);
								spy.add(p);
								p.playSound(p.getLocation(), Sound.NOTE_PLING, 5, 5);
							}else if(args[1].equalsIgnoreCase("off")) {
								String spyoff = getPlugin().getConfig().getString("AntiCrash.Message.SpyOff");
								spyoff = spyoff.replaceAll("&", "§");
								spyoff = spyoff.replaceAll("%prefix%", prefix());
								p.sendMessage(spyoff);
								// remove drops one matching entry; if the player was not in the
								// list it changes nothing, but the message and sound still go out.
								spy.remove(p);
								p.playSound(p.getLocation(), Sound.NOTE_PLING, 5, 5);
							}
						}
					}else if(args[0].equalsIgnoreCase("reload")) {
						// Rereads config.yml from disk, so edited templates apply to the next
						// blocked command; the spy list is not touched.
						reloadConfig();
						p.sendMessage(prefix() + "§7Die §fConfig §7wurde §aneu §cgeladen!");
					}
				}
			}
			return true;
		}
		}
		// Reached for console senders and for labels other than anticrash.
		return super.onCommand(sender, command, label, args);
	}

}
