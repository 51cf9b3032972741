package br.com.ixdaro.target.app.android.model;

/**
 * The row last picked in a file list: its position and its file type.
 */
public final class ErrorInfo {
	
	public int position;
	
	public String type;
	
	public ErrorInfo(int position, String type) {
		this.position = position;
		this.type = type;
	}
}
