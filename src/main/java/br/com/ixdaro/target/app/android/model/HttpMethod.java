/*
 * The three request methods a download task can pick between.
 */
package br.com.ixdaro.target.app.android.model;

public enum HttpMethod {

	GET,

	HEAD,

	POST;
}
