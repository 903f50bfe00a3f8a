// Stand-in for a Paper server: loads the plugins named by plugin.yml on the class path, ticks a main thread
// 20 times a second, and reads console lines (plugin commands, list, say, stop, and the host actions join,
// quit and chat that a real server gets from its network). Nothing of Minecraft itself is simulated.
// The system property standin.vault=plugin adds the Vault stand-in plugin; standin.vault=economy also
// registers its in-memory economy as the server's Economy service.
package standin.paper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

import standin.vault.MemoryEconomy;
import standin.vault.VaultPlugin;

public final class StandInServer implements Server {

    /** Standard output as it was before any plugin could redirect System.out. */
    private static final PrintStream CONSOLE = System.out;

    private static final String[] DEFAULT_PROPERTIES = {
            "motd=A Minecraft Server", "max-players=20", "online-mode=true", "difficulty=easy",
            "gamemode=survival", "pvp=true", "view-distance=10", "white-list=false"};

    private final File root;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Properties properties = new Properties();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> consoleQueue = new ConcurrentLinkedQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Handler consoleHandler;
    private final Thread mainThread;
    private volatile boolean running = true;

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private final ServicesManager servicesManager = new ServicesManager() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            return (RegisteredServiceProvider<T>) services.get(service);
        }
    };

    private final Spigot spigot = new Spigot() {
        @Override
        public YamlConfiguration getConfig() {
            return YamlConfiguration.loadConfiguration(new File(root, "spigot.yml"));
        }

        @Override
        public void restart() {
            String script = getConfig().getString("settings.restart-script", "./start.sh");
            File file = new File(script.split(" ")[0]);
            file = file.isAbsolute() ? file : new File(root, file.getPath());
            if (file.isFile()) {
                print("Attempting to restart with " + script);
                try {
                    // Spigot runs the restart script from a shutdown hook once the server has
                    // stopped; this stub starts it at once, while the server is still running.
                    new ProcessBuilder(script.split(" ")).directory(root).inheritIO().start();
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "The restart script could not be started", ex);
                }
            } else {
                print("Startup script '" + script + "' does not exist! Stopping server.");
            }
            shutdown();
        }
    };

    private StandInServer(File root) {
        this.root = root.getAbsoluteFile();
        Logger rootLogger = Logger.getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
                rootLogger.removeHandler(handler);
            }
        }
        consoleHandler = new StreamHandler(CONSOLE, new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringBuilder line = new StringBuilder(prefix(record.getLevel())).append(formatMessage(record));
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                return line.append(System.lineSeparator()).toString();
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        rootLogger.addHandler(consoleHandler);
        this.mainThread = new Thread(this::run, "Server thread");
    }

    /** Starts a server in root and returns once its plugins are enabled. */
    public static StandInServer start(File root) {
        StandInServer server = new StandInServer(root);
        Bukkit.setServer(server);
        server.mainThread.start();
        try {
            server.started.await();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    /** Runs the server in the working directory and reads console lines until it stops. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(new File("."));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(FileDescriptor.in), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    server.console(line);
                }
            } catch (IOException ignored) {
                // The console is gone; the server runs on until stopped.
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.stopped.await();
        System.exit(0);
    }

    /** Queues one console line for the main thread; the future completes once it ran. */
    public CompletableFuture<Void> console(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        consoleQueue.add(() -> {
            try {
                handleConsoleLine(line.trim());
                done.complete(null);
            } catch (RuntimeException ex) {
                logger.log(Level.SEVERE, "The console line failed: " + line, ex);
                done.completeExceptionally(ex);
            }
        });
        return done;
    }

    /** Waits until the server has stopped; false on timeout. */
    public boolean awaitStop(long timeout, TimeUnit unit) throws InterruptedException {
        return stopped.await(timeout, unit);
    }

    public File getRoot() {
        return root;
    }

    private void run() {
        loadProperties();
        worlds.put("world", new StandInWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new StandInWorld(this, "world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new StandInWorld(this, "world_the_end", World.Environment.THE_END));
        logger.info("Starting minecraft server version " + getVersion());
        plugins.addAll(JavaPluginLoader.loadFromClassPath(this, new File(root, "plugins")));
        loadVault();
        for (JavaPlugin plugin : plugins) {
            pluginManager.add(plugin);
            commands.putAll(JavaPluginLoader.commands(plugin));
        }
        for (JavaPlugin plugin : plugins) {
            JavaPluginLoader.setEnabled(plugin, true);
        }
        logger.info("Done!");
        started.countDown();
        try {
            while (running) {
                long tickStart = System.nanoTime();
                Runnable line;
                while ((line = consoleQueue.poll()) != null) {
                    line.run();
                }
                scheduler.tick();
                long left = TimeUnit.MILLISECONDS.toNanos(50) - (System.nanoTime() - tickStart);
                if (left > 0) {
                    TimeUnit.NANOSECONDS.sleep(left);
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            logger.info("Stopping server");
            for (int i = plugins.size() - 1; i >= 0; i--) {
                JavaPlugin plugin = plugins.get(i);
                JavaPluginLoader.setEnabled(plugin, false);
                scheduler.cancelTasks(plugin);
                pluginManager.unregister(plugin);
            }
            Bukkit.setServer(null);
            Logger.getLogger("").removeHandler(consoleHandler);
            stopped.countDown();
        }
    }

    /** Loads the Vault stand-in first, as plugins that soft-depend on Vault expect, when standin.vault asks for it. */
    private void loadVault() {
        String vault = System.getProperty("standin.vault", "");
        if (!vault.equals("plugin") && !vault.equals("economy")) {
            return;
        }
        try {
            plugins.add(0, JavaPluginLoader.load(this, new PluginDescriptionFile(new ByteArrayInputStream(
                    VaultPlugin.DESCRIPTION.getBytes(StandardCharsets.UTF_8))), new File(root, "plugins")));
        } catch (ReflectiveOperationException ex) {
            logger.log(Level.SEVERE, "Could not load the Vault stand-in", ex);
            return;
        }
        if (vault.equals("economy")) {
            services.put(Economy.class, new RegisteredServiceProvider<>(new MemoryEconomy()));
        }
    }

    private void loadProperties() {
        File file = new File(root, "server.properties");
        try {
            if (!file.isFile()) {
                Files.createDirectories(root.toPath());
                Files.write(file.toPath(), Arrays.asList(DEFAULT_PROPERTIES), StandardCharsets.ISO_8859_1);
            }
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            }
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Failed to load server.properties", ex);
        }
    }

    private void handleConsoleLine(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "":
                return;
            case "join":
                if (words.length > 1) {
                    join(words[1]);
                    return;
                }
                break;
            case "quit":
                if (words.length > 1 && players.containsKey(words[1])) {
                    leave(players.get(words[1]), words[1] + " left the game");
                    return;
                }
                break;
            case "chat":
                if (words.length > 2 && players.containsKey(words[1])) {
                    chat(players.get(words[1]), words[2]);
                    return;
                }
                break;
            default:
                if (!dispatchCommand(console, line.startsWith("/") ? line.substring(1) : line)) {
                    print("Unknown command. Type \"/help\" for help.");
                }
                return;
        }
        print("Usage: join <name> | quit <online name> | chat <online name> <text or /command>");
    }

    private void join(String name) {
        if (players.containsKey(name)) {
            print(name + " is already online");
            return;
        }
        GameMode mode;
        try {
            mode = GameMode.valueOf(properties.getProperty("gamemode", "survival").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            mode = GameMode.SURVIVAL;
        }
        StandInPlayer player = new StandInPlayer(this, name, worlds.get("world").getSpawnLocation(), mode);
        players.put(name, player);
        print(name + " joined the game");
        // Bukkit fires PlayerJoinEvent and then broadcasts the event's join message, which
        // listeners may change or clear; here the fixed line is printed before the event and is
        // never changed.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** Removes a player (quit or kick) and tells the plugins. */
    void leave(StandInPlayer player, String message) {
        // Bukkit fires PlayerQuitEvent while the player is still online and then broadcasts the
        // event's quit message; here the player is already removed and the given message is
        // printed before the event.
        if (players.remove(player.getName(), player)) {
            print(message);
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    private void chat(StandInPlayer player, String text) {
        // Plain chat fires no chat event here, so plugins can neither see nor cancel it, unlike
        // Paper, where each chat message goes through its async chat events.
        if (!text.startsWith("/")) {
            print("<" + player.getName() + "> " + text);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            print(player.getName() + " issued server command: " + text);
            // Bukkit dispatches the event's message, which listeners may rewrite; this stub always
            // dispatches the original text.
            if (!dispatchCommand(player, text.substring(1))) {
                player.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        }
    }

    /** A server.properties value. */
    String property(String key, String def) {
        return properties.getProperty(key, def);
    }

    /** Whether ops.json, the server's operator list, names this player. */
    boolean isOperator(String name) {
        File file = new File(root, "ops.json");
        if (!file.isFile()) {
            return false;
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (JsonElement entry : JsonParser.parseReader(in).getAsJsonArray()) {
                if (name.equalsIgnoreCase(entry.getAsJsonObject().get("name").getAsString())) {
                    return true;
                }
            }
        } catch (IOException | RuntimeException ex) {
            logger.log(Level.WARNING, "Failed to load ops.json", ex);
        }
        return false;
    }

    void print(String line) {
        logger.info(line);
    }

    private static String prefix(Level level) {
        return "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + level.getName() + "]: ";
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (label) {
            case "list":
                sender.sendMessage("There are " + players.size() + " of a max of " + getMaxPlayers()
                        + " players online: " + String.join(", ", players.keySet()));
                return true;
            case "say":
                String text = "[Server] " + String.join(" ", args);
                print(text);
                players.values().forEach(player -> player.sendMessage(text));
                return true;
            case "stop":
                sender.sendMessage("Stopping the server");
                shutdown();
                return true;
            default:
                PluginCommand command = commands.get(label);
                if (command == null) {
                    return false;
                }
                command.execute(sender, label, args);
                return true;
        }
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        // Paper's getVersion gives a build string with the Minecraft version in brackets; this
        // stub gives the bare Minecraft version, the same as getMinecraftVersion.
        return "1.20.4";
    }

    @Override
    public String getMinecraftVersion() {
        return getVersion();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean getOnlineMode() {
        return Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    @Override
    public int getMaxPlayers() {
        try {
            return Integer.parseInt(properties.getProperty("max-players", "20").trim());
        } catch (NumberFormatException ex) {
            return 20;
        }
    }

    @Override
    public String getMotd() {
        return properties.getProperty("motd", "");
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken at the time of the call, whereas CraftBukkit returns an unmodifiable live
        // view of its player list.
        return new ArrayList<>(players.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        // An exact, case-sensitive map lookup, unlike Bukkit, whose getPlayerExact ignores case.
        return players.get(name);
    }

    @Override
    public World getWorld(String name) {
        // Case-sensitive here, whereas CraftBukkit lower-cases the name before its lookup.
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public void shutdown() {
        running = false;
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }
}
