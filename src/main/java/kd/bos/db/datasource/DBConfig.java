package kd.bos.db.datasource;

import java.util.Objects;

/**
 * The connection settings of one database; equal configs share connections.
 */
public class DBConfig {
	private final String url;
	private final String user;
	private final String password;

	public DBConfig(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	/** True when both name the same physical database, so one SQL statement can join them. */
	public boolean canSharing(DBConfig other) {
		// Compares the URL only, so configs with different users on one database may still be
		// joined in one statement.
		return other != null && url.equals(other.url);
	}

	@Override
	public boolean equals(Object o) {
		// The password is not part of equality, so configs differing only in it share connections.
		// The URL must not be null.
		return o instanceof DBConfig && url.equals(((DBConfig) o).url) && Objects.equals(user, ((DBConfig) o).user);
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, user);
	}

	@Override
	public String toString() {
		return user + '@' + url;
	}
}
