/*
 * Turns /upm arguments into a deferred catalogue query, runs it in an asynchronous Bukkit task,
 * and sends the resulting text back through a task on the server thread. work checks usage and
 * reads what it needs from the server (data folder, loaded modules, running version) on the
 * calling thread. list, info and check then only query the catalogue and build one reply string.
 * Nothing is queued when usage is bad or when no catalogue base URL is configured.
 */
package com.galritro.ultitools.utils;

import com.galritro.ultitools.UltiTools;
import com.galritro.ultitools.abstracts.UltiToolsPlugin;
import com.galritro.ultitools.entities.PluginEntity;
import com.galritro.ultitools.manager.ModuleApiLevels;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.ApiStatus;

/**
 * {@code /upm}, the module market: {@code list [page]}, {@code info <module>},
 * {@code install <module> [version]} and {@code check} against the UltiCloud catalogue. The
 * catalogue is asked off the server thread; the sender gets the answer on it once it is done.
 */
@ApiStatus.Internal
public final class UpmCommand implements CommandExecutor {

    /** Modules shown on one page of {@code /upm list}. */
    private static final int PAGE_SIZE = 10;

    private final UltiTools plugin;

    public UpmCommand(UltiTools plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Usage is checked before configuration, so a mistyped command shows usage even when the
        // catalogue is not set up.
        Supplier<String> work = args.length == 0 ? null : work(args);
        if (work == null) {
            return false;
        }
        if (CatalogueHttp.baseUrl() == null) {
            sender.sendMessage(PluginInstallUtils.NOT_CONFIGURED);
            return true;
        }
        // Catalogue calls block, so they run off the server thread; only sendMessage is moved back
        // onto it with runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String answer = work.get();
            PluginInitiationUtils.scheduleUnlessDisabling("/upm answer",
                    () -> Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(answer)));
        });
        return true;
    }

    /** The catalogue work of one subcommand, with what it needs from the server taken now; null for bad usage. */
    private Supplier<String> work(String[] args) {
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("list") && args.length <= 2) {
            // The page must be 1 to 999999 with no leading zero, so "0", "01" and "-2" are usage
            // errors and parseInt can neither overflow nor get a page below 1.
            if (args.length == 2 && !args[1].matches("[1-9][0-9]{0,5}")) {
                return null;
            }
            int page = args.length == 2 ? Integer.parseInt(args[1]) : 1;
            return () -> list(page);
        }
        if (subcommand.equals("info") && args.length == 2) {
            return () -> info(args[1]);
        }
        if (subcommand.equals("install") && (args.length == 2 || args.length == 3)) {
            // The folder, module list and version are read now because the supplier runs on
            // another thread; the list is copied so later changes to the returned list cannot
            // reach the async loop.
            File folder = new File(plugin.getDataFolder(), "plugins");
            String version = args.length == 3 ? args[2] : null;
            return () -> PluginInstallUtils.install(folder, args[1], version);
        }
        if (subcommand.equals("check") && args.length == 1) {
            List<UltiToolsPlugin> modules = new ArrayList<>(plugin.getPluginManager().getPluginList());
            String running = UltiTools.getEnv().getString("version");
            return () -> check(modules, running);
        }
        return null;
    }

    private static String list(int page) {
        List<PluginEntity> modules = CatalogueClient.list(page, PAGE_SIZE);
        // An empty result covers both a page past the end and a failed read, so the message names
        // both.
        if (modules.isEmpty()) {
            return "No modules on page " + page + " of the catalogue, or the catalogue could not be read.";
        }
        StringBuilder answer = new StringBuilder("Modules, page " + page + ":");
        for (PluginEntity module : modules) {
            answer.append("\n- ").append(module.getIdentifyString()).append(" (").append(module.getName()).append(')');
            if (module.getShortDescription() != null) {
                answer.append(": ").append(module.getShortDescription());
            }
        }
        // A full page offers the next one, so with exactly 10 modules left, the suggested page
        // then comes back empty.
        if (modules.size() == PAGE_SIZE) {
            answer.append("\nMore: /upm list ").append(page + 1);
        }
        return answer.toString();
    }

    private static String info(String identifier) {
        PluginEntity module = CatalogueClient.module(identifier);
        if (module == null) {
            return "Module " + identifier + " is not in the catalogue, or the catalogue could not be read.";
        }
        StringBuilder answer = new StringBuilder(module.getName() + " (" + module.getIdentifyString() + ")");
        // The full description is preferred and the short one is used only when it is absent.
        String description = module.getDescription() != null ? module.getDescription() : module.getShortDescription();
        if (description != null) {
            answer.append('\n').append(description);
        }
        if (module.getModifiedTime() != null) {
            answer.append("\nUpdated: ").append(module.getModifiedTime().toInstant());
        }
        int level = ModuleApiLevels.frameworkLevel();
        List<CatalogueClient.Version> versions = new ArrayList<>();
        // The lookup fills the versions list passed in and returns only its status; the versions
        // are joined as "1.0, 1.1 (latest)".
        VersionLookup lookup = CatalogueClient.lookUpVersions(identifier, level, versions);
        answer.append("\nVersions for this UltiTools (API level ").append(level).append("): ");
        if (lookup.isFailed()) {
            answer.append("could not be read (").append(lookup.getFailure()).append(')');
        } else if (versions.isEmpty()) {
            answer.append("none");
        }
        for (int i = 0; i < versions.size(); i++) {
            answer.append(i == 0 ? "" : ", ").append(versions.get(i).version())
                    .append(versions.get(i).latest() ? " (latest)" : "");
        }
        return answer.toString();
    }

    private static String check(List<UltiToolsPlugin> modules, String running) {
        int level = ModuleApiLevels.frameworkLevel();
        // The builder starts empty when modules exist, so the length check below puts no newline
        // before the first module line.
        StringBuilder answer = new StringBuilder(modules.isEmpty() ? "No modules are loaded." : "");
        for (UltiToolsPlugin module : modules) {
            // A module without a version counts as "0", so any published version compares as
            // newer.
            String installed = module.getVersion() == null ? "0" : module.getVersion();
            answer.append(answer.length() == 0 ? "" : "\n").append(module.getPluginName()).append(' ')
                    .append(installed).append(": ");
            String ref = ModuleIds.of(module);
            // A module with no catalogue identifier gets a failed lookup, which is reported as
            // "could not be checked (no catalogue identifier)".
            VersionLookup latest = ref == null ? VersionLookup.failed("no catalogue identifier")
                    : CatalogueClient.latestVersion(ref, level);
            if (latest.getOutcome() == VersionLookup.Outcome.FOUND) {
                // Only a strictly newer version is offered; installed 1.2.0 against a catalogue
                // 1.2 compares equal and reads "up to date".
                answer.append(VersionComparatorUtil.compare(latest.getVersion(), installed) > 0
                        ? latest.getVersion() + " is available (/upm install " + ref + ")" : "up to date");
                continue;
            }
            // A failure is reported as is; when nothing was found for this API level, a second
            // query tells a dropped module (NONE) from one with no version for this level.
            VersionLookup known = latest.isFailed() ? latest : CatalogueClient.moduleKnown(ref);
            if (known.isFailed()) {
                answer.append("could not be checked (").append(known.getFailure()).append(')');
            } else if (known.getOutcome() == VersionLookup.Outcome.NONE) {
                answer.append("no longer published in the catalogue");
            } else {
                answer.append("the catalogue has no version for this UltiTools (API level ").append(level).append(')');
            }
        }
        // The framework line is always added, so with no modules the reply is "No modules are
        // loaded." followed by the UltiTools line.
        VersionLookup framework = CatalogueClient.frameworkNewest();
        answer.append("\nUltiTools ").append(running).append(": ");
        if (framework.isFailed()) {
            answer.append("could not look up the newest release (").append(framework.getFailure()).append(')');
        } else {
            // A release is newer than its own pre-release, so running 2.0.0-beta.1 against a
            // newest 2.0.0 reads "2.0.0 is available".
            answer.append(VersionComparatorUtil.compare(framework.getVersion(), running) > 0
                    ? framework.getVersion() + " is available" : "the newest release");
        }
        return answer.toString();
    }
}
