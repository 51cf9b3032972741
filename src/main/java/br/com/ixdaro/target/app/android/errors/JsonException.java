/*
 * Final checked exception, created with or without a detail message.
 */
package br.com.ixdaro.target.app.android.errors;

public final class JsonException extends Exception {
    public JsonException() {
        super();
    }

    public JsonException(String message) {
        super(message);
    }
}
