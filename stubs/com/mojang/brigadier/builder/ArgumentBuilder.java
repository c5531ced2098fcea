// Stand-in for Mojang's command library (Brigadier): builds a command node with its children.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Predicate<S> requirement = s -> true;
    private Command<S> command;

    protected abstract T getThis();

    protected abstract CommandNode<S> newNode(Predicate<S> requirement, Command<S> command);

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** The child is built now, so later changes to its builder do not reach this node. */
    public T then(ArgumentBuilder<S, ?> argument) {
        children.add(argument.build());
        return getThis();
    }

    public CommandNode<S> build() {
        CommandNode<S> node = newNode(requirement, command);
        // Same-named children both stay, first wins; Brigadier merges them.
        node.children.addAll(children);
        return node;
    }
}
