// Stand-in for Mojang's command library (Brigadier): a command failure whose message reaches the sender.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's takes an exception type, not a string.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
