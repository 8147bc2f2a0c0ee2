/*
 * Replacement of the maker's utility library com.syravio.streamline, written from the project's callers.
 */
package com.syravio.streamline.apikey;

/**
 * Tells whether an API key may call a service.
 */
public interface ApiKeyValidator {

    public boolean isValid(String apiKey) throws Exception;
}
