package com.dortaria.diffusion.logs.i18n;

/**
 * Counts the entries logged by {@link I18nLogger} for one message code, by level.
 */
public interface LogCounter {

    /**
     * Count an entry logged at trace level.
     */
    void incrementTrace();

    /**
     * Count an entry logged at debug level.
     */
    void incrementDebug();

    /**
     * Count an entry logged at info level.
     */
    void incrementInfo();

    /**
     * Count an entry logged at warn level.
     */
    void incrementWarn();

    /**
     * Count an entry logged at error level.
     */
    void incrementError();

    /**
     * Count an entry logged at the named level; a level other than trace, debug, info or warn counts as error.
     *
     * @param level the name of the level
     */
    default void increment(String level) {
        switch (level) {
        case "TRACE":
            incrementTrace();
            break;
        case "DEBUG":
            incrementDebug();
            break;
        case "INFO":
            incrementInfo();
            break;
        case "WARN":
            incrementWarn();
            break;
        default:
            incrementError();
            break;
        }
    }
}
