/*
 * Stand-in for the application server's JNDI naming (what the server gives its applications): the
 * initial context factory named in the stubs' jndi.properties. lookup(name) yields a DataSource on the
 * JDBC URL of the system property "com.lanbelor.standin.jndi.<name>" (e.g. for "java:/insuree":
 * -Dcom.lanbelor.standin.jndi.java:/insuree=jdbc:postgresql://127.0.0.1:5432/test?user=postgres).
 */
package com.lanbelor.standin;

import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

public class NamingStandIn implements InitialContextFactory {

	public static final String PREFIX = "com.lanbelor.standin.jndi.";

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "lookup":
				String name = String.valueOf(args[0]);
				String url = System.getProperty(PREFIX + name);
				if (url == null)
					throw new NameNotFoundException(name + " (no system property " + PREFIX + name + ")");
				return new UrlDataSource(url);
			case "close":
				return null;
			case "getEnvironment":
				return new Hashtable<>(environment);
			case "toString":
				return "NamingStandIn context";
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				throw new OperationNotSupportedException(method.getName() + " is not supported by the naming stand-in");
			}
		});
	}

	/**
	 * Connections on a JDBC URL (user and password in the URL) from the driver for it on the stand-in's own class
	 * path, as a server's DataSource uses the driver it was set up with (DriverManager holds the drivers found when
	 * it was first used, under exec:java Maven's own); DriverManager where none is found there.
	 */
	static class UrlDataSource implements DataSource {
		private final String url;
		private int loginTimeout;

		UrlDataSource(String url) {
			this.url = url;
		}

		@Override
		public Connection getConnection() throws SQLException {
			return getConnection(null, null);
		}

		@Override
		public Connection getConnection(String user, String password) throws SQLException {
			Properties info = new Properties();
			if (user != null)
				info.setProperty("user", user);
			if (password != null)
				info.setProperty("password", password);
			for (Driver driver : ServiceLoader.load(Driver.class, UrlDataSource.class.getClassLoader()))
				if (driver.acceptsURL(url))
					return driver.connect(url, info);
			return DriverManager.getConnection(url, info);
		}

		@Override
		public PrintWriter getLogWriter() {
			return DriverManager.getLogWriter();
		}

		@Override
		public void setLogWriter(PrintWriter out) {
			DriverManager.setLogWriter(out);
		}

		@Override
		public void setLoginTimeout(int seconds) {
			loginTimeout = seconds;
		}

		@Override
		public int getLoginTimeout() {
			return loginTimeout;
		}

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}

		@Override
		public <T> T unwrap(Class<T> iface) throws SQLException {
			if (iface.isInstance(this))
				return iface.cast(this);
			throw new SQLException("not a wrapper of " + iface);
		}

		@Override
		public boolean isWrapperFor(Class<?> iface) {
			return iface.isInstance(this);
		}
	}
}
