package com.dortaria.diffusion.persistence.file.logging;

/**
 * FileDiagnosticLogger.
 */
public interface FileDiagnosticLogger {
}
