// Stand-in for Minecraft's language: en_us texts from assets/<namespace>/lang/en_us.json on the classpath.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import net.minecraft.network.chat.Component;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> texts = new HashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** Loads the language file of one namespace, as the game does for each loaded mod. */
    public void loadNamespace(String namespace) {
        // Only the en_us file is read here, whereas the game loads the selected language's files
        // and falls back to en_us for keys they lack.
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = Language.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                Map<String, String> loaded = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() { }.getType());
                texts.putAll(loaded);
            }
        } catch (IOException e) {
            System.out.println("Failed to load " + path + ": " + e);
        }
    }

    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    /** Fills %s and %n$s with the arguments in turn; %% is a percent sign. */
    public String format(String key, Object[] args) {
        String pattern = getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            int end = i + 1;
            while (end < pattern.length() && (Character.isDigit(pattern.charAt(end)) || pattern.charAt(end) == '$')) {
                end++;
            }
            if (end < pattern.length() && pattern.charAt(end) == 's') {
                String index = pattern.substring(i + 1, end);
                int argIndex = index.isEmpty() ? next++ : Integer.parseInt(index.replace("$", "")) - 1;
                Object arg = argIndex < args.length ? args[argIndex] : "";
                out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
                i = end;
            } else if (pattern.charAt(i + 1) == '%') {
                out.append('%');
                i++;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
