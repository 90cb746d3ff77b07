package com.zentelio.lite.cocovaults5.text;

import com.zentelio.lite.cocovaults5.hook.PlaceholderHook;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Fills, colours and sends the messages. */
public final class Messages {

    private static final Pattern KEY = Pattern.compile("\\{([a-z_]+)}");

    public Messages() {
    }

    public void send(CommandSender sender, Msg msg) {
        send(sender, msg, Placeholders.NONE);
    }

    public void send(CommandSender sender, Msg msg, Placeholders ph) {
        sender.sendMessage(format(sender instanceof Player player ? player : null, msg.text(), ph));
    }

    /** The player help, and for admins the admin section. */
    public void sendHelp(CommandSender sender, boolean admin) {
        for (Msg msg : Msg.values()) {
            String name = msg.name();
            if (name.startsWith("HELP_") && (admin || !name.startsWith("HELP_ADMIN_"))) {
                send(sender, msg);
            }
        }
    }

    public String template(Msg msg) {
        return msg.text();
    }

    /**
     * Raw values join the text around them, which then gets PlaceholderAPI and colours. Plain
     * values are appended afterwards, between those parts, so a tag, & code or %placeholder% in
     * a name is shown as typed; § is dropped from them for the same reason.
     */
    public String format(Player player, String text, Placeholders ph) {
        StringBuilder out = new StringBuilder();
        StringBuilder part = new StringBuilder();
        Matcher m = KEY.matcher(text);
        int last = 0;
        while (m.find()) {
            part.append(text, last, m.start());
            last = m.end();
            String key = m.group(1);
            if (ph.raw.containsKey(key)) {
                part.append(ph.raw.get(key));
            } else if (ph.plain.containsKey(key)) {
                out.append(finish(player, part)).append(ph.plain.get(key).replace("\u00a7", ""));
                part.setLength(0);
            } else {
                part.append(m.group());
            }
        }
        part.append(text, last, text.length());
        return out.append(finish(player, part)).toString();
    }

    private static String finish(Player player, StringBuilder part) {
        String text = part.toString();
        if (player != null && !text.isEmpty()
                && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            text = PlaceholderHook.apply(player, text);
        }
        return Text.colorize(text);
    }
}
