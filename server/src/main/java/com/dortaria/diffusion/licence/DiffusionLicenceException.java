package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * An exception indicating that something is wrong with a licence.
 */
@SuppressWarnings("WeakerAccess")
public final class DiffusionLicenceException extends DiffusionRuntimeException {
    /**
     * Fixed so serialized instances stay readable; changing it breaks deserialization of earlier
     * serialized forms.
     */
    private static final long serialVersionUID = 541380568442177296L;

    /**
     * Null only when null is passed to the two-argument constructor. Every other constructor sets
     * UNKNOWN_ERROR.
     */
    private final ReplaceLicenceResponse type;

    /**
     * @param msg the text message
     * @param type the type of error
     */
    public DiffusionLicenceException(String msg, ReplaceLicenceResponse type) {
        super(msg);
        // Stored as given, with no null check.
        this.type = type;
    }

    /**
     * @param message the text message
     */
    public DiffusionLicenceException(String message) {
        super(message);
        this.type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * @return the type
     */
    public final ReplaceLicenceResponse getType() {
        return type;
    }

    /**
     * @param cause the cause
     */
    public DiffusionLicenceException(Exception cause) {
        // Chosen by overload resolution for Exception causes. It sets the same UNKNOWN_ERROR type
        // as the Throwable constructor.
        super(cause);
        this.type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * @param cause the cause
     */
    public DiffusionLicenceException(Throwable cause) {
        super(cause);
        this.type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * @param message the message
     * @param cause the cause
     */
    public DiffusionLicenceException(String message, Throwable cause) {
        super(message, cause);
        this.type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }
}
