/*
 * Plain mutable record with public fields and no checks; the single constructor sets every field,
 * and any field can be changed afterwards.
 */
package br.com.ixdaro.target.app.android.model;

/**
 * Uma parte de um download ainda não descompactada (o html ou um pacote de imagens), como fica
 * guardada no tempDownload*.json.
 */
public final class PendingComponent {

	public String type;

	public String filePath;

	public String uuidOwner;

	public String uuidDifference;

	public long size;

	public int index;

	public int progress;

	public PendingComponent(String type, String filePath, String uuidOwner, String uuidDifference, long size,
			int index, int progress) {
		this.type = type;
		this.filePath = filePath;
		this.uuidOwner = uuidOwner;
		this.uuidDifference = uuidDifference;
		this.size = size;
		this.index = index;
		this.progress = progress;
	}
}
