/*
 * Bukkit plugin entry point that reads the server token and ban settings from config, refuses to
 * run on offline-mode servers, and routes the oban, uban, sactivate and omc commands to the
 * WebsiteCom instance wc. Feedback to players goes through the shared PlayerCom. Configuration is
 * kept in static fields that OMCListener and a repeating task read later. onEnable fills KEY,
 * minrep and fishbans and creates the join and ping listener, so commands and events depend on it
 * having run first. The repeating task polls wc for open cases and disputes about every ten
 * minutes.
 */
package ca.zendarel.omc;

import ca.zendarel.com.PlayerCom;
import ca.zendarel.com.WebsiteCom;
import ca.zendarel.lib.Reference;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class OMC extends JavaPlugin {

    // Logger
    Logger log = Logger.getLogger("Minecraft");

    // Classes
    static public PlayerCom playerCom = new PlayerCom(); // PlayerCommunication
    /**
     * Package-visible and per-instance, so OMCListener reaches it through its plugin reference;
     * every remote action in this class and in the repeating task is a call on this object.
     */
    WebsiteCom wc = new WebsiteCom(); // Interface with the website

    // Values
    public static String KEY; // The server key
    /**
     * Copied from the MaxBans config entry in onEnable.
     */
    public static int minrep; // Value of MaxBans in the config
    /**
     * Set to true in onEnable without reading config, which sends /omc into its master branch.
     */
    public static boolean master = false; // Is the server a master server
    /**
     * Read by OMCListener on every server-list ping to decide whether to replace the MOTD.
     */
    public static boolean flag = false; // Should the server be shown as flagged
    /**
     * Set in onEnable when a plugin named Log is installed.
     */
    static boolean Log = false;
    static boolean forcingCase = false;
    /**
     * Starts true and is overwritten from the FishBans config key; OMCListener checks it before
     * looking up a joining player's bans.
     */
    public static boolean fishbans = true;

    // Config:
    // [ServerToken <key>][MaxBans <max>][FishBans <true/false>]

    @Override
    public void onEnable() {

        // Writes the bundled config.yml only when no file exists yet, so the reads below get the
        // packaged defaults on first start.
        saveDefaultConfig(); // Make dirs

        // The constructor registers the listener itself, so no reference is kept here; it reaches
        // wc through this plugin when events fire.
        new OMCListener(this); // Listener

        // Setup config:
        String key = getConfig().getString("ServerToken");
        // getInt gives 0 when MaxBans is absent or not a number.
        int mr = getConfig().getInt("MaxBans");
        boolean fishb = getConfig().getBoolean("FishBans");

        // Checkings
        if (key.equalsIgnoreCase("DEFAULT")) {
            // Only logged, not fatal: enabling continues with the default token.
            log.severe("ServerToken is the default one! Remember to /sactivate and get your token!");
        }

        // Apply changes
        minrep = mr;
        KEY = key;
        // Forced to true regardless of config.
        master = true;
        fishbans = fishb;

        // Checked after the statics are assigned, so KEY and the other values stay set even on an
        // offline server; the early return keeps the Log probe and the scheduler from running.
        if (!getServer().getOnlineMode()) {
            log.severe("This plugin does not support offline servers.");
            this.getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Presence check only; the result is kept in the static Log flag.
        if (Bukkit.getPluginManager().getPlugin("Log") != null) {
            log.info("Log has been detected!");
            Log = true;
        }

        BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
        // Synchronous, so run() executes on the main server thread; 1200 * 10 is 12000 ticks,
        // which at the standard 20 ticks per second is 600 seconds, used both as the first delay
        // and as the period.
        scheduler.scheduleSyncRepeatingTask(this, new Runnable() {
            @Override
            public void run() {
                // The boolean result is discarded here; OMCListener and /omc case use the same
                // call to decide whether to tell players about a waiting case.
                wc.checkForCase();
                // Same dispute check that a player with omc.report triggers on join, with the same
                // false second argument.
                wc.checkDisputes(KEY, false);
            }
        }, 1200 * 10, 1200 * 10);

    }

    @Override
    public void onDisable() {
        // Replaces the static key when the plugin is disabled, since static fields keep their
        // values for as long as the class stays loaded.
        KEY = "SD";
    }

    /**
     * Dispatches on the command name case-insensitively; each handled branch sends its own
     * feedback and returns true even after an error message.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label,
            String[] args) {

        // OBAN command
        if (cmd.getName().equalsIgnoreCase("oban")) { // Ban
            // Without omc.ban the sender only gets the permission error and nothing is sent to wc.
            if (sender.hasPermission("omc.ban")) {
                if (args.length >= 2) { // Notify player of a ban
                    // Example: "/oban Steve griefing spawn" gives args {"Steve", "griefing",
                    // "spawn"}, so reason becomes "griefing spawn " with a trailing space;
                    // args[0], the target name, is never part of the reason.
                    String reason = "";
                    for (int i = 1; i < args.length; i++)
                        reason = reason + args[i] + " ";
                    if (reason.equals(""))
                        reason = "No reason provided";
                    // Exact, case-sensitive name match against online players; a hit is banned
                    // through wc, then kicked, and the return skips the offline path below.
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        if (p.getName().equals(args[0])) {
                            wc.banPlayer(
                                    p.getUniqueId(),
                                    KEY,
                                    reason,
                                    sender,
                                    p.getName());
                            // The kick text repeats the reason and points the player to the
                            // dispute site from Reference.
                            p.kickPlayer(ChatColor.DARK_RED
                                    + "You have been banned!\n \nReason: "
                                    + ChatColor.GRAY + reason + ChatColor.DARK_RED
                                    + "\nPlease dispute on a master server or at "
                                    + Reference.COMURL);
                            return true; // Banned and kicked: done
                        }
                    }
                    // Names not matched online fall through to a lookup by name; any exception
                    // from the lookup or from banPlayer is reported as the player never having
                    // joined.
                    try {
                        wc.banPlayer(Bukkit.getServer()
                                .getOfflinePlayer(args[0]).getUniqueId(), KEY,
                                reason, sender, args[0]);
                    } catch (Exception e) {
                        playerCom
                                .sErrMsg(sender,
                                        "Ban failed: Player has never joined the server and is not online.");
                    }
                } else
                    playerCom.sErrMsg(sender, "Correct usage: /oban <player> <reason>");
            } else
                playerCom.sErrMsg(sender, "You do not have the correct permissions!");
            return true; // END OF OBAN
        } else if (cmd.getName().equalsIgnoreCase("sactivate")) { // Setup
            // Passes the sender straight to wc.registerServer; no arguments are read.
            wc.registerServer(sender);
            return true; // END OF SETUP
        } else if (cmd.getName().equalsIgnoreCase("uban")) { // Unban
            if (sender.hasPermission("omc.unban")) {
                // Takes exactly one argument, either a name or a UUID, and hands it to
                // wc.nameToUUID first.
                if (args.length == 1) { // Unban player
                    String uid = wc.nameToUUID(args[0]);
                    // The remote unban is requested before the local step, and the catch below
                    // covers only the local step.
                    wc.unbanPlayer(sender, uid);
                    try {
                        // Inserts dashes into a 32-character form, e.g.
                        // "0123456789abcdef0123456789abcdef" becomes
                        // "01234567-89ab-cdef-0123-456789abcdef"; an already dashed UUID has no
                        // run of 32 word characters, so it is left as is and still parses; a null
                        // uid throws here and lands in the catch.
                        UUID u = UUID.fromString(uid.replaceFirst( // Put the dashes in
                                "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5"));
                        // Clears Bukkit's own ban flag for that UUID so servers that also use
                        // local bans let the player back in.
                        Bukkit.getOfflinePlayer(u).setBanned(false);
                    } catch (Exception e) { // Catch erro if failed to unban
                                            // local
                        playerCom
                                .sErrMsg(sender,
                                        "Failed to unban player locally! If you use local bans, please remove their ban!");
                    }
                } else {
                    playerCom.sErrMsg(sender,
                            "Correct Usage: /uban <player/UUID>");
                }
            } else {
                playerCom.sErrMsg(sender,
                        "You do not have the correct permissions!");
            }
            return true; // END OF UNBAN
        } else if (cmd.getName().equalsIgnoreCase("omc")) { // OMC function

            // Runs on every /omc call, before any argument handling, and reports the server
            // through wc.flagServer while online mode is off.
            if (!getServer().getOnlineMode())
                wc.flagServer(KEY); // Flag the server for being cracked
            // With master set, /omc shows the master menu when called bare, or handles the case
            // and check subcommands.
            if (master) { // Check for master system
                if (args.length > 0) {
                    // /omc case dispatches on args[1]; with no further word the case menu below is
                    // shown, and an unrecognized word sends nothing back.
                    if (args[0].equalsIgnoreCase("case")) {

                        if (args.length > 1) {

                            if (args[1].equalsIgnoreCase("dispute")) {

                                // Layout: /omc case dispute <host> [port] <reason...>, so args[2]
                                // is the host and at least one more word may follow.
                                if (args.length > 2) {
                                    if (sender instanceof Player) {
                                        try {
                                            // Resolves the host by DNS on the calling thread; a
                                            // host that cannot be resolved throws
                                            // UnknownHostException, reported as a DNS failure, and
                                            // getHostAddress gives the numeric address sent with
                                            // the ticket.
                                            InetAddress adr = InetAddress
                                                    .getByName(args[2]);
                                            Player player = (Player) sender;
                                            String disputeReason = "";
                                            // An all-digit args[3] is taken as the port, so a
                                            // reason whose first word is a number is read as a
                                            // port and not as part of the reason.
                                            if (args.length > 3 && args[3]
                                                    .matches("[0-9]+")) { // Does
                                                                            // the
                                                                            // next
                                                                            // argument
                                                                            // look
                                                                            // like
                                                                            // a
                                                                            // port?
                                                for (int i = 4; i < args.length; i++) { // Yes:
                                                                                        // Start
                                                                                        // on
                                                                                        // index
                                                                                        // 4
                                                    disputeReason += args[i]
                                                            + " ";
                                                }
                                                // Example: "/omc case dispute play.host 25566 unfair
                                                // ban" sends "<resolved address>:25566" with the
                                                // reason "unfair ban ".
                                                wc.openTicket(
                                                        player.getUniqueId(),
                                                        KEY,
                                                        sender,
                                                        adr.getHostAddress()
                                                                + ":" + args[3],
                                                        disputeReason);
                                                return true; // Done
                                            } else {
                                                for (int i = 3; i < args.length; i++) { // No:
                                                                                        // Start
                                                                                        // on
                                                                                        // index
                                                                                        // 3
                                                    disputeReason += args[i]
                                                            + " ";
                                                }
                                            }
                                            wc.openTicket(player.getUniqueId(),
                                                    KEY, sender,
                                                    adr.getHostAddress()
                                                            + ":25565",
                                                    disputeReason);
                                            return true; // Done
                                        } catch (UnknownHostException e) {
                                            playerCom.sErrMsg(sender,
                                                    "DNS probe failed.");
                                        }
                                    } else {
                                        playerCom.sErrMsg(sender,
                                                "This command can only be ran ingame!");
                                    }
                                } else {
                                    sender.sendMessage("Not enough arguments - /omc case dispute <serverip> (port) <reason>");
                                }

                            } else if (args[1].equalsIgnoreCase("judge")) {
                                // Needs exactly four words: case, judge, the case id and the
                                // verdict.
                                if (args.length == 4) { // MAKE THIS SHORTER/FIX
                                    if (sender instanceof Player) {
                                        Player player = (Player) sender;
                                        // Verdict words match case-insensitively; the anvil sound
                                        // plays only for a valid verdict, just before wc.judge
                                        // gets true for guilty or false for notguilty.
                                        if (args[3].equalsIgnoreCase("guilty")) { // True
                                            player.playSound(
                                                    player.getLocation(),
                                                    Sound.BLOCK_ANVIL_LAND, 1, 1);
                                            wc.judge(player, args[2], true);
                                        } else if (args[3]
                                                .equalsIgnoreCase("notguilty")) { // False
                                            player.playSound(
                                                    player.getLocation(),
                                                    Sound.BLOCK_ANVIL_LAND, 1, 1);
                                            wc.judge(player, args[2], false);
                                        } else
                                            playerCom
                                                    .sErrMsg(sender,
                                                            args[3]
                                                                    + " is not a valid responce. Please use Guilty or NotGuilty");
                                    } else {
                                        playerCom.sErrMsg(sender,
                                                "You must be ingame to run this command!");
                                    }
                                } else { // Error
                                    playerCom.sErrMsg(sender,
                                            "Incorrect number of arguments - /omc case judge <caseid> <Guilty/NotGuilty>");
                                }

                            } else if (args[1].equalsIgnoreCase("proof")) {
                                if (sender.hasPermission("omc.proof")) {
                                    // Layout: /omc case proof <player> <URL> <information...>;
                                    // args[2] is the player, args[3] the URL and the words from
                                    // index 4 form the text, so at least one word of information
                                    // is required.
                                    if (args.length > 4) {
                                        String reason = "";
                                        for (int i = 4; i < args.length; i++)
                                            reason += args[i] + " ";

                                        // A player who has joined this server is resolved locally
                                        // and sent as a dashed UUID string; anyone else is
                                        // resolved by name through wc.nameToUUID.
                                        if (Bukkit.getOfflinePlayer(args[2])
                                                .hasPlayedBefore()) {
                                            wc.uploadProof(Bukkit
                                                    .getOfflinePlayer(args[2])
                                                    .getUniqueId().toString(),
                                                    sender, KEY, reason,
                                                    args[3]);
                                            return true; // Done
                                        } else {
                                            wc.uploadProof(
                                                    wc.nameToUUID(args[2]),
                                                    sender, KEY, reason,
                                                    args[3]);
                                            return true;
                                        }

                                    } else {
                                        playerCom
                                                .sErrMsg(sender,
                                                        "Not enough arguments - /omc case proof <playername/uuid> <URL> <information>");
                                    }
                                } else {
                                    playerCom
                                            .sErrMsg(sender,
                                                    "You do not have the correct permissions!");
                                }
                            } else if (args[1].equalsIgnoreCase("accept")) {
                                // Senders without omc.case get no reply at all; for the others, a
                                // case is accepted only after checkForCase reports one waiting.
                                if (sender.hasPermission("omc.case")) {
                                    if (sender instanceof Player) {
                                        if (wc.checkForCase()) {
                                            wc.acceptCase((Player) sender);
                                        } else {
                                            playerCom.sMsg(sender,
                                                    "No cases are in need of a judge.");
                                        }
                                    } else {
                                        playerCom.sErrMsg(sender,
                                                "You must be ingame to run this command!");
                                    }
                                }
                            } else if (args[1].equalsIgnoreCase("scan")) {
                                // Has no permission or player check, so the console can run it
                                // too.
                                if (wc.checkForCase()) {
                                    playerCom
                                            .sMsg(sender,
                                                    ChatColor.GREEN
                                                            + "There is a case in need of judging! To accept, use /omc case accept!");
                                } else {
                                    playerCom.sMsg(sender, ChatColor.RED
                                            + "No cases are in need of a judge.");
                                }
                            } else if (args[1].equalsIgnoreCase("status")) {
                                // Needs exactly three words: case, status and the case id.
                                if (args.length == 3) {
                                    if (sender instanceof Player) {
                                        wc.caseStatus((Player) sender, args[2]);
                                    } else {
                                        playerCom
                                                .sErrMsg(sender,
                                                        "You must be ingame to run this command!");
                                    }
                                } else {
                                    playerCom
                                            .sErrMsg(sender,
                                                    "Not enough arguments - /omc case status <caseid>");
                                }
                            } else if (args[1].equalsIgnoreCase("caseids")) {
                                // Case ids are sent to a player object, so the console is refused.
                                if (sender instanceof Player) {
                                    wc.getCaseIDs((Player) sender);
                                } else {
                                    playerCom
                                            .sErrMsg(sender,
                                                    "You must be ingame to run this command!");
                                }

                            }

                        } else { // Show help
                            sender.sendMessage(ChatColor.GRAY
                                    + "---------------OMC CASE MENU---------------");
                            sender.sendMessage(ChatColor.GREEN
                                    + "/omc case dispute <serverip> (port) <reason>"); // OMC
                                                                                       // case
                                                                                       // dispute
                            sender.sendMessage(ChatColor.GREEN
                                    + "/omc case proof <playername/uuid> <URL> <reason>");
                            sender.sendMessage(ChatColor.GREEN
                                    + "/omc case judge <caseid> <Guilty/NotGuilty>");
                            sender.sendMessage(ChatColor.GREEN
                                    + "/omc case accept");
                            sender.sendMessage(ChatColor.GREEN + "/omc case scan");
                            sender.sendMessage(ChatColor.GREEN
                                    + "/omc case status <caseid>");
                            sender.sendMessage(ChatColor.GREEN
                                    + "/omc case caseids");
                            sender.sendMessage(ChatColor.GRAY
                                    + "-------------------------------------------");
                        }
                    } else if (args[0].equalsIgnoreCase("check")) {

                        if (args.length > 1) {
                            // checkFishBans returns one line per ban found for the name; the count
                            // is sent first and each entry follows in aqua.
                            ArrayList<String> bans = wc.checkFishBans(args[1]);

                            if (bans.size() > 0) {
                                playerCom.sMsg(sender, ChatColor.RED
                                        + Integer.toString(bans.size())
                                        + " bans have been found!");
                                for (String s : bans) {
                                    sender.sendMessage(ChatColor.AQUA + s);
                                }
                                return true;
                            } else {
                                playerCom.sMsg(sender, ChatColor.GREEN
                                        + "No bans found for " + args[1] + "!");
                            }
                        } else {
                            playerCom.sErrMsg(sender,
                                    "Not enough arguments - /omc check <playername>");
                        }
                    } else { // Error
                        // Any other first word, such as a mistyped subcommand, gets this error in
                        // place of the menu.
                        playerCom.sErrMsg(sender, "Unknown argument: "
                                + args[0] + ".");
                    }
                } else {
                    // A bare /omc on a master server lists the commands, including the case and
                    // check menus.
                    sender.sendMessage(ChatColor.GRAY
                            + "-----------------OMC MENU (Master)-----------------");
                    sender.sendMessage(ChatColor.GREEN
                            + "/oban <player> <reason>"); // Ban player
                    sender.sendMessage(ChatColor.GREEN
                            + "/uban (UUID) <player/UUID>"); // Unban player
                    sender.sendMessage(ChatColor.GREEN + "/sactivate"); // Account
                                                                        // setup
                    sender.sendMessage(ChatColor.GREEN + "/omc case"); // OMC case
                                                                       // menu
                    sender.sendMessage(ChatColor.GREEN + "/omc check"); // OMC check
                    sender.sendMessage(ChatColor.GRAY
                            + "---------------------------------------------------");
                }
                // Shared exit for every master-branch path that did not return earlier, including
                // those that only sent an error.
                return true; // END OF OMC

            } else {
                // Shown only while master is false; onEnable sets it to true.
                sender.sendMessage(ChatColor.GRAY
                        + "---------------OMC MENU (Masterless)---------------");
                sender.sendMessage(ChatColor.GREEN + "/oban <player> <reason>"); // Ban
                                                                                 // player
                sender.sendMessage(ChatColor.GREEN + "/uban <player>"); // Unban
                                                                        // player
                sender.sendMessage(ChatColor.GREEN + "/sactivate"); // Account
                                                                    // setup
                sender.sendMessage(ChatColor.GRAY
                        + "---------------------------------------------------");
                return true; // END OF MASTER SYSTEM
            }
        }
        // Reached only for command names none of the branches above handle; returning false makes
        // Bukkit reply with that command's usage text from plugin.yml.
        return false;
    }
}
