/*
 * Routes the one argument of /ulticloud to the cloud login manager or to a config reload, and
 * sends each result back to the sender as chat text. Login is the only subcommand whose messages
 * come later: a LoginMessages listener bound to the sender is handed to the manager, and only a
 * refusal returned at once is sent here. Any other argument count or unknown word returns false,
 * so Bukkit shows the command's usage.
 */
package com.galritro.ultitools.utils;

import com.galritro.ultitools.UltiTools;

import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.ApiStatus;

/**
 * {@code /ulticloud}: {@code login}, {@code status}, {@code reconnect} and {@code logout} through
 * {@link CloudAuthManager}, and {@code reload}, which re-reads config.yml and lets the cloud features
 * act on it. A login's code and outcome reach the sender from the login's own thread.
 */
@ApiStatus.Internal
public final class UltiCloudCommand implements CommandExecutor {

    private final UltiTools plugin;

    public UltiCloudCommand(UltiTools plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No subcommand takes further words, so both a bare /ulticloud and extra arguments fall
        // through to usage.
        if (args.length != 1) {
            return false;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "login":
                // A non-null result is the reason the login did not begin; null means it began and
                // the listener reports everything after that.
                String refused = CloudAuthManager.login(new LoginMessages(sender));
                if (refused != null) {
                    sender.sendMessage(refused);
                }
                return true;
            case "status":
                sender.sendMessage(CloudAuthManager.status());
                return true;
            case "reconnect":
                sender.sendMessage(CloudAuthManager.reconnect().message());
                return true;
            case "logout":
                sender.sendMessage(CloudAuthManager.logout());
                return true;
            case "reload":
                // The config is re-read before the cloud features are told, so onReload sees the
                // new values; with no features object, only config.yml is reloaded.
                plugin.reloadConfig();
                CloudFeatures features = plugin.getCloudFeatures();
                if (features != null) {
                    features.onReload();
                }
                sender.sendMessage("Reloaded config.yml.");
                return true;
            default:
                return false;
        }
    }

    /** Tells the sender how a login goes. */
    private static final class LoginMessages implements CloudAuthManager.DeviceLoginListener {

        private final CommandSender sender;

        LoginMessages(CommandSender sender) {
            this.sender = sender;
        }

        @Override
        public void onCode(String verificationUri, String userCode, String verificationUriComplete,
                           long expiresInSeconds) {
            // Rounds the lifetime up to whole minutes: 61 s gives (61 + 59) / 60 = 2 min, 60 s
            // gives 1 min, and 0 s gives 0 min.
            sender.sendMessage("To link this server to UltiCloud, open " + verificationUri + " and enter the code "
                    + userCode + (verificationUriComplete == null ? "" : " (or open " + verificationUriComplete + ")")
                    + ". The code expires in " + (expiresInSeconds + 59) / 60 + " min.");
        }

        @Override
        public void onRequestFailed(String reason) {
            sender.sendMessage("The UltiCloud login could not start: " + reason + ".");
        }

        @Override
        public void onDenied() {
            sender.sendMessage("Linking was denied on the confirmation page. Run /ulticloud login to try again.");
        }

        @Override
        public void onRejected(String code, String message) {
            // The message is optional, so a null one leaves just the code in parentheses before
            // the retry hint.
            sender.sendMessage("UltiCloud rejected the login (" + code + ")" + (message == null ? "" : ": " + message)
                    + ". Run /ulticloud login to try again.");
        }

        @Override
        public void onExpired() {
            sender.sendMessage("The code expired before it was confirmed. Run /ulticloud login to get a new code.");
        }

        @Override
        public void onLinked(String serverName, String serverId) {
            // Without a name only the ID is shown, as in "linked to UltiCloud as (server ID x)."
            sender.sendMessage("This server is now linked to UltiCloud as "
                    + (serverName == null ? "" : serverName + " ") + "(server ID " + serverId + ").");
        }
    }
}
