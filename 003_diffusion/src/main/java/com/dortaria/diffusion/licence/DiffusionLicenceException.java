package com.dortaria.diffusion.licence;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;

/**
 * Exception thrown when there is a problem with a licence.
 */
public final class DiffusionLicenceException extends RuntimeException {
    
    private static final long serialVersionUID = 541380568442177296L;
    
    /**
     * Response type reported for this failure. Only the constructor that takes a type can set
     * anything other than UNKNOWN_ERROR, and it stores the value as given, null included.
     */
    private final ReplaceLicenceResponse type;

    /**
     * Constructor.
     * 
     * @param reason - exception message
     * @param type - the response type describing the problem
     */
    public DiffusionLicenceException(
            final String reason,
            final ReplaceLicenceResponse type) {
        
        super(reason);
        this.type = type;
    }

    /**
     * Constructor.
     * 
     * @param exception - the cause
     */
    public DiffusionLicenceException(final Exception exception) {
        super(exception);
        // A wrapped cause carries no response type of its own, so it is reported as UNKNOWN_ERROR.
        this.type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * Constructor.
     * 
     * @param reason - exception message
     */
    public DiffusionLicenceException(final String reason) {
        super(reason);
        this.type = ReplaceLicenceResponse.UNKNOWN_ERROR;
    }

    /**
     * Getter.
     */
    public ReplaceLicenceResponse getType() {
        return type;
    }
    
}
