/*
 * Plain bean with four properties that carries the time-stamp switch, the authority URL and the
 * optional user name and password; the setters store values without any checks.
 */
package cz.obvator.sdk.dto;

/**
 * The time-stamp authority (RFC 3161 over HTTP) to ask for a signature time stamp.
 */
public class TSAData {
	private boolean useTSA;
	private String tsaUrl;
	private String tsaUsername;
	private String tsaPassword;

	public boolean isUseTSA() {
		return useTSA;
	}
	public void setUseTSA(boolean useTSA) {
		this.useTSA = useTSA;
	}
	public String getTsaUrl() {
		return tsaUrl;
	}
	public void setTsaUrl(String tsaUrl) {
		this.tsaUrl = tsaUrl;
	}
	public String getTsaUsername() {
		return tsaUsername;
	}
	public void setTsaUsername(String tsaUsername) {
		this.tsaUsername = tsaUsername;
	}
	public String getTsaPassword() {
		return tsaPassword;
	}
	public void setTsaPassword(String tsaPassword) {
		this.tsaPassword = tsaPassword;
	}
}
