/*
 * Holds loaded and partial flags plus a uuidDifference string; the constructor takes partial
 * before loaded, the reverse of field order.
 */
package br.com.ixdaro.target.app.android.model;

public final class StatusFlags {

	public boolean loaded;

	public boolean partial;

	public String uuidDifference;

	public StatusFlags(boolean partial, boolean loaded, String uuidDifference) {
		this.partial = partial;
		this.loaded = loaded;
		this.uuidDifference = uuidDifference;
	}
}
