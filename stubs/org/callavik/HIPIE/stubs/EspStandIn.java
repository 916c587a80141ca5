package org.callavik.HIPIE.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * A small stand-in for an HPCC ESP server, written for this project, answering the stand-in
 * client classes in stubs/ (plain HTTP, JSON in and out, 127.0.0.1 only).
 *
 * Usage: EspStandIn <espPort> <attributesPort> <dataDir> (attributesPort 0: no attributes service)
 *
 * Both ports answer HEAD with 200. Parameters come from the query string and/or a JSON body.
 * Errors are answered as {"Exceptions":[{"Code":n,"Message":"..."}]}; an unknown workunit gives
 * code 20052.
 *
 * Workunits are kept in memory only. WUIDs look like W20261217-123456-1 and a later one always
 * sorts higher as a string. State rule: ECL containing "FAIL(" (any case) is "failed"; else
 * ECL containing "SLEEP(" is "running" (not for a compile, which is never running); else
 * "completed".
 *
 * dataDir layout:
 *   clusters.txt              one target cluster name a line (mythor, hthor, myroxie ...)
 *   files/a/b/name            logical file a::b::name (lower case); first line its columns,
 *                             "name:TYPE,name2:TYPE2", then one record a line
 *   attributes/module/name    text of the ECL attribute module/name (written by SaveAttribute)
 *
 * ESP port: /WsWorkunits/WUInfo.json (Wuid), WUQuery.json (Jobname, Owner, Cluster, '*' as
 * wildcard), WURun.json and WUCompile.json (a workunit), /WsTopology/TpListTargetClusters.json,
 * /WsDfu/DFUFileView.json (Scope), /WsDfu/DFUGetDataColumns.json (OpenLogicalName).
 * Attributes port: /WsAttributes/SaveAttribute.json (ModuleName, AttributeName, Text),
 * /WsAttributes/FindAttributes.json (all attributes with their text).
 */
public class EspStandIn {
	private static final DateTimeFormatter WUID_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter MODIFIED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	private final File dataDir;
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private final List<JSONObject> workunits = new ArrayList<JSONObject>(); // oldest first
	private long wuidSecond;
	private int wuidSeq;

	private interface Service {
		Object answer(String path, JSONObject params) throws Exception;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: EspStandIn <espPort> <attributesPort> <dataDir>");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
		System.out.println("Stand-in ESP on 127.0.0.1:" + args[0] + ", attributes port " + args[1] + ", data in " + args[2]);
	}

	/**
	 * Starts the service(s) in this process; call stop() when done.
	 */
	public static EspStandIn start(int espPort, int attributesPort, File dataDir) throws IOException {
		EspStandIn esp = new EspStandIn(dataDir);
		esp.listen(espPort, esp::esp);
		if (attributesPort != 0)
			esp.listen(attributesPort, esp::attributes);
		return esp;
	}

	private EspStandIn(File dataDir) {
		this.dataDir = dataDir;
	}

	public void stop() {
		for (HttpServer s : servers)
			s.stop(0);
	}

	private void listen(int port, Service service) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			try {
				if (ex.getRequestMethod().equals("HEAD")) {
					ex.sendResponseHeaders(200, -1);
					return;
				}
				Object answer;
				try {
					JSONObject params = new JSONObject();
					String query = ex.getRequestURI().getRawQuery();
					if (query != null)
						for (String kv : query.split("&")) {
							String[] p = kv.split("=", 2);
							params.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
						}
					String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
					if (!body.isEmpty())
						params.putAll((JSONObject) JSONValue.parse(body));
					answer = service.answer(ex.getRequestURI().getPath(), params);
				} catch (Exception e) {
					answer = error(500, String.valueOf(e));
				}
				byte[] out = JSONValue.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json");
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			} finally {
				ex.close();
			}
		});
		server.start();
		servers.add(server);
	}

	private Object esp(String path, JSONObject p) throws Exception {
		switch (path) {
		case "/WsWorkunits/WUInfo.json":
			for (JSONObject wu : workunits)
				if (wu.get("Wuid").equals(p.get("Wuid")))
					return wu;
			return error(20052, "Cannot open workunit " + p.get("Wuid"));
		case "/WsWorkunits/WUQuery.json": {
			JSONArray found = new JSONArray();
			for (int i = workunits.size() - 1; i >= 0; i--)
				if (like(workunits.get(i), p, "Jobname") && like(workunits.get(i), p, "Owner") && like(workunits.get(i), p, "Cluster"))
					found.add(workunits.get(i));
			return map("Workunits", found);
		}
		case "/WsWorkunits/WURun.json":
		case "/WsWorkunits/WUCompile.json": {
			JSONObject wu = new JSONObject(p);
			String ecl = text(p, "ECL").toUpperCase();
			wu.put("Wuid", newWuid());
			wu.put("State", ecl.contains("FAIL(") ? "failed" : ecl.contains("SLEEP(") && path.endsWith("Run.json") ? "running" : "completed");
			workunits.add(wu);
			return wu;
		}
		case "/WsTopology/TpListTargetClusters.json":
			return map("Clusters", clusters());
		case "/WsDfu/DFUFileView.json": {
			String scope = text(p, "Scope").replaceFirst("^~", "").toLowerCase();
			File[] entries = logicalFile(scope).listFiles();
			JSONArray files = new JSONArray();
			if (entries != null) {
				Arrays.sort(entries);
				for (File f : entries)
					files.add(f.isDirectory() ? map("Directory", f.getName())
							: map("Name", (scope.isEmpty() ? "" : scope + "::") + f.getName(), "RecordCount", Math.max(0, lines(f).size() - 1),
									"Modified", MODIFIED.format(Instant.ofEpochMilli(f.lastModified())),
									"ClusterName", clusters().isEmpty() ? "" : clusters().get(0)));
			}
			return map("Files", files);
		}
		case "/WsDfu/DFUGetDataColumns.json": {
			File f = logicalFile(text(p, "OpenLogicalName"));
			if (!f.isFile() || lines(f).isEmpty())
				return error(404, "Cannot find logical file " + p.get("OpenLogicalName"));
			JSONArray columns = new JSONArray();
			for (String column : lines(f).get(0).split(",")) {
				String[] nt = column.split(":", 2);
				columns.add(map("ColumnLabel", nt[0].trim(), "ColumnType", nt.length > 1 ? nt[1].trim() : "STRING"));
			}
			return map("Columns", columns);
		}
		}
		return error(404, "Unknown method " + path);
	}

	private Object attributes(String path, JSONObject p) throws Exception {
		File root = new File(dataDir, "attributes");
		switch (path) {
		case "/WsAttributes/SaveAttribute.json": {
			String module = text(p, "ModuleName"), name = text(p, "AttributeName");
			if (!plainName(module) || !plainName(name))
				return error(400, "Invalid attribute name " + module + "/" + name);
			File f = new File(new File(root, module), name);
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), text(p, "Text"));
			return map("ModuleName", module, "AttributeName", name);
		}
		case "/WsAttributes/FindAttributes.json": {
			JSONArray found = new JSONArray();
			File[] modules = root.listFiles(File::isDirectory);
			if (modules != null) {
				Arrays.sort(modules);
				for (File m : modules) {
					File[] names = m.listFiles(File::isFile);
					Arrays.sort(names);
					for (File f : names)
						found.add(map("ModuleName", m.getName(), "AttributeName", f.getName(), "Text", Files.readString(f.toPath())));
				}
			}
			return map("Attributes", found);
		}
		}
		return error(404, "Unknown method " + path);
	}

	private String newWuid() {
		long now = System.currentTimeMillis() / 1000;
		if (now > wuidSecond) {
			wuidSecond = now;
			wuidSeq = 1;
		} else if (++wuidSeq > 9) {
			// keep the suffix one digit, so that string order stays time order
			wuidSecond++;
			wuidSeq = 1;
		}
		return "W" + WUID_TIME.format(Instant.ofEpochSecond(wuidSecond)) + "-" + wuidSeq;
	}

	private List<String> clusters() throws IOException {
		File f = new File(dataDir, "clusters.txt");
		return f.exists() ? lines(f) : new ArrayList<String>();
	}

	// The file or folder of a logical name or scope: a::b::c is files/a/b/c.
	private File logicalFile(String name) throws IOException {
		File f = new File(dataDir, "files");
		for (String part : name.replaceFirst("^~", "").toLowerCase().split("::"))
			if (!part.isEmpty()) {
				if (!plainName(part))
					throw new IOException("Invalid logical name " + name);
				f = new File(f, part);
			}
		return f;
	}

	private static boolean plainName(String name) {
		return !name.isEmpty() && !name.startsWith(".") && !name.contains("/") && !name.contains("\\");
	}

	// The lines of a file that are not blank, trimmed.
	private static List<String> lines(File f) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(f.toPath()))
			if (!line.isBlank())
				lines.add(line.trim());
		return lines;
	}

	private static String text(JSONObject p, String key) {
		return p.get(key) == null ? "" : p.get(key).toString();
	}

	// Whether field key of wu matches the '*' pattern given in p (no pattern matches all).
	private static boolean like(JSONObject wu, JSONObject p, String key) {
		if (p.get(key) == null)
			return true;
		String[] parts = p.get(key).toString().split("\\*", -1);
		for (int i = 0; i < parts.length; i++)
			parts[i] = Pattern.quote(parts[i]);
		return Pattern.compile(String.join(".*", parts), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text(wu, key)).matches();
	}

	private static JSONObject map(Object... keysAndValues) {
		JSONObject m = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static JSONObject error(int code, String message) {
		JSONArray exceptions = new JSONArray();
		exceptions.add(map("Code", code, "Message", message));
		return map("Exceptions", exceptions);
	}
}
