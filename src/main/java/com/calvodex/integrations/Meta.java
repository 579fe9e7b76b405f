/*
 * Saves a JSON payload sent with action "pushMeta" as a file under a plugin directory, with one
 * subdirectory per id. init resolves and creates that directory once, and doGet forwards to doPost
 * so both HTTP verbs behave the same. The file name is product and module joined with no separator
 * plus ".json", so id "a", product "p" and module "m" give pluginDir/a/pm.json. Any failure, such
 * as malformed JSON or a missing key, becomes a 500 response.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Meta extends HttpServlet {

	private static Logger logger = Logger.getLogger(Meta.class.getName());
	private String pluginDir = null;

	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		// The "plugin.dir" system property wins; otherwise the directory is a "plugin" folder
		// beside the working directory.
		pluginDir = System.getProperty("plugin.dir");
		if (pluginDir == null)
			pluginDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "plugin";
		new File(pluginDir).mkdirs();
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "MetaServlet doGet invoked");
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "MetaServlet doPost invoked");
		try {
			String action = request.getParameter("action");
			// Any other action, or none, gets an empty 200 response with no body.
			if("pushMeta".equals(action)) {
				String id = request.getParameter("id");
				id = SecurityUtil.getInstance().removeDirectoryTraversalChars(id);
				String data = request.getParameter("data");
				// getString throws when "product" or "module" is absent, which ends in the catch
				// below and a 500.
				JSONObject dataJSON = new JSONObject(data);
				String product = dataJSON.getString("product");
				product = SecurityUtil.getInstance().removeDirectoryTraversalChars(product);
				String module = dataJSON.getString("module");
				module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
				File file = new File(pluginDir + File.separator + id + File.separator + product + module + ".json");
				file.getParentFile().mkdirs();
				file.createNewFile();
				FileWriter writer = null;
				try {
					// FileWriter truncates an existing file, so repeating a push for the same id,
					// product and module replaces the earlier content.
					writer = new FileWriter(file);
					// The stored text is the reserialized JSONObject, so key order and spacing may
					// differ from the request.
					writer.write(dataJSON.toString());
				}
				finally {
					if (writer != null) {
						writer.close();
					}
				}
				JSONObject outputJSON = new JSONObject();
				outputJSON.put("result", "Success");
				response.setContentType("application/json");
				PrintWriter out = response.getWriter();
				out.print(outputJSON.toString());
				out.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
