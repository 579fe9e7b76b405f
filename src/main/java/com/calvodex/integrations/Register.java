/*
 * Records, per id, which modules have been registered for each product, in a register.properties
 * file under the plugin directory. A "registerProduct" request loads the file if it exists, merges
 * the module into that product's entry and rewrites the whole file. Each product key holds its
 * modules as one underscore-joined string. doPost is synchronized, so concurrent requests to this
 * instance cannot interleave the read-modify-write and lose an entry. Any error returns a 500.
 */
package com.calvodex.integrations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class Register extends HttpServlet {

	private static Logger logger = Logger.getLogger(Register.class.getName());
	private String pluginDir = null;
	
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		pluginDir = System.getProperty("plugin.dir");
		if (pluginDir == null)
			pluginDir = System.getProperty("user.dir") + File.separator + ".." + File.separator + "plugin";
		new File(pluginDir).mkdirs();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "RegisterServlet doGet invoked");
		doPost(request, response);
	}

	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "RegisterServlet doPost invoked");
		try {
			String action = request.getParameter("action");
			if("registerProduct".equals(action)) {
				String data = request.getParameter("data");
				String id = request.getParameter("id");
				// Only id goes through SecurityUtil here; product and module are used as property
				// key and value, not in the path.
				id = SecurityUtil.getInstance().removeDirectoryTraversalChars(id);
				JSONObject dataJSON = new JSONObject(data);
				String product = dataJSON.getString("product");
				String module = dataJSON.getString("module");
				String filePath = pluginDir + File.separator + id + File.separator + "register.properties";
				File file = new File(filePath);
				Properties props = new Properties();
				FileInputStream fis = null;
				FileOutputStream fos = null;
				try {
					if (file.exists()) {
						fis = new FileInputStream(file);
						props.load(fis);
					}
					// The default "" means an unknown product takes the first branch and stores
					// the module alone.
					String value = props.getProperty(product, "");
					if(value.equals("")) {
						props.put(product, module);
					}
					else if(("_" + value + "_").indexOf("_" + module + "_") < 0) {
						props.put(product, value + "_" + module);
					}
					// The file is rewritten even when nothing changed, and store adds a "register"
					// comment line and a timestamp line.
					file.getParentFile().mkdirs();
					fos = new FileOutputStream(file);
					props.store(fos, "register");
				}
				finally {
					if (fis != null) {
						fis.close();
					}
					if (fos != null) {
						fos.close();
					}
				}
				// Success is reported whether the module was newly added or already present.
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
