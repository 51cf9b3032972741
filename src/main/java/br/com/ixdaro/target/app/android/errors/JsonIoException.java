/*
 * Final IOException subtype with only the default no-argument constructor.
 */
package br.com.ixdaro.target.app.android.errors;

import java.io.IOException;

public final class JsonIoException extends IOException {
}
