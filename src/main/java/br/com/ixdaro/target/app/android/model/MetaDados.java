/*
 * Value object for one offline or presentation: institution code and uuid, year, offline uuid,
 * names, dates, type, total size, and the per-image sizes and count. Every field is fixed by the
 * constructor except sizeImages and countImages, which have setters so image data can be filled in
 * later. The parcel holds all fourteen fields in declaration order, and the Creator reads them
 * back in that same order into locals before calling the constructor.
 */
package br.com.ixdaro.target.app.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadados de um offline ou apresentação, como vêm do servidor e como ficam no files.json.
 */
public final class MetaDados implements Parcelable {

	private String dataDownload;
	private int codigoInstituicao;
	private int ano;
	private String uuidInstituicao;
	private String offlineUuid;
	private String sigla;
	private String nameInst;
	private String startedDate;
	private String name;
	private String finishedDate;
	private String type;
	private long size;
	/**
	 * The constructor takes a raw List, and the getter returns that same list instance, not a
	 * copy.
	 */
	private List<Long> sizeImages;
	private int countImages;

	/**
	 * The parameter order mirrors the field order and the parcel order; codigoInstituicao and ano
	 * are adjacent ints, so swapping them still compiles but mixes up the values.
	 */
	public MetaDados(String dataDownload, int codigoInstituicao, int ano, String uuidInstituicao, String offlineUuid,
			String sigla, String nameInst, String startedDate, String name, String finishedDate, String type, long size,
			List sizeImages, int countImages) {
		this.dataDownload = dataDownload;
		this.codigoInstituicao = codigoInstituicao;
		this.ano = ano;
		this.uuidInstituicao = uuidInstituicao;
		this.offlineUuid = offlineUuid;
		this.sigla = sigla;
		this.nameInst = nameInst;
		this.startedDate = startedDate;
		this.name = name;
		this.finishedDate = finishedDate;
		this.type = type;
		this.size = size;
		this.sizeImages = sizeImages;
		this.countImages = countImages;
	}

	public String getDataDownload() {
		return dataDownload;
	}

	public int getCodigoInstituicao() {
		return codigoInstituicao;
	}

	public int getAno() {
		return ano;
	}

	public String getUuidInstituicao() {
		return uuidInstituicao;
	}

	public String getOfflineUuid() {
		return offlineUuid;
	}

	public String getSigla() {
		return sigla;
	}

	public String getNameInst() {
		return nameInst;
	}

	public String getStartedDate() {
		return startedDate;
	}

	public String getName() {
		return name;
	}

	public String getFinishedDate() {
		return finishedDate;
	}

	public String getType() {
		return type;
	}

	public long getSize() {
		return size;
	}

	public List<Long> getSizeImages() {
		return sizeImages;
	}

	public void setSizeImages(List<Long> sizeImages) {
		this.sizeImages = sizeImages;
	}

	public int getCountImages() {
		return countImages;
	}

	public void setCountImages(int countImages) {
		this.countImages = countImages;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(dataDownload);
		out.writeInt(codigoInstituicao);
		out.writeInt(ano);
		out.writeString(uuidInstituicao);
		out.writeString(offlineUuid);
		out.writeString(sigla);
		out.writeString(nameInst);
		out.writeString(startedDate);
		out.writeString(name);
		out.writeString(finishedDate);
		out.writeString(type);
		out.writeLong(size);
		// writeList tags each element with its type, so readList below can rebuild the Longs using
		// Long's class loader.
		out.writeList(sizeImages);
		out.writeInt(countImages);
	}

	public static final Parcelable.Creator<MetaDados> CREATOR = new Parcelable.Creator<MetaDados>() {
		public MetaDados createFromParcel(Parcel in) {
			String dataDownload = in.readString();
			int codigoInstituicao = in.readInt();
			int ano = in.readInt();
			String uuidInstituicao = in.readString();
			String offlineUuid = in.readString();
			String sigla = in.readString();
			String nameInst = in.readString();
			String startedDate = in.readString();
			String name = in.readString();
			String finishedDate = in.readString();
			String type = in.readString();
			long size = in.readLong();
			// readList fills a freshly created ArrayList, so a restored object always has a
			// non-null, mutable list.
			List<Long> sizeImages = new ArrayList<Long>();
			in.readList(sizeImages, Long.class.getClassLoader());
			// countImages is read as the final argument, after sizeImages, matching its last place
			// in writeToParcel.
			return new MetaDados(dataDownload, codigoInstituicao, ano, uuidInstituicao, offlineUuid, sigla, nameInst,
					startedDate, name, finishedDate, type, size, sizeImages, in.readInt());
		}

		public MetaDados[] newArray(int size) {
			return new MetaDados[size];
		}
	};
}
