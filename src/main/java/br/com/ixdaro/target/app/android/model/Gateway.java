/*
 * Holds the content server's host, port and path plus the institution id, fixed at construction
 * from the login reply, and carries them between screens as a Parcelable.
 */
package br.com.ixdaro.target.app.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Endereço do servidor de conteúdo da instituição, recebido no login.
 */
public final class Gateway implements Parcelable {

	private String host;
	private int port;
	private String path;
	private int institutionId;

	public Gateway(String host, int port, String path, int institutionId) {
		this.host = host;
		this.port = port;
		this.path = path;
		this.institutionId = institutionId;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	public int getInstitutionId() {
		return institutionId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in createFromParcel (host, port, path,
		// institutionId); changing one side alone mixes up the fields.
		out.writeString(host);
		out.writeInt(port);
		out.writeString(path);
		out.writeInt(institutionId);
	}

	public static final Parcelable.Creator<Gateway> CREATOR = new Parcelable.Creator<Gateway>() {
		public Gateway createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads run in the same order as the
			// writes.
			return new Gateway(in.readString(), in.readInt(), in.readString(), in.readInt());
		}

		public Gateway[] newArray(int size) {
			return new Gateway[size];
		}
	};
}
