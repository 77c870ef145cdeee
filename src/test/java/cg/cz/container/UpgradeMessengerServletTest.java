/*
 * Calls the upgrade servlet's GET with a request that has no Authorization header. It expects the
 * servlet to answer with a Basic challenge and a short body. Both request and response are dynamic
 * proxies, so no servlet container is needed.
 */
package cg.cz.container;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class UpgradeMessengerServletTest {

	@Test
	public void upgradeWithoutAuthorizationIsUnauthorized() throws Exception {
		// Every request method except getServletPath returns null, so getHeader("Authorization")
		// yields null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getServletPath".equals(method.getName()) ? "/upgrade.php" : null);
		Map<String, Object> sent = new HashMap<>();
		StringWriter body = new StringWriter();
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> {
					// The writer autoflushes into the StringWriter, so the body can be read
					// without closing it.
					if ("getWriter".equals(method.getName())) {
						return new PrintWriter(body, true);
					}
					// Each call stores its last argument under the method name. For
					// setHeader("WWW-Authenticate", value) that is the header value, and a later
					// call with the same name overwrites it.
					sent.put(method.getName(), args[args.length - 1]);
					return null;
				});

		new UpgradeMessengerServlet().doGet(request, response);

		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, sent.get("setStatus"));
		assertEquals("Basic realm=\"Upgrade\"", sent.get("setHeader"));
		assertEquals("Authorization Required", body.toString());
	}
}
