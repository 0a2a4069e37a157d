package obvifen.server;

import obvifen.serverinfomanager.ServerInfoManagerInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the server settings from their XML files.
 */
public class ServerXMLConverter {
	/**
	 * From &lt;ServerInfoManagerInfo port updateInterval&gt; holding
	 * &lt;DataBaseInfo driver url database user password tablePrefix/&gt;.
	 */
	public static ServerInfoManagerInfo createServerManagerInfo(Document document) {
		Element root = document.getDocumentElement();
		Element db = (Element) root.getElementsByTagName("DataBaseInfo").item(0);
		DataBaseInfo dataBaseInfo = new DataBaseInfo(db.getAttribute("driver"), db.getAttribute("url"),
				db.getAttribute("database"), db.getAttribute("user"), db.getAttribute("password"),
				db.getAttribute("tablePrefix"));
		return new ServerInfoManagerInfo(dataBaseInfo, Integer.parseInt(root.getAttribute("port")),
				Long.parseLong(root.getAttribute("updateInterval")));
	}
}
