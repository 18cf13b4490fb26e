// Stand-in for the host platform (see README.md, "The stand-in host").
package weaver.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import weaver.conn.RecordSet;
import weaver.interfaces.workflow.action.Action;
import weaver.soa.workflow.request.Cell;
import weaver.soa.workflow.request.DetailTable;
import weaver.soa.workflow.request.Property;
import weaver.soa.workflow.request.RequestInfo;
import weaver.soa.workflow.request.Row;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.ws.rs.Path;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the host platform's start: its web server, workflow engine and scheduler, one command each.
 * <pre>
 *   serve [port]                          serve every com.api class with a class-level @Path under /api (default port 8080)
 *   action &lt;Action class&gt; &lt;request.json&gt;  run a workflow action on the request described by the JSON file
 *   job &lt;class&gt;                           create the class and call its execute(), as the scheduler does
 * </pre>
 * request.json: {"requestid": "...", "billid": 1, "mainTable": {"field": "value"},
 * "detailTables": [[{"id": "1", "field": "value"}, ...], ...]}; values may be strings or numbers.
 */
public class HostMain {

    public static final String API_PACKAGE = "com.api";

    private static final String USAGE = "usage: serve [port] | action <Action class> <request.json> | job <class>";

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "serve".equals(args[0])) {
            // The database (and its schema) is opened at start, as the host opens its connection pool.
            RecordSet.getConnection().close();
            int port = startServer(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
            System.out.println("serving /api on port " + port);
            server.join();
            return;
        }
        System.exit(run(args));
    }

    /** Runs the action or job command; returns the exit code (0 when the command ran). */
    public static int run(String... args) {
        try {
            if (args.length == 3 && "action".equals(args[0])) {
                return runAction(args[1], args[2]);
            }
            if (args.length == 2 && "job".equals(args[0])) {
                return runJob(args[1]);
            }
            System.err.println(USAGE);
            return 1;
        } catch (ClassNotFoundException e) {
            System.err.println("error: class not found on the class path: " + e.getMessage());
            return 2;
        } catch (Exception e) {
            System.err.println("error: " + e);
            e.printStackTrace();
            return 3;
        }
    }

    private static Server server;

    /** Starts the web server on port (0: a free port) and returns the port it is bound to. */
    public static synchronized int startServer(int port) throws Exception {
        if (server != null) {
            throw new IllegalStateException("server already started");
        }
        ResourceConfig config = new ResourceConfig();
        for (Class<?> resource : findResourceClasses()) {
            config.register(resource);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        // As the host's servlet container does, form parameters are read before the resources run, so
        // ParamUtil.request2Map sees the fields of a form POST.
        context.addFilter(new FilterHolder(new Filter() {
            @Override
            public void init(FilterConfig filterConfig) {
            }

            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                request.getParameterMap();
                chain.doFilter(request, response);
            }

            @Override
            public void destroy() {
            }
        }), "/api/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/*");
        Server newServer = new Server(port);
        newServer.setHandler(context);
        newServer.start();
        server = newServer;
        return ((ServerConnector) newServer.getConnectors()[0]).getLocalPort();
    }

    /** Concrete classes in com.api (and below) in the class-path directories that have a class-level @Path. */
    static List<Class<?>> findResourceClasses() throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String dir = API_PACKAGE.replace('.', '/');
        Set<String> names = new TreeSet<>();
        Enumeration<URL> roots = loader.getResources(dir);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                File base = new File(URLDecoder.decode(root.getPath(), "UTF-8"));
                Files.walk(base.toPath()).filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                    String relative = base.toPath().relativize(p).toString().replace(File.separatorChar, '/');
                    names.add(dir + "/" + relative);
                });
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
            if (c.isAnnotationPresent(Path.class) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                classes.add(c);
            }
        }
        return classes;
    }

    private static int runAction(String className, String jsonFile) throws Exception {
        Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        if (!Action.class.isAssignableFrom(c)) {
            System.err.println("error: " + className + " is not a workflow action (" + Action.class.getName() + ")");
            return 2;
        }
        JsonObject json;
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(jsonFile)), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        RequestInfo requestInfo = toRequestInfo(json);
        Action action = (Action) c.getDeclaredConstructor().newInstance();
        String result = action.execute(requestInfo);
        System.out.println("result: " + result);
        System.out.println("messageid: " + nullToEmpty(requestInfo.getRequestManager().getMessageid()));
        System.out.println("messagecontent: " + nullToEmpty(requestInfo.getRequestManager().getMessagecontent()));
        return 0;
    }

    /** Builds the request as the workflow engine hands it to an action. */
    public static RequestInfo toRequestInfo(JsonObject json) {
        RequestInfo requestInfo = new RequestInfo();
        requestInfo.setRequestid(text(json.get("requestid")));
        String billid = text(json.get("billid"));
        requestInfo.getRequestManager().setBillid(billid == null || billid.isEmpty() ? 0 : Integer.parseInt(billid));
        List<Property> properties = new ArrayList<>();
        if (json.has("mainTable")) {
            for (Map.Entry<String, JsonElement> field : json.getAsJsonObject("mainTable").entrySet()) {
                properties.add(new Property(field.getKey(), text(field.getValue())));
            }
        }
        requestInfo.getMainTableInfo().setProperty(properties.toArray(new Property[0]));
        List<DetailTable> tables = new ArrayList<>();
        if (json.has("detailTables")) {
            JsonArray detailTables = json.getAsJsonArray("detailTables");
            for (int i = 0; i < detailTables.size(); i++) {
                DetailTable table = new DetailTable();
                table.setTableDBName("dt" + (i + 1));
                List<Row> rows = new ArrayList<>();
                for (JsonElement rowElement : detailTables.get(i).getAsJsonArray()) {
                    Row row = new Row();
                    List<Cell> cells = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> field : rowElement.getAsJsonObject().entrySet()) {
                        if ("id".equals(field.getKey())) {
                            row.setId(text(field.getValue()));
                        } else {
                            cells.add(new Cell(field.getKey(), text(field.getValue())));
                        }
                    }
                    row.setCell(cells.toArray(new Cell[0]));
                    rows.add(row);
                }
                table.setRow(rows.toArray(new Row[0]));
                tables.add(table);
            }
        }
        requestInfo.getDetailTableInfo().setDetailTable(tables.toArray(new DetailTable[0]));
        return requestInfo;
    }

    private static int runJob(String className) throws Exception {
        Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        Method execute;
        try {
            execute = c.getMethod("execute");
        } catch (NoSuchMethodException e) {
            System.err.println("error: " + className + " has no public execute() method");
            return 2;
        }
        execute.invoke(c.getDeclaredConstructor().newInstance());
        System.out.println("job " + className + " done");
        return 0;
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
