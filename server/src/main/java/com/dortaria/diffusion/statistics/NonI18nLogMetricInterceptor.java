package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.LogCounter;
import com.dortaria.repackaged.picocontainer.Disposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.filter.AbstractFilter;

import net.jcip.annotations.ThreadSafe;

/**
 * Counts the log entries that do not come from an {@link I18nLogger}, such as
 * those of third-party libraries, in the log statistics under the code
 * {@value #CODE}. It hooks a filter into the Log4j configuration, and hooks it
 * in again whenever the configuration changes; with no Log4j core logger
 * context there is nothing to count.
 */
@ThreadSafe
public final class NonI18nLogMetricInterceptor implements Disposable, PropertyChangeListener {

    /**
     * The code under which the entries are counted.
     */
    public static final String CODE = "NON_I18N";

    private static final String I18N_LOGGER = I18nLogger.class.getName();

    private final CountingFilter filter;
    private final LoggerContext context;

    /**
     * Constructor.
     *
     * @param logStatistics the log statistics
     */
    public NonI18nLogMetricInterceptor(LogStatistics logStatistics) {
        filter = new CountingFilter(logStatistics.newCounter(CODE));
        final Object ctx = LogManager.getContext(false);
        context = ctx instanceof LoggerContext ? (LoggerContext) ctx : null;
        if (context != null) {
            context.addPropertyChangeListener(this);
            attach(context.getConfiguration());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (LoggerContext.PROPERTY_CONFIG.equals(event.getPropertyName()) &&
            event.getNewValue() instanceof Configuration) {
            attach((Configuration) event.getNewValue());
        }
    }

    @Override
    public void dispose() {
        if (context != null) {
            context.removePropertyChangeListener(this);
            context.getConfiguration().getRootLogger().removeFilter(filter);
        }
    }

    private void attach(Configuration configuration) {
        configuration.getRootLogger().removeFilter(filter);
        configuration.getRootLogger().addFilter(filter);
    }

    /**
     * Counts the entries that do not come from an {@link I18nLogger}; it
     * neither accepts nor denies any.
     */
    private static final class CountingFilter extends AbstractFilter {

        private final LogCounter counter;

        CountingFilter(LogCounter counter) {
            super(Filter.Result.NEUTRAL, Filter.Result.NEUTRAL);
            this.counter = counter;
        }

        @Override
        public Filter.Result filter(LogEvent event) {
            if (!I18N_LOGGER.equals(event.getLoggerFqcn())) {
                counter.increment(event.getLevel().getStandardLevel().name());
            }
            return Filter.Result.NEUTRAL;
        }
    }
}
