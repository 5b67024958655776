package com.dortaria.diffusion.rest;

import net.jcip.annotations.Immutable;

/**
 * The response of a REST endpoint: an HTTP status code and a JSON body.
 */
public interface RestResponse {

    /**
     * @return the body
     */
    String getResponse();

    /**
     * @return the HTTP status code
     */
    int getStatusCode();

    /**
     * A successful response, with status 200.
     */
    @Immutable
    final class ValidRestResponse implements RestResponse {
        private static final int OK = 200;

        private final String theResponse;

        /**
         * Constructor.
         *
         * @param response the body
         */
        public ValidRestResponse(String response) {
            theResponse = response;
        }

        @Override
        public String getResponse() {
            return theResponse;
        }

        @Override
        public int getStatusCode() {
            return OK;
        }
    }
}
