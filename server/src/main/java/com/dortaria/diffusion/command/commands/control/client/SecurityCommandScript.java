package com.dortaria.diffusion.command.commands.control.client;

import net.jcip.annotations.Immutable;

/**
 * A script of commands that changes the security or the system authentication store.
 */
@Immutable
public final class SecurityCommandScript {

    private final String script;

    /**
     * Constructor.
     *
     * @param script the script
     */
    public SecurityCommandScript(String script) {
        this.script = script;
    }

    /**
     * @return the script
     */
    public String getScript() {
        return script;
    }

    @Override
    public String toString() {
        return "SecurityCommandScript[" + "script=" + script + ']';
    }
}
