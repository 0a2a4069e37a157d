package obvifen.server;

/**
 * Where a database is and how to log in to it; tablePrefix starts the name of each table.
 */
public class DataBaseInfo {
	private String driver;
	private String url;
	private String database;
	private String user;
	private String password;
	private String tablePrefix;

	public DataBaseInfo(String driver, String url, String database, String user, String password,
						String tablePrefix) {
		this.driver = driver;
		this.url = url;
		this.database = database;
		this.user = user;
		this.password = password;
		this.tablePrefix = tablePrefix;
	}

	public String getDriver() {
		return driver;
	}

	public String getDatabase() {
		return database;
	}

	public String getTablePrefix() {
		return tablePrefix;
	}

	/**
	 * The JDBC URL: url, database, user and password joined, e.g.
	 * jdbc:mariadb://localhost:3306/obvifen?user=obvifen&amp;password=obvifen
	 */
	public String createDSN() {
		return url + database + "?user=" + user + "&password=" + password;
	}
}
