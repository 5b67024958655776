package com.dortaria.diffusion.command.commands.control.client;

/**
 * The outcome of replacing, loading or checking the licence.
 */
public enum ReplaceLicenceResponse {
    /** The licence was replaced. */
    LICENCE_REPLACEMENT_SUCCESS,
    /** The licence file is not a valid licence. */
    LICENCE_FILE_INVALID,
    /** There is no licence file. */
    LICENCE_FILE_MISSING,
    /** The licence's dates are not valid. */
    FILE_DATE_INVALID,
    /** The licence has expired. */
    LICENCE_EXPIRED,
    /** The licence is not valid for this version. */
    LICENCE_INVALID_FOR_VERSION,
    /** The licence does not cover this host's IP address. */
    LICENCE_NOT_LICENSED_FOR_IP_ADDRESS,
    /** The licence does not cover this host's MAC address. */
    LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS,
    /** The host's addresses could not be looked up. */
    LICENCE_UNABLE_TO_LOOK_UP_ADDRESS,
    /** The external licence verifier has changed. */
    EXTERNAL_LICENCE_VERIFIER_CHANGED,
    /** The failure has no other reason. */
    UNKNOWN_ERROR
}
