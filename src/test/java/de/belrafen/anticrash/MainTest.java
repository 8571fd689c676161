package de.belrafen.anticrash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.StandInServer;
import standin.UpdateService;

/**
 * Runs the plug-in from target/classes in the stand-in server, loaded as the server loads a jar,
 * with the update check pointed at the stand-in update service on this machine.
 */
class MainTest {

	/**
	 * Read by the update service's handler on its own thread on every request, so a put or clear
	 * here changes the next answer without restarting the service.
	 */
	private static final Map<String, String> versions = new HashMap<>();
	private static HttpServer updates;

	@TempDir
	Path dir;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream console;

	@BeforeAll
	static void startUpdates() throws Exception {
		// Port 0 lets the service bind any free port, and the URL below is built from the port it
		// actually got.
		updates = UpdateService.start(0, versions);
		System.setProperty("anticrash.update.url", "http://127.0.0.1:" + updates.getAddress().getPort() + "/legacy/update.php?resource=73866");
	}

	@AfterAll
	static void stopUpdates() {
		updates.stop(0);
	}

	@BeforeEach
	void capture() throws Exception {
		// This is needed because enableTellsWhetherAnUpdateIsOut changes this entry and then
		// clears the map. Without the reset, later tests would get a 404 and a different enable
		// message.
		versions.put("73866", "1.0");
		console = System.out;
		// Autoflush and UTF-8 match the decoding in printed(), so the § colour signs come back
		// intact.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
	}

	@AfterEach
	void restore() {
		System.setOut(console);
	}

	private StandInServer start(String... lines) throws Exception {
		// Every call builds a new server on the same temp folder, so a config.yml written by an
		// earlier start in the same test is what the next start reads.
		StandInServer server = new StandInServer(dir.toFile());
		server.load(new File("target/classes"));
		for (String line : lines) {
			server.console(line);
		}
		return server;
	}

	private String printed() {
		String text = new String(printed.toByteArray(), StandardCharsets.UTF_8);
		// Because the buffer is emptied here, each call returns only what was printed since the
		// previous call.
		printed.reset();
		return text;
	}

	private String config() throws Exception {
		return new String(Files.readAllBytes(dir.resolve("plugins/AntiCrash/config.yml")), StandardCharsets.UTF_8);
	}

	private void editPrefix(String prefix) throws Exception {
		// This only takes effect if the file still holds the default prefix text; otherwise
		// replace leaves the file unchanged.
		Files.write(dir.resolve("plugins/AntiCrash/config.yml"), config().replace("&8[&4AntiCrash&8]", prefix).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void enableTellsWhetherAnUpdateIsOut() throws Exception {
		start();
		String up = printed();
		assertTrue(up.startsWith("AntiCrash wurde aktiviert!"), up);
		assertTrue(up.contains("§2AntiCrash §ais up to date!"), up);

		versions.put("73866", "1.1");
		start();
		String outdated = printed();
		assertTrue(outdated.contains("§2AntiCrash §4is outdated!\n§4Newest Version§8: §c1.1\n§4Your Version§8: §c1.0"), outdated);

		// The expected output is exactly the enable line, with neither the up-to-date nor the
		// outdated text.
		versions.put("73866", "too long for a version");
		start();
		assertEquals("AntiCrash wurde aktiviert!\n", printed());

		// With the map empty, the service answers 404 "Unknown resource", and the test expects the
		// failure notice and no "AntiCrash §" status line.
		versions.clear();
		start();
		String none = printed();
		assertTrue(none.contains("§aEs konnte nicht nach einem Update gesucht werden."), none);
		assertFalse(none.contains("AntiCrash §"), none);
	}

	@Test
	void configGetsDefaultsAndKeepsEditedValues() throws Exception {
		start();
		String written = config();
		for (String key : new String[] { "Prefix:", "Noperm:", "SpyOff:", "SpyOn:", "SpyAdmin:" }) {
			assertTrue(written.contains(key), written);
		}
		editPrefix("&1[Edited]");

		// Admin types "/anticrash spy" without on or off, so he gets the usage line. It shows the
		// edited prefix "&1[Edited]" with "&1" turned into "§1", which proves the edited value
		// survived the restart.
		start("op Admin", "Admin: /anticrash spy");
		assertTrue(config().contains("&1[Edited]"));
		assertTrue(printed().contains("[Admin] §1[Edited]§7Benutze: §6/anticrash spy [on/off]"));
	}

	@Test
	void disableIsAnnounced() throws Exception {
		// "stop" ends run(), which calls onDisable, so the disable line is the last thing printed.
		start().run(new BufferedReader(new StringReader("stop\n")));
		assertTrue(printed().endsWith("AntiCrash wurde deaktiviert!\n"));
	}

	@Test
	void crashCommandsAreBlockedAndReportedToSpies() throws Exception {
		// The list covers the short and long forms, the "worldedit:" prefixed forms, a "$"
		// argument, a trailing backslash and upper case; every one of them must be blocked and
		// reported.
		String[] commands = { "//calc 1", "//calculate 1", "/worldedit:/calc 1", "/worldedit:/calculate 1", "//eval 1", "//evaluate 1",
				"/worldedit:/eval 1", "/worldedit:/evaluate 1", "//solve 1", "/worldedit:/solve 1", "//calc $1", "//eval 2\\", "//CALC 1" };
		// Watcher is an op but never turned spy on, so the expected output holds Admin's report
		// only.
		StandInServer server = start("op Admin", "op Watcher", "Admin: /anticrash spy on");
		printed();
		for (String command : commands) {
			server.console("Steve: " + command);
			assertEquals("[Steve] §8[§4AntiCrash§8] §7Du kannst denn Befehl §2[§a" + command + "§2] §7nicht ausführen!\n"
					+ "[Admin] §8[§4AntiCrash§8] §eDer Spieler §cSteve §ehat mit dem Befehl §c[§4" + command
					+ "§c] §eversucht denn Server zu Crashen!\n", printed());
		}
		server.console("Steve: /help");
		assertEquals("[Steve] Unknown command. Type \"/help\" for help.\n", printed());
	}

	@Test
	void anticrashGivesHelpAndUsageOnlyToHoldersOfSpy() throws Exception {
		StandInServer server = start("op Admin");
		printed();
		// Steve is not an op, and the expected text has no "[Steve]" line at all, so a sender
		// without the permission gets no reply from /anticrash.
		for (String line : new String[] { "Admin: /anticrash", "Admin: /anticrash spy", "Steve: /anticrash", "Steve: /anticrash spy on" }) {
			server.console(line);
		}
		assertEquals("[Admin] §8[§4AntiCrash§8]§f§lBefehle §evon §4AntiCrash:\n"
				+ "[Admin] \n"
				+ "[Admin] §8[§4AntiCrash§8]§c/anticrash spy §7- §eAktiviere und deaktiviere Nachrichten\n"
				+ "[Admin] §8[§4AntiCrash§8]§c/anticrash reload §7- §eLade die Config neu\n"
				+ "[Admin] §8[§4AntiCrash§8]§7Benutze: §6/anticrash spy [on/off]\n", printed());
	}

	@Test
	void spyOnAndOffSwitchReports() throws Exception {
		StandInServer server = start("op Admin", "Admin: /anticrash spy on");
		// endsWith is used because the enable and update lines from start() are still in the
		// buffer.
		assertTrue(printed().endsWith("[Admin] §8[§4AntiCrash§8] §7Du kannst nun §bMeldungen §aerhalten!\n"
				+ "[Admin] (sound NOTE_PLING, volume 5.0, pitch 5.0)\n"));
		server.console("Admin: /anticrash spy off");
		assertEquals("[Admin] §8[§4AntiCrash§8] §7Du kannst nun §ckeine §bMeldungen §7mehr erhalten!\n"
				+ "[Admin] (sound NOTE_PLING, volume 5.0, pitch 5.0)\n", printed());
		// After spy off, Steve's blocked command must produce no report addressed to Admin.
		server.console("Steve: //solve 1");
		assertFalse(printed().contains("[Admin]"));
	}

	@Test
	void reloadShowsAnEditedPrefixAtOnce() throws Exception {
		StandInServer server = start("op Admin");
		// The edit lands after onEnable, so the new prefix can only appear through the reload.
		// Steve's block message then shows it at once.
		editPrefix("&1[Neu]");
		printed();
		server.console("Admin: /anticrash reload");
		server.console("Steve: //eval 1");
		assertEquals("[Admin] §1[Neu]§7Die §fConfig §7wurde §aneu §cgeladen!\n"
				+ "[Steve] §1[Neu] §7Du kannst denn Befehl §2[§a//eval 1§2] §7nicht ausführen!\n", printed());
	}
}
