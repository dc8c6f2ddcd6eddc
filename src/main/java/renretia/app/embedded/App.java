/*
 * Starts the program in an embedded Jetty that serves the Jersey resources of the modules and the
 * static files of the app folder. main reads the port and blocks on the running server.
 * createServer gathers three modules and sorts them by priority, then adds a servlet module that
 * binds the shared settings and the JSON provider and routes every path through Jersey. The
 * GuiceFilter is placed before the DefaultServlet, so a path that no resource takes falls through
 * to the files.
 */
package renretia.app.embedded;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.ServletModule;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.RenreTiaModule;
import renretia.app.AppModule;
import renretia.app.inspection.AppInspectionModule;
import renretia.app.publish.PublishModule;
import renretia.fig.Fig;
import renretia.util.FigUtils;
import renretia.util.ObjectMapperFactory;

/**
 * Starts the program in an embedded Jetty: the web services of the modules, and the
 * <code>app</code> folder of the class path at <code>/</code>. Started as
 * <code>java renretia.app.embedded.App</code> with no arguments, the program runs standalone.
 */
public class App {

    private static final Logger logger = LoggerFactory.getLogger(App.class);

    public static void main(String[] args) throws Exception {
        // Integer.getInteger reads the system property port, so -Dport=9090 gives 9090; when it is
        // absent or not a number, the port is 8080.
        Server server = createServer(Integer.getInteger("port", 8080));
        server.start();
        // With port 0 the connector picks a free port, so the logged port is read from the started
        // server's URI rather than from the argument.
        logger.info("Started on port {}", server.getURI().getPort());
        // join blocks the main thread until the server stops.
        server.join();
    }

    /**
     * Creates the server, not yet started.
     *
     * @param port the port to listen on; 0 for any free port
     */
    public static Server createServer(int port) throws Exception {
        List<RenreTiaModule> appModules = new ArrayList<>();
        appModules.add(new AppModule());
        appModules.add(new PublishModule());
        appModules.add(new AppInspectionModule());
        // Enums compare in declaration order, so HIGHEST sorts first and LOWEST last; List.sort is
        // stable, so modules of equal priority keep the order they were added in.
        appModules.sort(Comparator.comparing(RenreTiaModule::getPriority));

        List<Module> modules = new ArrayList<>(appModules);
        modules.add(new ServletModule() {
            @Override
            protected void configureServlets() {
                // Fig.getInstance caches per class loader, so this bound instance is the same
                // object that other code gets for the application loader.
                bind(Fig.class).toInstance(Fig.getInstance(FigUtils.getApplicationLoader()));
                bind(JacksonJsonProvider.class).toInstance(new JacksonJsonProvider(ObjectMapperFactory.get()));
                // requests that no resource takes go on to the app's files; no WADL (it needs JAXB)
                Map<String, String> params = new HashMap<>();
                params.put(ServletContainer.FEATURE_FILTER_FORWARD_ON_404, "true");
                params.put(ResourceConfig.FEATURE_DISABLE_WADL, "true");
                // Jersey runs as a filter on every path; the forward-on-404 parameter hands
                // unmatched requests on to the next handler.
                filter("/*").through(GuiceContainer.class, params);
            }
        });
        Injector injector = Guice.createInjector(modules);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        // The app folder on the application class path becomes the root that DefaultServlet serves
        // files from.
        context.setBaseResource(Resource.newResource(FigUtils.getApplicationLoader().getResource("app")));
        context.setWelcomeFiles(new String[]{"index.html"});
        // Only REQUEST dispatches pass through the filter, so a request that Jersey forwards is
        // not routed into Jersey again.
        context.addFilter(new FilterHolder(injector.getInstance(GuiceFilter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(DefaultServlet.class, "/");

        Server server = new Server(port);
        server.setHandler(context);
        return server;
    }

}
