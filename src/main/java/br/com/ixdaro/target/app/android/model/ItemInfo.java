package br.com.ixdaro.target.app.android.model;

public final class ItemInfo {
	
	public String name;
	/**
	 * start, end and kind are visible only within this package, unlike name and label.
	 */
	int start;
	int end;
	public String label;
	String kind;
	
	public ItemInfo(String paramString1, int paramStart, int paramEnd, String paramString2, String paramString3) {
		this.name = paramString1;
		this.start = paramStart;
		this.end = paramEnd;
		this.label = paramString2;
		this.kind = paramString3;
	}
}
