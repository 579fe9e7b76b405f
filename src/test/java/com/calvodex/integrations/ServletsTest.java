/*
 * Integration tests that start an embedded Jetty server on the webapp directory and post
 * form-encoded actions to its register and meta paths. All tests share one temporary directory,
 * set as plugin.dir before startup, and read back the files written there. The call helper turns
 * any non-200 status into an "HTTP code" string.
 */
package com.calvodex.integrations;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServletsTest {

	private static Server server;
	private static File pluginDir;

	@BeforeClass
	public static void start() throws Exception {
		pluginDir = Files.createTempDirectory("plugin").toFile();
		System.setProperty("plugin.dir", pluginDir.getPath());
		// Port 0 lets the system pick a free port, which call reads back through server.getURI().
		server = new Server(new java.net.InetSocketAddress("localhost", 0));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String call(String path, String action, String id, String data) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) server.getURI().resolve(path).toURL().openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		// Only id and data are URL-encoded, so action must contain no reserved characters.
		out.write(("action=" + action + "&id=" + URLEncoder.encode(id, "UTF-8") + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
		out.close();
		if (conn.getResponseCode() != 200)
			return "HTTP " + conn.getResponseCode();
		// The \A delimiter makes the Scanner return the whole body as one token.
		Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
		return in.hasNext() ? in.next() : "";
	}

	@Test
	public void registerProductRecordsEachModuleOnce() throws Exception {
		// Posting leads twice and lead once yields crm=leads_deals_lead, so each distinct module
		// is kept once, in first-seen order.
		for (String data : new String[] { "{\"product\":\"crm\",\"module\":\"leads\"}", "{\"product\":\"crm\",\"module\":\"deals\"}",
				"{\"product\":\"crm\",\"module\":\"leads\"}", "{\"product\":\"crm\",\"module\":\"lead\"}",
				"{\"product\":\"erp\",\"module\":\"ledger\"}" })
			assertEquals("Success", new JSONObject(call("register", "registerProduct", "acme", data)).getString("result"));
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(new File(pluginDir, "acme/register.properties"));
		props.load(fis);
		fis.close();
		assertEquals("leads_deals_lead", props.getProperty("crm"));
		assertEquals("ledger", props.getProperty("erp"));
	}

	@Test
	public void pushMetaStoresJsonInsidePluginDir() throws Exception {
		String data = "{\"product\":\"crm\",\"module\":\"leads\",\"fields\":[\"name\"]}";
		// The id ../../esc is expected to end up as esc directly under the plugin directory.
		assertEquals("{\"result\":\"Success\"}", call("meta", "pushMeta", "../../esc", data));
		File file = new File(pluginDir, "esc/crmleads.json");
		assertTrue(new JSONObject(data).similar(new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"))));
	}

	@Test
	public void dataWithoutModuleAnswersErrorAndWritesNothing() throws Exception {
		assertEquals("HTTP 500", call("register", "registerProduct", "nomod", "{\"product\":\"crm\"}"));
		assertEquals("HTTP 500", call("meta", "pushMeta", "nomod", "{\"product\":\"crm\"}"));
		// Neither failing call may create a directory for the id.
		assertFalse(new File(pluginDir, "nomod").exists());
	}
}
