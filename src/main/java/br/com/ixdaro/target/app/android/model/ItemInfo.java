/*
 * Holds a named item with start and end positions, a label and a kind; only name and label are
 * public.
 */
package br.com.ixdaro.target.app.android.model;

public final class ItemInfo {
	
	public String name;
	int start;
	int end;
	public String label;
	String kind;
	
	public ItemInfo(String name, int start, int end, String label, String kind) {
		this.name = name;
		this.start = start;
		this.end = end;
		this.label = label;
		this.kind = kind;
	}
}
