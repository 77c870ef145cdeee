/*
 * Serves upgrade information over HTTP from the servlet container. On init it looks up a server
 * core object through JNDI, derives the root, data and dialogup directories from the deployed web
 * app's real path and that core, and builds one CompositDumper over a caching file factory. Each
 * GET logs the request with the Authorization value masked, then dispatches on the servlet path.
 * The path picks a plain-text setup report, local XML, or remote XML; remote XML needs an
 * Authorization header and otherwise gets a 401 Basic challenge. The dumper is created in init,
 * shared by every request and closed in destroy, so init must succeed before requests or destroy.
 */
package cg.cz.container;

import cg.cz.server.CachedMxxFileFactory;
import cg.cz.server.CompositDumper;
import cg.cz.server.HotfixUpgradeWrapper;
import cg.cz.servercore.IServerCore3;
import cg.cz.support.SystemHelper;
import cg.cz.support.WarPathResolver;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class UpgradeMessengerServlet
 */
public class UpgradeMessengerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(UpgradeMessengerServlet.class);

	/**
	 * Built once in init and used concurrently by all request threads; released in destroy.
	 */
	private CompositDumper dumper;

	/**
	 * Obtained in init; in this class it only serves to locate the dialogup directory.
	 */
	private IServerCore3 core;


    /**
     * Looks up the relative name global/servercore inside the java:comp/env context and casts it
     * to the core interface. A NamingException reaches init, which turns it into a
     * ServletException.
     */
    private static IServerCore3 getServerCore() throws NamingException {
    	Context initCtx = new InitialContext();
    	Context envCtx = (Context) initCtx.lookup("java:comp/env");
    	IServerCore3 result = (IServerCore3)envCtx.lookup("global/servercore");
    	logger.info(String.format("JNDI IServerCore3:%s", result));
    	return result;
    }

    /**
     * @see HttpServlet#HttpServlet()
     */
    public UpgradeMessengerServlet() {
        super();
    }

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		logger.debug("+init");
		// Stores the config in GenericServlet so getServletConfig and getServletContext work for
		// the rest of the servlet's life.
		super.init(config);

		try {
			this.core = getServerCore();
		} catch (NamingException e) {
			// Failing init with a ServletException keeps the container from putting the servlet
			// into service without a core.
			throw new ServletException("Selhalo z\u0102\u00adsk\u0102\u02c7n\u0102\u00ad servercore", e);
		}

		// One factory for the whole servlet, so its cache of parsed files is shared across all
		// requests.
		CachedMxxFileFactory factory = new CachedMxxFileFactory();
		WarPathResolver warPathResolver = new WarPathResolver();
		// The filesystem directory of the web app root; it is handed to the resolver, which
		// derives both the root and data paths from it.
		String warPath = config.getServletContext().getRealPath("");
		logger.debug(String.format("REALPATH|%s",warPath));
		warPathResolver.setWarPath(warPath);

		Path cgmserverDir = SystemHelper.getRootPath(warPathResolver.ResolveWarPath());
		Path cgmserverDataDir = SystemHelper.getDataPath(warPathResolver.ResolveWarPath());
		Path dialogupPath = SystemHelper.getDialogupPath(this.core);

		this.dumper = new CompositDumper(cgmserverDir,cgmserverDataDir, factory, dialogupPath);
		logger.debug("-init");
	}

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	@Override
	public void destroy() {
		logger.info("+destroy");
		this.dumper.close();
		logger.info("-destroy");
	}

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.info("+doGet");
		logger.info(String.format("getServletPath:%s",request.getServletPath()));
		logger.info(String.format("getRequestURI:%s",request.getRequestURI()));
		logger.info(String.format("getContextPath:%s",request.getContextPath()));
		logger.info(String.format("getPathInfo:%s", request.getPathInfo()));
		logger.info(String.format("getRequestURL:%s",request.getRequestURL()));
		logger.info(String.format("getQueryString:%s",request.getQueryString()));

		// The servlet API allows getHeaderNames to return null when the container forbids header
		// access, hence the null check.
		Enumeration<String> headerNames = request.getHeaderNames();
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				String headerValue = request.getHeader(headerName);
				// credentials are not written to the log
				if ("Authorization".equalsIgnoreCase(headerName)) {
					// Header names are case-insensitive in HTTP, so any spelling of Authorization
					// is masked.
					headerValue = "***";
				}
				logger.debug(String.format("Header - %s:%s", headerName, headerValue));
			}
		}

		try {
			// Paths are matched exactly; any other servlet path returns an empty response with
			// default status.
			if ("/setup".equals(request.getServletPath())) {
				// The content type, with its charset, is set before getWriter so the writer
				// encodes as UTF-8.
				response.setContentType("text/plain;charset=UTF-8");
				PrintWriter writer = response.getWriter();
				// Scheme, host and port come from the request so generated URLs point back at the
				// server as the client reached it.
				HotfixUpgradeWrapper.regerateReport(this.dumper, request.getScheme(), request.getServerName(), request.getServerPort(), writer);
			} else if ("/upgradelocal.php".equals(request.getServletPath())) {
				response.setContentType("text/xml;charset=UTF-8");
				this.dumper.dumpLocal(request.getScheme(), request.getServerName(), request.getServerPort(), response.getWriter());
			} else if ("/upgrade.php".equals(request.getServletPath())) {
				response.setContentType("text/xml;charset=UTF-8");
				String authorization = request.getHeader("Authorization");
				// A null or empty header triggers the Basic challenge; any non-empty value is
				// passed unparsed to dumpRemote.
				if (authorization == null || authorization.length() == 0) {
					response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
					response.setHeader("WWW-Authenticate", "Basic realm=\"Upgrade\"");
					// Replaces the XML content type set above because the body is now a short text
					// message.
					response.setContentType("text/plain; charset=iso-8859-1");
					response.getWriter().write("Authorization Required");
				} else {
					this.dumper.dumpRemote(request.getScheme(), request.getServerName(), request.getServerPort(), response.getWriter(), authorization);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// Every exception, including writer IOExceptions and the checked XML exceptions of
			// dumpRemote, is rethrown as a ServletException carrying its message and cause.
			throw new ServletException(e != null ? e.getMessage() : e.getClass().toString(), e);
		}
		// Not reached when an exception is thrown.
		logger.info("-doGet");
	}

}
