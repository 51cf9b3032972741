/*
 * Pairs one MetaDados record with its list of PendingComponent entries, which the constructor
 * accepts as a raw List.
 */
package br.com.ixdaro.target.app.android.model;

import java.util.List;

public final class MetaDadosEntries {

	public MetaDados metaDados;

	public List<PendingComponent> entries;

	public MetaDadosEntries(MetaDados metaDados, List entries) {
        this.metaDados = metaDados;
        this.entries = entries;
	}
}
