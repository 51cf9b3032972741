package br.com.ixdaro.target.app.android.model;

/**
 * Pairs a numeric error code with its message text.
 */
public final class ErrorInfo {
	
	public int errorCode;
	
	public String errorMessage;
	
	public ErrorInfo(int paramErrorCode, String paramErrorMessage) {
		this.errorCode = paramErrorCode;
		this.errorMessage = paramErrorMessage;
	}
}
