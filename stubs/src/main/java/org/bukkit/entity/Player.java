// Stand-in for the Bukkit API, which no registry here serves: only what the plug-in and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

	String getName();

	boolean hasPermission(String permission);

	Location getLocation();

	void playSound(Location location, Sound sound, float volume, float pitch);
}
