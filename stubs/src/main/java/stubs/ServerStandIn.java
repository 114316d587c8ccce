// Server stand-in: does a Bukkit server's part for OMC (no Bukkit server can be had here), and no more.
// It reads server.properties, loads plugins/*.jar by their plugin.yml, then runs typed lines:
// <command> [args], join <name>, as <name> <command> [args], op <name>, ban <name>, ping, stop.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class ServerStandIn implements Server, PluginManager, BukkitScheduler {

    private final PrintStream out;
    private final Properties properties = new Properties();
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Set<Plugin> disabled = new HashSet<>();
    private final List<Object[]> handlers = new ArrayList<>(); // plugin, listener, method
    private final Map<String, Person> people = new HashMap<>(); // by lower-case name
    private final List<Person> online = new ArrayList<>();
    // The server's main thread: typed lines, events and repeating tasks all run on it
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    // The repeating tasks, as plugins scheduled them
    public final List<Runnable> tasks = new ArrayList<>();

    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println(plain(message));
        }

        public String getName() {
            return "CONSOLE";
        }

        public boolean hasPermission(String name) {
            return true;
        }
    };

    // Starts a server in folder: loads and enables its plugins; its console prints to out
    public ServerStandIn(File folder, PrintStream out) throws Exception {
        this.out = out;
        File props = new File(folder, "server.properties");
        if (props.exists())
            try (FileReader reader = new FileReader(props)) {
                properties.load(reader);
            }
        Bukkit.setServer(this);
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers())
            root.removeHandler(h);
        root.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] " + record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars)
            load(jar, folder);
        for (JavaPlugin plugin : plugins.values())
            main.submit(plugin::onEnable).get();
    }

    @SuppressWarnings("unchecked")
    private void load(File jar, File folder) throws Exception {
        Map<String, Object> yml;
        try (JarFile file = new JarFile(jar)) {
            yml = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
        }
        ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        String name = (String) yml.get("name");
        plugin.init(this, new File(folder, "plugins/" + name));
        plugins.put(name, plugin);
        for (String command : ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet())
            commands.put(command.toLowerCase(), plugin);
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
                .forEach((permission, settings) -> permissionDefaults.put(permission, settings.get("default")));
    }

    // Runs a typed line on the main thread and waits for it
    public void type(String line) throws InterruptedException {
        try {
            main.submit(() -> {
                handle(line.trim().split("\\s+"));
                return null;
            }).get();
        } catch (ExecutionException e) {
            out.println("Error: " + e.getCause());
        }
    }

    private void handle(String[] words) throws Exception {
        Person player = words.length > 1 ? person(words[1]) : null;
        switch (words[0]) {
        case "join":
            join(player);
            break;
        case "as":
            if (online.contains(player))
                command(player, Arrays.copyOfRange(words, 2, words.length));
            else
                out.println(words[1] + " is not online.");
            break;
        case "op":
            player.op = true;
            break;
        case "ban":
            player.setBanned(true);
            if (online.contains(player))
                player.kickPlayer("You are banned from this server.");
            break;
        case "ping":
            ServerListPingEvent ping = new ServerListPingEvent(properties.getProperty("motd", "A Minecraft Server"));
            fire(ping);
            out.println("MOTD: " + plain(ping.getMotd()));
            break;
        case "stop":
            for (JavaPlugin plugin : plugins.values())
                disablePlugin(plugin);
            main.shutdown();
            out.println("Server stopped.");
            break;
        default:
            command(console, words);
        }
    }

    private void command(CommandSender sender, String[] words) {
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null || disabled.contains(plugin)) {
            sender.sendMessage("Unknown command.");
            return;
        }
        // The return value of onCommand is ignored, and the command's usage and permission from
        // plugin.yml are never checked; Bukkit sends the usage when onCommand returns false and
        // refuses senders without the command's permission.
        plugin.onCommand(sender, new Command(words[0].toLowerCase()) {
        }, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void join(Person player) throws Exception {
        if (player.banned) {
            out.println(player.name + " is banned from this server and was not let in.");
            return;
        }
        online.add(player);
        PlayerJoinEvent join = new PlayerJoinEvent(player, player.name + " joined the game");
        fire(join);
        player.played = true;
        if (online.contains(player) && !join.getJoinMessage().isEmpty())
            broadcastMessage(join.getJoinMessage());
    }

    private void fire(Object event) throws Exception {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[2];
            if (!disabled.contains(handler[0]) && method.getParameterTypes()[0].isInstance(event))
                try {
                    method.invoke(handler[1], event);
                } catch (InvocationTargetException e) {
                    out.println("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
        }
    }

    private Person person(String name) {
        // Every player gets the offline-mode UUID built from the name, whatever online-mode says;
        // in online mode Bukkit uses the account's real UUID.
        return people.computeIfAbsent(name.toLowerCase(), key -> new Person(name,
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
    }

    private static String plain(String message) {
        return message.replaceAll("§.", "");
    }

    public int getPort() {
        return Integer.parseInt(properties.getProperty("server-port", "25565"));
    }

    public boolean getOnlineMode() {
        return Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    public int broadcastMessage(String message) {
        return broadcast(message, null);
    }

    // To the console and to the players who have permission (all players when it is null)
    public int broadcast(String message, String permission) {
        console.sendMessage(message);
        int count = 0;
        for (Person player : getOnlinePlayers())
            if (permission == null || player.hasPermission(permission)) {
                player.sendMessage(message);
                count++;
            }
        return count;
    }

    public Collection<Person> getOnlinePlayers() {
        return new ArrayList<>(online);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return person(name);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Person player : people.values())
            if (player.id.equals(id))
                return player;
        return new Person(null, id);
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and handlers run in the order they were registered;
        // Bukkit also registers non-public handler methods and orders handlers by priority.
        for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1)
                handlers.add(new Object[] { plugin, listener, method });
    }

    public void disablePlugin(Plugin plugin) {
        // Only marks the plugin as disabled: its handlers and tasks stay registered and are
        // skipped by the disabled checks, while Bukkit unregisters listeners and cancels tasks.
        if (disabled.add(plugin))
            ((JavaPlugin) plugin).onDisable();
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(task);
        main.scheduleAtFixedRate(() -> {
            if (!disabled.contains(plugin))
                task.run();
        }, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return tasks.size();
    }

    // A player, online or not
    private class Person implements Player {

        final String name;
        final UUID id;
        boolean op, banned, played;

        Person(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        public UUID getUniqueId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return name;
        }

        public boolean hasPlayedBefore() {
            return played;
        }

        public void setBanned(boolean banned) {
            this.banned = banned;
        }

        public void sendMessage(String message) {
            out.println("[" + name + "] " + plain(message));
        }

        // An op has every permission; anyone else what plugin.yml's default gives (undeclared: op only)
        public boolean hasPermission(String permission) {
            // Ops get every permission and non-ops only those whose plugin.yml default is true; in
            // Bukkit a default of false is denied even to ops and "not op" is granted to non-ops.
            return op || Boolean.TRUE.equals(permissionDefaults.get(permission));
        }

        public void kickPlayer(String message) {
            // Kicking only removes the player from the online list, with no kick or quit event,
            // unlike Bukkit, which fires both.
            online.remove(this);
            out.println(name + " was kicked: " + plain(message));
        }

        public Location getLocation() {
            return new Location();
        }

        public void playSound(Location location, Sound sound, float volume, float pitch) {
        }
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn server = new ServerStandIn(new File(args[0]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine())
            if (!line.isBlank())
                server.type(line);
        server.type("stop");
    }
}
