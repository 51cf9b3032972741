/*
 * Account data shared by the login flow and storage: e-mail, key and session id, plus an
 * institution name and uuid that are set after construction. The three-argument constructor leaves
 * both institution fields null until the setters run. The two-argument one keeps only the e-mail
 * and institution name. The parcel carries all five strings in field order.
 */
package br.com.ixdaro.target.app.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Uma conta: e-mail, chave e sessão, com o nome e o uuid da instituição a que pertence.
 */
public final class Login implements Parcelable {

	private String email;
	private String password;
	private String sessionId;
	private String institution;
	private String uuidInstituicao;

	public Login(String email, String password, String sessionId) {
		this.email = email;
		this.password = password;
		this.sessionId = sessionId;
	}

	/**
	 * Password, session id and institution uuid stay null with this constructor.
	 */
	public Login(String email, String institution) {
		this.email = email;
		this.institution = institution;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getInstitution() {
		return institution;
	}

	public void setInstitution(String institution) {
		this.institution = institution;
	}

	public String getUuidInstituicao() {
		return uuidInstituicao;
	}

	public void setUuidInstituicao(String uuidInstituicao) {
		this.uuidInstituicao = uuidInstituicao;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(email);
		out.writeString(password);
		out.writeString(sessionId);
		out.writeString(institution);
		out.writeString(uuidInstituicao);
	}

	public static final Parcelable.Creator<Login> CREATOR = new Parcelable.Creator<Login>() {
		public Login createFromParcel(Parcel in) {
			// The first three reads fill email, password and sessionId in write order; the
			// institution name and uuid are read next through the setters, matching writeToParcel.
			Login login = new Login(in.readString(), in.readString(), in.readString());
			login.setInstitution(in.readString());
			login.setUuidInstituicao(in.readString());
			return login;
		}

		public Login[] newArray(int size) {
			return new Login[size];
		}
	};
}
