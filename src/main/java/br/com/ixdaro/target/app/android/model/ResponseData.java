/*
 * Carries a reply's status code and message, a mutable extras map that starts empty, and a DOM
 * document that the two-argument constructor leaves null.
 */
package br.com.ixdaro.target.app.android.model;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public final class ResponseData {

	public int code;

	public String message;

	public Map extras = new HashMap();

	public Document document;

	public ResponseData() {
	}

	public ResponseData(int code, String message) {
		this.code = code;
		this.message = message;
		this.document = null;
	}
}
