/*
 * Drives the OMC plugin end to end by starting ServerStandIn servers from target/OMC.jar, typing
 * console and player lines into them and asserting on the text they print. Each server lives in
 * its own folder under a per-test temp directory, named after its port, and one console buffer
 * collects whatever the current server prints. A WebReplacement is built from a messages file
 * before each test and stopped after it, after any running server. The helpers stack: start lays
 * out a folder and boots a server, activate reads the key from sactivate, writes it into
 * config.yml as ServerToken and restarts, dispute bans Alice on 25565 and disputes the ban from
 * 25566, and proof then uploads 25565's proof. Only one server runs at a time, because start
 * always stops the previous one first.
 */
package ca.zendarel.omc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ServerStandIn;
import stubs.WebReplacement;

/*
 * OMC as the server stand-in loads it from target/OMC.jar, with the web replacement
 * answering for the web services; reads what the console and the players are told.
 */
class OMCIT {

    /**
     * A fresh folder per test, so server folders and their config.yml never carry over from one
     * test to the next.
     */
    @TempDir
    Path tmp;
    /**
     * Shared by every server a test starts; start and type reset it, so it only holds output since
     * the last of those calls. The PrintStream over it is opened with autoflush.
     */
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    WebReplacement web;
    /**
     * The running server, or null once stopped; type uses it without a null check, so a server
     * must be started first.
     */
    ServerStandIn server;

    @BeforeEach
    void startWeb() throws Exception {
        // The messages file holds one line keyed by Mia's id, and
        // joinListsBansElsewhereAndKicksOverMaxBans expects Mia to be shown that text when she
        // joins.
        Path messages = tmp.resolve("messages.txt");
        Files.writeString(messages, id("Mia") + " Read the rules, Mia.\n");
        web = new WebReplacement(messages.toString());
    }

    @AfterEach
    void stopAll() throws Exception {
        // The server is stopped before the web side, and stop leaves server null, so a test that
        // already stopped its server does nothing more here.
        stop();
        web.stop();
    }

    /**
     * Builds the same name-based UUID from the bytes of "OfflinePlayer:" plus the name that
     * ServerStandIn gives each player, so the value matches what the plugin sees. Removing the
     * four dashes turns the 36-character form into 32 hex digits, the form used in the messages
     * file and in the unban and accept output.
     */
    static String id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString()
                .replace("-", "");
    }

    // Starts a server in its own folder, with target/OMC.jar in its plugins/
    void start(int port, String properties) throws Exception {
        // Stopping first keeps a single server at a time. Reusing the same port reuses its folder,
        // so a config.yml edited between runs is still there on the next start, which activate
        // depends on.
        stop();
        Path folder = tmp.resolve("server" + port);
        Files.createDirectories(folder.resolve("plugins"));
        // REPLACE_EXISTING is needed because every restart on the same port copies the jar into
        // the same plugins folder again.
        Files.copy(Path.of("target/OMC.jar"), folder.resolve("plugins/OMC.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Extra properties follow the port line. For example, start(25566, "online-mode=false")
        // writes "server-port=25566\nonline-mode=false".
        Files.writeString(folder.resolve("server.properties"), "server-port=" + port + "\n" + properties);
        // The buffer is reset before the server is built, so afterwards it holds exactly the
        // startup output, including what the plugin prints while enabling.
        console.reset();
        server = new ServerStandIn(folder.toFile(), new PrintStream(console, true));
    }

    void stop() throws Exception {
        if (server != null)
            server.type("stop");
        server = null;
    }

    Path config(int port) {
        // The plugin's data folder is plugins/ plus its plugin.yml name, and these tests expect
        // that name to be OMC.
        return tmp.resolve("server" + port + "/plugins/OMC/config.yml");
    }

    void edit(int port, String from, String to) throws Exception {
        // Replaces every occurrence of from in the whole file, so from must be unique there. A key
        // that is missing leaves the file unchanged without any error. The plugin's config is
        // loaded once per plugin instance, so callers stop the server and start it again before an
        // edit takes effect.
        Files.writeString(config(port), Files.readString(config(port)).replace(from, to));
    }

    // Runs typed lines; what they printed
    String type(String... lines) throws Exception {
        // Each server.type call waits for its line to finish on the main thread, so all output is
        // in the buffer before it is read back.
        console.reset();
        for (String line : lines)
            server.type(line);
        return console.toString();
    }

    // Starts a server, gets its key with /sactivate, sets it as ServerToken and restarts
    String activate(int port) throws Exception {
        start(port, "");
        // The key is the only printed line made of exactly 32 lowercase hex digits. If there is
        // none, get() throws and the test fails at this point.
        String key = type("sactivate").lines().filter(l -> l.matches("[0-9a-f]{32}")).findFirst().get();
        stop();
        // Replaces the ServerToken value DEFAULT that a fresh config holds, which
        // startWritesConfigAndOfflineServerDisablesPlugin checks, with this server's own key.
        edit(port, "DEFAULT", key);
        start(port, "");
        return key;
    }

    // Server 25565 bans Alice; she joins server 25566 and disputes that ban there, giving no reason
    String dispute() throws Exception {
        activate(25565);
        type("oban Alice griefing");
        // Each port is activated separately, so 25565 and 25566 get different keys. The method
        // ends with 25566 running and Alice online on it.
        activate(25566);
        return type("join Alice", "as Alice omc case dispute 127.0.0.1 25565");
    }

    /**
     * The URL holds ? and & and the reason spans several words. ServerStandIn splits the line on
     * whitespace, and the tests expect the words to come back joined with a trailing space.
     */
    static final String PROOF = "omc case proof Alice http://example.org/p.png?v=1&s=2 she broke the spawn & the rules";

    // ... and server 25565 uploads its proof
    String proof() throws Exception {
        dispute();
        // dispute leaves 25566 running, but the proof has to come from 25565, the server that
        // banned Alice.
        start(25565, "");
        return type(PROOF);
    }

    @Test
    void startWritesConfigAndOfflineServerDisablesPlugin() throws Exception {
        start(25565, "");
        assertTrue(Files.readString(config(25565)).contains("ServerToken: DEFAULT"));
        // Reads the startup output, which start left in the freshly reset buffer.
        assertTrue(console.toString().contains("ServerToken is the default one!"));
        assertTrue(type("omc").contains("OMC MENU (Master)"));
        // Starting 25566 stops 25565. With online mode off the plugin is expected to disable
        // itself, and ServerStandIn then answers its commands with Unknown command.
        start(25566, "online-mode=false");
        assertTrue(console.toString().contains("This plugin does not support offline servers."));
        assertEquals("Unknown command.\n", type("omc"));
    }

    @Test
    void sactivateShowsKey() throws Exception {
        start(25565, "");
        assertTrue(type("sactivate").matches("(?s)-+ Server Key -+\n[0-9a-f]{32}\n-+\n"));
    }

    @Test
    void obanBansAndKicksOnlinePlayerOnce() throws Exception {
        activate(25565);
        type("join Bob");
        String out = type("oban Bob griefing");
        assertTrue(out.contains("[Bob] [OMC] CONSOLE has banned Bob for the reason: griefing"));
        assertTrue(out.contains("Bob was kicked: You have been banned!"));
        assertFalse(out.contains("error"));
        // The second join gets past ServerStandIn's own ban flag, which oban never sets, so this
        // kick has to come from the plugin's join handling.
        assertTrue(type("join Bob").contains("Bob was kicked: You have been banned!\n \nReason: griefing"));
    }

    @Test
    void ubanLiftsServiceAndLocalBan() throws Exception {
        activate(25565);
        // "ban Carol" sets ServerStandIn's own ban flag as well, so uban has to lift both the
        // service ban and the local one before Carol can join.
        type("oban Carol griefing", "ban Carol");
        String out = type("uban Carol");
        assertTrue(out.contains(id("Carol") + " has been unbanned!"));
        assertFalse(out.contains("Failed to unban player locally!"));
        assertTrue(type("join Carol").contains("Carol joined the game"));
    }

    @Test
    void joinListsBansElsewhereAndKicksOverMaxBans() throws Exception {
        activate(25565);
        type("oban Zoe spam");
        activate(25566);
        type("oban Zoe grief");
        activate(25567);
        String out = type("join Zoe");
        // substring(12) strips the prefix "[Zoe] [OMC] ", which is 5 + 1 + 5 + 1 = 12 characters.
        // The third server is expected to list the bans from both earlier servers, each under
        // 127.0.0.1.
        assertEquals(List.of("You have 2 bans on record.", "127.0.0.1: spam ", "127.0.0.1: grief "), out.lines()
                .filter(l -> l.startsWith("[Zoe] [OMC] ")).map(l -> l.substring(12)).collect(Collectors.toList()));
        assertTrue(type("join Griefer").contains("Griefer has bans on other global banning systems!"));
        assertTrue(type("join Mia").contains("[Mia] [OMC] Read the rules, Mia."));
        // The server is stopped so the edits below are read when it starts again. With two bans on
        // record and MaxBans 1, Zoe is over the limit, and FishBans false should silence the check
        // against other systems.
        stop();
        edit(25567, "MaxBans: 3", "MaxBans: 1");
        edit(25567, "FishBans: true", "FishBans: false");
        start(25567, "");
        assertTrue(type("join Zoe").contains("Zoe was kicked: You have been banned!\n \nReason: Ban total greater"));
        assertFalse(type("join Griefer").contains("other global banning systems"));
    }

    @Test
    void joinTellsReportersOfDisputesAndPlayersOfOpenCase() throws Exception {
        dispute();
        start(25565, "");
        // Admin is made op before joining, so the permission check made during the join already
        // passes.
        String out = type("op Admin", "join Admin");
        assertTrue(out.contains("[Admin] [OMC] There are currently 1 ban disputes for your server."));
        // The reason is empty because dispute gave none.
        assertTrue(out.contains("[Admin] [OMC] Dispute Reason: \n"));
        // Before proof is uploaded there is no open case, so an ordinary player hears nothing
        // about one.
        assertFalse(type("join Judge").contains("open case"));
        type(PROOF);
        out = type("join Jury");
        assertTrue(out.contains("[Jury] [OMC] There is an open case awating verdict!"));
        assertFalse(out.contains("ban disputes"));
    }

    @Test
    void menus() throws Exception {
        start(25565, "");
        assertTrue(type("omc").contains("/omc case\n/omc check\n"));
        assertTrue(type("omc case").contains("OMC CASE MENU"));
        assertTrue(type("omc foo").contains("Unknown argument: foo."));
    }

    @Test
    void disputeOpensCase() throws Exception {
        assertTrue(dispute().contains("[Alice] [OMC] Your dispute has been opened!"));
        assertTrue(type("as Alice omc case dispute 127.0.0.1 25565 again").contains("Ban has already been disputed"));
    }

    @Test
    void proofIsUploaded() throws Exception {
        String out = proof();
        assertTrue(out.contains("Your proof has been uploaded"));
        assertTrue(out.contains("[OMC] she broke the spawn & the rules \n[OMC] http://example.org/p.png?v=1&s=2\n"));
    }

    @Test
    void scanAndAcceptSeatJudge() throws Exception {
        dispute();
        start(25565, "");
        // The case only needs a judge once proof is in, so scan reports nothing before PROOF and a
        // case after it.
        assertTrue(type("omc case scan").contains("No cases are in need of a judge."));
        type(PROOF);
        assertTrue(type("omc case scan").contains("There is a case in need of judging!"));
        String out = type("join Judge", "as Judge omc case accept");
        assertTrue(out.contains("[Judge] [OMC] ServerID: 127.0.0.1:25565\n[Judge] [OMC] BannedUUID: " + id("Alice")
                + "\n[Judge] [OMC] CaseID: 1\n[Judge] [OMC] ProofDes: she broke the spawn & the rules \n"
                + "[Judge] [OMC] URL: http://example.org/p.png?v=1&s=2\n[Judge] [OMC] DisputeReason: \n"));
    }

    @Test
    void threeNotGuiltyVerdictsLiftBan() throws Exception {
        proof();
        // Each of the three judges joins, accepts case 1 and returns a NotGuilty verdict; after
        // three such verdicts Alice is expected to join unbanned.
        for (String judge : new String[] { "J1", "J2", "J3" }) {
            type("join " + judge, "as " + judge + " omc case accept");
            assertTrue(type("as " + judge + " omc case judge 1 NotGuilty").contains("Thank you for your verdict!"));
        }
        assertTrue(type("join Alice").contains("Alice joined the game"));
    }

    @Test
    void statusShowsCase() throws Exception {
        proof();
        String out = type("join Judge", "as Judge omc case status 1");
        assertTrue(out.contains("Open Case Slots: 3\n[Judge] [OMC] Completed: false\n"
                + "[Judge] [OMC] Dispute Reason: \n[Judge] [OMC] Admin Proof: she broke the spawn & the rules \n"
                + "[Judge] [OMC] Admin URL: http://example.org/p.png?v=1&s=2\n[Judge] [OMC] Verdict: Pending"));
        // 9 is not a case id that exists.
        assertTrue(type("as Judge omc case status 9").contains("No case found with that id!"));
    }

    @Test
    void caseidsListsPlayersCases() throws Exception {
        dispute();
        assertTrue(type("as Alice omc case caseids").contains("[Alice] [OMC] Cases found!\n[Alice] [OMC] 1 \n"));
        assertTrue(type("join Bob", "as Bob omc case caseids").contains("No cases have been opened under your account!"));
    }

    @Test
    void checkListsOtherSystemsBans() throws Exception {
        start(25565, "");
        String out = type("omc check Griefer");
        // Expects exactly these two entries for Griefer, in this order, with each reason quoted.
        assertTrue(out.contains("2 bans have been found!\nplay.example.net: \"griefing\"\nmc.example.org: \"x-ray\"\n"));
        assertTrue(type("omc check Nobody").contains("No bans found for Nobody!"));
    }

    @Test
    void flaggedServerPingShowsFlag() throws Exception {
        String key = activate(25565);
        assertEquals("MOTD: A Minecraft Server\n", type("ping"));
        // The flag is set by posting this server's key and port directly, outside the plugin.
        // URLConnection only sends the request when getInputStream is called.
        URLConnection flag = new URL("https://api.banservice.example/omc/flag.php").openConnection();
        flag.setDoOutput(true);
        flag.getOutputStream().write(("sid=" + key + "&port=25565").getBytes(StandardCharsets.UTF_8));
        flag.getInputStream().close();
        assertTrue(type("join Bob").contains("Reason: Server is flagged."));
        assertTrue(type("ping").startsWith("MOTD: Server flagged on OMC\n"));
    }

    @Test
    void repeatingTaskTellsReportersOfDisputes() throws Exception {
        dispute();
        start(25565, "");
        type("op Admin", "join Admin", "join Bob");
        console.reset();
        // Runs the plugin's first repeating task once, right away on the test thread, instead of
        // waiting for its schedule. Bob is not op, so only Admin should be told.
        server.tasks.get(0).run();
        String out = console.toString();
        assertTrue(out.contains("[Admin] [OMC] There are currently 1 ban disputes for your server."));
        assertFalse(out.contains("[Bob]"));
    }

    @Test
    void refusesWithoutPermissionOrEnoughArguments() throws Exception {
        activate(25565);
        type("join Bob");
        // Bob is not op, so each of these commands should stop at the permission check.
        for (String command : new String[] { "oban Alice x", "uban Alice", "omc case proof Alice u r" })
            assertTrue(type("as Bob " + command).contains("[Bob] [OMC] You do not have the correct permissions!"));
        // The console has every permission, so these lines get past the permission check and reach
        // the argument-count checks.
        assertTrue(type("oban Alice").contains("Correct usage: /oban <player> <reason>"));
        assertTrue(type("uban").contains("Correct Usage: /uban <player/UUID>"));
        assertTrue(type("omc case proof Alice u").contains("Not enough arguments - /omc case proof"));
        // Bob gets past the permission check here and is refused over the verdict word instead.
        assertTrue(type("as Bob omc case judge 1 Maybe").contains("Maybe is not a valid responce."));
    }

    @Test
    void playerCaseCommandsRefuseConsole() throws Exception {
        start(25565, "");
        // The console is not a player, so these case commands are refused before any other check.
        assertTrue(type("omc case dispute 127.0.0.1 x").contains("This command can only be ran ingame!"));
        for (String command : new String[] { "judge 1 Guilty", "accept", "status 1", "caseids" })
            assertTrue(type("omc case " + command).contains("You must be ingame to run this command!"));
    }

    @Test
    void serviceErrorsReachSender() throws Exception {
        start(25565, "");
        // Before activation the token is still DEFAULT, and Bob's join is expected to be refused
        // with the service's error.
        assertTrue(type("join Bob").contains("Bob was kicked: Unable to connect to the ban server. Reason: SID incorrect"));
        activate(25565);
        type("join Bob");
        // .invalid is a reserved top-level domain that never resolves, so the dispute lookup
        // fails.
        assertTrue(type("as Bob omc case dispute nowhere.invalid x").contains("[Bob] [OMC] DNS probe failed."));
        assertTrue(type("uban Bob").contains("error in the unban: Player not banned on the server"));
        assertTrue(type("omc case proof Bob http://x y").contains("ERROR: No case was opened for that player"));
    }
}
