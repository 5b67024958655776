/*
 * Checked exception that carries an ErrorReport. The report is built from the message and from the
 * line and column of the start token of the parser rule context.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.types.ErrorReportImpl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Exception wrapping {@link ErrorReport}.
 *
 */
@SuppressFBWarnings(
    value = "SE_BAD_FIELD"
)
final class ErrorReportException extends CheckedDiffusionException {

  private final ErrorReport error;

  ErrorReportException(ParserRuleContext context, String message) {
    super(message);

    // Requires context.start to be non-null.
    error = new ErrorReportImpl(
        message,
        context.start.getLine(),
        context.start.getCharPositionInLine()
    );
  }

  ErrorReport getError() {
    return error;
  }

}
