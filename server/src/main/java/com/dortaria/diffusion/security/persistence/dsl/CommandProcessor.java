package com.dortaria.diffusion.security.persistence.dsl;

/**
 * Receives the commands read from a store script. Each command returns a
 * {@link CommandResult}; a failed result becomes an error of the script.
 */
public interface CommandProcessor {

    /**
     * The outcome of a command.
     */
    final class CommandResult {

        private static final CommandResult SUCCESS = new CommandResult(null);

        private final String errorMessage;

        private CommandResult(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * @return the result of a command that succeeded
         */
        public static CommandResult success() {
            return SUCCESS;
        }

        /**
         * @param errorMessage why the command failed
         * @return the result of a command that failed
         */
        public static CommandResult failure(String errorMessage) {
            return new CommandResult(errorMessage);
        }

        /**
         * @return why the command failed, or {@code null} if it succeeded
         */
        public String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public String toString() {
            return errorMessage == null ? "success" : errorMessage;
        }
    }
}
