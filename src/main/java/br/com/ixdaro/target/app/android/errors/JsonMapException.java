/*
 * Final checked exception with only the default constructor and no message.
 */
package br.com.ixdaro.target.app.android.errors;

public final class JsonMapException extends Exception {
}
