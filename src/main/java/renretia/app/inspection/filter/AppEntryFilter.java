/*
 * Servlet filter that lets a request through only once the app settings report it as initialised;
 * until then it redirects the request to the app setup service under the context path.
 */
package renretia.app.inspection.filter;

import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import renretia.app.inspection.AppSettings;
import renretia.app.inspection.ws.AppSetupResource;

/**
 * Sends an entry request to the app's setup until the app has been initialised.
 */
@Singleton
public class AppEntryFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Checked on each request; when false, the browser is sent to the context path plus
        // AppSetupResource.SERVICE_URL, so a root context gives /app/setup. The casts assume HTTP
        // requests.
        if (AppSettings.initialised()) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendRedirect(((HttpServletRequest) request).getContextPath() + AppSetupResource.SERVICE_URL);
        }
    }

    @Override
    public void destroy() {
    }
}
