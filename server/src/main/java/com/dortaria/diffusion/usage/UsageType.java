package com.dortaria.diffusion.usage;

/**
 * The part a server plays in usage reporting, as its licence sets it.
 */
public enum UsageType {
    /** The server reports no usage. */
    NONE,
    /** The server records its own usage and that which providers send it. */
    USAGE_COLLECTOR,
    /** The server sends its usage to collectors. */
    USAGE_PROVIDER
}
