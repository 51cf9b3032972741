package br.com.ixdaro.target.app.android.model;

public final class StatusFlags {

	public boolean cached;

	public boolean success;

	public String note;

	/**
	 * Arguments come in the order success, cached, the reverse of the field declaration order.
	 */
	public StatusFlags(boolean paramSuccess, boolean paramCached, String paramNote) {
		this.success = paramSuccess;
		this.cached = paramCached;
		this.note = paramNote;
	}
}
